// Stand-in for the platform type kd.bos.bill.OperationStatus: not the real platform, only what the general ledger calls.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
