// Stand-in for the platform type kd.bos.form.control.AbstractGrid: not the real platform, only what the general ledger calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

/** A grid: its selection and focus (the grid state) and its selection listeners. */
public class AbstractGrid extends Container {
    /** The client state of a grid: focused row and field, selected rows. */
    public static class GridState {
        private int focusRow = -1;
        private String focusField;
        private int[] selectedRows = new int[0];
        private boolean selectAllRows;

        public int getFocusRow() {
            return focusRow;
        }

        public void setFocusRow(int focusRow) {
            this.focusRow = focusRow;
        }

        public String getFocusField() {
            return focusField;
        }

        public void setFocusField(String focusField) {
            this.focusField = focusField;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows == null ? new int[0] : selectedRows;
        }

        public void setSelectAllRows(boolean selectAllRows) {
            this.selectAllRows = selectAllRows;
        }
    }

    protected GridState entryState = new GridState();
    protected final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    public AbstractGrid() {
    }

    public AbstractGrid(String key) {
        super(key);
    }

    public GridState getEntryState() {
        return entryState;
    }

    public void clearEntryState() {
        entryState = new GridState();
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        List<Integer> old = toList(entryState.getSelectedRows());
        entryState.setSelectedRows(rows == null ? new int[0] : Arrays.copyOf(rows, rows.length));
        entryState.setFocusRow(focusRow);
        SelectRowsEvent e = new SelectRowsEvent(this, toList(entryState.getSelectedRows()), old);
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(e);
        }
    }

    protected static List<Integer> toList(int[] rows) {
        List<Integer> list = new ArrayList<>();
        for (int r : rows) {
            list.add(r);
        }
        return list;
    }
}
