// Stand-in for the platform type kd.bos.form.plugin.impt.BatchImportPlugin: not the real platform, only what the general ledger calls.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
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
 * (getEntityType), with their import events around it (initImportData, beforeImportData, afterImportData), saved in the
 * store; a base-data field given by its id, number or name holds the stored object.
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

    /** The import type the import form starts with (the option's {@code importtype}); none unless an import plug-in gives one. */
    public String getDefaultImportType() {
        return null;
    }

    /**
     * The rows, on a bill view with the bill form's plug-ins: initImportData on the rows' data, then each row:
     * beforeImportData on its data, its values into a new bill of the bill's entity type, which the bill's model holds,
     * afterImportData, then the model's bill stored. A row an event cancels or fails on (a plug-in that throws) is not
     * imported, and its messages are logged.
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        BillView bill = new BillView(billFormId);
        MainEntityType type = billEntityType(bill);
        AbstractFormDataModel model = bill.getModel() instanceof AbstractFormDataModel ? (AbstractFormDataModel) bill.getModel() : null;
        Map<String, Object> option = new HashMap<>();
        if (getDefaultImportType() != null) {
            option.put("importtype", getDefaultImportType());
        }
        List<Map<String, Object>> sources = new ArrayList<>();
        rowdatas.forEach(row -> sources.add(row.getData()));
        InitImportDataEventArgs init = new InitImportDataEventArgs(bill, sources, option);
        String failed = fire(bill, p -> p.initImportData(init));
        List<Object> ids = new ArrayList<>();
        rows:
        for (int i = 0; i < rowdatas.size(); i++) {
            ImportBillData row = rowdatas.get(i);
            if (failed != null || init.getCancelMessages().get(i) != null) {
                refused(logger, row, failed, Map.of(-1, init.getCancelMessages().getOrDefault(i, List.of())));
                continue;
            }
            DynamicObject obj = new DynamicObject(type);
            if (model != null) {
                model.setDataEntity(obj);
            }
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(bill, row.getData(), option);
            String thrown = fire(bill, p -> p.beforeImportData(before));
            if (thrown != null || before.isCancel()) {
                refused(logger, row, thrown != null ? thrown : before.getCancelMessage(), before.getCancelMessages());
                continue;
            }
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
                } else if (mulBasedataEntity(type.getProperties().get(e.getKey())) != null && (value instanceof Map || value instanceof List)) {
                    String entity = mulBasedataEntity(type.getProperties().get(e.getKey())); // a row (fbasedataid) a given base data
                    DynamicObjectCollection rows = new DynamicObjectCollection(obj.getDynamicObjectCollection(e.getKey()).getDynamicObjectType(), obj);
                    for (Object given : value instanceof Map ? List.of(value) : (List<?>) value) {
                        DynamicObject found = given instanceof Map ? basedata(entity, (Map<?, ?>) given) : null;
                        if (found == null) { // no such base data: the row is not imported
                            if (logger != null) {
                                logger.log(row.getStartIndex(), e.getKey() + ": no " + entity + " " + given);
                            }
                            continue rows;
                        }
                        rows.addNew().set("fbasedataid", found);
                    }
                    value = rows;
                }
                obj.set(e.getKey(), value);
            }
            String after = fire(bill, p -> p.afterImportData(new ImportDataEventArgs(bill, option)));
            if (after != null) {
                refused(logger, row, after, Map.of());
                continue;
            }
            ids.add(ORM.storeSave(model != null ? model.getDataEntity() : obj).getPkValue());
        }
        return ApiResult.success(ids);
    }

    /** Raises an import event on the bill's plug-ins: null, else the message of the plug-in's exception. */
    private static String fire(BillView bill, Consumer<AbstractFormPlugin> event) {
        try {
            bill.getPluginProxy().fire(event);
            return null;
        } catch (RuntimeException ex) {
            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }
    }

    /** Logs a row that is not imported: its message, and its messages by row (-1: the data's own first row). */
    private static void refused(ImportLogger logger, ImportBillData row, String message, Map<Integer, List<String>> messages) {
        if (logger == null) {
            return;
        }
        if (message != null) {
            logger.log(row.getStartIndex(), message);
        }
        messages.forEach((at, texts) -> texts.forEach(m -> logger.log(at >= 0 ? at : row.getStartIndex(), m)));
    }

    /** The bill's entity type as the plug-ins its form metadata names give it (getEntityType), on the bill view given, which gets them. */
    private MainEntityType billEntityType(BillView bill) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(billFormId);
        Object meta = MetadataDao.readMeta(MetadataDao.getIdByNumber(billFormId, MetaCategory.Form), MetaCategory.Form);
        if (!(meta instanceof FormMetadata)) {
            return type;
        }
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
        if (args.getNewEntityType() != null && bill.getModel() instanceof AbstractFormDataModel) {
            ((AbstractFormDataModel) bill.getModel()).setEntityType(args.getNewEntityType());
        }
        return args.getNewEntityType() != null ? args.getNewEntityType() : type;
    }

    /** The base-data entity of a multi base-data field (its rows' fbasedataid), else null. */
    private static String mulBasedataEntity(IDataEntityProperty p) {
        if (p instanceof MulBasedataProp && ((MulBasedataProp) p).getBaseEntityId() != null) {
            return ((MulBasedataProp) p).getBaseEntityId();
        }
        IDataEntityProperty item = p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null
                ? ((DynamicCollectionProperty) p).getItemType().getProperties().get("fbasedataid") : null;
        return item instanceof BasedataProp ? ((BasedataProp) item).getBaseEntityId() : null;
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
