// Stand-in for the platform type kd.bos.bill.BillOperationStatus: not the real platform, only what the general ledger calls.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
