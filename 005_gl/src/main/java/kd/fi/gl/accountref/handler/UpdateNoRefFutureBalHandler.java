/*
 * Recomputes balance rows whose keys are not in the referenced-key sets. It handles two groups:
 * the detail group (r1==r2) from the context and the summary-node group (r1!=r2) from its
 * AcctSumBalContext. In each group a key with a single row, a zero count and zero debit and credit
 * is queued for deletion. Every other key has its rows re-chained by updateNoRefFutureBalDatas and
 * added to the context's update list. dealDetailBal queues its deletions into the
 * AcctSumBalContext delete list, while dealAcctSumBal uses context.addDeleteBalData.
 * updateNoRefFutureBalDatas changes the BalData objects in place, so the update list holds the
 * same instances as the source maps.
 */
package kd.fi.gl.accountref.handler;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.AcctSumBalContext;
import kd.fi.gl.accountref.constant.BalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;

public class UpdateNoRefFutureBalHandler extends AbstractBalDataHandler {

    @Override
    public void handle(SingleAccountRefContext context) {
        // 处理r1==r2 非引用部分余额
        dealDetailBal(context);
        // 处理r1!=r2 非引用部分余额
        dealAcctSumBal(context);
    }

    /**
     * 处理汇总节点在科目分级中发生的变化，非引用部分数据
     */
    private void dealAcctSumBal(SingleAccountRefContext context) {
        // 处理r1!=r2，汇总节点下发生变化，但科目未引用的余额数据
        AcctSumBalContext acctSumBalCtx = context.getAcctSumBalCtx();
        // Keys come from the AcctSumBalContext map, and each value lists the balance rows for one
        // key.
        Map<String, List<AbstractBalData>> existNewAcctDatas = acctSumBalCtx.getExistNewAcctBalDatas();
        Set<String> existRefBalKeys = acctSumBalCtx.getExistsFutureBalKeys();
        for (Map.Entry<String, List<AbstractBalData>> entry : existNewAcctDatas.entrySet()) {
            String balKey = entry.getKey();
            // Keys found in the referenced set are left entirely alone, neither updated nor
            // deleted.
            if (existRefBalKeys.contains(balKey)) {
                // 被引用过
                continue;
            }
            List<AbstractBalData> existBalDatas = entry.getValue();
            // Deletion is considered only for a key with exactly one row. With two or more rows,
            // every row is re-chained even when all of them are zero.
            if (existBalDatas.size() == 1) {
                BalData existBalData = (BalData) existBalDatas.get(0);
                // Both conditions must hold: a zero count with nonzero amounts is still updated.
                if (existBalData.getCount() == 0 && isBalZero(existBalData)) {
                    // 仅有一条数据，并且是空数据，则删除
                    context.addDeleteBalData(existBalData);
                    continue;
                }
                // 更新余额数据
                addUpdateBalDatas(context, existBalDatas);
            } else {
                // 多期间余额依次更新
                addUpdateBalDatas(context, existBalDatas);
            }
        }
    }

    /**
     * 处理r1==r2 非引用部分余额
     */
    private void dealDetailBal(SingleAccountRefContext context) {
        // The detail group reads its rows and referenced keys straight from the context instead of
        // from the AcctSumBalContext.
        Map<String, List<AbstractBalData>> existNewAcctDatas = context.getAllExistNewAcctBalDatas();
        Set<String> existRefBalKeys = context.getExistsFutureBalKeys();
        for (Map.Entry<String, List<AbstractBalData>> entry : existNewAcctDatas.entrySet()) {
            String balKey = entry.getKey();
            if (existRefBalKeys.contains(balKey)) {
                // 被引用过
                continue;
            }
            List<AbstractBalData> existBalDatas = entry.getValue();
            if (existBalDatas.size() == 1) {
                BalData existBalData = (BalData) existBalDatas.get(0);
                if (existBalData.getCount() == 0 && isBalZero(existBalData)) {
                    // 仅有一条数据，并且是空数据，则删除
                    context.getAcctSumBalCtx().getDeleteBalDatas().add(existBalData);
                    continue;
                }
                // 更新余额数据
                addUpdateBalDatas(context, existBalDatas);
            } else {
                // 多期间余额依次更新
                addUpdateBalDatas(context, existBalDatas);
            }
        }
    }

    /**
     * Recomputes the rows first, then adds each one to the context in list order.
     */
    protected void addUpdateBalDatas(SingleAccountRefContext context, List<AbstractBalData> existBalDatas) {
        List<AbstractBalData> updateBalDatas = updateNoRefFutureBalDatas(existBalDatas);
        for (AbstractBalData updateBalData : updateBalDatas) {
            context.addUpdateBalData(updateBalData);
        }
    }

    /**
     * Tests only the six period debit and credit fields and ignores the begin, end and year
     * fields. compareTo ignores scale, so 0.00 counts as zero. A null field would throw.
     */
    protected boolean isBalZero(BalData balData) {
        return balData.getCreditFor().compareTo(BigDecimal.ZERO) == 0 &&
                balData.getCreditLocal().compareTo(BigDecimal.ZERO) == 0 &&
                balData.getCreditQty().compareTo(BigDecimal.ZERO) == 0 &&
                balData.getDebitFor().compareTo(BigDecimal.ZERO) == 0 &&
                balData.getDebitLocal().compareTo(BigDecimal.ZERO) == 0 &&
                balData.getDebitQty().compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 这个方法还是存在部分耦合，即当前余额表的期初数据只与当前和上一期的结构有关，上一上上期等等均无关
     */
    protected List<AbstractBalData> updateNoRefFutureBalDatas(List<AbstractBalData> updateBalDatas) {
        // These carry the previous row's end values and running year totals. They start at zero,
        // so the first row always begins at zero.
        BigDecimal prePeriodEndAmtFor = BigDecimal.ZERO;
        BigDecimal prePeriodEndAmtLocal = BigDecimal.ZERO;
        BigDecimal prePeriodEndQty = BigDecimal.ZERO;
        BigDecimal prePeriodYearDebitAmtFor = BigDecimal.ZERO;
        BigDecimal prePeriodYearDebitAmtLocal = BigDecimal.ZERO;
        BigDecimal prePeriodYearDebitQty = BigDecimal.ZERO;
        BigDecimal prePeriodYearCreditAmtFor = BigDecimal.ZERO;
        BigDecimal prePeriodYearCreditAmtLocal = BigDecimal.ZERO;
        BigDecimal prePeriodYearCreditQty = BigDecimal.ZERO;
        // Starts at 0 but is never compared on the first row, because the i == 0 branch does not
        // read it.
        int prePeriodYear = 0;
        for (int i = 0; i < updateBalDatas.size(); i++) {
            BalData updateBalData = (BalData) updateBalDatas.get(i);
            // The first row takes zero begins and seeds the year totals with its own debit and
            // credit.
            if (i == 0) {
                updateBalData.setBeginFor(prePeriodEndAmtFor);
                updateBalData.setBeginLocal(prePeriodEndAmtLocal);
                updateBalData.setBeginQty(prePeriodEndQty);
                prePeriodYearDebitAmtFor = updateBalData.getDebitFor();
                prePeriodYearDebitAmtLocal = updateBalData.getDebitLocal();
                prePeriodYearDebitQty = updateBalData.getDebitQty();
                updateBalData.setYearDebitFor(prePeriodYearDebitAmtFor);
                updateBalData.setYearDebitLocal(prePeriodYearDebitAmtLocal);
                updateBalData.setYearDebitQty(prePeriodYearDebitQty);

                prePeriodYearCreditAmtFor = updateBalData.getCreditFor();
                prePeriodYearCreditAmtLocal = updateBalData.getCreditLocal();
                prePeriodYearCreditQty = updateBalData.getCreditQty();
                updateBalData.setYearCreditFor(prePeriodYearCreditAmtFor);
                updateBalData.setYearCreditLocal(prePeriodYearCreditAmtLocal);
                updateBalData.setYearCreditQty(prePeriodYearCreditQty);
            } else {
                updateBalData.setBeginFor(prePeriodEndAmtFor);
                updateBalData.setBeginLocal(prePeriodEndAmtLocal);
                updateBalData.setBeginQty(prePeriodEndQty);
                // A matching periodYear continues the running year totals. Any other value, higher
                // or lower, resets them to this row's own amounts.
                if (updateBalData.getPeriodYear() == prePeriodYear) {
                    // 更新借方发生
                    prePeriodYearDebitAmtFor = prePeriodYearDebitAmtFor.add(updateBalData.getDebitFor());
                    prePeriodYearDebitAmtLocal = prePeriodYearDebitAmtLocal.add(updateBalData.getDebitLocal());
                    prePeriodYearDebitQty = prePeriodYearDebitQty.add(updateBalData.getDebitQty());
                    updateBalData.setYearDebitFor(prePeriodYearDebitAmtFor);
                    updateBalData.setYearDebitLocal(prePeriodYearDebitAmtLocal);
                    updateBalData.setYearDebitQty(prePeriodYearDebitQty);
                    // 更新贷方发生
                    prePeriodYearCreditAmtFor = prePeriodYearCreditAmtFor.add(updateBalData.getCreditFor());
                    prePeriodYearCreditAmtLocal = prePeriodYearCreditAmtLocal.add(updateBalData.getCreditLocal());
                    prePeriodYearCreditQty = prePeriodYearCreditQty.add(updateBalData.getCreditQty());
                    updateBalData.setYearCreditFor(prePeriodYearCreditAmtFor);
                    updateBalData.setYearCreditLocal(prePeriodYearCreditAmtLocal);
                    updateBalData.setYearCreditQty(prePeriodYearCreditQty);
                } else {
                    // 新会计年度
                    prePeriodYearDebitAmtFor = updateBalData.getDebitFor();
                    prePeriodYearDebitAmtLocal = updateBalData.getDebitLocal();
                    prePeriodYearDebitQty = updateBalData.getDebitQty();
                    prePeriodYearCreditAmtFor = updateBalData.getCreditFor();
                    prePeriodYearCreditAmtLocal = updateBalData.getCreditLocal();
                    prePeriodYearCreditQty = updateBalData.getCreditQty();
                    updateBalData.setYearDebitFor(prePeriodYearDebitAmtFor);
                    updateBalData.setYearDebitLocal(prePeriodYearDebitAmtLocal);
                    updateBalData.setYearDebitQty(prePeriodYearDebitQty);
                    updateBalData.setYearCreditFor(prePeriodYearCreditAmtFor);
                    updateBalData.setYearCreditLocal(prePeriodYearCreditAmtLocal);
                    updateBalData.setYearCreditQty(prePeriodYearCreditQty);
                }
            }
            // The end is begin + debit - credit, and the next row uses it as its begin. For
            // example, a begin of 70 with debit 50 and credit 20 gives an end of 100.
            prePeriodYear = updateBalData.getPeriodYear();
            prePeriodEndAmtFor = updateBalData.getBeginFor()
                    .add(updateBalData.getDebitFor()).subtract(updateBalData.getCreditFor());
            prePeriodEndAmtLocal = updateBalData.getBeginLocal()
                    .add(updateBalData.getDebitLocal()).subtract(updateBalData.getCreditLocal());
            prePeriodEndQty = updateBalData.getBeginQty()
                    .add(updateBalData.getDebitQty()).subtract(updateBalData.getCreditQty());
            updateBalData.setEndFor(prePeriodEndAmtFor);
            updateBalData.setEndLocal(prePeriodEndAmtLocal);
            updateBalData.setEndQty(prePeriodEndQty);
        }
        // Returns the same list it received, with its rows changed in place.
        return updateBalDatas;
    }
}
