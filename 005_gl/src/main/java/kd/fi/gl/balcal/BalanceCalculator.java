/*
 * Turns pending general-ledger amounts into stored balances. Rows come from the balance log or,
 * through the voucher queries, from voucher entries; they are grouped per period and per balance
 * key, then applied to the detail table T_GL_BALANCE and the summary table T_GL_ACCTBALANCE. The
 * class supplies the SQL templates, the key extraction and the parameter lists that
 * AbstractCalculator runs. updateBalance drives the batching, and the dealNext variants push each
 * change into balance rows of later periods. Column lists grow at run time for the common assist
 * dimensions in comassist and for each extra local currency in localCurList, so every template and
 * its parameter builder must add columns in the same order. Accounts touched are gathered in a
 * thread-local map under VER_BAL_ACCT, which updateVerBalance hands to BalanceVersionBalCal after
 * all batches.
 */
package kd.fi.gl.balcal;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.business.vo.MetaField;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.util.CarryPeriodUtil;
import kd.fi.gl.util.DateUtils;
import kd.fi.gl.util.GLUtil;
import kd.sdk.fi.gl.extpoint.bal.AccountKey;
import kd.sdk.fi.gl.extpoint.bal.BalKey;

public class BalanceCalculator extends AbstractCalculator<BalanceData, BalanceLog, BalanceKey> {

    /**
     * Reads only log rows whose fcalculated is '0'. %1$s takes the common assist columns and %2$s
     * the per-currency debit/credit columns. Each expands to a comma-terminated list or to
     * nothing, which is why they sit directly before fcount and fvoucherid. The ORDER BY keeps the
     * rows of one period together and, within it, places rows of one key side by side; the
     * grouping loop in updateBalance relies on this.
     */
    private static final String LOG_SQL = "SELECT fid,fperiodid,faccounttableid,faccountid,fassgrpid,fmeasureunitid,fcurrencyid,fdebitfor,fcreditfor,fdebitlocal,fcreditlocal,fdebitqty,fcreditqty,%1$s fcount, %2$s fvoucherid FROM t_gl_balance_log where forgid=? and fbooktypeid=? and fcalculated = '0' ORDER BY fperiodid,faccounttableid,faccountid,fcurrencyid,fassgrpid,%1$s fmeasureunitid";

    /**
     * Voucher-entry source for the same amount columns as the log query. Each entry counts as 1 in
     * fcount, and its quantity goes to fdebitqty when fentrydc is '1', to fcreditqty when it is
     * '-1', and otherwise to neither. Only vouchers whose fbillstatus is 'B' or 'C' are read. %1$s
     * takes the assist columns and %2$s the voucher debit/credit columns of each extra local
     * currency. Takes three parameters: org, book type and period.
     */
    private static final String BILL_SQL = "SELECT ve.fid,v.fperiodid,av.faccounttableid,av.fmasterid faccountid,ve.fassgrpid,ve.fmeasureunitid,ve.fcurrencyid,%1$s ve.FORIGINALDEBIT fdebitfor,ve.FORIGINALCREDIT fcreditfor,ve.FLOCALDEBIT fdebitlocal,ve.FLOCALCREDIT fcreditlocal,%2$s case when fentrydc = '1' then fquantity else 0 end fdebitqty,case when fentrydc = '-1' then fquantity else 0 end fcreditqty,1 fcount FROM t_gl_voucher v left outer join t_gl_voucherentry ve ON v.fid = ve.fid left outer join t_bd_account av ON av.fid = ve.faccountid WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C') ";

    /**
     * Like BILL_SQL, but takes two more parameters that also restrict the entry rows themselves to
     * the given org and period.
     */
    private static final String BILL_SQL_ENHANCE = "SELECT ve.fid,v.fperiodid,av.faccounttableid,av.fmasterid faccountid,ve.fassgrpid,ve.fmeasureunitid,ve.fcurrencyid,%1$s ve.FORIGINALDEBIT fdebitfor,ve.FORIGINALCREDIT fcreditfor,ve.FLOCALDEBIT fdebitlocal,ve.FLOCALCREDIT fcreditlocal,case when fentrydc = '1' then fquantity else 0 end fdebitqty,case when fentrydc = '-1' then fquantity else 0 end fcreditqty,1 fcount FROM t_gl_voucher v left outer join t_gl_voucherentry ve ON v.fid = ve.fid left outer join t_bd_account av ON av.fid = ve.faccountid WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C') AND ve.forgid = ? AND ve.fperiodid = ? ";

    /**
     * Incremental update of one detail row: every amount column is raised by its parameter, so the
     * bound values are deltas, not totals. Parameters run in this order: six period debit/credit
     * values, six year totals, three end values, the per-currency fragment, the count, the modify
     * time and the row id. getUpdateBalAmtParam with reCal false builds the first fifteen in
     * exactly this order.
     */
    private static final String UPD_BAL_AMT_SQL = "UPDATE t_gl_balance set fdebitfor = fdebitfor + ?, fcreditfor = fcreditfor + ?, fdebitlocal = fdebitlocal + ?, fcreditlocal = fcreditlocal + ?, fdebitqty = fdebitqty + ?, fcreditqty = fcreditqty + ?, fyeardebitfor = fyeardebitfor + ?, fyearcreditfor = fyearcreditfor + ?, fyeardebitlocal = fyeardebitlocal + ?, fyearcreditlocal = fyearcreditlocal + ?, fyeardebitqty = fyeardebitqty + ?, fyearcreditqty = fyearcreditqty + ?, fendfor=fendfor+?, fendlocal=fendlocal+?, fendqty=fendqty+?,%1$s fcount=fcount+?,fmodifytime=? where fid = ?";

    /**
     * The same incremental update applied to the summary table, which has the same amount columns;
     * it binds parameters in the same order as UPD_BAL_AMT_SQL.
     */
    private static final String UPD_SUM_BAL_AMT_SQL = "UPDATE t_gl_acctbalance set fdebitfor = fdebitfor + ?, fcreditfor = fcreditfor + ?, fdebitlocal = fdebitlocal + ?, fcreditlocal = fcreditlocal + ?, fdebitqty = fdebitqty + ?, fcreditqty = fcreditqty + ?, fyeardebitfor = fyeardebitfor + ?, fyearcreditfor = fyearcreditfor + ?, fyeardebitlocal = fyeardebitlocal + ?, fyearcreditlocal = fyearcreditlocal + ?, fyeardebitqty = fyeardebitqty + ?, fyearcreditqty = fyearcreditqty + ?, fendfor=fendfor+?, fendlocal=fendlocal+?, fendqty=fendqty+?,%1$s fcount=fcount+?,fmodifytime=? where fid = ?";

    /**
     * Recalculation overwrites instead of adding, replacing the begin, period, year and end
     * values. The 18 base parameters come from getUpdateBalAmtParam with reCal true, in begin,
     * debit/credit, year, end order.
     */
    private static final String RE_UPD_BAL_AMT_SQL = "UPDATE t_gl_balance set fbeginfor=?, fbeginlocal=?, fbeginqty=?, fdebitfor = ?, fcreditfor = ?, fdebitlocal = ?, fcreditlocal = ?, fdebitqty = ?, fcreditqty = ?, fyeardebitfor = ?, fyearcreditfor =  ?, fyeardebitlocal =  ?, fyearcreditlocal = ?, fyeardebitqty = ?, fyearcreditqty = ?, fendfor=?, fendlocal=?, fendqty=?,%1$s fcount=?,fmodifytime=? where fid = ?";

    /**
     * Overwriting variant for the summary table, bound with the same parameter order as
     * RE_UPD_BAL_AMT_SQL.
     */
    private static final String RE_UPD_SUM_BAL_AMT_SQL = "UPDATE t_gl_acctbalance set fbeginfor=?, fbeginlocal=?, fbeginqty=?, fdebitfor = ?, fcreditfor = ?, fdebitlocal = ?, fcreditlocal = ?, fdebitqty = ?, fcreditqty = ?, fyeardebitfor = ?, fyearcreditfor =  ?, fyeardebitlocal =  ?, fyearcreditlocal = ?, fyeardebitqty = ?, fyearcreditqty = ?, fendfor=?, fendlocal=?, fendqty=?,%1$s fcount=?,fmodifytime=? where fid = ?";

    /**
     * Holds one fixed placeholder for each of the thirty fixed columns: ten key columns, eighteen
     * amount columns, fcount and fmodifytime. %1$s inserts the assist column names and %3$s the
     * per-currency column names. %2$s receives the extra placeholders from getDynparam, sized by
     * getInsertBalSql.
     */
    private static final String INSERT_BAL_SQL = "INSERT INTO t_gl_balance(FID,FORGID,FBOOKTYPEID,FPERIODID,FENDPERIODID,FACCOUNTID,FACCOUNTTABLEID,FCURRENCYID,FASSGRPID,FMEASUREUNITID,%1$s FBEGINFOR,FBEGINLOCAL,FBEGINQTY,FDEBITFOR,FCREDITFOR,FDEBITLOCAL,FCREDITLOCAL,FDEBITQTY,FCREDITQTY,FYEARDEBITFOR,FYEARCREDITFOR,FYEARDEBITLOCAL,FYEARCREDITLOCAL,FYEARDEBITQTY,FYEARCREDITQTY,FENDFOR,FENDLOCAL,FENDQTY,%3$s FCOUNT,fmodifytime) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? %2$s)";

    /**
     * Summary-table insert. It has no FASSGRPID column, so there are twenty-nine fixed columns;
     * the dynamic parts are filled exactly as for INSERT_BAL_SQL.
     */
    private static final String INSERT_SUM_BAL_SQL = "INSERT INTO t_gl_acctbalance(FID,FORGID,FBOOKTYPEID,FPERIODID,FENDPERIODID,FACCOUNTID,FACCOUNTTABLEID,FCURRENCYID,FMEASUREUNITID,%1$s FBEGINFOR,FBEGINLOCAL,FBEGINQTY,FDEBITFOR,FCREDITFOR,FDEBITLOCAL,FCREDITLOCAL,FDEBITQTY,FCREDITQTY,FYEARDEBITFOR,FYEARCREDITFOR,FYEARDEBITLOCAL,FYEARCREDITLOCAL,FYEARDEBITQTY,FYEARCREDITQTY,FENDFOR,FENDLOCAL,FENDQTY,%3$s FCOUNT,fmodifytime) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? %2$s)";

    /**
     * Applied to a later row in the same year as the change. Begin and end move by the net
     * difference, and the year debit/credit totals move by the raw debit and credit, all as
     * increments. The binding order is six values for begin and end, six for the year totals, the
     * per-currency values laid out by dynCurYearBalField, then time and id.
     */
    private static final String UPD_CURR_Y_BAL_SQL = "UPDATE t_gl_balance SET FBEGINFOR = FBEGINFOR+?,FBEGINLOCAL = FBEGINLOCAL+?,FBEGINQTY = FBEGINQTY+?,FENDFOR = FENDFOR+?,FENDLOCAL = FENDLOCAL+?,FENDQTY = FENDQTY+?,FYEARDEBITFOR = FYEARDEBITFOR+?,FYEARCREDITFOR = FYEARCREDITFOR+?,FYEARDEBITLOCAL = FYEARDEBITLOCAL+?,FYEARCREDITLOCAL = FYEARCREDITLOCAL+?,FYEARDEBITQTY = FYEARDEBITQTY+?,FYEARCREDITQTY = FYEARCREDITQTY+? %1$s,fmodifytime=? WHERE FID = ?";

    /**
     * Summary-table counterpart of UPD_CURR_Y_BAL_SQL, bound in the same order.
     */
    private static final String UPD_CURR_Y_SUM_BAL_SQL = "UPDATE t_gl_acctbalance SET FBEGINFOR = FBEGINFOR+?,FBEGINLOCAL = FBEGINLOCAL+?,FBEGINQTY = FBEGINQTY+?,FENDFOR = FENDFOR+?,FENDLOCAL = FENDLOCAL+?,FENDQTY = FENDQTY+?,FYEARDEBITFOR = FYEARDEBITFOR+?,FYEARCREDITFOR = FYEARCREDITFOR+?,FYEARDEBITLOCAL = FYEARDEBITLOCAL+?,FYEARCREDITLOCAL = FYEARCREDITLOCAL+?,FYEARDEBITQTY = FYEARDEBITQTY+?,FYEARCREDITQTY = FYEARCREDITQTY+? %1$s,fmodifytime=? WHERE FID = ?";

    /**
     * Applied to a later row in a following year, where only begin and end move and the year
     * totals are left alone.
     */
    private static final String UPD_LATER_Y_BAL_SQL = "UPDATE t_gl_balance SET FBEGINFOR = FBEGINFOR+?,FBEGINLOCAL = FBEGINLOCAL+?,FBEGINQTY = FBEGINQTY+?,FENDFOR = FENDFOR+?,FENDLOCAL = FENDLOCAL+?,FENDQTY = FENDQTY+? %1$s,fmodifytime=? WHERE FID = ?";

    /**
     * Summary-table counterpart of UPD_LATER_Y_BAL_SQL.
     */
    private static final String UPD_LATER_Y_SUM_BAL_SQL = "UPDATE t_gl_acctbalance SET FBEGINFOR = FBEGINFOR+?,FBEGINLOCAL = FBEGINLOCAL+?,FBEGINQTY = FBEGINQTY+?,FENDFOR = FENDFOR+?,FENDLOCAL = FENDLOCAL+?,FENDQTY = FENDQTY+? %1$s,fmodifytime=? WHERE FID = ?";

    /**
     * ThreadCache key for a map from an org-booktype-accounttable key to period id to account ids.
     * putCache and the dealNext variants fill it, and updateVerBalance reads it.
     */
    private static final String VER_BAL_ACCT = "ver-bal-acct";

    /**
     * Voucher query narrowed to a set of account master ids. The text ends with an open "(?", so
     * getBillSqlAccount appends ",?" for each further id and then BILL_SQL_ACCOUNT_END. Its inner
     * joins drop entries that have no matching voucher or account row.
     */
    private static final String BILL_SQL_ACCOUNT_BEGIN = "SELECT ve.fid,v.fperiodid,av.faccounttableid,av.fmasterid faccountid,ve.fassgrpid,ve.fmeasureunitid,ve.fcurrencyid,%1$s ve.FORIGINALDEBIT fdebitfor,ve.FORIGINALCREDIT fcreditfor,ve.FLOCALDEBIT fdebitlocal,ve.FLOCALCREDIT fcreditlocal,case when fentrydc = '1' then fquantity else 0 end fdebitqty,case when fentrydc = '-1' then fquantity else 0 end fcreditqty,1 fcount FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN t_bd_account av ON av.fid = ve.faccountid WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C') and av.fmasterid in (?";

    /**
     * Same as BILL_SQL_ACCOUNT_BEGIN with two more placeholders that also restrict the entries to
     * the org and period. getBillParams inserts org and period after the first three values when
     * enhanceEntryFilter is true.
     */
    private static final String BILL_SQL_ACCOUNT_BEGIN_ENHANCE = "SELECT ve.fid,v.fperiodid,av.faccounttableid,av.fmasterid faccountid,ve.fassgrpid,ve.fmeasureunitid,ve.fcurrencyid,%1$s ve.FORIGINALDEBIT fdebitfor,ve.FORIGINALCREDIT fcreditfor,ve.FLOCALDEBIT fdebitlocal,ve.FLOCALCREDIT fcreditlocal,case when fentrydc = '1' then fquantity else 0 end fdebitqty,case when fentrydc = '-1' then fquantity else 0 end fcreditqty,1 fcount FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN t_bd_account av ON av.fid = ve.faccountid WHERE v.forgid=? AND v.fbooktypeid = ? AND v.fperiodid=? AND v.fbillstatus in ('B','C') AND ve.forgid = ? AND ve.fperiodid = ? and av.fmasterid in (?";

    private static final String BILL_SQL_ACCOUNT_END = ")";

    /**
     * Per-currency columns loaded for an ordinary update: begin, end and the year totals. Period
     * debit/credit are not loaded, because the incremental SQL adds to them in place.
     */
    private static final MCT[] MULBALFIELD = new MCT[] {MCT.BEGIN, MCT.END, MCT.YEAR_DEBIT, MCT.YEAR_CREDIT};
    /**
     * Recalculation also loads the stored period debit/credit of each extra currency.
     * getUpdateBalAmtParam and recalDealNext read these values back.
     */
    private static final MCT[] RECALMULBALFIELD = new MCT[] {MCT.BEGIN, MCT.END, MCT.YEAR_DEBIT, MCT.YEAR_CREDIT, MCT.DEBIT, MCT.CREDIT};

    /**
     * Builds one log entry from a row of the log or voucher query. Per-currency amounts are read
     * by the dbId of the log fields for DEBIT and CREDIT, which are the same columns
     * getMulLocalField adds to the log query.
     */
    protected BalanceLog getLogData(Row rs) {
        BalanceLog log = new BalanceLog();
        log.setDebitFor(rs.getBigDecimal("fdebitfor"));
        log.setCreditFor(rs.getBigDecimal("fcreditfor"));
        log.setDebitLocal(rs.getBigDecimal("fdebitlocal"));
        log.setCreditLocal(rs.getBigDecimal("fcreditlocal"));
        log.setDebitQty(rs.getBigDecimal("fdebitqty"));
        log.setCreditQty(rs.getBigDecimal("fcreditqty"));
        log.setCount(rs.getInteger("fcount"));
        localCurList.forEach(x -> {
            Collection<MetaField> fields = x.getBalanceLogFields(new MCT[] {MCT.DEBIT, MCT.CREDIT});
            fields.forEach(field -> {
                log.putMulLocalAmt(field, rs.getBigDecimal(field.getDbId()));
            });
        });
        return log;
    }

    /**
     * Returns true when no detail row exists for this key in the given period. The query filters
     * on org, book type, account, currency, measure unit, period and each common assist column,
     * but not on the assist group, so a row with any assist group for that combination counts as
     * existing.
     */
    protected boolean isDelete(BalanceKey key, long periodId, long orgId, long booktypeId) {
        List<Long> commAisIds = key.getComassist();
        SqlBuilder sqlBuilder = new SqlBuilder();
        // "top 1" fetches at most one id, since only existence matters.
        sqlBuilder.append("select top 1 fid from t_gl_balance where forgid = ?",
            new Object[] {orgId});
        sqlBuilder.append(" and fbooktypeid = ?", new Object[] {booktypeId});
        sqlBuilder.append(" and faccountid = ?", new Object[] {key.getAccountId()});
        sqlBuilder.append(" and fcurrencyid = ?", new Object[] {key.getCurrencyId()});
        sqlBuilder.append(" and fmeasureunitid = ?", new Object[] {key.getMeasureunitId()});
        sqlBuilder.append(" and fperiodid = ?", new Object[] {periodId});
        // Assist columns are numbered from 1 (fcomassist1id, fcomassist2id, …) while the key's
        // list is zero-based, hence i - 1. For example, two assist values add "and fcomassist1id =
        // ? and fcomassist2id = ?".
        for (int i = 1; i <= commAisIds.size(); i++) {
            sqlBuilder.append(" and fcomassist" + i + "id", new Object[0])
                .append(" = ?", new Object[] {commAisIds.get(i - 1)});
        }
        // Rows already listed for removal in this thread under "detailRemoveBalIds" are excluded.
        // When that set is null or empty, the filter is skipped.
        Set<Long> removeBalIds = (Set)ThreadCache.get("detailRemoveBalIds");
        if (CollectionUtils.isNotEmpty(removeBalIds)) {
            sqlBuilder.appendIn(" and fid not ", new ArrayList(removeBalIds));
        }
        // The DataSet is closed by try-with-resources; an empty result means no remaining row, so
        // the method returns true.
        try (DataSet ds = DB.queryDataSet("queryDetailBal", DBRoute.of("gl"), sqlBuilder)) {
            return !ds.hasNext();
        }
    }

    /**
     * Maps a balance row to BalanceData. Begin, year and end values are always read. The stored
     * period debit/credit are read only when reCal is true, matching the extra columns
     * getAmountSelectFields selects for recalculation; with reCal false they stay unset on data.
     */
    protected BalanceData getBalanceData(Row rs, boolean reCal) {
        BalanceData data = new BalanceData(rs.getLong("fid"));
        data.setPeriodId(rs.getLong("fperiodid"));
        data.setEndPeriodId(rs.getLong("fendperiodid"));
        data.setAccountTableId(rs.getLong("faccounttableid"));
        data.setOrgId(rs.getLong("forgid"));
        data.setBtId(rs.getLong("fbooktypeid"));
        data.setAcctId(rs.getLong("faccountid"));
        data.setBeginFor(rs.getBigDecimal("fbeginfor"));
        data.setBeginLocal(rs.getBigDecimal("fbeginlocal"));
        data.setBeginQty(rs.getBigDecimal("fbeginqty"));
        data.setYearDebitFor(rs.getBigDecimal("fyeardebitfor"));
        data.setYearCreditFor(rs.getBigDecimal("fyearcreditfor"));
        data.setYearDebitLocal(rs.getBigDecimal("fyeardebitlocal"));
        data.setYearCreditLocal(rs.getBigDecimal("fyearcreditlocal"));
        data.setYearDebitQty(rs.getBigDecimal("fyeardebitqty"));
        data.setYearCreditQty(rs.getBigDecimal("fyearcreditqty"));
        data.setEndFor(rs.getBigDecimal("fendfor"));
        data.setEndLocal(rs.getBigDecimal("fendlocal"));
        data.setEndQty(rs.getBigDecimal("fendqty"));
        data.setCount(rs.getInteger("fcount"));
        if (reCal) {
            data.setDebitFor(rs.getBigDecimal("fdebitfor"));
            data.setCreditFor(rs.getBigDecimal("fcreditfor"));
            data.setDebitLocal(rs.getBigDecimal("fdebitlocal"));
            data.setCreditLocal(rs.getBigDecimal("fcreditlocal"));
            data.setDebitQty(rs.getBigDecimal("fdebitqty"));
            data.setCreditQty(rs.getBigDecimal("fcreditqty"));
        }
        for (LocalCurrencyConfigVO localCur : localCurList) {
            // Chooses the per-currency fields that match what getAmountSelectFields selected for
            // the same reCal value.
            MCT[] selField = reCal ? RECALMULBALFIELD : MULBALFIELD;
            Collection<MetaField> fields = localCur.getBalanceFields(selField);
            for (MetaField field : fields) {
                data.putMulLocalAmt(field, rs.getBigDecimal(field.getDbId()));
            }
        }
        return data;
    }

    /**
     * Builds the detail key from account table, account, currency, assist group and measure unit,
     * plus one value per configured assist dimension, read from fcomassist1id upward.
     */
    @Override
    protected BalanceKey getPK(Row rs) {
        List<Long> list = new ArrayList(2);
        int size = comassist.size();
        for (int i = 1; i <= size; i++) {
            list.add(rs.getLong("fcomassist" + i + "id"));
        }
        return new BalanceKey(rs.getLong("faccounttableid"), rs.getLong("faccountid"),
            rs.getLong("fcurrencyid"), rs.getLong("fassgrpid"), rs.getLong("fmeasureunitid"),
            list);
    }

    /**
     * Same key shape as the Row overload, read from a JDBC ResultSet instead.
     */
    @Override
    protected BalanceKey getPK(ResultSet rs) throws SQLException {
        List<Long> list = new ArrayList(2);
        for (int i = 1; i <= comassist.size(); i++) {
            list.add(rs.getLong("fcomassist" + i + "id"));
        }
        return new BalanceKey(rs.getLong("faccounttableid"), rs.getLong("faccountid"),
            rs.getLong("fcurrencyid"), rs.getLong("fassgrpid"), rs.getLong("fmeasureunitid"),
            list);
    }

    /**
     * Summary key: same as getPK, but the assist group is fixed at 0, so rows that differ only in
     * assist group map to one summary key.
     */
    @Override
    protected BalanceKey getSumupPK(Row rs) {
        List<Long> list = new ArrayList(2);
        for (int i = 1; i <= comassist.size(); i++) {
            list.add(rs.getLong("fcomassist" + i + "id"));
        }
        return new BalanceKey(rs.getLong("faccounttableid"), rs.getLong("faccountid"),
            rs.getLong("fcurrencyid"), 0L, rs.getLong("fmeasureunitid"), list);
    }

    /**
     * Builds the amount column list used to read balance rows. Every fragment ends with a comma,
     * and the last character is cut at the end; for example, with no extra currencies and reCal
     * false the list ends with fyearcreditqty. The columns chosen are those getBalanceData reads
     * for the same reCal value.
     */
    @Override
    protected String getAmountSelectFields(boolean reCal) {
        StringBuilder select = new StringBuilder(
            "fbeginfor,fbeginlocal,fbeginqty,fendfor,fendlocal,fendqty,fyeardebitfor,fyeardebitlocal,fyearcreditfor,fyearcreditlocal,fyeardebitqty,fyearcreditqty,");
        if (reCal) {
            select.append("fdebitfor,fcreditfor,fdebitlocal,fcreditlocal,fdebitqty,fcreditqty,");
        }
        localCurList.forEach(x -> {
            select.append(x.getSqlBalanceFields(new MCT[] {MCT.BEGIN, MCT.END, MCT.YEAR_DEBIT,
                MCT.YEAR_CREDIT})).append(",");
            if (reCal) {
                select.append(x.getSqlBalanceFields(new MCT[] {MCT.DEBIT, MCT.CREDIT}))
                    .append(",");
            }
        });
        return select.substring(0, select.length() - 1);
    }

    /**
     * Key column names for the detail table. getComassistField gives a comma-terminated list or an
     * empty one, so its last character is dropped before appending.
     */
    @Override
    protected String[] getKeyFields() {
        StringBuilder sb =
            new StringBuilder("faccountid, faccounttableid, fcurrencyid, fassgrpid, fmeasureunitid");
        String comFiled = getComassistField();
        if (!comFiled.isEmpty()) {
            sb.append(",").append(comFiled, 0, comFiled.length() - 1);
        }
        return sb.toString().split(",");
    }

    /**
     * Key columns for the summary table: the same as getKeyFields but without fassgrpid.
     */
    @Override
    protected String[] getSumupKeyFields() {
        StringBuilder sb =
            new StringBuilder("faccountid, faccounttableid, fcurrencyid, fmeasureunitid");
        String comFiled = getComassistField();
        if (!comFiled.isEmpty()) {
            sb.append(",").append(comFiled, 0, comFiled.length() - 1);
        }
        return sb.toString().split(",");
    }

    /**
     * 构造新增余额记录的金额参数：期初、本期借贷、本年累计、期末，以及各多本位币对应字段
     */
    protected List<BigDecimal> getNewBalAmtParam(BalanceKey pk, long periodId,
        BalanceLog logData, BalanceData preBal) {
        // Layout: 18 base values (begin 3, period debit/credit 6, year 6, end 3), then 6 per extra
        // currency in begin, debit, credit, year debit, year credit, end order, which is the order
        // dynMulLocalField names the insert columns. Example: a preBal end of 100 with log debit
        // 30 and credit 10 gives begin 100 and end 120; without preBal, begin 0 and end 20.
        List<BigDecimal> param = new ArrayList(18);
        // 期初上期期末
        param.add(preBal == null ? BigDecimal.ZERO : preBal.getEndFor());
        param.add(preBal == null ? BigDecimal.ZERO : preBal.getEndLocal());
        param.add(preBal == null ? BigDecimal.ZERO : preBal.getEndQty());
        // 本期发生额
        param.add(logData.getDebitFor());
        param.add(logData.getCreditFor());
        param.add(logData.getDebitLocal());
        param.add(logData.getCreditLocal());
        param.add(logData.getDebitQty());
        param.add(logData.getCreditQty());
        // 年初到当期
        boolean hasPreAndSameYear = preBal != null && (periodId
            / GLUtil.YEAR_PERIOD_L == preBal.getPeriodId() / GLUtil.YEAR_PERIOD_L);
        // Year totals continue from preBal only when both period ids give the same quotient when
        // divided by GLUtil.YEAR_PERIOD_L; otherwise the new row's year totals are just this
        // period's amounts. Example: preBal year debit 50 plus log debit 30 in the same year gives
        // 80; in a different year the result is 30.
        if (hasPreAndSameYear) {
            param.add(preBal.getYearDebitFor().add(logData.getDebitFor()));
            param.add(preBal.getYearCreditFor().add(logData.getCreditFor()));
            param.add(preBal.getYearDebitLocal().add(logData.getDebitLocal()));
            param.add(preBal.getYearCreditLocal().add(logData.getCreditLocal()));
            param.add(preBal.getYearDebitQty().add(logData.getDebitQty()));
            param.add(preBal.getYearCreditQty().add(logData.getCreditQty()));
        } else {
            param.add(logData.getDebitFor());
            param.add(logData.getCreditFor());
            param.add(logData.getDebitLocal());
            param.add(logData.getCreditLocal());
            param.add(logData.getDebitQty());
            param.add(logData.getCreditQty());
        }
        // End values are computed, not read: previous end plus debit minus credit, applied alike
        // to amount, local amount and quantity.
        BigDecimal endfor = BigDecimal.ZERO;
        BigDecimal endlocal = BigDecimal.ZERO;
        BigDecimal endqty = BigDecimal.ZERO;
        if (preBal != null) {
            endfor = preBal.getEndFor();
            endlocal = preBal.getEndLocal();
            endqty = preBal.getEndQty();
        }
        param.add(endfor.add(logData.getDebitFor()).subtract(logData.getCreditFor()));
        param.add(endlocal.add(logData.getDebitLocal()).subtract(logData.getCreditLocal()));
        param.add(endqty.add(logData.getDebitQty()).subtract(logData.getCreditQty()));
        // Each extra currency repeats the same rules. Its begin value is the previous row's END
        // field for that currency, or 0 when there is no preBal.
        for (LocalCurrencyConfigVO localCur : localCurList) {
            param.add(preBal == null ? BigDecimal.ZERO
                : preBal.getMulLoclAmt(localCur.getBalanceField(MCT.END)));
            // This reads the log's debit and credit through getBalanceLogField, as do the year and
            // end values below.
            param.add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.DEBIT)));
            param.add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.CREDIT)));
            if (hasPreAndSameYear) {
                param.add(
                    preBal.getMulLoclAmt(localCur.getBalanceField(MCT.YEAR_DEBIT)).add(logData
                        .getMulLocalAmt(localCur.getBalanceLogField(MCT.DEBIT))));
                param
                    .add(preBal.getMulLoclAmt(localCur.getBalanceField(MCT.YEAR_CREDIT)).add(logData
                        .getMulLocalAmt(localCur.getBalanceLogField(MCT.CREDIT))));
            } else {
                param.add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.DEBIT)));
                param.add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.CREDIT)));
            }
            // Per-currency end follows the same rule as the base columns: previous end, or 0, plus
            // log debit minus log credit.
            BigDecimal endMulLocal = BigDecimal.ZERO;
            if (preBal != null) {
                endMulLocal = preBal.getMulLoclAmt(localCur.getBalanceField(MCT.END));
            }
            param.add(endMulLocal
                .add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.DEBIT))).subtract(
                    logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.CREDIT))));
        }
        return param;
    }

    /**
     * 构造更新余额记录的金额参数；重算时还包含期初，并按上期余额重算本年累计与期末
     */
    protected List<BigDecimal> getUpdateBalAmtParam(long periodId, BalanceLog logData, BalanceData bal,
        BalanceData preBal, boolean reCal, long startPeriodId) {
        // Without reCal this returns 15 values plus 5 per extra currency, all increments for
        // UPD_BAL_AMT_SQL. With reCal it returns 18 plus 6 per currency, all absolute values for
        // RE_UPD_BAL_AMT_SQL, with begin first. The recalculated begin values sit at indexes 0 to
        // 2, and the end calculation below reads them back.
        List<BigDecimal> param = new ArrayList(18);
        // Recalculated begin is the previous row's end when preBal exists; otherwise the begin
        // already stored in bal is kept.
        if (reCal) {
            // 期初上期期末
            param.add(preBal == null ? bal.getBeginFor() : preBal.getEndFor());
            param.add(preBal == null ? bal.getBeginLocal() : preBal.getEndLocal());
            param.add(preBal == null ? bal.getBeginQty() : preBal.getEndQty());
        }
        // 本期发生额
        param.add(logData.getDebitFor());
        param.add(logData.getCreditFor());
        param.add(logData.getDebitLocal());
        param.add(logData.getCreditLocal());
        param.add(logData.getDebitQty());
        param.add(logData.getCreditQty());
        // 年初到当期
        if (reCal && (preBal == null || (periodId
            / GLUtil.YEAR_PERIOD_L == preBal.getPeriodId() / GLUtil.YEAR_PERIOD_L))) {
            // Year totals on recalculation fall into three cases. With no preBal and a period
            // other than startPeriodId, the totals are just this period's amounts. With no preBal
            // in the start period, the result is the stored year total minus the stored period
            // amount plus the new one, which keeps whatever part of the stored total did not come
            // from this period. Example: stored year debit 500, stored period debit 200 and new
            // debit 250 give 550.
            if (preBal == null) {
                if (periodId != startPeriodId) {
                    param.add(logData.getDebitFor());
                    param.add(logData.getCreditFor());
                    param.add(logData.getDebitLocal());
                    param.add(logData.getCreditLocal());
                    param.add(logData.getDebitQty());
                    param.add(logData.getCreditQty());
                } else {
                    param.add(
                        bal.getYearDebitFor().add(logData.getDebitFor()).subtract(bal.getDebitFor()));
                    param.add(bal.getYearCreditFor().add(logData.getCreditFor())
                        .subtract(bal.getCreditFor()));
                    param.add(bal.getYearDebitLocal().add(logData.getDebitLocal())
                        .subtract(bal.getDebitLocal()));
                    param.add(bal.getYearCreditLocal().add(logData.getCreditLocal())
                        .subtract(bal.getCreditLocal()));
                    param.add(
                        bal.getYearDebitQty().add(logData.getDebitQty()).subtract(bal.getDebitQty()));
                    param.add(bal.getYearCreditQty().add(logData.getCreditQty())
                        .subtract(bal.getCreditQty()));
                }
            } else {
                // With a preBal in the same year, year totals are the previous row's totals plus
                // this period's amounts.
                param.add(preBal.getYearDebitFor().add(logData.getDebitFor()));
                param.add(preBal.getYearCreditFor().add(logData.getCreditFor()));
                param.add(preBal.getYearDebitLocal().add(logData.getDebitLocal()));
                param.add(preBal.getYearCreditLocal().add(logData.getCreditLocal()));
                param.add(preBal.getYearDebitQty().add(logData.getDebitQty()));
                param.add(preBal.getYearCreditQty().add(logData.getCreditQty()));
            }
        } else {
            // Reached in two situations. Without reCal, the log amounts are increments that the
            // SQL adds to the stored year totals. On recalculation with a preBal from another
            // year, this period's amounts become the year totals.
            param.add(logData.getDebitFor());
            param.add(logData.getCreditFor());
            param.add(logData.getDebitLocal());
            param.add(logData.getCreditLocal());
            param.add(logData.getDebitQty());
            param.add(logData.getCreditQty());
        }
        // Recalculated end is the begin at param indexes 0 to 2 plus debit minus credit. Without
        // reCal, the end moves by the batch's net amount; for example, debit 30 and credit 10 add
        // 20 to the stored end.
        if (reCal) {
            param.add(param.get(0).add(logData.getDebitFor()).subtract(logData.getCreditFor()));
            param.add(param.get(1).add(logData.getDebitLocal()).subtract(logData.getCreditLocal()));
            param.add(param.get(2).add(logData.getDebitQty()).subtract(logData.getCreditQty()));
        } else {
            param.add(logData.getDebitFor().subtract(logData.getCreditFor()));
            param.add(logData.getDebitLocal().subtract(logData.getCreditLocal()));
            param.add(logData.getDebitQty().subtract(logData.getCreditQty()));
        }
        // Each extra currency repeats the same cases. Without reCal, no begin value is added,
        // which keeps the 5-per-currency layout of the incremental SQL.
        for (LocalCurrencyConfigVO localCur : localCurList) {
            BigDecimal beginMulLocal = BigDecimal.ZERO;
            if (reCal) {
                beginMulLocal = preBal == null
                    ? bal.getMulLoclAmt(localCur.getBalanceField(MCT.BEGIN))
                    : preBal.getMulLoclAmt(localCur.getBalanceField(MCT.END));
                param.add(beginMulLocal);
            }
            param.add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.DEBIT)));
            param.add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.CREDIT)));
            if (reCal && (preBal == null || (periodId
                / GLUtil.YEAR_PERIOD_L == preBal.getPeriodId() / GLUtil.YEAR_PERIOD_L))) {
                if (preBal == null) {
                    if (periodId != startPeriodId) {
                        param.add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.DEBIT)));
                        param.add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.CREDIT)));
                    } else {
                        // Start-period case for the currency, handled as for the base columns:
                        // stored year total plus the new period amount minus the stored period
                        // amount.
                        param.add(bal.getMulLoclAmt(localCur.getBalanceField(MCT.YEAR_DEBIT))
                            .add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.DEBIT)))
                            .subtract(bal.getMulLoclAmt(localCur.getBalanceField(MCT.DEBIT))));
                        param.add(bal.getMulLoclAmt(localCur.getBalanceField(MCT.YEAR_CREDIT))
                            .add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.CREDIT)))
                            .subtract(bal.getMulLoclAmt(localCur.getBalanceField(MCT.CREDIT))));
                    }
                } else {
                    param.add(preBal.getMulLoclAmt(localCur.getBalanceField(MCT.YEAR_DEBIT))
                        .add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.DEBIT))));
                    param.add(preBal.getMulLoclAmt(localCur.getBalanceField(MCT.YEAR_CREDIT))
                        .add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.CREDIT))));
                }
            } else {
                param.add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.DEBIT)));
                param.add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.CREDIT)));
            }
            // Per-currency end: the recalculated begin plus debit minus credit, or just the net
            // change when adding incrementally.
            if (reCal) {
                param.add(beginMulLocal
                    .add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.DEBIT)))
                    .subtract(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.CREDIT))));
            } else {
                param.add(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.DEBIT))
                    .subtract(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.CREDIT))));
            }
        }
        return param;
    }

    /**
     * Compares a stored row with an amount array laid out as getUpdateBalAmtParam builds it with
     * reCal true: 18 base values, then 6 per currency. BigDecimal.equals also compares scale, so
     * 1.0 and 1.00 count as different here. Returns false at the first mismatch. The period
     * debit/credit of bal are only loaded by getBalanceData when reCal is true.
     */
    protected boolean equals(BalanceData bal, BigDecimal[] amount) {
        boolean equals = bal.getBeginFor().equals(amount[0]) && bal.getBeginLocal().equals(amount[1])
            && bal.getBeginQty().equals(amount[2]) && bal.getDebitFor().equals(amount[3])
            && bal.getCreditFor().equals(amount[4]) && bal.getDebitLocal().equals(amount[5])
            && bal.getCreditLocal().equals(amount[6]) && bal.getDebitQty().equals(amount[7])
            && bal.getCreditQty().equals(amount[8]) && bal.getYearDebitFor().equals(amount[9])
            && bal.getYearCreditFor().equals(amount[10])
            && bal.getYearDebitLocal().equals(amount[11])
            && bal.getYearCreditLocal().equals(amount[12])
            && bal.getYearDebitQty().equals(amount[13])
            && bal.getYearCreditQty().equals(amount[14]) && bal.getEndFor().equals(amount[15])
            && bal.getEndLocal().equals(amount[16]) && bal.getEndQty().equals(amount[17]);
        if (equals) {
            // 多本位币金额从下标18开始
            int i = 17;
            // Each currency uses six slots through ++i: the first currency reads indexes 18 to 23,
            // the second 24 to 29.
            for (LocalCurrencyConfigVO locaCur : localCurList) {
                boolean mulEq =
                    bal.getMulLoclAmt(locaCur.getBalanceField(MCT.BEGIN)).equals(amount[++i])
                        && bal.getMulLoclAmt(locaCur.getBalanceField(MCT.DEBIT)).equals(amount[++i])
                        && bal.getMulLoclAmt(locaCur.getBalanceField(MCT.CREDIT))
                            .equals(amount[++i])
                        && bal.getMulLoclAmt(locaCur.getBalanceField(MCT.YEAR_DEBIT))
                            .equals(amount[++i])
                        && bal.getMulLoclAmt(locaCur.getBalanceField(MCT.YEAR_CREDIT))
                            .equals(amount[++i])
                        && bal.getMulLoclAmt(locaCur.getBalanceField(MCT.END)).equals(amount[++i]);
                if (!mulEq) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Pushes one batch's change into the balance rows of later periods for the same key, which
     * balIt yields. curBalId and endPeriodId start as the row holding this period and its end
     * period. Each later row's begin and end move by the net change, and its year totals move only
     * when it lies in the same year. End periods are relinked so that each row's end equals the
     * next row's period and the last row ends at GLUtil.MAX_PERIOD.
     */
    protected void dealNext(long periodId, BalanceLog logData, Iterator<BalanceData> balIt,
        Params params, long curBalId, long endPeriodId) {
        // With no later rows, the current row is the last one, so its end period is set to
        // GLUtil.MAX_PERIOD unless it already is.
        if (!balIt.hasNext() && endPeriodId != GLUtil.MAX_PERIOD) {
            params.addUpdateEndPeriodParam(
                new Object[] {GLUtil.MAX_PERIOD, DateUtils.now(), curBalId});
        }
        // 把差异值提出来，期初，年初的 本位币金额、数量、业务币金额的更新 都一样，不需要再重复计算
        BigDecimal difffor = logData.getDebitFor().subtract(logData.getCreditFor());
        BigDecimal difflocal = logData.getDebitLocal().subtract(logData.getCreditLocal());
        BigDecimal diffqty = logData.getDebitQty().subtract(logData.getCreditQty());
        // Each currency's net change is stored under the meta id of that currency's BEGIN field,
        // and the same value later feeds both begin and end. Example: debit 30 and credit 10 store
        // 20.
        Map<String, BigDecimal> diff = new HashMap<>(localCurList.size());
        for (LocalCurrencyConfigVO localCur : localCurList) {
            diff.put(localCur.getBalanceField(MCT.BEGIN).getMetaId(),
                logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.DEBIT))
                    .subtract(logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.CREDIT))));
        }
        // Each later row gets six begin/end increments, then either the same-year or the
        // later-year values, then time and id.
        while (balIt.hasNext()) {
            BalanceData bal = balIt.next();
            long balId = bal.getId();
            List<Object> param = new ArrayList();
            param.add(difffor);
            param.add(difflocal);
            param.add(diffqty);
            // 期末值
            param.add(difffor);
            param.add(difflocal);
            param.add(diffqty);
            // 与当前期间同年度的后续余额
            if (periodId / GLUtil.YEAR_PERIOD_L == bal.getPeriodId() / GLUtil.YEAR_PERIOD_L) {
                // 更新本年累计值
                param.add(logData.getDebitFor());
                param.add(logData.getCreditFor());
                param.add(logData.getDebitLocal());
                param.add(logData.getCreditLocal());
                param.add(logData.getDebitQty());
                param.add(logData.getCreditQty());
                // Per-currency values follow the order dynCurYearBalField expects: the net change
                // for begin, the net change for end, then debit and credit for the year totals.
                localCurList.forEach(x -> {
                    param.add(diff.get(x.getBalanceField(MCT.BEGIN).getMetaId()));
                    param.add(diff.get(x.getBalanceField(MCT.BEGIN).getMetaId()));
                    param.add(logData.getMulLocalAmt(x.getBalanceLogField(MCT.DEBIT)));
                    param.add(logData.getMulLocalAmt(x.getBalanceLogField(MCT.CREDIT)));
                });
                param.add(DateUtils.now());
                param.add(balId);
                params.addUpdateCurrYBalParam(param.toArray());
            } else {
                // Rows in later years get only the begin and end changes per currency, matching
                // dynLaterYearBalField.
                localCurList.forEach(x -> {
                    param.add(diff.get(x.getBalanceField(MCT.BEGIN).getMetaId()));
                    param.add(diff.get(x.getBalanceField(MCT.BEGIN).getMetaId()));
                });
                param.add(DateUtils.now());
                param.add(balId);

                params.addUpdateLaterYBalParam(param.toArray());
            }
            // Relinks the chain. If the previous row's end period differs from this row's period,
            // the previous row (curBalId) gets this row's period as its end. Example: a previous
            // row ending at P1, followed by a row starting at P2, has its end rewritten to P2.
            if (bal.getPeriodId() != endPeriodId) {
                params.addUpdateEndPeriodParam(
                    new Object[] {bal.getPeriodId(), DateUtils.now(), curBalId});
            }
            // Advances the chain state so the next iteration compares against this row.
            curBalId = bal.getId();
            endPeriodId = bal.getEndPeriodId();
            // On the last later row, its account is recorded in the VER_BAL_ACCT map under
            // org-booktype-accounttable and period, and its end is set to GLUtil.MAX_PERIOD unless
            // it already is.
            if (!balIt.hasNext()) {
                Map<String, Map<Long, List<Long>>> acct =
                    (Map<String, Map<Long, List<Long>>>)ThreadCache.get(VER_BAL_ACCT);
                if (acct == null) {
                    acct = new HashMap(10);
                    ThreadCache.put(VER_BAL_ACCT, acct);
                }
                String key =
                    bal.getOrgId() + "-" + bal.getBtId() + "-" + bal.getAccountTableId();
                // Both branches append the account id to the list for this period, and the list
                // may hold the same account more than once.
                if (acct.containsKey(key)) {
                    long pId = bal.getPeriodId();
                    Map<Long, List<Long>> map = acct.get(key);
                    List<Long> acctIds = map.computeIfAbsent(pId, k -> new ArrayList<>());
                    acctIds.add(bal.getAcctId());
                } else {
                    Map<Long, List<Long>> map = acct.computeIfAbsent(key, k -> new HashMap<>());
                    List<Long> acctIds = new ArrayList(10);
                    acctIds.add(bal.getAcctId());
                    map.put(bal.getPeriodId(), acctIds);
                }

                if (bal.getEndPeriodId() != GLUtil.MAX_PERIOD) {
                    params.addUpdateEndPeriodParam(
                        new Object[] {GLUtil.MAX_PERIOD, DateUtils.now(), bal.getId()});
                }
            }
        }
    }

    /**
     * Recalculation counterpart of dealNext. preBal's stored period debit and credit are
     * subtracted from the new amounts, so later rows move only by the difference. Example: stored
     * debit 100 and credit 40, with new debit 120 and credit 40, give a debit change of 20 and a
     * net change of 20. That 20 is added to later begin and end values and, in the same year, to
     * year debit. preBal's fields are read without a null check.
     */
    protected void recalDealNext(long periodId, BalanceLog logData, Iterator<BalanceData> balIt,
        Params params, BalanceData preBal, long curBalId, long preEndPeriodId) {
        if (!balIt.hasNext() && preEndPeriodId != GLUtil.MAX_PERIOD) {
            params.addUpdateEndPeriodParam(
                new Object[] {GLUtil.MAX_PERIOD, DateUtils.now(), curBalId});
        }
        BigDecimal diffDebitfor = logData.getDebitFor().subtract(preBal.getDebitFor());
        BigDecimal diffDebitlocal = logData.getDebitLocal().subtract(preBal.getDebitLocal());
        BigDecimal diffDebitqty = logData.getDebitQty().subtract(preBal.getDebitQty());
        BigDecimal diffCreditfor = logData.getCreditFor().subtract(preBal.getCreditFor());
        BigDecimal diffCreditlocal = logData.getCreditLocal().subtract(preBal.getCreditLocal());
        BigDecimal diffCreditqty = logData.getCreditQty().subtract(preBal.getCreditQty());
        BigDecimal difffor = diffDebitfor.subtract(diffCreditfor);
        BigDecimal difflocal = diffDebitlocal.subtract(diffCreditlocal);
        BigDecimal diffqty = diffDebitqty.subtract(diffCreditqty);
        // Each currency gets three entries, stored under the meta ids of its BEGIN, DEBIT and
        // CREDIT fields: the net change, the debit change and the credit change.
        Map<String, BigDecimal> diff = new HashMap<>(localCurList.size());
        for (LocalCurrencyConfigVO localCur : localCurList) {
            BigDecimal difDebit = logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.DEBIT))
                .subtract(preBal.getMulLoclAmt(localCur.getBalanceField(MCT.DEBIT)));
            BigDecimal difCredit = logData.getMulLocalAmt(localCur.getBalanceLogField(MCT.CREDIT))
                .subtract(preBal.getMulLoclAmt(localCur.getBalanceField(MCT.CREDIT)));

            diff.put(localCur.getBalanceField(MCT.BEGIN).getMetaId(),
                difDebit.subtract(difCredit));
            diff.put(localCur.getBalanceField(MCT.DEBIT).getMetaId(), difDebit);
            diff.put(localCur.getBalanceField(MCT.CREDIT).getMetaId(), difCredit);
        }
        while (balIt.hasNext()) {
            BalanceData bal = balIt.next();
            long balId = bal.getId();
            List<Object> param = new ArrayList();
            param.add(difffor);
            param.add(difflocal);
            param.add(diffqty);
            // 期末值
            param.add(difffor);
            param.add(difflocal);
            param.add(diffqty);
            // 与当前期间同年度的后续余额
            if (periodId / GLUtil.YEAR_PERIOD_L == bal.getPeriodId() / GLUtil.YEAR_PERIOD_L) {
                // 更新本年累计值
                param.add(diffDebitfor);
                param.add(diffCreditfor);
                param.add(diffDebitlocal);
                param.add(diffCreditlocal);
                param.add(diffDebitqty);
                param.add(diffCreditqty);
                // Per-currency values for same-year rows: the net change for begin and end, then
                // the debit and credit changes for the year totals.
                localCurList.forEach(x -> {
                    param.add(diff.get(x.getBalanceField(MCT.BEGIN).getMetaId()));
                    param.add(diff.get(x.getBalanceField(MCT.BEGIN).getMetaId()));
                    param.add(diff.get(x.getBalanceField(MCT.DEBIT).getMetaId()));
                    param.add(diff.get(x.getBalanceField(MCT.CREDIT).getMetaId()));
                });
                param.add(DateUtils.now());
                param.add(balId);
                params.addUpdateCurrYBalParam(param.toArray());
            } else {
                localCurList.forEach(x -> {
                    param.add(diff.get(x.getBalanceField(MCT.BEGIN).getMetaId()));
                    param.add(diff.get(x.getBalanceField(MCT.BEGIN).getMetaId()));
                });
                param.add(DateUtils.now());
                param.add(balId);
                params.addUpdateLaterYBalParam(param.toArray());
            }
            // Relinks end periods the same way dealNext does, so each row ends where the next one
            // starts.
            if (bal.getPeriodId() != preEndPeriodId) {
                params.addUpdateEndPeriodParam(
                    new Object[] {bal.getPeriodId(), DateUtils.now(), curBalId});
            }
            curBalId = bal.getId();
            preEndPeriodId = bal.getEndPeriodId();
            if (!balIt.hasNext()) {
                Map<String, Map<Long, List<Long>>> acct =
                    (Map<String, Map<Long, List<Long>>>)ThreadCache.get(VER_BAL_ACCT);
                if (acct == null) {
                    acct = new HashMap(10);
                    ThreadCache.put(VER_BAL_ACCT, acct);
                }
                String key =
                    bal.getOrgId() + "-" + bal.getBtId() + "-" + bal.getAccountTableId();
                if (acct.containsKey(key)) {
                    long pId = bal.getPeriodId();
                    Map<Long, List<Long>> map = acct.get(key);
                    List<Long> acctIds = map.computeIfAbsent(pId, k -> new ArrayList<>());
                    acctIds.add(bal.getAcctId());
                } else {
                    Map<Long, List<Long>> map = acct.computeIfAbsent(key, k -> new HashMap<>());
                    List<Long> acctIds = new ArrayList(10);
                    acctIds.add(bal.getAcctId());
                    map.put(bal.getPeriodId(), acctIds);
                }
                if (bal.getEndPeriodId() != GLUtil.MAX_PERIOD) {
                    params.addUpdateEndPeriodParam(
                        new Object[] {GLUtil.MAX_PERIOD, DateUtils.now(), bal.getId()});
                }
            }
        }
    }

    /**
     * Hands the collected account map to the version-balance calculator once all batches are done.
     * The map is passed exactly as found in ThreadCache, including null when nothing was recorded.
     */
    protected void updateVerBalance() {
        Map<String, Map<Long, List<Long>>> acct =
            (Map<String, Map<Long, List<Long>>>)ThreadCache.get(VER_BAL_ACCT);
        AbstractCalculatorVersionBal bal = new BalanceVersionBalCal();
        bal.updateBal(acct, true);
    }

    /**
     * Records a balance row's account under its org, book type and account table (key from
     * BalanceTransferUtils) and period, creating the map in ThreadCache on first use.
     */
    @Override
    protected void putCache(BalanceData bal) {
        Map<String, Map<Long, List<Long>>> acct =
            (Map<String, Map<Long, List<Long>>>)ThreadCache.get(VER_BAL_ACCT);
        if (acct == null) {
            acct = new HashMap(10);
            ThreadCache.put(VER_BAL_ACCT, acct);
        }
        String key = BalanceTransferUtils.getBalTranferKey(bal.getOrgId(), bal.getBtId(),
            bal.getAccountTableId());
        if (acct.containsKey(key)) {
            long periodId = bal.getPeriodId();
            Map<Long, List<Long>> map = acct.get(key);
            List<Long> acctIds = map.computeIfAbsent(periodId, k -> new ArrayList<>());
            acctIds.add(bal.getAcctId());
        } else {
            Map<Long, List<Long>> map = acct.computeIfAbsent(key, k -> new HashMap<>());
            List<Long> acctIds = new ArrayList(10);
            acctIds.add(bal.getAcctId());
            map.put(bal.getPeriodId(), acctIds);
        }
    }

    /**
     * Same record, built from a log key, with org, book type and period passed in separately.
     */
    @Override
    protected void putCache(BalanceLog log, BalanceKey bk, long orgId, long btId, long periodId) {
        Map<String, Map<Long, List<Long>>> acct =
            (Map<String, Map<Long, List<Long>>>)ThreadCache.get(VER_BAL_ACCT);
        if (acct == null) {
            acct = new HashMap(10);
            ThreadCache.put(VER_BAL_ACCT, acct);
        }
        String key = BalanceTransferUtils.getBalTranferKey(orgId, btId, bk.getAccountTableId());
        if (acct.containsKey(key)) {
            Map<Long, List<Long>> map = acct.get(key);
            List<Long> acctIds = map.computeIfAbsent(periodId, k -> new ArrayList<>());
            acctIds.add(bk.getAccountId());
        } else {
            Map<Long, List<Long>> map = acct.computeIfAbsent(key, k -> new HashMap<>());
            List<Long> acctIds = new ArrayList(10);
            acctIds.add(bk.getAccountId());
            map.put(periodId, acctIds);
        }
    }

    /**
     * Runs BILL_SQL for one org, book type and period on the route held in gl; getBillParams
     * supplies the three values in placeholder order.
     */
    protected DataSet getBillDataSet(long orgId, long bookTypeId, long periodId) {
        return DB.queryDataSet("queryVoucher", gl, getBillSql(orgId),
            getBillParams(orgId, bookTypeId, periodId));
    }

    /**
     * Sort columns: account, currency, assist group, assist columns, then measure unit. The assist
     * list brings its own trailing comma before fmeasureunitid.
     */
    @Override
    protected String[] getOrderBy() {
        String orderBy = String.format(
            "faccountid,fcurrencyid,fassgrpid,%1$s fmeasureunitid", getComassistField());
        return orderBy.split(",");
    }

    @Override
    protected String getTab() {
        return "T_GL_BALANCE";
    }

    @Override
    protected String getSumupTab() {
        return "T_GL_ACCTBALANCE";
    }

    @Override
    protected String getLogTab() {
        return "T_GL_BALANCE_LOG";
    }

    /**
     * Fills LOG_SQL with the assist columns and with the per-currency log debit/credit columns,
     * which land ahead of fvoucherid.
     */
    @Override
    protected String getLogSql() {
        return String.format(LOG_SQL, getComassistField(), getMulLocalField());
    }

    /**
     * Each currency contributes its log debit/credit columns followed by a comma, so a further
     * column can follow directly. The result is empty when there are no extra currencies.
     */
    private String getMulLocalField() {
        StringBuilder sb = new StringBuilder();
        localCurList.forEach(x -> {
            sb.append(x.getSqlBalanceFields(new MCT[] {MCT.DEBIT, MCT.CREDIT})).append(",");
        });
        return sb.toString();
    }

    /**
     * Two values matching the forgid and fbooktypeid placeholders of LOG_SQL.
     */
    protected Object[] getLogParams(long orgId, long bookTypeId) {
        return new Object[] {orgId, bookTypeId};
    }

    /**
     * Picks the overwrite template on recalculation and the incremental one otherwise; the
     * per-currency fragment switches form to match.
     */
    @Override
    protected String getUpdBalSql(boolean reCal) {
        return reCal ? String.format(RE_UPD_BAL_AMT_SQL, dynMulLocalUpdateField(reCal))
            : String.format(UPD_BAL_AMT_SQL, dynMulLocalUpdateField(reCal));
    }

    /**
     * Builds the per-currency SET fragment, ending with a comma because the templates place it
     * before fcount. Recalculation writes six absolute values (begin, debit, credit, year debit,
     * year credit, end). Otherwise it writes five increments without begin, which is the
     * per-currency order getUpdateBalAmtParam follows.
     */
    protected String dynMulLocalUpdateField(boolean reCal) {
        StringBuilder sb = new StringBuilder();
        localCurList.forEach(x -> {
            MetaField debit = x.getBalanceField(MCT.DEBIT);
            MetaField credit = x.getBalanceField(MCT.CREDIT);
            MetaField yearDebit = x.getBalanceField(MCT.YEAR_DEBIT);
            MetaField yearCredit = x.getBalanceField(MCT.YEAR_CREDIT);
            MetaField end = x.getBalanceField(MCT.END);
            if (reCal) {
                MetaField begin = x.getBalanceField(MCT.BEGIN);
                sb.append(begin.getDbId()).append(" = ?,").append(debit.getDbId()).append(" = ?,")
                    .append(credit.getDbId()).append(" = ?,").append(yearDebit.getDbId())
                    .append(" = ?,").append(yearCredit.getDbId()).append(" = ?,")
                    .append(end.getDbId()).append(" = ?,");
            } else {
                sb.append(debit.getDbId()).append(" = ").append(debit.getDbId()).append(" + ?,")
                    .append(credit.getDbId()).append(" = ").append(credit.getDbId())
                    .append(" + ?,").append(yearDebit.getDbId()).append(" = ")
                    .append(yearDebit.getDbId()).append(" + ?,").append(yearCredit.getDbId())
                    .append(" = ").append(yearCredit.getDbId()).append(" + ?,")
                    .append(end.getDbId()).append(" = ").append(end.getDbId()).append(" + ?,");
            }
        });
        return sb.toString();
    }

    /**
     * Extra placeholders: one per assist dimension and six per extra currency. Example: two assist
     * columns and one currency add 8 to the thirty fixed columns.
     */
    @Override
    protected String getInsertBalSql() {
        int size = comassist.size() + localCurList.size() * 6;
        return String.format(INSERT_BAL_SQL, getComassistField(), getDynparam(size),
            dynMulLocalField());
    }

    /**
     * Insert column names, six per currency in begin, debit, credit, year debit, year credit, end
     * order, each followed by a comma so FCOUNT can follow.
     */
    protected String dynMulLocalField() {
        StringBuilder sb = new StringBuilder();
        localCurList.forEach(x -> {
            MetaField begin = x.getBalanceField(MCT.BEGIN);
            MetaField debit = x.getBalanceField(MCT.DEBIT);
            MetaField credit = x.getBalanceField(MCT.CREDIT);
            MetaField yearDebit = x.getBalanceField(MCT.YEAR_DEBIT);
            MetaField yearCredit = x.getBalanceField(MCT.YEAR_CREDIT);
            MetaField end = x.getBalanceField(MCT.END);
            sb.append(begin.getDbId()).append(",").append(debit.getDbId()).append(",")
                .append(credit.getDbId()).append(",").append(yearDebit.getDbId()).append(",")
                .append(yearCredit.getDbId()).append(",").append(end.getDbId()).append(",");
        });
        return sb.toString();
    }

    @Override
    protected String getUpdCurrYBalSql() {
        return String.format(UPD_CURR_Y_BAL_SQL, dynCurYearBalField());
    }

    /**
     * Each fragment begins with a comma because the template ends its fixed list at FYEARCREDITQTY
     * without one; the substring call returns the whole text. Per-currency order is begin, end,
     * year debit, year credit.
     */
    protected String dynCurYearBalField() {
        StringBuilder sb = new StringBuilder();
        localCurList.forEach(x -> {
            MetaField begin = x.getBalanceField(MCT.BEGIN);
            MetaField end = x.getBalanceField(MCT.END);
            MetaField yearDebit = x.getBalanceField(MCT.YEAR_DEBIT);
            MetaField yearCredit = x.getBalanceField(MCT.YEAR_CREDIT);
            sb.append(",").append(begin.getDbId()).append(" = ").append(begin.getDbId())
                .append(" + ?,").append(end.getDbId()).append(" = ").append(end.getDbId())
                .append(" + ?,").append(yearDebit.getDbId()).append(" = ")
                .append(yearDebit.getDbId()).append(" + ?,").append(yearCredit.getDbId())
                .append(" = ").append(yearCredit.getDbId()).append(" + ?");
        });
        return sb.substring(0, sb.length());
    }

    @Override
    protected String getUpdLaterYBalSql() {
        return String.format(UPD_LATER_Y_BAL_SQL, dynLaterYearBalField());
    }

    /**
     * Later-year fragment: begin and end only, with each currency led by a comma.
     */
    protected String dynLaterYearBalField() {
        StringBuilder sb = new StringBuilder();
        localCurList.forEach(x -> {
            MetaField begin = x.getBalanceField(MCT.BEGIN);
            MetaField end = x.getBalanceField(MCT.END);
            sb.append(",").append(begin.getDbId()).append(" = ").append(begin.getDbId())
                .append(" + ?,").append(end.getDbId()).append(" = ").append(end.getDbId())
                .append(" + ?");
        });
        return sb.substring(0, sb.length());
    }

    @Override
    protected String getUpdSumBalSql(boolean reCal) {
        return reCal ? String.format(RE_UPD_SUM_BAL_AMT_SQL, dynMulLocalUpdateField(reCal))
            : String.format(UPD_SUM_BAL_AMT_SQL, dynMulLocalUpdateField(reCal));
    }

    /**
     * Extra placeholders counted as in getInsertBalSql. Example: no assist columns and two
     * currencies add 12.
     */
    @Override
    protected String getInsertSumBalSql() {
        int size = comassist.size() + localCurList.size() * 6;
        return String.format(INSERT_SUM_BAL_SQL, getComassistField(), getDynparam(size),
            dynMulLocalField());
    }

    @Override
    protected String getUpdCurrYSumBalSql() {
        return String.format(UPD_CURR_Y_SUM_BAL_SQL, dynCurYearBalField());
    }

    @Override
    protected String getUpdLaterYSumBalSql() {
        return String.format(UPD_LATER_Y_SUM_BAL_SQL, dynLaterYearBalField());
    }

    /**
     * Fills BILL_SQL's assist columns and per-currency voucher columns; orgId plays no part in
     * building it.
     */
    protected String getBillSql(long orgId) {
        return String.format(BILL_SQL, getComassistField(), getMulVchLocal());
    }

    /**
     * Selects each currency's voucher debit/credit columns, comma-terminated, so they sit directly
     * before the foreign-currency debit column.
     */
    private String getMulVchLocal() {
        StringBuilder sb = new StringBuilder();
        localCurList.forEach(x -> {
            MetaField debit = x.getVoucherField(MCT.DEBIT);
            MetaField credit = x.getVoucherField(MCT.CREDIT);
            sb.append(debit.getDbId()).append(",").append(credit.getDbId()).append(",");
        });
        return sb.toString();
    }

    /**
     * Builds an IN list with size placeholders. The template already holds the first, so size 3
     * yields "(?,?,?)", and size 0 or 1 leaves a single one. Formatting happens after the list is
     * appended and fills only %1$s.
     */
    @Override
    protected String getBillSqlAccount(long orgId, int size, boolean enhanceEntryFilter) {
        StringBuilder sb =
            enhanceEntryFilter ? new StringBuilder(BILL_SQL_ACCOUNT_BEGIN_ENHANCE)
                : new StringBuilder(BILL_SQL_ACCOUNT_BEGIN);
        for (int i = 1; i < size; i++) {
            sb.append(",?");
        }
        sb.append(BILL_SQL_ACCOUNT_END);
        String sql = sb.toString();
        return String.format(sql, getComassistField());
    }

    /**
     * Three values in the order of BILL_SQL's placeholders: org, book type, period.
     */
    @Override
    protected Object[] getBillParams(long orgId, long bookTypeId, long periodId) {
        return new Object[] {orgId, bookTypeId, periodId};
    }

    /**
     * Rebuilds the log list with assist group 0 in every key, turning detail keys into summary
     * keys. Entries that then share a key are combined however LogList.add treats a repeated key.
     */
    @Override
    protected LogList<BalanceKey> sumLogList(LogList<BalanceKey> logList) {
        LogList<BalanceKey> logList1 = new LogList();
        for (Map.Entry<BalanceKey, Log> entry : logList.getData().entrySet()) {
            BalanceKey key = entry.getKey();
            BalanceKey newKey =
                new BalanceKey(key.getAccountTableId(), key.getAccountId(), key.getCurrencyId(), 0L,
                    key.getMeasureunitId(), key.comassist);
            logList1.add(newKey, entry.getValue());
        }
        return logList1;
    }

    /**
     * Parameters for the SQL from getBillSqlAccount, in order: org, book type and period; then org
     * and period again when enhanceEntryFilter is true; then the account master ids in the set's
     * iteration order, one per IN placeholder.
     */
    protected Object[] getBillParams(long orgId, long bookTypeId, long periodId,
        Set<Long> accountMasterids, boolean enhanceEntryFilter) {
        List<Object> paramList = new ArrayList(accountMasterids.size() + 3);
        paramList.addAll(Arrays.asList(new Long[] {orgId, bookTypeId, periodId}));
        if (enhanceEntryFilter) {
            paramList.add(orgId);
            paramList.add(periodId);
        }
        paramList.addAll(accountMasterids);
        return paramList.toArray();
    }

    /**
     * Reads the rows and applies them in batches. Before a row is added, the batch is flushed when
     * the period changes, or when the key changes and the batch already holds 200 or more entries
     * by LogList.size. Consecutive rows with one key are never split across batches. Returns the
     * number of rows read.
     */
    protected Integer updateBalance(long orgId, long bookTypeId, DataSet ds, boolean reCal,
        long periodId) {
        long startPeriodId = 0;
        // Recalculation needs the book's start period, which getUpdateBalAmtParam uses to rebuild
        // year totals when there is no earlier balance row.
        if (reCal) {
            QFilter forg = new QFilter("org", "=", orgId);
            QFilter fbt = new QFilter("bookstype", "=", bookTypeId);
            DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook",
                "startperiod, cashinitperiod", new QFilter[] {forg, fbt});
            startPeriodId = book.getLong("startperiod");
        }
        // 已读取的log记录id
        List<Long> logIds = new ArrayList();
        // 待更新的日志数据
        LogList<BalanceKey> logList = new LogList();
        // Holds the voucher ids of the current batch and is cleared after each flush, unlike
        // logIds, which keeps growing across batches.
        Set<Long> voucherIds = new HashSet<>(16);
        List<Long> balPids = null;
        List<Long> sumBalPids = null;
        BalanceKey pk = null;
        // period is the previous row's period, and pdId the period for which balPids and
        // sumBalPids were last loaded; 0 means they are not loaded yet.
        long period = 0;
        long pdId = 0;
        int index = 0;
        for (Row rs : ds) {
            long pd = rs.getLong("fperiodid");
            BalanceKey lpk = getPK(rs);
            // Only the log query selects fvoucherid, and this read is skipped when reCal is true.
            if (!reCal && rs.getInteger("fcount") > 0) {
                voucherIds.add(rs.getLong("fvoucherid"));
            }
            if (!logList.isEmpty()
                && (period != pd || (!lpk.equals(pk) && logList.size() >= 200))) {
                // 换期间，获取余额表期末期间
                if (period != pdId) {
                    // Period lists are reloaded only when the batch's period differs from the last
                    // loaded one, so consecutive batches of one period reuse them. balPids takes
                    // the real-time end period ids from this period onward plus the book's carry
                    // periods; sumBalPids comes from the non-real-time lookup.
                    pdId = period;
                    // 获取实时状态下的余额表期末期间
                    balPids = PeriodUtil.getAcctBalEndPeriodIdsInRealTime(">=", period, new Long[] {orgId});
                    List<Long> loadCarryPeriod = CarryPeriodUtil.loadCarryPeriod(orgId, bookTypeId);
                    if (!loadCarryPeriod.isEmpty()) {
                        balPids.addAll(loadCarryPeriod);
                    }
                    sumBalPids = PeriodUtil.getAcctBalEndPeriodIds(">=", period, new Long[] {orgId});
                }
                Tuple<List<Long>, List<Long>> periodIdList = new Tuple(balPids, sumBalPids);
                updateBalance(orgId, bookTypeId, period, logList, logIds, periodIdList, reCal,
                    startPeriodId, voucherIds);
                // Cleared after applying, so the current row starts a new batch.
                logList.clear();
                voucherIds.clear();
            }
            // The row joins the batch after any flush, so a batch never mixes periods.
            logList.add(lpk, getLogData(rs));
            if (!reCal) {
                logIds.add(rs.getLong("fid"));
            }
            period = pd;
            pk = lpk;
            index++;
        }
        // The remaining rows form the last batch, and its period lists are reloaded only if its
        // period differs from the last loaded one.
        if (!logList.isEmpty()) {
            // 换期间，获取余额表期末期间
            if (period != pdId) {
                // 获取实时状态下的余额表期末期间
                balPids = PeriodUtil.getAcctBalEndPeriodIdsInRealTime(">=", period, new Long[] {orgId});
                List<Long> loadCarryPeriod = CarryPeriodUtil.loadCarryPeriod(orgId, bookTypeId);
                if (!loadCarryPeriod.isEmpty()) {
                    balPids.addAll(loadCarryPeriod);
                }
                sumBalPids = PeriodUtil.getAcctBalEndPeriodIds(">=", period, new Long[] {orgId});
            }
            updateBalance(orgId, bookTypeId, period, logList, logIds,
                new Tuple<List<Long>, List<Long>>(balPids, sumBalPids), reCal,
                startPeriodId, voucherIds);
        }
        // Runs even when no row was read.
        updateVerBalance();
        return index;
    }

    /**
     * True when the stored begin values are zero and the year totals stay zero after adding this
     * log's amounts, for amount, local amount, quantity and every extra currency. End values are
     * not checked. Example: begin 0, year debit 50, log debit -50 and all credit totals 0 give
     * true. Returns false at the first non-zero value.
     */
    protected boolean isBalZero(BalanceData bal, BalanceLog logData) {
        boolean isZero = bal.getBeginFor().compareTo(BigDecimal.ZERO) == 0
            && bal.getBeginLocal().compareTo(BigDecimal.ZERO) == 0
            && bal.getBeginQty().compareTo(BigDecimal.ZERO) == 0
            && bal.getYearCreditFor().add(logData.getCreditFor()).compareTo(BigDecimal.ZERO) == 0
            && bal.getYearCreditLocal().add(logData.getCreditLocal()).compareTo(BigDecimal.ZERO) == 0
            && bal.getYearCreditQty().add(logData.getCreditQty()).compareTo(BigDecimal.ZERO) == 0
            && bal.getYearDebitFor().add(logData.getDebitFor()).compareTo(BigDecimal.ZERO) == 0
            && bal.getYearDebitLocal().add(logData.getDebitLocal()).compareTo(BigDecimal.ZERO) == 0
            && bal.getYearDebitQty().add(logData.getDebitQty()).compareTo(BigDecimal.ZERO) == 0;
        if (isZero) {
            for (LocalCurrencyConfigVO locaCur : localCurList) {
                boolean mulLocalZero =
                    bal.getMulLoclAmt(locaCur.getBalanceField(MCT.BEGIN)).compareTo(BigDecimal.ZERO) == 0
                        && bal.getMulLoclAmt(locaCur.getBalanceField(MCT.YEAR_DEBIT))
                            .add(logData.getMulLocalAmt(locaCur.getBalanceLogField(MCT.DEBIT)))
                            .compareTo(BigDecimal.ZERO) == 0
                        && bal.getMulLoclAmt(locaCur.getBalanceField(MCT.YEAR_CREDIT))
                            .add(logData.getMulLocalAmt(locaCur.getBalanceLogField(MCT.CREDIT)))
                            .compareTo(BigDecimal.ZERO) == 0;
                if (!mulLocalZero) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Builds the extension-point key from the detail key plus the period range and the current
     * balance row id.
     */
    @Override
    protected BalKey buildExtBalKey(BalanceKey key, long periodId, long endPeriodId, long curBalId) {
        return new AccountKey(key.getAccountId(), key.getAssgrpId(), key.getCurrencyId(),
            key.getMeasureunitId(), periodId, endPeriodId, curBalId, key.comassist);
    }
}
