// Stand-in for the platform type kd.bos.form.control.events.ClickListener: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
