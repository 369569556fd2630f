package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data check: voucher entries on a cash, bank or cash-equivalent account must not carry a main
 * cash-flow item.
 */
public class CheckCashAccHasCF {

    /**
     * Item, amount and assist group are cleared together, so no amount or assist is left without
     * an item.
     */
    private static final String CLEAR_SQL =
            "update t_gl_voucherentry set fmaincfitemid=0,fmaincfamount=0,fmaincfassgrpid=0 where fentryid = ?";

    /**
     * Lists the wrong entries of the organizations' vouchers in the periods, one text a voucher
     * ("voucher number, entry ids"). With deal set the main items are cleared instead, and the
     * list holds the number of entries cleared. Null when no organization or period is given.
     */
    public static List<String> checkCashAccHasCF(List<Long> orgIds, List<Long> periodIds, boolean deal) {
        if (orgIds == null || orgIds.isEmpty() || periodIds == null || periodIds.isEmpty()) {
            return null;
        }
        // An account matches when any one of the three flags is set.
        QFilter cashAccount = new QFilter("entries.account.iscash", "=", Boolean.TRUE)
                .or(new QFilter("entries.account.isbank", "=", Boolean.TRUE))
                .or(new QFilter("entries.account.iscashequivalent", "=", Boolean.TRUE));
        QFBuilder filters = new QFBuilder("org", "in", orgIds);
        filters.add("period", "in", periodIds);
        filters.add("entries.maincfitem", "!=", 0L);
        filters.add(cashAccount);
        List<String> errors = new ArrayList<>(16);
        List<Object[]> entryIds = new ArrayList<>(16);
        String lastBillNo = null;
        StringBuilder line = null;
        // Ordered by voucher id, so the entries of one voucher arrive together and form one line.
        try (DataSet ds = QueryServiceHelper.queryDataSet(CheckCashAccHasCF.class.getName(), "gl_voucher",
                "id, billno, entries.id entryid", filters.toArray(), "id")) {
            for (Row row : ds) {
                String billNo = row.getString("billno");
                Long entryId = row.getLong("entryid");
                // One parameter array per entry, as executeBatch binds it to the single
                // placeholder.
                entryIds.add(new Object[]{entryId});
                if (!billNo.equals(lastBillNo)) {
                    if (line != null) {
                        errors.add(line.toString());
                    }
                    line = new StringBuilder(billNo).append(": ").append(entryId);
                    lastBillNo = billNo;
                } else {
                    line.append(',').append(entryId);
                }
            }
        }
        // Flushes the last voucher's line, which the loop never adds itself.
        if (line != null) {
            errors.add(line.toString());
        }
        if (!deal) {
            return errors;
        }
        // No update runs when nothing is found. The count is the number of entries found.
        if (!entryIds.isEmpty()) {
            DB.executeBatch(DBRoute.of("gl"), CLEAR_SQL, entryIds);
        }
        List<String> result = new ArrayList<>(1);
        result.add(String.valueOf(entryIds.size()));
        return result;
    }
}
