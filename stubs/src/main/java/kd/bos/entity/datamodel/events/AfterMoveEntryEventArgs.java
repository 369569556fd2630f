// Stand-in for the platform type kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterMoveEntryEventArgs extends java.util.EventObject {
    private EntryProp entryProp;
    private int[] rowIndexs;

    public EntryProp getEntryProp() { return entryProp; }
    public int[] getRowIndexs() { return rowIndexs; }

    private static final long serialVersionUID = 1L;

    public AfterMoveEntryEventArgs(Object source, EntryProp entryProp, int[] rowIndexs) {
        super(source);
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }
}
