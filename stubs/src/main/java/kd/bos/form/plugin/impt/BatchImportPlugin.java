// Stand-in for the platform type kd.bos.form.plugin.impt.BatchImportPlugin: not the real platform, only what the general ledger calls.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.ORM;

/** Imports bill rows: each row's data becomes an object of the bill's entity saved in the store. */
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
        List<Object> ids = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(billFormId));
            for (Map.Entry<String, Object> e : row.getData().entrySet()) {
                obj.set(e.getKey(), e.getValue());
            }
            ids.add(ORM.storeSave(obj).getPkValue());
        }
        return ApiResult.success(ids);
    }
}
