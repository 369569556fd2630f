// Stand-in for the platform type kd.bos.form.events.PreOpenFormEventArgs: not the real platform, only what the general ledger calls.
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private String cancelMessage;

    public PreOpenFormEventArgs(Object source) {
        super(source);
    }

    public FormShowParameter getFormShowParameter() {
        return getSource() instanceof FormShowParameter ? (FormShowParameter) getSource() : null;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
