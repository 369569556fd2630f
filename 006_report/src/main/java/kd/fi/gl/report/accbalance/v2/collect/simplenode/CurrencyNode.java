/*
 * Currency-level node whose value is a currency id. It gives every row beneath it a balance sum
 * group of that row's org and account plus this currency. Its own sum row becomes a currency
 * summary grouped under the query's parent org, with account 0.
 */
package kd.fi.gl.report.accbalance.v2.collect.simplenode;

import java.util.List;

import kd.fi.gl.report.accbalance.v2.collect.BalanceRowList;
import kd.fi.gl.report.accbalance.v2.collect.ISumNode;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.RowType;

public class CurrencyNode extends AbstractAccBalNode{
    public CurrencyNode(Long currencyId) {
        super(currencyId);
    }

    @Override
    protected void enhanceChildData(BalanceRowList childRows) {
        super.enhanceChildData(childRows);
        // 设置子行所属币别的余额组
        for (BalanceRow childRow : childRows.getAllData()) {
            // This loop covers every row the child returned, including the child's sum row, not
            // only detail rows.
            BalSumGroup balSumGroup = BalSumGroup.createGrp(
                context, childRow.getOrgId(), childRow.getAccountMid(), (Long) getValue()
            );
            childRow.setBalSumGroup(balSumGroup);
        }
    }

    @Override
    protected BalanceRow enhanceSumData(BalanceRow mySumRow, List<BalanceRow> childRows) {
        mySumRow = super.enhanceSumData(mySumRow, childRows);
        if (mySumRow != null) {
            // The summary is placed under the parent org from the query parameters rather than any
            // single child org.
            long pOrg = context.getQueryParam().getPorg();
            BalSumGroup balSumGroup = BalSumGroup.createGrp(
                    context, pOrg, 0L, (Long) getValue()
            );
            mySumRow.setBalSumGroup(balSumGroup);
            mySumRow.setRowType(RowType.CURR_SUMMARY);
            Class<? extends ISumNode> childType = getChildType();
            // 没有子节点或子节点为明细组时为明细汇总行
            mySumRow.setDetailSumRow(childType == null || childType.equals(DetailGroupNode.class));
        }
        return mySumRow;
    }
}
