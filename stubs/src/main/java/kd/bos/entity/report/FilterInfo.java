// Stand-in for the platform type kd.bos.entity.report.FilterInfo: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;

public class FilterInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private List<FilterItemInfo> filterItems = new ArrayList<>();
    private List<FilterItemInfo> flexFilterItems = new ArrayList<>();
    private List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();
    private Map<String, QFilter> commFilter = new HashMap<>();
    private Map<String, List<QFilter>> commFilters = new HashMap<>();
    private Map<String, List<?>> otherEntryFilter = new HashMap<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;
    private List<QFilter> fastFilter = new ArrayList<>();
    /** The items of each name, kept apart from the item list: what addFilterItem added (or a first read of the name found). */
    private Map<String, List<FilterItemInfo>> itemsByName = new HashMap<>();

    public List<FilterItemInfo> getFilterItems() { return filterItems; }
    public void setFilterItems(List<FilterItemInfo> filterItems) { this.filterItems = filterItems; }
    public List<FilterItemInfo> getFlexFilterItems() { return flexFilterItems; }
    public void setFlexFilterItems(List<FilterItemInfo> flexFilterItems) { this.flexFilterItems = flexFilterItems; }
    public List<FilterItemInfo> getTableHeadFilterItems() { return tableHeadFilterItems; }
    public void setTableHeadFilterItems(List<FilterItemInfo> items) { this.tableHeadFilterItems = items; }
    public Map<String, QFilter> getCommFilter() { return commFilter; }
    public QFilter getCommFilter(String key) { return commFilter.get(key); }
    public Map<String, List<QFilter>> getCommFilters() { return commFilters; }
    public Map<String, List<?>> getOtherEntryFilter() { return otherEntryFilter; }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void setOtherEntryFilter(Map<String, ? extends List<?>> otherEntryFilter) {
        this.otherEntryFilter = (Map) otherEntryFilter;
    }
    public List<QFilter> getQFilters() { return qFilters; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters; }
    public QFilter getFilter() { return filter; }
    public void setCommFilter(Map<String, QFilter> commFilter) { this.commFilter = commFilter; }
    public void setCommFilters(Map<String, List<QFilter>> commFilters) { this.commFilters = commFilters; }
    public List<QFilter> getFastFilter() { return fastFilter; }
    public void setFastFilter(List<QFilter> fastFilter) { this.fastFilter = fastFilter; }
    public void setFilter(QFilter filter) { this.filter = filter; }

    /**
     * The items of that name as the filter keeps them apart from its item list: a list that adding to or clearing changes and
     * that stays (emptied) when its items are removed from the item list; null where the filter never held an item of that name.
     */
    public List<FilterItemInfo> getFilterItems(String propName) {
        if (!itemsByName.containsKey(propName) && filterItems.stream().anyMatch(i -> propName.equals(i.getPropName()))) {
            itemsByName.put(propName, filterItems.stream().filter(i -> propName.equals(i.getPropName())).collect(Collectors.toList()));
        }
        return itemsByName.get(propName);
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo i : filterItems) {
            if (propName.equals(i.getPropName())) {
                return i;
            }
        }
        for (FilterItemInfo i : flexFilterItems) {
            if (propName.equals(i.getPropName())) {
                return i;
            }
        }
        // a filter container names a base-data field's item "<field>.id": the id of the field's object
        FilterItemInfo base = propName.endsWith(".id") ? getFilterItem(propName.substring(0, propName.length() - 3)) : null;
        return base != null && base.getValue() instanceof DynamicObject
                ? new FilterItemInfo(propName, ((DynamicObject) base.getValue()).getPkValue(), base.getCompareType()) : null;
    }

    public void addCommFilter(String entityNumber, FilterCondition condition, ITimeService timeService, IUserService userService) {
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition);
        builder.setTimeService(timeService);
        builder.setUserService(userService);
        builder.buildFilter();
        QFilter q = builder.getQFilter();
        if (q != null) {
            commFilter.put(entityNumber, q);
            commFilters.computeIfAbsent(entityNumber, k -> new ArrayList<>()).add(q);
        }
    }

    public boolean containProp(String propName) {
        return getFilterItem(propName) != null;
    }

    public void addFilterItem(String propName, Object value) {
        addFilterItem(propName, value, "=");
    }

    public void addFilterItem(String propName, Object value, String compareType) {
        FilterItemInfo old = getFilterItem(propName);
        if (old != null && filterItems.contains(old)) {
            old.setValue(value);
            old.setCompareType(compareType);
        } else {
            FilterItemInfo item = new FilterItemInfo(propName, value, compareType);
            filterItems.add(item);
            itemsByName.computeIfAbsent(propName, k -> new ArrayList<>()).add(item);
        }
    }

    public Object getValue(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getValue();
    }

    public String getString(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getString();
    }

    public long getLong(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? 0L : i.getLong();
    }

    public int getInt(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? 0 : i.getInt();
    }

    public BigDecimal getBigDecimal(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? BigDecimal.ZERO : i.getBigDecimal();
    }

    public boolean getBoolean(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i != null && i.getBoolean();
    }

    public Date getDate(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getDate();
    }

    public DynamicObject getDynamicObject(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getDynamicObject();
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getDynamicObjectCollection();
    }

    @Override
    public FilterInfo clone() {
        try {
            FilterInfo c = (FilterInfo) super.clone();
            c.filterItems = new ArrayList<>(filterItems);
            c.flexFilterItems = new ArrayList<>(flexFilterItems);
            c.tableHeadFilterItems = new ArrayList<>(tableHeadFilterItems);
            c.commFilter = new HashMap<>(commFilter);
            c.commFilters = new HashMap<>(commFilters);
            c.otherEntryFilter = new HashMap<>(otherEntryFilter);
            c.qFilters = new ArrayList<>(qFilters);
            c.fastFilter = new ArrayList<>(fastFilter);
            c.itemsByName = new HashMap<>();
            itemsByName.forEach((k, v) -> c.itemsByName.put(k, new ArrayList<>(v)));
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
