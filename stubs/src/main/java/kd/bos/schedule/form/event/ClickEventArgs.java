// Stand-in for the platform type kd.bos.schedule.form.event.ClickEventArgs: not the real platform, only what the general ledger calls.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean clearTask;

    public ClickEventArgs(Object source) {
        super(source);
    }

    public boolean isClearTask() {
        return clearTask;
    }

    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
