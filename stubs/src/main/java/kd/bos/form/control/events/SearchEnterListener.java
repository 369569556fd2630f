// Stand-in for the platform type kd.bos.form.control.events.SearchEnterListener: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    default void search(SearchEnterEvent evt) {
    }
}
