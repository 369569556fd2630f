// Stand-in for the platform type kd.bos.form.field.GroupEdit: not the real platform, only what the general ledger calls.
package kd.bos.form.field;

public class GroupEdit extends BasedataEdit {
}
