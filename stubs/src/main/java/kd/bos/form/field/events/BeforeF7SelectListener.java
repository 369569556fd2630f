// Stand-in for the platform type kd.bos.form.field.events.BeforeF7SelectListener: not the real platform, only what the general ledger calls.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
