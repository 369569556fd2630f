// Stand-in for the platform type kd.bos.form.events.HyperLinkClickListener: not the real platform, only what the general ledger calls.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
