/*
 * Top node of the tree, whose value is a fresh Object. Both hooks are empty, so the root neither
 * re-links nor labels rows.
 */
package kd.fi.gl.report.accbalance.v2.collect.simplenode;

import java.util.List;

import kd.fi.gl.report.accbalance.v2.collect.BalanceRowList;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;

public class RootNode extends AbstractAccBalNode{

    public RootNode() {
        super(new Object());
    }

    @Override
    protected void enhanceChildData(BalanceRowList childRow) {
        // do nothing
    }

    @Override
    protected BalanceRow enhanceSumData(BalanceRow mySumRow, List<BalanceRow> childRows) {
        // do nothing
        return mySumRow;
    }
}
