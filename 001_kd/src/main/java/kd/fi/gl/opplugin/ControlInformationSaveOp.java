/*
 * Before the save transaction, for each saved record, deletes the gl_controlinformation rows whose
 * voucher type equals the record's and whose organisation is a descendant of the record's
 * organisation. getChildOrgId finds those descendants by walking bos_org_structure depth-first,
 * restricted to the default view of tree type "10" and to organisations that are not frozen. The
 * record's own organisation is never among the ids passed to the delete.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 删除下级组织在当前凭证类型下的控制信息
 */
public class ControlInformationSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {

        // 拿到当前操作的组织和凭证类型对应的记录
        for (DynamicObject dyn : args.getDataEntities()) {

            // The reference fields are read through their "_id" properties, which hold the ids as
            // Long.
            Long vouchertype = (Long) dyn.get("vouchertype_id");

            Long orgid = (Long) dyn.get("orgid_id");

            // 关联删除当前公司的所有下级组织在当前凭证类型下的错误凭证控制信息
            long iOrgViewId = this.getOrgViewId();

            // The list holds descendants only, not orgid itself.
            List<Long> childrenOrgIds = this.getChildOrgId("10", iOrgViewId, orgid);

            final QFilter qFilter1 = new QFilter("orgid", QCP.in, childrenOrgIds);

            final QFilter qFilter2 = new QFilter("vouchertype", QCP.equals, vouchertype);

            DeleteServiceHelper.delete("gl_controlinformation", new QFilter[]{qFilter2, qFilter1});
        }
    }

    public List<Long> getChildOrgId(String ovType, long iOrgViewId, long protypropId) {
        List<Long> childOrgs = new ArrayList<>();

        // An organisation counts as not frozen when isfreeze is "0" or null.
        final QFilter filter = new QFilter("isfreeze", QCP.equals, "0");
        final QFilter filterOther = new QFilter("isfreeze", QCP.is_null, null);
        filter.or(filterOther);

        final QFilter filterOrg = new QFilter("view.treetype", QCP.equals, "10");
        final QFilter filterOrgView = new QFilter("view.isdefault", QCP.equals, "1");
        final QFilter protypropIdFilter = new QFilter("parent", QCP.equals, protypropId);

        // 获得组织ID
        DynamicObjectCollection orgids = QueryServiceHelper.query("bos_org_structure",
                "org.id id", new QFilter[]{filterOrg, protypropIdFilter, filter, filterOrgView});


        // Each direct child is added before its own subtree, so a chain A→B→C queried from A gives
        // [B, C]. ovType and iOrgViewId are only passed down; the filters use literals.
        for (DynamicObject orgid : orgids) {
            childOrgs.add(orgid.getLong("id"));

            List<Long> children = this.getChildOrgId(ovType, iOrgViewId, orgid.getLong("id"));

            if (null != children && children.size() > 0) {
                childOrgs.addAll(children);
            }
        }
        return childOrgs;
    }

    // 查询集团组织视图
    public Long getOrgViewId() {
        final QFilter isDefaultQFilter = new QFilter("isdefault", QCP.equals, "1");
        final QFilter orgViewQFilter = new QFilter("treetype", QCP.equals, "10");
        final DynamicObjectCollection iOrgViewId = QueryServiceHelper.query("bos_org_viewschema", "id",
                new QFilter[]{isDefaultQFilter, orgViewQFilter});
        // Takes the id of the first default tree-type "10" view returned.
        return (Long) iOrgViewId.get(0).get("id");
    }

}
