/*
 * Writes, deletes and reads voucher reference tracker rows with plain SQL on the gl database
 * route. Inserts go in one batch built from the trackers. Deletes go in one batch keyed by source
 * voucher and target book. Reads take one target book and a set of source voucher ids. Each method
 * returns at once on null or empty input, without touching the database.
 */
package kd.fi.gl.business.dao.synbook;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.gl.business.vo.synbook.VoucherRefTrackerVO;

/**
 * Stores the voucher reference trackers (which source voucher was synchronized to which book, by
 * whom and when) in T_GL_VOUCHER_REF_TRACKER.
 */
public class VoucherRefTrackerDao {

    /**
     * All three statements run on this route.
     */
    private static final DBRoute GL = DBRoute.of("gl");

    private static final String TABLE = "T_GL_VOUCHER_REF_TRACKER";

    private static final String INSERT_SQL = "INSERT INTO " + TABLE
            + " (FID, FUSERNAME, FOPDESC, FOPTIME, FSOURCEVOUCHERID, FTARGETBOOKID) VALUES (?, ?, ?, ?, ?, ?)";

    private static final String DELETE_SQL = "DELETE FROM " + TABLE + " WHERE FSOURCEVOUCHERID = ? AND FTARGETBOOKID = ?";

    private VoucherRefTrackerDao() {
    }

    /**
     * Inserts the trackers; one without an id gets a new one.
     */
    public static void batchSaveVoucherRefTrackers(Collection<VoucherRefTrackerVO> trackers) {
        if (trackers == null || trackers.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(trackers.size());
        for (VoucherRefTrackerVO tracker : trackers) {
            // An id of zero marks an unsaved tracker. The new id is written into the tracker
            // itself, so the caller sees it after the call.
            if (tracker.getId() == 0L) {
                tracker.setId(DB.genGlobalLongId());
            }
            // A missing operation date is written as SQL null. Otherwise the Date becomes a
            // Timestamp with the same milliseconds.
            Timestamp opTime = tracker.getOpDate() == null ? null : new Timestamp(tracker.getOpDate().getTime());
            // The values must follow the column order of INSERT_SQL.
            params.add(new Object[] {tracker.getId(), tracker.getUserName(), tracker.getOpDesc(), opTime,
                    tracker.getSourceVoucherId(), tracker.getTargetBookId()});
        }
        DB.executeBatch(GL, INSERT_SQL, params);
    }

    /**
     * @param params pairs of {source voucher id, target book id}
     */
    public static void deleteBySrcVoucherAndTargetBook(List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        // Each array must hold the source voucher id first and then the target book id, matching
        // the placeholders of DELETE_SQL.
        DB.executeBatch(GL, DELETE_SQL, params);
    }

    public static List<VoucherRefTrackerVO> getTrackersBySourceVouchers(Collection<Long> sourceVoucherIds,
            Long targetBookId) {
        List<VoucherRefTrackerVO> res = new ArrayList<>();
        if (sourceVoucherIds == null || sourceVoucherIds.isEmpty()) {
            // Empty input gives an empty, modifiable list and runs no query.
            return res;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT FID, FUSERNAME, FOPDESC, FOPTIME, FSOURCEVOUCHERID, FTARGETBOOKID FROM " + TABLE
                + " WHERE FTARGETBOOKID = ?", targetBookId);
        // appendIn builds the IN condition from a list copy of the ids.
        sql.appendIn(" AND FSOURCEVOUCHERID ", new ArrayList<>(sourceVoucherIds));
        return DB.query(GL, sql, rs -> {
            while (rs.next()) {
                // Columns are read by name, and FOPTIME comes back as a Timestamp.
                res.add(new VoucherRefTrackerVO(rs.getLong("FID"), rs.getString("FUSERNAME"), rs.getString("FOPDESC"),
                        rs.getTimestamp("FOPTIME"), rs.getLong("FSOURCEVOUCHERID"), rs.getLong("FTARGETBOOKID")));
            }
            return res;
        });
    }
}
