// Stand-in for the platform type kd.bos.form.control.SplitContainer: not the real platform, only what the general ledger calls.
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {
    private final Map<String, Boolean> collapsed = new LinkedHashMap<>();

    public void setCollapse(String panelKey, boolean collapse) {
        collapsed.put(panelKey, collapse);
    }

    public boolean isCollapse(String panelKey) {
        return collapsed.getOrDefault(panelKey, Boolean.FALSE);
    }
}
