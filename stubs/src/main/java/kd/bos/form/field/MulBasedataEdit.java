// Stand-in for the platform type kd.bos.form.field.MulBasedataEdit: not the real platform, only what the general ledger calls.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit() {
        multiSelect = true;
    }
}
