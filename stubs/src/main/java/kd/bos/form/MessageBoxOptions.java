// Stand-in for the platform type kd.bos.form.MessageBoxOptions: not the real platform, only what the general ledger calls.
package kd.bos.form;

public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo, YesNoCancel, Toast
}
