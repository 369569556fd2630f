/*
 * Static helpers shared by the summary workers: row-type codes, group keys built from dimension
 * values, new zeroed summary rows, and null-tolerant reading, setting and adding of amount and
 * balance fields by name. Each name-based helper looks the field up in the row's own RowMeta and
 * skips it when the index is -1, so a layout that lacks a field is not an error.
 */
package kd.fi.gl.report.subledger.export.worker;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.SubLedgerRow;

/**
 * Helpers shared by the sub-ledger summary workers: group keys, new summary rows and amount
 * checks.
 */
final class SummaryRows {

    /**
     * Row-type codes that isType compares against getRowType().
     */
    static final String BEGIN = "1";
    static final String VOUCHER = "2";
    static final String DAILY = "3";
    static final String PERIOD = "4";
    static final String YEAR = "5";

    private static final String[] AMOUNT_FIELDS = {"debitlocal", "creditlocal", "debitfor", "creditfor", "debitqty",
        "creditqty", "debitrpt", "creditrpt"};

    private static final String[] BALANCE_FIELDS = {"endlocal", "endfor", "endqty", "endrpt"};

    private SummaryRows() {
    }

    /** The values of the grouping dimensions, nulls allowed. */
    static List<Object> key(SubLedgerRow row, List<String> dims) {
        // The capacity leaves room for two extra fields, such as period, appended by the overload
        // below.
        List<Object> key = new ArrayList<>(dims.size() + 2);
        for (String dim : dims) {
            key.add(row.get(dim));
        }
        return key;
    }

    static List<Object> key(SubLedgerRow row, List<String> dims, String... extra) {
        List<Object> key = key(row, dims);
        for (String field : extra) {
            key.add(row.get(field));
        }
        return key;
    }

    static boolean isType(SubLedgerRow row, String type) {
        // Calling equals on the constant means a row with a null type simply does not match.
        return type.equals(row.getRowType());
    }

    /**
     * A new row of the type with the copied fields of the source row, zero amounts and balances
     * and no detail.
     */
    static SubLedgerRow newSummaryRow(String type, SubLedgerRow from, List<String> copyFields) {
        SubLedgerRow row = new SubLedgerRow(type);
        RowMeta rowMeta = row.getRowMeta();
        for (String field : copyFields) {
            // The index comes from the new row's layout but is also used to read from the source
            // row, so both rows must share one field layout.
            int index = rowMeta.getFieldIndex(field, false);
            if (index != -1) {
                row.setValue(index, from.get(index));
            }
        }
        // org, period and dc are copied even when copyFields does not list them.
        copy(from, row, "org", "period", "dc");
        for (String field : AMOUNT_FIELDS) {
            set(row, field, BigDecimal.ZERO);
        }
        for (String field : BALANCE_FIELDS) {
            set(row, field, BigDecimal.ZERO);
        }
        set(row, "detailcount", 0);
        return row;
    }

    static void copy(SubLedgerRow from, SubLedgerRow to, String... fields) {
        for (String field : fields) {
            int index = to.getRowMeta().getFieldIndex(field, false);
            if (index != -1) {
                to.setValue(index, from.get(index));
            }
        }
    }

    static void set(SubLedgerRow row, String field, Object value) {
        int index = row.getRowMeta().getFieldIndex(field, false);
        if (index != -1) {
            row.setValue(index, value);
        }
    }

    static BigDecimal amount(SubLedgerRow row, String field) {
        int index = row.getRowMeta().getFieldIndex(field, false);
        Object value = index == -1 ? null : row.get(index);
        // Anything other than a BigDecimal, null included, reads as zero.
        return value instanceof BigDecimal ? (BigDecimal) value : BigDecimal.ZERO;
    }

    static void add(SubLedgerRow target, SubLedgerRow source, String... fields) {
        for (String field : fields) {
            int index = target.getRowMeta().getFieldIndex(field, false);
            if (index != -1) {
                // Missing values count as zero: a target of 10 plus a null source gives 10, and a
                // null target plus a source of 5 gives 5.
                target.setValue(index, amount(target, field).add(amount(source, field)));
            }
        }
    }

    static void addAmounts(SubLedgerRow target, SubLedgerRow source) {
        add(target, source, AMOUNT_FIELDS);
    }

    static void addBalances(SubLedgerRow target, SubLedgerRow source) {
        add(target, source, BALANCE_FIELDS);
    }

    static boolean hasAmount(SubLedgerRow row) {
        for (String field : AMOUNT_FIELDS) {
            // signum ignores scale, so 0.00 counts as no amount.
            if (amount(row, field).signum() != 0) {
                return true;
            }
        }
        return false;
    }

    static boolean hasBalance(SubLedgerRow row) {
        for (String field : BALANCE_FIELDS) {
            if (amount(row, field).signum() != 0) {
                return true;
            }
        }
        return false;
    }

    /** The end date of the period, not later than the queried end date. */
    static Date periodEndDate(SubLedgerQueryContext context, Object period) {
        if (!(period instanceof Long)) {
            return null;
        }
        DynamicObject periodDyo = context.getPeriodFromCache((Long) period);
        Date end = periodDyo == null ? null : periodDyo.getDate("enddate");
        Date queryEnd = context.getEndDate();
        // The result is the earlier of the period end and the query end: a period ending on the
        // 31st with a query ending on the 15th gives the 15th. If either date is missing, the
        // period end is returned as is, and it may be null.
        return end != null && queryEnd != null && queryEnd.before(end) ? queryEnd : end;
    }

    static String beginLabel() {
        // Each label is loaded through ResManager under its own resource key in fi-gl-report.
        return ResManager.loadKDString("期初余额", "AbstractSummaryWorker_0", "fi-gl-report");
    }

    static String periodLabel() {
        return ResManager.loadKDString("本期合计", "AbstractSummaryWorker_1", "fi-gl-report");
    }

    static String yearLabel() {
        return ResManager.loadKDString("本年累计", "AbstractSummaryWorker_2", "fi-gl-report");
    }

    static String dailyLabel() {
        return ResManager.loadKDString("本日合计", "AbstractSummaryWorker_3", "fi-gl-report");
    }
}
