// Stand-in for the platform type kd.bos.bill.BillShowParameter: not the real platform, only what the general ledger calls.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = pkId; }
    public BillOperationStatus getBillStatus() { return billStatus; }

    public void setBillStatus(BillOperationStatus billStatus) { this.billStatus = billStatus; }
}
