// Stand-in for the platform type kd.bos.list.events.BillClosedCallBackEvent: not the real platform, only what the general ledger calls.
package kd.bos.list.events;

import kd.bos.form.events.ClosedCallBackEvent;

public class BillClosedCallBackEvent extends ClosedCallBackEvent {
    private static final long serialVersionUID = 1L;

    public BillClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source, actionId, returnData);
    }
}
