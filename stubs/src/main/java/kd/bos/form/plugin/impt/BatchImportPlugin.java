// Stand-in for the platform type kd.bos.form.plugin.impt.BatchImportPlugin: not the real platform, only what the general ledger calls.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.StoreSupport;

/**
 * Imports bill rows: each row's data becomes an object of the bill's entity type, as the bill form's plug-ins give it
 * (getEntityType), saved in the store; a base-data field given by its id, number or name holds the stored object.
 */
public class BatchImportPlugin {
    private String billFormId;
    private List<ComboItem> overrideFieldsConfig = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        return overrideFieldsConfig;
    }

    public void setOverrideFieldsConfig(List<ComboItem> overrideFieldsConfig) {
        this.overrideFieldsConfig = overrideFieldsConfig;
    }

    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        MainEntityType type = billEntityType();
        List<Object> ids = new ArrayList<>();
        rows:
        for (ImportBillData row : rowdatas) {
            DynamicObject obj = new DynamicObject(type);
            for (Map.Entry<String, Object> e : row.getData().entrySet()) {
                Object value = e.getValue();
                if (type.getProperties().get(e.getKey()) instanceof BasedataProp && value instanceof Map) {
                    String entity = ((BasedataProp) type.getProperties().get(e.getKey())).getBaseEntityId();
                    value = basedata(entity, (Map<?, ?>) value);
                    if (value == null) { // no such base data: the row is not imported
                        if (logger != null) {
                            logger.log(row.getStartIndex(), e.getKey() + ": no " + entity + " " + e.getValue());
                        }
                        continue rows;
                    }
                }
                obj.set(e.getKey(), value);
            }
            ids.add(ORM.storeSave(obj).getPkValue());
        }
        return ApiResult.success(ids);
    }

    /** The bill's entity type as the plug-ins its form metadata names give it (getEntityType), on a bill view of its own. */
    private MainEntityType billEntityType() {
        MainEntityType type = EntityMetadataCache.getDataEntityType(billFormId);
        Object meta = MetadataDao.readMeta(MetadataDao.getIdByNumber(billFormId, MetaCategory.Form), MetaCategory.Form);
        if (!(meta instanceof FormMetadata)) {
            return type;
        }
        BillView bill = new BillView(billFormId);
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(type);
        for (Plugin p : ((FormMetadata) meta).getPlugins()) {
            try {
                Object plugin = Class.forName(p.getClassName()).getDeclaredConstructor().newInstance();
                if (plugin instanceof AbstractFormPlugin) {
                    bill.addPlugin((AbstractFormPlugin) plugin).getEntityType(args);
                }
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("no plug-in " + p.getClassName(), ex);
            }
        }
        return args.getNewEntityType() != null ? args.getNewEntityType() : type;
    }

    /** The stored base data of the first of id, number and name the row gives, else null. */
    private static DynamicObject basedata(String entity, Map<?, ?> given) {
        for (String key : new String[] {"id", "number", "name"}) {
            if (given.get(key) != null) {
                List<DynamicObject> found = "id".equals(key) ? StoreSupport.loadByIds(entity, new Object[] {given.get(key)})
                        : ORM.storeLoad(entity, new QFilter[] {new QFilter(key, "=", given.get(key).toString())});
                return found.isEmpty() ? null : StoreSupport.copy(found.get(0));
            }
        }
        return null;
    }
}
