// Stand-in for the platform type kd.bos.product.ProductSettingService: not the real platform, only what the general ledger calls.
package kd.bos.product;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Controls that the product settings hide on a form, as a run sets them. */
public class ProductSettingService {
    private static final Map<String, List<String>> HIDDEN = new ConcurrentHashMap<>();

    public static void setFormDisVistCtl(String formId, List<String> controls) {
        HIDDEN.put(formId, new ArrayList<>(controls));
    }

    public List<String> getFormDisVistCtl(String formId) {
        return new ArrayList<>(HIDDEN.getOrDefault(formId, new ArrayList<>()));
    }
}
