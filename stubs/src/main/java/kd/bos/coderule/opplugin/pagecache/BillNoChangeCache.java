// Stand-in for the platform type kd.bos.coderule.opplugin.pagecache.BillNoChangeCache: not the real platform, only what the general ledger calls.
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.dataentity.OperateOption;

public class BillNoChangeCache {
    private String name;

    public BillNoChangeCache(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    private String key(Object pk) {
        return name + "_billnochange_" + pk;
    }

    /** Marks, in the operation's option, that the bill number of the object with this pk changed. */
    public void markChange(OperateOption option, Object pk) {
        option.setVariableValue(key(pk), "true");
    }

    public boolean isChange(OperateOption option, Object pk) {
        return option != null && "true".equals(option.getVariableValue(key(pk), "false"));
    }
}
