/*
 * Builds the filter state for the cash-flow report from a report filter and a query parameter, on
 * top of the period and date handling of its parent. The constructor reads the display flags and
 * the flexible assist filters into assistMap. It then, in order, builds the dynamic cash-flow ORM
 * info, resolves which cash-flow items carry the filtered assist types, and lets extension plugins
 * narrow items by master id. Later calls use assistMap in two ways: to find assist group ids by
 * joining one data set per assist type, and to find leaf items whose assist entries cover every
 * filtered type, extending to child orgs when the org has them.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.vo.CashFlowItemVO;
import kd.fi.bd.interfaces.service.ICashFlowItemService;
import kd.fi.bd.interfaces.service.IExtOrgService;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.FlexUtils;
import kd.sdk.fi.gl.extpoint.cashflow.ICashFlowQueryExtPlugin;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 现金流量过滤信息类
 */
public class CashFlowQueryParam extends DailyRptQueryParam {
    // 现金流量表项层次（level）
    private int itemLevel;
    /**
     * Maps each assist-type field name to its selected value ids. Insertion order fixes the join
     * order in queryAssistGroupSet, and a null or empty set means that type's values are not
     * restricted.
     */
    private Map<String, Set<Long>> assistMap = new LinkedHashMap<>(16);
    //是否按期间遍历查询
    private boolean isQueryByPeriod;
    //是否从初始化记录取期初值
    private boolean isQueryFromInit;
    //是否不显示内部现金流量
    private boolean isUnShowInsideCf;
    //仅显示内部现金流量
    private boolean isOnlyShowInsideCf;
    //不显示无发生额项目
    private boolean noZeroAmount;
    //自定义过滤的ID
    private Set<Long> customFilteredItemMasterIds = null;
    //个人辅助查询范围
    private Map<String, List<Object>> comassistMap;
    // 动态业务表查询
    private Triple<MainEntityType, List<QFilter>, List<String>> cashflowOrmInfo;

    // 按核算项查询的现金流量项目主数据id
    private Set<Long> cashFlowItemIdsByAssistType;

    private static final Log extLogger = ExtLogFactory.getLog(CashFlowQueryParam.class, "[CashFlowQueryParam]");


    public CashFlowQueryParam() {
    }

    public CashFlowQueryParam(FilterInfo filterInfo, String entityId, ReportQueryParam param) {
        super(filterInfo, entityId);
        this.isQueryByPeriod = filterInfo.getBoolean("isquerybyperiod");
        this.isUnShowInsideCf = filterInfo.getBoolean("unshowinsidecf");
        this.isOnlyShowInsideCf = filterInfo.getBoolean("onlyshowinsidecf");
        this.itemLevel = filterInfo.getInt("itemlevel");
        this.noZeroAmount = filterInfo.getBoolean("nodisplayforzero");
        List<FilterItemInfo> items = filterInfo.getFlexFilterItems();
        for (FilterItemInfo filterItemInfo : items) {
            String propName = filterItemInfo.getPropName();
            // Unchecked cast: each flex filter value is expected to be a set of long ids.
            Set<Long> value = (Set<Long>) filterItemInfo.getValue();
            this.assistMap.put(propName, value);
        }
        this.cashflowOrmInfo = FlexUtils.buildDynamicORMAssistOnBalance(param, "gl_cashflow", false);

        // Must run after assistMap is filled, because it reads the assist types, plus the orgs and
        // end period set up by the parent constructor.
        initCashFlowItemIdsByAssistType();

        initCustomFilteredItems(param);
    }

    /**
     * Acts only for the gl_rpt_cashflow entity when at least one plugin is registered. If the
     * plugins return no filters, customFilteredItemMasterIds stays null; otherwise it holds the
     * master ids of items matching the returned filters.
     */
    protected void initCustomFilteredItems(ReportQueryParam param) {
        PluginProxy<ICashFlowQueryExtPlugin> pluginProxy = PluginProxy.create(null, ICashFlowQueryExtPlugin.class, "kd.sdk.fi.gl.extpoint.cashflow.ICashFlowQueryExtPlugin", null);
        if (this.entityId.equals("gl_rpt_cashflow") && !pluginProxy.getPlugins().isEmpty()) {
            // The plugin receives a serialized clone, so changes it makes to the parameter do not
            // reach the caller's object.
            ReportQueryParam clonedParam = SerializationUtils.clone(param);
            List<QFilter> qFilters = pluginProxy.callReplace(plugin -> plugin.buildExtraCashFlowItemFilter(clonedParam));
            if (CollectionUtils.isEmpty(qFilters)) {
                return;
            }
            this.customFilteredItemMasterIds= new HashSet<>(20);
            // try-with-resources closes the data set even if reading a row fails.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".initCustomFilteredItems", "gl_cashflowitem", "masterid", qFilters.toArray(new QFilter[0]), "")) {
                for (Row row : dataSet) {
                    this.customFilteredItemMasterIds.add(row.getLong("masterid"));
                }
            }
        }
    }

    public int getItemLevel() {
        return itemLevel;
    }

    public void setItemLevel(int itemLevel) {
        this.itemLevel = itemLevel;
    }

    public boolean isQueryByPeriod() {
        return isQueryByPeriod;
    }

    public void setQueryByPeriod(boolean queryByPeriod) {
        isQueryByPeriod = queryByPeriod;
    }

    public boolean isUnShowInsideCf() {
        return isUnShowInsideCf;
    }

    public void setUnShowInsideCf(boolean unShowInsideCf) {
        isUnShowInsideCf = unShowInsideCf;
    }

    @Override
    public boolean isNoZeroAmount() {return noZeroAmount;}

    public Set<Long> getCustomFilteredItemMasterIds() {
        return this.customFilteredItemMasterIds;
    }

    /**
     * Returns null when assists are hidden or no assist filter exists. Otherwise it returns the
     * group ids present for every filtered type, plus 0 when no type has selected values. Example:
     * types A and B, both without values, give every group holding both types, and also 0.
     */
    public Set<Long> getAssgrpIds() {
        Set<Long> result = new HashSet<>();
        if (isShowAssist() && !assistMap.isEmpty()) {

            DataSet dataSet = queryAssistGroupSet();
            for (Row row : dataSet) {
                result.add(row.getLong("assisthg"));
            }

            boolean hasvalue = false;
            for (Map.Entry<String, Set<Long>> entry : this.assistMap.entrySet()) {
                Set<Long> value = entry.getValue();
                if (value != null && value.size() > 0) {
                    hasvalue = true;
                    break;
                }
            }
            if (!hasvalue) {
                result.add(0L);
            }
            return result;
        }

        return null;
    }

    /**
     * Needs a non-empty assistMap, which getAssgrpIds checks first. Each type's set is
     * inner-joined on assisthg, so only groups present in all sets survive. Each later assval
     * column is renamed to stay distinct: with three types the result has assisthg, assval,
     * assval1 and assval2.
     */
    private DataSet queryAssistGroupSet() {
        List<DataSet> dsList = new ArrayList<>(this.assistMap.size());
        for (Map.Entry<String, Set<Long>> entry : this.assistMap.entrySet()) {
            Set<Long> value = entry.getValue();
            DataSet ds = this.queryAssistSet(entry.getKey(), value);
            dsList.add(ds);
        }

        DataSet ds = dsList.get(0);
        List<String> fieldList = new ArrayList<>();
        fieldList.add("assisthg");
        fieldList.add("assval");
        if (dsList.size() >= 2) {
            for (int i = 1; i < dsList.size(); i++) {
                List<String> list = new ArrayList<>();
                list.add("assval assval" + i);
                ds = ds.join(dsList.get(i), JoinType.INNER).on("assisthg", "assisthg")
                        .select(fieldList.toArray(new String[0]), list.toArray(new String[0])).finish();
                // Adding the renamed column here carries it through the next round's select.
                fieldList.add("assval" + i);
            }
        }

        return ds;
    }

    /**
     * Fetches hg as assisthg, plus asstype and assval, for stored assist rows of one type, limited
     * to the given values when any are given. A value type of "3" reads gl_assist_txt; any other
     * value type reads gl_assist_bd.
     */
    private DataSet queryAssistSet(String ffield, Set<Long> assval) {
        String fields = "hg assisthg,asstype,assval";
        QFilterBuilder qFilterBuilder = new QFilterBuilder();
        qFilterBuilder.add("asstype", "=", ffield);
        if (assval != null && !assval.isEmpty()) {
            qFilterBuilder.add("assval", "in", assval);
        }

        String valueType = FlexUtils.getFlexProperty(ffield).getValueType();
        if ("3".equals(valueType)) {
            return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_assist_txt", fields,
                    qFilterBuilder.toArray(new QFilter[0]), null);
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_assist_bd", fields,
                qFilterBuilder.toArray(new QFilter[]{new QFilter("assval", "!=", 0)}), null);
    }

    /**
     * When querying by period, both this method and the end-id method return the start period, so
     * the query covers a single period.
     */
    public long getPeriodIdByQueryType() {
        return isQueryByPeriod ? getStartPeriod() : getPeriodId();
    }

    public long getPeriodEndIdByQueryType() {
        return isQueryByPeriod ? getStartPeriod() : getPeriodEndId();
    }

    public boolean isQueryFromInit() {
        return isQueryFromInit;
    }

    public void setQueryFromInit(boolean queryFromInit) {
        isQueryFromInit = queryFromInit;
    }

    public Map<String, List<Object>> getComassistMap() {
        return comassistMap;
    }

    public void setComassistMap(Map<String, List<Object>> comassistMap) {
        this.comassistMap = comassistMap;
    }

    public boolean isOnlyShowInsideCf() {
        return isOnlyShowInsideCf;
    }

    public void setOnlyShowInsideCf(boolean onlyShowInsideCf) {
        isOnlyShowInsideCf = onlyShowInsideCf;
    }

    @Override
    public List<String> getCommonAssistKeys() {
        // Returns an empty list when common assists are hidden; otherwise it defers to the
        // parent's keys.
        if (!isShowComassist()) {
            return new ArrayList<>();
        }
        return super.getCommonAssistKeys();
    }

    public Set<Long> getCashFlowItemIdsByAssistType() {
        return cashFlowItemIdsByAssistType;
    }

    /**
     * Runs once, since later calls return early, and leaves an empty set rather than null when no
     * assist filter exists. It collects master ids of items on the first org that carry the
     * filtered assist types at the end period. When that org is not a leaf in the org view, it
     * also adds items of the filtered child orgs that have assist entries and sit below one of the
     * matched leaf items.
     */
    private void initCashFlowItemIdsByAssistType() {
        if (cashFlowItemIdsByAssistType != null) {
            return;
        }

        cashFlowItemIdsByAssistType = new HashSet<>(10);

        if (assistMap == null || assistMap.isEmpty()) {
            return;
        }

        // Turns filter field names into flex property ids, which the item service takes.
        Set<Long> filterAssistTypeIds = BDUtil.extractToSet(FlexUtils
                        .batchGetFlexProperty(assistMap.keySet().toArray(new String[0])).values(),
                FlexProperty::getId);

        // Only the first org is consulted, so the org list must not be empty.
        List<CashFlowItemVO> cashFlowItemsByAssist =
                getCashFlowItemService().
                        loadBySpecifiedAssist(this.getOrgs().get(0), this.getPeriodEndIdByQueryType(), filterAssistTypeIds, null);
        cashFlowItemIdsByAssistType.addAll(BDUtil.extractToSet(cashFlowItemsByAssist, CashFlowItemVO::getMasterId));

        if (getExtOrgService().isLeafOrg(this.getOrgs().get(0), this.getOrgViewId())) {
            return;
        }

        // 父组织只有指定的叶子项目（含核算项）需要考虑虚组织
        Set<String> virtualOrgLeafItemLongNumbers =
                cashFlowItemsByAssist.stream().filter(CashFlowItemVO::getLeaf).map(CashFlowItemVO::getLongNumber).collect(Collectors.toSet());
        // 所有虚组织中符合父组织指定叶子项目的现金流量
        List<CashFlowItemVO> subordinateOrgSubordinateItems = getCashFlowItemService().loadByOrgs(this.getFilteredChildOrg(), this.getPeriodEndIdByQueryType(),
                // 只查询与符合条件的父组织的指定叶子项目相关的（向下级别的）虚组织的现金流量
                cashFlowItemVO -> {
                    if (cashFlowItemVO.getAssistEntryVOS().isEmpty()) {
                        // 当前组织的虚组织的现金流量需要存在相应的核算维度
                        return false;
                    }

                    // 判断是否是父组织的指定叶子项目的下级项目，只要有一个对应即可
                    for (String parentOrgLeafLongNumber : virtualOrgLeafItemLongNumbers) {
                        // The "@" separator makes this a descendant test: for leaf "1001",
                        // "1001@01" matches while "10010" does not.
                        if (cashFlowItemVO.getLongNumber().startsWith(parentOrgLeafLongNumber + "@")) {
                            return true;
                        }
                    }
                    return false;
                });

        cashFlowItemIdsByAssistType.addAll(BDUtil.extractToSet(subordinateOrgSubordinateItems, CashFlowItemVO::getMasterId));
        extLogger.info("Init items by assist with virtualOrg. virtualOrgLeafItemLongNumbers = {}, subordinateOrgSubordinateItems = {}", virtualOrgLeafItemLongNumbers, subordinateOrgSubordinateItems);
    }

    public Triple<MainEntityType, List<QFilter>, List<String>> getCashflowOrmInfo() {
        return cashflowOrmInfo;
    }

    //获取动态业务表gl_cashflow可查询的现金流量项目主数据id
    public Set<Long> getCashflowItems() {
        // Returns null when no assist filter exists, and an empty set when no item matches.
        if (CollectionUtils.isEmpty(assistMap)) {
            return null;
        }
        Set<String> flex = assistMap.keySet();
        Set<Long> cashflowMasterIds = new HashSet<>(32);

        // First pass: leaf assist items of porg whose assist entries cover every filtered field.
        Set<Long> allCfitemIds = CashFlowItemHelper.getAllCfitemIdsByOrg(getPorg(), getOrgViewId(), this.getPeriodEndIdByQueryType(), false, false);
        Map<Long, String> cashflowIds = getCashflowItemsByIds(allCfitemIds, flex, null);

        if (!CollectionUtils.isEmpty(cashflowIds)) {
            //虚组织不为空，查找虚组织可查询的现金流量项目
            if (isVirtualOrg()) {
                // When porg has child orgs, items found with the extra flag are kept only if their
                // long number starts with one already matched; they are merged in by id.
                allCfitemIds = CashFlowItemHelper.getAllCfitemIdsByOrg(getPorg(), getOrgViewId(), this.getPeriodEndIdByQueryType(), true, false);
                cashflowIds.putAll(getCashflowItemsByIds(allCfitemIds, flex, cashflowIds.values().stream().collect(Collectors.toSet())));
            }
            // Converts matched item ids to their master ids, which are what this method returns.
            DynamicObjectCollection coll = QueryServiceHelper.query("gl_cashflowitem", "masterid", new QFilter[]{new QFilter("id", "in", cashflowIds.keySet())});
            coll.forEach(e -> {
                cashflowMasterIds.add(e.getLong("masterid"));
            });
        }
        return cashflowMasterIds;
    }

    /**
     * Rows come ordered by id, one per assist entry, so consecutive rows with the same id form a
     * group that is judged when the id changes; the last group is judged after the loop. An item
     * is kept when its fields contain all of flex and, if longNums is given, its long number
     * starts with one of them. Example: rows (1,A), (1,B), (2,A) with flex {A,B} keep only item 1.
     */
    private Map<Long, String> getCashflowItemsByIds(Set<Long> allCfitemIds, Set<String> flex, Set<String> longNums) {
        Map<Long, String> cashflowIds = new HashMap<>(32);
        try (DataSet ds = QueryServiceHelper.queryDataSet("CashFlowQueryParam", "gl_cashflowitem", "id,longnumber,assistentry.asstypeid.flexfield flexfield", new QFilter[]{new QFilter("id", "in", allCfitemIds), new QFilter("isleaf", "=", true),new QFilter("isassist", "=", true)}, "id")) {
            // 首先先按id排序，然后依次获取项目下的所有核算类型，然后对比
            long id = 0;
            String longNum = "";
            Set<String> flexfields=new HashSet<>(5);
            for (Row row : ds) {
                if (id != row.getLong("id")) {
                    //id不同，表明一个新的现金流量项目的开始，进行上一个项目的核算项判断，然后存入
                    if ( id!= 0 && flexfields.containsAll(flex )) {
                        // 核算项符合，加入可查询项目表中
                        String finalLongNum = longNum;
                        if (longNums == null || longNums.stream().anyMatch(e -> finalLongNum.startsWith(e))) {
                            cashflowIds.put(id, longNum);
                        }
                    }
                    id = row.getLong("id");
                    longNum = row.getString("longnumber");
                    flexfields.clear();
                }
                flexfields.add(row.getString("flexfield"));
            }
            // Judges the final group, which no later id change would trigger.
            if ( id!= 0 && flexfields.containsAll(flex )) {
                // 核算项符合，加入可查询项目表中
                String finalLongNum = longNum;
                if (longNums == null || longNums.stream().anyMatch(e -> finalLongNum.startsWith(e))) {
                    cashflowIds.put(id, longNum);
                }
            }
        }
        return cashflowIds;
    }


    /**
     * True when the child-org lookup for porg in the current org view returns any id.
     */
    private boolean isVirtualOrg() {
        Set<Long> orgParent = new HashSet<>();
        orgParent.add(this.getPorg());
        Set<Long> childOrgId = AccSysUtil.getChildOrgId("10", this.getOrgViewId(), orgParent, false);
        if (!CollectionUtils.isEmpty(childOrgId)) {
            return true;
        }
        return false;
    }


    /**
     * Fetches the service from the factory on every call; nothing is cached here.
     */
    private ICashFlowItemService getCashFlowItemService() {
        return BDGLServiceFactory.getService(ICashFlowItemService.class);
    }

    private IExtOrgService getExtOrgService() {
        return BDGLServiceFactory.getService(IExtOrgService.class);
    }

}
