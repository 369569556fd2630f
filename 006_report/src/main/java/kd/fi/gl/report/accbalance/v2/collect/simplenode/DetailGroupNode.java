/*
 * Detail-group-level node whose value is a BalDetailGroup. It labels its sum row as a detail
 * summary carrying that group.
 */
package kd.fi.gl.report.accbalance.v2.collect.simplenode;

import java.util.List;

import kd.fi.gl.report.accbalance.v2.collect.CollectUtils;
import kd.fi.gl.report.accbalance.v2.model.BalDetailGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.RowType;

public class DetailGroupNode extends AbstractAccBalNode {
    public DetailGroupNode(BalDetailGroup value) {
        super(value);
    }

    @Override
    protected BalanceRow enhanceSumData(BalanceRow mySumRow, List<BalanceRow> childRows) {
        mySumRow = super.enhanceSumData(mySumRow, childRows);
        if (mySumRow != null) {
            // balDetailGroup不可为null
            mySumRow.setBalDetailGroup((BalDetailGroup)getValue());
            mySumRow.setRowType(RowType.DETAIL_SUMMARY);
        }
        return mySumRow;
    }

    @Override
    protected void setLeafData(IBalanceRow balanceRow) {
        // Rows are added with CollectUtils.sumTo, unlike the CollectUtils.sumAmtTo call in the
        // base setLeafData.
        CollectUtils.sumTo(mySumRow, balanceRow, context.getStateChart());
    }
}
