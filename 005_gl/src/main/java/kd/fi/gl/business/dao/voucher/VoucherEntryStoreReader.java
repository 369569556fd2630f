/*
 * Loads voucher entry rows by entry id with one SQL query on the gl route and copies each row's
 * ids, sequence, currency, amounts, direction and business date into a VoucherEntryStore. The
 * single-id read delegates to the list read. The list read puts all ids in one IN condition and
 * keys the returned rows by entry id. It then walks the requested ids to build the result in
 * request order. No state is kept between calls.
 */
package kd.fi.gl.business.dao.voucher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.business.vo.voucher.VoucherEntryStore;

/**
 * Reads voucher entries from T_GL_VOUCHERENTRY into VoucherEntryStore objects.
 */
public class VoucherEntryStoreReader implements IEntryReader<IVoucherEntry> {

    private static final DBRoute GL = DBRoute.of("gl");

    private static final String SELECT = "SELECT FID, FENTRYID, FSEQ, FCURRENCYID, FORIGINALDEBIT, FORIGINALCREDIT, "
            + "FLOCALDEBIT, FLOCALCREDIT, FENTRYDC, FEBIZDATE FROM T_GL_VOUCHERENTRY WHERE ";

    @Override
    public IVoucherEntry read(Long entryId) {
        // Reuses the list query; an id with no row gives an empty list, and so null.
        List<IVoucherEntry> entries = read(Collections.singletonList(entryId));
        return entries.isEmpty() ? null : entries.get(0);
    }

    @Override
    public List<IVoucherEntry> read(List<Long> entryIds) {
        if (entryIds == null || entryIds.isEmpty()) {
            // Null or empty input returns a new empty list without querying, so no IN condition is
            // ever built with no values.
            return new ArrayList<>(0);
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append(SELECT);
        sql.appendIn("FENTRYID", new ArrayList<>(entryIds));
        // Rows are keyed by FENTRYID, so if two rows carry the same entry id, the later one
        // replaces the earlier.
        Map<Long, IVoucherEntry> byId = DB.query(GL, sql, rs -> {
            Map<Long, IVoucherEntry> res = new HashMap<>(entryIds.size());
            while (rs.next()) {
                VoucherEntryStore entry = new VoucherEntryStore();
                entry.setId(rs.getLong("FID"));
                entry.setEntryId(rs.getLong("FENTRYID"));
                entry.setSeq(rs.getInt("FSEQ"));
                entry.setCurrencyId(rs.getLong("FCURRENCYID"));
                entry.setDebitOriAmt(rs.getBigDecimal("FORIGINALDEBIT"));
                entry.setCreditOriAmt(rs.getBigDecimal("FORIGINALCREDIT"));
                entry.setDebitLocAmt(rs.getBigDecimal("FLOCALDEBIT"));
                entry.setCreditLocAmt(rs.getBigDecimal("FLOCALCREDIT"));
                entry.setEntryDC(rs.getString("FENTRYDC"));
                entry.setBizDate(rs.getDate("FEBIZDATE"));
                res.put(entry.getEntryId(), entry);
            }
            return res;
        });
        List<IVoucherEntry> res = new ArrayList<>(entryIds.size());
        // Walking the requested ids instead of the map keeps the caller's order. An id with no row
        // is skipped, and a repeated id appears once per request: ids [5, 3, 5], with rows for 3
        // and 5, give entries 5, 3, 5.
        for (Long id : entryIds) {
            IVoucherEntry entry = byId.get(id);
            if (entry != null) {
                res.add(entry);
            }
        }
        return res;
    }

    @Override
    public void close() {
        // nothing held
    }
}
