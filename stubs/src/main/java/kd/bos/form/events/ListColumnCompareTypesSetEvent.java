// Stand-in for the platform type kd.bos.form.events.ListColumnCompareTypesSetEvent: not the real platform, only what the general ledger calls.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListColumnCompareType;

public class ListColumnCompareTypesSetEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String listFieldKey;
    private final List<ListColumnCompareType> compareTypes;

    public ListColumnCompareTypesSetEvent(Object source, String listFieldKey, List<ListColumnCompareType> compareTypes) {
        super(source);
        this.listFieldKey = listFieldKey;
        this.compareTypes = compareTypes == null ? new ArrayList<>() : compareTypes;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public List<ListColumnCompareType> getListColumnCompareTypes() {
        return compareTypes;
    }
}
