// Stand-in for the platform type kd.bos.form.control.events.ItemClickListener: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
