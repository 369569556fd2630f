// Stand-in for the platform type kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeBatchFillEntryArgs {
    private List<RowItem> rowItems = new ArrayList<>();
    private boolean cancel;

    public List<RowItem> getRowItems() { return rowItems; }
    public void setRowItems(List<RowItem> rowItems) { this.rowItems = rowItems; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }

    public static class RowItem {
        private final IDataEntityProperty selProp;
        private final int rowIndex;
        private final Object value;

        public RowItem(IDataEntityProperty selProp, int rowIndex, Object value) {
            this.selProp = selProp;
            this.rowIndex = rowIndex;
            this.value = value;
        }

        public IDataEntityProperty getSelProp() { return selProp; }
        public int getRowIndex() { return rowIndex; }
        public Object getValue() { return value; }
    }
}
