// Stand-in for the platform type kd.bos.entity.plugin.PreparePropertysEventArgs: not the real platform, only what the general ledger calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private List<String> fieldKeys = new ArrayList<>();
    private Object[] ids = new Object[0];

    public PreparePropertysEventArgs() {
    }

    public PreparePropertysEventArgs(Object[] ids) {
        this.ids = ids;
    }

    public List<String> getFieldKeys() { return fieldKeys; }
    public void setFieldKeys(List<String> fieldKeys) { this.fieldKeys = fieldKeys; }
    public Object[] getIds() { return ids; }
    public void setIds(Object[] ids) { this.ids = ids; }
}
