// Stand-in for the platform type kd.bos.list.BillList: not the real platform, only what the general ledger calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;

/** A bill list control: its rows (as selected-row objects), its selection and its filter settings. */
public class BillList extends AbstractGrid {
    private String billFormId;
    private String entityId;
    private IListModel listModel;
    private QFilter filter;
    private FilterParameter filterParameter;
    private String orderBy;
    private QFilter mainOrgQFilter;
    private boolean multi = true;
    private int refreshCount;
    private ListSelectedRowCollection currentListAllRowCollection = new ListSelectedRowCollection();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRowInfo;
    private Object focusRowPkId;
    private final List<IListColumn> showListColumns = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowDoubleClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

    public BillList() {
    }

    public BillList(String key) {
        super(key);
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getEntityId() {
        return entityId == null ? billFormId : entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public IListModel getListModel() {
        return listModel;
    }

    public void setListModel(IListModel listModel) {
        this.listModel = listModel;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public List<IListColumn> getShowListColumns() {
        return showListColumns;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return currentListAllRowCollection;
    }

    public void setCurrentListAllRowCollection(ListSelectedRowCollection rows) {
        this.currentListAllRowCollection = rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Stand-in: selects rows of the list as a user would; current is the focused row and focusPkId its primary key. */
    public void setSelectedRows(ListSelectedRowCollection rows, ListSelectedRow current, Object focusPkId) {
        this.selectedRows = rows == null ? new ListSelectedRowCollection() : rows;
        this.currentSelectedRowInfo = current;
        this.focusRowPkId = focusPkId;
        int[] indexes = new int[this.selectedRows.size()]; // the grid's selected row indexes: the rows' places in the list
        for (int i = 0; i < indexes.length; i++) {
            int at = java.util.Arrays.asList(currentListAllRowCollection.getPrimaryKeyValues()).indexOf(this.selectedRows.get(i).getPrimaryKeyValue());
            indexes[i] = at < 0 ? i : at;
        }
        entryState.setSelectedRows(indexes);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
        currentSelectedRowInfo = null;
        focusRowPkId = null;
        clearEntryState();
    }

    /** Reloads the rows, as the platform's refresh does: a list view's query runs again. */
    public void refresh() {
        refreshCount++;
        if (view instanceof kd.bos.mvc.list.ListView) {
            ((kd.bos.mvc.list.ListView) view).loadData();
        }
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    /** Adds a row-click listener (once). */
    public void addListRowClickListener(ListRowClickListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void addListRowDoubleClickListener(ListRowClickListener listener) {
        rowDoubleClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void listRowClick(ListSelectedRow row) {
        currentSelectedRowInfo = row;
        ListRowClickEvent e = new ListRowClickEvent(this, row, selectedRows);
        for (ListRowClickListener l : new ArrayList<>(rowClickListeners)) {
            l.listRowClick(e);
        }
    }

    public void listRowDoubleClick(ListSelectedRow row) {
        currentSelectedRowInfo = row;
        ListRowClickEvent e = new ListRowClickEvent(this, row, selectedRows);
        for (ListRowClickListener l : new ArrayList<>(rowDoubleClickListeners)) {
            l.listRowDoubleClick(e);
        }
    }

    public void hyperLinkClick(String fieldName, int row) {
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(e);
        }
    }
}
