// Stand-in for the platform type kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class BeforeDeleteRowEventArgs {
    private EntryProp entryProp;
    private int[] rowIndexs;
    private boolean cancel;

    public BeforeDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() { return entryProp; }
    public int[] getRowIndexs() { return rowIndexs; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
