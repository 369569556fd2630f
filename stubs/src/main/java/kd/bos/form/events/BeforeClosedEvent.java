// Stand-in for the platform type kd.bos.form.events.BeforeClosedEvent: not the real platform, only what the general ledger calls.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private boolean checkDataChange = true;
    private boolean skipNoField;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }

    public boolean isSkipNoField() {
        return skipNoField;
    }

    public void setSkipNoField(boolean skipNoField) {
        this.skipNoField = skipNoField;
    }
}
