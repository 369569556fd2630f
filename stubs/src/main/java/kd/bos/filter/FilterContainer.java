// Stand-in for the platform type kd.bos.filter.FilterContainer: not the real platform, only what the general ledger calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.AfterBindDataListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.control.events.SwitchModeListener;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ControlContext;

/** A list filter container: its columns, its cached values and the listeners its methods raise. */
public class FilterContainer extends Container {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<AfterBindDataListener> afterBindDataListeners = new ArrayList<>();
    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private final List<SearchClickListener> afterSearchClickListeners = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<SwitchModeListener> switchModeListeners = new ArrayList<>();
    private final ControlContext context = new ControlContext();
    private final Map<String, Object> selectedValues = new LinkedHashMap<>();
    private final List<FilterColumn> commonColumns = new ArrayList<>();
    private final Map<String, List<Object>> chosen = new LinkedHashMap<>();
    private FilterContainerFilterValues cachedFilterValues = new FilterContainerFilterValues();
    private MainEntityType entityType;
    private String billFormId;

    public void addFilterContainerInitListener(FilterContainerInitListener l) {
        initListeners.add(l);
    }

    public void addAfterBindDataListener(AfterBindDataListener l) {
        afterBindDataListeners.add(l);
    }

    public void addSearchClickListener(SearchClickListener l) {
        searchClickListeners.add(l);
    }

    public void addAfterSearchClickListener(SearchClickListener l) {
        afterSearchClickListeners.add(l);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener l) {
        beforeF7SelectListeners.add(l);
    }

    public void addSwitchModeListener(SwitchModeListener l) {
        switchModeListeners.add(l);
    }

    public void fireInit(List<FilterColumn> commonColumns, List<FilterColumn> schemeColumns) {
        FilterContainerInitEvent e = new FilterContainerInitEvent(this, commonColumns, schemeColumns);
        for (FilterContainerInitListener l : new ArrayList<>(initListeners)) {
            l.filterContainerInit(e);
        }
    }

    public void fireAfterBindData() {
        AfterBindDataEvent e = new AfterBindDataEvent(this);
        for (AfterBindDataListener l : new ArrayList<>(afterBindDataListeners)) {
            l.afterBindData(e);
        }
    }

    /** Stand-in: the common filter columns a form's metadata gives its container ("org.name" a base-data one: its value is the id, "org.id"). */
    public List<FilterColumn> getCommonColumns() {
        return commonColumns;
    }

    /**
     * A form's container binding: filterContainerInit (the plug-ins fill the columns' choices and defaults), the values
     * (each column's default), the filter they make, then afterBindData.
     */
    public void bind() {
        fireInit(commonColumns, new ArrayList<>());
        choose(commonColumns);
        fireAfterBindData();
    }

    /** Stand-in: the columns' default values (after filterContainerInit) are the values chosen until the user chooses. */
    public void choose(List<FilterColumn> columns) {
        for (FilterColumn c : columns) {
            List<Object> defaults = !c.getDefaultValues().isEmpty() ? c.getDefaultValues()
                    : c.getDefaultValue() == null ? new ArrayList<>() : List.of(c.getDefaultValue());
            if (!defaults.isEmpty()) { // a base-data column "x" filters by "x.id"
                chosen.putIfAbsent(c instanceof CommonBaseDataFilterColumn && c.getFieldName().indexOf('.') < 0 ? c.getFieldName() + ".id"
                        : valueField(c.getFieldName()), new ArrayList<>(defaults));
            }
        }
        keep();
    }

    /**
     * The user's choice in a common column, then the search: the search listeners get every column's values (the
     * chosen one last; they may correct them), then the filter the values make, then the after-search listeners.
     */
    public void search(String field, List<Object> values) {
        Map<String, List<Map<String, List<Object>>>> filterValues = choose(field, values);
        SearchClickEvent e = new SearchClickEvent(this, filterValues);
        for (SearchClickListener l : new ArrayList<>(searchClickListeners)) {
            l.search(e);
        }
        kept(filterValues);
        e.setFilterParameter(context.getClientQueryFilterParameter());
        for (SearchClickListener l : new ArrayList<>(afterSearchClickListeners)) {
            l.search(e);
        }
    }

    /**
     * Stand-in: the user's choice in a common column is kept with the other columns' values; answers every column's
     * values as a search click hands them ("customfilter": FieldName and Value).
     */
    public Map<String, List<Map<String, List<Object>>>> choose(String field, List<Object> values) {
        chosen.remove(valueField(field));
        chosen.put(valueField(field), new ArrayList<>(values));
        keep();
        List<Map<String, List<Object>>> items = new ArrayList<>();
        chosen.forEach((key, v) -> {
            Map<String, List<Object>> item = new LinkedHashMap<>();
            item.put("FieldName", new ArrayList<>(List.of(key)));
            item.put("Value", text(v));
            items.add(item);
        });
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        filterValues.put("customfilter", items);
        return filterValues;
    }

    /** Stand-in: the values the search listeners left (they may correct them) are kept, with the filter they make. */
    public void kept(Map<String, List<Map<String, List<Object>>>> filterValues) {
        filterValues.get("customfilter").forEach(item -> chosen.put(String.valueOf(item.get("FieldName").get(0)), item.get("Value")));
        keep();
    }

    /** Stand-in: the kept values by field, as text (the client sends them so, ids included). */
    public Map<String, List<Object>> getChosenValues() {
        Map<String, List<Object>> out = new LinkedHashMap<>();
        chosen.forEach((key, values) -> out.put(key, text(values)));
        return out;
    }

    private static List<Object> text(List<Object> values) {
        List<Object> text = new ArrayList<>();
        values.forEach(v -> text.add(v == null ? "" : String.valueOf(v)));
        return text;
    }

    /** Stand-in: the filter the kept values make. */
    public List<kd.bos.orm.query.QFilter> getFilters() {
        return context.getClientQueryFilterParameter() == null ? new ArrayList<>() : context.getClientQueryFilterParameter().getQFilters();
    }

    /** "x.name" or "x.number" of a base-data column filters by "x.id". */
    private static String valueField(String column) {
        return column.matches("\\w+\\.(name|number)") ? column.substring(0, column.indexOf('.')) + ".id" : column;
    }

    /**
     * The values as the client keeps them (FieldName and Value, as text) and the filter they make: an id field equal
     * to its value (in, for several), a pair of dates a range up to the end of its second day, else in the values.
     */
    private void keep() {
        kd.bos.entity.filter.FilterKeyValueCollections cached = new kd.bos.entity.filter.FilterKeyValueCollections();
        cached.setFilterKey("customfilter"); // the common filter's values, as the client sends them
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>();
        chosen.forEach((key, values) -> {
            kd.bos.entity.filter.FilterKeyValueCollection c = new kd.bos.entity.filter.FilterKeyValueCollection();
            List<Object> text = new ArrayList<>();
            values.forEach(v -> text.add(String.valueOf(v)));
            c.getFilterKeyValues().add(new kd.bos.entity.filter.FilterKeyValue("FieldName", new ArrayList<>(List.of(key))));
            c.getFilterKeyValues().add(new kd.bos.entity.filter.FilterKeyValue("Value", text));
            cached.getFilterValueCollection().add(c);
            if (values.isEmpty()) {
                return;
            }
            if (key.endsWith(".id")) {
                List<Object> ids = new ArrayList<>();
                values.stream().filter(v -> String.valueOf(v).matches("-?\\d+")).forEach(v -> ids.add(Long.valueOf(String.valueOf(v))));
                if (ids.isEmpty()) { // no id chosen (""): no filter
                    return;
                }
                filters.add(ids.size() == 1 ? new kd.bos.orm.query.QFilter(key, "=", ids.get(0)) : new kd.bos.orm.query.QFilter(key, "in", ids));
            } else if (values.size() == 2 && String.valueOf(values.get(0)).matches("\\d{4}-\\d{2}-\\d{2}.*")) {
                java.util.Date from = kd.bos.dataentity.entity.DynamicObject.toDate(values.get(0));
                java.util.Date to = new java.util.Date(kd.bos.dataentity.entity.DynamicObject.toDate(values.get(1)).getTime() + 24L * 3600 * 1000);
                filters.add(new kd.bos.orm.query.QFilter(key, ">=", from).and(new kd.bos.orm.query.QFilter(key, "<", to)));
            } else {
                filters.add(new kd.bos.orm.query.QFilter(key, "in", values));
            }
        });
        cachedFilterValues = new FilterContainerFilterValues(cached);
        if (chosen.isEmpty() && context.getClientQueryFilterParameter() != null) { // nothing chosen: the filter stays as it is
            return;
        }
        kd.bos.entity.filter.FilterParameter parameter = new kd.bos.entity.filter.FilterParameter();
        parameter.setQFilters(filters);
        context.setClientQueryFilterParameter(parameter);
    }

    public void fireSearchClick(SearchClickEvent e) {
        for (SearchClickListener l : new ArrayList<>(searchClickListeners)) {
            l.search(e);
        }
        for (SearchClickListener l : new ArrayList<>(afterSearchClickListeners)) {
            l.search(e);
        }
    }

    public BeforeFilterF7SelectEvent fireBeforeF7Select(String fieldName, String refEntityId) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName, refEntityId);
        for (BeforeFilterF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
        return e;
    }

    public void fireSwitchMode() {
        EventObject e = new EventObject(this);
        for (SwitchModeListener l : new ArrayList<>(switchModeListeners)) {
            l.switchMode(e);
        }
    }

    public FilterContainerFilterValues getCachedFilterValues() {
        return cachedFilterValues;
    }

    public void setCachedFilterValues(FilterContainerFilterValues values) {
        this.cachedFilterValues = values;
    }

    public ControlContext getContext() {
        return context;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public Map<String, Object> getSelectedValues() {
        return selectedValues;
    }
}
