/*
 * Builds the subsidiary ledger detail dataset for a report. For each account, currency, measure
 * unit and selected assist dimension it produces an opening balance row, voucher detail rows with
 * a running balance, a total row for each period and a year-to-date row. The private query method
 * drives a fixed order of steps. First preInit, initDescAssgrp and setComassist fill instance
 * lists of extra column names. Next, balances are read, and their assist-group ids restrict the
 * voucher query. Finally, setGroupData unions the row kinds and computes running values with
 * PreRowValue over sorted data. The extra-column lists are appended to nearly every select, so
 * every unioned dataset keeps the same columns; the lists are only ever added to, so one instance
 * serves one query.
 */
package kd.fi.gl.report.subsidiary;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.Context;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.enums.SubsiDiarySortFieldEnum;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.enums.basedata.CurrencyReportEnum;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.model.schema.VoucherTypeSchema;
import kd.fi.gl.model.schema.report.SubsidiarySchema;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.report.fiilter.ReportGroupFilter;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.MulCurReportUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * Detail query for the report grid; the map argument carries, for one group, the assist values
 * chosen for each flex filter property name.
 */
public class SubsidiaryDetailQuery implements DetailQuery<Map<String,HashSet<Object>>> {
    private static final Log LOG = LogFactory.getLog(SubsidiaryDetailQuery.class);
    private static final String startPeriod = "startperiod";
    private static final String period = "period";
    private static final String endPeriod = "endperiod";
    private static final String account = "account";
    private static final String billStatus = "billstatus";
    private static final String TYPE_TXT = "type_txt";
    private static final String TYPE_BASE_STRING = "type_base_str";
    private static final String TYPE_BASE_LONG = "type_base_long";
    /**
     * Currency id resolved in preInit from the mulcur option and the book's base currency; it is
     * used as the constant currency column in base-currency mode and as the basecurrency column
     * value.
     */
    private long currLocal = 0;
    /**
     * Short names of extra sort fields taken from filter items named "sort…" that
     * SubsiDiarySortFieldEnum does not cover; they are added to every dataset so ordering can use
     * them.
     */
    private final List<String> sortExtFields = new ArrayList<>(4);
    /**
     * Voucher-select form of sortExtFields: an entry field becomes "entries.x x", and any other
     * field stays as its name.
     */
    private final List<String> sortExtVoucherFields = new ArrayList<>(4);
    /**
     * Flex filter property names, filled only in export mode; they lead every group key, join key
     * and running-sum comparison.
     */
    private final List<String> allFlexFieldSelected = new ArrayList<>(4);
    /**
     * Subset of allFlexFieldSelected whose value type is manual text; addAssTypeCase compares
     * these as strings instead of longs.
     */
    private final List<String> txtFlexFieldSelected = new ArrayList<>(2);
    /**
     * Account name column to read; preInit replaces the default "name" with the column chosen by
     * the organisation's system parameter.
     */
    private String accountNameField = "name";
    /**
     * Cloned filter built by preInit; every later step reads this field rather than the request's
     * filter.
     */
    private FilterInfo filterInfo =null;
    private AssistBalanceQuery assistBalanceQuery;
    private Context context;
    /**
     * Read through copy() by addPeriodField and setGroupData, and closed only at the end of query.
     */
    private DataSet queryPeriod; //起止期间内的会计期间数据，用于后续生成期间行

    /**
     * Balance select items such as "comassist2 comassist2id", one for each displayed common assist
     * that appears in the filter.
     */
    private List<String> COMASSIST_BAL_LIST = new ArrayList<>(8);
    /**
     * Voucher form of the same items, prefixed with "entries.".
     */
    private List<String> COMASSIST_VOUCHER_LIST = new ArrayList<>(8);
    /**
     * Plain id column names ("comassistNid"); they are appended to selects, and
     * addNullComAssistField fills them with 0 on datasets that lack them.
     */
    private List<String> COMASSIST_LIST = new ArrayList<>(8);
    /**
     * Descriptive assist columns, added only when initDescAssgrp finds them bound for the
     * organisation and account table.
     */
    private List<String> descAssgrpList = new ArrayList<>(2);
    /**
     * Voucher-entry select form of descAssgrpList.
     */
    private List<String> descAssgrpVoucherList = new ArrayList<>(8);
    /** 核算项目字段及其过滤值 */
    List<Tuple2<String, Set<Long>>> COMASSIST_VALUE_LIST = new ArrayList<>(16);

    /**
     * Stores the context so later steps can register values on it; a null map returns an empty
     * dataset without querying anything.
     */
    @Override
    public DataSet query(ReportQueryParam param, Map<String,HashSet<Object>> obj, Context context) {
        this.context = context;
        return obj != null ? query(param, obj) : GLUtil.getEmptyDS(getClass());
    }

    /**
     * Stays -1 until query runs; then it holds the voucher row count taken before the detail limit
     * is applied.
     */
    private int detailSize = -1;

    @Override
    public int getDetailDsSize() {
        return detailSize;
    }

    /**
     * Read from a bill parameter on every call, with a default of 100000; queryVoucher fetches one
     * row more than this so that an overflow shows up in detailSize.
     */
    @Override
    public int getDetailLimit() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.subsidiary.voucherlimit", 100000);
    }

    /**
     * Records elapsed time at each labelled step of query.
     */
    private final TimerFactory.Timer timer = TimerFactory.getTimer(getClass());
    /**
     * Built at the end of preInit; getParam, setMulCurrencyFields, addAccountFields and
     * filterVoucher all read it, so preInit must run before them.
     */
    private QueryParamRpt queryParamRpt;
    private DataSet query(ReportQueryParam param, Map<String,HashSet<Object>> obj) {
        // preInit must come first because every later step reads filterInfo, queryPeriod and
        // queryParamRpt, which it sets.
        preInit(param, obj);
        initDescAssgrp(param);
        setComassist(param);
        timer.time("very begin init");

        //注册一些上下文，方便后续使用
        context.registerContext(SubsidiarySchema.schema.Key_isExport, SubsiDiaryHelper.isExport(filterInfo));
        context.registerContext(SubsidiarySchema.schema.Key_baseCurrencyID, currLocal);
        context.registerContext(SubsidiarySchema.schema.Key_assTypeSel, allFlexFieldSelected);
        context.registerContext(SubsidiarySchema.schema.Key_sumBy, SUMBY);

        // Balances are read before vouchers because the assist-group ids found in them limit the
        // voucher query.
        Tuple2<DataSet,DataSet> balanceAndAsistDS = queryBalanceAndAssist();
        DataSet balanceData = balanceAndAsistDS.t1;
        timer.time("balance query");
        // Duplicate ids collapse in the set; the set is both registered in the context and passed
        // to the voucher filter.
        Set<Long> hgIds = collectHgIdSet(balanceData);
        context.registerContext(SubsidiarySchema.schema.Key_hgIDs, hgIds);
        timer.time("hgSet init");

        // The voucher query runs under BusinessLimitService's timeout wrapper.
        DataSet queryVoucher = BusinessLimitService.voucherQueryWithTimeOut(() -> queryVoucher(filterInfo, hgIds));
        timer.time("voucher query");
        // Counting consumes a dataset, so a copy is counted. The query fetched at most limit+1
        // rows, so with the default limit a count of 100001 shows the detail was cut.
        detailSize = queryVoucher.copy().count("voucherid", false);
        // Keeps only the first getDetailLimit() rows for further processing.
        queryVoucher = queryVoucher.limit(0, getDetailLimit());
        timer.time("voucher query copy");
        DataSet beginYearBal = queryYearTotalBalance(hgIds);
        timer.time("beginYearBal query");
        // Must run before checkBoxFilter, because that method updates localrate, a column that
        // only handleBalanceDS adds to the balance data.
        balanceData = handleBalanceDS( balanceData);
        timer.time("balanceData handle");
        ThreeTuple<DataSet, DataSet, DataSet> tuple = checkBoxFilter(filterInfo, queryVoucher, balanceData, beginYearBal);
        queryVoucher = tuple.item1;
        balanceData = tuple.item2;
        beginYearBal = tuple.item3;
        timer.time("check box filter");
        // Drops both local columns and re-adds beginlocal under the name endlocal. Like endfor
        // (from beginfor) and endqty (from beginqty), the balance's end columns then hold opening
        // amounts, which createBeginBalance sums.
        List<String> fieldsList = GLUtil.getDataSetCols(balanceData);
        fieldsList.remove("beginlocal");
        fieldsList.remove("endlocal");
        fieldsList.add("beginlocal endlocal");
        balanceData = balanceData.select(fieldsList.toArray(new String[fieldsList.size()]));
        // In export mode the voucher rows and year seed rows also receive the assist value
        // columns, joined by assgrpid.
        if (SubsiDiaryHelper.isExport(filterInfo)) {
            queryVoucher = joinAssistDs(queryVoucher, balanceAndAsistDS.t2);
            beginYearBal = joinAssistDs(beginYearBal,balanceAndAsistDS.t2);
        }
        DataSet begin = createBeginBalance(balanceData, queryVoucher);
        // A copy of the opening rows is cached and its cache id registered, so begin itself is
        // still unconsumed for setGroupData.
        context.registerContext(SubsidiarySchema.schema.Key_beginBalanceCacheID, begin.copy().cache(CacheHint.getDefault()).getCacheId());
        timer.time("create beginBalance");
        // setGroupData gets a copy of the periods so that the original can be closed here.
        DataSet result = setGroupData(queryVoucher, begin, beginYearBal, filterInfo, queryPeriod.copy());
        timer.time("group and union all DS");
        queryPeriod.close();
        balanceData.close();
        return result;
    }

    /**
     * A left join keeps rows whose assgrpid has no assist composition; assgrpid is left out of the
     * right side so the result holds that column only once.
     */
    private DataSet joinAssistDs(DataSet dsToAdd, DataSet assistDs) {
        String[] leftSelector = Arrays.stream(dsToAdd.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        String[] rightSelector = Arrays.stream(assistDs.getRowMeta().getFields()).map(Field::getAlias).filter(field -> !"assgrpid".equals(field)).toArray(String[]::new);
        return dsToAdd.leftJoin(assistDs)
                .on("assgrpid", "assgrpid")
                .select(leftSelector, rightSelector).finish();
    }


    /**
     * Swaps currencycolumn for the expression from isBaseCur and adds localrate 0.0. For example,
     * in base-currency mode with currLocal 1, every balance row's currency becomes 1, matching the
     * constant the voucher rows get in queryVoucher.
     */
    private DataSet handleBalanceDS(DataSet balanceData) {
        List<String> balList = ReportUtils.getSetField(balanceData);
        balList.removeIf(x -> x.equals("currencycolumn"));
        balList.add(isBaseCur(currLocal, "currencycolumn", filterInfo));
        return balanceData.select(balList.toArray(new String[0])).addField("0.0", "localrate");
    }

    /**
     * Builds the year-to-date seed rows (rowtype 0 later) from the balance at the start period,
     * dated with the year of the period before the start. preYear stays 0 when there is no
     * previous period.
     */
    private DataSet queryYearTotalBalance(Set<Long> hgIDs) {
        DynamicObject prePeriod = GLUtil.getPreviousPeriod(filterInfo.getLong(startPeriod));
        int preYear = 0;
        if (prePeriod != null) {
            preYear = prePeriod.getInt("periodyear");
        }
        String beginYearBalSel = "account,account.number accountnumber,account.%s accountname,account.dc accountdc,"
            + "measureunit,yeardebitfor yeardebitfor, yearcreditfor yearcreditfor, yeardebitlocal, yearcreditlocal, yeardebitqty, yearcreditqty,"
            + "debitfor, debitlocal, debitqty, creditfor, creditlocal, creditqty,"
            + "assgrp assgrpid";
        // Fills the %s placeholder with the account name column chosen in preInit.
        beginYearBalSel = String.format(beginYearBalSel, accountNameField);
        beginYearBalSel = setMulCurrencyFields(beginYearBalSel, "gl_balance");
        // With a specific currency or all currencies the balance's currency is selected; in
        // base-currency mode a constant currLocal column is added after the query instead.
        if (!"basecurrency".equals(filterInfo.getString("currency"))) {
            beginYearBalSel = beginYearBalSel + ",currency currencycolumn";
        }
        DataSet beginYearBal = getBalance(beginYearBalSel, hgIDs);
        if ("basecurrency".equals(filterInfo.getString("currency"))) {
            beginYearBal = beginYearBal.addField(currLocal + "L", "currencycolumn");
        }
        // The year columns are replaced by the year amount minus the start period's own amount.
        // For example, yeardebitlocal 500 and debitlocal 200 give 300 debited earlier in the year.
        List<String> beginYearList = ReportUtils.getSetField(beginYearBal);
        beginYearList.remove("yeardebitfor");
        beginYearList.remove("yeardebitlocal");
        beginYearList.remove("yearcreditfor");
        beginYearList.remove("yearcreditlocal");
        beginYearList.remove("yeardebitqty");
        beginYearList.remove("yearcreditqty");
        beginYearList.add("yeardebitfor-debitfor yeardebitfor");
        beginYearList.add("yeardebitlocal-debitlocal yeardebitlocal");
        beginYearList.add("yearcreditfor-creditfor yearcreditfor");
        beginYearList.add("yearcreditlocal-creditlocal yearcreditlocal");
        beginYearList.add("yeardebitqty-debitqty yeardebitqty");
        beginYearList.add("yearcreditqty-creditqty yearcreditqty");
        beginYearList.addAll(COMASSIST_LIST);
        beginYearList.addAll(descAssgrpList);
        beginYearList.addAll(sortExtFields);
        // The null assist columns must exist before the select below, because beginYearList names
        // them.
        beginYearBal = addNullComAssistField(beginYearBal);
        beginYearBal = beginYearBal.select(beginYearList.toArray(new String[beginYearList.size()]));
        // setGroupData adds the seed only to rows of the same periodyear. If the previous period
        // lies in an earlier year than the report periods, the seed adds nothing.
        beginYearBal = beginYearBal.addField(preYear + "", "periodyear")
                    .addField("0.0","localrate");
        return beginYearBal;
    }

    /**
     * 收集余额数据中的核算项目组合ID
     * @param balanceDS 余额表
     */
    private Set<Long> collectHgIdSet(DataSet balanceDS) {
        Set<Long> hgSets = new HashSet<>();
        // Reads a copy so the balance dataset itself is not consumed.
        balanceDS.copy().forEachRemaining(row -> hgSets.add(row.getLong("assgrpid")));
        return hgSets;
    }

    private void initDescAssgrp(ReportQueryParam param) {
        // Records bindDescAssgrp in the custom parameters and, when it is true, adds the
        // descriptive assist columns to both the balance-side and voucher-side lists.
        Map<String, Object> customParam = param.getCustomParam();
        List<Long> orgs = Collections.singletonList(filterInfo.getLong("org"));
        Long accounttable = filterInfo.getLong("accounttable");
        boolean bindDescAssgrp = ReportUtils.isBindDescAssgrp(orgs, accounttable);
        customParam.put("bindDescAssgrp", bindDescAssgrp);
        if (bindDescAssgrp) {
            descAssgrpList.add("descassgrp");
            descAssgrpList.add("descflexes");
            descAssgrpVoucherList.add("entries.descassgrp descassgrp");
            descAssgrpVoucherList.add("entries.descflexes descflexes");
        }
    }
    /**
     * @Description 核算项目要素列表，每个核算项目要素的值列表
     */
    private void setComassist(ReportQueryParam param) {
        // For each account-table assist entry whose key "comassistN" is present in the filter, it
        // records the filter's ids and select items. Example: the second entry with a source type
        // gives comassist2, with select items "comassist2 comassist2id" and "entries.comassist2
        // comassist2id".
        Map<String, Object> customParam = param.getCustomParam();
        //未勾选显示核算项目时不处理
        if (!filterInfo.getBoolean("showcomassist")) {
            // When common assists are not shown, the custom parameter is set to null and no
            // columns are added.
            customParam.put("ComAssistEntityListStr",null);
            return;
        }
        //获取科目表维度
        DynamicObject acctTableDyn = filterInfo.getDynamicObject("accounttable");
        if (acctTableDyn == null) {
            // Without an account table the method returns early, and ComAssistEntityListStr is
            // left unset.
            return;
        }
        //获取科目表中的辅助核算项目
        DynamicObjectCollection accTableColl = acctTableDyn.getDynamicObjectCollection("comassistentry");
        List<Object[]> entityList = new ArrayList<>(8);
        // The index advances only for entries with a value source type, since skipped entries
        // continue before i++.
        int i = 1;
        for (DynamicObject row : accTableColl) {
            String valType = row.getString("valuesourcetype");
            if (valType == null) {
                continue;
            }
            String entityId = null;
            ILocaleString locaName = row.getLocaleString("comassistname");
            // Assist-data values use the assist data detail entity; otherwise the entity number of
            // the value source is used, or null when there is none.
            if (AssistValueType.isAssistData(valType)) {
                entityId = "bos_assistantdata_detail";
            } else if(row.getDynamicObject("valuesource") != null) {
                DynamicObject valTypeObj = row.getDynamicObject("valuesource");
                entityId = valTypeObj.getString("number");
            }
            String fieldKey = "comassist"+ i;
            // Only assists that appear in the filter add columns and entity entries.
            if (filterInfo.containProp(fieldKey)) {// 过滤条件中存在该核算项目时才加入
                DynamicObjectCollection coll = filterInfo.getDynamicObjectCollection(fieldKey);
                String fieldKeyId = fieldKey + "id";
                if (coll!=null) {
                    Set<Long> ids = coll.stream().map(o1 -> o1.getLong("id")).collect(Collectors.toSet());
                    COMASSIST_VALUE_LIST.add(new Tuple2<>(fieldKey, ids));
                }else {
                    // A null filter collection stores an empty id set, which
                    // buildComAssistQfilters skips.
                    COMASSIST_VALUE_LIST.add(new Tuple2<>(fieldKey,new HashSet<>(8)));
                }
                COMASSIST_BAL_LIST.add(fieldKey+" "+ fieldKeyId);
                COMASSIST_VOUCHER_LIST.add("entries."+fieldKey+" "+ fieldKeyId);
                COMASSIST_LIST.add(fieldKeyId);
                entityList.add(new Object[]{fieldKeyId,entityId,locaName});
            }
            i++;
        }
        // Each serialized entry is [id column name, entity id, localized assist name].
        String entityStr = SerializationUtils.toJsonString(entityList);
        customParam.put("ComAssistEntityListStr",entityStr);
    }
    /**
     * Turns a column list into a select suffix. For example, ["a x", "b y"] becomes ",a x, b y"; a
     * null or empty list gives "".
     */
    private String addComassFieldStr(List<String>fieldList) {
        if (fieldList == null || fieldList.isEmpty()) {
            return "";
        }
        String comassistBalStr = fieldList.toString();
        // Cuts the brackets from List.toString, leaving the comma-separated items.
        comassistBalStr = comassistBalStr.substring(1, comassistBalStr.length() - 1);
        return ","+comassistBalStr;
    }


    /**
     * 查询余额表数据
     * @return 余额表数据及辅助项目数据
     */
    private Tuple2<DataSet,DataSet> queryBalanceAndAssist() {
        // beginfor and beginqty are aliased to endfor and endqty here; query() later maps
        // beginlocal to endlocal as well.
        String balanceSel = "account,account.number accountnumber,account.%s accountname,account.dc accountdc, "
            + "currency currencycolumn,measureunit, debitfor debitfor, creditfor creditfor, debitlocal, "
            + "creditlocal, beginfor endfor, beginlocal, endlocal, beginqty endqty, assgrp assgrpid";
        balanceSel = String.format(balanceSel,accountNameField);
        balanceSel= setMulCurrencyFields(balanceSel, "gl_balance");
        balanceSel += addComassFieldStr(COMASSIST_BAL_LIST);
        AssistBalanceQuery query = assistBalanceQuery;
        // Export mode also requests the assist values for each flex property, so a distinct assist
        // composition per group id can be returned.
        if (SubsiDiaryHelper.isExport(filterInfo)) {
            DataSet balanceDS = query.query(getParam(filterInfo,null), balanceSel,
                new String[]{AssistBalanceQuery.CustomFlexProperty.ofNoneDetailAlia("assval")});
            // Builds "assgrpid, alias1, alias2…". Splitting on ", " gives the group-by keys, and
            // the whole string serves as the select, so each distinct composition appears once.
            StringBuilder builder = new StringBuilder("assgrpid");
            Map<String, AssistBalanceQuery.CustomFlexProperty> customFlexProperties = query.getCustomFlexProperties();
            customFlexProperties.values().forEach(
                    flexProperty ->
                            builder.append(", ").append(flexProperty.getInnerPropAlia(AssistBalanceQuery.CustomFlexProperty.ofNoneDetailAlia(
                                    "assval"))));
            //生成用于返回的辅助项目构成
            DataSet assistDS = balanceDS.copy().groupBy(builder.toString().split(", ")).finish().select(builder.toString());
            return new Tuple2<>(balanceDS,assistDS);
        } else {
            // Outside export the assist dataset is null; query() reads it only inside the export
            // branch.
            DataSet balanceDS = query.query(getParam(filterInfo,null), balanceSel,new String[0]);
            return new Tuple2<>(balanceDS,null);
        }
    }

    /** 查询起始期间的余额数据*/
    private DataSet getBalance(String balanceSel, Set<Long> assgrpIds) {
        // 方法参数构造
        long orgId = filterInfo.getLong("org");
        // The balance covers the chosen organisation together with its child organisations.
        Set<Long> childOrgId = SubsiDiaryHelper.getChildOrgId(filterInfo);
        childOrgId.add(orgId);
        long bookTypeId = filterInfo.getLong("booktype");
        // A booktype of 0 falls back to the default book of the organisation's accounting system,
        // if there is one.
        if (bookTypeId == 0) {
            AccountBookInfo defaultBook = AccSysUtil.getDefaultBookFromAccSys((Long) filterInfo.getDynamicObject("org").getPkValue());
            if (defaultBook != null) {
                bookTypeId = defaultBook.getBookTypeId();
            }
        }
        // The start period is passed as both bounds, so the balance is the one at the start
        // period.
        return BalanceQueryExecutor.getInstance().getBalance(balanceSel, childOrgId.toArray(new Long[0]), bookTypeId,
                filterInfo.getLong("accounttable"), filterInfo.getLong(startPeriod), filterInfo.getLong(startPeriod), getParam(filterInfo,assgrpIds));
    }

    /** 查询条件*/
    private QueryParam getParam(FilterInfo filterInfo, Set<Long> hgIDs) {
        // Builds the balance filter from the report filter. It sets profit/loss subtraction, the
        // account version period, accounts, measure units, currency, assist groups and the custom
        // assist filters.
        QueryParam param = new QueryParam();
        param.setSubstractPL(filterInfo.getBoolean("issubstractpl"));
        // 期间设置
        param.setAccountVersionPeriodId(filterInfo.getLong(endPeriod));

        // 科目设置：有勾选科目,则过滤勾选科目,否则获取科目范围内所有科目（辅助核算项目过滤后的）的余额数据
        if (filterInfo.getDynamicObjectCollection(account) != null) {
            // Selected accounts are filtered by their primary keys.
            Set<Long> accountIds = filterInfo.getDynamicObjectCollection(account).stream()
                .map(DataEntityBase::getPkValue)
                .map(Long.class::cast)
                .collect(Collectors.toSet());
            param.setAccountFilter(new QFilter("id", "in", accountIds));
        } else {
            // Without a selection, account ids are derived from the flex filter property names for
            // the organisation, account table and end period.
            Set<String> flexField = filterInfo.getFlexFilterItems().stream().map(FilterItemInfo::getPropName).collect(
                Collectors.toSet());
            Set<Long> accountIds = ReportUtils.getAccIdsByFlexFieldsForBalance(
                Collections.singletonList(filterInfo.getLong("org")),
                filterInfo.getLong("accounttable"),
                flexField,
                filterInfo.getLong(endPeriod));
            param.setAccountFilter(new QFilter("id", "in", accountIds));
        }
        // Only leaf-account balances are returned.
        param.setOnlyLeafAcctBal(true);

        // 计量单位设置
        if (filterInfo.getDynamicObjectCollection("measureunits") != null) {
            DynamicObjectCollection unitsDynColl = filterInfo.getDynamicObjectCollection("measureunits");
            List<Long> uList = new ArrayList<>(unitsDynColl.size());
            for (DynamicObject dyn : unitsDynColl) {
                uList.add(dyn.getLong("id"));
            }
            param.setMeasureUnitIds(uList.toArray(new Long[0]));
        }

        // 添加币别过滤
        String currencyVal = filterInfo.getString("currency");
        // Base currency turns off the amount filter; all currencies adds no currency filter; any
        // other value is parsed as a currency id.
        if ((CurrencyReportEnum.baseCurrency(currencyVal)) || (CurrencyReportEnum.allCurrency(currencyVal))){
            if(CurrencyReportEnum.baseCurrency(currencyVal)){
                param.setAddAmountFilter(false);
            }
        } else {
            param.setCurrencyIds(new Long[]{Long.parseLong(filterInfo.getString("currency"))});
        }

        // null means no assist-group restriction, as in queryBalanceAndAssist. An empty set is
        // replaced by {0} rather than being passed on empty.
        if(hgIDs != null) {
            if (hgIDs.isEmpty()) {
                hgIDs = Sets.newHashSet(0L);
            }
            // 余额表辅助项目过滤
            param.setAssGrpIds(hgIDs);
        }
        // queryParamRpt 自定义过滤条件
        param.getCustomFilter().addAll(queryParamRpt.getComAssistFiltersForBal());
        return param;
    }

    /**
     * Works on clones of the request filter and its flex items, then sets up every instance field
     * that the later steps read.
     */
    private void preInit(ReportQueryParam param, Map<String, HashSet<Object>> selectAssistValueGroup) {
        FilterInfo customFilterInfo = param.getFilter().clone();
        List<FilterItemInfo> clonedFilterItems = param.getFilter().getFlexFilterItems().stream().filter(Objects::nonNull)
                .map(FilterItemInfo::clone)
                .collect(Collectors.toList());
        customFilterInfo.setFlexFilterItems(clonedFilterItems);
        // Outside export-all, each flex item's value is overwritten with the group's values from
        // the map. Every map key must name a flex item, and Collectors.toMap throws if two items
        // share a property name.
        if (!SubsiDiaryHelper.isExportAll(customFilterInfo)) {
            Map<String, FilterItemInfo> collect = clonedFilterItems.stream().collect(Collectors.toMap(FilterItemInfo::getPropName, filterItemInfo1 -> filterItemInfo1));
            selectAssistValueGroup.forEach((flexField, assistValue) -> {
                // Only the first value the iterator yields is checked: if it is -1, the set swaps
                // -1 for 0.
                if (Objects.equals(assistValue.iterator().next(), -1L)) {
                    assistValue.remove(-1L);
                    assistValue.add(0L);
                }
                collect.get(flexField).setValue(assistValue);
            });
        }
        // The remaining filter parts are copied over as the same references.
        customFilterInfo.setCommFilter(param.getFilter().getCommFilter());
        customFilterInfo.setFastFilter(param.getFilter().getFastFilter());
        customFilterInfo.setQFilters(param.getFilter().getQFilters());
        customFilterInfo.setOtherEntryFilter(param.getFilter().getOtherEntryFilter());
        customFilterInfo.setTableHeadFilterItems(param.getFilter().getTableHeadFilterItems());
        this.filterInfo = customFilterInfo;
        // Built from the cloned filter, so the assist balance query sees the group's values.
        this.assistBalanceQuery = new AssistBalanceQuery(filterInfo);
        Map<String, AssistBalanceQuery.CustomFlexProperty> customFlexProperties = assistBalanceQuery.getCustomFlexProperties();
        // Flex columns are tracked only in export mode, which means allFlexFieldSelected stays
        // empty otherwise.
        if (SubsiDiaryHelper.isExport(filterInfo)) {
            // 填充辅助核算项目筛选
            for (FilterItemInfo flexItem : param.getFilter().getFlexFilterItems()) {
                allFlexFieldSelected.add(flexItem.getPropName());
                if (AssistValueType.isManualTxt(customFlexProperties.get(flexItem.getPropName()).property.getValueType())) {
                    txtFlexFieldSelected.add(flexItem.getPropName());
                }
            }
        }
        // 排序字段添加
        List<FilterItemInfo> itemInfoList = filterInfo.getFilterItems();
        // For example, "sortentries.abc" adds "abc" and "entries.abc abc", while "sortxyz" adds
        // "xyz" to both lists.
        for (FilterItemInfo filterItemInfo : itemInfoList) {
            String propName = filterItemInfo.getPropName();
            // 非排序不做处理
            if (!propName.startsWith("sort")){
                continue;
            }
            String sortFieldName = propName.substring(4);
            // Enum-listed fields and entrydc are skipped because the standard selects already
            // contain them.
            if (SubsiDiarySortFieldEnum.isIn(sortFieldName) || "entries.entrydc".equals(sortFieldName)) {
                continue;
            }
            if (sortFieldName.startsWith("entries")) {
                String fieldName = sortFieldName.substring("entries.".length());
                sortExtFields.add(fieldName);
                sortExtVoucherFields.add(sortFieldName + " " + fieldName);
            } else {
                sortExtFields.add(sortFieldName);
                sortExtVoucherFields.add(sortFieldName);
            }

        }
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(filterInfo.getLong("org"), filterInfo.getLong("booktype"));
        // currLocal comes from the mulcur setting, the organisation, the book type and the book's
        // base currency.
        currLocal = MulCurReportUtil.getMulCurrency(filterInfo.getString("mulcur"),
            filterInfo.getLong("org"), filterInfo.getLong("booktype"), book.getBaseCurrencyId());
        accountNameField = GLUtil.getAcctNameBySysParam(filterInfo.getLong("org"));
        queryPeriod = queryPeriod(filterInfo);
        queryParamRpt = new QueryParamRpt(filterInfo, "gl_rpt_subsidiaryledger");
    }

    public void setQueryParamRpt(QueryParamRpt queryParamRpt) {
        this.queryParamRpt = queryParamRpt;
    }

    public void setFilterInfo(FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    /**
     * Builds the final order-by list. Each "sort…" filter item becomes "field value", where
     * "entries." is stripped and entrydc becomes dc. For example, "sortentries.entrydc" with value
     * "desc" gives "dc desc".
     */
    private String[] addDateAndVchNumberAndCustomSort(String[] otherOrderBy, FilterInfo filterInfo) {
        List<FilterItemInfo> itemInfoList = filterInfo.getFilterItems();
        List<String> otherOrderByList = Arrays.asList(otherOrderBy);
        List<String> orderByList = new ArrayList<>(8);
        orderByList.addAll(otherOrderByList);
        boolean hasCustomSort = false;
        String propName;
        for (FilterItemInfo filterItemInfo : itemInfoList) {
            propName = filterItemInfo.getPropName();
            // 非排序不做处理
            if (!propName.startsWith("sort")){
                continue;
            }
            propName = propName.substring("sort".length());
            String orderField = propName + " " + filterItemInfo.getValue();
            if (propName.startsWith("entries")) {// 分录字段去掉前缀，entrydc 对应 dc
                propName = propName.substring("entries.".length());
                if ("entrydc".equals(propName)) {
                    propName = "dc";
                }
                orderField = propName + " " + filterItemInfo.getValue();
            }
            // Removes the bare field name so the entry with its direction replaces it; only an
            // exact name match is removed.
            orderByList.remove(propName);
            orderByList.add(orderField);
            hasCustomSort = true;
        }
        // Without custom sorting, rows are ordered by date and then voucher number; with custom
        // sorting, the voucher number is moved to the very end.
        if (!hasCustomSort) {
            orderByList.add("datefield");
            orderByList.add("vouchernumber");
        } else {
            // 单据编号排序字段需要放在最后
            orderByList.remove("vouchernumber");
            orderByList.add("vouchernumber");
        }
        return orderByList.toArray(new String[0]);
    }

    /** 查询凭证数据*/
    private DataSet queryVoucher(FilterInfo filterInfo, Set<Long> hgIds) {
        // Builds the voucher filters and registers their serialized form in the context.
        QFilter[] acctFilters = filterVoucher(filterInfo, hgIds);
        context.registerContext(SubsidiarySchema.schema.Key_vchFilterStr, GLUtil.serializeQFilter(acctFilters));
        String voucherSel = "id voucherid,entries.id fentryid,bookeddate datefield,period,"
            + "entries.currency currencycolumn,entries.localrate localrate,entries.measureunit measureunit,"
            + "entries.entrydc entrydc,bizdate, vouchertype, billno,"
            + "entries.edescription desc,entries.debitori debitfor,entries.creditori creditfor,"
            + "entries.debitlocal debitlocal,entries.creditlocal creditlocal,"
            + "entries.quantity quantity, entries.assgrp assgrpid, entries.account accountid,entries.price price";
        LOG.info("report query filter as: " + StringUtils.join(acctFilters));
        voucherSel = setMulCurrencyFields(voucherSel, "gl_voucher");
        // The extra columns are appended in the same order as the id names that selLocal adds
        // below.
        voucherSel = voucherSel + addComassFieldStr(COMASSIST_VOUCHER_LIST) + addComassFieldStr(descAssgrpVoucherList) + addComassFieldStr(sortExtVoucherFields);
        if (GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled()) {
            voucherSel += ", entries.ebizdate ebizdate";
        }
        timer.time("voucher query prepare");

        // Fetches one row past the limit so that query() can detect an overflow through
        // detailSize.
        DataSet queryVoucher = VoucherQueryUtils.queryDataSet(voucherSel, acctFilters, null, getDetailLimit() + 1);
        timer.time("voucher query sql");
        // These joins supply typename, typenumber, enddate, periodyear, accountnumber,
        // accountname, dc and accountdc, all of which selLocal reads.
        queryVoucher = addVchTypeField(queryVoucher);
        queryVoucher = addPeriodField(queryVoucher);
        queryVoucher = addAccountFields(queryVoucher);
        timer.time("voucher query add fields");
        // 启用分录业务日期时优先取分录业务日期
        String bizDateSel = GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled() ?
            "case when ebizdate = null then bizdate else ebizdate end as bizdate" :
            "bizdate";

        // vouchernumber joins the type name and bill number with a space. Quantity goes to
        // debitqty when entrydc is '1' and to creditqty when it is '-1'; for example, quantity 5
        // with entrydc '-1' gives 0 and 5.
        String selLocal = isBaseCur(currLocal, "currencycolumn", filterInfo) + ", localrate, measureunit,"
            + currLocal
            + "  basecurrency, enddate, periodyear, dc, voucherid, fentryid,accountnumber, "
            + "accountname, accountdc, period, datefield, "
            + bizDateSel
            + ",typename+' '+billno vouchernumber, desc, debitfor, creditfor, 0.0 endfor, "
            + "debitlocal,creditlocal, 0.0 endlocal, case when entrydc='1' then quantity else 0.0 end as debitqty,"
            + "case when entrydc='-1' then quantity else 0.0 end as creditqty, 0.0 endqty, assgrpid,"
            + "typenumber, billno, case when entrydc='1' then price else 0.0 end as debitprice,"
            + "case when entrydc='-1' then price else 0.0 end as creditprice";
        selLocal += (addComassFieldStr(COMASSIST_LIST) + addComassFieldStr(descAssgrpList) + addComassFieldStr(sortExtFields));
        // Detail rows are rowtype 2.
        queryVoucher = queryVoucher.select(selLocal).addField("2", "rowtype");
        return queryVoucher;
    }
    /**
     * Maps amount columns to their multi-currency local aliases for the voucher or the balance
     * table; any other table name leaves the string unchanged.
     */
    private String setMulCurrencyFields(String fieldSel, String tableName) {
        if ("gl_voucher".equals(tableName)) {
            fieldSel =  MulCurReportUtil.mulCurVoucherAmountToLocalAlias(fieldSel, queryParamRpt.getMulCur());
        } else if ("gl_balance".equals(tableName)) {
            fieldSel = MulCurReportUtil.mulCurBalAmountToLocalAlias(fieldSel, queryParamRpt.getMulCur());
        }
        return fieldSel;
    }
    /** 增加科目相关字段（编码、名称、方向）*/
    private DataSet addAccountFields(DataSet queryVoucher) {
        // Account versions are chosen as those whose validity range contains the end period's end
        // date.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(filterInfo.getLong(endPeriod), "bd_period");
        QFilter atFilter = new QFilter("startdate", "<=", period.getDate("enddate"));
        atFilter.and(new QFilter("enddate", ">=", period.getDate("enddate")));
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(atFilter);

        //查询科目相关字段
        DataSet acctNameNumberDs = AccountUtils.queryAccountDataSet(filterInfo.getLong("org"),
            filterInfo.getLong("accounttable"), "masterid,number," + accountNameField, filters);//查询科目
        // Maps historical account ids to their masterid and dc, using the report's entity
        // organisations, account table and end period.
        DataSet acctIDMasterIDDs = QueryServiceHelper.queryDataSet(getClass() + ".acctQuery", "bd_accountview", "id, masterid, dc",
            new QFilter("id", "in", RptAccountServiceHelper.queryHistoryAcctIdsByEOrgAndAssistItemsForVoucher(queryParamRpt.getFilterInfo(),
                queryParamRpt.getAllEntityOrgs(), queryParamRpt.getAccountTable(), queryParamRpt.getEndPeriod(), null)).toArray(), null);//查询科目id与masterid对应关系
        // Joining on masterid gives each historical id the number and name of the version valid at
        // the end period; dc is also copied as accountdc.
        DataSet acctDs = acctIDMasterIDDs.leftJoin(acctNameNumberDs).on("masterid", "masterid")
            .select(new String[]{"masterid", "number", "id", "dc", accountNameField}).finish().addField("dc", "accountdc");

        //关联科目与凭证
        return queryVoucher.join(acctDs).on("accountid", "id")
            .select(GLUtil.getDataSetCols(queryVoucher).toArray(new String[0]),
                new String[]{"number accountnumber", accountNameField + " accountname", "dc", "accountdc"}).finish();

    }

    /** 添加凭证类型字段信息*/
    private DataSet addVchTypeField(DataSet vchDS) {
        // Loads every voucher type (filter 1=1) so the join below can supply the type name and
        // number.
        DataSet vchTypeDS = QueryServiceHelper.queryDataSet(getClass().getName() + "#vchTypeName", VoucherTypeSchema.INSTANCE.entity,
            "id, name, number", new QFilter[]{QFilter.of("1=1")}, null);
        // A left join keeps entries whose type has no match.
        return vchDS.leftJoin(vchTypeDS).on("vouchertype", "id")
            .select(GLUtil.getDataSetCols(vchDS).toArray(new String[0]),
                new String[]{"name typename", "number typenumber"}).finish();
    }

    /** 添加期间相关信息*/
    private DataSet addPeriodField(DataSet vchDs) {
        // Joins a copy, because queryPeriod is also used later by setGroupData.
        return vchDs.leftJoin(queryPeriod.copy()).on("period", "period")
            .select(GLUtil.getDataSetCols(vchDs).toArray(new String[0]),
                new String[]{"enddate", "periodyear"}).finish();
    }

    /**
     * Builds one opening row (rowtype 1) per flex values, account, currency and unit. It unions
     * zero-amount rows derived from vouchers with the balance rows, then sums them per key.
     */
    private DataSet createBeginBalance(DataSet balanceData, DataSet queryVoucher) {
        DataSet begin = null;

        // The voucher side contributes only zero amounts, so a key that appears only in vouchers
        // still gets an opening row of 0.
        String[] fileds = {"currencycolumn", "localrate", "measureunit",
            currLocal + " basecurrency", "null enddate", "null periodyear", "'0' dc",
            "0L voucherid", "0L fentryid", "accountnumber", "accountname", "accountdc",
            "null period", "null datefield", "null bizdate", "null vouchernumber",
            String.format(ResManager.loadKDString("%1$s期初余额%2$s", "SubsiDiaryRightQueryRpt_0", "fi-gl-report", new Object[0]), "'", "' desc"),
            "0.0 debitfor", "0.0 creditfor", "0.0 endfor", "0.0 debitlocal", "0.0 creditlocal", "0.0 endlocal",
            "0.0 debitqty", "0.0 creditqty", "0.0 endqty", "null typenumber",
            "null billno", "0.0 debitprice","0.0 creditprice"};
        String[] resulSel = addFlexFields(fileds);

        // On the balance side, dc comes from the sign of the opening local amount; for example,
        // endlocal -80 gives '-1' and 0 gives '0'.
        String[] unionFiled = {"currencycolumn", "0.0 localrate", "measureunit", currLocal + " basecurrency",
            "null enddate", "null periodyear",
            "case when endlocal>0 then '1' when endlocal<0 then '-1' else '0' end as dc", "0L voucherid",
            "0L fentryid", "accountnumber", "accountname", "accountdc", "null period", "null datefield", "null bizdate", "null vouchernumber",
            String.format(ResManager.loadKDString("%1$s期初余额%2$s", "SubsiDiaryRightQueryRpt_0", "fi-gl-report", new Object[0]), "'", "' desc"),
            "0.0 debitfor","0.0 creditfor","endfor","0.0 debitlocal","0.0 creditlocal","endlocal",
            "0.0 debitqty", "0.0 creditqty", "endqty", "null typenumber",
            "null billno", "0.0 debitprice","0.0 creditprice"
        };
        String[]  unionSel= addFlexFields(unionFiled);
        // Selects from a copy, so queryVoucher stays readable for setGroupData.
        begin = queryVoucher.copy().select(resulSel);


        begin = begin.union(balanceData.select(unionSel));
        // After grouping, unionSel is applied again: dc is recomputed from the summed endlocal,
        // and the constants are refilled. For example, a balance of 120 plus zero voucher rows
        // gives endlocal 120 with dc '1'.
        begin = begin.groupBy(addFlexFields(new String[]{"accountnumber", "accountname", "accountdc", "currencycolumn", "measureunit"}))
            .sum("endfor").sum("endlocal").sum("endqty")
            .finish().select(unionSel).addField("1", "rowtype");
        begin = addNullComAssistField(begin);
        return begin;
    }

    /** 获取账簿内起止期间*/
    private DataSet queryPeriod(FilterInfo filterInfo) {
        // Periods are chosen by id range within the filter's period type and returned in end-date
        // order.
        QFilter filter1 = new QFilter("id", ">=", filterInfo.getLong(startPeriod));
        QFilter filter2 = new QFilter("id", "<=", filterInfo.getLong(endPeriod));
        QFilter filter3 = new QFilter("periodtype", "=", filterInfo.getLong("periodtype"));
        DataSet periods = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_period",
            "id period, enddate, periodyear", new QFilter[]{filter1, filter2, filter3}, "enddate");
        return periods;
    }

    private ThreeTuple<DataSet,DataSet,DataSet> checkBoxFilter(FilterInfo filterInfo, DataSet queryVoucher, DataSet balanceData, DataSet beginYearBal) {
        /* 不显示数量：计量单位置为0，余额数据的汇率置为0 */
        if (!filterInfo.getBoolean("showqty")) {
            queryVoucher = queryVoucher.updateField("measureunit", "0L");

            beginYearBal = beginYearBal.updateField("localrate", "0.0")
                .updateField("measureunit", "0L");
            balanceData = balanceData.updateField("localrate", "0.0").updateField("measureunit", "0L");
        }
        // With balancezero, voucher rows are kept only when their account number, name, currency,
        // unit and assgrpid occur among the balance rows.
        if (filterInfo.getBoolean("balancezero")) {
            List<String> fields = ReportUtils.getSetField(queryVoucher);
            String[] groupByFields = ("accountnumber,accountname,currencycolumn,measureunit,assgrpid").split(",");
            DataSet joinBalSet = joinGroupBySet(balanceData, groupByFields);
            queryVoucher = queryVoucher.join(joinBalSet, JoinType.INNER)
                .on("accountnumber", "accountnumber")
                .on("accountname", "accountname")
                .on("currencycolumn", "currencycolumn")
                .on("measureunit", "measureunit")
                .on("assgrpid", "assgrpid")
                .select(fields.toArray(new String[0])).finish();
        }
        return new ThreeTuple<>(queryVoucher,balanceData,beginYearBal);
    }

    /** 按指定字段分组去重*/
    private DataSet joinGroupBySet(DataSet dataSet, String[] groupByFields) {
        // Grouping with no aggregates leaves one row per distinct key.
        return dataSet.groupBy(groupByFields).finish();
    }

    /**币别本位币字段判断，将币种ID进行拼装，用来匹配数据*/
    private String isBaseCur(long curLocId, String curKey, FilterInfo filterInfo) {
        // Gives a currency column expression. Base currency with currLocal 1 gives "1L
        // currencycolumn"; a specific currency such as "7" gives "7L currencycolumn"; all
        // currencies keeps the column.
        if (CurrencyReportEnum.baseCurrency(filterInfo.getString("currency"))) {
            return curLocId + "L " + curKey;
        } else if (!CurrencyReportEnum.allCurrency(filterInfo.getString("currency"))) {
            return filterInfo.getString("currency") + "L " + curKey;
        } else {
            return curKey;
        }
    }

    public DataSet setGroupData(DataSet queryData, DataSet begin, DataSet beginYearBal, FilterInfo filterInfo,DataSet queryPeriods){
        // Voucher and opening rows are reshaped to the same uinit column list before the union.
        queryData = queryData.addField("2","rowtype").select(addSortField(addAssType(getGroupField(uinit))));
        begin = begin.addField("1","rowtype").select(addSortField(addAssType(getGroupField(uinit))));
        DataSet union = queryData.union(begin);
        String[] groupField = getGroupField(gfield);
        // Crosses every period with every distinct flex/account/currency/unit key, so each key
        // gets a row per period; for example, 3 periods and 2 keys give 6 rows.
        DataSet periodSet = queryPeriods.join(union.groupBy(addFlexFields(groupField)).finish(),JoinType.CROSS)
            .select(
                new String[]{period,"enddate","periodyear"},
                addFlexFields(groupField)
            ).finish();
        // Sums the movements per key and period; opening rows have a null period and are dropped
        // by the filter.
        DataSet periodAcct =
            union.groupBy(addFlexFields(new String[]{"accountnumber", "accountname", "accountdc", "currencycolumn", "measureunit", "period"}))
                .sum("debitfor").sum("creditfor").sum("debitlocal")
                .sum("creditlocal").sum("debitqty").sum("creditqty")
                .finish().filter("period!=null").orderBy(new String[]{"period"});

        // A left join keeps periods without postings. The flex fields are added to the join keys
        // in the loop below.
        JoinDataSet joinPeriodSet = periodSet.join(periodAcct, JoinType.LEFT)
            .on("accountnumber", "accountnumber")
            .on("accountname", "accountname")
            .on("accountdc", "accountdc")
            .on("currencycolumn", "currencycolumn")
            .on("measureunit", "measureunit")
            .on(period, period);
        for (String assType : allFlexFieldSelected){
            joinPeriodSet.on(assType, assType);
        }
        // Period total rows are rowtype 3. Their end columns are 0.0 here and are later filled
        // from the preceding row.
        periodSet = joinPeriodSet.select(
            addFlexFields(new String[]{
                period, "enddate datefield", "periodyear",
                "accountnumber", "accountname", "accountdc", "currencycolumn", "measureunit"
            }),
            new String[]{currLocal + " basecurrency",
                "null dc", "null voucherid", "null fentryid", "null bizdate", "null vouchernumber",
                String.format(ResManager.loadKDString("%1$s本期合计%2$s", "SubsiDiaryRightQueryRpt_1", "fi-gl-report", new Object[0]), "'", "' desc"),
                "debitfor", "creditfor", "0.0 endfor", "debitlocal", "creditlocal", "0.0 endlocal",
                "debitqty", "creditqty", "0.0 endqty",
                "null typenumber","null billno"
            })
            .finish().addField("3", "rowtype");
        periodSet = addNullComAssistField(periodSet);
        // Reorders the period rows to the shared column layout, adding the assist columns and the
        // type/bill sort fields.
        periodSet = periodSet.select(addSortField(addAssType(
            new String[]{"currencycolumn", "0.0 localrate", "measureunit",
                "basecurrency", "periodyear", "dc", "voucherid", "fentryid", "accountnumber", "accountname",
                "accountdc", "period", "datefield", "bizdate", "vouchernumber",
                String.format(ResManager.loadKDString("%1$s本期合计%2$s", "SubsiDiaryRightQueryRpt_1", "fi-gl-report", new Object[0]), "'", "' desc"),
                "debitfor", "creditfor", "endfor", "debitlocal", "creditlocal", "endlocal",
                "debitqty", "creditqty", "endqty", "rowtype",
                "0.0 debitprice","0.0 creditprice"
            }
        )));
        // Year rows (rowtype 4) start as copies of the period totals with a different description,
        // and are accumulated below.
        DataSet yearSet = periodSet.removeFields(new String[]{"rowtype","desc"}).addField("4","rowtype")
            .addField(String.format(ResManager.loadKDString("%1$s本年累计%2$s", "SubsiDiaryRightQueryRpt_2", "fi-gl-report", new Object[0]), "'", "'"), "desc");
        // Seed rows are rowtype 0, so in the ordering below they come before the year rows of
        // their key.
        beginYearBal = beginYearBal.addField("0","rowtype");
        beginYearBal = beginYearBal.select(addAssType(new String[]{"currencycolumn", "measureunit", "null basecurrency", "0.0 localrate", "periodyear", "null dc",
            "null voucherid", "null fentryid",
            "accountnumber", "accountname",
            "accountdc", "null period", "null datefield", "null bizdate",
            "null vouchernumber", "null desc",
            "yeardebitfor debitfor", "yearcreditfor creditfor", "0.0 endfor", "yeardebitlocal debitlocal", "yearcreditlocal creditlocal", "0.0 endlocal",
            "yeardebitqty debitqty", "yearcreditqty creditqty", "0.0 endqty", "rowtype", "null typenumber",
            "null billno"
        }));
        yearSet = yearSet.select(addAssType(addSortField(
            new String[]{"currencycolumn","measureunit","basecurrency","0.0 localrate","periodyear","dc","voucherid","fentryid","accountnumber",
                "accountname","accountdc","period","datefield","bizdate","vouchernumber","desc",
                "debitfor","creditfor","endfor","debitlocal","creditlocal","endlocal","debitqty","creditqty","endqty","rowtype",

            }
        )));
        // Within a key, the order is seed first, then year rows by period, which is the order the
        // running sum needs.
        yearSet = yearSet.union(beginYearBal).orderBy(
            addDefaultSortFields(new String[]{"accountnumber", "accountname", "accountdc", "currencycolumn", "measureunit", "rowtype", period})
        );

        beginYearBal.close();
        // True when the previous row has the same account number, name, dc, currency and unit;
        // addAssTypeCase adds one equality test per flex field.
        String caseWhen = addAssTypeCase("case when cast(PreRowValue(accountnumber) as string)==accountnumber "
                                         + "and cast(PreRowValue(accountname) as string)==accountname "
                                         + "and cast(PreRowValue(accountdc) as string)==accountdc "
                                         + "and cast(PreRowValue(currencycolumn) as long)==currencycolumn "
                                         + "and cast(PreRowValue(measureunit) as long)==measureunit ");

            // Also requires the same periodyear. PreRowValue() with no argument gives the previous
            // row's result for the same output column, which turns the select into a running sum.
            String preRowSel = caseWhen + "and cast(PreRowValue(periodyear) as integer)==periodyear then cast(PreRowValue() as decimal)";

        /** 年累计**/
        yearSet = yearSet.select(addSortField(addAssType(
            new String[]{"currencycolumn", "localrate", "measureunit", "basecurrency", "periodyear",
                "dc", "voucherid", "fentryid", "accountnumber", "accountname", "accountdc", period,
                "datefield", "bizdate", "vouchernumber",
                String.format(ResManager.loadKDString("%1$s本年累计%2$s", "SubsiDiaryRightQueryRpt_2", "fi-gl-report", new Object[0]), "'", "' desc"),
                 preRowSel + "+debitfor else debitfor end as debitfor",
                 preRowSel + "+creditfor else creditfor end as creditfor",
                 "endfor",
                 preRowSel + "+debitlocal else debitlocal end as debitlocal",
                 preRowSel + "+creditlocal else creditlocal end as creditlocal",
                "endlocal",
                preRowSel + "+debitqty else debitqty end as debitqty",
                preRowSel + "+creditqty else creditqty end as creditqty", "endqty", "rowtype",
                "0.0 debitprice","0.0 creditprice"}
        ))).filter("rowtype!=0");
        /** 明细行累计余额 **/
        union = union.orderBy(addDateAndVchNumberAndCustomSort(addDefaultSortFields(new String[]{"accountnumber", "accountname",
            "accountdc", "currencycolumn", "measureunit",  period, "rowtype"}), filterInfo));
        // Running balance over opening and detail rows of one key; for example, opening endlocal
        // 100, then a debit of 30 gives 130, then a credit of 50 gives 80.
        String group = caseWhen + "then cast(PreRowValue() as decimal) ";
        union = union.select(addSortField(addAssType(
            new String[]{"currencycolumn", "localrate", "measureunit",
                "basecurrency", "periodyear", "dc", "voucherid", "fentryid", "accountnumber", "accountname",
                "accountdc", period, "datefield", "bizdate", "vouchernumber", "desc",
                "debitfor", "creditfor",
                group + "+debitfor-creditfor else endfor end as endfor",
                "debitlocal", "creditlocal",
                group + "+debitlocal-creditlocal else endlocal end as endlocal",
                "debitqty", "creditqty",
                group + "+debitqty-creditqty else endqty end as endqty",
                "rowtype", "debitprice","creditprice"
            }
        )));
        // Detail, opening, period and year rows are combined before the final ordering.
        union = union.union(periodSet).union(yearSet);

        union = union.orderBy(addDateAndVchNumberAndCustomSort(addDefaultSortFields(new String[]{"accountnumber",
            "accountname", "accountdc", "currencycolumn", "measureunit", period, "rowtype"}), filterInfo));
        // Period and year rows take the preceding row's end values, while opening and detail rows
        // keep their own. For example, a period ending on a balance of 80 shows 80 on both its
        // total and year rows.
        String preCon = caseWhen + "and rowtype!=1 and rowtype!=2 then cast(PreRowValue() as decimal) ";
        String basecurrencyStr = currLocal + " basecurrency";
        // With nozeroperiod, basecurrency is kept as the joins produced it, so doCheckBoxFilter
        // can drop rows where it is null.
        if(filterInfo.getBoolean("nozeroperiod")){
            basecurrencyStr = "basecurrency";
        }
        // Voucher prices are renamed ori*, so the price expressions below can keep them for detail
        // rows.
        union = union.select(addAssType(
            new String[]{
                "currencycolumn", "localrate", "measureunit", basecurrencyStr, "periodyear",
                "dc", "voucherid", "fentryid", "accountnumber",
                "accountname", "accountdc", period, "datefield", "bizdate", "vouchernumber",
                "desc", "debitfor", "creditfor",
                preCon + "else endfor end as endfor", "debitlocal", "creditlocal",
                preCon + "else endlocal end as endlocal", "debitqty", "creditqty",
                preCon + "else endqty end as endqty","rowtype", "debitprice oridebitprice", "creditprice oricreditprice"
            }
        ));
        if (filterInfo.getBoolean("showqty")){
            List<String> fields = ReportUtils.getSetField(union);
            String[] fieldNames = "debit,credit,end".split(",");
            for (String fieldName : fieldNames){
                String casePrice = "" ;
                if(Objects.equals(fieldName, "end")){
                    // End price is the absolute amount divided by quantity, taking the foreign
                    // amount first. For example, endfor 1000 and endqty 4 give 250; with endfor 0
                    // and endlocal 600, the result is 150.
                    casePrice = "case when " + fieldName + "qty!=0 and "+ fieldName +"for!=0 then abs("+fieldName+"for/"+fieldName+"qty) when "+fieldName+"local!=0 and "+fieldName+"qty!=0 then abs("+fieldName+"local/"+fieldName+"qty) else 0 end as "+fieldName+"price";
                    // In base-currency mode the local amount is tried first.
                    if(CurrencyReportEnum.baseCurrency(filterInfo.getString("currency"))){
                        casePrice= "case when " + fieldName + "local!=0 and "+ fieldName +"qty!=0 then abs("+fieldName+"local/"+fieldName+"qty) when "+fieldName+"qty!=0 and "+fieldName+"for!=0 then abs("+fieldName+"for/"+fieldName+"qty) else 0 end as "+fieldName+"price";

                    }
                }else {
                    // For rows other than detail rows, the price is computed the same way from
                    // debit or credit amounts; detail rows (rowtype 2) keep the voucher's own
                    // price.
                    casePrice = "case when rowtype!=2 and " + fieldName + "qty!=0 and "+ fieldName +"for!=0 then abs("+fieldName+"for/"+fieldName+"qty) when rowtype!=2 and "+fieldName+"local!=0 and "+fieldName+"qty!=0 then abs("+fieldName+"local/"+fieldName+"qty) when rowtype=2 then ori" + fieldName + "price else 0 end as "+fieldName+"price";
                    if(CurrencyReportEnum.baseCurrency(filterInfo.getString("currency"))){
                        casePrice= "case when rowtype!=2 and " + fieldName + "local!=0 and "+ fieldName +"qty!=0 then abs("+fieldName+"local/"+fieldName+"qty) when rowtype!=2 and "+fieldName+"qty!=0 and "+fieldName+"for!=0 then abs("+fieldName+"for/"+fieldName+"qty) when rowtype=2 then ori" + fieldName + "price else 0 end as "+fieldName+"price";

                    }
                }
                fields.add(casePrice);
            }
            union = union.select(fields.toArray(new String[0]));
        }
        periodSet.close();
        yearSet.close();
        return doCheckBoxFilter(union);
    }

    /**
     * Applies the zero-display options per group. Groups are keyed by the flex fields, account
     * number, currency and unit, and ReportGroupFilter evaluates the registered functions.
     */
    private DataSet doCheckBoxFilter(DataSet ds) {
        List<String> assTypeList = new ArrayList<>(allFlexFieldSelected);
        assTypeList.add("accountnumber");
        assTypeList.add("currencycolumn");
        assTypeList.add("measureunit");
        ReportGroupFilter filter = new ReportGroupFilter(assTypeList);

        if (filterInfo.getBoolean("nodisplayforzero")) {
            // For nodisplayforzero, detail rows (rowtype 2) are the characteristic rows, and each
            // of them is kept.
            filter.addFilterFunction(new ReportGroupFilter.IGroupFilterFunction() {
                @Override
                public boolean needRemain(Row row) {
                    return true;
                }

                @Override
                public boolean isCharacteristicRow(Row row) {
                    return 2 == row.getInteger("rowtype");
                }
            });
        }
        if (filterInfo.getBoolean("balancezero")) {
            // Always checks endlocal; it adds endfor when currency is queried and endqty when
            // quantity is shown, skipping any field not in the row meta.
            Set<String> checkFields = new HashSet<>();
            checkFields.add("endlocal");
            if (queryParamRpt.isQueryCurrency()) {
                checkFields.add("endfor");
            }
            if (queryParamRpt.isShowQty()) {
                checkFields.add("endqty");
            }
            long endPeriod = filterInfo.getLong("endperiod");
            RowMeta rowMeta = ds.getRowMeta();
            List<Integer> endFieldsIdxes = checkFields.stream()
                    .map(field -> rowMeta.getFieldIndex(field, false))
                    .filter(i -> i != -1).collect(Collectors.toList());
            // The characteristic row is the end period's total row. It is kept when any checked
            // end value is non-zero; for example, endlocal 0 and endfor 0 fail.
            filter.addFilterFunction(new ReportGroupFilter.IGroupFilterFunction() {
                @Override
                public boolean needRemain(Row row) {
                    return endFieldsIdxes.stream()
                            .anyMatch(f -> row.getBigDecimal(f) != null && row.getBigDecimal(f).compareTo(BigDecimal.ZERO) != 0);
                }

                @Override
                public boolean isCharacteristicRow(Row row) {
                    return row.getInteger("rowtype") == 3 && row.getLong("period") == endPeriod;
                }
            });
        }

        ds = filter.doFilter(ds);
        // Drops rows whose basecurrency is null, a value setGroupData leaves in place when
        // nozeroperiod is set.
        if(filterInfo.getBoolean("nozeroperiod")){
            ds = ds.filter("basecurrency != null");
        }
        return ds;
    }

    /**
     * Adds constant columns so that datasets without assist data still match the union layout: 0
     * for assist ids and descriptive assists, null for sort extras.
     */
    private DataSet addNullComAssistField(DataSet dataSet) {
        for (String comAssistField : COMASSIST_LIST) {
            dataSet = dataSet.addField("0L", comAssistField);
        }
        for (String field : descAssgrpList) {
            dataSet = dataSet.addField("0L", field);
        }
        for (String field : sortExtFields) {
            dataSet = dataSet.addField("null ", field);
        }
        return dataSet;
    }

    /**
     * Appends " and cast(PreRowValue(f) as …)==f " for each flex field, using String for
     * manual-text fields and long for the others. The input must end with a space.
     */
    private String addAssTypeCase(String sel) {
        StringBuilder selBuilder = new StringBuilder(sel);
        for (String ass : allFlexFieldSelected) {
            if (txtFlexFieldSelected.contains(ass)) {
                selBuilder.append("and cast(PreRowValue(").append(ass).append(") as String)==").append(ass).append(" ");
            } else {
                selBuilder.append("and cast(PreRowValue(").append(ass).append(") as long)==").append(ass).append(" ");
            }
        }
        sel = selBuilder.toString();
        return sel;
    }
    /**
     * Appends the same kind of long equality tests for the common assist id columns.
     */
    private String addComAssistCase(String sel) {
        StringBuilder selBuilder = new StringBuilder(sel);
        for (String ass : COMASSIST_LIST) {
            selBuilder.append("and cast(PreRowValue(").append(ass).append(") as long)==").append(ass).append(" ");
        }
        sel = selBuilder.toString();
        return sel;
    }

    /** 在选择字段前后追加核算维度、核算项目、描述性辅助及扩展排序字段 */
    private String[] addAssType(String[] sel) {
        // Output order is the flex fields, the given items, the assist ids, the descriptive
        // assists and then the sort extras; the unioned selects rely on this order matching.
        List<String> list =  Arrays.asList(sel);
        List<String> assTypeList = new ArrayList<>();
        assTypeList.addAll(allFlexFieldSelected);
        assTypeList.addAll(list);
        assTypeList.addAll(COMASSIST_LIST);
        assTypeList.addAll(descAssgrpList);
        assTypeList.addAll(sortExtFields);

        String[] resultSel = assTypeList.toArray(new String[0]);
        return resultSel;
    }
    private String[] addDefaultSortFields(String[] sel) {
        // Same as addAssType except that the descriptive assist columns are left out.
        List<String> list =  Arrays.asList(sel);
        List<String> assTypeList = new ArrayList<>();
        assTypeList.addAll(allFlexFieldSelected);
        assTypeList.addAll(list);
        assTypeList.addAll(COMASSIST_LIST);
        assTypeList.addAll(sortExtFields);

        String[] resultSel = assTypeList.toArray(new String[0]);
        return resultSel;
    }

    private String[] addFlexFields(String[] sel) {
        // Puts the flex fields in front of the given items and adds nothing else.
        List<String> list =  Arrays.asList(sel);
        List<String> assTypeList = new ArrayList<>();
        assTypeList.addAll(allFlexFieldSelected);
        assTypeList.addAll(list);
        String[] resultSel = assTypeList.toArray(new String[0]);
        return resultSel;

    }

    /**
     * Wraps each listed amount or id field as "case when f==null then 0 else f end as f". The
     * membership test is a substring search on the comma-joined name string.
     */
    public List<String> nullToZero(List<String> fields){
        List<String> cList = new ArrayList<>(fields.size());
        String nFields = "currencycolumn,measureunit,basecurrency,debitfor,creditfor,endfor,debitlocal,creditlocal,endlocal,debitqty,creditqty,endqty";
        for (String field:fields){
            String cfield = field;
            if (nFields.contains(field)) {
                cfield = "case when " + field + "==null then 0 else " + field + " end as "+field;
            }
            cList.add(cfield);
        }
        return cList;
    }

    /**
     * Registered in the context as the sum-by columns.
     */
    private static final String[] SUMBY = {"debitlocal", "creditlocal"};
    /**
     * Keys resolved by getGroupField into the column arrays below.
     */
    private static final String uinit = "uinit";
    private static final String uinit_gperiod = "uinit_gperiod";

    // 分组字段
    private static final String[] uinitField = {"currencycolumn", "localrate", "measureunit",
        "basecurrency", "enddate", "periodyear", "dc", "voucherid", "fentryid", "accountnumber",
        "accountname", "accountdc", "period", "datefield", "bizdate",
        "vouchernumber", "desc", "debitfor", "creditfor", "endfor",
        "debitlocal", "creditlocal", "endlocal", "debitqty", "creditqty", "endqty", "rowtype", "debitprice","creditprice"};
    /**
     * Has the same content as uinitField.
     */
    private static final String[] uinit_gperiodField = {"currencycolumn", "localrate", "measureunit",
        "basecurrency", "enddate", "periodyear", "dc", "voucherid", "fentryid", "accountnumber",
        "accountname", "accountdc", "period", "datefield", "bizdate",
         "vouchernumber", "desc",
        "debitfor", "creditfor", "endfor", "debitlocal", "creditlocal",
        "endlocal", "debitqty", "creditqty", "endqty", "rowtype", "debitprice","creditprice"};
    private static final String gfield = "gfield";
    private static final String gperiod = "gperiod";
    /**
     * Group key of the period rows; the flex fields are added in front of it where it is used.
     */
    private static final String[] gfieldField = {"accountnumber","accountname","accountdc","currencycolumn","measureunit"};
    private static final String[] gperiodField = {period,"enddate", "periodyear", "accountnumber","accountname","accountdc","currencycolumn","localrate","measureunit"};
    private static final String byearbal = "byearbal";
    private static final String[] byearbalField = {"accountnumber","currencycolumn","localrate","measureunit","yeardebitfor","yearcreditfor","yeardebitlocal","yearcreditlocal","yeardebitqty","yearcreditqty"};

    /**
     * Maps a key to its column array; an unknown key returns null.
     */
    private String[] getGroupField(String groupSel) {
        String[] group = null;
        switch (groupSel) {
            case uinit:
                group = uinitField;
                break;
            case uinit_gperiod:
                group = uinit_gperiodField;
                break;
            case gfield:
                group = gfieldField;
                break;
            case gperiod:
                group = gperiodField;
                break;
            case byearbal:
                group = byearbalField;
                break;
            default:
                break;
        }
        return group;
    }

    /**
     * Copies the given columns and appends the common assist id columns.
     */
    private String[] addComAssistField(String[] group){
        List<String> list =  Arrays.asList(group);
        List<String> addComAssistList = new ArrayList<>(list);
        addComAssistList.addAll(COMASSIST_LIST);

        String[] addComAssistField = addComAssistList.toArray(new String[0]);
        return addComAssistField;

    }

    /**
     * Appends typenumber and billno, which the custom sort can order by.
     */
    private String[] addSortField(String[] group){
        List<String> list =  Arrays.asList(group);
        List<String> addedSortList = new ArrayList<>(list);
        addedSortList.add("typenumber");
        addedSortList.add("billno");
        String[] addedSortField = addedSortList.toArray(new String[0]);
        return addedSortField;

    }

    /**
     * Builds the voucher filters. These cover the period range, bill status B or C, organisation,
     * book type, historical accounts, the assist groups found in the balances, currency, units,
     * common gl_voucher filters and assist filters.
     */
    private QFilter[] filterVoucher(FilterInfo filter, Set<Long> hgIds) {
        List<QFilter> filters = new ArrayList<>();
        DynamicObject periodFrom = filter.getDynamicObject(startPeriod);
        DynamicObject periodTo = filter.getDynamicObject(endPeriod);
        QFilter fperiod;

        // Compares period primary keys, so the range is by id.
        fperiod = new QFilter("period", ">=", periodFrom.getPkValue()).and(new QFilter("period", "<=", periodTo.getPkValue()));
        filters.add(fperiod);

        String[] fBillStatus = ("B,C").split(",");
        QFilter billFilter;
        // With profit/loss subtraction, vouchers whose source type is "1" are excluded.
        if (filter.getBoolean("issubstractpl")) {
            filters.add(new QFilter("sourcetype", "!=", "1"));  //结转损益生成的凭证
        }
        billFilter = new QFilter(billStatus, "in", fBillStatus);
        filters.add(billFilter);

        QFilter orgf = new QFilter("org", "=", filter.getLong("org"));
        filters.add(orgf);

        filters.add(new QFilter("booktype", "=", filter.getLong("booktype")));

        // 按历史科目过滤
        filters.add(new QFilter("entries.account", "in", RptAccountServiceHelper.queryHistoryAcctIdsByEOrgAndAssistItemsForVoucher(
            queryParamRpt.getFilterInfo(),
            queryParamRpt.getAllEntityOrgs(), queryParamRpt.getAccountTable(), queryParamRpt.getEndPeriod(), null)));
        // 按余额数据中的核算项目组合过滤
        filters.add(new QFilter("entries.assgrp", "in", hgIds));

        // A specific currency adds an entry currency filter; base currency and all currencies add
        // none.
        if (filter.getString("currency") != null) {
            String currencyVal = filter.getString("currency");
            if (!CurrencyReportEnum.baseCurrency(currencyVal) && !CurrencyReportEnum.allCurrency(currencyVal)) {
                QFilter fcurrency = new QFilter("entries.currency", "=",
                        Long.parseLong(filter.getString("currency")));
                filters.add(fcurrency);
            }
        }

        // Restricts entries to the selected measure units, if any are selected.
        if (filter.getDynamicObjectCollection("measureunits") != null) {
            DynamicObjectCollection unitsDynColl = filter.getDynamicObjectCollection("measureunits");
            List<Long> ids = new ArrayList<>(unitsDynColl.size());
            for (DynamicObject dyn : unitsDynColl) {
                ids.add(dyn.getLong("id"));
            }
            QFilter funits = new QFilter("entries.measureunit", "in", ids.toArray());
            filters.add(funits);
        }

        /** 通用过滤条件*/
        Map<String, List<QFilter>> deFilterMap = filter.getCommFilters();
        // Common filters registered for gl_voucher are applied as they are.
        if (deFilterMap.get("gl_voucher") != null) {
            filters.addAll(deFilterMap.get("gl_voucher"));
        }

        // Assist filters are built against the entry fields by prefixing each key with "entries.".
        filters.addAll(queryParamRpt.getComAssistFiltersForBill(key -> "entries." + key));
        return filters.toArray(new QFilter[0]);
    }

    /**
     * Builds one "in" filter for each recorded assist that has ids, skipping empty sets, with the
     * given prefix on the field key.
     */
    private List<QFilter> buildComAssistQfilters(String prefix) {
        // 辅助核算项目过滤的值设置
        List<QFilter> comAssistList = new ArrayList<>(8);
        for (Tuple2<String, Set<Long>> tuple2 : COMASSIST_VALUE_LIST) {
            Set<Long> ids = tuple2.t2;
            if (ids.isEmpty()) continue;
            String fieldKey = tuple2.t1;
            comAssistList.add(new QFilter(prefix + fieldKey, "in", ids));
        }
        return comAssistList;
    }
}
