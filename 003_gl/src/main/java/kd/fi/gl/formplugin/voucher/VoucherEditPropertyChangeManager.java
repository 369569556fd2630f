/*
 * Routes voucher-edit property changes to handler services. Property names starting with
 * "$$assgrp__" go to one shared AccountAssgrpChangedService, and "maincf" and "currency" go to
 * their registered services. Any other property is ignored. All handlers are created once in the
 * static initializer and shared by every call.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class VoucherEditPropertyChangeManager {
    private static final String ASSGRP__ = "$$assgrp__";
    private static final Map<String, IVoucherPropertyChangeService> PROPERTY_CHANGE_SERVICE = new HashMap(3);
    private static final IVoucherPropertyChangeService ACCT_ASSGRP_CHANGED_SERVICE;

    static {
        PROPERTY_CHANGE_SERVICE.put("maincf", new MainCfItemChangedService());
        PROPERTY_CHANGE_SERVICE.put("currency", new CurrencyChangedServiceImpl());
        ACCT_ASSGRP_CHANGED_SERVICE = new AccountAssgrpChangedService();
    }

    private static IVoucherPropertyChangeService getService(String propertyName) {
        return propertyName.startsWith(ASSGRP__) ? ACCT_ASSGRP_CHANGED_SERVICE : PROPERTY_CHANGE_SERVICE.get(propertyName);
    }

    /**
     * Throws NullPointerException if any argument is null, before the handler lookup runs.
     */
    protected static void propertyChanged(PropertyChangedArgs args, IFormView vocuherEditView, IDataModel voucherEiieModel, IPageCache cache) {
        Objects.requireNonNull(args);
        Objects.requireNonNull(vocuherEditView);
        Objects.requireNonNull(voucherEiieModel);
        Objects.requireNonNull(cache);
        IVoucherPropertyChangeService propertyChangeService = getService(args.getProperty().getName());
        if (propertyChangeService == null) {
            return;
        }

        propertyChangeService.propertyChanged(args, vocuherEditView, voucherEiieModel, cache);
    }
}
