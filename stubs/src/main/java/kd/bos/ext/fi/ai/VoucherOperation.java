// Stand-in for the platform type kd.bos.ext.fi.ai.VoucherOperation: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.ai;

public enum VoucherOperation {
    Save, Submit, Audit, UnAudit, Delete, Post, UnPost
}
