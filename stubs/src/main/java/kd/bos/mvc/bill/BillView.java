// Stand-in for the platform type kd.bos.mvc.bill.BillView: not the real platform, only what the general ledger calls.
package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.mvc.form.FormView;

/** A plain bill view: a form view of a bill (its model holds the bill). */
public class BillView extends FormView implements IBillView {
    public BillView() {
    }

    public BillView(String entityId) {
        super(entityId, null);
    }

    /** A bill is shown with a bill's show parameter (its pk, its status). */
    @Override
    protected kd.bos.form.FormShowParameter newShowParameter() {
        return new kd.bos.bill.BillShowParameter();
    }
}
