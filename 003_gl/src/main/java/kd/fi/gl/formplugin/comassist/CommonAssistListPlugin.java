/*
 * Resolves a common-assist table from the organizations and book types a list is filtered on. It
 * uses that table to reshape the filter container's entity type, the common filter columns, the
 * list columns and the visibility of comassist columns. A FilterValueMode decides whether ids come
 * from the common filter, a per-page list cache, the page cache or defaults. Resolved tables and
 * entity types are memoized in ThreadCache under keys made of the class name and mode. Page cache
 * keys "initorg", "initbt", "firstComing" and "alluseorg" carry state between the listeners, the
 * binding hooks and the search check.
 */
package kd.fi.gl.formplugin.comassist;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.FieldConfig;
import kd.fi.gl.enums.ControlVisible;
import kd.fi.gl.formplugin.comassist.cache.ICommonAssistListCache;
import kd.fi.gl.formplugin.comassist.cache.impl.CommonAssistListPageCache;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

/**
 * GL公共维度的列表插件
 */
public class CommonAssistListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(CommonAssistListPlugin.class);

    /**
     * 是否初次进入，优先取默认值
     */
    private static final String FIRST_COMING = "firstComing";

    /**
     * Picks where ids come from. COMMON_SEARCH_CACHE prefers ids held in the list cache and fills
     * it on a miss. SWITCH_MODEL uses only the default org and book type. DEFAULT reads the
     * current filter on every call.
     */
    private enum FilterValueMode {
        // 使用上回搜索缓存的
        COMMON_SEARCH_CACHE,
        // 切换过滤模式时
        SWITCH_MODEL,
        // 默认
        DEFAULT;
    }

    /**
     * Built lazily by getListCache over the page cache, so the common-search ids it holds live in
     * the page cache rather than in this plugin object.
     */
    private ICommonAssistListCache listCache;

    /**
     * When a table resolves for the mode, the bill entity's metadata is replaced by the type
     * returned from ComAssistTableService.modifyEntityType. Otherwise, including when common
     * assist is disabled, the metadata is returned unchanged. Each mode has its own memo entry.
     */
    private MainEntityType getNewBillEntityType(FilterValueMode mode) {
        return (MainEntityType) ThreadCache.get(getClass().getName() + ".getNewBillEntityType" + mode, () -> {
            MainEntityType newBillEntityType = MetadataServiceHelper.getDataEntityType(getBillEntity());

            Optional<ComAssistTable> commonAssistTable = getCommonAssistTable(mode);

            if (commonAssistTable.isPresent()){
                newBillEntityType = (MainEntityType) ComAssistTableService.modifyEntityType(commonAssistTable.get(), newBillEntityType);
            }
            return newBillEntityType;
        });
    }

    protected ICommonAssistListCache getListCache() {
        if (listCache == null) {
            listCache = new CommonAssistListPageCache(getPageCache());
        }
        return listCache;
    }

    /**
     * Reads FilterContainer's isCommonSearch field through reflection after making it accessible;
     * initialize uses it to tell a scheme query run from the common filter.
     */
    private boolean isCommonSearch(FilterContainer filterContainer) {
        Field isCommonSearchField = ReflectionUtils.findField(FilterContainer.class, "isCommonSearch");
        ReflectionUtils.makeAccessible(isCommonSearchField);
        return (boolean) ReflectionUtils.getField(isCommonSearchField, filterContainer);
    }

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = (FilterContainer) this.getView().getControl("filtercontainerap");
        // Ids found in the common filter's control filters are written to the list cache first, so
        // the COMMON_SEARCH_CACHE lookup below sees the user's current choice.
        filterContainer.addFilterContainerInitListener(evt -> {
            FilterKeyValueCollections otherFilterValues = filterContainer.getCachedFilterValues().getOtherFilterValues();
            //是否为方案查询
            boolean schemeFilter = otherFilterValues != null && "schemefilter".equals(otherFilterValues.getFilterKey());
            Map<String, ControlFilter> controlFiltersMap = filterContainer.getContext().getControlFiltersMap();
            List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
            // Skipped for scheme queries, or when there are no common filter columns or control
            // filters; the list cache then keeps the ids it held before.
            if (!schemeFilter && !commonFilterColumns.isEmpty() && !controlFiltersMap.isEmpty()) {
                for (FilterColumn commonFilterColumn : commonFilterColumns) {
                    //从常用过滤的控件条件中缓存组织和账簿类型
                    String filterFieldName = commonFilterColumn.getFilterFieldName();
                    if (filterFieldName.startsWith(getOrgKey()) && controlFiltersMap.containsKey(filterFieldName)) {
                        getListCache().setCommonSearchOrgIds(CommonAssistUtil.getIdsInControlFilter(this.getView(), getOrgKey(), "bos_org", controlFiltersMap.get(filterFieldName)));
                    }
                    if (filterFieldName.startsWith(getBookTypeKey()) && controlFiltersMap.containsKey(filterFieldName)) {
                        getListCache().setCommonSearchBookTypeIds(CommonAssistUtil.getIdsInControlFilter(this.getView(), getBookTypeKey(), "bd_accountbookstype", controlFiltersMap.get(filterFieldName)));
                    }
                }
            }
            // A scheme query uses cached values only when run from the common filter. Any other
            // scheme query stays DEFAULT, and then neither the entity type nor the filter columns
            // are changed here.
            FilterValueMode mode = FilterValueMode.DEFAULT;
            if(schemeFilter) {
                //方案查询时，仅常用查询使用上回缓存的值
                mode = isCommonSearch(filterContainer) ? FilterValueMode.COMMON_SEARCH_CACHE : FilterValueMode.DEFAULT;
            }else{
                //非方案查询使用上回缓存的值
                mode = FilterValueMode.COMMON_SEARCH_CACHE;
            }
            if (mode == FilterValueMode.COMMON_SEARCH_CACHE) {
                filterContainer.setEntityType(getNewBillEntityType(mode));
                getCommonAssistTable(mode).ifPresent(commonAssistTable -> {
                    evt.getCommonFilterColumns().addAll(getCommonFilterColumns(commonAssistTable, (ListView) this.getView()));
                });
            }
        });
        // Switching mode rebuilds the comassist filter columns from the default org and book type.
        // Each FilterGridView first drops columns whose field name contains "comassist" and then
        // gets the new ones, so repeated switches add no duplicates. When no table resolves, the
        // grids are left without comassist columns.
        filterContainer.addSwitchModeListener(evt -> {
            filterContainer.setEntityType(getNewBillEntityType(FilterValueMode.SWITCH_MODEL));
            filterContainer.getItems().stream().filter(FilterGridView.class::isInstance).map(FilterGridView.class::cast).forEach(filterGrid -> {
                List<FilterColumn> filterColumns = filterGrid.getFilterColumns();
                filterColumns.removeIf(filterColumn -> filterColumn.getFieldName().contains("comassist"));
            });
            getCommonAssistTable(FilterValueMode.SWITCH_MODEL).ifPresent(commonAssistTable -> {
                filterContainer.getItems().stream()
                        .filter(FilterGridView.class::isInstance)
                        .map(FilterGridView.class::cast)
                        .forEach(filterGrid -> {
                            List<FilterColumn> filterColumns = filterGrid.getFilterColumns();
                            filterColumns.addAll(getCommonFilterColumns(commonAssistTable, (ListView) this.getView()));
                        });
            });
        });
    }

    /**
     * The predicate here always returns true, so every column is made visible; the reciprocal
     * subclass passes visibility through instead.
     */
    protected List<CommonFilterColumn> getCommonFilterColumns(ComAssistTable comAssistTable, ListView view) {
        return ComAssistTableService.getCommonFilterColumns(comAssistTable, view, isVisible -> true);
    }

    /**
     * A comassist column is shown only when the DEFAULT table has a common assist named by the key
     * part before the first dot, e.g. "comassist1.name" looks up "comassist1". Showing uses
     * putIfAbsent, so a visibility the user already saved wins, while hiding overwrites it.
     * Columns without user config settings are left alone.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        final Optional<ComAssistTable> commonAssistTable = getCommonAssistTable();
        if(e.getSource() instanceof BillList){
            ((BillList)e.getSource()).getShowListColumns().forEach((column) -> {
                String columnKey = column.getListFieldKey();
                //仅处理公共维度字段
                if (columnKey.contains("comassist")) {
                    int visible = commonAssistTable.isPresent() && commonAssistTable.get().getCommonAssist(columnKey.split("\\.")[0]).isPresent() ? ControlVisible.show.value : ControlVisible.hide.value;
                    Optional<Map<String,Object>> userConfigColumnSettings = Optional.ofNullable(column.getUserConfigColumnSettings());
                    if(visible == ControlVisible.show.value){
                        //如果用户没有定制过才设置为显示
                        userConfigColumnSettings.ifPresent((config) -> {
                            config.putIfAbsent("visible",ControlVisible.show.value);
                        });
                    }else{
                        userConfigColumnSettings.ifPresent((config)->{
                           config.put("visible",ControlVisible.hide.value);
                        });
                    }
                }
            });
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        // A provider set by the parent or another plugin is kept.
        if (args.getListDataProvider() == null) {
            args.setListDataProvider(new ComAssistListDataProvider(this.getView()));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        if (DebugTrace.enable()) {
            logger.info("CommonAssistListPlugin beforeCreateListColumns args : " + args.getListColumns().toString());
        }

        ComAssistTableService.modifyListColumn(this.getCommonAssistTable().orElse(null), args.getListColumns(), isVisible -> true);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Marks the page as past its first entry. From then on getDefaultBookTypeID stops
        // computing a default, and an empty org or book type filter means all permitted ids
        // instead of the defaults.
        this.getPageCache().put(FIRST_COMING,"false");
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        // Ids follow the DEFAULT rules. The message asks the user to re-select because the chosen
        // orgs and book types map to account tables whose common assists differ.
        List<Long> orgIds = getOrgID();
        List<Long> bookTypeIds = getBookTypeID(orgIds);
        if(!CommonAssistUtil.isSameCommonAssist(new HashSet<>(orgIds),new HashSet<>(bookTypeIds))){
            throw new KDBizException(ResManager.loadKDString("所选组织及账簿对应科目表的公共维度不一致，请重新筛选。","TransPLProgramsList_2","fi-gl-formplugin"));
        }
    }

    protected Optional<ComAssistTable> getCommonAssistTable(FilterValueMode mode) {
        // Returns empty without touching the cache when common assist is disabled.
        if(!CommonAssistUtil.isCommonAssistEnabled()){
            return Optional.empty();
        }
        return (Optional<ComAssistTable>) ThreadCache.get(getClass().getName() + ".getCommonAssistTable_" + mode, () -> {
            // Orgs are resolved first because the book type fallback needs them; duplicate ids
            // collapse in the HashSets.
            List<Long> orgIdList = getOrgID(mode);
            List<Long> bookTypeIdList = getBookTypeID(orgIdList, mode);
            return ComAssistTable.tryGetMaxComAssist(new HashSet<>(orgIdList), new HashSet<>(bookTypeIdList));
        }, true);
    }

    protected Optional<ComAssistTable> getCommonAssistTable() {
        return this.getCommonAssistTable(FilterValueMode.DEFAULT);
    }


    protected String getBillEntity() {
        return ((ListView) this.getView()).getListModel().getEntityId();
    }

    public String getOrgKey() {
        return FieldConfig.getOrgAndBookTypeFieldKey(getBillEntity()).item1;
    }

    public String getBookTypeKey() {
        return FieldConfig.getOrgAndBookTypeFieldKey(getBillEntity()).item2;
    }

    protected Long getDefaultOrgID() {
        // The default org is stored as a string under "initorg", and an absent value parses as 0.
        // At 0, the default accounting org among those the user may view is computed and stored.
        // If none is found, 0 is stored, so the next call computes it again.
        long defaultOrg = Long.parseLong(Optional.ofNullable(this.getPageCache().get("initorg")).orElse("0"));
        if (defaultOrg == 0) {
            List<Long> orgList = AccSysUtil.getAcctOrgPkList(getBillEntity(), false, PermissonType.VIEW);
            defaultOrg = Optional.ofNullable(GlFormUtil.getDefaultAcctOrg(orgList)).orElse(0L);
            this.getPageCache().put("initorg", String.valueOf(defaultOrg));
        }
        return defaultOrg;
    }

    protected Long getDefaultBookTypeID() {
        // "initbt" works like "initorg", but a default is computed only before the first
        // setFilter; afterwards a missing value returns 0. The default is the first book type
        // offered for the default org, or 0 when there is none.
        long defaultOrg = Long.parseLong(Optional.ofNullable(this.getPageCache().get("initbt")).orElse("0"));
        //仅在首次进入（尚未设置过滤）时取默认账簿类型
        if (this.getPageCache().get(FIRST_COMING)==null && defaultOrg == 0) {
            defaultOrg = AccSysUtil.getBookTypeComboByOrg(getDefaultOrgID()).stream().mapToLong(item -> Long.parseLong(item.getValue())).findFirst().orElse(0);
            this.getPageCache().put("initbt", String.valueOf(defaultOrg));
        }
        return defaultOrg;
    }

    protected List<Long> getOrgID() {
        List<Long> filterValues = CommonAssistUtil.getOrgCommonFilterColumnValues(this.getView(), getOrgKey());
        // With nothing selected after a filter was set, all orgs the user may view are used. If
        // that is still empty the list is only the default org, e.g. [0] when no default exists.
        // "alluseorg" is rewritten on every call.
        if(CollectionUtils.isEmpty(filterValues) && "false".equals(this.getPageCache().get(FIRST_COMING))){
            filterValues = AccSysUtil.getAcctOrgPkList(this.getBillEntity(), Boolean.FALSE, PermissonType.VIEW);
        }
        List<Long> orgIds = CollectionUtils.isEmpty(filterValues) ?
                Collections.singletonList(getDefaultOrgID()) : filterValues;
        this.getView().getPageCache().put("alluseorg", JSONObject.toJSONString(orgIds));
        return orgIds;
    }

    protected List<Long> getOrgID(FilterValueMode mode) {
        List<Long> orgIds;
        if(mode == FilterValueMode.COMMON_SEARCH_CACHE){
            orgIds = getListCache().getCommonSearchOrgIds();
            // 使用上回搜索缓存的
            if(orgIds != null){
                this.getView().getPageCache().put("alluseorg",  JSONObject.toJSONString(orgIds));
            }else{
                orgIds = this.getOrgID();
                getListCache().setCommonSearchOrgIds(orgIds);
            }
        }else if(mode == FilterValueMode.SWITCH_MODEL) {
            orgIds = Lists.newArrayList(getDefaultOrgID());
            this.getView().getPageCache().put("alluseorg", JSONObject.toJSONString(orgIds));
        }else{
            orgIds = this.getOrgID();
        }
        return orgIds;
    }

    protected List<Long> getBookTypeID(List<Long> orgIdList) {
        // The voucher reference entity always uses only the main book type, ignoring the filter
        // and orgIdList.
        if("gl_voucher_ref".equals(getBillEntity())){
            return Collections.singletonList(AccSysUtil.getMainBookTypeId());
        }

        List<Long> filterValues = CommonAssistUtil.getBookTypeCommonFilterColumnValues(this.getView(), getBookTypeKey());

        // Otherwise the fallback mirrors getOrgID: book types permitted for orgIdList once a
        // filter was set, and the default book type as a last resort.
        if(CollectionUtils.isEmpty(filterValues) && "false".equals(this.getPageCache().get(FIRST_COMING))){
            filterValues = AccSysUtil.getBookTypeDataPermission(orgIdList);
        }

        return CollectionUtils.isEmpty(filterValues) ?
                Collections.singletonList(getDefaultBookTypeID()) : filterValues;
    }

    /**
     * Same three modes as getOrgID(mode), but nothing is written to the page cache here.
     */
    protected List<Long> getBookTypeID(List<Long> orgIdList, FilterValueMode mode) {
        List<Long> bookTypeIds;
        if(mode == FilterValueMode.COMMON_SEARCH_CACHE){
            bookTypeIds = getListCache().getCommonSearchBookTypeIds();
            if(bookTypeIds == null) {
                bookTypeIds = getBookTypeID(orgIdList);
                getListCache().setCommonSearchBookTypeIds(bookTypeIds);
            }
        } else if(mode == FilterValueMode.SWITCH_MODEL){
            bookTypeIds = Lists.newArrayList(getDefaultBookTypeID());
        }else{
            bookTypeIds = getBookTypeID(orgIdList);
        }
        return bookTypeIds;
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        // References for the exported rows are loaded only when common assist is enabled.
        if(CommonAssistUtil.isCommonAssistEnabled()){
            CommonAssistUtil.loadReference(Arrays.asList(e.getQueryValues()));
        }
    }
}
