// Stand-in for the platform type kd.bos.form.field.events.AfterF7SelectListener: not the real platform, only what the general ledger calls.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
