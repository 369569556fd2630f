// Stand-in for the platform type kd.bos.form.events.ClickListener: not the real platform, only what the general ledger calls.
package kd.bos.form.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
