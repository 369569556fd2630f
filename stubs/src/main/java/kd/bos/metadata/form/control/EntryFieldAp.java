// Stand-in for the platform type kd.bos.metadata.form.control.EntryFieldAp: not the real platform, only what the general ledger calls.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
