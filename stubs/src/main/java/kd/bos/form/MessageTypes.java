// Stand-in for the platform type kd.bos.form.MessageTypes: not the real platform, only what the general ledger calls.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Tip, Error, Warning
}
