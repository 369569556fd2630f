// Stand-in for the platform type kd.bos.list.events.ListRowClickListener: not the real platform, only what the general ledger calls.
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) {
    }

    default void listRowDoubleClick(ListRowClickEvent evt) {
    }
}
