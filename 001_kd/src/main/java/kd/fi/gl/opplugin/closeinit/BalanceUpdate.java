/*
 * Posts a batch of initial balances into the balance table when initialization ends. update first
 * loads the book's periods from its start period onward. It then reads the batch's existing
 * balance rows through the subclass query. For each initial balance it walks those rows in period
 * order. Rows from the start period on get the initial amounts added, and each uncovered stretch
 * of periods becomes a new record built by the subclass. The period list and local currency
 * settings are instance state reset by each update call and read by the helper methods.
 */
package kd.fi.gl.opplugin.closeinit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.gl.closeinit.BalInfo;
import kd.fi.gl.closeinit.BatchInitInfo;
import kd.fi.gl.closeinit.InitBalInfo;
import kd.fi.gl.closeinit.InitBalKey;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLUtil;

/**
 * 结束初始化时把初始余额写入余额表：
 * <ul>
 * <li>已有余额记录（启用期间及以后）：期初、期末加上初始余额，启用当年的记录加上本年借贷方累计；</li>
 * <li>没有余额记录覆盖的期间区间（启用期间起、记录之间的空档、最后一条记录之后）：新增一条余额记录。</li>
 * </ul>
 */
public abstract class BalanceUpdate {

    /**
     * Local currency configurations of the current batch; their balance field ids name the extra
     * currency columns that addAmounts and withoutYearAmounts touch.
     */
    protected Collection<LocalCurrencyConfigVO> localCur;

    /**
     * Copied from the batch on each update call and not read in this class.
     */
    protected int comassistSize;

    /** 启用期间起的期间id（升序） ~ 会计年度 */
    private Map<Long, Integer> periodYears;

    /**
     * Period ids from the start period on, in ascending id order; previousPeriod and nextPeriod
     * step through this list by position.
     */
    private List<Long> periodIds;

    /**
     * An empty batch returns before any state is set. The steps run in a fixed order. Periods load
     * first, because the gap walk and the year checks read them. Existing rows are read next, then
     * the computed updates and inserts are saved, and finally each initial balance is cleared.
     */
    public void update(BatchInitInfo batchInitInfo, DynamicObject book) {
        Map<InitBalKey, InitBalInfo> initBal = batchInitInfo.getInitBal();
        if (initBal.isEmpty()) {
            return;
        }
        this.localCur = batchInitInfo.getLocalCurList();
        this.comassistSize = batchInitInfo.getComsize();
        long orgId = book.getLong(GLField.id_("org"));
        long bookTypeId = book.getLong(GLField.id_("bookstype"));
        long startPeriodId = book.getLong(GLField.id_("startperiod"));
        loadPeriods(book.getLong(GLField.id_("periodtype")), startPeriodId);

        // Each existing row whose key matches an initial balance is recorded on it, and rows with
        // other keys are ignored. getKey must therefore build keys equal to those in the batch
        // map.
        try (DataSet balData = getBalData(batchInitInfo, book)) {
            for (Row row : balData) {
                InitBalInfo info = initBal.get(getKey(row, orgId, bookTypeId));
                if (info != null) {
                    info.setExist(true);
                    info.getInfoTemp().add(new BalInfo(row));
                }
            }
        }

        Integer startYear = periodYears.get(startPeriodId);
        Map<Long, InitBalInfo> updateIds = new HashMap<>();
        List<DynamicObject> inserts = new ArrayList<>();
        for (InitBalInfo info : initBal.values()) {
            List<BalInfo> rows = new ArrayList<>(info.getInfoTemp());
            // Sorting by period id lets the walk below find gaps by comparing each row with the
            // end of the previous one; the copy leaves the collected list in its original order.
            rows.sort((a, b) -> Long.compare(a.getPeriod(), b.getPeriod()));
            // from is the first period not yet covered. Example with periods 101 to 112 and start
            // 101: a row for 103 ending at 105 adds an insert for 101 to 102 and moves from to
            // 106. A row for 108 ending at MAX_PERIOD then adds 106 to 107 and sets from to 0, so
            // no tail record follows.
            long from = startPeriodId;
            for (BalInfo bal : rows) {
                // Rows before the start period lie outside the periods the initial balance affects
                // and are passed over.
                if (bal.getPeriod() < startPeriodId) {
                    continue;
                }
                // A gap is filled only while from is not 0. Once a row runs to MAX_PERIOD or past
                // the last loaded period, later rows are still updated but no more records are
                // inserted.
                if (from != 0L && bal.getPeriod() > from) {
                    addInsert(inserts, info, from, previousPeriod(bal.getPeriod()), startYear);
                }
                info.getUpdateList().add(bal);
                updateIds.put(bal.getId(), info);
                // 0 marks that nothing after this row needs a new record: either the row is
                // open-ended or nextPeriod found no following period.
                from = GLUtil.MAX_PERIOD.equals(bal.getEndPeriod()) ? 0L : nextPeriod(bal.getEndPeriod());
            }
            // Periods left after the last row, or all periods when no row qualified, get one
            // open-ended record up to MAX_PERIOD.
            if (from != 0L) {
                addInsert(inserts, info, from, GLUtil.MAX_PERIOD, startYear);
            }
            // lastPeriodId is the first uncovered period after the walk, or 0.
            info.setLastPeriodId(from);
        }

        if (!updateIds.isEmpty()) {
            DynamicObject[] balances = BusinessDataServiceHelper.load(updateIds.keySet().toArray(),
                    EntityMetadataCache.getDataEntityType(getEntityName()));
            for (DynamicObject balance : balances) {
                InitBalInfo info = updateIds.get(balance.getLong("id"));
                // Year-to-date debit and credit are added only to rows in the start year. When the
                // start period was not loaded, startYear is null and every row takes opening
                // amounts only.
                boolean sameYear = startYear != null && startYear.equals(periodYears.get(balance.getLong(GLField.id_("period"))));
                addAmounts(balance, info, sameYear);
            }
            // Updated rows are saved in one call and new rows in a second one.
            SaveServiceHelper.save(balances);
        }
        if (!inserts.isEmpty()) {
            SaveServiceHelper.save(inserts.toArray(new DynamicObject[0]));
        }
        initBal.values().forEach(InitBalInfo::clear);
    }

    private void addInsert(List<DynamicObject> inserts, InitBalInfo info, long from, long to, Integer startYear) {
        InitBalInfo source = info;
        // A new record whose first period lies in the start year keeps the initial year-to-date
        // amounts. One that starts in a later year, or any record when the start year is unknown,
        // gets a copy with those amounts set to zero.
        if (startYear == null || !startYear.equals(periodYears.get(from))) {
            // 启用年度以后的期间，本年累计不含初始的本年发生
            source = withoutYearAmounts(info);
        }
        DynamicObject balance = newBalance(source, from, to);
        // newBalance may decline with null; the record is then neither saved nor listed on the
        // initial balance.
        if (balance != null) {
            inserts.add(balance);
            info.getInserts().add(balance);
        }
    }

    private InitBalInfo withoutYearAmounts(InitBalInfo info) {
        try {
            // Works on a clone so the caller's InitBalInfo keeps its year amounts; the
            // multi-currency map is copied into a new HashMap before zeroing, so the source map is
            // not changed either.
            InitBalInfo copy = (InitBalInfo) info.clone();
            copy.setYeardebitqty(BigDecimal.ZERO);
            copy.setYeardebitfor(BigDecimal.ZERO);
            copy.setYeardebitlocal(BigDecimal.ZERO);
            copy.setYearcreditqty(BigDecimal.ZERO);
            copy.setYearcreditfor(BigDecimal.ZERO);
            copy.setYearcreditlocal(BigDecimal.ZERO);
            Map<String, BigDecimal> mulCurBal = new HashMap<>(info.getMulCurBal());
            for (LocalCurrencyConfigVO cur : localCur) {
                mulCurBal.put(cur.getBalanceField(MCT.YEAR_DEBIT).getMetaId(), BigDecimal.ZERO);
                mulCurBal.put(cur.getBalanceField(MCT.YEAR_CREDIT).getMetaId(), BigDecimal.ZERO);
            }
            copy.setMulCurBal(mulCurBal);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Turns the checked clone exception into an unchecked one, so callers need not declare
            // it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The opening amount is added to both the begin and end fields, because an existing row's
     * closing balance shifts by the same opening amount. Example: a row with begin 0 and end 40,
     * given an opening of 100, becomes begin 100 and end 140. Multi-currency fields follow the
     * same rule, with a missing map entry counted as zero.
     */
    private void addAmounts(DynamicObject balance, InitBalInfo info, boolean sameYear) {
        add(balance, "beginqty", info.getBeginqty());
        add(balance, "beginfor", info.getBeginfor());
        add(balance, "beginlocal", info.getBeginlocal());
        add(balance, "endqty", info.getBeginqty());
        add(balance, "endfor", info.getBeginfor());
        add(balance, "endlocal", info.getBeginlocal());
        if (sameYear) {
            add(balance, "yeardebitqty", info.getYeardebitqty());
            add(balance, "yeardebitfor", info.getYeardebitfor());
            add(balance, "yeardebitlocal", info.getYeardebitlocal());
            add(balance, "yearcreditqty", info.getYearcreditqty());
            add(balance, "yearcreditfor", info.getYearcreditfor());
            add(balance, "yearcreditlocal", info.getYearcreditlocal());
        }
        Map<String, BigDecimal> mulCurBal = info.getMulCurBal();
        for (LocalCurrencyConfigVO cur : localCur) {
            BigDecimal begin = mulCurBal.getOrDefault(cur.getBalanceField(MCT.BEGIN).getMetaId(), BigDecimal.ZERO);
            add(balance, cur.getBalanceField(MCT.BEGIN).getMetaId(), begin);
            add(balance, cur.getBalanceField(MCT.END).getMetaId(), begin);
            if (sameYear) {
                String yd = cur.getBalanceField(MCT.YEAR_DEBIT).getMetaId();
                String yc = cur.getBalanceField(MCT.YEAR_CREDIT).getMetaId();
                add(balance, yd, mulCurBal.getOrDefault(yd, BigDecimal.ZERO));
                add(balance, yc, mulCurBal.getOrDefault(yc, BigDecimal.ZERO));
            }
        }
        // modifytime is set on every updated row, even one where all amounts were zero and nothing
        // else changed.
        balance.set("modifytime", new Date());
    }

    private static void add(DynamicObject balance, String field, BigDecimal amount) {
        // Null or zero amounts leave the field untouched; a null stored value is replaced by the
        // amount instead of being added to.
        if (amount == null || amount.signum() == 0) {
            return;
        }
        BigDecimal old = balance.getBigDecimal(field);
        balance.set(field, old == null ? amount : old.add(amount));
    }

    private void loadPeriods(long periodTypeId, long startPeriodId) {
        periodYears = new HashMap<>(64);
        periodIds = new ArrayList<>(64);
        // Only periods of the book's period type with an id at or after the start period are
        // loaded, sorted by id; the gap walk in update compares ids as period order.
        QFilter filter = new QFilter("periodtype", "=", periodTypeId).and(new QFilter("id", ">=", startPeriodId));
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_period", "id,periodyear",
                filter.toArray(), "id")) {
            for (Row row : ds) {
                periodIds.add(row.getLong("id"));
                periodYears.put(row.getLong("id"), row.getInteger("periodyear"));
            }
        }
    }

    private long previousPeriod(long periodId) {
        int index = periodIds.indexOf(periodId);
        // Returns the period itself when it is the first loaded period or not loaded at all.
        // Example: with ids 101, 102 and 103, previousPeriod(103) is 102 and previousPeriod(101)
        // is 101.
        return index > 0 ? periodIds.get(index - 1) : periodId;
    }

    /** 下一期间；没有下一期间时返回 0（不再新增） */
    private long nextPeriod(long periodId) {
        int index = periodIds.indexOf(periodId);
        // Also returns 0 when the id is not in the loaded list.
        return index >= 0 && index + 1 < periodIds.size() ? periodIds.get(index + 1) : 0L;
    }

    protected static boolean isZero(BigDecimal value) {
        // null counts as zero, matching how add skips null amounts.
        return value == null || value.signum() == 0;
    }

    /**
     * 启用期间没有该维度的余额记录时才可不生成（全为零的初始余额）
     */
    protected boolean isDelete(InitBalInfo initBalInfo, long periodId) {
        // Looks for any balance row with this exact dimension set in the given period; the table
        // name comes from the subclass.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select top 1 fid from " + getTableName() + " where forgid = ?", initBalInfo.getOrg());
        sqlBuilder.append(" and fbooktypeid = ?", initBalInfo.getBookType());
        sqlBuilder.append(" and faccountid = ?", initBalInfo.getAccount());
        sqlBuilder.append(" and fassgrpid = ?", initBalInfo.getAssgrp());
        sqlBuilder.append(" and fcurrencyid = ?", initBalInfo.getCurrency());
        sqlBuilder.append(" and fmeasureunitid = ?", initBalInfo.getMeasureunit());
        sqlBuilder.append(" and fperiodid = ?", periodId);
        List<Long> comassist = initBalInfo.getComassist();
        // One condition per common assist value, with columns numbered from 1 in list order.
        for (int i = 1; i <= comassist.size(); i++) {
            sqlBuilder.append(" and fcomassist" + i + "id = ?", comassist.get(i - 1));
        }
        try (DataSet ds = DB.queryDataSet("queryInitBal", DBRoute.of("gl"), sqlBuilder)) {
            // true when no row exists.
            return !ds.hasNext();
        }
    }

    /**
     * 查询本批初始余额涉及的已有余额记录（按维度、期间排序）
     */
    protected abstract DataSet getBalData(BatchInitInfo batchInitInfo, DynamicObject book);

    /**
     * 由初始余额生成期间区间 [startPeriodId, endPeriodId] 的余额记录；无需生成时返回 null
     */
    protected abstract DynamicObject newBalance(InitBalInfo initBalInfo, Long startPeriodId, Long endPeriodId);

    /**
     * Must build a key equal to the batch map key for the same dimensions, or update does not
     * match the row.
     */
    protected abstract InitBalKey getKey(Row balance, long orgId, long bookTypeId);

    /**
     * Physical table queried by isDelete.
     */
    protected abstract String getTableName();

    /**
     * Entity type used by update to load the rows it changes.
     */
    protected abstract String getEntityName();
}
