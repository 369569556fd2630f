/*
 * Fills the custom print data source named "imageSource" with one row. That row holds the image
 * number of the bill whose primary key the data source carries. loadCustomData skips every other
 * data source and looks the id up through batchGetImageInfo. It then writes the result as the
 * "imagenumber" text field. batchGetImageInfo keeps an id-to-ImageInfo map in ThreadCache under a
 * fixed key, so later loads on the same thread query the image service only for ids the map does
 * not yet hold.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.image.api.ImageService;
import kd.bos.image.enums.ImageQueryTypeEnum;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.DsType;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.service.ServiceFactory;

public class VoucherPrintImageNew extends AbstractPrintPlugin {
    private static final Log log = LogFactory.getLog(VoucherPrintImageNew.class);

    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);
        //------------------------------自定义的数据源开始加载---------------------------------
        if (evt.getDataSource().getDsType() != DsType.CUSTOM) {
            return;
        }
        if (!evt.getDataSource().getDsName().equalsIgnoreCase("imageSource")) {
            return;
        }
        // With no primary key there is nothing to look up, so no row is added at all.
        Object id = evt.getDataSource().getPkId();
        if (id == null) {
            return;
        }
        List<String> idsOrNumbers = new ArrayList<>(1);
        idsOrNumbers.add(id.toString());
        // Stays empty when no map comes back or the id has no entry, so a row is still added, with
        // an empty image number.
        String imageNo = "";
        Map<String, ImageInfo> imageInfoMap = batchGetImageInfo(idsOrNumbers);
        ImageInfo imageInfo;
        if (imageInfoMap != null && (imageInfo = imageInfoMap.get(id.toString())) != null) {
            imageNo = imageInfo.getImageNo();
        }
        List<DataRowSet> customDataRows = evt.getCustomDataRows();
        DataRowSet dsRow = new DataRowSet();
        dsRow.put("imagenumber", new TextField(imageNo));
        customDataRows.add(dsRow);

    }

    /**
     * Queries by bill id. When the cached map is non-empty, only ids it lacks are fetched and
     * merged into that same map. When it is absent or empty, all ids are fetched and the result
     * replaces the cache entry. The returned map can also hold ids from earlier calls.
     */
    private static Map<String,ImageInfo> batchGetImageInfo(List<String> ids){
        Map<String, ImageInfo> imageInfos = (Map)ThreadCache.get("voucher_print_Image_cachekey");
        if (imageInfos != null && ! imageInfos.isEmpty()) {
            Map<String, ImageInfo> finalImageInfos = imageInfos;
            List<String> notCacheIds = ids.stream().filter((x) -> {
                return ! finalImageInfos.containsKey(x);
            }).collect(Collectors.toList());
            if (! notCacheIds.isEmpty()) {
                ImageService service = ServiceFactory.getService(ImageService.class);
                Map<String, ImageInfo> imageInfoMap = service.getImageInfoInsideBatch(notCacheIds, ImageQueryTypeEnum.BillId.getField());
                // putAll changes the cached map in place, so no second ThreadCache.put is needed.
                imageInfos.putAll(imageInfoMap);
            }
        } else {
            ImageService service = ServiceFactory.getService(ImageService.class);
            imageInfos = service.getImageInfoInsideBatch(ids, ImageQueryTypeEnum.BillId.getField());
            ThreadCache.put("voucher_print_Image_cachekey",imageInfos);
        }
        return imageInfos;
    }

}
