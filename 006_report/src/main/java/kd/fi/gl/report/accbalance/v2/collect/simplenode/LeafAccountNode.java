/*
 * Account-level node whose value is the displayed account long number. It re-stamps every row
 * below it with a balance sum group of this account, the long number, and a currency: the query's
 * foreign currency or the row's own. It then turns its own sum row into the account summary. The
 * private sumTo handles both leaf rows and child sum rows. It always adds count and local amounts,
 * adds foreign amounts when the foreign-currency flag is set, and adds report amounts only from
 * BalanceRow sources.
 */
package kd.fi.gl.report.accbalance.v2.collect.simplenode;

import java.util.List;

import kd.fi.gl.report.CurType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;
import kd.fi.gl.report.accbalance.v2.collect.BalanceRowList;
import kd.fi.gl.report.accbalance.v2.collect.ISumNode;
import kd.fi.gl.report.accbalance.v2.collect.TreeDataCollectService;
import kd.fi.gl.report.accbalance.v2.model.BalDetailGroup;
import kd.fi.gl.report.accbalance.v2.model.BalSumGroup;
import kd.fi.gl.report.accbalance.v2.model.BalanceRow;
import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;
import kd.fi.gl.report.accbalance.v2.model.RowType;
import kd.fi.gl.report.accbalance.v2.model.StateChart;

/** 每个科目节点都会构建一棵树
 * 存在以下行类型：
 * 节点本身所带的求和行
 * 子节点组织树的求和行
 * 子节点的明细行*/
public class LeafAccountNode extends AbstractAccBalNode {

    /**
     * The mapped account mid from getShowAcctMidAndLongNum, used in every balance sum group this
     * node sets.
     */
    private final Long acctMid;
    private final StateChart stateChart;
    private final Long foreignCurrency;
    public LeafAccountNode(Long acctMid, String acctLongNum) {
        super(acctLongNum);
        this.acctMid = acctMid;
        AccBalQueryContext context = AccBalQueryContext.getCurrent();
        MulOrgQPRpt queryParam = context.getQueryParam();
        // 0 means no foreign currency was queried. In that case each row keeps the currency
        // already in its own group.
        foreignCurrency = queryParam.getCurType() == CurType.FOREIGN ? queryParam.getCurrency() : 0L;
        stateChart = context.getStateChart();
    }

    @Override
    protected void setLeafData(IBalanceRow balanceRow) {
        sumTo(super.mySumRow, balanceRow, stateChart);
    }

    /**设置科目余额行特有属性
     * 在余额组拆分后才会设置，那么leafOrg是叶子节点的情况需要在leafAcc设置余额组*/
    @Override
    protected void enhanceChildData(BalanceRowList childRows) {
        super.enhanceChildData(childRows);
        // The pid link to this node's sum row is already set by super at this point. With no rows,
        // there is no sum row to re-link or label.
        if (childRows.getAllData().isEmpty()){
            return;
        }

        if (stateChart.isShowCurrency() && stateChart.isShowOrgTree()) {
            /*而在统计科目下所有币别的汇总行时，为了让下面挂载的汇总行(多组织科目统计行或明细行)的父与科目汇总行一致，因此选择设置pid=0*/
            childRows.getSumData().setPid(0);
        }
        childRows.getAllData().forEach(r -> {
            BalSumGroup oriGrp = r.getBalSumGroup();
            // Each row must already carry a balance sum group, because its org is read from it.
            // Example: with foreignCurrency 0, a row grouped as org 5, account 0, currency 7
            // becomes org 5, acctMid, currency 7.
            r.setBalSumGroup(BalSumGroup.createGrp(
                    context,
                    oriGrp.getOrgId(),
                    acctMid,
                    foreignCurrency != 0 ? foreignCurrency : oriGrp.getCurrencyId()
            ));
            r.setAcctLongNum((String) getValue());
        });

        /*设置为多层级科目行*/
        Class<? extends AbstractAccBalNode> childType =
                ((AccSumTreeNodeFactory) getNodeFactory()).getNodeType(getLevel() + 1);
        // The child's sum row is flagged only when the next level is built as multi-level nodes.
        if (childType != null && TreeDataCollectService.showMultiLevelNode(childType, context.getStateChart())) {
            childRows.getSumData().setLeafAcctRow(true);
        }

    }

    @Override
    protected BalanceRow enhanceSumData(BalanceRow mySumRow, List<BalanceRow> childRows) {
        mySumRow = super.enhanceSumData(mySumRow, childRows);
        if (mySumRow != null) {
            BalSumGroup grp;
            // 在币别下统计时，科目汇总行的组织为母公司，且只在多级组织层级下统计，如果不在统计层级至少隐藏一层
            if (stateChart.isShowCurrency() && stateChart.isShowOrgTree()) {
                // In the currency plus org-tree layout this row stays in the result but is no
                // longer marked as a sum row.
                mySumRow.setSumRow(false);
                long pOrg = AccBalQueryContext.getCurrent()
                    .getQueryParam()
                    .getPorg();
                grp = BalSumGroup.createGrp(context, pOrg, acctMid, foreignCurrency);
            } else {
                // Outside that layout the account summary is grouped with org 0, meaning not tied
                // to one org.
                grp = BalSumGroup.createGrp(context, 0L, acctMid, foreignCurrency);
            }
            mySumRow.setBalSumGroup(grp);
            mySumRow.setBalDetailGroup(BalDetailGroup.EMPTY);
            mySumRow.setAcctLongNum((String)getValue());
            mySumRow.setLeafAcctRow(true);
            mySumRow.setRowType(RowType.ACCT_SUMMARY);
            // 没有子节点或子节点为明细组时为明细汇总行
            Class<? extends ISumNode> childType = getChildType();
            mySumRow.setDetailSumRow(childType == null || childType.equals(DetailGroupNode.class));
        }
        return mySumRow;
    }

    @Override
    protected void sumChildData(BalanceRow sumData, BalanceRowList singleChildRows) {
        sumTo(sumData, singleChildRows.getSumData(), stateChart);
    }

    /**
     * Amounts add into sumData in place, and sourceData is left unchanged.
     */
    private static void sumTo(BalanceRow sumData, IBalanceRow sourceData, StateChart stateChart){
        sumData.addCount(sourceData.getCount());
        sumData.addBeginLocal(sourceData.getBeginLocal());
        sumData.addCreditLocal(sourceData.getCreditLocal());
        sumData.addDebitLocal(sourceData.getDebitLocal());
        sumData.addYearCreditLocal(sourceData.getYearCreditLocal());
        sumData.addYearDebitLocal(sourceData.getYearDebitLocal());
        sumData.addEndLocal(sourceData.getEndLocal());

        // Foreign amounts are summed only when the foreign-currency flag is set, so they stay
        // untouched otherwise.
        if (stateChart.isForeignCurr()) {
            sumData.addBeginFor(sourceData.getBeginFor());
            sumData.addCreditFor(sourceData.getCreditFor());
            sumData.addDebitFor(sourceData.getDebitFor());
            sumData.addYearCreditFor(sourceData.getYearCreditFor());
            sumData.addYearDebitFor(sourceData.getYearDebitFor());
            sumData.addEndFor(sourceData.getEndFor());
        }

        // Report amounts are read through a BalanceRow cast, so a source that is a plain
        // IBalanceRow contributes no report amounts.
        if (stateChart.isShowRptCurr() && sourceData instanceof BalanceRow) {
            sumData.addBeginRpt(((BalanceRow)sourceData).getBeginRpt());
            sumData.addCreditRpt(((BalanceRow)sourceData).getCreditRpt());
            sumData.addDebitRpt(((BalanceRow)sourceData).getDebitRpt());
            sumData.addYearCreditRpt(((BalanceRow)sourceData).getYearCreditRpt());
            sumData.addYearDebitRpt(((BalanceRow)sourceData).getYearDebitRpt());
            sumData.addEndRpt(((BalanceRow)sourceData).getEndRpt());
        }
    }

    public Long getAcctMid(){
        return acctMid;
    }


}
