// Stand-in for the platform type kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs {
    private EntryProp entryProp;
    private int[] rowIndexs;

    public AfterDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public EntryProp getEntryProp() { return entryProp; }
    public int[] getRowIndexs() { return rowIndexs; }
}
