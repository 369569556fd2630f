// Stand-in for the platform type kd.bos.form.ConfirmTypes: not the real platform, only what the general ledger calls.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Submit, Audit
}
