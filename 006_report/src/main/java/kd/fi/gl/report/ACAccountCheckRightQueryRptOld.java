/*
 * Builds the detail pane of an account check report for one selected row of assist values. The
 * pane holds opening balance rows, voucher entry rows, per-period total rows and year-to-date
 * rows, each with a running balance. query either returns an empty voucher-shaped dataset or calls
 * querySubsiDiaryRight, which first runs preInit to fill the instance state that the helpers read:
 * the narrowed filterInfo, the base currency, the period list and the assist field names in
 * assTypeSel. Balances come from BalanceQueryExecutor through query(QueryParam...),
 * previous-period reclassification vouchers come from getPrePeriodReClassVch, and voucher entries
 * are read from gl_voucher with filters from filterVoucher. createBeginBalance and setGroupData
 * then assemble and sort the rows and compute running sums with PreRowValue expressions keyed on
 * currency and assist fields.
 */
package kd.fi.gl.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.enums.OrmJoinType;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.model.Context;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.FlexUtils;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.model.schema.VoucherTypeSchema;
import kd.fi.gl.report.subsidiary.AssistBalanceQuery;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * Each instance keeps per-request state (filterInfo, currLocal, assTypeSel, currencyid, qpRpt)
 * that preInit and filterVoucher fill in; the helper methods read those fields rather than taking
 * them as parameters, so querySubsiDiaryRight fixes the order in which they may run.
 */
public class ACAccountCheckRightQueryRptOld {
    /**
     * Keys read from FilterInfo: the period keys hold period ids, the date-range keys hold the
     * dates compared with the voucher bookeddate, and booktype holds the book type id used in
     * voucher and balance filters.
     */
    private final static String startPeriod = "startperiod";
    private final static String endPeriod = "endperiod";
    private final static String account = "account";
    private final static String billStatus = "billstatus";
    private static final String assistDb = "gl_assist_bd";
    private static final String acctKey = "bd_accountview";
    private static final String startDate = "daterange_startdate";
    private static final String endDate = "daterange_enddate";
    private static final String bookeddate = "bookeddate";
    private static final String booktype = "booktype";


    /**
     * Base currency id of the account book, set in preInit. isBaseCur uses it as a constant column
     * value, and it fills the basecurrency column of every output row.
     */
    private long currLocal = 0L;
    private boolean isExport = false;
    /**
     * Property names of the flex (assist) filter items, appended by preInit in filter order.
     * addAssType puts them in front of select lists, and they take part in every grouping, join
     * and PreRowValue comparison, so their order decides the column order and the sort order.
     */
    private List<String> assTypeSel = new ArrayList<String>();
    /**
     * Currencies of the gl_acccurrent records gathered by filterVoucher when noverificationvch is
     * set. Because this is an instance field, currencies collected by one filterVoucher call are
     * still present in the next call on the same instance.
     */
    private Set<Object> currencyid = new HashSet<>();
    private ReportQueryParam param;
    private Object obj;

    private Context context;
    private String accountNameField = "name";
    /**
     * Filter produced by preInit from the request filter, with its flex items set to the selected
     * row's values. Most helpers read this field, while querySubsiDiaryRight and queryVoucher work
     * on the request FilterInfo they are given.
     */
    private FilterInfo filterInfo =null;
    /**
     * Periods from start to end period of the period type, loaded in preInit and joined onto
     * voucher rows by addPeriodField.
     */
    private DataSet queryPeriod;
    /**
     * Maximum number of voucher rows shown, read from a bill parameter with 100000 as the default.
     * queryVoucher fetches one row more than this so it can tell whether the limit was passed.
     */
    public final int voucherDisplayLimit = BillParamUtil.getIntegerValue("83bfebc8000017ac",
            "fi.gl.report.acaccountcheck.voucherlimit",
            100000);
    /**
     * Voucher count found by the last queryVoucher call, taken before any truncation to
     * voucherDisplayLimit.
     */
    private int detailSize;
    /**
     * Created lazily on the first querySubsiDiaryRight call from the request filter. It supplies
     * the common-assist filters for voucher and balance queries, so filterVoucher,
     * getPrePeriodReClassVch and query(QueryParam...) need it to be set first.
     */
    private MulOrgQPRpt qpRpt;

    private static final Log logger = LogFactory.getLog(ACAccountCheckRightQueryRptOld.class);

    public ACAccountCheckRightQueryRptOld(ReportQueryParam param, Object obj, Context context) {
        this.param = param;
        this.obj = obj;
        this.context = context;
    }

    /**
     * With no selected row, returns the result of a gl_voucher query filtered on id 0, selecting
     * only id, so the caller still gets a dataset; otherwise it builds the full detail. Any
     * exception is logged and rethrown as KDBizException with the text from GLUtil.printError.
     */
    public DataSet query() {
        try {
            if (obj == null) {
                QFilter filter = new QFilter("id", "=", Long.valueOf(0L));
                return BusinessLimitService.voucherQueryWithTimeOut(() -> QueryServiceHelper.queryDataSet(getClass() + ".query", "gl_voucher", "id", new QFilter[] { filter }, null));
            } else {
                return querySubsiDiaryRight(param, obj);
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new KDBizException(GLUtil.printError(e));
        }
    }

    /**
     * Builds the detail in steps timed by PerformanceWatch: balances merged with reclassification
     * vouchers, vouchers in the date range, year-to-date amounts before the start period, voucher
     * movement between the previous period end and the start date, then the checkbox filters, the
     * opening rows and finally setGroupData.
     */
    private DataSet querySubsiDiaryRight(ReportQueryParam param, Object obj) {
        if (qpRpt == null) {
            qpRpt = new MulOrgQPRpt(param.getFilter(), "gl_rpt_acaccountcheck");
        }
        PerformanceWatch watch = new PerformanceWatch(ACAccountCheckRightQueryRptOld.class,
                "ACAccountCheckRightQueryRpt_querySubsiDiaryRight", false);
        watch.start("preInit");
        // This local shadows the field: it is the unmodified request filter. preInit on the next
        // line sets the field filterInfo, which the helpers called below read instead.
        FilterInfo filterInfo = param.getFilter();
        // Must run before every helper below, since they depend on filterInfo, currLocal,
        // queryPeriod and assTypeSel being set here.
        preInit(param, obj);

        // begin 查询数据
        Collection<AssistFilterEntry> assistFilterEntries = FlexUtils.buildAssistFilterInfo(filterInfo, obj);
        // FORCE_INNER joins the assist filter entries into gl_balance, so only balance rows whose
        // assist values satisfy the filter come back. The same build is repeated for gl_voucher
        // further down.
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_balance", assistFilterEntries,
                OrmJoinType.FORCE_INNER, true);
        Tuple2<DataSet, DataSet> balanceAndAsistDS = queryBalanceAndAssist(flexDynamicOrmVO);
        // t1 holds the balance rows. t2 holds one row per distinct assist group and its assist
        // values, with assgrpid renamed hg.
        DataSet balanceData = balanceAndAsistDS.t1;
        // 获取上期结转凭证数据并处理字段
        DataSet reClassVchDs = getPrePeriodReClassVch(assistFilterEntries);
        // Reclassification rows are projected to the balance column list so the union lines up
        // column by column. A copy is taken because reClassVchDs is unioned again into
        // beginYearBal later.
        balanceData = balanceData
                .union(reClassVchDs.copy().select(DataSetHelper.getDataSetCols(balanceData).toArray(new String[0])));

        DataSet assTypeData = balanceAndAsistDS.t2;
        watch.stop();

        // Collects the assist group id of every balance row, duplicates kept, so that
        // SubsiDiaryHelper.getBalance only reads year-to-date balances for those groups.
        List<Long> assIds = collectHgIdSet(balanceData);

        watch.start("queryVoucher_data");
        FlexDynamicOrmVO vchFlexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_voucher", assistFilterEntries,
                OrmJoinType.FORCE_INNER, true);
        // Runs the range query under the voucher query timeout and sets detailSize as a side
        // effect.
        DataSet queryVoucher = BusinessLimitService
                .voucherQueryWithTimeOut(() -> queryVoucher(filterInfo, vchFlexDynamicOrmVO));
        watch.stop();

        // 如果查询科目有余额，但是凭证无数据，显示期初
        if (queryVoucher.copy().isEmpty()) {
            // beginlocal is summed over all balance rows, reclassification rows included; the sum
            // is tested only when the voucher query is empty.
            BigDecimal beginlocal = BigDecimal.ZERO;
            Iterator<Row> iterator = balanceData.copy().iterator();
            while (iterator.hasNext()) {
                Row next = iterator.next();
                beginlocal = beginlocal.add(next.getBigDecimal("beginlocal"));
            }
            // The opening amounts are netted across every currency and assist group. For example,
            // rows of 100 and -100 add up to 0, and the report is then empty even though each row
            // has a balance.
            if (beginlocal.compareTo(BigDecimal.ZERO) == 0) {
                return DataSetHelper.createEmptyDataSet();
            }
        }

        // getPreviousPeriod may return null. In that case preYear stays 0 and the pre-start
        // voucher filter below gets no lower date bound.
        DynamicObject prePeriod = GLUtil.getPreviousPeriod(filterInfo.getLong(startPeriod));
        int preYear = 0;
        if (prePeriod != null) {
            preYear = prePeriod.getInt("periodyear");
        }
        watch.start("queryBalanceAndAssist");
        // 起始期之前的本年累计 = 本年累计 - 起始期发生额
        String beginYearBalSel = "account.number accountnumber,account.dc dc,currency currencycolumn,measureunit,"
                + "yeardebitfor yeardebitfor, yearcreditfor yearcreditfor, "
                + "yeardebitlocal, yearcreditlocal, yeardebitqty, yearcreditqty, debitfor,"
                + "debitlocal,debitqty,creditfor,creditlocal,creditqty, assgrp assgrpid";
        // Balance of the start period alone, for the assist groups in assIds.
        DataSet beginYearBal = SubsiDiaryHelper.getBalance(filterInfo, beginYearBalSel, assIds,
                filterInfo.getLong(startPeriod), filterInfo.getLong(startPeriod));
        // Reclassification rows are added before the subtraction below, so their reversed year and
        // period amounts take part in it.
        beginYearBal = beginYearBal.union(
                reClassVchDs.select(DataSetHelper.getDataSetCols(beginYearBal).toArray(new String[0])));
        // The year amount minus the start-period amount gives the year-to-date before the start
        // period. For example, yeardebitlocal 500 and debitlocal 120 give 380.
        beginYearBal = beginYearBal.select(
                "accountnumber,dc,currencycolumn,measureunit,yeardebitfor-debitfor yeardebitfor, yearcreditfor-creditfor yearcreditfor, yeardebitlocal-debitlocal yeardebitlocal,yearcreditlocal-creditlocal yearcreditlocal, yeardebitqty-debitqty yeardebitqty, yearcreditqty-creditqty yearcreditqty, assgrpid");

        List<String> beginYearBalCols = GLUtil.getDataSetCols(beginYearBal);

        // 按币种选项转换币别列
        beginYearBalCols.remove("currencycolumn");
        beginYearBalCols.add(isBaseCur(currLocal, "currencycolumn", filterInfo));

        beginYearBal = beginYearBal.select(beginYearBalCols.toArray(new String[0]));

        watch.stop();

        // 上期期末日至起始日期之前的凭证
        Date startD = filterInfo.getDate(startDate);
        Date endD = null;
        if (prePeriod != null) {
            endD = prePeriod.getDate("enddate");
        }
        // Selects vouchers booked before the start date and, when a previous period exists, on or
        // after its end date. filterVoucher also limits them to the start-to-end period ids, so
        // this is movement inside the report periods that falls before the start date.
        QFilter fperiod = new QFilter(bookeddate, "<", startD);
        if (endD != null) {
            fperiod.and(new QFilter(bookeddate, ">=", endD));
        }

        watch.start("voucherData");

        List<QFilter> filterVoucher = filterVoucher(filterInfo, fperiod);
        String select = "entries.debitori debitfor,entries.creditori creditfor,entries.debitlocal debitlocal,entries.creditlocal creditlocal, entries.assgrp assgrpid, entries.currency currency, "
                + String.join(",", vchFlexDynamicOrmVO.getSelectFields());
        // The flex filters for gl_voucher are added to the shared voucher filters, matching the
        // assist restriction used for the range query.
        filterVoucher.addAll(vchFlexDynamicOrmVO.getFilters());

        ORM voucherOrm = ORM.create();
        voucherOrm.setDataEntityType("gl_voucher", vchFlexDynamicOrmVO.getMainEntityType());

        String finalSelect = select;
        DataSet voucherData = BusinessLimitService.voucherQueryWithTimeOut(
                () -> voucherOrm.queryDataSet(ACAccountCheckRightQueryRptOld.class.getName(), "gl_voucher", finalSelect,
                        filterVoucher.toArray(new QFilter[0]), null, -1));

        // The currency is rebuilt through isBaseCur so it matches the currencycolumn of the
        // opening rows when they are joined in createBeginBalance.
        select = "debitfor, creditfor, debitlocal, creditlocal, assgrpid, " + isBaseCur(currLocal, "currency", filterInfo) + " , "
                + String.join(",", assTypeSel);
        voucherData = voucherData.select(select);

        List<String> orderBy = new ArrayList<>(6);
        orderBy.add("currency");
        assTypeSel.forEach(s -> orderBy.add(s));
        // Grouping by currency and by each assist field sums the movement per combination. The
        // select that follows turns it into net amounts: for example, debitlocal 80 and
        // creditlocal 30 give vchendlocal 50.
        voucherData = voucherData.groupBy(orderBy.toArray(new String[0])).sum("debitlocal").sum("creditlocal")
                .sum("debitfor").sum("creditfor").finish();
        String voucherDataSel = "debitlocal - creditlocal vchendlocal, debitfor - creditfor vchendfor, currency, "
                + String.join(",", assTypeSel);
        voucherData = voucherData.select(voucherDataSel);

        // periodyear is set to the previous period's year (0 when there is none). setGroupData
        // compares it with the year on the year-to-date rows when it chains their sums.
        beginYearBal = beginYearBal.addField(preYear + "", "periodyear");

        watch.stop();

        // 数据过滤
        List<DataSet> listDataSet = checkBoxFilter(filterInfo, queryVoucher, balanceData, beginYearBal);
        queryVoucher = listDataSet.get(0);
        balanceData = listDataSet.get(1);
        beginYearBal = listDataSet.get(2);

        // beginlocal is renamed endlocal here. From this point the balance's endlocal holds the
        // amount at the start of the range, which createBeginBalance uses as the opening balance.
        String balanceSelect = isBaseCur(currLocal, "currencycolumn", filterInfo) + ", accountnumber, measureunit, debitfor, creditfor, debitlocal, "
                + "creditlocal, endfor, beginlocal endlocal, endqty, assgrpid, "
                + String.join(",", assTypeSel);
        balanceData = balanceData.select(balanceSelect);


        //期间表
        DataSet periods = queryPeriod(filterInfo);

        watch.start("joinassTypeFields");
        List<String> assTypeFields = ReportUtils.getSetField(assTypeData);
        // hg is removed from the list so the join output keeps beginYearBal's own assgrpid plus
        // the assist value columns of the matching group.
        assTypeFields.remove("hg");
        // The RIGHT join keeps every year-to-date row even when its assist group is missing from
        // assTypeData; such rows get null assist values.
        beginYearBal = assTypeData.copy().join(beginYearBal, JoinType.RIGHT).on("hg", "assgrpid")
                .select(assTypeFields.toArray(new String[0]),
                        ReportUtils.getSetField(beginYearBal).toArray(new String[0]))

                .finish();
        watch.stop();
        watch.start("createBeginBalance");

        DataSet begin = createBeginBalance(balanceData, queryVoucher, voucherData, assTypeFields);
        watch.stop();

        // begin is null when neither balance rows nor voucher rows remain after filtering. The
        // balance dataset is then returned without the grouping step.
        if (begin == null) {
            return balanceData;
        }

        watch.start("setGroupData");
        DataSet result = setGroupData(queryVoucher, currLocal, begin, beginYearBal, periods);
        // Every output row gets the org id from the filter as flexorgid.
        result = result.addField(String.valueOf(filterInfo.getLong("org")),
                "flexorgid");
        watch.stop();
        String show = watch.show();
        logger.info("=====ACAccountCheckRightQueryRpt_querySubsiDiaryRight_show:{}=====", show);
        return result;
    }


    /**
     * Reads voucher entries booked between the start and end dates. It adds the voucher type,
     * period and account columns, caps the rows at voucherDisplayLimit, and projects them into the
     * report's voucher row layout with rowtype 2.
     */
    private DataSet queryVoucher(FilterInfo filterInfo, FlexDynamicOrmVO flexDynamicOrmVO) {
        Date startD = filterInfo.getDate(startDate);
        Date endD = filterInfo.getDate(endDate);
        QFilter fperiod = new QFilter(bookeddate, ">=", startD).and(new QFilter(bookeddate, "<=", endD));
        // 凭证上的过滤条件
        List<QFilter> acctFilters = filterVoucher(filterInfo, fperiod);
        boolean isBasecurrency = false;
        // Only the literal value basecurrency switches to the entry org and period sort; a null or
        // any other currency value sorts by currency and period.
        if (filterInfo.getString("currency") != null) {
            String currencyVal = filterInfo.getString("currency");
            if ("basecurrency".equals(currencyVal)) {
                isBasecurrency = true;
            }
        }
        String orderBys = isBasecurrency ? "entries.eorg, entries.eperiod" : "entries.currency,period";

        String voucherSel = "id voucherid,entries.id fentryid,bookeddate datefield,period,entries.currency currencycolumn,entries.localrate localrate,entries.measureunit measureunit,entries.entrydc entrydc,bizdate, vouchertype, billno,entries.edescription desc,entries.debitori debitfor,entries.creditori creditfor,entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.quantity quantity, entries.assgrp assgrpid, entries.account accountid ,"
                + "entries.id entryid ,"
                + "entries.comassist1 comassist1id, entries.comassist2 comassist2id";
        voucherSel = voucherSel + " , " + String.join(",", flexDynamicOrmVO.getSelectFields());
        acctFilters.addAll(flexDynamicOrmVO.getFilters());

        ORM orm = ORM.create();
        orm.setDataEntityType("gl_voucher", flexDynamicOrmVO.getMainEntityType());
        // Fetching voucherDisplayLimit + 1 rows lets the count below go past the limit when more
        // rows exist. With the default of 100000, getting 100001 rows means truncation.
        DataSet queryVoucher = orm.queryDataSet(
                ACAccountCheckRightQueryRptOld.class.getName(), "gl_voucher",
                voucherSel, acctFilters.toArray(new QFilter[0]), orderBys, voucherDisplayLimit + 1);
        // 匹配凭证字
        queryVoucher = addVchTypeField(queryVoucher);
        queryVoucher = addPeriodField(queryVoucher);
        queryVoucher = addAccountFields(queryVoucher);

        // Counts the voucherid column on a copy so queryVoucher can still be read afterwards, and
        // stores the count as detailSize before any truncation.
        int voucherCount = queryVoucher.copy().count("voucherid", false);
        setDetailSize(voucherCount);
        // When over the limit, the serialized voucher filters and the currency mode are registered
        // in the context, and only the first voucherDisplayLimit rows are kept.
        if (voucherCount > voucherDisplayLimit) {
            context.registerContext("voucherfilter", SerializationUtils.serializeToBase64(acctFilters));
            context.registerContext("isbasecurrency", isBasecurrency);
            queryVoucher = queryVoucher.limit(0, voucherDisplayLimit);
        }

        // The assist columns kept in the projection are the prop names of the flex items of the
        // FilterInfo passed in.
        List<String> assTypeFields = filterInfo.getFlexFilterItems().stream().map(v -> v.getPropName())
                .collect(Collectors.toList());
        // Quantity is split by side: a nonzero debitlocal copies quantity into debitqty and a
        // nonzero creditlocal copies it into creditqty, and a zero side gets 0.0. vouchernumber is
        // typename and billno joined with a space. The end columns start at 0.0 and are filled
        // later by setGroupData.
        String vchSelect = isBaseCur(currLocal, "currencycolumn", filterInfo) + " ,measureunit ," + currLocal + " basecurrency, enddate, periodyear ,"
                + "dc ,voucherid ,accountnumber ,period, datefield, bizdate, typename+' '+billno vouchernumber, desc,"
                + "debitfor, creditfor, 0.0 endfor, debitlocal, creditlocal, 0.0 endlocal, "
                + "case when debitlocal!=0 then quantity else 0.0 end as debitqty, "
                + "case when creditlocal!=0 then quantity else 0.0 end as creditqty, "
                + "0.0 endqty, assgrpid, entryid, comassist1id, comassist2id, " + String.join(",", assTypeFields);
        // rowtype 2 marks voucher rows. setGroupData sorts on it and its running balance treats
        // types 1 and 2 differently from types 3 and 4.
        queryVoucher = queryVoucher.select(vchSelect).addField("2", "rowtype");

        // A null checkstatus column keeps this layout equal to uinitvField, so the unions in
        // setGroupData line up.
        queryVoucher = queryVoucher.addNullField("checkstatus");
        return queryVoucher;
    }

    /**
     * 生成期初余额行：有余额时按余额（及凭证）汇总，否则按凭证汇总；
     * 再叠加上期期末至起始日期之前的凭证发生额。
     */
    private DataSet createBeginBalance(DataSet balanceData, DataSet queryVoucher, DataSet voucherData,
                                       List<String> assTypeFields) {
        // Stays null when both balanceData and queryVoucher are empty, which querySubsiDiaryRight
        // treats as having no detail to build.
        DataSet begin = null;
        // Projects voucher rows into the opening-row shape with zero movement, dc '0' and the
        // voucher's own endlocal, which queryVoucher sets to 0.0.
        String[] fileds = new String[] { "currencycolumn", currLocal + " basecurrency", "null enddate",
                "null periodyear", "'0' dc", "0L voucherid", "null period", "null datefield", "null bizdate",
                "null vouchernumber", String.format(ResManager.loadKDString("'期初余额'%s", "ACAccountCheckRightQueryRpt_0", "fi-gl-report", new Object[0]), "desc"),
                "0.0 debitfor", "0.0 creditfor", "0.0 endfor", "0.0 debitlocal", "0.0 creditlocal", "endlocal",
                "0.0 debitqty", "0.0 creditqty", "0.0 endqty" };
        String[] resulSel = addAssType(fileds);
        // Projects balance rows and keeps endfor, endlocal and endqty. dc comes from the sign of
        // endlocal: '1' when positive, '-1' when negative, '0' when zero.
        String[] unionFiled = new String[] { "currencycolumn", currLocal + " basecurrency", "null enddate",
                "null periodyear",
                "case when endlocal>0 then '1' when endlocal<0 then '-1' else '0' end as dc", "0L voucherid",
                "null period", "null datefield", "null bizdate", "null vouchernumber", String
                .format(ResManager.loadKDString("'期初余额'%s", "ACAccountCheckRightQueryRpt_0", "fi-gl-report", new Object[0]), "desc"),
                "0.0 debitfor", "0.0 creditfor", "endfor", "0.0 debitlocal", "0.0 creditlocal", "endlocal",
                "0.0 debitqty", "0.0 creditqty", "endqty" };
        String[] unionSel = addAssType(unionFiled);
        // 余额有数据
        if (balanceData.copy().count("accountnumber", false) > 0) {
            // 凭证也有数据时，合并后汇总
            if (queryVoucher.copy().count("accountnumber", false) > 0) {
                // Voucher rows carry endlocal 0, so they add nothing to the sums, but every
                // currency and assist combination with vouchers still gets an opening row. For
                // example, a currency with a balance of 200 and vouchers gives 200, and a currency
                // with vouchers only gives 0.
                begin = queryVoucher.copy().select(resulSel);
                begin = begin.union(balanceData.copy().select(unionSel));
                // Groups on the assist fields plus currencycolumn and sums only the three end
                // columns; unionSel then restores the full opening-row layout with rowtype 1.
                begin = begin.groupBy(addAssType(new String[] { "currencycolumn" })).sum("endfor").sum("endlocal")
                        .sum("endqty").finish().select(unionSel).addField("1", "rowtype");
            } else {
                begin = balanceData.copy().groupBy(addAssType(new String[] { "currencycolumn" })).sum("endfor")
                        .sum("endlocal").sum("endqty").finish().select(unionSel).addField("1", "rowtype");
            }
        } else if (queryVoucher.copy().count("accountnumber", false) > 0) {
            // 没有期初，那么期初按凭证数据；
            begin = queryVoucher.copy().groupBy(addAssType(new String[] { "currencycolumn" })).finish()
                    .select(resulSel).addField("1", "rowtype");
        }

        // Adds the pre-start-date voucher movement to each opening row. For example, an opening
        // endlocal of 100 with vchendlocal -150 becomes -50, and dc is recomputed as '-1'.
        if (voucherData.hasNext() && begin != null) {
            // 期初加上起始日期之前的凭证发生额
            unionFiled = new String[] { "currencycolumn", currLocal + " basecurrency", "null enddate", "null periodyear",
                    "0L voucherid", "null period", "null datefield", "null bizdate", "null vouchernumber", String
                    .format(ResManager.loadKDString("'期初余额'%s", "ACAccountCheckRightQueryRpt_0", "fi-gl-report", new Object[0]), "desc"),
                    "0.0 debitfor", "0.0 creditfor", "endfor + vchendfor endfor",
                    "0.0 debitlocal", "0.0 creditlocal", "endlocal + vchendlocal as end", "endlocal + vchendlocal as endlocal",
                    "0.0 debitqty", "0.0 creditqty", "endqty" };
            unionSel = addAssType(unionFiled);
            // The LEFT join keeps every opening row. The match uses every assist field by name and
            // the currency, whose column is called currencycolumn on the left and currency on the
            // right.
            JoinDataSet joinDataSet = begin.join(voucherData, JoinType.LEFT);
            for (String assType : assTypeFields) {
                joinDataSet = joinDataSet.on(assType, assType);
            }
            joinDataSet.on("currencycolumn", "currency");
            begin = joinDataSet.select(unionSel).finish().addField("1", "rowtype").addField(
                    "case when endlocal>0 then '1' when endlocal<0 then '-1' else '0' end ", "dc");
        }
        if (begin != null) {
            // A null entryid makes the opening rows carry the same entry column as the voucher
            // rows.
            begin = begin.addNullField("entryid");
        }

        return begin;
    }

    /**
     * Returns period rows whose id lies between the start and end period ids and whose period type
     * matches the filter, ordered by end date.
     */
    private DataSet queryPeriod(FilterInfo filterInfo) {
        QFilter filter1 = new QFilter("id", ">=", filterInfo.getLong(startPeriod));
        QFilter filter2 = new QFilter("id", "<=", filterInfo.getLong(endPeriod));
        QFilter filter3 = new QFilter("periodtype", "=", filterInfo.getLong("periodtype"));
        DataSet periods = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_period",
                "id period, enddate, periodyear", new QFilter[] { filter1, filter2, filter3 }, "enddate");
        return periods;
    }

    /**
     * Applies the quantity, no-occurrence and zero-balance options in that order, so a later step
     * sees the columns and rows left by an earlier one.
     */
    private List<DataSet> checkBoxFilter(FilterInfo filterInfo, DataSet queryVoucher, DataSet balanceData,
                                         DataSet beginYearBal) {
        // step2 数量字段过滤
        if (!filterInfo.getBoolean("showqty")) {
            // Without quantity display, every measureunit is forced to 0, so the groupings and
            // joins on measureunit below and in later steps treat all units as one.
            String vchSelect = "currencycolumn, 0L measureunit, basecurrency, enddate, periodyear, "
                    + "dc, voucherid, accountnumber, period, datefield, bizdate, vouchernumber, desc,"
                    + " debitfor, creditfor, endfor, debitlocal, creditlocal, endlocal, debitqty, creditqty,"
                    + " endqty, rowtype, assgrpid, entryid, checkstatus, " + String.join(",", assTypeSel)
                    + " , comassist1id ,comassist2id";
            String beginYearSel = "accountnumber, dc, currencycolumn, 0L measureunit, periodyear, "
                    + "yeardebitfor, yearcreditfor, yeardebitlocal, yearcreditlocal, yeardebitqty, yearcreditqty, assgrpid";
            String balanceDataSel = "accountnumber, currencycolumn, 0L measureunit, debitfor, creditfor, debitlocal, "
                    + "creditlocal, endfor, beginlocal, "
                    + "endlocal, endqty,assgrpid,"
                    + String.join(",", assTypeSel);
            queryVoucher = queryVoucher.select(vchSelect);
            beginYearBal = beginYearBal.select(beginYearSel);
            balanceData = balanceData.select(balanceDataSel);
        }

        // step3 仅显示有发生业务金额的核算项信息功能（无发生未平）
        if (filterInfo.getBoolean("noochide")) {
            // Keeps balance rows only for account, currency and unit keys that have at least one
            // voucher row; balances with no movement in the range disappear.
            List<String> groupFields = Arrays.asList("accountnumber", "currencycolumn", "measureunit");
            DataSet ochideSet = queryVoucher.copy().groupBy(groupFields.toArray(new String[0])).finish();
            List<String> fields = ReportUtils.getSetField(balanceData);
            balanceData = ochideSet.join(balanceData, JoinType.INNER).on("accountnumber", "accountnumber")
                    .on("currencycolumn", "currencycolumn").on("measureunit", "measureunit")
                    .select(fields.toArray(new String[0])).finish();
        }

        // step4 余额为零不显示
        if (filterInfo.getBoolean("balancezerohide")) {

            // When units were collapsed, balances are first summed per account, currency and unit
            // so the zero test sees the merged total. For example, two unit rows of 50 and -50
            // become one row of 0 and are hidden.
            if (!filterInfo.getBoolean("showqty")) {
                balanceData = balanceData.groupBy(new String[] { "accountnumber", "currencycolumn", "measureunit" })
                        .sum("debitfor").sum("creditfor").sum("debitlocal").sum("creditlocal").sum("endfor")
                        .sum("beginlocal").sum("endlocal").sum("endqty").finish();
            }
            // Vouchers are then kept only for keys whose balance endlocal is nonzero. At this
            // point endlocal is still the balance's real end amount, not the renamed beginlocal.
            balanceData = balanceData.filter("endlocal!=0");
            List<String> fields = ReportUtils.getSetField(queryVoucher);
            queryVoucher = queryVoucher.join(balanceData, JoinType.INNER).on("accountnumber", "accountnumber")
                    .on("currencycolumn", "currencycolumn").on("measureunit", "measureunit")
                    .select(fields.toArray(new String[0])).finish();

        }
        List<DataSet> listDataSet = new ArrayList<>();
        listDataSet.add(queryVoucher);
        listDataSet.add(balanceData);
        listDataSet.add(beginYearBal);
        return listDataSet;
    }

    /**
     * Returns a select expression for a currency column. With basecurrency it is the book currency
     * as a constant; with allcurrency it is the column itself; any other value is used as a
     * constant. For example, currency "7" gives "7L currencycolumn".
     */
    private String isBaseCur(long curLocId, String curKey, FilterInfo filterInfo) {
        if ("basecurrency".equals(filterInfo.getString("currency"))) {
            return curLocId + "L " + curKey;
        } else if (!"allcurrency".equals(filterInfo.getString("currency"))) {
            return filterInfo.getString("currency") + "L " + curKey;
        } else {
            return curKey;
        }
    }

    /**
     * Merges voucher rows (type 2) and opening rows (type 1), and adds a period-total row (type 3)
     * and a year-to-date row (type 4) per period for every currency and assist combination. It
     * then fills the running end amounts with PreRowValue over sorted rows.
     */
    public DataSet setGroupData(DataSet queryData, long currLocal, DataSet begin, DataSet beginYearBal,
                                DataSet queryPeriods) {

        // 凭证行数据生成
        queryData = queryData.addField("2", "rowtype").select(addAssType(getGroupField("uinitv")));
        // 期初扩展
        begin = begin.addField("1", "rowtype").select(addAssType(getGroupField("uinit")))
                .addNullField(new String[] { "checkstatus", "comassist1id", "comassist2id" });
        // copy() keeps queryData readable for the later unionCopy and grouping, since union is
        // consumed more than once.
        DataSet union = queryData.copy().union(begin);

        // unionCopy, in the uinitv layout, is the source of the running-balance pass; union itself
        // feeds the period grouping.
        DataSet unionCopy = union.copy().select(addAssType(getGroupField("uinitv")));
        // The cross join below pairs every period with every distinct currency and assist
        // combination, so a period-total row exists even for periods without vouchers. For
        // example, 3 periods and 2 currencies give 6 rows.
        String[] groupField = getGroupField("gfield");

        // 期间行排序
        DataSet periodSet = queryPeriods.join(union.copy().groupBy(addAssType(groupField)).finish(), JoinType.CROSS)
                .select(new String[] { "period", "enddate", "periodyear" }, addAssType(groupField)).finish();

        // Sums movement per currency, assist values and period. Opening rows have a null period
        // and are filtered out, so period totals hold voucher movement only.
        DataSet periodAcct = union.groupBy(addAssType(new String[] { "currencycolumn", "period" })).sum("debitfor")
                .sum("creditfor").sum("debitlocal").sum("creditlocal").sum("debitqty").sum("creditqty").finish()
                .filter("period!=null").orderBy(new String[] { "period" });

        // The LEFT join from the cross product keeps periods without movement; their amounts come
        // from the missing right side.
        JoinDataSet joinPeriodSet = periodSet.join(periodAcct, JoinType.LEFT).on("currencycolumn", "currencycolumn")
                .on("period", "period");
        for (String assType : assTypeSel) {
            joinPeriodSet.on(assType, assType);
        }

        // Builds period-total rows with desc '本期合计' (period total), datefield taken from the
        // period end date, and end amounts 0 until the final pass fills them.
        periodSet = joinPeriodSet
                .select(addAssType(
                                new String[] { "period", "enddate datefield", "periodyear", "currencycolumn" }),
                        new String[] { currLocal + " basecurrency", "null voucherid", "null entryid", "null bizdate",
                                "null vouchernumber", String
                                .format(ResManager.loadKDString("'本期合计'%s", "ACAccountCheckRightQueryRpt_1", "fi-gl-report", new Object[0]), "desc"),
                                "debitfor", "creditfor", "0.0  endfor", "debitlocal", "creditlocal", "0.0 endlocal",
                                "debitqty", "creditqty", "0.0 endqty" })
                .finish().addField("3", "rowtype");
        periodSet = periodSet.select(addAssType(new String[] { "currencycolumn", "basecurrency", "periodyear",
                "voucherid", "entryid", "period", "datefield", "bizdate", "vouchernumber", String
                .format(ResManager.loadKDString("'本期合计'%s", "ACAccountCheckRightQueryRpt_1", "fi-gl-report", new Object[0]), "desc"),
                "debitfor", "creditfor", "endfor", "debitlocal",
                "creditlocal", "endlocal", "debitqty", "creditqty", "endqty", "rowtype" }))
                .addField("'0'", "checkstatus").addNullField(new String[] { "comassist1id", "comassist2id" });

        // 本年累计行
        DataSet yearSet = periodSet.copy().removeFields(new String[] { "rowtype", "desc" }).addField("4", "rowtype")
                .addField(String.format(ResManager.loadKDString("'本年累计'", "ACAccountCheckRightQueryRpt_3", "fi-gl-report", new Object[0])), "desc"); // 本年累计行
        // 本年累计数据扩展
        beginYearBal = beginYearBal.addField("0", "rowtype");
        // Year seed rows get rowtype 0 and carry the year amounts before the start period in the
        // debit and credit columns. The type 4 rows are copies of the period totals that will be
        // accumulated on top of them.
        beginYearBal = beginYearBal.select(addAssType(new String[] { "currencycolumn", "null basecurrency", "periodyear",
                "null voucherid", "null entryid", "null period", "null datefield", "null bizdate",
                "null vouchernumber", "null desc", "yeardebitfor debitfor", "yearcreditfor creditfor", "0.0 endfor",
                "yeardebitlocal debitlocal", "yearcreditlocal creditlocal", "0.0 endlocal", "yeardebitqty debitqty",
                "yearcreditqty creditqty", "0.0 endqty", "rowtype" }));

        yearSet = yearSet
                .select(addAssType(new String[] { "currencycolumn", "basecurrency", "periodyear", "voucherid",
                        "entryid", "period", "datefield", "bizdate", "vouchernumber", "desc", "debitfor", "creditfor",
                        "endfor", "debitlocal", "creditlocal", "endlocal", "debitqty", "creditqty", "endqty",
                        "rowtype" }));

        // Sorting by assist fields, currency, rowtype and period puts each combination's seed row
        // (0) before its year rows (4), which follow in period id order.
        yearSet = yearSet.union(beginYearBal)
                .orderBy(addAssType(new String[] { "currencycolumn", "rowtype", "period" }));

        // The base condition compares the previous row's currency and assist values with the
        // current row; addAssTypeCase appends one test per assist field.
        String caseWhen = addAssTypeCase("case when cast(PreRowValue(currencycolumn) as long)==currencycolumn ");
        // Adding periodyear to the test makes the accumulation restart when the year changes. The
        // seed's periodyear is the previous period's year, so it is only added when the start
        // period is not the first of its year.
        String preRowSel = caseWhen
                + "and cast(PreRowValue(periodyear) as integer)==periodyear then cast(PreRowValue() as decimal)";
        // Each year row adds the previous row's value when currency, assists and year match. For
        // example, a seed of 380 followed by period debits of 50 and 30 gives 430 and 460. The
        // filter then drops the seed rows.
        yearSet = yearSet.select(addAssType(new String[] { "currencycolumn", "basecurrency", "periodyear", "voucherid",
                "entryid", "period", "datefield", "bizdate", "vouchernumber", String
                .format(ResManager.loadKDString("'本年累计'%s", "ACAccountCheckRightQueryRpt_2", "fi-gl-report", new Object[0]), "desc"),
                preRowSel + "+debitfor else debitfor end as debitfor",
                preRowSel + "+creditfor else creditfor end as creditfor", "endfor",
                preRowSel + "+debitlocal else debitlocal end as debitlocal",
                preRowSel + "+creditlocal else creditlocal end as creditlocal", "endlocal",
                preRowSel + "+debitqty else debitqty end as debitqty",
                preRowSel + "+creditqty else creditqty end as creditqty", "endqty", "rowtype" })).filter("rowtype!=0");
        yearSet = yearSet.addField("'0'", "checkstatus").addNullField(new String[] { "comassist1id", "comassist2id" });

        // 余额行计算
        union = unionCopy.orderBy(
                addAssType(new String[] { "currencycolumn", "rowtype", "period", "datefield", "vouchernumber" }));
        // The running-balance test leaves out periodyear, so the balance carries on across a year
        // boundary inside the report range.
        String group = caseWhen + "then cast(PreRowValue() as decimal) ";
        // The opening row starts each combination with its own end amounts, and each voucher row
        // adds debit minus credit to the previous row's value. For example, opening 100 followed
        // by a voucher with debit 20 and credit 5 gives 115.
        union = union.select(addAssType(new String[] { "currencycolumn", "basecurrency", "periodyear", "voucherid",
                "entryid", "period", "datefield", "bizdate", "vouchernumber", "desc", "debitfor", "creditfor",
                group + "+debitfor-creditfor else endfor end as endfor", "debitlocal", "creditlocal",
                group + "+debitlocal-creditlocal else endlocal end as endlocal", "debitqty", "creditqty",
                group + "+debitqty-creditqty else endqty end as endqty", "rowtype", "checkstatus", "comassist1id",
                "comassist2id" }));
        union = union.union(periodSet).union(yearSet);
        // Ordering by period and then rowtype places, within each period, the vouchers (2) before
        // the period total (3) and the year row (4). The opening row, with no period, is kept
        // apart from the periods.
        union = union.orderBy(
                addAssType(new String[] { "currencycolumn", "period", "rowtype", "datefield", "vouchernumber" }));

        // Rows of types 3 and 4 take the end amounts of the row before them when currency and
        // assists match. A period total therefore shows the balance after its period's last
        // voucher and the year row repeats it. Types 1 and 2 keep the values from the previous
        // pass.
        String preCon = caseWhen + "and rowtype!=1 and rowtype!=2 then cast(PreRowValue() as decimal) ";
        // basecurrency is reset to the book currency constant on every row, replacing the null
        // from the year seed layout.
        union = union.select(addAssType(new String[] { "currencycolumn", currLocal + " basecurrency", "periodyear",
                "voucherid", "entryid", "period", "datefield", "bizdate", "vouchernumber", "desc", "debitfor",
                "creditfor", preCon + "else endfor end as endfor", "debitlocal", "creditlocal",
                preCon + "else endlocal end as endlocal", "debitqty", "creditqty",
                preCon + "else endqty end as endqty", "rowtype", "checkstatus", "comassist1id", "comassist2id" }));

        return union;
    }

    /**
     * Appends one equality test per assist field against its previous-row value. With assTypeSel
     * [a], the result ends with "and cast(PreRowValue(a) as long)==a ", and the trailing space
     * lets callers append the next clause directly.
     */
    private String addAssTypeCase(String sel) {
        StringBuilder selBuilder = new StringBuilder(sel);
        for (String ass : assTypeSel) {
            selBuilder.append("and cast(PreRowValue(").append(ass).append(") as long)==").append(ass).append(" ");
        }
        sel = selBuilder.toString();
        return sel;
    }

    /**
     * Groups voucher rows into a table keyed by the assist values plus the currency, and by period
     * id. Each new key is prefilled with an empty list for every period. Rows whose period is not
     * in periods are dropped, because the lookup returns null. For assist values 11 and 22 and
     * currency 1, the key is "11_22_1".
     */
    private Table<String, Long, List<Row>> getVoucherTable(DataSet queryVoucher, DataSet periods, String[] selectField) {
        Table<String, Long, List<Row>> dataTable = HashBasedTable.create();
        queryVoucher = queryVoucher.select(selectField);

        while (queryVoucher.hasNext()) {
            Row row = queryVoucher.next();
            Long periodId = row.getLong("period");
            StringBuilder sb = new StringBuilder(6);
            assTypeSel.forEach(asistType -> {
                sb.append(row.getString(asistType));
                sb.append("_");
            });
            sb.append(row.getString("currencycolumn"));
            String dataKey = sb.toString();
            if (!dataTable.containsRow(dataKey)) {
                for (Row periodRow : periods.copy()) {
                    Long period = periodRow.getLong("period");
                    dataTable.put(dataKey, period, new LinkedList<>());
                }
            }
            List<Row> rows = dataTable.get(dataKey, periodId);
            if (null != rows) {
                // The list stores the row returned by persist() rather than the iterator's row
                // object.
                AbstractRow persist = ((AbstractRow) row).persist();
                rows.add(persist);
            }
        }
        return dataTable;
    }

    /**
     * Puts the assist field names in front of sel. With assTypeSel [x] and {"currencycolumn"} it
     * returns {"x", "currencycolumn"}, so grouping and ordering keys start with the assist values.
     */
    private String[] addAssType(String[] sel) {
        List<String> list = Arrays.asList(sel);

        List<String> assTypeList = new ArrayList<>();
        assTypeList.addAll(assTypeSel);
        assTypeList.addAll(list);

        String[] resultSel = assTypeList.toArray(new String[0]);
        return resultSel;
    }

    /**
     * Opening-row layout; uinitvField adds checkstatus and the two common assist columns that
     * voucher rows carry.
     */
    private static final String[] uinitField = { "currencycolumn", "basecurrency", "enddate", "periodyear", "dc",
            "voucherid", "entryid", "period", "datefield", "bizdate", "vouchernumber", "desc", "debitfor",
            "creditfor", "endfor", "debitlocal", "creditlocal", "endlocal", "debitqty", "creditqty", "endqty",
            "rowtype" };

    private static final String[] uinitvField = { "currencycolumn", "basecurrency", "enddate", "periodyear", "dc",
            "voucherid", "entryid", "period", "datefield", "bizdate", "vouchernumber", "desc", "debitfor",
            "creditfor", "endfor", "debitlocal", "creditlocal", "endlocal", "debitqty", "creditqty", "endqty",
            "rowtype", "checkstatus", "comassist1id", "comassist2id" };

    private static final String[] uinit_gperiodField = { "currencycolumn", "basecurrency", "enddate", "periodyear", "dc",
            "voucherid", "period", "datefield", "bizdate", "vouchernumber", "desc", "debitfor", "creditfor", "endfor",
            "debitlocal", "creditlocal", "endlocal", "debitqty", "creditqty", "endqty", "rowtype" };

    private static final String[] gfieldField = { "currencycolumn" };

    private static final String[] gperiodField = { "period", "enddate", "periodyear", "currencycolumn" };

    private static final String[] byearbalField = { "currencycolumn", "yeardebitfor", "yearcreditfor", "yeardebitlocal",
            "yearcreditlocal", "yeardebitqty", "yearcreditqty" };

    /**
     * Maps a layout key to one of the static field arrays; an unknown key returns null.
     */
    private String[] getGroupField(String groupSel) {
        String[] group = null;
        switch (groupSel) {
            case "uinit":
                group = uinitField;
                break;
            case "uinitv":
                group = uinitvField;
                break;
            case "uinit_gperiod":
                group = uinit_gperiodField;
                break;
            case "gfield":
                group = gfieldField;
                break;
            case "gperiod":
                group = gperiodField;
                break;
            case "byearbal":
                group = byearbalField;
                break;
        }
        return group;
    }

    /**
     * Builds the gl_voucher filters shared by the range query and the pre-start-date query; the
     * dateFilter passed in is the only part that differs between them.
     */
    private List<QFilter> filterVoucher(FilterInfo filter, QFilter dateFilter) {
        List<QFilter> filters = new ArrayList<>();

        // Period ids between the start and end period from PeriodUtil, used both on the voucher
        // header period and on the entry period.
        List<Long> periodIds = PeriodUtil.getPeriodIds(filter.getLong(startPeriod), filter.getLong(endPeriod));
        filters.add(new QFilter("period", "in", periodIds));
        filters.add(dateFilter);
        // 只取 B-已审核、C-已过账 的凭证
        String[] fBillStatus = "B,C".split(",");
        QFilter billFilter = new QFilter(billStatus, "in", fBillStatus);
        filters.add(billFilter);
        // 排除外部操作
        filters.add(new QFilter("sourcetype", "!=", "e"));
        // 凭证核算组织
        QFilter orgf = new QFilter("org", "=", filter.getLong("org"));
        filters.add(orgf);
        filters.add(new QFilter(booktype, "=", filter.getLong(booktype)));
        // 分录核算组织与期间
        filters.add(new QFilter("entries.eorg", "=",
                filter.getLong("org")));
        filters.add(new QFilter("entries.eperiod", "in", periodIds));
        // Selected accounts are expanded: their ids go through acctMasterIDToID to every version
        // with the same master, then to leaf accounts from both SubsiDiaryHelper calls.
        if (filter.getDynamicObjectCollection(account) != null) {
            HashSet<Long> masterIds = new HashSet<>();
            for (DynamicObject accDynamic : filter.getDynamicObjectCollection(account)) {
                masterIds.add(accDynamic.getLong("id"));
            }
            HashSet<Long> acctIds = acctMasterIDToID(masterIds);

            HashSet<Long> ids = new HashSet<Long>();
            SubsiDiaryHelper.getLeafIds(acctIds, ids);
            ids.addAll(SubsiDiaryHelper.getLeafAcct(acctIds));

            QFilter faccount = new QFilter("entries.account", "in", ids.toArray());
            filters.add(faccount);
        }

        // Limits vouchers to the entries referenced by gl_acccurrent records of the account1
        // master whose status is not '2', in the period range, org and book type.
        if (filter.getBoolean("noverificationvch")) {
            List<QFilter> noverQFilters = new ArrayList<>(8);
            noverQFilters.add(new QFilter("period", ">=", filter.getLong(startPeriod)));
            noverQFilters.add(new QFilter("period", "<=", filter.getLong(endPeriod)));
            noverQFilters.add(orgf);
            noverQFilters.add(new QFilter(booktype, "=", filter.getLong(booktype)));
            noverQFilters.add(new QFilter("account", "=", filter.getDynamicObject("account1").get("masterid")));
            noverQFilters.add(new QFilter("status", "!=", "2"));
            // 指定币种时按币种过滤往来记录
            String currencyVal = filter.getString("currency");
            if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
                noverQFilters.add(new QFilter("currency", "=", filter.getLong("currency")));
            }

            // 获取过滤核算项列表
            Collection<AssistFilterEntry> assistFilterEntries = FlexUtils.buildAssistFilterInfo(filterInfo, obj);
            // The assist filters for gl_acccurrent are built from the field filterInfo set by
            // preInit, not from the filter parameter.
            FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_acccurrent", assistFilterEntries,
                    OrmJoinType.FORCE_INNER, true);
            ORM orm = ORM.create();
            orm.setDataEntityType("gl_acccurrent", flexDynamicOrmVO.getMainEntityType());
            List<QFilter> middle = flexDynamicOrmVO.getFilters();
            noverQFilters.addAll(middle);

            // The dates of the start and end periods, together with the org, form the sharding
            // hint for t_gl_acccurrent; the hint is active only inside the try block.
            Map<Long, Tuple<Date, Date>> periodDates = PeriodService
                    .getPeriodDates(Arrays.asList(filter.getLong(startPeriod), filter.getLong(endPeriod)));
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
                    new HintCondition[] {
                            new HintCondition("forgid", "=", filter.getLong("org")),
                            new HintCondition("fbookeddate", ">=", periodDates.get(filter.getLong(startPeriod)).item1),
                            new HintCondition("fbookeddate", "<=", periodDates.get(filter.getLong(endPeriod)).item2) })) {
                DataSet acccurrentDataSet = orm.queryDataSet(getClass().getName(), "gl_acccurrent", "voucherentry,currency", noverQFilters.toArray(new QFilter[0]));
                Set<Object> vchentryIdList = new HashSet<>(16);
                for (Row vchId : acccurrentDataSet) {
                    vchentryIdList.add(vchId.get("voucherentry"));
                    currencyid.add(vchId.get("currency"));
                }
                // With no matching records, the filter 1 = -1 makes the voucher query return no
                // rows instead of lifting the restriction.
                if (!vchentryIdList.isEmpty()) {
                    filters.add(new QFilter("entries.id", "in", vchentryIdList));
                } else {
                    filters.add(new QFilter("1", "=", -1));
                }
                if (!currencyid.isEmpty()) {
                    filters.add(new QFilter("entries.currency", "in", currencyid));
                }
            }
        }

        if (filter.getString("currency") != null) {
            String currencyVal = filter.getString("currency");
            // 是否是全部币种或者本位币呢，全部币种和本位币有一个特殊处理
            if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
                QFilter fcurrency = new QFilter("entries.currency", "=",
                        Long.parseLong(filter.getString("currency")));
                filters.add(fcurrency);
            }
        }

        // Selected measure units restrict the entry measureunit.
        if (filter.getDynamicObjectCollection("measureunits") != null) {
            DynamicObjectCollection unitsDynColl = filter.getDynamicObjectCollection("measureunits");
            List<Long> ids = new ArrayList<Long>();
            for (DynamicObject dyn : unitsDynColl) {
                ids.add(dyn.getLong("id"));
            }
            QFilter funits = new QFilter("entries.measureunit", "in", ids.toArray());
            filters.add(funits);
        }

        // The common filters registered for gl_voucher are added as they are.
        Map<String, List<QFilter>> deFilterMap = filter.getCommFilters();
        if (deFilterMap.get("gl_voucher") != null) {
            filters.addAll(deFilterMap.get("gl_voucher"));
        }
        // The common-assist filters from qpRpt get the entries. prefix so they apply to voucher
        // entry fields.
        filters.addAll(qpRpt.getComAssistFiltersForBill(key -> "entries." + key));

        return filters;
    }

    /**
     * Maps account ids to every account id that shares their master ids, using two bd_accountview
     * queries. Null or empty input gives an empty set.
     */
    private HashSet<Long> acctMasterIDToID(HashSet<Long> ids) {
        HashSet<Long> masterIds = new HashSet<>();
        if (ids != null && !ids.isEmpty()) {
            QFilter filter = new QFilter("id", "in", ids);
            DataSet masterSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), acctKey, "masterid",
                    new QFilter[] { filter }, null);
            for (Row row : masterSet) {
                long masterId = row.getLong("masterid");
                masterIds.add(masterId);
            }
            HashSet<Long> acctIds = new HashSet<>();
            QFilter mFilter = new QFilter("masterid", "in", masterIds);
            DataSet accSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), acctKey, "id",
                    new QFilter[] { mFilter }, null);
            for (Row row : accSet) {
                long accId = row.getLong("id");
                acctIds.add(accId);
            }
            return acctIds;
        }
        return masterIds;
    }

    /**
     * Queries balances for the field filterInfo through query(...), with the assist columns
     * aliased by assval. It then derives the distinct assist groups by grouping on assgrpid and
     * assTypeSel, and renames assgrpid to hg for the join in querySubsiDiaryRight.
     */
    private Tuple2<DataSet, DataSet> queryBalanceAndAssist(FlexDynamicOrmVO flexDynamicOrmVO) {
        String balanceSel = "account.number accountnumber, currency currencycolumn,measureunit, "
                + "debitfor debitfor, creditfor creditfor, debitlocal, creditlocal, beginfor endfor, beginlocal, endlocal, "
                + "beginqty endqty, assgrp assgrpid, comassist1 comassist1id, comassist2 comassist2id";
        TimerFactory.Timer timer = TimerFactory.getTimer(getClass());
        DataSet balanceDS = this.query(getParam(filterInfo), balanceSel, flexDynamicOrmVO,
                AssistBalanceQuery.CustomFlexProperty.ofNoneDetailAlia("assval"));
        timer.time("=====balance query");
        StringBuilder builder = new StringBuilder("assgrpid");
        assTypeSel.forEach(asstype -> builder.append(", ").append(asstype));
        String[] groupBy = builder.toString().split(",");
        DataSet assistDS = balanceDS.copy().groupBy(groupBy).finish();
        // Only the first entry is renamed; the remaining entries are the assist field names used
        // for grouping.
        groupBy[0] = "assgrpid hg";
        assistDS = assistDS.select(groupBy);

        return new Tuple2<>(balanceDS, assistDS);
    }

    /**
     * Reads the reclassification vouchers that VoucherUtils returns for the start period, for
     * every version of the account1 master up to the start period's end date. It then reshapes
     * them with dealBeginAndEndAmount into balance-like columns.
     */
    private DataSet getPrePeriodReClassVch(Collection<AssistFilterEntry> assistFilterEntries) {
        String selector = "period, entries.account.number accountnumber, entries.account.dc dc, entries.currency currencycolumn, entries.measureunit measureunit, entries.debitori debitfor, entries.creditori creditfor, entries.debitlocal debitlocal, entries.creditlocal creditlocal, entries.quantity qty, entries.assgrp assgrpid, entries.comassist1 comassist1id, entries.comassist2 comassist2id";
        // 获取过滤条件
        long orgId = filterInfo.getLong("org");
        long bookTypeId = filterInfo.getLong(booktype);
        long accountMasterId = filterInfo.getDynamicObject("account1").getLong("masterid");
        long periodId = filterInfo.getLong(startPeriod);
        // 币种及公共辅助项过滤
        List<QFilter> filters = new ArrayList<>(8);
        String currencyVal = filterInfo.getString("currency");
        if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
            // A specific currency restricts the entry currency; the base and all-currency options
            // add no filter here.
            filters.add(new QFilter("entries.currency", "=", Long.parseLong(currencyVal)));
        }
        filters.addAll(qpRpt.getComAssistFiltersForBill(key -> "entries." + key));
        // 获取核算项过滤
        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.build("gl_voucher", assistFilterEntries,
                OrmJoinType.FORCE_INNER, true);
        // 获取期间
        DynamicObject period = PeriodUtil.getPeriod(periodId, "enddate");
        Date date = period.getDate("enddate");

        // 截至起始期末该科目各版本的id
        Set<Long> accountIdSet = new HashSet<>(8);

        // Reads every account version with the account1 master id, valid from the epoch to the
        // start period's end date, in the org's account table. The dataset is closed by
        // try-with-resources.
        try (DataSet dataSet = BDGLServiceFactory.getService(IAccountQueryService.class)
                .queryHistoryAccount("id", Collections.singleton(orgId), (Long) filterInfo.getLong("accounttable"),
                        new Date(0), date, Collections.singletonList(new QFilter("masterid", "=", accountMasterId)))) {
            while (dataSet.hasNext()) {
                accountIdSet.add(dataSet.next().getLong("id"));
            }
        }
        DataSet reClassVchDs = VoucherUtils.getPrePeriodReClassVchByOrm(orgId,
                bookTypeId,
                accountIdSet,
                periodId,
                selector,
                filters,
                flexDynamicOrmVO,
                true);
        reClassVchDs = dealBeginAndEndAmount(reClassVchDs, periodId);

        return reClassVchDs;
    }

    /**
     * 将上期结转凭证按期间拆分为期初、期末、本期发生及本年累计金额（取反冲回）。
     */
    private DataSet dealBeginAndEndAmount(DataSet reClassVchDs, long periodId) {
        // curYear is compared with an integer expression on the period id: P/10000 -
        // P/100000000*10000 keeps the four digits just above the lowest four. For example,
        // 1234567890 gives 123456 - 120000 = 3456.
        long curYear = PeriodUtil.getYear(periodId);
        // Every amount is negated to reverse the vouchers. Start-period rows get begin amounts of
        // 0 and keep negated debit and credit. Rows of other periods get negated net begin amounts
        // and zero debit and credit. endlocal and endqty are negated on all rows, and endfor
        // equals beginfor. Quantities go to debitqty or creditqty by account dc '1' or '-1'. For
        // example, a row of another period with debitlocal 100 gives beginlocal -100, endlocal
        // -100 and debitlocal 0.
        return reClassVchDs
                .addField("case when period == " + periodId + " then 0 else 0-(debitfor-creditfor) end", "beginfor")
                .addField("case when period == " + periodId + " then 0 else 0-(debitlocal-creditlocal) end", "beginlocal")
                .addField("case when period == " + periodId + " then 0 else 0-qty end", "beginqty")
                .addField("beginfor", "endfor")
                .addField("0-(debitlocal-creditlocal)", "endlocal")
                .addField("0-qty", "endqty")
                .addField("case when period/10000-period/100000000*10000 == " + curYear + " then 0-debitfor else 0 end", "yeardebitfor")
                .addField("case when period/10000-period/100000000*10000 == " + curYear + " then 0-creditfor else 0 end", "yearcreditfor")
                .addField("case when period/10000-period/100000000*10000 == " + curYear + " then 0-debitlocal else 0 end", "yeardebitlocal")
                .addField("case when period/10000-period/100000000*10000 == " + curYear + " then 0-creditlocal else 0 end", "yearcreditlocal")
                .addField("case when period/10000-period/100000000*10000 == " + curYear + " and dc == '1' then 0-qty else 0 end", "yeardebitqty")
                .addField("case when period/10000-period/100000000*10000 == " + curYear + " and dc == '-1' then 0-qty else 0 end", "yearcreditqty")
                .addField("case when dc == '1' then 0-qty else 0 end", "debitqty")
                .addField("case when dc == '-1' then 0-qty else 0 end", "creditqty")
                .updateField("debitfor", "case when period == " + periodId + " then 0-debitfor else 0 end")
                .updateField("creditfor", "case when period == " + periodId + " then 0-creditfor else 0 end")
                .updateField("debitlocal", "case when period == " + periodId + " then 0-debitlocal else 0 end")
                .updateField("creditlocal", "case when period == " + periodId + " then 0-creditlocal else 0 end");
    }

    /**
     * Balance options taken from the filter: zero-amount and zero-balance hiding, profit-and-loss
     * subtraction, the account version at the end period, and only leaf balances of account1's id.
     * A specific currency restricts the currencies, and the base currency turns off the amount
     * filter.
     */
    private static QueryParam getParam(FilterInfo filterInfo) {
        QueryParam param = new QueryParam();
        // 不显示零额余额参数
        param.setZeroAmtNoDisplay(filterInfo.getBoolean("nodisplayforzero"));
        param.setZeroBalNoDisplay(filterInfo.getBoolean("balancezero"));
        param.setSubstractPL(filterInfo.getBoolean("issubstractpl"));
        param.setAccountVersionPeriodId(filterInfo.getLong(endPeriod));
        param.setAccountFilter(new QFilter("id", "in", filterInfo.getDynamicObject("account1").getLong("id")));
        param.setOnlyLeafAcctBal(true);
        String currencyVal = filterInfo.getString("currency");
        if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)) {
            param.setCurrencyIds(new Long[] { Long.parseLong(filterInfo.getString("currency")) });
        } else if ("basecurrency".equals(currencyVal)) {
            param.setAddAmountFilter(false);
        }
        return param;
    }

    /**
     * Clones the request filter and its flex items, and copies the common, fast, QFilter,
     * other-entry and table-head filters into the clone. Unless exporting all, it sets each flex
     * item's value to the id of the selected row's matching property. The result becomes
     * filterInfo, and then the base currency, account name field, periods, export flag and
     * assTypeSel are loaded from it.
     */
    private void preInit(ReportQueryParam param, Object obj) {
        FilterInfo customFilterInfo = param.getFilter().clone();
        List<FilterItemInfo> clonedFilterItems = param.getFilter().getFlexFilterItems().stream().filter(Objects::nonNull)
                .map(FilterItemInfo::clone)
                .collect(Collectors.toList());
        customFilterInfo.setFlexFilterItems(clonedFilterItems);
        // 设置弹出界面该核算项的值
        if (!SubsiDiaryHelper.isExportAll(customFilterInfo)) {
            // Collectors.toMap throws IllegalStateException if two cloned items share a prop name.
            Map<String, FilterItemInfo> collect = clonedFilterItems.stream()
                    .collect(Collectors.toMap(FilterItemInfo::getPropName, filterItemInfo -> filterItemInfo));
            for (FilterItemInfo itemInfo : param.getFilter().getFlexFilterItems()) {
                String assType = itemInfo.getPropName();
                // Flex items whose property is absent from the selected row keep their original
                // filter value.
                if (((DynamicObject) obj).containsProperty(assType)) {
                    DynamicObject valueDyn = ((DynamicObject) obj).getDynamicObject(assType);
                    Set<Object> assistValue = new HashSet<>(1);
                    assistValue.add(valueDyn.get("id"));
                    collect.get(assType).setValue(assistValue);
                }
            }
        }
        customFilterInfo.setCommFilter(param.getFilter().getCommFilter());
        customFilterInfo.setFastFilter(param.getFilter().getFastFilter());
        customFilterInfo.setQFilters(param.getFilter().getQFilters());
        customFilterInfo.setOtherEntryFilter(param.getFilter().getOtherEntryFilter());
        customFilterInfo.setTableHeadFilterItems(param.getFilter().getTableHeadFilterItems());
        filterInfo = customFilterInfo;
        // 本位币
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(filterInfo.getLong("org"),
                (Long) filterInfo.getLong(booktype));
        // The base currency of the book for org and book type drives currLocal, which every later
        // constant currency column uses.
        currLocal = book.getBaseCurrencyId();
        accountNameField = GLUtil.getAcctNameBySysParam(filterInfo.getLong("org"));
        queryPeriod = queryPeriod(filterInfo);
        isExport = SubsiDiaryHelper.isExport(filterInfo);
        // 核算项
        for (FilterItemInfo itemInfo : filterInfo.getFlexFilterItems()) {
            String key = itemInfo.getPropName();
            assTypeSel.add(key);
        }

    }

    /**
     * Reads assgrpid from every row of a copy, duplicates and order kept, so balanceDS itself can
     * still be used.
     */
    private List<Long> collectHgIdSet(DataSet balanceDS) {
        List<Long> hgLists = new ArrayList<>(16);
        balanceDS.copy().forEachRemaining(row -> hgLists.add(row.getLong("assgrpid")));
        return hgLists;
    }

    /**
     * Joins voucher rows on accountid with every bd_accountview version of account1's master. This
     * adds accountnumber, accountname (from the name field chosen by the system parameter) and dc.
     */
    private DataSet addAccountFields(DataSet queryVoucher) {
        Long acctMasterid = (Long) filterInfo.getDynamicObject("account1").get("masterid");
        QFilter[] filters = new QFilter[]{new QFilter("masterid", "=", acctMasterid)};
        DataSet acctNameNumberDs = QueryServiceHelper.queryDataSet(this.getClass() + ".acctQueryWithPeriodF", "bd_accountview", "id, number, dc,"+ accountNameField, filters, null);
        return queryVoucher.join(acctNameNumberDs).on("accountid", "id").
                select(GLUtil.getDataSetCols(queryVoucher).toArray(new String[0]), new String[]{"number accountnumber", accountNameField +" accountname", "dc"}).finish();
    }

    /**
     * Left-joins all voucher types on vouchertype to add typename and typenumber; unmatched rows
     * get nulls, which carry into vouchernumber.
     */
    private DataSet addVchTypeField(DataSet vchDS) {
        //凭证DataSet加上凭证类型的名称、编码。
        DataSet vchTypeDS = QueryServiceHelper.queryDataSet(getClass().getName() + "#vchTypeName", VoucherTypeSchema.INSTANCE.entity,
                "id, name, number", new QFilter[] { QFilter.of("1=1") }, null);
        return vchDS.leftJoin(vchTypeDS).on("vouchertype", "id")
                .select(GLUtil.getDataSetCols(vchDS).toArray(new String[0]), new String[] {"name typename", "number typenumber"}).finish();
    }

    /**
     * Joins a copy of queryPeriod so the field can be joined again by a later call. This adds the
     * enddate and periodyear of each voucher's period.
     */
    private DataSet addPeriodField(DataSet vchDs) {
        return vchDs.leftJoin(queryPeriod.copy()).on("period", "period")
                .select(GLUtil.getDataSetCols(vchDs).toArray(new String[0]), new String[]{"enddate","periodyear"}).finish();
    }

    /**
     * Runs the balance query over the org and its child orgs for the start-to-end periods. A
     * booktype of 0 falls back to the default book's type when one exists. Flex filters and
     * common-assist balance filters are appended to any custom filters already in queryParam.
     */
    public DataSet query(QueryParam queryParam, String balanceSelect,
                         FlexDynamicOrmVO flexDynamicOrmVO, String... assistBDSelect) {
        long orgId = filterInfo.getLong("org");
        Set<Long> childOrgId = SubsiDiaryHelper.getChildOrgId(filterInfo);
        childOrgId.add(orgId);
        long bookTypeId = filterInfo.getLong(booktype);
        if (bookTypeId == 0L) {
            AccountBookInfo defaultBook = AccSysUtil.getDefaultBookFromAccSys(
                    (Long) filterInfo.getDynamicObject("org").getPkValue());
            if (defaultBook != null) {
                bookTypeId = defaultBook.getBookTypeId();
            }
        }
        queryParam.setBalEntityType(flexDynamicOrmVO.getMainEntityType());
        List<QFilter> customF = queryParam.getCustomFilter();
        if (customF == null) {
            customF = new ArrayList<>(4);
        }
        customF.addAll(flexDynamicOrmVO.getFilters());
        customF.addAll(qpRpt.getComAssistFiltersForBal());
        queryParam.setCustomFilter(customF);
        // The flex select fields are added only when at least one assistBDSelect value is passed.
        if (assistBDSelect.length > 0) {
            balanceSelect += "," + String.join(",", flexDynamicOrmVO.getSelectFields());
        }
        return BalanceQueryExecutor.getInstance().getBalance(
                balanceSelect,
                childOrgId.toArray(new Long[0]), bookTypeId,
                filterInfo.getLong("accounttable"),
                filterInfo.getLong(startPeriod),
                filterInfo.getLong(endPeriod),
                queryParam);
    }

    public boolean isExport() {
        return isExport;
    }

    /**
     * The count comes from the last queryVoucher call and may exceed voucherDisplayLimit when the
     * rows were truncated.
     */
    public int getDetailSize() {
        return detailSize;
    }

    public void setDetailSize(int detailSize) {
        this.detailSize = detailSize;
    }
}
