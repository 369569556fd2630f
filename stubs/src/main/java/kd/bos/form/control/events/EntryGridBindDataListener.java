// Stand-in for the platform type kd.bos.form.control.events.EntryGridBindDataListener: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent evt) {
    }
}
