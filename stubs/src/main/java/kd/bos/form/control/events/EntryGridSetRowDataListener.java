// Stand-in for the platform type kd.bos.form.control.events.EntryGridSetRowDataListener: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

public interface EntryGridSetRowDataListener {
    default void entryGridSetRowData(EntryGridSetRowDataEvent e) {
    }
}
