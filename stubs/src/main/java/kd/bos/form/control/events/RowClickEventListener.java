// Stand-in for the platform type kd.bos.form.control.events.RowClickEventListener: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }

    default void entryRowDoubleClick(RowClickEvent evt) {
    }
}
