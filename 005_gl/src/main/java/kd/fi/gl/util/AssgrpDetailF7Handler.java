/*
 * Narrows the list shown by a basedata F7 to leaf records when the current account's check item
 * for that basedata is marked as detail-only. handleAssgrpDetail is called before the F7 opens and
 * relies on isSetLeaf, which reads the "account" value of the wrapped data model. It then adds
 * either an isleaf filter or, for organisations, an id filter built from getLeafOrgId.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AssgrpDetailF7Handler {
    private IDataModel model;

    public AssgrpDetailF7Handler(IDataModel model) {
        this.model = model;
    }

    public void handleAssgrpDetail(BeforeF7SelectEvent evt) {
        BasedataProp prop = (BasedataProp)evt.getProperty();
        String entity = prop.getBaseEntityId();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
        // Organisation entities take the id route. Other entities get an isleaf = 1 filter only
        // when their type has parent and isleaf fields and isleaf has a non-empty alias.
        if (!entity.equals("bos_org") && !entity.equals("bos_adminorg")) {
            if (mainType.getFields().containsKey("parent") && mainType.getFields().containsKey("isleaf") && StringUtils.isNotEmpty(mainType.getFields().get("isleaf").getAlias())) {
                if (this.isSetLeaf(entity)) {
                    ListShowParameter list = (ListShowParameter)evt.getFormShowParameter();
                    list.getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", "1"));
                }
            }
        } else if (this.isSetLeaf(entity)) {
            List<Long> ids = this.getLeafOrgId();
            ListShowParameter list = (ListShowParameter)evt.getFormShowParameter();
            list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
        }
    }

    /**
     * Returns the isdetail flag of the first check item whose assistant type has a value source
     * number equal to the entity. Returns false when no item matches or the type has no value
     * source. The model's account must be set, since it is read without a null check.
     */
    private boolean isSetLeaf(String entity) {
        DynamicObject acct = (DynamicObject)this.model.getValue("account");
        DynamicObjectCollection checkitementry = acct.getDynamicObjectCollection("checkitementry");
        for (DynamicObject obj : checkitementry) {
            long asstId = obj.getLong("asstactitem_id");
            DynamicObject asst = BusinessDataServiceHelper.loadSingleFromCache(asstId, EntityMetadataCache.getDataEntityType("bd_asstacttype"));
            DynamicObject values = asst.getDynamicObject("valuesource");
            if (values == null || !entity.equals(values.getString("number"))) {
                continue;
            }
            return obj.getBoolean("isdetail");
        }
        return false;
    }

    /**
     * Collects the org of every bos_org_structure row flagged as a leaf, across all structures.
     */
    private List<Long> getLeafOrgId() {
        List<Long> ids = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryLeftOrg", "bos_org_structure", "org", new QFilter[]{new QFilter("isleaf", "=", "1")}, null)) {
            for (Row r : ds) {
                ids.add(r.getLong("org"));
            }
        }
        return ids;
    }
}
