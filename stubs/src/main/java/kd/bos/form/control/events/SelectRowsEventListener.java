// Stand-in for the platform type kd.bos.form.control.events.SelectRowsEventListener: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    default void selectRowsChange(SelectRowsEvent evt) {
    }
}
