/*
 * Builds the right-hand balance list of an assist-dimension tree report for one selected tree node
 * (pkName), by account, currency, period, measure unit and assist-dimension value, with a subtotal
 * row for each period. The query either hands off to AssistTotalBalanceQueryService or runs the
 * local path in getAccountBalanceResult. That path first lets initAssist fill assistMap from the
 * flex filter items, because SubsiDiaryHelper.assToAssgrp and resolveNullValHgId read that map. It
 * then turns the node into assist-group ids (hg) and reads balances one period at a time through
 * BalanceQueryExecutor. Each period's rows are grouped, joined to the dimension values, filtered
 * and unioned with total rows. The instance fields assistMap and assTypeSel carry state between
 * these steps.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.report.assisttotal.AssistTotalBalanceQueryService;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

/**
 * 辅助总账树形(右)查询
 */
public class AssistTotalTreeRightQueryRpt extends AbstractReportListDataPlugin {
    private static final String startPeriod = "startperiod";
    private static final String endPeriod = "endperiod";
    private static final String account = "account";//科目对应的basedatafield

    private static final String assistTxt = "gl_assist_txt";//辅助项文本实体

    private static final String assistDb = "gl_assist_bd";//辅助项基础资料实体

    private static final String assistType = "bd_asstacttype";//辅助类型

    /**
     * Tags stored as t1 of each assistMap entry, saying how a dimension's values are kept: text
     * values, base data with a string primary key, or base data with a long key.
     * resolveNullValHgId only tells TYPE_TXT apart from the other two.
     */
    private static final String TYPE_TXT = "type_txt";

    private static final String TYPE_BASE_STRING = "type_base_str";

    private static final String TYPE_BASE_LONG = "type_base_long";

    /**
     * Maps each flex field name to its type tag and the value set selected in the filter, in the
     * order of the flex filter items. initAssist fills it before assToAssgrp and
     * resolveNullValHgId read it.
     */
    private Map<String, Tuple2<String, Set<Object>>> assistMap = new LinkedHashMap<>();

    /**
     * Dimension column names used as extra select and group-by keys. When it is empty, rows are
     * grouped by account only and the balance set is not joined to the dimension data.
     */
    private List<String> assTypeSel = new ArrayList<>(4);

    /**
     * 必查字段
     */
    private static final String[] SEL_FIELD = {"accountid", "basecurrency", "currencyid", "periodid", "measureunitid", "beginqty", "beginfor", "beginlocal",
            "debitqty", "creditqty", "debitfor", "creditfor", "debitlocal", "creditlocal", "yeardebitqty", "yeardebitfor", "yeardebitlocal",
            "yearcreditqty", "yearcreditfor", "yearcreditlocal", "endqty", "endfor", "endlocal", "accountparent", "accountlevel", "accountnumber", "accountname"};

    /**
     * Returns the one-column empty set for a null node. Otherwise it uses the local path only when
     * the configuration switch is off and the filter has no enablev2 property, and the newer
     * service in every other case.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object pkName) throws Throwable {

        FilterInfo filterInfo = reportQueryParam.getFilter();
        if (pkName == null){
            return createEmptyData();
        }
        // Times the whole query; the result is logged through show after the chosen path returns.
        PerformanceWatch pw1 = new PerformanceWatch(this.getClass(),"assisbalance",false);
        pw1.start("assisbalance  start ");
        DataSet queryResult ;
        //获取配置开关中的值
        Boolean queryFlag = ReportConfiguration.ENABLE_ASSITTOTAL_NEWQUERY.getBoolean();
        //如果开关是false并且过滤条件中没有enablev2，则执行老查询方式
        if (!queryFlag && !reportQueryParam.getFilter().containProp("enablev2")){
            queryResult = getAccountBalanceResult(filterInfo,pkName);

        }else {
            AssistTotalBalanceQueryService assistTotalBalanceQueryService = new AssistTotalBalanceQueryService();
            //新的查询方式
            queryResult = assistTotalBalanceQueryService.queryBalanceByAssistRpt(reportQueryParam,pkName);
        }
        // Either path may give null (the local path does when every period is skipped), so callers
        // receive an empty DataSet instead.
        if (null == queryResult){
            queryResult = createEmptyData();
        }
        pw1.stop();
        pw1.show(true);
        return queryResult;
    }


    /**
     * 如果没有查到数据，返回一个空的dataset
     *
     * @return DataSet
     */
    private DataSet createEmptyData() {
        // The empty result carries only an accountid Long column and no rows, not the full column
        // set of a real result.
        RowMeta meta = RowMetaFactory.createRowMeta(new String[]{"accountid"}, new DataType[]{DataType.LongType});
        DataSetBuilder builder = Algo.create("fi.gl.createEmptyData").createDataSetBuilder(meta);
        return builder.build();
    }

    /**
     * Builds the comma-separated field list that is passed both to SubsiDiaryHelper.getBalance and
     * to BalanceQueryExecutor. The account name column is picked per org by a system parameter: if
     * that returns name, the text is "account.name accountname".
     */
    private String buildSelectField(FilterInfo filterInfo) {

        StringBuilder sb = new StringBuilder();
        sb.append("account,currency,account.parent accountparent,account.level accountlevel,account.number accountnumber,");
        // 查询科目名称
        String accountNameField = GLUtil.getAcctNameBySysParam(filterInfo.getLong("org"));
        sb.append(String.format("account.%s accountname,", accountNameField));

        //试算平衡表的期初，期末使用的是amount余额类型
        //科目用币，本位币数量核算
        sb.append("beginqty,beginfor,beginlocal,debitqty,creditqty,debitfor,creditfor,debitlocal,creditlocal,yeardebitqty,yeardebitfor,yeardebitlocal,yearcreditqty,yearcreditfor,yearcreditlocal,endqty,endfor,endlocal,assgrp assgrpid");
        // The measureunit column is read only under the same condition that makes the period loop
        // keep measureunit as measureunitid. Without it, the loop fills in 0L instead.
        if (filterInfo.getDynamicObjectCollection("measureunits") != null || filterInfo.getBoolean("showqty")) {
            sb.append(",measureunit");
        }
        return sb.toString();
    }

    /**
     * 辅助总账查询,核心的取数逻辑
     * @param filterInfo 过滤条件信息
     * @param pkName 参数
     * @return DataSet
     */
    private DataSet getAccountBalanceResult(FilterInfo filterInfo,Object pkName){
        //根据传过来的辅助条件初始化辅助项
        initAssist(filterInfo);
        //组装需要过滤的辅助类型result
        for (FilterItemInfo itemInfo : filterInfo.getFlexFilterItems()) {
            // Each flex filter item becomes a dimension column, in filter order.
            String key = itemInfo.getPropName();
            assTypeSel.add(key);
        }
        // Unless all data is being exported, a node whose values are all "0", "-1" or "", or a
        // group node, drops every dimension column. The report then sums by account alone.
        if (!SubsiDiaryHelper.isExportAll(filterInfo)) {
            if (isAllNull(pkName)||filterInfo.getBoolean("isgroupnode")){
                assTypeSel.clear();
            }
        }

        // hgIds are the assist-group ids matching the node. They limit the balance query for every
        // period.
        List<Long> hgIds = new ArrayList<>(10);
        DataSet assTypeData = SubsiDiaryHelper.assToAssgrp(filterInfo,pkName,assistMap);
        for (Row row :assTypeData.copy()){
            hgIds.add(row.getLong("hg"));
        }
        //汇总的场景不走过滤
        //如果为true，说明是汇总数据
        boolean gpFlag = hgIds.size() == 1 && hgIds.get(0) == 0;
        String balanceSel = buildSelectField(filterInfo);

        //读取关联辅助项的余额表
        DataSet balanceData = SubsiDiaryHelper.getBalance(filterInfo, balanceSel, null);
        boolean flag = filterInfo.getBoolean("showleafaccount");
        DataSet endSet = null;
        //导出全部数据时，根据余额表重新取辅助项组合
        assTypeData = resolveHgIds(filterInfo,hgIds,assTypeData,balanceData);
        if (gpFlag){
            // On this path pkName must be a Map of dimension name to value.
            assTypeData = resolveNullValHgId((Map<String, Object>) pkName, hgIds, assTypeData, balanceData);
        }

        //本币 本位币
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(filterInfo.getLong("org"), filterInfo.getLong("booktype"));
        // The book's base currency id is written as a constant basecurrency column on every row.
        long currLocal = book.getBaseCurrencyId();
        long startPeriodId = filterInfo.getLong(startPeriod);
        long endPeriodId = filterInfo.getLong(endPeriod);
        // Selects the bd_period rows whose id lies between the start and end period ids and whose
        // period type matches the filter. No sort order is requested.
        QFilter startFilter = new QFilter("id", ">=", startPeriodId);
        QFilter endFilter = new QFilter("id", "<=", endPeriodId);
        //仅选择查询范围内的期间
        QFilter typeFilter = new QFilter("periodtype", "=", filterInfo.getDynamicObject("periodtype").getLong("id"));
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id", new QFilter[]{startFilter, endFilter,typeFilter});
        DataSet dataSet;
        //根据期间循环进行处理
        for (DynamicObject db : coll) {
            // Each pass asks for a single period (start and end both periodId), so every row is
            // that period's balance.
            long periodId = db.getLong("id");
            //第一步，根据过滤条件查出对应的科目期间数据
            dataSet = getAccountBalance(filterInfo, balanceSel, hgIds, periodId);
            //未选择计量单位，此处重新赋值一下
            if (filterInfo.getDynamicObjectCollection("measureunits") == null && !filterInfo.getBoolean("showqty")) {
                dataSet = dataSet.select(new String[]{"account accountid", currLocal + " basecurrency", "currency currencyid", periodId + " periodid",
                        "beginqty", "beginfor", "beginlocal",
                        "debitqty", "creditqty", "debitfor", "creditfor", "debitlocal", "creditlocal",
                        "yeardebitqty", "yeardebitfor", "yeardebitlocal", "yearcreditqty", "yearcreditfor", "yearcreditlocal",
                        "endqty", "endfor", "endlocal",
                        "accountparent", "accountlevel", "accountnumber", "accountname", "assgrpid"})
                        .addField("0L", "measureunitid");
            } else {
                dataSet = dataSet.select(new String[]{"account accountid", currLocal + " basecurrency", "currency currencyid", periodId + " periodid",
                        "measureunit measureunitid",
                        "beginqty", "beginfor", "beginlocal",
                        "debitqty", "creditqty", "debitfor", "creditfor", "debitlocal", "creditlocal",
                        "yeardebitqty", "yeardebitfor", "yeardebitlocal", "yearcreditqty", "yearcreditfor", "yearcreditlocal",
                        "endqty", "endfor", "endlocal",
                        "accountparent", "accountlevel", "accountnumber", "accountname", "assgrpid"});
            }
            // A copy of the dimension columns for this period. resultSel takes those values from
            // assTypeData during the join.
            List<String> assTypeList = new ArrayList<>(this.assTypeSel);
            String[] resultSel = assTypeList.toArray(new String[]{});


            //第二步，根据辅助总账的要求对数据进行分组、排序

            List<String> sum = Arrays.asList(
                    new String[]{"beginqty", "beginfor", "beginlocal", "debitqty", "creditqty", "debitfor", "creditfor",
                            "debitlocal", "creditlocal", "yeardebitqty", "yeardebitfor", "yeardebitlocal",
                            "yearcreditqty", "yearcreditfor", "yearcreditlocal", "endqty", "endfor", "endlocal"});

            // Account attributes are grouping keys so they survive the sum. Dimension columns are
            // appended, giving one row per account and value combination.
            List<String> groupBy = new ArrayList<>(Arrays.asList(
                    new String[]{"accountid", "basecurrency", "currencyid", "periodid", "measureunitid",
                            "accountparent", "accountlevel", "accountnumber", "accountname"}));

            if (!this.assTypeSel.isEmpty()) {
                groupBy.addAll(this.assTypeSel);
            }
            // SEL_FIELD holds no assgrpid, so rows of different assist groups under the same
            // account are summed into one.
            if (this.assTypeSel.isEmpty()) {
                GroupbyDataSet groupbyDataSet = dataSet.select(AssistTotalTreeRightQueryRpt.SEL_FIELD).groupBy(groupBy.toArray(new String[]{}));

                for (String field : sum) {
                    groupbyDataSet = groupbyDataSet.sum(field);
                }
                //科目排序
                dataSet = groupbyDataSet.finish()
                        .addField("1", "rowtype")
                        .orderBy(new String[]{"accountid"})
                        .orderBy(new String[]{"accountnumber"});
            } else {
                // The inner join keeps only balance rows whose assgrpid appears as hg in
                // assTypeData, and brings in the dimension value columns. rowtype 1 marks these as
                // detail rows.
                GroupbyDataSet groupbyDataSet = dataSet.join(assTypeData.copy(), JoinType.INNER).on("assgrpid", "hg")
                        .select(AssistTotalTreeRightQueryRpt.SEL_FIELD, resultSel)
                        .finish().groupBy(groupBy.toArray(new String[]{}));

                for (String field : sum) {
                    groupbyDataSet = groupbyDataSet.sum(field);
                }
                //科目排序
                dataSet = groupbyDataSet.finish()
                        .addField("1", "rowtype")
                        .orderBy(new String[]{"accountid"})
                        .orderBy(new String[]{"accountnumber"});
            }

            // Fixes column order as SEL_FIELD, rowtype, then dimensions. The total rows built
            // below list their columns in the same order so that the union lines up.
            List<String> selField = new ArrayList<>(Arrays.asList(AssistTotalTreeRightQueryRpt.SEL_FIELD));
            selField.add("rowtype");
            selField.addAll(assTypeSel);
            dataSet = dataSet.select(selField.toArray(new String[]{}));
            //相等零不显示
            StringBuilder noZeroFilter = new StringBuilder();
            if (filterInfo.getBoolean("nodisplayforzero")) {
                if (noZeroFilter.length() > 0) {
                    noZeroFilter.append(" or ");
                }
                noZeroFilter.append("debitlocal != 0.0 or creditlocal != 0.0");
            }
            //期末为零不显示
            if (filterInfo.getBoolean("balancezero")) {
                if (noZeroFilter.length() > 0) {
                    noZeroFilter.append(" or ");
                }
                noZeroFilter.append("endlocal != 0.0");
            }
            if (noZeroFilter.length() > 0) {
                dataSet = dataSet.filter(noZeroFilter.toString());
            }
            DataSet totalDataSet;
            // Totals are taken before the level filter. With showleafaccount every remaining row
            // is summed; otherwise only level-1 account rows are.
            if (flag) {
                totalDataSet = dataSet.copy();
            } else {
                totalDataSet = dataSet.copy().filter("accountlevel = 1");
            }
            // If the level filter leaves nothing, the whole period is skipped, its total row
            // included.
            dataSet = ReportHelper.filterLevel(dataSet, filterInfo, Tuple.create("accountid", "id"), filterInfo.getLong("org"));
            //如果没数据，跳过该期间
            if (dataSet.isEmpty()) {
                continue;
            }
            //每个期间的合计，需要根据辅助项类型分组

            List<String> sumGroupBy = new ArrayList<>(assTypeList);
            sumGroupBy.add("periodid");

            DataSet totalSet = totalDataSet.groupBy(sumGroupBy.toArray(new String[]{}))
                    .sum("beginlocal").sum("debitlocal").sum("creditlocal")
                    .sum("yeardebitlocal").sum("yearcreditlocal").sum("endlocal")
                    .finish();

            // Total rows use constant placeholders for the account columns. Of the summed amounts,
            // only debitlocal, creditlocal, yeardebitlocal and yearcreditlocal are kept;
            // beginlocal and endlocal are set to null.
            List<String> field = new ArrayList<>(Arrays.asList(new String[]{"0L accountid", currLocal + " basecurrency", "0L currencyid", "periodid",
                    "0L measureunitid", "0 beginqty", "null beginfor", "null beginlocal",
                    "0 debitqty", "0 creditqty", "null debitfor", "null creditfor", "debitlocal", "creditlocal",
                    "0 yeardebitqty", "null yeardebitfor", "yeardebitlocal", "0 yearcreditqty", "null yearcreditfor", "yearcreditlocal",
                    "0 endqty", "null endfor", "null endlocal",
                    "0L accountparent", "0 accountlevel", "null accountnumber", "null accountname"}));

            // rowtype 2 makes the final sort on dimensions, periodid and rowtype place each
            // period's total after its detail rows.
            field.add("2 rowtype");
            field.addAll(assTypeList);

            totalSet = totalSet.select(field.toArray(new String[]{}));
            DataSet unionSet = dataSet.union(totalSet);
            // endSet stays null until some period yields rows.
            if (endSet == null) {
                endSet = unionSet;
            } else {
                endSet = endSet.union(unionSet);
            }
        }
        //按照辅助、期间排序，合计放在期间最后一行
        if (!this.assTypeSel.isEmpty() && endSet != null) {
            List<String> list = new ArrayList<>(this.assTypeSel);
            list.add("periodid");
            list.add("rowtype");
            endSet = endSet.orderBy(list.toArray(new String[]{}));
        }

        // The accountlevel filter value must be a numeric string. Total rows have accountlevel 0,
        // so they pass any level of 0 or more.
        String level = filterInfo.getString("accountlevel");
        if (!flag && endSet != null) {
            endSet = endSet.filter("accountlevel <=" + Integer.valueOf(level));
        }

        return endSet;
    }

    /***
     * 判断所有的辅助项是否都未选择
     */
    private static boolean isAllNull(Object assList) {
        boolean isZero = true;
        if (assList instanceof Map) {
            Map<String, Object> param = (Map<String, Object>) assList;
            for (Map.Entry<String, Object> entry : param.entrySet()) {
                if (!"0".equalsIgnoreCase(entry.getValue().toString()) &&
                        !"-1".equalsIgnoreCase(entry.getValue().toString()) &&
                        !"".equalsIgnoreCase(entry.getValue().toString())) {
                    isZero = false;
                    break;
                }
            }
            if (isZero) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 当树上选择不全部辅助项，查询出余额表中对应辅助项没有值的assgrp
     *
     */
    private DataSet resolveNullValHgId(Object pkName, List<Long> hgIds, DataSet assTypeData, DataSet balanceData){
        hgIds.clear();
        String selectFields;
        QFilter fnotZero;
        QFilter filter;
        String entityName ;
        DataSet dataAccount = null;
        for (String flex : ((Map<String,Object>)pkName).keySet()){
            // assval is renamed to the dimension name, so the null test after the left join reads
            // that column.
            selectFields = "assval "+flex +", hg";
            entityName = assistDb;
            fnotZero = new QFilter("assval", "!=", 0);
            filter = new QFilter("asstype", "=", flex);
            Tuple2<String, Set<Object>> assistTuple = assistMap.get(flex);
            // Text dimensions are looked up in the text entity, and the not-zero test compares
            // with the character '0' instead of the number 0.
            if (TYPE_TXT.equals(assistTuple.t1)){
                entityName = assistTxt;
                fnotZero = new QFilter("assval", "!=", '0');
            }
            DataSet assSet = QueryServiceHelper.queryDataSet("SubsiDiaryHelper.assToAssgrp", entityName, selectFields, new QFilter[] {fnotZero,filter}, null);
            // The first dimension filters balanceData; each later one filters the previous result.
            // With keys a and b, the rows left are those lacking a value for both a and b.
            if (dataAccount == null){
                dataAccount = balanceData.copy().join(assSet, JoinType.LEFT)
                        .on("assgrpid", "hg")
                        .select(new String[]{"assgrpid", flex})
                        .finish().filter(flex + " is null");
            }else {
                dataAccount = dataAccount.copy().join(assSet, JoinType.LEFT)
                        .on("assgrpid", "hg")
                        .select(new String[]{"assgrpid", flex})
                        .finish().filter(flex + " is null");
            }
        }
            // An empty node map runs no loop pass, so dataAccount stays null and the query fails
            // with a business exception.
            if (dataAccount == null){
                throw new KDBizException(ResManager.loadKDString("未设置维度类型，不支持查询。", "SubsiDiaryRightQueryRpt_4",
                        GLApp.instance.reportModule()));
            }
            List<String> sel = ReportUtils.getSetField(assTypeData);
            sel.removeIf(x -> "hg".equalsIgnoreCase(x));
            Row dataRow ;
            // An assgrpid can appear once per balance row, so duplicates are possible.
            // getAccountBalance puts them into a HashSet.
            for (Row row:dataAccount){
                dataRow  = row;
                hgIds.add(dataRow.getLong("assgrpid"));
            }
        return assTypeData;
    }


    /**
     *  当勾选导出全部数据，根据余额表中查出的assgrp关联assTypeData，重新取辅助项组合及hg
     *
     * @param filterInfo 过滤条件信息
     * @param hgIds 辅助项组合ID集合
     *
     */
    private DataSet resolveHgIds(FilterInfo filterInfo, List<Long> hgIds, DataSet assTypeData, DataSet balanceData) {
        if (SubsiDiaryHelper.isExportAll(filterInfo)) {
            List<FilterItemInfo> fItemInfos = filterInfo.getFlexFilterItems();
            //过滤条件为空时查询全部
            boolean hasFilter = false;
            // A filter counts as set only when some flex item's value is a non-empty HashSet.
            for (FilterItemInfo itemInfo : fItemInfos) {
                if (StringUtils.isNotBlank(itemInfo.getValue()) && itemInfo.getValue() instanceof HashSet && ((HashSet) itemInfo.getValue()).size() > 0) {
                    hasFilter = true;
                }
            }
            // With a filter, the inner join keeps only groups matching the selected values.
            // Without one, the left join keeps every balance group, with null dimension columns
            // where nothing matches.
            JoinType type = hasFilter ? JoinType.INNER : JoinType.LEFT;
            List<String> fileds = SubsiDiaryHelper.getSetField(assTypeData);
            fileds.removeIf(x -> "hg".equalsIgnoreCase(x));
            // assgrpid is renamed to hg, so later joins on hg still work.
            assTypeData = balanceData.copy().join(assTypeData, type)
                    .on("assgrpid", "hg")
                    .select(new String[]{"assgrpid hg"}, fileds.toArray(new String[]{}))
                    .finish();
            hgIds.clear();
            List<String> assList = ReportUtils.getSetField(assTypeData);
            // Grouping by every column with no aggregates removes duplicate rows left by the join.
            assTypeData = assTypeData.groupBy(assList.toArray(new String[]{}))
                    .finish();
            for (Row row : assTypeData.copy()) {
                hgIds.add(row.getLong("hg"));
            }
        }
        return assTypeData;
    }

    /**
     * 将查询报表设置的辅助信息设置成一个map
     *
     * @param filter 过滤条件信息
     */
    private void initAssist(FilterInfo filter) {
        List<FilterItemInfo> items = filter.getFlexFilterItems();
        for (FilterItemInfo filterItemInfo : items) {
            String propName = filterItemInfo.getPropName();
            String entityId = fillAssistTypeName(propName);
            // Each flex item's value must be a HashSet or null.
            Set<Object> value = (HashSet<Object>) filterItemInfo.getValue();

            //如果valuetype是文本，则实体为空。辅助项就会被放到文本实体中
            if (entityId == null) {
                assistMap.put(propName, new Tuple2<>(TYPE_TXT, value));
                continue;
            }
            IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
            // A varchar primary key marks base data with string ids; any other key type is tagged
            // TYPE_BASE_LONG.
            if (dataEntityType.getPrimaryKey() instanceof VarcharProp) {
                assistMap.put(propName, new Tuple2<>(TYPE_BASE_STRING, value));
                continue;
            }
            assistMap.put(propName, new Tuple2<>(TYPE_BASE_LONG, value));
        }
    }

    /**
     * 查询辅助项信息
     *
     * @param propName 辅助项字段名
     * @return 辅助项对应的实体标识
     */
    private String fillAssistTypeName(String propName) {
        // A bd_asstacttype row must exist for the flex field. valuetype "1" returns the configured
        // valuesource entity, "2" returns bos_assistantdata_detail, and any other value returns
        // null, which initAssist treats as text.
        QFilter qFilter = new QFilter("flexfield", "=", propName);
        DynamicObject queryOne = QueryServiceHelper.queryOne(assistType, "name,valuesource,valuetype", new QFilter[]{qFilter});
        String valType = queryOne.getString("valuetype");
        String entityId = null;
        switch (valType) {
            case "1":
                entityId = queryOne.getString("valuesource");
                break;
            case "2":
                entityId = "bos_assistantdata_detail";
                break;
        }
        return entityId;
    }


    /**
     * 将查询条件传入，调用余额查询执行器，查询出区间内科目发生额
     * @param filterInfo 查询外层传入的信息
     * @param balanceSel 查询的字段
     * @param assrgIds   辅助项集合
     * @param periodId   期间ID
     * @return {@link DataSet} 查询科目余额表的结果集
     */
    private DataSet getAccountBalance(FilterInfo filterInfo, String balanceSel, List<Long> assrgIds, long periodId) {
        long orgId = filterInfo.getLong("org");
        long bookTypeId = filterInfo.getLong("booktype");
        // 未指定账簿类型时取默认账簿
        if (bookTypeId == 0) {
            AccountBookInfo defaultBook = AccSysUtil.getDefaultBookFromAccSys((Long) filterInfo.getDynamicObject("org").getPkValue());
            if (defaultBook != null) {
                bookTypeId = defaultBook.getBookTypeId();
            }
        }
        QueryParam param = new QueryParam();
        Set<Long> acctIds;
        // Accounts chosen in the filter are used as they are. Otherwise getAccIds finds accounts
        // by the flex fields.
        if (filterInfo.getDynamicObjectCollection("account") != null && !filterInfo.getDynamicObjectCollection("account").isEmpty()) {
            acctIds = filterInfo.getDynamicObjectCollection("account").stream()
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast)
                    .collect(Collectors.toSet());

        } else {
            acctIds = getAccIds(filterInfo);
        }

        QFilter faccount = new QFilter("id", "in", acctIds);
        param.setAccountFilter(faccount);

        // The caller passes hgIds, which is never null. The HashSet removes duplicate group ids.
        if (assrgIds != null) {
            param.setAssGrpIds(new HashSet<>(assrgIds));
        }

        if (filterInfo.getDynamicObjectCollection("measureunits") != null) {
            DynamicObjectCollection unitsDynColl = filterInfo.getDynamicObjectCollection("measureunits");
            List<Long> uList = new ArrayList<>();
            for (DynamicObject dyn : unitsDynColl) {
                uList.add(dyn.getLong("id"));
            }
            param.setMeasureUnitIds(uList.toArray(new Long[0]));
        }

        String currencyVal = filterInfo.getString("currency");

        // basecurrency and allcurrency leave currency unrestricted. Any other value must parse as
        // a long currency id.
        if (!"basecurrency".equals(currencyVal) && !"allcurrency".equals(currencyVal)){
            long currencyId = Long.parseLong(filterInfo.getString("currency"));
            param.setCurrencyIds(new Long[]{currencyId});
        }

        param.setOnlyLeafAcctBal(filterInfo.getBoolean("showleafaccount"));
        param.setZeroAmtNoDisplay(filterInfo.getBoolean("nodisplayforzero"));
        param.setZeroBalNoDisplay(filterInfo.getBoolean("balancezero"));
        param.setSubstractPL(filterInfo.getBoolean("issubstractpl"));
        //设置科目版本取数的期间id
        param.setAccountVersionPeriodId(filterInfo.getLong("endperiod"));
        // Start and end are both periodId, and a constant period column is added for the grouping
        // below.
        DataSet balanceData = BalanceQueryExecutor.getInstance().getBalance(
                balanceSel,
                new Long[]{orgId},
                bookTypeId,
                filterInfo.getLong("accounttable"),
                periodId,
                periodId,
                param).addField(String.valueOf(periodId), "period");

        // Base currency sums the rows of all currencies into one per account, group, period and
        // unit, sets foreign amounts to 0 and currency to 0L. For example, a CNY row with endlocal
        // 100 and a USD row with endlocal 50 become one row with endlocal 150.
        boolean isBaseCurrency = "basecurrency".equals(currencyVal);
        if (isBaseCurrency) {
            boolean isHasMeasure = filterInfo.getDynamicObjectCollection("measureunits") != null || filterInfo.getBoolean("showqty");
            List<String> groupStr = new ArrayList<>();
            groupStr.add("account");
            groupStr.add("accountparent");
            groupStr.add("accountlevel");
            groupStr.add("accountnumber");
            groupStr.add("accountname");
            groupStr.add("assgrpid");
            groupStr.add("period");
            String[] selectStr = selFieldNoMeasure;
            if (isHasMeasure) {
                groupStr.add("measureunit");
                selectStr = selFieldWithMeasure;
            }
            long accountTable = filterInfo.getLong("accounttable");
            QFilter accountTableFilter = new QFilter("accounttable", "=", accountTable);
            DataSet accountDataSet = QueryServiceHelper.queryDataSet(
                    "gl.AssistTotalRightQueryRpt.groupSumAccount",
                    "bd_accountview",
                    "id,number accountnumber,parent accountparent,level accountlevel",
                    new QFilter[]{accountTableFilter},
                    null);
            DataSet balanceData1 = balanceData
                    .copy()
                    .groupBy(groupStr.toArray(new String[]{"1"}))
                    .sum("beginqty").sum("beginlocal")
                    .sum("debitqty").sum("creditqty").sum("debitlocal").sum("creditlocal")
                    .sum("yeardebitqty").sum("yeardebitlocal").sum("yearcreditqty").sum("yearcreditlocal")
                    .sum("endqty").sum("endlocal").finish();
            // The inner join on bd_accountview of the filter's account table drops balance rows
            // whose account is not in that table. Columns prefixed with left. come from the summed
            // balance.
            DataSet balanceData2 = balanceData1.copy()
                    .join(accountDataSet.copy(), JoinType.INNER)
                    .on("account", "id")
                    .select(selectStr)
                    .finish();
            return balanceData2;
        } else {
            return balanceData;
        }
    }

    /**
     * Widens a set of account ids to every bd_accountview id that shares one of their master ids.
     * A null or empty input gives an empty set without querying.
     */
    private HashSet<Long> acctMasterIDToID(HashSet<Long> ids) {
        HashSet<Long> masterIds = new HashSet<>();
        if (null == ids || ids.isEmpty()) {
            return masterIds;

        }
        QFilter filter = new QFilter("id", "in", ids);
        DataSet masterSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "masterid", new QFilter[]{filter}, null);

        for (Row row : masterSet) {
            long masterId = row.getLong("masterid");
            masterIds.add(masterId);
        }
        HashSet<Long> acctIds = new HashSet<>();
        QFilter mFilter = new QFilter("masterid", "in", masterIds);
        DataSet accSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "id", new QFilter[]{mFilter}, null);

        for (Row row : accSet) {
            long accId = row.getLong("id");
            acctIds.add(accId);
        }

        return acctIds;
    }

    /**
     * Finds account ids for the org and account table from the filter's flex field names, at the
     * end period's account version.
     */
    private Set<Long> getAccIds(FilterInfo filterInfo) {
        List<FilterItemInfo> fItemInfos = filterInfo.getFlexFilterItems();
        Set<String> flexField = new HashSet<>(8);
        for (FilterItemInfo info : fItemInfos) {
            flexField.add(info.getPropName());
        }
        long accountTable = filterInfo.getLong("accounttable");
        long orgID = filterInfo.getLong("org");
        return ReportUtils.getAccIdsByFlexFieldsForBalance(Collections.singletonList(orgID), accountTable, flexField, filterInfo.getLong("endperiod"));
    }

    /**
     * Projection after base-currency summing without measure units: quantities and local amounts
     * come from the summed side, foreign amounts are 0 and currency is 0L.
     */
    private final static String[] selFieldNoMeasure = {"left.beginqty beginqty", "0 beginfor", "left.beginlocal beginlocal",
            "left.debitqty debitqty", "left.creditqty creditqty", "0 debitfor", "0 creditfor",
            "left.debitlocal debitlocal", "left.creditlocal creditlocal", "left.yeardebitqty yeardebitqty",
            "0 yeardebitfor", "left.yeardebitlocal yeardebitlocal", "left.yearcreditqty yearcreditqty",
            "0 yearcreditfor", "left.yearcreditlocal yearcreditlocal",
            "left.endqty endqty", "0 endfor", "left.endlocal endlocal", "0L currency", "left.account account",
            "left.period period", "accountparent", "accountlevel", "accountnumber", "accountname", "assgrpid"};

    /**
     * Same projection as selFieldNoMeasure, plus the measureunit column from the summed side.
     */
    private final static String[] selFieldWithMeasure = {"left.beginqty beginqty", "0 beginfor", "left.beginlocal beginlocal",
            "left.debitqty debitqty", "left.creditqty creditqty", "0 debitfor", "0 creditfor",
            "left.debitlocal debitlocal", "left.creditlocal creditlocal", "left.yeardebitqty yeardebitqty",
            "0 yeardebitfor", "left.yeardebitlocal yeardebitlocal", "left.yearcreditqty yearcreditqty",
            "0 yearcreditfor", "left.yearcreditlocal yearcreditlocal",
            "left.endqty endqty", "0 endfor", "left.endlocal endlocal", "0L currency", "left.account account",
            "left.period period", "accountparent", "accountlevel", "accountnumber", "accountname",
            "left.measureunit measureunit", "assgrpid"};

    /**
     * When exporting, adds the accountancy type columns in front of the report columns.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        super.getColumns(columns);
        FilterInfo filterInfo= getQueryParam().getFilter();
        if (SubsiDiaryHelper.isExport(filterInfo)) {
            return addLeftColumn(columns,filterInfo);
        }
        return columns;
    }

    private List<AbstractReportColumn> addLeftColumn(List<AbstractReportColumn> columns, FilterInfo filterInfo) {

        List<AbstractReportColumn> leftColumns = new ArrayList<>();
        SubsiDiaryHelper.createAccountancyTypeColumns(leftColumns, filterInfo);
        // Inserting at index 0 places the new columns before every existing column.
        columns.addAll(0,leftColumns);
        return columns;
    }
}
