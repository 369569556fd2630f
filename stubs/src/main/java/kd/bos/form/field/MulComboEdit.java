// Stand-in for the platform type kd.bos.form.field.MulComboEdit: not the real platform, only what the general ledger calls.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
