/*
 * Converts each cash flow balance row into an item row for the collector: the item id is mapped to
 * its master id, the amount over the queried periods and the year-to-date amount at the end period
 * are derived from the row, the other output columns are copied from input columns of the same
 * name, and the result goes to collector.collect. Column indexes are resolved once in the
 * constructor with -1 for absent ones, and output uses that -1 to tell opening data without
 * periods from period data.
 */
package kd.fi.gl.report.cashflow;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.CashFlowQueryParam;
import kd.fi.gl.report.common.CollectorParam;
import kd.fi.gl.report.common.ICollector;
import kd.fi.gl.report.common.OutPutFunction;

/**
 * Turns one cash flow balance row (an item's amount of a period and its year-to-date amount, valid
 * from period to endperiod) into an output row holding the item's amount over the queried periods
 * and its year-to-date amount at the end period.
 */
public class CashFlowItemFunction implements OutPutFunction {

    private final Map<Object, TreeNode> cfItemIdMap;
    private final Map<Object, TreeNode> cfMasterIdMap;
    private final RowMeta outPutRowMeta;
    private final int[] copyIndex;
    private final int amountIndex, yearAmountIndex, cfItemIndex, periodIndex, endPeriodIndex;
    private final int opAmountIndex, opYearAmountIndex, opCFIndex;
    private final long periodId, periodEndId;

    public CashFlowItemFunction(RowMeta inputRowMeta, CollectorParam param, Map<Object, TreeNode> cfItemIdMap) {
        CashFlowQueryParam qpRpt = (CashFlowQueryParam) param.getParam();
        this.cfItemIdMap = cfItemIdMap;
        this.cfMasterIdMap = param.getAccMasterIdMap();
        this.outPutRowMeta = param.getRowMeta();
        this.periodId = qpRpt.getPeriodIdByQueryType();
        this.periodEndId = qpRpt.getPeriodEndIdByQueryType();
        amountIndex = inputRowMeta.getFieldIndex("amount", false);
        yearAmountIndex = inputRowMeta.getFieldIndex("yearamount", false);
        cfItemIndex = inputRowMeta.getFieldIndex("cfitem", false);
        periodIndex = inputRowMeta.getFieldIndex("period", false);
        endPeriodIndex = inputRowMeta.getFieldIndex("endperiod", false);
        opAmountIndex = outPutRowMeta.getFieldIndex("amount", false);
        opYearAmountIndex = outPutRowMeta.getFieldIndex("yearamount", false);
        opCFIndex = outPutRowMeta.getFieldIndex("cfitem", false);
        // Every other output column (org, dimension group, common assists) is copied by name.
        copyIndex = new int[outPutRowMeta.getFieldCount()];
        for (int i = 0; i < copyIndex.length; i++) {
            copyIndex[i] = inputRowMeta.getFieldIndex(outPutRowMeta.getFieldName(i), false);
        }
    }

    @Override
    public void output(Row row, ICollector collector) {
        Long cfItem = row.getLong(cfItemIndex);
        // Rows without an item or with item 0 are dropped, as are items unknown to both maps.
        if (cfItem == null || cfItem == 0L) {
            return;
        }
        Long masterId = toMasterId(cfItem);
        if (masterId == null) {
            return;
        }
        BigDecimal yearAmount = nvl(row.getBigDecimal(yearAmountIndex));
        BigDecimal amount;
        BigDecimal ytd;
        if (periodIndex == -1 || endPeriodIndex == -1) {
            // Opening data has no periods: its year-to-date amount is the amount carried in.
            amount = yearAmount;
            ytd = yearAmount;
        } else {
            long period = row.getLong(periodIndex);
            long endPeriod = row.getLong(endPeriodIndex);
            BigDecimal periodAmount = amountIndex == -1 ? BigDecimal.ZERO : nvl(row.getBigDecimal(amountIndex));
            // Example with periodId 5, periodEndId 7 and one row from period 5 to endperiod 99
            // with yearamount 400 and amount 150: ytd is 400, the year-to-date before period 5 is
            // 400 - 150 = 250, so amount is 150.
            ytd = period <= periodEndId && endPeriod > periodEndId ? yearAmount : BigDecimal.ZERO;
            // amount over the range = year-to-date at the end - year-to-date before the start
            amount = ytd;
            // A row starting before periodId has its whole yearamount subtracted, one starting at
            // periodId only the part before its own period, and a later one nothing.
            if (period < periodId) {
                amount = amount.subtract(yearAmount);
            } else if (period == periodId) {
                amount = amount.subtract(yearAmount.subtract(periodAmount));
            }
        }
        if (amount.signum() == 0 && ytd.signum() == 0) {
            return;
        }
        Object[] result = new Object[outPutRowMeta.getFieldCount()];
        for (int i = 0; i < copyIndex.length; i++) {
            if (copyIndex[i] != -1) {
                result[i] = row.get(copyIndex[i]);
            }
        }
        result[opCFIndex] = masterId;
        result[opAmountIndex] = amount;
        result[opYearAmountIndex] = ytd;
        collector.collect(result);
    }

    /**
     * The id map is tried first; an id that is already a key of the collector param's master map
     * is returned as it is, and anything else gives null.
     */
    private Long toMasterId(Long cfItem) {
        TreeNode node = cfItemIdMap.get(cfItem);
        if (node != null) {
            return node.getMasterId();
        }
        return cfMasterIdMap != null && cfMasterIdMap.containsKey(cfItem) ? cfItem : null;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
