// Stand-in for the platform type kd.bos.form.field.events.BeforeFilterF7SelectListener: not the real platform, only what the general ledger calls.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
