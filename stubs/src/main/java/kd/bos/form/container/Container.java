// Stand-in for the platform type kd.bos.form.container.Container: not the real platform, only what the general ledger calls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    protected List<Control> items = new ArrayList<>();
    protected boolean collapse;

    public Container() {
    }

    public Container(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }

    public void setItems(List<Control> items) {
        this.items = items;
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
