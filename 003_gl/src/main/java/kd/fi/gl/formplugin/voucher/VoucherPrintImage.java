/*
 * Fills the "imageSource" print data source with one row per printed bill id, whose "imagenumber"
 * is the image number the image service returns for that id, or "" when it has none. Image lookups
 * are kept in one thread-cached map, so later prints on the same thread only ask the service for
 * ids not yet held.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.image.api.ImageService;
import kd.bos.image.enums.ImageQueryTypeEnum;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.service.ServiceFactory;

public class VoucherPrintImage extends AbstractPrintServicePlugin {
    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        // The source name is compared without regard to case; other data sources are left
        // untouched.
        if (e.getDataSourceName().equalsIgnoreCase("imageSource")) {
            DynamicObjectType dt = e.getDynamicObjectType();
            List<Object> ids = e.getPkIds();
            if (ids == null || ids.isEmpty()) {
                return;
            }
            List<String> idsOrNumbers = new ArrayList<>(ids.size());
            for (Object obj : ids)
                idsOrNumbers.add(obj.toString());
            Map<String, ImageInfo> imageInfoMap = batchGetImageInfo(idsOrNumbers);
            List<DynamicObject> objectList = new ArrayList<>(idsOrNumbers.size());
            for (String idOrNumber : idsOrNumbers) {
                // An id missing from the result, or a null result map, gives an empty image number
                // but still produces a row, so the row count always equals the id count.
                ImageInfo imageInfo = (imageInfoMap == null) ? null : imageInfoMap.get(idOrNumber);
                DynamicObject dyn = new DynamicObject(dt);
                dyn.set("imagenumber", (imageInfo == null) ? "" : imageInfo.getImageNo());
                objectList.add(dyn);
            }
            e.setDataEntities(objectList);
        }
    }

    private static Map<String, ImageInfo> batchGetImageInfo(List<String> ids) {
        // On the first call, or when the cached map is empty, all ids are queried by bill id and
        // the result is stored; afterwards only uncached ids are queried and merged into the
        // cached map in place.
        Map<String, ImageInfo> imageInfos = (Map<String, ImageInfo>)ThreadCache.get("voucher_print_Image_cachekey");
        if (imageInfos == null || imageInfos.isEmpty()) {
            ImageService service = ServiceFactory.getService(ImageService.class);
            imageInfos = service.getImageInfoInsideBatch(ids, ImageQueryTypeEnum.BillId.getField());
            ThreadCache.put("voucher_print_Image_cachekey", imageInfos);
        } else {
            Map<String, ImageInfo> finalImageInfos = imageInfos;
            List<String> notCacheIds = ids.stream()
                    .filter(x -> !finalImageInfos.containsKey(x))
                    .collect(Collectors.toList());
            if (!notCacheIds.isEmpty()) {
                ImageService service = ServiceFactory.getService(ImageService.class);
                Map<String, ImageInfo> imageInfoMap = service.getImageInfoInsideBatch(notCacheIds, ImageQueryTypeEnum.BillId
                        .getField());
                imageInfos.putAll(imageInfoMap);
            }
        }
        return imageInfos;
    }
}
