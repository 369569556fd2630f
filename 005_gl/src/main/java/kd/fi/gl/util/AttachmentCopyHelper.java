/*
 * Copies attachment records onto a target bill and saves them as new bos_attachment rows. For each
 * source attachment map, uploadNewFile either reuses the stored file id or streams the content
 * into a new file. createAttachmentDyn then builds a new record from the old one and the map.
 * copyFileToBillByPk stamps each record with a generated uid, the form, the bill key and the panel
 * key, then saves all of them in one batch.
 */
package kd.fi.gl.util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;

public class AttachmentCopyHelper {

    /**
     * 根据单据主键将附件复制到另一张单据上
     * @param appId 应用id
     * @param formId 表单id
     * @param pkId 目标单据主键
     * @param attachKey 附件面板标识
     * @param attachments 源单据附件信息
     * @param useSameFile 是否使用同一个文件
     */
    public static void copyFileToBillByPk(String appId, String formId, Object pkId,
                                          String attachKey, List<Map<String, Object>> attachments, boolean useSameFile) {
        if (pkId != null) {
            // The bill key is stored as a string, so a numeric key such as 100 becomes "100".
            pkId = pkId + "";
        }
        List<DynamicObject> attachmentFileList = new ArrayList<>();
        // The counter goes up for every source attachment, including skipped ones, so each uid
        // keeps its attachment's position in the list.
        int i = 1;
        for (Map<String, Object> attach : attachments) {
            String newUid = getAttachUid(i);
            String filePath = uploadNewFile(appId, formId, attach, useSameFile);
            // An attachment whose upload gives an empty path is skipped and gets no record.
            if (!StringUtils.isEmpty(filePath)) {
                DynamicObject newAttachment = createAttachmentDyn(attach, filePath);
                //设置附件新UID
                newAttachment.set("FNUMBER", newUid);
                //设置单据ID
                newAttachment.set("FBillType", formId);
                //设置附件所属单据pkId
                newAttachment.set("FInterID", pkId);
                //设置附件面板标识
                newAttachment.set("fattachmentpanel", attachKey);
                // This replaces the creation time taken from the source map in createAttachmentDyn
                // with the current time.
                newAttachment.set("fcreatetime", new Date());
                attachmentFileList.add(newAttachment);
            }
            i++;
        }
        // The save is skipped when no attachment produced a record, such as for an empty input
        // list.
        if (!CollectionUtils.isEmpty(attachmentFileList)) {
            // 保存附件
            DynamicObject[] attachmentFileArray = new DynamicObject[attachmentFileList.size()];
            attachmentFileList.toArray(attachmentFileArray);
            SaveServiceHelper.save(attachmentFileArray);
        }
    }


    /**
     * 把附件重新上传到Attachment目录下，使用同一个文件时直接返回原文件id
     * @param appId 应用id
     * @param formId 表单id
     * @param attachInfo 源附件map信息
     * @param useSameFile 是否使用同一个文件
     * @return 新附件路径
     */
    private static String uploadNewFile(String appId, String formId, Map<String, Object> attachInfo, boolean useSameFile) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The map must hold the source record's key as a Long under attPkId; this record is loaded
        // again in createAttachmentDyn.
        DynamicObject oldAttachment = BusinessDataServiceHelper.loadSingle((Long) attachInfo.get("attPkId"), "bos_attachment");
        if (useSameFile) {
            // With useSameFile the new record points at the same stored file, so no content is
            // copied.
            return oldAttachment.getString("FFileId");
        }
        // 获取附件信息
        InputStream in = fileService.getInputStream(oldAttachment.getString("FFileId"));
        try {
            RequestContext requestContext = RequestContext.get();
            // 生成新附件
            return fileService.upload(new FileItem(String.valueOf(attachInfo.get("name")),
                    FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), appId, formId,
                            String.valueOf(attachInfo.get("uid")), String.valueOf(attachInfo.get("name"))), in));
        } finally {
            // The source stream is closed whether or not the upload succeeds; a failure while
            // closing is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // the upload result does not depend on closing the source stream
                }
            }
        }
    }

    /**
     * 根据源附件信息构建新附件
     * @param attachInfo 源附件map信息
     * @param newFileId 新附件路径
     * @return 新附件
     */
    private static DynamicObject createAttachmentDyn(Map<String, Object> attachInfo, String newFileId) {
        // The casts require size and createdate as Long and lastModified as a Timestamp in the
        // map.
        Long attPkId = (Long) attachInfo.get("attPkId");
        String fileName = String.valueOf(attachInfo.get("name"));
        Long fileSize = (Long) attachInfo.get("size");
        String fExtName = (String) attachInfo.get("name");
        // 获取原附件DyObject
        DynamicObject oldAttachment = BusinessDataServiceHelper.loadSingle(attPkId, "bos_attachment");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("bos_attachment");
        // 构建新附件DyObject
        DynamicObject newAttachment = new DynamicObject(mainType);
        // The new record gets a freshly generated id, so saving inserts a new row instead of
        // updating the source.
        newAttachment.set("id", ID.genLongId());

        Timestamp lastModified = (Timestamp) attachInfo.get("lastModified");
        // Without lastModified in the map, the modify time falls back to the current time.
        if (lastModified != null) {
            newAttachment.set("FModifyTime", new Date(lastModified.getTime()));
        } else {
            newAttachment.set("FModifyTime", new Date());
        }
        // Only the creator's id is copied, and only when the source record has one.
        DynamicObject creator = oldAttachment.getDynamicObject("FCREATEMEN");
        if (creator != null) {
            newAttachment.set("FCREATEMEN",  creator.getLong("id"));
        }
        newAttachment.set("fcreatetime", new Date((Long) attachInfo.get("createdate")));
        newAttachment.set("FaliasFileName", fileName);
        newAttachment.set("FAttachmentName", fileName);
        // The extension is the text after the last dot of the name: "report.pdf" gives "pdf", and
        // a name with no dot gives the whole name because lastIndexOf returns -1.
        newAttachment.set("FExtName", (fExtName != null) ? fExtName.substring(fExtName.lastIndexOf('.') + 1) : ("" ));
        newAttachment.set("FATTACHMENTSIZE", fileSize);
        newAttachment.set("fdescription", attachInfo.get("description"));
        newAttachment.set("FFileId", newFileId);
        return newAttachment;
    }
    /**
     * 获取附件UID
     * @param index 附件序号
     * @return 附件UID
     */
    private static String getAttachUid(int index) {
        // The uid joins "rc-upload", the current time in milliseconds and the index with dashes,
        // e.g. index 2 at 1700000000000 ms gives rc-upload-1700000000000-2.
        return String.format("%s-%s-%s","rc-upload",new Date().getTime(),index);
    }
}
