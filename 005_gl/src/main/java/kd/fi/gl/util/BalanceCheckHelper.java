/*
 * Checks the general-ledger account balance and cash flow balance tables, and can rebuild their
 * cumulative columns. Books come from getAllBooks or getBizBook. getAcctBalErrData and
 * getCfBalErrData take each book's lock, read that book's balance rows sorted by dimension key and
 * then period, and test each key's chain of rows against its initial data and against the row
 * before it. A failing key is either collected or passed to fixAcctBal / fixCfBal, which recompute
 * every row for that key. Keys are hyphen-joined ids made by buildAcctKey / buildCfKey and split
 * back by position, so the field order in a builder and in its fix method must stay in step. Other
 * methods compare period totals with posted vouchers, check start-period balances against initial
 * balances, and read the highest period stored per book.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.balcal.BalanceData;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;

/**
 * 余额检查辅助类.
 * <p>
 * 支持科目余额表、现金流量表的检查与修复
 * </p>
 */

public class BalanceCheckHelper {

	// 修复科目余额表时查询的字段
    private static final String FIELD = String.join(",",
            "id","period","endperiod",
            // 期初
            "beginqty","beginfor","beginlocal",
            // 本期发生额
            "debitqty","debitfor","debitlocal","creditqty","creditfor","creditlocal",
            // 本年累计
            "yeardebitqty","yeardebitfor","yeardebitlocal","yearcreditqty","yearcreditfor","yearcreditlocal",
           // 期末
            "endqty","endfor","endlocal");

    /**
     * Used by printLog for slow check runs and by checkBeginBal when it fails.
     */
    private static final Log logger = LogFactory.getLog(BalanceCheckHelper.class);

    /**
     * 根据组织查询业务单元的账簿
     * @param forg 账簿组织
     * @return 账簿集合
     */
    public static DynamicObjectCollection getAllBooks(QFilter forg) {
        // Only account books flagged as business units are returned. A non-null forg is joined
        // with and, so it can only narrow the set. The selected fields include org, bookstype,
        // startperiod, cashinitperiod and isendinit, which the check methods read from each book.
        QFilter fisbizunit = new QFilter("isbizunit","=","1");
        if (forg != null) {
            fisbizunit = fisbizunit.and(forg);
        }
        DynamicObjectCollection col = QueryServiceHelper.query("gl_accountbook", "id,org,startperiod,curperiod,cashinitperiod,bookstype,isendinit,accounttable,basecurrency", new QFilter[]{fisbizunit});
        return col;
    }

    /**
     * 查询业务核算体系
     * @param orgIds 组织
     * @return 账簿
     */
    public static DynamicObjectCollection getBizBook(Set<Long> orgIds) {

        DynamicObjectCollection col = null;
        // Every org that has a gl_book_version row is loaded, with no filter, so that its books
        // can be left out below.
        DynamicObjectCollection verorg = QueryServiceHelper.query("gl_book_version","org",null,null);
        Set<Long> verOrgIds = new HashSet<>(verorg.size());
        verorg.forEach(x -> verOrgIds.add(x.getLong("org")));

        if (orgIds != null && !orgIds.isEmpty()) {
            // This removes the versioned orgs from the caller's own set, so the caller sees the
            // change. Example: orgIds {1,2,3} with versioned {2} queries org in {1,3} and leaves
            // the caller's set as {1,3}.
            orgIds.removeAll(verOrgIds);
            QFilter forg = new QFilter("org","in", orgIds);
            col = getAllBooks(forg);
        } else {
            // With no orgs given, all business-unit books are returned when nothing is versioned;
            // otherwise the versioned orgs are excluded with not in.
            if (verOrgIds.isEmpty()) {
                col = getAllBooks(null);
            } else {
                QFilter forg = new QFilter("org","not in", verOrgIds);
                col = getAllBooks(forg);
            }
        }

        return col;
    }

    /**
     * Builds the account key
     * org-booktype-account-comassist1-comassist2-assgrp-currency-measureunit, for example
     * 10-20-30-0-0-0-1-0. Rows from gl_initbalance and gl_balance both go through here, so
     * initData.get(key) matches them. fixAcctBal reads the parts back by index 0 to 7.
     */
    private static  String buildAcctKey(Row row) {
        return row.getLong("org") + "-"
                + row.getLong("booktype") + "-"
                + row.getLong("account") + "-"
                + row.getLong("comassist1") + "-"
                + row.getLong("comassist2") + "-"
                + row.getLong("assgrp") + "-"
                + row.getLong("currency") + "-"
                + row.getLong("measureunit");
    }

    /**
     * The cash flow key puts comassist1 and comassist2 before cfitem
     * (org-booktype-comassist1-comassist2-cfitem-assgrp-currency). This order differs from the
     * account key, and fixCfBal depends on it when it reads indexes 2 to 6.
     */
    private static String buildCfKey(Row row) {
        return row.getLong("org") + "-"
                + row.getLong("booktype") + "-"
                + row.getLong("comassist1") + "-"
                + row.getLong("comassist2") + "-"
                + row.getLong("cfitem") + "-"
                + row.getLong("assgrp") + "-"
                + row.getLong("currency");
    }

    /**
     * Takes three parameters, org, book type and period, and returns the raw balance rows that
     * queryBal groups.
     */
    private static String BAL="SELECT b.forgid,b.fbooktypeid,b.fperiodid,b.faccountid,b.FASSGRPID,b.fcurrencyid,b.fmeasureunitid,b.FDEBITLOCAL,b.fcreditlocal FROM t_gl_balance b where b.forgid=? and b.fbooktypeid=? and b.fperiodid=?";
    /**
     * Takes five parameters: org, book type and period for the voucher header, then org and period
     * again for the entry. Only vouchers in status B or C count. The entry account is mapped to
     * its master id through t_bd_account so it can join to the balance account column.
     */
    private static String VCH="SELECT v.forgid,v.fbooktypeid,v.fperiodid,av.fmasterid FACCOUNTID, ve.FASSGRPID, ve.FCURRENCYID,ve.fmeasureunitid,ve.FLOCALDEBIT,ve.FLOCALCREDIT FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid inner join t_bd_account av on av.fid=ve.faccountid WHERE v.FBILLSTATUS IN ('B','C')  and v.forgid= ? and v.fbooktypeid= ? and v.fperiodid=? and ve.forgid= ? and ve.fperiodid=?";

    /**
     * 科目余额表和凭证数据核对(按期间（月）).标准凭证的发生额(记账的凭证)，与科目余额表的[本期发生]额比对
     * t_gl_balance 和 t_gl_voucher t_gl_voucherentry
     * @param orgId 组织id
     * @param btId 核算账簿
     * @param startperiod 起始期间
     * @param endperiodid 结束期间
     * @return 不一致的余额记录查询语句
     */
    public static List<String> checkBalPeriod(long orgId,long btId,long startperiod,long endperiodid) {
        // Both period bounds are inclusive, and the ids are sorted ascending, so each period
        // between start and end is checked in turn.
        QFilter fb = new QFilter("id",">=",startperiod);
        QFilter fe = new QFilter("id","<=",endperiodid);
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period","id",new QFilter[]{fb,fe},"id");
        List<String> err = new ArrayList<>(100);
        for (DynamicObject period: periods) {
            // Each period's joined data set is closed before the next period is queried.
            try (DataSet ds = queryBal(orgId, btId, period.getLong("id"))) {
                for (Row row: ds) {
                    BigDecimal bDebit   = row.getBigDecimal("fdebitlocal");
                    BigDecimal bCredit  = row.getBigDecimal("fcreditlocal");
                    BigDecimal vDebit   = row.getBigDecimal("flocaldebit");
                    BigDecimal vCredit  = row.getBigDecimal("flocalcredit");
                    // The voucher columns are null when no voucher sum matched the balance key in
                    // the left join. A row fails if the balance has a non-zero debit or credit
                    // with no voucher side, or if the two sides differ. Example: balance debit 100
                    // with voucher debit 90 fails. Balance debit 0 with no voucher passes. Voucher
                    // totals that have no balance row are never seen, because the join starts from
                    // the balance.
                    if (   (bDebit.compareTo(BigDecimal.ZERO) != 0) && vDebit == null
                            || ((bCredit.compareTo(BigDecimal.ZERO) != 0) && vCredit == null)
                            || (vDebit != null && bDebit.compareTo(vDebit) != 0)
                            || (vCredit != null && bCredit.compareTo(vCredit) != 0) ) {
                        // Each failure is recorded as a runnable select statement. Currency and
                        // measure unit are not in it, so one statement can cover several grouped
                        // rows.
                        String key = String.format("select * from t_gl_balance where fperiodid=%s and forgid=%s " +
                                        "and fbooktypeid=%s and faccountid=%s and fassgrpid=%s;",
                                row.getLong("fperiodid") ,row.getLong("forgid") ,row.getLong("fbooktypeid") ,row.getLong("faccountid") ,row.getLong("fassgrpid"));
                        err.add(key);
                    }
                }
            }
        }
        return err;
    }

    /**
     * Returns balance sums left-joined with voucher sums on seven dimensions. The caller owns the
     * result and must close it.
     */
    private static DataSet queryBal(long orgId,long btId,long periodId) {
        // 余额
        DataSet bal = DB.queryDataSet("kd.fi.gl.common.BalanceCheckTask", DBRoute.of("gl"),
                BAL, new Object[]{orgId, btId, periodId});
        // Both sides are grouped on the same seven columns first, so each key appears once per
        // side before the join.
        bal = bal.groupBy(new String[]{"forgid","fbooktypeid","fperiodid","faccountid","fassgrpid","fcurrencyid","fmeasureunitid"})
                .sum("fdebitlocal","fdebitlocal")
                .sum("fcreditlocal","fcreditlocal")
                .finish();
        // 凭证
        DataSet vch = DB.queryDataSet("kd.fi.gl.common.BalanceCheckTask", DBRoute.of("gl"),
                VCH, new Object[]{orgId,btId,periodId,orgId,periodId});
        vch = vch.groupBy(new String[]{"forgid","fbooktypeid","fperiodid","faccountid","fassgrpid","fcurrencyid","fmeasureunitid"})
                .sum("flocaldebit","flocaldebit")
                .sum("flocalcredit","flocalcredit")
                .finish();
        // The left fields come from the balance, and flocaldebit / flocalcredit come from the
        // voucher side. The voucher fields are null where no voucher row matched.
        bal = bal.leftJoin(vch)
                .on("forgid", "forgid")
                .on("fbooktypeid", "fbooktypeid")
                .on("fperiodid", "fperiodid")
                .on("faccountid", "faccountid")
                .on("fassgrpid", "fassgrpid")
                .on("fcurrencyid", "fcurrencyid")
                .on("fmeasureunitid", "fmeasureunitid")
                .select(new String[]{"forgid", "fbooktypeid", "faccountid", "fassgrpid", "fcurrencyid", "fmeasureunitid","fdebitlocal","fcreditlocal", "fperiodid"},new String[]{"flocaldebit","flocalcredit"})
                .finish();

        return bal;
    }

    /**
     * 从科目初始化获取数据
     * @param forg 账簿组织查询条件
     * @param fbt 核算账簿查询条件
     * @return 账户总键值对
     */
    private static Map<String, Map<String,BigDecimal>> getBalInitData(QFilter forg,QFilter fbt) {
        // k-v: 组织-核算账簿-会计科目-核算维度1-核算维度2-核算组-币种id-计量单位 ：期初，借方累计，贷方累计
        Map<String, Map<String,BigDecimal>> map = new HashMap<>(100);
        // Initial balances are keyed with buildAcctKey, so they line up with gl_balance rows of
        // the same dimensions.
        DataSet ds = QueryServiceHelper.queryDataSet("", "gl_initbalance",
                "comassist1,comassist2,account.masterid account,currency,assgrp,measureunit,org,booktype,begindebitlocal,begindebitfor,begindebitqty,begincreditlocal,begincreditfor,begincreditqty,yeardebitlocal,yeardebitfor," +
                "yeardebitqty,yearcreditlocal,yearcreditfor,yearcreditqty",
                new QFilter[]{fbt, forg}, null);
        try {
            for (Row row : ds) {
                String key = buildAcctKey(row);
                Map<String, BigDecimal> rowBal = new HashMap<>(10);
                // Opening values are stored as net debit minus credit. Example: begin debit 500
                // and begin credit 200 give beginlocal 300.
                rowBal.put("beginlocal", row.getBigDecimal("begindebitlocal").subtract(row.getBigDecimal("begincreditlocal")));
                rowBal.put("beginfor", row.getBigDecimal("begindebitfor").subtract(row.getBigDecimal("begincreditfor")));
                rowBal.put("beginqty", row.getBigDecimal("begindebitqty").subtract(row.getBigDecimal("begincreditqty")));

                rowBal.put("yeardebitlocal", row.getBigDecimal("yeardebitlocal"));
                rowBal.put("yearcreditlocal", row.getBigDecimal("yearcreditlocal"));

                rowBal.put("yeardebitqty", row.getBigDecimal("yeardebitqty"));
                rowBal.put("yearcreditqty", row.getBigDecimal("yearcreditqty"));

                rowBal.put("yeardebitfor", row.getBigDecimal("yeardebitfor"));
                rowBal.put("yearcreditfor", row.getBigDecimal("yearcreditfor"));

                // A later row with the same key replaces the earlier one rather than being added
                // to it.
                map.put(key, rowBal);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return map;
    }

    /**
     * 从现金流量初始化获取数据
     * @param forg 账簿组织查询条件
     * @param fbt 核算账簿查询条件
     * @return 组装好的结构 map，键值对 key: 组织-核算账簿-辅助核算1-辅助核算2-现金流量项目-核算组id-币种id  value: 年初余额
     */
    private static Map<String,BigDecimal> getCFInitData(QFilter forg,QFilter fbt) {
        Map<String, BigDecimal> map = new HashMap<>(100);
        // The cash flow item is read as its master id, so the key matches gl_cashflow rows built
        // by buildCfKey.
        DataSet ds = QueryServiceHelper.queryDataSet("","gl_initcashflow","comassist1,comassist2,cfitem.masterid cfitem,assgrp,currency,org,booktype,yearamount",
                new QFilter[]{fbt, forg}, null);
        try {
            for (Row row : ds) {
                String key = buildCfKey(row);
                // Only the year-opening amount is kept per key. A repeated key keeps the last
                // value read.
                map.put(key, row.getBigDecimal("yearamount"));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return map;
    }

    /**
     * 科目余额表数据核对
     * @param books 账簿集合
     * @param isFix 是否进行修复
     * @return 出错的日志集合
     */
    public static List<String> getAcctBalErrData(DynamicObjectCollection books,boolean isFix) {
        // The whole book loop runs inside printLog, so a check-only run that takes longer than a
        // minute gets its result logged.
        List<String> result = printLog(() -> {
            // Only the local-currency amounts are read here. The checks compare local values,
            // while fixAcctBal rewrites quantity, original-currency and local columns.
            String sel = "org,booktype,comassist1,comassist2,period,endperiod,accounttable,account,assgrp,currency,measureunit,beginfor,beginlocal,debitfor,debitlocal,creditfor,creditlocal,yeardebitfor,yeardebitlocal" +
                    ",yearcreditfor,yearcreditlocal,endfor,endlocal";
            // Sorting by every key field and then by period puts each key's rows together in
            // period order, which the key-change logic below depends on.
            String orderBy = "org,booktype,comassist1,comassist2,account,assgrp,currency,measureunit,period";

            List<String> err = new ArrayList<>(100);
            for (DynamicObject obj : books) {
                long orgId = obj.getLong("org");
                long btId = obj.getLong("bookstype");
                // The BalanceCal lock is taken for each org and book pair, and the checking work
                // runs as the callback.
                LockKey lockKey = LockKey.BalanceCal;
                // The callback fills err or fixes rows for a single book. The obj, orgId and btId
                // it captures are those of the current loop pass.
                boolean getLock = Lock.tryLock(orgId, btId, lockKey, () -> {

                    QFilter forg = new QFilter("org","=",orgId);
                    QFilter fbt = new QFilter("booktype","=",btId);
                    long startperiod = obj.getLong("startperiod");
                    // isEndInit controls whether a start-period row is checked against initial
                    // data at all, when initial data exists for the key.
                    boolean isEndInit = obj.getBoolean("isendinit");

                    //初始化数据key: org-booktype-account-comassist1-comassist2-assgrp-currency-measureunit,value:期初(本位币、原币、数量),本年借方累计,本年贷方累计
                    Map<String, Map<String,BigDecimal>> initData = getBalInitData(forg, fbt);
                    // The rows are filtered to one org and book and sorted in memory. The set is
                    // closed when the callback leaves.
                    try (DataSet ds = QueryServiceHelper.queryDataSet("checkallbal","gl_balance", sel, new QFilter[]{forg, fbt}, null).orderBy(orderBy.split(","))) {
                        String key = "";
                        String lastKey = "";
                        // check marks that the current key has already been reported or fixed, so
                        // its later rows are skipped and each key is handled at most once in a
                        // pass.
                        boolean check = false;
                        BigDecimal endLocal = BigDecimal.ZERO;
                        BigDecimal yearDL = BigDecimal.ZERO;
                        BigDecimal yearCL = BigDecimal.ZERO;
                        //上一条记录的期间、结束期间
                        long prePid = 0L;
                        long preEndPid = 0L;
                        for (Row row : ds) {
                            key = buildAcctKey(row);
                            long period = row.getLong("period");
                            if (!key.equals(lastKey)) {
                                // On reaching a new key, the previous key is reported in check
                                // mode unless its last row ended at GLUtil.MAX_PERIOD, meaning
                                // each chain must end with an open-ended row. Fix mode does not
                                // report or repair this case.
                                if (!StringUtils.isEmpty(lastKey) && !isFix && preEndPid != GLUtil.MAX_PERIOD.longValue()) {
                                    err.add(lastKey);
                                }
                                check = false;
                                lastKey = key;

                                // A key whose first row is not the book's start period must open
                                // at zero. Its period debit and credit must also equal its year
                                // totals. Example: debit 50 with yeardebit 50 passes, while
                                // yeardebit 80 fails.
                                if (period != startperiod) {
                                    // 期初
                                    if (row.getBigDecimal("beginlocal").compareTo(BigDecimal.ZERO) != 0
                                            || row.getBigDecimal("creditlocal").compareTo(row.getBigDecimal("yearcreditlocal")) != 0
                                            || row.getBigDecimal("debitlocal").compareTo(row.getBigDecimal("yeardebitlocal")) != 0) {
                                        check = true;
                                        dealAcctBal(err, key, isFix, startperiod, null);
                                        continue;
                                    }

                                } else {
                                    // 期初 = 期初
                                    Map<String, BigDecimal> re = initData.get(key);
                                    // With no initial balance for a key in the start period, the
                                    // same zero-opening rule applies as for a key that starts
                                    // later.
                                    if (re == null) {
                                        if (row.getBigDecimal("beginlocal").compareTo(BigDecimal.ZERO) != 0
                                                || row.getBigDecimal("creditlocal").compareTo(row.getBigDecimal("yearcreditlocal")) != 0
                                                || row.getBigDecimal("debitlocal").compareTo(row.getBigDecimal("yeardebitlocal")) != 0) {
                                            check = true;
                                            dealAcctBal(err, key, isFix, startperiod, null);
                                            continue;
                                        }
                                    } else {
                                        // When initial data exists but the book's initialization
                                        // is not finished, nothing is checked and the row simply
                                        // seeds the running values.
                                        if (isEndInit) {
                                            BigDecimal beginlocal = re.get("beginlocal");
                                            BigDecimal yd = re.get("yeardebitlocal");
                                            BigDecimal yc = re.get("yearcreditlocal");
                                            // The opening must equal the initial beginlocal, and
                                            // the year totals must equal the period amount plus
                                            // the initial year total. Example: init yeardebit 300
                                            // with period debit 50 requires yeardebitlocal 350.
                                            if (row.getBigDecimal("beginlocal").compareTo(beginlocal) != 0
                                                    || row.getBigDecimal("debitlocal").add(yd).compareTo(row.getBigDecimal("yeardebitlocal")) != 0
                                                    || row.getBigDecimal("creditlocal").add(yc).compareTo(row.getBigDecimal("yearcreditlocal")) != 0
                                            ) {
                                                check = true;
                                                dealAcctBal(err, key, isFix, startperiod, re);
                                                continue;
                                            }
                                        }
                                    }
                                }

                            } else {
                                lastKey = key;
                                // After a failure, the rest of the key's rows are skipped.
                                // preEndPid is still moved forward, so the open-ended test at the
                                // next key change uses this key's last row.
                                if (check) {
                                    preEndPid = row.getLong("endperiod");
                                    continue;
                                }

                                // Each later row must open at the previous row's endlocal. Its
                                // period must also equal the previous row's endperiod, so a gap or
                                // overlap in the chain fails.
                                if (row.getBigDecimal("beginlocal").compareTo(endLocal) != 0 || period != preEndPid) {
                                    dealAcctBal(err, key, isFix, startperiod, null);
                                    check = true;
                                    preEndPid = row.getLong("endperiod");
                                    continue;
                                }
                                // Two period ids are treated as the same year when they have the
                                // same quotient by 10000. Example: 1230005 and 1230012 both give
                                // 123, so year totals must grow by the period amount.
                                if (prePid / 10000 == period / 10000) {
                                    if (row.getBigDecimal("debitlocal").add(yearDL).compareTo(row.getBigDecimal("yeardebitlocal")) != 0
                                            || row.getBigDecimal("creditlocal").add(yearCL).compareTo(row.getBigDecimal("yearcreditlocal")) != 0) {

                                        dealAcctBal(err, key, isFix, startperiod, null);
                                        check = true;
                                        preEndPid = row.getLong("endperiod");
                                        continue;
                                    }
                                } else {
                                    // In a new year, the year totals must restart at this period's
                                    // own debit and credit.
                                    if (row.getBigDecimal("debitlocal").compareTo(row.getBigDecimal("yeardebitlocal")) != 0
                                            || row.getBigDecimal("creditlocal").compareTo(row.getBigDecimal("yearcreditlocal")) != 0) {
                                        dealAcctBal(err, key, isFix, startperiod, null);
                                        check = true;
                                        preEndPid = row.getLong("endperiod");
                                        continue;
                                    }
                                }

                            }
                            // A row that passes becomes the base for the next row: its year
                            // totals, closing balance, endperiod and period.
                            yearDL = row.getBigDecimal("yeardebitlocal");
                            yearCL = row.getBigDecimal("yearcreditlocal");
                            endLocal = row.getBigDecimal("endlocal");
                            preEndPid = row.getLong("endperiod");
                            prePid = row.getLong("period");
                            lastKey = key;
                            
                        }
                        // preEndPid is non-zero only if at least one row was read, so an empty
                        // book adds nothing. Otherwise the last key gets the same open-ended test
                        // as at each key change.
                        if (!isFix && (preEndPid != 0L && preEndPid != GLUtil.MAX_PERIOD.longValue())) {
                            err.add(lastKey);
                        }
                    }
                });

                // When tryLock returns false, a text naming the lock key, org and book is added to
                // the list in place of that book's results.
                if(!getLock) {
                    err.add(String.format("acquire lock fi/gl/%s/%s-%s fail-", lockKey, orgId, btId));
                }
            }

            return err;
        }, isFix);
        return result;
    }

    /**
     * Runs the check and returns its list. In check mode a run longer than 60000 ms logs up to 101
     * entries. Because the logging sits in finally, it also runs when func throws, and then it
     * logs the initial empty list.
     */
    private static List<String> printLog(Supplier<List<String>> func, boolean isFix) {
        long time = System.currentTimeMillis();
        List<String> err = new ArrayList<>(1);
        try {
            err = func.get();
        } finally {
            // Fix runs never log, whatever their duration.
            if (!isFix) {
                long cost = System.currentTimeMillis() - time;

                if (cost > 60000) {
                    logger.info("check result:" + transfer(err));
                }
            }
        }

        return err;
    }

    /**
     * Joins entries with a trailing comma after each one. The counter test stops after the 101st
     * entry, so a list of 150 gives 101 entries.
     */
    private static String transfer(List<String> list){
        StringBuilder sb = new StringBuilder();

        int i = 0;
        for(Object obj : list){
            sb.append(obj.toString()).append(",");
            if (++i > 100) {
                break;
            }
        }

        return sb.toString();
    }

    /**
     * In fix mode the key is repaired at once. Otherwise it is recorded. initData is non-null only
     * on the path where a finished-initialization start row disagrees with its initial balance.
     */
    private static void dealAcctBal(List<String> err, String key, boolean isFix, long startperiod, Map<String, BigDecimal> initData) {
        if (isFix) {
            fixAcctBal(key, initData, startperiod);
        } else {
            err.add(key);
        }
    }

    /**
     * Rebuilds the opening, year-to-date and closing columns of every gl_balance row for one key.
     * Period debit and credit are taken as given.
     */
    private static void fixAcctBal(String key,Map<String, BigDecimal> initData,long startperiod) {
        String[] keys = key.split("-");
        QFilter[] filter = new QFilter[8];
        filter[0] = new QFilter("org", "=", Long.parseLong(keys[0]));
        filter[1] = new QFilter("booktype", "=", Long.parseLong(keys[1]));
        filter[2] = new QFilter("account", "=", Long.parseLong(keys[2]));
        filter[3] = new QFilter("comassist1", "=", Long.parseLong(keys[3]));
        filter[4] = new QFilter("comassist2", "=", Long.parseLong(keys[4]));
        filter[5] = new QFilter("assgrp", "=", Long.parseLong(keys[5]));
        filter[6] = new QFilter("currency", "=", Long.parseLong(keys[6]));
        filter[7] = new QFilter("measureunit", "=", Long.parseLong(keys[7]));

        // Rows come back in endperiod order and carry all quantity, original-currency and local
        // columns from FIELD.
        try (DataSet balSet = QueryServiceHelper.queryDataSet("fixAcctBal","gl_balance",  FIELD, filter, "endperiod")) {
            BigDecimal endfor = BigDecimal.ZERO;
            BigDecimal endqty = BigDecimal.ZERO;
            BigDecimal endlocal = BigDecimal.ZERO;
            BigDecimal ydq = BigDecimal.ZERO;
            BigDecimal ydf = BigDecimal.ZERO;
            BigDecimal ydl = BigDecimal.ZERO;
            BigDecimal ycq = BigDecimal.ZERO;
            BigDecimal ycf = BigDecimal.ZERO;
            BigDecimal ycl = BigDecimal.ZERO;
            boolean isFirst = true;
            String updateSql = "update t_gl_balance set fbeginqty=?,fbeginfor=?,fbeginlocal=?,fyeardebitqty=?,fyeardebitfor=?,fyeardebitlocal=?,fyearcreditqty=?," +
                    "fyearcreditfor=?,fyearcreditlocal=?,fendqty=?,fendfor=?,fendlocal=? where fid=?";
            List<Object[]> params = new ArrayList<>(100);
            // lastPeriodId is not used for the first row. After that it holds the previous row's
            // period for the year test.
            long lastPeriodId = startperiod;
            for (Row row : balSet) {
                Object[] param = new Object[13];
                long periodId = row.getLong("period");
                // The first row sets where the accumulation starts. Its opening stays zero unless
                // it is the start period and initData is given.
                if (isFirst) {
                    isFirst = false;
                    if (periodId == startperiod) {
                        if (initData != null) {
                            endfor = initData.get("beginfor");
                            endqty = initData.get("beginqty");
                            endlocal = initData.get("beginlocal");

                            // The initial year totals are added to the first period's amounts.
                            // Example: init yeardebitlocal 300 with debitlocal 50 gives ydl 350.
                            ydq = row.getBigDecimal("debitqty").add(initData.get("yeardebitqty"));
                            ydf = row.getBigDecimal("debitfor").add(initData.get("yeardebitfor"));
                            ydl = row.getBigDecimal("debitlocal").add(initData.get("yeardebitlocal"));

                            ycq = row.getBigDecimal("creditqty").add(initData.get("yearcreditqty"));
                            ycf = row.getBigDecimal("creditfor").add(initData.get("yearcreditfor"));
                            ycl = row.getBigDecimal("creditlocal").add(initData.get("yearcreditlocal"));
                        } else {
                            ydq =  row.getBigDecimal("debitqty");
                            ydf =  row.getBigDecimal("debitfor");
                            ydl =  row.getBigDecimal("debitlocal");

                            ycq =  row.getBigDecimal("creditqty");
                            ycf =  row.getBigDecimal("creditfor");
                            ycl =  row.getBigDecimal("creditlocal");
                        }
                    } else {
                        ydq =  row.getBigDecimal("debitqty");
                        ydf =  row.getBigDecimal("debitfor");
                        ydl =  row.getBigDecimal("debitlocal");

                        ycq =  row.getBigDecimal("creditqty");
                        ycf =  row.getBigDecimal("creditfor");
                        ycl =  row.getBigDecimal("creditlocal");
                    }
                } else {
                    // Same-year test based on GLUtil.YEAR_PERIOD_L. Within a year, the totals add
                    // each period's amounts. In a new year they reset to that period's amounts.
                    boolean isCurrYear = (periodId / GLUtil.YEAR_PERIOD_L.longValue()) == (lastPeriodId / GLUtil.YEAR_PERIOD_L.longValue());
                    if (isCurrYear) {
                        ydq = row.getBigDecimal("debitqty").add(ydq);
                        ydf = row.getBigDecimal("debitfor").add(ydf);
                        ydl = row.getBigDecimal("debitlocal").add(ydl);

                        ycq = row.getBigDecimal("creditqty").add(ycq);
                        ycf = row.getBigDecimal("creditfor").add(ycf);
                        ycl = row.getBigDecimal("creditlocal").add(ycl);
                    } else {
                        ydq =  row.getBigDecimal("debitqty");
                        ydf =  row.getBigDecimal("debitfor");
                        ydl =  row.getBigDecimal("debitlocal");

                        ycq =  row.getBigDecimal("creditqty");
                        ycf =  row.getBigDecimal("creditfor");
                        ycl =  row.getBigDecimal("creditlocal");
                    }
                }
                lastPeriodId = periodId;

                // The opening columns take the running closing balance before this row's amounts
                // are applied. This means each row opens where the previous one closed.
                param[0] = endqty;
                param[1] = endfor;
                param[2] = endlocal;

                param[3] = ydq;
                param[4] = ydf;
                param[5] = ydl;

                param[6] = ycq;
                param[7] = ycf;
                param[8] = ycl;

                // Closing equals opening plus debit minus credit. Example: opening 300, debit 50
                // and credit 20 give 330, which then becomes the next row's opening.
                endqty = endqty.add(row.getBigDecimal("debitqty")).subtract(row.getBigDecimal("creditqty"));
                endfor = endfor.add(row.getBigDecimal("debitfor")).subtract(row.getBigDecimal("creditfor"));
                endlocal = endlocal.add(row.getBigDecimal("debitlocal")).subtract(row.getBigDecimal("creditlocal"));

                param[9] = endqty;
                param[10] = endfor;
                param[11] = endlocal;
                // The thirteen values follow the placeholder order of updateSql, ending with the
                // row id for the where clause.
                param[12] = row.getLong("id");

                params.add(param);
            }

            // All rows of the key are written in a single batch. A key with no rows writes
            // nothing.
            if (!params.isEmpty()) {
                DB.executeBatch(DBRoute.of("gl"), updateSql, params);
            }
        }
    }

    /**
     * 现金流量表数据核对
     * @param books 账簿集合
     * @param isFix 是否进行修复
     * @return 有问题的集合
     */
    public static List<String> getCfBalErrData(DynamicObjectCollection books, boolean isFix) {
        // Same walk as the account check, applied to gl_cashflow. It checks only the year
        // cumulative amount and the period chain, not an opening balance.
        List<String> result = printLog(() -> {
            List<String> err = new ArrayList<>(100);
            String sel = "org,booktype,comassist1,comassist2,period,endperiod,cfitem,assgrp,currency,amount,yearamount";
            String orderBy = "org,booktype,comassist1,comassist2,cfitem,assgrp,currency,period";

            for (DynamicObject obj : books) {
                long orgId = obj.getLong("org");
                long btId = obj.getLong("bookstype");
                LockKey lockKey = LockKey.CashflowCal;
                boolean getLock = Lock.tryLock(orgId, btId, lockKey, () -> {

                    // The cash flow start period is cashinitperiod, or startperiod when
                    // cashinitperiod is 0.
                    long startperiod = obj.getLong("cashinitperiod") == 0 ? obj.getLong("startperiod"): obj.getLong("cashinitperiod");
                    QFilter forg = new QFilter("org","=",orgId);
                    QFilter fbt = new QFilter("booktype","=",btId);
                    // Unlike the account check, rows before the cash flow start period are left
                    // out.
                    QFilter fperiod = new QFilter("period",">=",startperiod);
                    Map<String, BigDecimal> initData = getCFInitData(forg,fbt);

                    try (DataSet ds = QueryServiceHelper.queryDataSet("checkallbal","gl_cashflow", sel,
                            new QFilter[]{forg, fbt,fperiod}, null).orderBy(orderBy.split(","))) {
                        String key = "";
                        String lastKey = "";
                        boolean check = false;
                        // 本年累计
                        BigDecimal yearLocal = BigDecimal.ZERO;
                        long preEndPid = 0L;
                        long prePid = 0L;
                        for (Row row : ds) {
                            key = buildCfKey(row);

                            if (!key.equals(lastKey)) {
                                // A key that has already been seen is reported in check mode
                                // unless its last row ended at GLUtil.MAX_PERIOD.
                                if (!StringUtils.isEmpty(lastKey) && !isFix && preEndPid != GLUtil.MAX_PERIOD) {
                                    err.add(lastKey);
                                }

                                check = false;
                                long period = row.getLong("period");
                                lastKey = key;

                                // A key that starts after the start period must have yearamount
                                // equal to its own period amount.
                                if (period != startperiod) {
                                    // 期初
                                    if (row.getBigDecimal("amount").compareTo(row.getBigDecimal("yearamount")) != 0){
                                        check = true;
                                        dealCfbal(err, key, null, isFix, startperiod);
                                        continue;
                                    }

                                } else {
                                    // 期初= 期初
                                    BigDecimal re = initData.get(key);
                                    // With no initial cash flow amount for the key, the
                                    // start-period row must also have yearamount equal to amount.
                                    if (re == null) {
                                        if (row.getBigDecimal("amount").compareTo(row.getBigDecimal("yearamount")) != 0) {
                                            check = true;
                                            dealCfbal(err, key, null, isFix, startperiod);
                                            continue;
                                        }
                                    } else {
                                        // With initial data, yearamount must be the period amount
                                        // plus the initial year amount. Example: init 1000 and
                                        // amount 50 require 1050.
                                        if (row.getBigDecimal("amount").add(re).compareTo(row.getBigDecimal("yearamount")) != 0) {
                                            check = true;
                                            dealCfbal(err, key, re, isFix, startperiod);
                                            continue;
                                        }
                                    }
                                }

                                // The first row's values seed the running state here, since later
                                // rows update it in their own branch below.
                                yearLocal = row.getBigDecimal("yearamount");
                                preEndPid = row.getLong("endperiod");
                                prePid = row.getLong("period");
                            } else {

                                lastKey = key;
                                // After a failure, later rows of the key are only used to move
                                // preEndPid forward.
                                if (check) {
                                    preEndPid = row.getLong("endperiod");
                                    continue;
                                }

                                long period = row.getLong("period");
                                // A row must start at the previous row's endperiod. When it
                                // doesn't, the key fails, but the running values are still updated
                                // below.
                                if (period != preEndPid) {
                                    dealCfbal(err, key, null, isFix, startperiod);
                                    check = true;
                                } else if (prePid / 10000 == period / 10000) {
                                    if (row.getBigDecimal("amount").add(yearLocal).compareTo(row.getBigDecimal("yearamount")) != 0) {
                                        dealCfbal(err, key, null, isFix, startperiod);
                                        check = true;
                                    }
                                } else {
                                    if (row.getBigDecimal("amount").compareTo(row.getBigDecimal("yearamount")) != 0) {
                                        dealCfbal(err, key, null, isFix, startperiod);
                                        check = true;
                                    }
                                }

                                // Every later row, whether it passes or fails, becomes the base
                                // for the next row.
                                yearLocal = row.getBigDecimal("yearamount");
                                preEndPid = row.getLong("endperiod");
                                prePid = row.getLong("period");
                                lastKey = key;
                            }
                        }
                        // Final open-ended test for the last key. preEndPid stays 0 when the book
                        // returned no rows.
                        if (!isFix && (preEndPid != 0L && preEndPid != GLUtil.MAX_PERIOD)) {
                            err.add(lastKey);
                        }
                    }
                });

                if (!getLock) {
                    err.add(String.format("acquire lock fi/gl/%s/%s-%s fail-", lockKey, orgId, btId));
                }
            }

            return err;
        }, isFix);

        return result;
    }


    /**
     * Either repairs the cash flow key at once or records it, depending on isFix.
     */
    private static void dealCfbal(List<String> err, String key,BigDecimal initYearBal, boolean isFix,long startperiodid) {
        if (isFix) {
            fixCfBal(key,initYearBal, startperiodid);
        } else {
            err.add(key);
        }
    }
    /**
     * Recomputes only fyearamount for one cash flow key, from the start period onward, taking each
     * period's famount as given.
     */
    private static void fixCfBal(String key,BigDecimal initYearBal,long startperiod) {
        String[] keys = key.split("-");
        String updateSql = "update t_gl_cashflow set fyearamount=? where fid = ?";
        List<Object[]> params = new ArrayList<>(100);
        // The bind order is org, book, cfitem, assgrp, currency, start period, comassist1,
        // comassist2. This matches key indexes 0, 1, 4, 5, 6, then startperiod, then 2 and 3.
        String sql = "select fid,fperiodid,fendperiodid,famount,fyearamount from t_gl_cashflow where forgid=? and fbooktypeid=? and fcfitemid=? and fassgrpid=? and fcurrencyid=? and fperiodid>= ? and fcomassist1id=? and fcomassist2id=? order by fendperiodid";
        try (DataSet balSet = DB.queryDataSet("fixCfBal",DBRoute.of("gl"), sql,
                new Object[]{Long.parseLong(keys[0]), Long.parseLong(keys[1]),Long.parseLong(keys[4]), Long.parseLong(keys[5]),Long.parseLong(keys[6]), startperiod, Long.parseLong(keys[2]), Long.parseLong(keys[3])})) {
            boolean isFirst = true;
            BigDecimal yearamount = BigDecimal.ZERO;
            long lastPeriodid = startperiod;
            for (Row row : balSet) {
                long periodId = row.getLong("fperiodid");
                if (isFirst) {
                    isFirst = false;
                    // The initial year amount is added only when the first row found is the start
                    // period itself.
                    if (startperiod == periodId) {
                        if (initYearBal != null) {
                            yearamount = row.getBigDecimal("famount").add(initYearBal);
                        } else {
                            yearamount = row.getBigDecimal("famount") ;
                        }

                    } else {
                        yearamount = row.getBigDecimal("famount") ;
                    }

                } else {
                    // Within one GLUtil.YEAR_PERIOD_L year, amounts are added up; a new year
                    // restarts at the period amount. Example: init 1000, then amounts 50 and 30
                    // give 1050 and 1080, and a next-year row of 20 gives 20.
                    boolean isCurrYear = (periodId / GLUtil.YEAR_PERIOD_L.longValue()) == (lastPeriodid / GLUtil.YEAR_PERIOD_L.longValue());
                    if (isCurrYear) {
                        yearamount = row.getBigDecimal("famount").add(yearamount);
                    } else {
                        yearamount = row.getBigDecimal("famount") ;
                    }
                }

                // Each row's new year amount is paired with its fid for the batch update.
                params.add(new Object[]{yearamount,row.getLong("fid")});
                lastPeriodid = periodId;
            }

            if (!params.isEmpty()) {
                DB.executeBatch(DBRoute.of("gl"), updateSql, params);
            }

        }
    }

    /**
     * 查询状态不为A的凭证中的最大期间
     * @param orgId 组织id
     * @param btId 账簿id
     * @param curPid 当前期间id
     * @return 最大期间id
     */
    public static Long getMaxVchPeriodId(long orgId, long btId, long curPid) {
        // Voucher status A is excluded. curPid is not read. max() over no rows still returns one
        // row, so the null branch is not reached that way. The NULL read by getLong gives 0.
        return DB.query(DBRoute.of("gl"),
                "select max(fperiodid) endperiod from t_gl_voucher where forgid=? and fbooktypeid=? and fbillstatus!='A'",
                new Object[]{orgId, btId},
                resultSet -> {
                    if (resultSet.next()) {
                        return resultSet.getLong("endperiod");
                    } else {
                        return null;
                    }
                });
    }

    /**
     * 查询科目余额表中的最大期间
     * @param orgId 组织id
     * @param btId 账簿id
     * @param curPid 当前期间id，无结果时返回
     * @return 最大期间id
     */
    public static Long getMaxBalPeriodId(long orgId, long btId, long curPid) {
        // Same lookup on t_gl_balance, except curPid is returned when the book has no balance
        // rows.
        return DB.query(DBRoute.of("gl"),
                "select max(fperiodid) endperiod from t_gl_balance where forgid=? and fbooktypeid=?",
                new Object[]{orgId, btId},
                resultSet -> {
                    // max() gives one row holding NULL when there are no balances: curPid then.
                    if (resultSet.next()) {
                        long endperiod = resultSet.getLong("endperiod");
                        return resultSet.wasNull() ? curPid : endperiod;
                    } else {
                        return curPid;
                    }
                });
    }

    /**
     * Same as getMaxBalPeriodId but reads t_gl_cashflow. It returns curPid when the book has no
     * cash flow rows in any period.
     */
    public static Long getMaxCFPeriodId(long orgId, long btId, long curPid) {
        return DB.query(DBRoute.of("gl"),
                "select max(fperiodid) endperiod from t_gl_cashflow where forgid=? and fbooktypeid=?",
                new Object[]{orgId, btId},
                resultSet -> {
                    if (resultSet.next()) {
                        long endperiod = resultSet.getLong("endperiod");
                        return resultSet.wasNull() ? curPid : endperiod;
                    } else {
                        return curPid;
                    }
                });
    }

    /**
     * 现金流量核算项核对
     * 现金流量项目追踪
     * @param orgId 核算组织
     * @param btId 核算账簿
     * @param baseCurrencyId 本位币
     * @param periodId 记账期间
     * @return 出错集合
     */
    public static List<String> checkCfitemFlow(long orgId, long btId, long baseCurrencyId, long periodId) {
        List<String> err = new ArrayList<>(100);
        DBRoute route = DBRoute.of("gl");
        // Main cash flow amounts from posted vouchers, grouped by item master id and the main cash
        // flow assgrp.
        String mainSql = "SELECT v.forgid,v.fbooktypeid,v.fperiodid,cfi.fmasterid fcfitemid,ve.fmaincfassgrpid fassgrpid,ve.fmaincfamount famount " +
                " FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN t_gl_cashflowitem cfi ON cfi.fid=ve.fmaincfitemid " +
                " WHERE v.forgid = ? and v.fbooktypeid = ? and v.fperiodid=? and v.fbillstatus in ('B','C')";
        DataSet main = DB.queryDataSet("BalanceCheckTask", route,
                mainSql, new Object[]{orgId, btId, periodId})
                .groupBy(new String[]{"forgid", "fbooktypeid", "fperiodid", "fcfitemid", "fassgrpid"})
                .sum("famount").finish();
        // Supplementary amounts carry no assgrp and are given 0, so they can only join to cash
        // flow rows whose fassgrpid is 0.
        String suppSql = "SELECT v.forgid,v.fbooktypeid,v.fperiodid,cfi.fmasterid fcfitemid, 0 fassgrpid, ve.fsuppcfamount famount " +
                " FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN t_gl_cashflowitem cfi ON cfi.fid=ve.fsuppcfitemid " +
                " WHERE v.forgid = ? and v.fbooktypeid = ? and v.fperiodid=? and v.fbillstatus in ('B','C')";
        DataSet supp = DB.queryDataSet("BalanceCheckTask", route, suppSql,
                new Object[]{orgId, btId, periodId})
                .groupBy(new String[]{"forgid", "fbooktypeid", "fperiodid", "fcfitemid", "fassgrpid"})
                .sum("famount").finish();

        DataSet cashProfit = null;
        Long cashProfitId = getCashProfit(orgId);
        // getCashProfit returns 0 when the org has no profit-flagged item, and then this source is
        // skipped.
        if (cashProfitId != 0) {
            // The item id is written into the select list as a literal, so every row is attributed
            // to the profit item. Only account type '4' and voucher source types other than '1'
            // count.
            String profit = "SELECT v.forgid,v.fbooktypeid,v.fperiodid," + cashProfitId + " fcfitemid, 0 fassgrpid, ve.flocalcredit, ve.flocaldebit " +
                    " FROM t_gl_voucher v INNER JOIN t_gl_voucherentry ve ON v.fid = ve.fid INNER JOIN t_bd_account ba ON ba.fid=ve.faccountid  " +
                    " INNER JOIN t_bd_accounttype bat ON bat.fid=ba.faccounttypeid  " +
                    " WHERE v.forgid = ? and v.fbooktypeid = ? and v.fperiodid=? and v.fbillstatus in ('B','C') AND v.fsourcetype <> '1' AND bat.faccounttype = '4'";
            cashProfit = DB.queryDataSet("BalanceCheckTask", route, profit,
                    new Object[]{orgId, btId, periodId})
                    .groupBy(new String[]{"forgid", "fbooktypeid", "fperiodid", "fcfitemid", "fassgrpid"})
                    .sum("flocalcredit - flocaldebit", "famount").finish();
        }

        // The voucher-side sources are combined before comparing. The optional profit rows are
        // added only when that item exists.
        DataSet all = main.union(supp);
        if (cashProfit != null) {
            all = all.union(cashProfit);
        }

        // Cash flow table amounts summed per item and assgrp for the period, to be compared with
        // the voucher totals.
        String caslBal = "SELECT b.forgid,b.fbooktypeid,b.fassgrpid, b.fcfitemid,b.fperiodid, sum(b.famount) bamt FROM t_gl_cashflow b " +
                "where b.forgid =? and b.fbooktypeid=? and b.fperiodid=? group by b.forgid,b.fbooktypeid,b.fperiodid,b.fcfitemid,b.fassgrpid";
        DataSet cashBalSet = DB.queryDataSet("kd.fi.gl.common.BalanceCheckTask", route, caslBal, new Object[]{orgId, btId, periodId});
        // This is an inner join, so a key that appears on only one side is not reported.
        DataSet ds = all.join(cashBalSet).on("forgid", "forgid")
                .on("fbooktypeid", "fbooktypeid")
                .on("fperiodid", "fperiodid")
                .on("fcfitemid", "fcfitemid")
                .on("fassgrpid", "fassgrpid")
                .select(new String[]{"forgid", "fbooktypeid", "fcfitemid", "fassgrpid", "fperiodid", "bamt"}, new String[]{"famount"})
                .finish();
        // The remaining rows are keys where the stored cash flow sum differs from the
        // voucher-derived amount.
        ds = ds.filter("bamt <> famount");

        for (Row row : ds) {
            // Errors are reported as org-booktype-cfitem-assgrp-period.
            err.add(String.join("-", row.getString("forgid"), row.getString("fbooktypeid"), row.getString("fcfitemid"),
                    row.getString("fassgrpid"), row.getString("fperiodid")));
        }

        return err;
    }

    /**
     * Finds the org's cash flow item flagged isprefit through the base-data filter and a cached
     * single load. It returns its master id, or 0 when there is none.
     */
    private static Long getCashProfit(long orgId) {
        QFilter fid = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem",orgId);
        QFilter cashProfitQf = new QFilter("isprefit","=","1");
        DynamicObject cashProfitDb = BusinessDataServiceHelper.loadSingleFromCache("gl_cashflowitem", new QFilter[]{fid, cashProfitQf});
        if (cashProfitDb != null) {
            return cashProfitDb.getLong("masterid");
        }

        return 0L;
    }


    /**
     * 检查期初数据
     * @param books 账簿
     * @return 出错集合
     */
    public static List<String> checkBeginBal(DynamicObjectCollection books) {
        // Compares each finished-initialization book's start-period rows in t_gl_acctbalance with
        // the summed initial balances.
        List<String> err = new ArrayList<>(100);
        try {
            for (DynamicObject book : books) {
                boolean isendinit = book.getBoolean("isendinit");
                // Books whose initialization is not finished are skipped.
                if (isendinit) {
                    long startPeriod = book.getLong("startperiod");
                    long org = book.getLong("org");
                    long bt = book.getLong("bookstype");
                    QFilter forg = new QFilter("org", "=", org);
                    QFilter fbt = new QFilter("booktype", "=", bt);
                    Map<String, BalanceData> initData = getInitData(forg, fbt);
                    SqlBuilder builder = new SqlBuilder();
                    // The key left out org, book and assgrp, because the query is for a single
                    // book and getInitData sums across assgrp.
                    builder.append("select faccountid,fcurrencyid,fmeasureunitid,fcomassist1id,fcomassist2id,", new Object[0]);
                    builder.append("fbeginlocal,fbeginfor,fbeginqty,fdebitlocal,fdebitfor,fdebitqty,", new Object[0]);
                    builder.append("fcreditlocal,fcreditfor,fcreditqty,fyeardebitlocal,fyeardebitfor,fyeardebitqty,", new Object[0]);
                    builder.append("fyearcreditlocal,fyearcreditfor,fyearcreditqty from t_gl_acctbalance where forgid=?", new Object[]{org});
                    builder.append(" and fbooktypeid=?", new Object[]{bt});
                    builder.append(" and fperiodid=?", new Object[]{startPeriod});
                    try (DataSet set = DB.queryDataSet("acctbal", DBRoute.of("gl"), builder)) {
                        for (Row row : set) {
                            // Same key shape as getInitData:
                            // account-currency-measureunit-comassist1-comassist2.
                            String key = String.join("-", row.getString("faccountid"), row.getString("fcurrencyid"),
                                    row.getString("fmeasureunitid"), row.getString("fcomassist1id"),
                                    row.getString("fcomassist2id"));

                            BalanceData data = initData.get(key);
                            // With no initial balance for the key, only a non-zero local opening
                            // is flagged.
                            if (data == null) {
                                if (row.getBigDecimal("fbeginlocal").compareTo(BigDecimal.ZERO) != 0) {
                                    err.add(key);
                                }
                                continue;
                            }

                            // Local and original-currency openings must match. Year totals minus
                            // this period's amounts must equal the initial year totals. Example:
                            // yeardebitlocal 500, debitlocal 200 and initial 300 match. Quantities
                            // are not compared.
                            if (!(row.getBigDecimal("fbeginlocal").compareTo(data.getBeginLocal()) == 0
                                    && row.getBigDecimal("fbeginfor").compareTo(data.getBeginFor()) == 0
                                    && row.getBigDecimal("fyeardebitlocal").subtract(row.getBigDecimal("fdebitlocal"))
                                    .compareTo(data.getYearDebitLocal()) == 0
                                    && row.getBigDecimal("fyeardebitfor").subtract(row.getBigDecimal("fdebitfor")).compareTo(data.getYearDebitFor()) == 0
                                    && row.getBigDecimal("fyearcreditlocal").subtract(row.getBigDecimal("fcreditlocal")).compareTo(data.getYearCreditLocal()) == 0
                                    && row.getBigDecimal("fyearcreditfor").subtract(row.getBigDecimal("fcreditfor")).compareTo(data.getYearCreditFor())
                                    == 0)) {
                                err.add(key);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure ends the whole scan. The message is logged and the keys collected so far
            // are returned.
            logger.error("###### gl-acct-balance execute error!" + e.getMessage());
        }
        return err;
    }

    /**
     * Sums initial balances per account-currency-measureunit-comassist1-comassist2. Rows that
     * differ only in assgrp, org or book (within the filters) are added together.
     */
    public static Map<String, BalanceData> getInitData(QFilter forg, QFilter fbt) {
        Map<String, BalanceData> initBalance = new HashMap<>();
        DataSet ds = QueryServiceHelper.queryDataSet("","gl_initbalance",
                "comassist1,comassist2,account.masterid account,currency,assgrp,measureunit,begindebitlocal,begindebitfor,begindebitqty,begincreditlocal,begincreditfor,begincreditqty,yeardebitlocal,yeardebitfor," +
                        "yeardebitqty,yearcreditlocal,yearcreditfor,yearcreditqty",
                new QFilter[]{fbt, forg}, null);
        try {
            for (Row row : ds) {
                // The account is read as its master id, matching faccountid in the start-period
                // query of checkBeginBal.
                String key = String.join("-", row.getString("account"), row.getString("currency"), row.getString("measureunit"), row.getString("comassist1"), row.getString("comassist2"));
                BalanceData data = initBalance.get(key);
                // The first row of a key fills a new BalanceData with net openings (debit minus
                // credit) and its year totals.
                if (data == null) {
                    data = new BalanceData(0L);
                    data.setBeginLocal(row.getBigDecimal("begindebitlocal").subtract(row.getBigDecimal("begincreditlocal")));
                    data.setBeginFor(row.getBigDecimal("begindebitfor").subtract(row.getBigDecimal("begincreditfor")));
                    data.setBeginQty(row.getBigDecimal("begindebitqty").subtract(row.getBigDecimal("begincreditqty")));

                    data.setYearDebitLocal(row.getBigDecimal("yeardebitlocal"));
                    data.setYearDebitFor(row.getBigDecimal("yeardebitfor"));
                    data.setYearDebitQty(row.getBigDecimal("yeardebitqty"));

                    data.setYearCreditLocal(row.getBigDecimal("yearcreditlocal"));
                    data.setYearCreditFor(row.getBigDecimal("yearcreditfor"));
                    data.setYearCreditQty(row.getBigDecimal("yearcreditqty"));
                    initBalance.put(key, data);
                } else {
                    // Later rows of the same key add their net openings and year totals onto the
                    // stored values. Example: nets of 100 and -40 give beginLocal 60.
                    data.setBeginLocal(data.getBeginLocal().add(row.getBigDecimal("begindebitlocal").subtract(row.getBigDecimal("begincreditlocal"))));
                    data.setBeginFor(data.getBeginFor().add(row.getBigDecimal("begindebitfor").subtract(row.getBigDecimal("begincreditfor"))));
                    data.setBeginQty(data.getBeginQty().add(row.getBigDecimal("begindebitqty").subtract(row.getBigDecimal("begincreditqty"))));

                    data.setYearDebitLocal(data.getYearDebitLocal().add(row.getBigDecimal("yeardebitlocal")));
                    data.setYearDebitFor(data.getYearDebitFor().add(row.getBigDecimal("yeardebitfor")));
                    data.setYearDebitQty(data.getYearDebitQty().add(row.getBigDecimal("yeardebitqty")));

                    data.setYearCreditLocal(data.getYearCreditLocal().add(row.getBigDecimal("yearcreditlocal")));
                    data.setYearCreditFor(data.getYearCreditFor().add(row.getBigDecimal("yearcreditfor")));
                    data.setYearCreditQty(data.getYearCreditQty().add(row.getBigDecimal("yearcreditqty")));
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        return initBalance;
    }
}
