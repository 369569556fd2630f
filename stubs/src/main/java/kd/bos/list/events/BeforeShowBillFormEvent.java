// Stand-in for the platform type kd.bos.list.events.BeforeShowBillFormEvent: not the real platform, only what the general ledger calls.
package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.CancelEventArgs;

public class BeforeShowBillFormEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }
}
