// Stand-in for the platform type kd.bos.metadata.form.container.FlexPanelAp: not the real platform, only what the general ledger calls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends kd.bos.metadata.form.ControlAp {
    private List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() { return items; }
    public void setItems(List<ControlAp> items) { this.items = items; }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        List<Map<String, Object>> list = new ArrayList<>();
        for (ControlAp item : items) {
            list.add(item.createControl());
        }
        map.put("items", list);
        return map;
    }

    @Override
    public Control buildRuntimeControl() {
        Container c = new Container(getKey());
        for (ControlAp item : items) {
            c.getItems().add(item.buildRuntimeControl());
        }
        return c;
    }
}
