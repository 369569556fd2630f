// Stand-in for the platform type kd.bos.print.core.plugin.event.DataVisitorEvent: not the real platform, only what the general ledger calls.
package kd.bos.print.core.plugin.event;

import java.util.EventObject;

public class DataVisitorEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private int maxEntrySize;

    public DataVisitorEvent(Object source) {
        super(source);
    }

    public int getMaxEntrySize() {
        return maxEntrySize;
    }

    public void setMaxEntrySize(int maxEntrySize) {
        this.maxEntrySize = maxEntrySize;
    }
}
