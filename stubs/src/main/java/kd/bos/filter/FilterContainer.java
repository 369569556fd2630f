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
