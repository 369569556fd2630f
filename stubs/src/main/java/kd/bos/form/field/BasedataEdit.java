// Stand-in for the platform type kd.bos.form.field.BasedataEdit: not the real platform, only what the general ledger calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataEditEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** A base-data field: click() raises beforeF7Select with a list parameter and shows the list unless cancelled. */
public class BasedataEdit extends FieldEdit implements kd.bos.form.ICloseCallBack {
    protected final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    protected final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    protected final List<BasedataEditListener> basedataEditListeners = new ArrayList<>();
    protected List<QFilter> qFilters = new ArrayList<>();
    protected String baseEntityId;
    protected boolean f7Click;
    protected boolean multiSelect;
    private int f7Row = -1;

    public BasedataEdit() {
    }

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void addBasedataEditListener(BasedataEditListener listener) {
        basedataEditListeners.add(listener);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilters = new ArrayList<>();
        if (qFilter != null) {
            qFilters.add(qFilter);
        }
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public boolean isF7Click() {
        return f7Click;
    }

    public void setF7Click(boolean f7Click) {
        this.f7Click = f7Click;
    }

    public void setF7MultipleSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    @Override
    public void click() {
        super.click();
        int row = -1; // an entry's field: the entry's current row, the cell the user clicks
        kd.bos.entity.MainEntityType t = view == null || view.getModel() == null ? null : view.getModel().getDataEntityType();
        if (t != null && t.findProperty(getKey()) == null) {
            for (java.util.Map.Entry<String, kd.bos.entity.EntityType> e : t.getAllEntities().entrySet()) {
                row = e.getValue() != t && e.getValue().findProperty(getKey()) != null ? view.getModel().getEntryCurrentRowIndex(e.getKey()) : row;
            }
        }
        showF7(row);
    }

    /** Raises beforeF7Select (row -1 for a head field); shows the list form, with the listeners' custom filters, on the view unless a listener cancels. */
    public BeforeF7SelectEvent showF7(int row) {
        kd.bos.dataentity.metadata.IDataEntityProperty prop = getProperty();
        String base = baseEntityId != null ? baseEntityId : prop instanceof kd.bos.entity.property.BasedataProp
                ? ((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId() : prop instanceof kd.bos.entity.property.MulBasedataProp
                ? ((kd.bos.entity.property.MulBasedataProp) prop).getBaseEntityId() : null; // else the field's base data
        ListShowParameter p = ShowFormHelper.createShowListForm(base, multiSelect);
        p.getListFilterParameter().getQFilters().addAll(qFilters);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, prop, row, p);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
        if (!e.isCancel() && view != null) {
            if (e.getFormShowParameter() instanceof ListShowParameter) { // the list shows the rows that pass the listeners' filters too
                ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
            }
            if (e.getFormShowParameter().getCloseCallBack() == null) { // the picker hands its rows back to the field
                f7Row = row;
                e.getFormShowParameter().setCloseCallBack(new kd.bos.form.CloseCallBack(this, getKey()));
            }
            view.showForm(e.getFormShowParameter());
        }
        return e;
    }

    /** The picker closed: the rows picked in it become the field's value (on the row it was shown for), then afterSelect (the picked object), afterF7Select. */
    @Override
    public void closedCallBack(kd.bos.form.events.ClosedCallBackEvent e) {
        if (!(e.getReturnData() instanceof ListSelectedRowCollection) || view == null) {
            return; // closed without picking
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        Object value = view.getModel().getProperty(getFieldKey()) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty
                ? rows.getPrimaryKeyValues() : rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
        if (f7Row < 0) {
            view.getModel().setValue(getFieldKey(), value);
        } else {
            view.getModel().setValue(getFieldKey(), value, f7Row);
        }
        Object picked = f7Row < 0 ? view.getModel().getValue(getFieldKey()) : view.getModel().getValue(getFieldKey(), f7Row);
        if (picked != null) {
            fireBasedataEdit(picked);
        }
        afterF7Select(rows);
    }

    /** Raises afterF7Select with the rows the user picked. */
    public void afterF7Select(ListSelectedRowCollection rows) {
        AfterF7SelectEvent e = new AfterF7SelectEvent(this, rows);
        for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
            l.afterF7Select(e);
        }
    }

    public void fireBasedataEdit(Object dataEntity) {
        BasedataEditEvent e = new BasedataEditEvent(this, dataEntity);
        for (BasedataEditListener l : new ArrayList<>(basedataEditListeners)) {
            l.afterSelect(e);
        }
    }
}
