// Stand-in for the platform type kd.bos.form.control.events.SelectRowsEvent: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class SelectRowsEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Integer> newRows;
    private final List<Integer> oldRows;

    public SelectRowsEvent(Object source, List<Integer> newRows, List<Integer> oldRows) {
        super(source);
        this.newRows = newRows == null ? new ArrayList<>() : newRows;
        this.oldRows = oldRows == null ? new ArrayList<>() : oldRows;
    }

    public List<Integer> getNewRows() {
        return newRows;
    }

    public List<Integer> getOldRows() {
        return oldRows;
    }
}
