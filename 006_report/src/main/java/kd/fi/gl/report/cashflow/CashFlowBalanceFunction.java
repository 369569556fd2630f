/*
 * Reads one balance row per call: it looks the account up by the row's account value, drops
 * accounts flagged neither cash, bank nor cash equivalent, works out opening, closing and
 * year-to-date amounts for the queried period range, and writes them with the account's flags and
 * the columns shared by name into the leaf schema of the collector's account sum schema. The
 * constructor resolves every column index once, so output does only array work per row. output
 * needs the collector to be a CashFlowCollector, as it casts to reach that schema.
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
 * Turns one account balance row (valid from period to endperiod) of a cash, bank or cash
 * equivalent account into the balance at the start of the queried periods, the balance at their
 * end and the year-to-date change, summed per kind of cash account.
 */
public class CashFlowBalanceFunction implements OutPutFunction {

    private final Map<Object, TreeNode> accMasterIdMap;
    private final int accountIndex, beginIndex, endIndex, yearDebitIndex, yearCreditIndex, periodIndex, endPeriodIndex;
    private final int opBeginIndex, opEndIndex, opYearIndex, opIsCashIndex, opIsBankIndex, opIsCashEqIndex;
    private final int opCount;
    private final int[] copyIndex;
    private final long periodId, periodEndId;

    public CashFlowBalanceFunction(RowMeta inputRowMeta, CollectorParam param, Map<Object, TreeNode> accMasterIdMap,
            RowMeta outPutAccountRowMeta) {
        CashFlowQueryParam qpRpt = (CashFlowQueryParam) param.getParam();
        this.accMasterIdMap = accMasterIdMap;
        this.periodId = qpRpt.getPeriodIdByQueryType();
        this.periodEndId = qpRpt.getPeriodEndIdByQueryType();
        accountIndex = inputRowMeta.getFieldIndex("account");
        beginIndex = inputRowMeta.getFieldIndex("beginlocal");
        endIndex = inputRowMeta.getFieldIndex("endlocal");
        yearDebitIndex = inputRowMeta.getFieldIndex("yeardebitlocal");
        yearCreditIndex = inputRowMeta.getFieldIndex("yearcreditlocal");
        periodIndex = inputRowMeta.getFieldIndex("period");
        endPeriodIndex = inputRowMeta.getFieldIndex("endperiod");
        opBeginIndex = outPutAccountRowMeta.getFieldIndex("beginlocal");
        opEndIndex = outPutAccountRowMeta.getFieldIndex("endlocal");
        opYearIndex = outPutAccountRowMeta.getFieldIndex("yearlocal");
        opIsCashIndex = outPutAccountRowMeta.getFieldIndex("iscash");
        opIsBankIndex = outPutAccountRowMeta.getFieldIndex("isbank");
        opIsCashEqIndex = outPutAccountRowMeta.getFieldIndex("iscasheq");
        opCount = outPutAccountRowMeta.getFieldCount();
        // The common assist columns are copied by name.
        copyIndex = new int[opCount];
        for (int i = 0; i < opCount; i++) {
            copyIndex[i] = inputRowMeta.getFieldIndex(outPutAccountRowMeta.getFieldName(i), false);
        }
    }

    @Override
    public void output(Row row, ICollector collector) {
        TreeNode account = accMasterIdMap.get(row.getLong(accountIndex));
        if (account == null) {
            return;
        }
        boolean isCash = Boolean.TRUE.equals(account.getPropValue("iscash"));
        boolean isBank = Boolean.TRUE.equals(account.getPropValue("isbank"));
        boolean isCashEq = Boolean.TRUE.equals(account.getPropValue("iscasheq"));
        if (!isCash && !isBank && !isCashEq) {
            return;
        }
        long period = row.getLong(periodIndex);
        long endPeriod = row.getLong(endPeriodIndex);
        BigDecimal beginLocal = nvl(row.getBigDecimal(beginIndex));
        BigDecimal endLocal = nvl(row.getBigDecimal(endIndex));
        // Opening balance of the first queried period: the record of that period gives its own
        // opening, an earlier record still valid then gives its closing.
        BigDecimal begin = BigDecimal.ZERO;
        // Example with periodId 5: a row from period 5 gives beginlocal; a row from period 3 still
        // valid to endperiod 6 gives its endlocal, as nothing moved in between; a row from period
        // 3 ending at 5 gives zero, since endperiod is the first period a row no longer covers.
        if (period == periodId) {
            begin = beginLocal;
        } else if (period < periodId && endPeriod > periodId) {
            begin = endLocal;
        }
        // Closing and year-to-date change come only from the row valid at periodEndId (period <=
        // periodEndId < endperiod); with periodEndId 7, a row of periods 6 to 99 counts and one of
        // 3 to 6 does not.
        boolean coversEnd = period <= periodEndId && endPeriod > periodEndId;
        BigDecimal end = coversEnd ? endLocal : BigDecimal.ZERO;
        BigDecimal year = coversEnd
                ? nvl(row.getBigDecimal(yearDebitIndex)).subtract(nvl(row.getBigDecimal(yearCreditIndex)))
                : BigDecimal.ZERO;
        // Rows with nothing to add are skipped, so they create no groups in the account schema.
        if (begin.signum() == 0 && end.signum() == 0 && year.signum() == 0) {
            return;
        }
        Object[] result = new Object[opCount];
        for (int i = 0; i < opCount; i++) {
            if (copyIndex[i] != -1) {
                result[i] = row.get(copyIndex[i]);
            }
        }
        result[opBeginIndex] = begin;
        result[opEndIndex] = end;
        result[opYearIndex] = year;
        result[opIsCashIndex] = isCash;
        result[opIsBankIndex] = isBank;
        result[opIsCashEqIndex] = isCashEq;
        ((CashFlowCollector) collector).getAccountSumSchema().getLeafDataSchema().outPutData(result);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
