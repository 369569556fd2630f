// Stand-in for the platform type kd.bos.form.control.EntryGrid: not the real platform, only what the general ledger calls.
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** An entry grid: rows are the entry's data objects, listeners are raised by its click methods. */
public class EntryGrid extends AbstractGrid {
    protected final List<CellClickListener> cellClickListeners = new ArrayList<>();
    protected final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    protected final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    protected final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected final List<EntryGridSetRowDataListener> setRowDataListeners = new ArrayList<>();
    protected final List<String> columnKeys = new ArrayList<>();
    protected final Map<String, Map<String, Object>> columnProperties = new LinkedHashMap<>();
    protected final Map<String, Map<Integer, String>> cellBackcolors = new LinkedHashMap<>();
    protected final List<CellStyle> cellStyles = new ArrayList<>();
    protected List<DynamicObject> rows = new ArrayList<>();
    protected Map<String, String> floatButtomData = new LinkedHashMap<>();
    protected int pageRow = 100;
    protected boolean splitPage;

    public EntryGrid() {
    }

    public EntryGrid(String key) {
        super(key);
    }

    @Override
    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void addCellClickListener(CellClickListener l) {
        cellClickListeners.add(l);
    }

    public void addDataBindListener(EntryGridBindDataListener l) {
        dataBindListeners.add(l);
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        hyperClickListeners.add(l);
    }

    public void addPackageDataListener(PackageDataListener l) {
        packageDataListeners.add(l);
    }

    public void addRowClickListener(RowClickEventListener l) {
        rowClickListeners.add(l);
    }

    public void addSetRowDataListener(EntryGridSetRowDataListener l) {
        setRowDataListeners.add(l);
    }

    /** Stand-in: the rows the grid shows (an example sets them, e.g. the model's entry collection). */
    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    public List<String> getColumnKeys() {
        return columnKeys;
    }

    /** The row the user is on is the model's current row of the grid's entry, as the client tells the model. */
    private void current(int row) {
        if (row >= 0 && getView() != null && getView().getModel() != null && getView().getModel().getProperty(getKey()) != null) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        }
    }

    @Override
    public void selectRows(int[] rows, int focusRow) {
        current(focusRow);
        super.selectRows(rows, focusRow);
    }

    public void entryRowClick(int row) {
        entryState.setFocusRow(row);
        current(row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }

    public void entryRowDoubleClick(int row) {
        entryState.setFocusRow(row);
        current(row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowDoubleClick(e);
        }
    }

    public void cellClick(int row, String fieldKey) {
        focusCell(row, fieldKey);
        CellClickEvent e = new CellClickEvent(this, row, fieldKey);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(e);
        }
    }

    public void hyperLinkClick(String fieldName, int row) {
        current(row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(e);
        }
    }

    public void packageData(PackageDataEvent e) {
        for (PackageDataListener l : new ArrayList<>(packageDataListeners)) {
            l.packageData(e);
        }
    }

    /** The cell the user is on: the grid's focus, and the model's current row and field of the grid's entry, as the client tells the model. */
    public void focusCell(int row, String fieldKey) {
        entryState.setFocusRow(row);
        current(row);
        entryState.setFocusField(fieldKey);
        if (getView() != null && getView().getModel() instanceof kd.bos.entity.datamodel.AbstractFormDataModel
                && getView().getModel().getProperty(getKey()) != null) {
            ((kd.bos.entity.datamodel.AbstractFormDataModel) getView().getModel()).setEntryCurrentFieldKey(getKey(), fieldKey);
        }
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public boolean isNeedPaged() {
        return splitPage && rows.size() > pageRow;
    }

    public List<Object> getRowBindValue(BindingContext ctx) {
        List<Object> values = new ArrayList<>();
        Object entity = ctx.getDataEntity();
        for (String col : columnKeys) {
            values.add(entity instanceof DynamicObject ? ((DynamicObject) entity).get(col) : null);
        }
        return values;
    }

    public BigDecimal getSum(String fieldKey) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            Object v = row.get(fieldKey);
            if (v instanceof BigDecimal) {
                sum = sum.add((BigDecimal) v);
            } else if (v instanceof Number) {
                sum = sum.add(new BigDecimal(v.toString()));
            }
        }
        return sum;
    }

    public void setCellBackcolor(String fieldKey, String color, int[] rowIndexes) {
        Map<Integer, String> m = cellBackcolors.computeIfAbsent(fieldKey, k -> new LinkedHashMap<>());
        for (int r : rowIndexes) {
            m.put(r, color);
        }
    }

    public Map<String, Map<Integer, String>> getCellBackcolors() {
        return cellBackcolors;
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.computeIfAbsent(fieldKey, k -> new LinkedHashMap<>()).put(property, value);
    }

    public Map<String, Map<String, Object>> getColumnProperties() {
        return columnProperties;
    }

    public Map<String, String> getFloatButtomData() {
        return floatButtomData;
    }

    public void setFloatButtomData(Map<String, String> floatButtomData) {
        this.floatButtomData = floatButtomData;
    }
}
