/*
 * Builds the rows behind the left-hand tree of the subsidiary ledger report, starting from the
 * distinct combinations of assist dimension values that appear in the balance table.
 * query(ReportQueryParam) picks either an aggregating balance query with zero filtering or a
 * faster distinct ORM query. query(param, map) then, when a show type is given, hangs those rows
 * under base data groups or under the entity's own hierarchy and normalises pid and id.
 * createMulTreeValue turns the tree rows into entry rows, swapping master ids for ids valid at the
 * end period date. query(param, map) sets entityId, treeAlias and standardId, and the tree
 * builders and createMulTreeValue read them, so on one instance it must run before the others.
 */
package kd.fi.gl.report.subsidiary;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.FlexDynamicOrmVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.bd.util.FlexDynamicOrmBuildHelper;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.report.QueryParamFactory;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;

import org.apache.commons.lang3.tuple.Triple;

public class SubsidiaryLeftQuery {

    private static final Log log = LogFactory.getLog(SubsidiaryLeftQuery.class);

    private static final String entryKey = "entryentity";
    private static final String groupStandard = "groupstandard";
    private static final String FIELD_NAME = "fieldname";// 辅助核算分录辅助字段
    private static final String showType = "showtype";// 页面显示分录行为
    private static final String treeName = "treename";// 辅助核算的树形名称
    private static final String treeEntryKey = "treeentryentity";
    private static final String assistBd = "gl_assist_bd";
    private static final String assistTxt = "gl_assist_txt";
    private static final String assType = "asstype";
    private static final String ASSIST_TYPE = "bd_asstacttype";
    /**
     * Group standard that queryGroupDetail filters on; set only when the parameter map carries
     * standardId, and the multi-level group path is taken only then.
     */
    private long standardId = 0L;
    /**
     * Column alias in the balance result that holds the tree's base data id; setOrgViewId also
     * uses it as the flexfield value to look up the assist type.
     */
    private String treeAlias;
    /**
     * Base data entity name; queryGroupDetail strips its first three characters to get the group
     * field and appends "groupdetail", and buildMulTreeEntrySet appends "group".
     */
    private String entityId;
    /**
     * Org view passed to the hierarchy helper; it stays 1 unless setOrgViewId runs, which
     * query(param, map) calls just before buildTreeEntrySet.
     */
    private long orgViewId = 1L;

    /**
     * Shared service used by queryLeftHgIDsFast to turn account master ids into account ids.
     */
    private static IAccountQueryService accountService = BDGLServiceFactory.getService(IAccountQueryService.class);


    /**
     * Always runs the base query; reshaping into a tree happens only when showType is present, and
     * it reads entityId, treeAlias and standardId from the map into fields first.
     */
    public DataSet query(ReportQueryParam param, Map<String, Object> paramMap) {
        String showType = (String) paramMap.get("showType");
        DataSet ds = this.query(param);
        if (showType != null) {
            entityId = (String) paramMap.get("entityId");
            treeAlias = (String) paramMap.get("treeAlias");
            if (paramMap.get("standardId") != null) {
                // Parsed through toString, so the map value may be a number or a numeric string.
                standardId = Long.parseLong(paramMap.get("standardId").toString());
                ds = buildMulTreeEntrySet(ds);
            } else {
                this.setOrgViewId();
                ds = buildTreeEntrySet(ds);
            }
            // A tree builder returns null when there is nothing to build: no input, an entity
            // outside the group list, or no non-null tree id. The caller then gets null rather
            // than an empty set.
            if (ds == null) {
                return null;
            }
            // pid and id are removed and added back as expressions at the end of the column list.
            // For example, a row with pid null and id 0 comes out with pid 0 and id -1.
            List<String> fieldList = getFieldsByDs(ds);
            fieldList.remove("pid");
            fieldList.remove("id");
            fieldList.add("case when pid=null then 0 else pid end as pid");
            fieldList.add("case when id=null or id=0 then -1 else id end as id");
            ds = ds.select(fieldList.toArray(new String[0]));
        }
        return ds;
    }

    /**
     * 快捷的查询左侧树entity业务点组合结果ID
     *
     * @param queryParam 报表参数对象
     * @return
     */
    DataSet queryLeftHgIDsFast(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        long org = filter.getLong("org");

        // Base balance filter: org, book type and account table, plus the combined-assist filters
        // on master id.
        QFilter balFilter = new QFilter("org", "=", org);
        balFilter.and(new QFilter("booktype", "=", filter.getLong("booktype")));
        balFilter.and(new QFilter("accounttable", "=", filter.getLong("accounttable")));
        // 辅助核算过滤条件
        getBalComAssistFilter(filter).forEach(balFilter::and);

        // With zero suppression on, only balance rows of the chosen period range that have a
        // positive count are kept. Otherwise only rows whose end period is GLUtil.MAX_PERIOD are
        // read.
        if (filter.getBoolean("nodisplayforzero")) {
            long beginPeriod = filter.getLong("startperiod");
            long endPeriod = filter.getLong("endperiod");
            // 期间过滤
            balFilter.and(new QFilter("endperiod", "in", PeriodUtil.getAvailableEndPeriodIds(">", beginPeriod, new Long[]{org})));
            balFilter.and(new QFilter("period", "in", GLUtil.getPeriodIds(beginPeriod, endPeriod)));
            balFilter.and(new QFilter("count", ">", 0)); // 必须不为零
        } else {
            balFilter.and(new QFilter("endperiod", "=", GLUtil.MAX_PERIOD)); // 期末
        }

        // 币别控件：默认人民币、只显示原币、只显示本位币
        String currencyId = filter.getString("currency");
        // The three keywords mean no currency restriction here; any other value is taken as a
        // currency id, and Long.valueOf throws NumberFormatException if it is not numeric.
        if (!"allcurrency".equals(currencyId) && !"basecurrency".equals(currencyId) && !"reportcurrency".equals(currencyId)) {
            balFilter.and(new QFilter("currency", "=", Long.valueOf(currencyId)));
        }

        // The report parameter is cached per thread, so queryLeftHgIDs and this method reuse one
        // instance within a request.
        QueryParamRpt rptParam = QueryParamFactory.createOrGetWithThreadCache(queryParam, "gl_rpt_subsidiaryledger",true);

        // 余额表查询所有的会计科目
        long tick = System.currentTimeMillis();
        Set<Long> acctmasterIds = SubsiDiaryHelper.getAcctMasterIdsNew(rptParam);

        balFilter.and(new QFilter("account", "in", acctmasterIds));
        log.info("SubsiDiaryHelper.getAcctMasterIdsNew cost:{}ms", System.currentTimeMillis() - tick);

        // 利用所有科目的masterid转换出对应的会计科目id
        tick = System.currentTimeMillis();
        // Balance rows are keyed by account master id, while the dynamic entity builder needs
        // concrete account ids, so the master ids are resolved under the org and account table.
        QFilter masterIdQf = new QFilter("masterid", "in", acctmasterIds);
        Set<Long> accountIdSet = new HashSet<>(64);
        DataSet accountDataSet = accountService.queryAccount(Collections.singleton(org), 0L, rptParam.getAccountTable(), Collections.singletonList(masterIdQf), "id");
        accountDataSet.forEachRemaining(row -> accountIdSet.add(row.getLong("id")));
        log.info("AccountUtils.queryAccountIds cost:{}ms", System.currentTimeMillis() - tick);

        FlexDynamicOrmVO flexDynamicOrmVO = FlexDynamicOrmBuildHelper.buildWithAccountSet("gl_balance", queryParam,
                accountIdSet, true);
        // The dynamic entity type carries the flex assist fields, and registering it on this ORM
        // lets queryDataSet resolve them on gl_balance.
        ORM orm = ORM.create();
        orm.setDataEntityType("gl_balance", flexDynamicOrmVO.getMainEntityType());

        List<QFilter> filters = new ArrayList<>(flexDynamicOrmVO.getFilters());
        filters.add(balFilter);
        String balanceSelect = String.join(",", flexDynamicOrmVO.getSelectFields().toArray(new String[]{}));
        // Each select item has the form "expression alias"; the expression before the first space
        // is sorted descending. For example, "a.f1 f1, a.f2 f2" gives "a.f1 desc,a.f2 desc".
        String orderBy = flexDynamicOrmVO.getSelectFields().stream().map(x -> x.split(" ")[0] + " desc").collect(Collectors.joining(","));
        // A distinct query capped at SUBSIDIARY_LEFT_GROUP_LIMIT rows, so only unique assist
        // combinations are returned.
        return orm.queryDataSet(getClass().getName() + "#assistBalanceQuery", "gl_balance", balanceSelect,
                filters.toArray(new QFilter[]{}), orderBy, ReportConfiguration.SUBSIDIARY_LEFT_GROUP_LIMIT.getInt(),
                WithDistinctable.get());
    }

    /**
     * 余额表查询持续一段时期内的余额情况 过滤条件逻辑如下: 1.组织、账簿、科目、科目表分录条件 2.如果勾选零余额不显示，过滤发生数为0的数据 3.如果勾选科目余额为零，分组查询
     *
     * @param queryParam 报表参数对象
     * @return
     */
    DataSet query(ReportQueryParam queryParam) {
        TimerFactory.Timer timer = TimerFactory.getTimer(SubsidiaryLeftQuery.class);
        // 余额表查询
        // 显示辅助核算分录
        FilterInfo filter = queryParam.getFilter();
        DataSet res;
        // The exact, aggregating balance query is used whenever zero-balance suppression is on,
        // or when configuration forces it; otherwise the faster distinct query on the balance
        // table is used.
        boolean needAccurateQuery = filter.getBoolean("balancezero");
        if (needAccurateQuery || ReportConfiguration.SUBSIDIARY_LEFT_ACCURATE_QUERY.getBoolean()) {
            res = this.queryLeftHgIDs(queryParam);
        } else {
            res = this.queryLeftHgIDsFast(queryParam);
        }
        // Logs the elapsed time of whichever branch ran.
        timer.time("left query end.");
        return res;
    }

    /**
     * 查询左侧树entity业务点组合结果ID
     *
     * @param queryParam 报表参数对象
     * @return
     */
    DataSet queryLeftHgIDs(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // 客户、供应商、物料等外键字段查询，启用多维度视图，获取分组辅助核算对应的字段和条件
        QueryParamRpt rptParam = QueryParamFactory.createOrGetWithThreadCache(queryParam, "gl_rpt_subsidiaryledger",true);
        // Both zero flags are turned off so the balance executor returns every row; zero
        // suppression is applied below through amtFilter on the selected amount columns instead.
        QueryParam param = SubsiDiaryHelper.getParam(rptParam, null, null);
        param.setZeroAmtNoDisplay(false);
        param.setZeroBalNoDisplay(false);
        // This list is extended in place with the assist filters and the dynamic-entity filters
        // before the balance query runs.
        List<QFilter> customFilter = param.getCustomFilter();

        // 辅助核算过滤条件
        customFilter.addAll(getBalComAssistFilter(filterInfo));

        // 左树分录过滤条件
        List<FlexUtils.AssistFilterEntry> assistEntries = new ArrayList<>(FlexUtils.buildAssistFilterInfo(queryParam));

        // Left is the dynamic balance entity type set on param, middle holds extra filters, and
        // right holds the assist select items in "expression alias" form.
        Triple<MainEntityType, List<QFilter>, List<String>> triple = FlexUtils
                .buildDynamicORMAssistOnBalanceWithZero(assistEntries, "gl_balance", true);
        param.setBalEntityType(triple.getLeft());
        customFilter.addAll(triple.getMiddle());

        // 勾选显示零余额不显示类型字段
        Tuple<List<String>, List<String>> zeroAmtAndGrpFields = getZeroAmtAndGrpFields(filterInfo);

        // 金额条件字段
        List<String> selectFields = new ArrayList<>(triple.getRight());
        selectFields.addAll(zeroAmtAndGrpFields.item1);

        // 分组相关字段
        selectFields.addAll(zeroAmtAndGrpFields.item2);

        // One org and the start to end period range; the select list is the assist items followed
        // by the amount and grouping fields.
        DataSet assistBds = BalanceQueryExecutor.getInstance().getBalance(String.join(", ", selectFields), new Long[]{filterInfo.getLong("org")},
                filterInfo.getLong("booktype"), filterInfo.getLong("accounttable"), filterInfo.getLong("startperiod"),
                filterInfo.getLong("endperiod"), param);

        // Joins the amount fields with OR, so a row survives if any amount is nonzero. For
        // example, [endlocal, endfor, count] gives "endlocal <> 0 or endfor <> 0 or count <> 0".
        // An empty list gives "", and the filter is skipped.
        String amtFilter = zeroAmtAndGrpFields.item1.stream().map(f -> f + " <> 0").collect(Collectors.joining(" or "));
        // The alias is the second space-separated token of each select item; the output keeps only
        // these columns.
        String[] assistFields =
                triple.getRight().stream().map(field -> field.split(" ")[1]).toArray(String[]::new);

        int grpLimit = ReportConfiguration.SUBSIDIARY_LEFT_GROUP_LIMIT.getInt();
        if (amtFilter.length() > 0) {
            // 过滤金额字段全为0的数据
            assistBds = assistBds.filter(amtFilter);
        }
        // Amount and grouping columns only decide which rows survive the filter; after projection,
        // distinct leaves one row per assist combination.
        assistBds = assistBds.select(assistFields).distinct();

        String[] orderBy = Arrays.stream(assistFields).map(f -> f + " asc").toArray(String[]::new);
        // Sorted ascending on every assist column, then cut to the first grpLimit rows.
        assistBds = assistBds.orderBy(orderBy).limit(0, grpLimit);
        return assistBds;
    }

    /**
     * 返回勾选显示零余额不显示类型字段
     *
     * @param filterInfo 前端过滤存放对象
     * @return
     */
    Tuple<List<String>, List<String>> getZeroAmtAndGrpFields(FilterInfo filterInfo) {
        // item1 lists the amount fields that must not all be zero, and item2 the extra grouping
        // fields. Example: balancezero on, currency not "basecurrency", showqty on and
        // nodisplayforzero on give [endlocal, endfor, endqty, count] and [currency, measureunit,
        // account].
        List<String> zeroAmtFields = new ArrayList<>(4);
        List<String> grpFields = new ArrayList<>(4);
        if (filterInfo.getBoolean("balancezero")) {
            // 按照本位币含发生额分组
            zeroAmtFields.add("endlocal");
            // 币别控件：默认人民币、只显示原币、只显示本位币
            if (!"basecurrency".equals(filterInfo.getString("currency"))) {
                grpFields.add("currency");
                zeroAmtFields.add("endfor");
            }
            // 显示数量或对照列选择具体计量单位
            if (filterInfo.getBoolean("showqty")) {
                grpFields.add("measureunit");
                zeroAmtFields.add("endqty");
            }
        }
        if (filterInfo.getBoolean("nodisplayforzero")) {
            // 科目零余额不显示
            zeroAmtFields.add("count");
        }
        // account is grouped whenever any amount field applies, so balances of different accounts
        // are checked separately.
        if (!zeroAmtFields.isEmpty()) {
            grpFields.add("account");
        }
        // May swap endlocal for the balance field of the chosen multi-currency.
        this.replaceByMulCur(filterInfo, zeroAmtFields);
        return new Tuple<>(zeroAmtFields, grpFields);
    }

    /**
     * 按照多币别选择，替换本位币为指定币别
     *
     * @param filterInfo    前端过滤存放对象
     * @param zeroAmtFields 科目零余额不显示字段
     */
    void replaceByMulCur(FilterInfo filterInfo, List<String> zeroAmtFields) {
        // A null mulcur or "LocalCurrency" leaves the list unchanged. Otherwise endlocal, only if
        // present, is replaced at index 0 by the END balance field configured for that currency.
        String mulCur = filterInfo.getString("mulcur");
        if (Objects.nonNull(mulCur) && !Objects.equals(mulCur, "LocalCurrency")) {
            if (zeroAmtFields.remove("endlocal")) {
                zeroAmtFields.add(0, LocalCurrencyConfigService.getCurrencyConfig(mulCur).getBalanceField(MCT.END).getMetaId());
            }
        }
    }

    /**
     * 获取和组装余额表查询对应的辅助核算类过滤
     *
     * @param filterInfo 前端过滤存放对象
     * @return
     */
    List<QFilter> getBalComAssistFilter(FilterInfo filterInfo) {
        // Builds the filters from the combined-assist table of the selected account table, for the
        // single selected org, with keys passed through unchanged and applied to master id.
        return ComAssistTableService
                .getComAssistFilters(ComAssistTable.get(filterInfo.getLong("accounttable")),
                        Lists.newArrayList(filterInfo.getLong("org")), filterInfo, key -> key, "masterid");
    }

    // 需要取子项的标识
    private List<String> getGroupAssistKey() {
        // Only these entities get the multi-level group tree; buildMulTreeEntrySet returns null
        // for any other entityId.
        return Arrays.asList("bd_customer", "bd_supplier", "bd_material");
    }

    // 获取indexkey的值
    private Set<Long> getFieldVal(DataSet assistSet, String alias) {
        // Reads the treeAlias column, not the alias argument; a null value is collected as 0L, so
        // the set can contain 0.
        Set<Long> ids = new HashSet<>();
        for (Row row : assistSet.copy()) {
            if (row.get(treeAlias) != null) {
                long id = row.getLong(treeAlias);
                ids.add(id);
            } else {
                ids.add(0L);
            }
        }
        return ids;
    }

    /**
     * Steps: attach names, fetch group memberships, give detail rows their group as pid and a
     * level, let the helper build the group hierarchy, then union parent nodes with the detail
     * rows.
     */
    private DataSet buildMulTreeEntrySet(DataSet assistSet) {// 处理多级组
        if (assistSet == null || entityId == null || !getGroupAssistKey().contains(entityId)) {
            return null;
        }
        Set<Long> groupIds = new HashSet<>();
        Map<Long, Long> pidToLeafIdMap = new HashMap<>();
        // 和表进行关联
        Set<Long> ids = getFieldVal(assistSet, treeAlias);
        // After this join, the id column holds the base data id from the entity, and treename and
        // treenumber come from its name and number.
        assistSet = queryTreeName(assistSet, ids);
        // 查询这些id下面的所有分组
        DataSet groupSet = queryGroupDetail(ids);
        Iterator<Row> rows = groupSet.copy().iterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            // Column 0 is the group id, selected first as "group pid" in queryGroupDetail.
            long groupId = row.getLong(0);
            long id = row.getLong("id");
            groupIds.add(groupId);
            // Maps each base data id to its group; if one id appears in several group rows, the
            // last row read wins.
            pidToLeafIdMap.put(id, groupId);
        }
        DataSet detailAssistSet = this.getIdToPidDetail(assistSet, groupSet);
        String groupEntityId = entityId + "group";
        Map<Long, Integer> levelMap = new HashMap<>();
        Map<Long, String> longNumberMap = new HashMap<>();
        Map<Long, Map<Long, Long>> leafIdToMap = new HashMap<>();
        Map<Long, Long> relationMap = new HashMap<>();
        Map<String, Long> indexMap = new HashMap<>();
        // Counter starting at 1 that the helper reads and advances while it assigns node ids.
        indexMap.put("index", 1L);
        SubsiDiaryHelper.getMulTreeLeafIdToMap(leafIdToMap, pidToLeafIdMap, groupIds, groupEntityId,
                new HashSet<>(), levelMap, longNumberMap, relationMap, indexMap, new HashSet<>());
        DataSet parentSet = null;// 树形父节点
        // When no group hierarchy is found, the detail rows are returned without parent nodes.
        if (!leafIdToMap.isEmpty()) {
            List<String> parentFieldList = treeFields();// 父节点字段
            DataSet relationSet = SubsiDiaryHelper.buildTreeByMap(relationMap);
            parentSet = SubsiDiaryHelper.createMulTreeMapSet(leafIdToMap, groupEntityId, parentFieldList, levelMap,
                    longNumberMap, relationMap, relationSet);
            // 透传id
            List<String> assistRelatList = this.getFieldsByDs(detailAssistSet);
            assistRelatList.remove("pid");
            // pid is taken from relationSet instead of the detail row, which moves each detail row
            // onto the node id of its group. With the left join, an unmatched row gets a null pid,
            // which query later turns into 0.
            DataSet detailSet = detailAssistSet
                    .join(relationSet, JoinType.LEFT).on("pid", "id")
                    .select(assistRelatList.toArray(new String[0]), new String[]{"pid"}).finish();

            // 上级id-名称
            parentFieldList.add("treename");
            parentFieldList.add("treenumber");
            parentFieldList.remove("leafid");

            List<String> otherAssistList = this.getFieldsByDs(assistSet);
            otherAssistList.remove("id");
            otherAssistList.remove("treename");
            otherAssistList.remove("treenumber");
            // 关联组节点信息
            parentSet = assistSet.join(parentSet, JoinType.RIGHT).on(treeAlias, "leafid")
                    .select(otherAssistList.toArray(new String[0]), parentFieldList.toArray(new String[0])).finish();
            List<String> allList = this.getFieldsByDs(detailSet);
            // Grouping on detailSet's columns removes the parent rows duplicated when several
            // detail rows share a group, and lines their columns up with detailSet for the union.
            parentSet = parentSet.groupBy(allList.toArray(new String[0])).finish();
            otherAssistList.clear();
            otherAssistList.addAll(allList);
            otherAssistList.removeAll(this.getMulTreeFields());
            detailAssistSet = parentSet.union(detailSet).orderBy(allList.toArray(new String[0]));
        }
        return detailAssistSet;
    }

    /**
     * Tree bookkeeping columns that createMulTreeValue leaves out when it compares one row's
     * assist values with the previous row's.
     */
    private List<String> getMulTreeFields() {
        List<String> mulTeeFieldList = new ArrayList<>();
        mulTeeFieldList.add("pid");
        mulTeeFieldList.add("id");
        mulTeeFieldList.add("isgroupnode");
        mulTeeFieldList.add("level");
        mulTeeFieldList.add("treename");
        mulTeeFieldList.add("longnumber");
        return mulTeeFieldList;
    }

    // 重点位置，在这里处理id 变成pid
    private DataSet getIdToPidDetail(DataSet assistSet, DataSet groupSet) {
        // A left join on base data id adds the group pid, level and longnumber; rows with no group
        // get nulls. Every row is flagged as a non-group node.
        List<String> assistList = getFieldsByDs(assistSet);
        DataSet detailAssistSet = assistSet.copy()
                .join(groupSet, JoinType.LEFT).on("id", "id")
                .select(assistList.toArray(new String[0]), new String[]{"pid", // 上级分组id
                        "level", "longnumber"})
                .finish();
        detailAssistSet = detailAssistSet.addField("0", "isgroupnode"); // 标志是否上级分组
        assistList.clear();
        assistList.addAll(getFieldsByDs(detailAssistSet));
        assistList.removeIf(x -> x.equals("level"));
        // A detail row sits one level below its group. For example, a group at level 2 puts its
        // member at level 3, and a row with no group gets level 1.
        assistList.add("case when level=null then 1 else level+1 end as level");// 在这里级次加一，每一层的级次加1
        detailAssistSet = detailAssistSet.select(assistList.toArray(new String[0]));
        return detailAssistSet;
    }

    // 根据实体id查询分组分录,查询所有的文本
    private DataSet queryGroupDetail(Set<Long> ids) {
        // For example, "bd_customer" gives the field "customer" and the entity
        // "bd_customergroupdetail"; rows are limited to the tree's ids and the current standardId.
        String groupKey = entityId.substring(3); // 除去bd_基础资料的前缀
        QFilter fid = new QFilter(groupKey, "in", ids);
        QFilter fgroup = new QFilter("standard", "=", standardId);
        String sel = "group pid, group.level level,group.longnumber longnumber,group.number treenumber," + groupKey
                + " id";
        DataSet groupSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId + "groupdetail", sel,
                new QFilter[]{fid, fgroup}, null);
        return groupSet;
    }

    // 根据id到基础资料找到名称和编码，和原表相关联 bd_material bd_customer..
    private DataSet queryTreeName(DataSet assistSet, Set<Long> ids) {
        // The original id column is dropped, because the joined base data supplies its own id next
        // to treename and treenumber; the left join keeps rows with no match, with nulls.
        List<String> assistList = getFieldsByDs(assistSet);
        assistList.removeIf(x -> x.equals("id"));
        QFilter fassistNameIds = new QFilter("id", "in", ids);
        DataSet assistNameSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId,
                "id,name treename,number treenumber", new QFilter[]{fassistNameIds}, null);
        assistSet = assistSet.join(assistNameSet, JoinType.LEFT).on(treeAlias, "id")
                .select(assistList.toArray(new String[0]), new String[]{"id", "treename", "treenumber"}).finish();
        return assistSet;
    }

    /**
     * Builds the entity's own parent-child tree instead of a group tree; treeAlias and orgViewId
     * must already be set.
     */
    private DataSet buildTreeEntrySet(DataSet assistSet) {
        if (assistSet == null) {
            return null;
        }
        Set<Long> ids = new HashSet<>();
        Map<Long, Long> idToPidMap = new HashMap<>();
        // 和表进行关联
        for (Row row : assistSet.copy()) {
            if (row.getLong(treeAlias) == null) {
                continue;
            }
            // Each id first maps to itself, and the helper fills in the parents from the entity
            // hierarchy under orgViewId.
            long id = row.getLong(treeAlias);
            ids.add(id);
            idToPidMap.put(id, id);
        }
        // No usable tree id means no tree, and the caller returns null.
        if (ids.isEmpty()) {
            return null;
        }
        Set<Long> noLeafIds = new HashSet<>();
        Map<Long, Integer> levelMap = new HashMap<>();
        Map<Long, String> longNumberMap = new HashMap<>();
        Map<Long, Map<Long, Long>> leafIdToMap = new HashMap<>();
        Map<Long, Long> relationMap = new HashMap<>();
        Map<String, Long> indexMap = new HashMap<>();
        indexMap.put("index", 1L);
        Set<Long> pids = new HashSet<>();
        SubsiDiaryHelper.getTreeLeafIdToMap(leafIdToMap, idToPidMap, ids, entityId, noLeafIds, levelMap, longNumberMap,
                relationMap, indexMap, pids, orgViewId);
        SubsiDiaryHelper.getDetailOrParent(pids, leafIdToMap, relationMap, indexMap);
        List<String> listField = new ArrayList<>();
        listField.add(treeAlias);
        listField.addAll(treeFields());
        DataSet treeSet = SubsiDiaryHelper.createTreeMapSet(leafIdToMap, listField, noLeafIds, levelMap, longNumberMap,
                relationMap);
        listField.clear();
        listField.addAll(getFieldsByDs(treeSet));
        listField.remove("leafid");
        List<String> assistList = getFieldsByDs(assistSet);
        // treeSet supplies the treeAlias column itself, so the left-side copy is dropped to avoid
        // two columns with one name.
        assistList.remove(treeAlias);
        assistSet = assistSet.join(treeSet, JoinType.LEFT).on(treeAlias, "leafid")
                .select(assistList.toArray(new String[0]), listField.toArray(new String[0])).finish();
        assistList.addAll(listField);
        // Grouping on every column removes duplicates produced when several balance rows map to
        // the same tree node.
        assistSet = assistSet.groupBy(assistList.toArray(new String[0])).finish();
        assistList.removeAll(listField);
        // Sorted only by the non-tree columns.
        assistSet = assistSet.orderBy(assistList.toArray(new String[0]));
        return assistSet;
    }

    /**
     * Columns the tree helpers produce; leafid is the join key back to the balance rows.
     */
    private List<String> treeFields() {
        List<String> list = new ArrayList<>();
        list.add("pid");
        list.add("id");
        list.add("leafid");
        list.add("isgroupnode");
        list.add("level");
        list.add("longnumber");
        return list;
    }

    private void setOrgViewId() {
        // Finds the assist type whose flexfield equals treeAlias and passes its value type, source
        // entity number and flexfield to the helper that picks the org view.
        QFilter filter = new QFilter("flexfield", "=", treeAlias);
        DynamicObject assisType = QueryServiceHelper.queryOne(ASSIST_TYPE, "valuesource.number number,flexfield,valuetype", new QFilter[]{filter});
        String valuetype = assisType.getString("valuetype");
        String entityName = assisType.getString("number");
        String flexField = assisType.getString("flexfield");
        orgViewId = SubsiDiaryHelper.getOrgViewId(valuetype, entityName, flexField);
    }

    /**
     * Returns the column aliases in row-meta order, or an empty list for null.
     */
    private List<String> getFieldsByDs(DataSet dataSet) {
        List<String> fieldNames = new ArrayList<>();
        if (dataSet != null) {
            Field[] fields = dataSet.getRowMeta().getFields();
            for (Field field : fields) {
                fieldNames.add(field.getAlias());
            }
        }
        return fieldNames;
    }

    public void createMulTreeValue(DataSet ds, TableValueSetter vs, AbstractFormDataModel model,
                                   Map<String, String> keyMap, IFormView view) {
        // preAssistVal and _index group consecutive rows by their concatenated non-tree column
        // values; _index grows by 10,000,000 at each change, so one group met under different
        // assist values gets distinct ids.
        String preAssistVal = "";
        int _index = 0;
        List<String> otherAssistList = getFieldsByDs(ds);
        List<String> mulTreeFieldList = getMulTreeFields();
        otherAssistList.removeAll(mulTreeFieldList);
        if (treeAlias != null) {
            otherAssistList.remove(treeAlias);
        }
        Set<Long> idSet = new HashSet<>();
        Map<Long, Object> pidMap = new HashMap<>(128);
        List<Object[]> tempList = new ArrayList<>(10);
        for (Row row : ds) {
            int i = 0;
            Object[] obj = new Object[vs.getFields().size()];
            StringBuilder curAssistValBuf = new StringBuilder();
            for (String assistField : otherAssistList) {
                curAssistValBuf = curAssistValBuf.append(row.get(assistField));
            }
            // For example, group id 5 becomes 10000005 in the first combination and 20000005 in
            // the next. If no non-tree columns remain, the concatenation is always "" and _index
            // stays 0.
            if (!preAssistVal.equals(curAssistValBuf.toString())) {
                _index = 10000000 + _index;
            }
            preAssistVal = curAssistValBuf.toString();
            for (String field : vs.getFields()) {
                if ("pid".equals(field)) {
                    Long o = row.getLong("pid");
                    if (o > 0) {
                        // pidMap keeps the first offset pid computed for each original pid, and
                        // later rows with the same pid reuse it even after _index has grown.
                        if (pidMap.containsKey(o)) {
                            obj[i] = pidMap.get(o);
                        } else {
                            obj[i] = _index + o;
                            pidMap.put(o, obj[i]);
                        }
                    } else {
                        obj[i] = o;
                    }
                } else if ("id".equals(field)) {
                    // Group nodes get the offset id. A group id already emitted drops the whole
                    // row: i is reset to 0 and the row is skipped below. Detail ids keep their
                    // value.
                    if (row.getBoolean("isgroupnode") != null && row.getBoolean("isgroupnode")) {
                        if (!idSet.add(row.getLong("id"))) {
                            i = 0;
                            break;
                        }
                        obj[i] = row.getLong("id") + _index;
                    } else {
                        obj[i] = row.getLong("id");
                    }
                } else if (field.equals("treename")) {
                    obj[i] = row.get("treename");
                } else {
                    // Any other entry field is read from the data set column that keyMap names for
                    // it.
                    obj[i] = row.get(keyMap.get(field));
                }
                i++;
            }
            if (i != 0) {
                tempList.add(obj);
            }
        }

        // First pass: for each entry field bound to a base data master-id property, collect its
        // values, each mapped to itself. For treename, the values of the id column are used.
        Map<String, Map<Long, Long>> flexfieldToMasteridAndId = new HashMap<>(16);
        List<String> fields = vs.getFields();
        int idIndex = fields.indexOf("id");
        int treeNameIndex = fields.indexOf("treename");
        for (int i = 0; i < fields.size(); i++) {
            String field = fields.get(i);
            String fieldName = keyMap.get(field);
            if (FlexUtils.isBaseDataAndMasteridProperty(fieldName)) {
                int fieldIndex = i;
                if ("treename".equals(field)) {
                    fieldIndex = idIndex;
                }
                for (Object[] objects : tempList) {
                    flexfieldToMasteridAndId.computeIfAbsent(fieldName, k -> new HashMap<>()).put((Long) objects[fieldIndex], (Long) objects[fieldIndex]);
                }
            }
        }
        if (DebugTrace.enable()) {
            log.info("{}_flexfieldToMasteridAndId_1:{}", this.getClass().getName(), DebugTraceHelper.toString(flexfieldToMasteridAndId));
        }

        // Second pass: for each property with a value source, look up base data valid at the end
        // period date for the org, in batches of 1000 master ids, recording master id to id and id
        // to name.
        Map<Long, String> flexfieldToIdAndName = new HashMap<>(flexfieldToMasteridAndId.size());
        long orgid = ((DynamicObject) model.getValue("org")).getLong("id");
        Date enddate = ((DynamicObject) model.getValue("endperiod")).getDate("enddate");
        for (Map.Entry<String, Map<Long, Long>> entry : flexfieldToMasteridAndId.entrySet()) {
            String flexfield = entry.getKey();
            String valuesource = FlexUtils.getFlexProperty(flexfield).getValueSource();
            if (StringUtils.isEmpty(valuesource)) {
                continue;
            }

            String nameField = "name";
            String nameNumberField = "number,name";
            // The page cache may hold "nameField,numberField" under the value source; the first
            // token is read as the name, and when both tokens are equal only that one field is
            // selected.
            String nameFieldCache = view.getPageCache().get(valuesource);
            if (StringUtils.isNotEmpty(nameFieldCache)) {
                nameNumberField = nameFieldCache;
                String[] fieldArr = nameFieldCache.split(",");
                nameField = fieldArr[0];
                if (Objects.equals(fieldArr[0], fieldArr[1])) {
                    nameNumberField = fieldArr[0];
                }
            }

            Map<Long, Long> value = entry.getValue();
            Set<Long> ids = value.keySet();
            // Removing through keySet also removes those entries from the map, so null and 0 are
            // never queried.
            ids.removeIf(x -> x == null || 0L == x);
            if (ids.size() > 0) {
                for (List<Long> batchIds : Lists.partition(new ArrayList<>(ids), 1000)) {
                    QFilter qFilter = new QFilter("masterid", "in", batchIds);
                    DynamicObjectCollection assistObjs = BaseDataServiceHelper.queryBaseDataByDate(valuesource, orgid, qFilter, "id,masterid," + nameNumberField, enddate);
                    for (DynamicObject assistObj : assistObjs) {
                        value.put(assistObj.getLong("masterid"), assistObj.getLong("id"));
                        flexfieldToIdAndName.put(assistObj.getLong("id"), assistObj.getString(nameField));
                    }
                }
            }
        }
        if (DebugTrace.enable()) {
            log.info("{}_flexfieldToMasteridAndId_2:{}", this.getClass().getName(), DebugTraceHelper.toString(flexfieldToMasteridAndId));
        }
        // Third pass: master ids are replaced with the ids found. A value with no match keeps its
        // own id through the first-pass mapping, while 0 becomes null. For treename, the id column
        // is remapped and the name is replaced when one was found.
        for (int i = 0; i < fields.size(); i++) {
            String field = fields.get(i);
            String fieldName = keyMap.get(field);
            if (FlexUtils.isBaseDataAndMasteridProperty(fieldName)) {
                Map<Long, Long> masteridAndIds = flexfieldToMasteridAndId.get(fieldName);
                if (masteridAndIds == null || masteridAndIds.isEmpty()) {
                    continue;
                }
                Iterator<Object[]> tempIterator = tempList.iterator();
                while (tempIterator.hasNext()) {
                    Object[] tempObj = tempIterator.next();
                    if ("treename".equals(field)) {
                        Long newId = masteridAndIds.get(tempObj[idIndex]);
                        tempObj[idIndex] = newId;
                        String newNme = flexfieldToIdAndName.get(newId);
                        if (StringUtils.isNotEmpty(newNme)) {
                            tempObj[treeNameIndex] = newNme;
                        }
                    } else {
                        if (tempObj[i] != null) {
                            Long newId = masteridAndIds.get(tempObj[i]);
                            tempObj[i] = newId;
                        }
                    }
                }
            }
        }
        // The tree entry is cleared and refilled inside beginInit and endInit, and then the view
        // is refreshed.
        for (Object[] objs : tempList) {
            vs.addRow(objs);
        }
        model.beginInit();
        model.deleteEntryData(treeEntryKey);
        model.batchCreateNewEntryRow(treeEntryKey, vs);
        model.endInit();
        view.updateView(treeEntryKey);
    }
}
