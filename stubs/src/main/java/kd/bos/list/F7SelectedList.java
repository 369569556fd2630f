// Stand-in for the platform type kd.bos.list.F7SelectedList: not the real platform, only what the general ledger calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;

public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();

    public void addItems(List<ValueTextItem> list) {
        items.addAll(list);
    }

    public void removeAllItems() {
        items.clear();
    }

    public List<ValueTextItem> getItems() {
        return items;
    }
}
