/*
 * Rebuilds the stored voucher counts of given orgs and periods under a distributed lock. For each
 * org and period it groups the vouchers by the ten key fields, counts distinct vouchers and entry
 * rows per group, then replaces that pair's rows in a transaction of its own, so a later failure
 * leaves earlier pairs rebuilt.
 */
package kd.fi.gl.formplugin.voucher.count;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.formplugin.voucher.count.param.VoucherCountLock;

/**
 * Rebuilds the voucher count table (T_GL_VOUCHERCOUNT) of some orgs and periods from the vouchers
 * themselves: the counts are recomputed per org, book type, period, booked date and voucher state,
 * then replace the stored ones.
 */
public class VoucherCountFixService {

    private static final Log LOGGER = LogFactory.getLog(VoucherCountFixService.class);

    private static final String DELETE_SQL = "delete from T_GL_VOUCHERCOUNT where forgid = ? and fperiodid = ?";
    private static final String INSERT_SQL = "insert into T_GL_VOUCHERCOUNT (fid,forgid,fbooktypeid,fperiodid,"
            + "fbookeddate,fbillstatus,fischeck,fispost,fsourcetype,fmainstatus,fsuppstatus,fvouchercount,fentrycount)"
            + " Values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Order matches the INSERT_SQL columns forgid to fsuppstatus, since each group key is spliced
     * into the insert parameters as it stands.
     */
    private static final String[] KEY_FIELDS = {"org", "booktype", "period", "bookeddate", "billstatus", "ischeck",
        "ispost", "sourcetype", "mainstatus", "suppstatus"};

    /**
     * @param periodIds the periods to rebuild; null for every period of the orgs' books
     * @return false when the counts are being updated by the count task right now, or the rebuild
     *         failed
     */
    public boolean fixVoucherCount(Collection<Long> orgIds, Collection<Long> periodIds) {
        // No orgs, or an empty period list, means nothing to do and counts as success; a null
        // period list means every period of the orgs' books.
        if (orgIds == null || orgIds.isEmpty() || periodIds != null && periodIds.isEmpty()) {
            return true;
        }
        try (DLock lock = DLock.create(VoucherCountLock.LockKey.getValue())) {
            // A zero wait: if another holder has the count lock, the method returns false at once.
            if (!lock.tryLock(0L)) {
                return false;
            }
            try {
                for (Long orgId : orgIds) {
                    for (Long periodId : periodIds != null ? periodIds : bookPeriods(orgId)) {
                        fix(orgId, periodId);
                    }
                }
                return true;
            } finally {
                lock.unlock();
            }
        } catch (Exception e) {
            // Any failure is logged and reported as false; pairs rebuilt before it keep their
            // committed rows.
            LOGGER.error("fixVoucherCount failed: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Periods of every period type used by the org's account books.
     */
    private static List<Long> bookPeriods(long orgId) {
        List<Object> periodTypes = new ArrayList<>();
        QueryServiceHelper.query("gl_accountbook", "periodtype", new QFilter[] {new QFilter("org", "=", orgId)})
                .forEach(book -> periodTypes.add(book.get("periodtype")));
        List<Long> periods = new ArrayList<>();
        QueryServiceHelper.query("bd_period", "id", new QFilter[] {new QFilter("periodtype", "in", periodTypes)})
                .forEach(period -> periods.add(period.getLong("id")));
        return periods;
    }

    private void fix(long orgId, long periodId) {
        Map<List<Object>, Set<Long>> vouchers = new HashMap<>(16);
        Map<List<Object>, Integer> entries = new HashMap<>(16);
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", orgId), new QFilter("period", "=", periodId)};
        // The entry join gives one row per entry, so vouchers de-duplicate by id, while entries
        // counts the rows that carry an entry id.
        String select = String.join(",", KEY_FIELDS) + ", id, entries.id entryid";
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher", select, filters, null)) {
            for (Row row : ds) {
                List<Object> key = new ArrayList<>(KEY_FIELDS.length);
                for (String field : KEY_FIELDS) {
                    key.add(row.get(field));
                }
                // Example: voucher 7 with entries 71 and 72 under key K gives two rows, so
                // vouchers[K] = {7} and entries[K] = 2, written as counts 1 and 2.
                vouchers.computeIfAbsent(key, k -> new HashSet<>()).add(row.getLong("id"));
                if (row.get("entryid") != null) {
                    entries.merge(key, 1, Integer::sum);
                }
            }
        }
        List<Object[]> inserts = new ArrayList<>(vouchers.size());
        // One batch of ids, one per group; the id call is skipped when there are no groups.
        long[] ids = vouchers.isEmpty() ? new long[0] : DB.genLongIds("t_gl_vouchercount", vouchers.size());
        int i = 0;
        for (Map.Entry<List<Object>, Set<Long>> entry : vouchers.entrySet()) {
            List<Object> params = new ArrayList<>(13);
            // Thirteen parameters in INSERT_SQL order: id, the ten key values, voucher count,
            // entry count.
            params.add(ids[i++]);
            params.addAll(entry.getKey());
            params.add(entry.getValue().size());
            params.add(entries.getOrDefault(entry.getKey(), 0));
            inserts.add(params.toArray());
        }
        // On a runtime error the new transaction is marked for rollback, so the pair keeps its old
        // rows, and the error is rethrown.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DB.execute(DBRoute.of("gl"), DELETE_SQL, new Object[] {orgId, periodId});
                // With no vouchers, the delete alone empties the pair's rows.
                if (!inserts.isEmpty()) {
                    DB.executeBatch(DBRoute.of("gl"), INSERT_SQL, inserts);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        LOGGER.info("voucher count of org " + orgId + ", period " + periodId + " rebuilt: " + vouchers.size()
                + " count rows");
    }
}
