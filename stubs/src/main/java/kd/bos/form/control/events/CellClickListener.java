// Stand-in for the platform type kd.bos.form.control.events.CellClickListener: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

public interface CellClickListener {
    default void cellClick(CellClickEvent evt) {
    }

    default void cellDoubleClick(CellClickEvent evt) {
    }
}
