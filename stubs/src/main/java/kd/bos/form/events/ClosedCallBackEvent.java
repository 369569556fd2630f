// Stand-in for the platform type kd.bos.form.events.ClosedCallBackEvent: not the real platform, only what the general ledger calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.IFormView;

public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    public IFormView getView() {
        return getSource() instanceof IFormView ? (IFormView) getSource() : null;
    }
}
