// Stand-in for the platform type kd.bos.filter.SetFilterListener: not the real platform, only what the general ledger calls.
package kd.bos.filter;

import kd.bos.form.events.SetFilterEvent;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
