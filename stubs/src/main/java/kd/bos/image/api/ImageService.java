// Stand-in for the platform type kd.bos.image.api.ImageService: not the real platform, only what the general ledger calls.
package kd.bos.image.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.image.pojo.ImageInfo;

/** Image (scan) records of bills, kept in memory; a run registers them. */
public class ImageService {
    private static final Map<String, ImageInfo> BY_BILL = new ConcurrentHashMap<>();

    public static void register(ImageInfo info) {
        BY_BILL.put(info.getBillId(), info);
    }

    public Map<String, ImageInfo> getImageInfoInsideBatch(List<String> ids, String field) {
        Map<String, ImageInfo> result = new LinkedHashMap<>();
        for (ImageInfo info : BY_BILL.values()) {
            String key = "imageno".equals(field) ? info.getImageNo() : "billno".equals(field) ? info.getBillNo() : info.getBillId();
            if (key != null && ids.contains(key)) {
                result.put(key, info);
            }
        }
        return result;
    }
}
