/*
 * Turns each voucher or initial-balance row into a daily-report output row. All column positions
 * are resolved once in the constructor, so fetch only does index lookups. Leading group columns
 * are copied as they are; local, foreign and quantity amounts then fill six columns each, and
 * report-currency amounts are derived from the local ones. The chart map passed in is shared and
 * changed by every fetch call.
 */
package kd.fi.gl.report.common;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.report.DailyRptQueryParam;
import kd.fi.gl.vo.RateBean;

/**
 * 日报表：把一条凭证分录（或损益初始数）转换成输出行。
 * 记账日期早于查询开始日期的金额计入期初（按科目方向放借方或贷方），查询日期内的计入本期借贷发生和笔数；
 * 期末等于期初加本期净额（同样按科目方向）。损益结转相关的行（扣除损益时）金额取反，从期初中扣除。
 * 查询日期内的正常凭证按记账日累计本位币借贷金额，供图表使用。
 */
public class VoucherFetchFunction implements DataFetchFunction {

    private final int resultSize;
    /**
     * Number of leading columns copied as they are; both the input and output rows must begin with
     * these group columns in the same order.
     */
    private final int grpSize;
    private final AccountTreeNode accountTreeNode;
    private final DailyRptQueryParam qpRpt;
    private final Map<String, BigDecimal[]> chartDataMap;
    private final boolean isPL;
    private final boolean isInitBal;
    private final Date dateBegin;
    /**
     * Set only when report currency is shown; otherwise it stays null and fetch uses a null rate.
     */
    private Map<Long, RateBean> orgRateMap;

    private final int bookedDateIndex;
    private final int entryDcIndex;
    private final int inputOrgIndex;
    private final int debitCountIndex;
    private final int creditCountIndex;
    /**
     * Order matters: positions 0 to 2 (local, foreign, quantity) index both outIdx and the input
     * debit and credit arrays, while position 3 exists only on output and is computed from local.
     */
    private final String[] suffixes = {"local", "for", "qty", "rpt"};
    /**
     * For each suffix, six output positions in the order predebit, precredit, debit, credit,
     * todebit, tocredit, each -1 where the output row lacks the column.
     */
    private final int[][] outIdx = new int[4][];
    private final int[] inDebitIdx = new int[3];
    private final int[] inCreditIdx = new int[3];

    public VoucherFetchFunction(CollectorParam param, Map<String, BigDecimal[]> chartDataMap, RowMeta inputRowMeta,
                                boolean isPL, boolean isInitBal) {
        RowMeta outPutRowMeta = param.getRowMeta();
        this.resultSize = outPutRowMeta.getFieldCount();
        this.accountTreeNode = param.getAccountTreeNode();
        this.qpRpt = (DailyRptQueryParam) param.getParam();
        this.chartDataMap = chartDataMap;
        this.isPL = isPL;
        this.isInitBal = isInitBal;
        this.dateBegin = qpRpt.getDateBegin();
        // The parameter must carry groupByFields; if it is missing, grpFields.length throws a
        // NullPointerException and construction fails.
        String[] grpFields = (String[]) qpRpt.getCustomParam("groupByFields");
        this.grpSize = grpFields.length;
        if (qpRpt.isShowRpt()) {
            orgRateMap = qpRpt.getOrgRateMap();
        }
        for (int i = 0; i < suffixes.length; i++) {
            String s = suffixes[i];
            // predebit, precredit, debit, credit, todebit, tocredit
            outIdx[i] = new int[]{
                    outPutRowMeta.getFieldIndex("predebit" + s, false), outPutRowMeta.getFieldIndex("precredit" + s, false),
                    outPutRowMeta.getFieldIndex("debit" + s, false), outPutRowMeta.getFieldIndex("credit" + s, false),
                    outPutRowMeta.getFieldIndex("todebit" + s, false), outPutRowMeta.getFieldIndex("tocredit" + s, false)};
            // Input rows carry no rpt amounts, so only the first three suffixes read input
            // positions.
            if (i < 3) {
                inDebitIdx[i] = inputRowMeta.getFieldIndex("debit" + s, false);
                inCreditIdx[i] = inputRowMeta.getFieldIndex("credit" + s, false);
            }
        }
        this.debitCountIndex = outPutRowMeta.getFieldIndex("debitcount", false);
        this.creditCountIndex = outPutRowMeta.getFieldIndex("creditcount", false);
        this.bookedDateIndex = inputRowMeta.getFieldIndex("bookeddate", false);
        this.entryDcIndex = inputRowMeta.getFieldIndex("entrydc", false);
        this.inputOrgIndex = inputRowMeta.getFieldIndex("orgid", false);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Skips columns the report lacks, so every write can go through the index table without its
     * own check.
     */
    private static void set(Object[] result, int index, BigDecimal value) {
        if (index != -1) {
            result[index] = value;
        }
    }

    @Override
    public Object[] fetch(Row row) {
        Object[] result = new Object[resultSize];
        for (int i = 0; i < grpSize; ++i) {
            result[i] = row.get(i);
        }
        // 第 0 列为科目
        TreeNode node = RptUtil.getAccountNode(row.getLong(0), accountTreeNode);
        // Rows whose account is not in the account tree are left out of the summary.
        if (node == null) {
            return null;
        }
        // Only "1" marks a debit-direction account; any other value, null included, is treated as
        // credit direction.
        boolean debitAcct = "1".equals(node.getPropValue("dc"));
        // Without an entrydc column, every row counts as a debit entry.
        String entryDc = entryDcIndex == -1 ? "1" : String.valueOf(row.get(entryDcIndex));
        boolean debitEntry = "1".equals(entryDc);
        Date bookedDate = bookedDateIndex == -1 ? null : row.getDate(bookedDateIndex);
        // P&L-deduction and initial-balance rows are never in period and only feed the opening and
        // closing columns; before() is strict, so with dateBegin on the 1st, a row booked on the
        // 1st is in period and one booked the day before is not.
        boolean inPeriod = !isPL && !isInitBal && bookedDate != null && !bookedDate.before(dateBegin);
        int sign = isPL ? -1 : 1;

        BigDecimal[] debits = new BigDecimal[3];
        BigDecimal[] credits = new BigDecimal[3];
        for (int i = 0; i < 3; i++) {
            BigDecimal d = inDebitIdx[i] == -1 ? BigDecimal.ZERO : nvl(row.getBigDecimal(inDebitIdx[i]));
            BigDecimal c = inCreditIdx[i] == -1 ? BigDecimal.ZERO : nvl(row.getBigDecimal(inCreditIdx[i]));
            // Example: a credit entry with debit quantity 5 and credit quantity 3 gives d 0 and c
            // 3; initial-balance rows keep both sides.
            if (i == 2 && !isInitBal) {
                // 数量按分录方向取借方或贷方
                d = debitEntry ? d : BigDecimal.ZERO;
                c = debitEntry ? BigDecimal.ZERO : c;
            }
            debits[i] = sign > 0 ? d : d.negate();
            credits[i] = sign > 0 ? c : c.negate();
        }
        // Local amounts are always filled; foreign and quantity columns are filled only when the
        // report shows them and stay null otherwise.
        boolean[] enabled = {true, qpRpt.isQueryCurrency(), qpRpt.isShowQty()};
        for (int i = 0; i < 3; i++) {
            if (!enabled[i]) {
                continue;
            }
            int[] idx = outIdx[i];
            // Example: a debit account with debit 100 and credit 30 gives todebit 70 and tocredit
            // 0; a credit account with debit 30 and credit 100 has net -70, so tocredit is 70.
            BigDecimal net = debits[i].subtract(credits[i]);
            BigDecimal toDebit = debitAcct ? net : BigDecimal.ZERO;
            BigDecimal toCredit = debitAcct ? BigDecimal.ZERO : net.negate();
            // In-period rows go to the movement columns with zero opening, the rest put their net
            // into opening; both add to closing, so after summing, closing equals opening plus
            // movement.
            if (inPeriod) {
                set(result, idx[0], BigDecimal.ZERO);
                set(result, idx[1], BigDecimal.ZERO);
                set(result, idx[2], debits[i]);
                set(result, idx[3], credits[i]);
            } else {
                set(result, idx[0], toDebit);
                set(result, idx[1], toCredit);
                set(result, idx[2], BigDecimal.ZERO);
                set(result, idx[3], BigDecimal.ZERO);
            }
            set(result, idx[4], toDebit);
            set(result, idx[5], toCredit);
        }
        if (debitCountIndex != -1) {
            // Each row adds 1 or 0, so summed counts give the number of in-period debit and credit
            // entries.
            result[debitCountIndex] = inPeriod && debitEntry ? 1 : 0;
        }
        if (creditCountIndex != -1) {
            result[creditCountIndex] = inPeriod && !debitEntry ? 1 : 0;
        }
        if (qpRpt.isShowRpt()) {
            // Uses the rate of the row's org; with no rate map or no orgid column, getRptAmount
            // receives a null rate.
            RateBean rate = orgRateMap == null || inputOrgIndex == -1 ? null : orgRateMap.get(row.getLong(inputOrgIndex));
            int[] local = outIdx[0];
            int[] rpt = outIdx[3];
            for (int k = 0; k < 6; k++) {
                if (rpt[k] != -1 && local[k] != -1) {
                    result[rpt[k]] = RptUtil.getRptAmount((BigDecimal) result[local[k]], rate);
                }
            }
        }
        // Only in-period rows reach the chart, keyed by the booked date in the default locale's
        // date format; local debit and credit are added per day.
        if (inPeriod && chartDataMap != null) {
            String day = DateFormat.getDateInstance().format(bookedDate);
            BigDecimal[] amount = {debits[0], credits[0]};
            chartDataMap.merge(day, amount, (a, b) -> new BigDecimal[]{a[0].add(b[0]), a[1].add(b[1])});
        }
        return result;
    }
}
