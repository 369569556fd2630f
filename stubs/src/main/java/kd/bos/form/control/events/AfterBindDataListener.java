// Stand-in for the platform type kd.bos.form.control.events.AfterBindDataListener: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

import kd.bos.form.events.AfterBindDataEvent;

public interface AfterBindDataListener {
    void afterBindData(AfterBindDataEvent e);
}
