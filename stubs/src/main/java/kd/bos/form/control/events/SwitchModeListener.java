// Stand-in for the platform type kd.bos.form.control.events.SwitchModeListener: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface SwitchModeListener {
    void switchMode(EventObject e);
}
