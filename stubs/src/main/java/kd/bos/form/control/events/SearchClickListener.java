// Stand-in for the platform type kd.bos.form.control.events.SearchClickListener: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void search(SearchClickEvent e);
}
