// Stand-in for the platform type kd.bos.form.events.CancelEventArgs: not the real platform, only what the general ledger calls.
package kd.bos.form.events;

import java.util.EventObject;

public class CancelEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    public boolean cancel;

    public CancelEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
