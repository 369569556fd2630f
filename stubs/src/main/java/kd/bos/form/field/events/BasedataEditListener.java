// Stand-in for the platform type kd.bos.form.field.events.BasedataEditListener: not the real platform, only what the general ledger calls.
package kd.bos.form.field.events;

public interface BasedataEditListener {
    void afterSelect(BasedataEditEvent evt);
}
