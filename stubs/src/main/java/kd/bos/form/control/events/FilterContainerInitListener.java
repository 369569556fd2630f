// Stand-in for the platform type kd.bos.form.control.events.FilterContainerInitListener: not the real platform, only what the general ledger calls.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent e);
}
