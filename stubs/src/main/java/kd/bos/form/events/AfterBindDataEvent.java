// Stand-in for the platform type kd.bos.form.events.AfterBindDataEvent: not the real platform, only what the general ledger calls.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public AfterBindDataEvent(Object source) {
        super(source);
    }
}
