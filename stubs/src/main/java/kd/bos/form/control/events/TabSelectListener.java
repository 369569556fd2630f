// Stand-in for the platform type kd.bos.form.control.events.TabSelectListener: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

public interface TabSelectListener {
    default void tabSelected(TabSelectEvent evt) {
    }
}
