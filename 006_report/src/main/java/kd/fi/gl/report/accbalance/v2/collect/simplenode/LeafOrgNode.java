/*
 * Org-level node whose value is an org id. Every row beneath it gets an org-only balance sum
 * group, the org's local currency, the org long number and the detail-org flag. Its sum row
 * becomes the org summary, with an empty detail group.
 */
package kd.fi.gl.report.accbalance.v2.collect.simplenode;

import java.util.List;

import kd.fi.gl.report.accbalance.v2.collect.BalanceRowList;
import kd.fi.gl.report.accbalance.v2.model.BalDetailGroup;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.RowType;

public class LeafOrgNode extends AbstractAccBalNode {

    public LeafOrgNode(Long org) {
        super(org);
    }

    @Override
    protected void enhanceChildData(BalanceRowList childRows) {
        super.enhanceChildData(childRows);
        childRows.getAllData().forEach(r -> {
            // 设置余额组、本位币、组织长编码
            Long orgId = (Long) getValue();
            BalSumGroup balSumGroup = BalSumGroup.createGrp(context, orgId, 0L, 0L);

            r.setBalSumGroup(balSumGroup);
            r.setLocalCurr(context.getLocalCurr(orgId));
            // The long number is looked up by the row's own org id, while the group and local
            // currency use this node's org id.
            r.setOrgLongNum(context.getEntityOrgLongNum(r.getOrgId()));
            r.setDetailOrg(true);
        });
    }

    @Override
    protected BalanceRow enhanceSumData(BalanceRow mySumRow, List<BalanceRow> childRows) {
        mySumRow = super.enhanceSumData(mySumRow, childRows);
        if (mySumRow != null) {
            Long orgId = (Long) getValue();
            BalSumGroup balSumGroup = BalSumGroup.createGrp(context, orgId, 0L, 0L);

            mySumRow.setBalSumGroup(balSumGroup);
            mySumRow.setBalDetailGroup(BalDetailGroup.EMPTY);
            mySumRow.setLocalCurr(context.getLocalCurr(orgId));
            mySumRow.setOrgLongNum(context.getEntityOrgLongNum(orgId));
            mySumRow.setDetailOrg(true);
            mySumRow.setRowType(RowType.ORG_SUMMARY);
            // This is set unconditionally, unlike the currency and account nodes, which depend on
            // the child type.
            mySumRow.setDetailSumRow(true);
        }
        return mySumRow;
    }

}
