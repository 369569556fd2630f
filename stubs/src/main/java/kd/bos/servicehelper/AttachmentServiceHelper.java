// Stand-in for the platform type kd.bos.servicehelper.AttachmentServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Attachments of bills: bos_attachment objects (FBillType, FInterID, fattachmentpanel, FAttachmentName, FFileId, FExtName, FCREATEMEN ...). */
public class AttachmentServiceHelper {
    public static final String ENTITY = "bos_attachment";

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject a : ORM.storeLoad(ENTITY, new QFilter[] {new QFilter("FBillType", "=", formId),
                new QFilter("FInterID", "=", String.valueOf(pkId)), new QFilter("fattachmentpanel", "=", attachKey)})) {
            Map<String, Object> m = new HashMap<>();
            m.put("attPkId", a.getLong("id"));
            m.put("name", a.getString("FAttachmentName"));
            m.put("size", a.getLong("FATTACHMENTSIZE"));
            m.put("uid", a.getString("FNUMBER"));
            m.put("url", a.getString("FFileId"));
            m.put("type", a.getString("FExtName"));
            Date modified = a.getDate("FModifyTime");
            m.put("lastModified", modified == null ? null : new Timestamp(modified.getTime()));
            Date created = a.getDate("fcreatetime");
            m.put("createdate", created == null ? null : created.getTime());
            result.add(m);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static DynamicObjectCollection saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachmentsByPanel) {
        DynamicObjectCollection saved = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(ENTITY), null);
        for (Map.Entry<String, Object> e : attachmentsByPanel.entrySet()) {
            if (!(e.getValue() instanceof List)) {
                continue;
            }
            for (Map<String, Object> att : (List<Map<String, Object>>) e.getValue()) {
                DynamicObject a = EntityMetadataCache.getDataEntityType(ENTITY).createInstance();
                a.set("FBillType", formId);
                a.set("FInterID", String.valueOf(pkId));
                a.set("fattachmentpanel", e.getKey());
                a.set("FAttachmentName", att.get("name"));
                a.set("FFileId", att.get("url"));
                Object size = att.get("size");
                a.set("FATTACHMENTSIZE", size instanceof Number ? ((Number) size).longValue() : 0L);
                a.set("FNUMBER", att.get("uid"));
                String name = String.valueOf(att.get("name"));
                a.set("FExtName", name.substring(name.lastIndexOf('.') + 1)); // the file's extension and the user who uploaded it
                DynamicObject creator = ORM.create().newDynamicObject("bos_user"); // a reference to the user, as the attachment entity holds it
                creator.set("id", kd.bos.context.RequestContext.get().getCurrUserId());
                a.set("FCREATEMEN", creator);
                a.set("fcreatetime", new Date());
                a.set("FModifyTime", new Date());
                saved.add(a);
            }
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        return saved;
    }
}
