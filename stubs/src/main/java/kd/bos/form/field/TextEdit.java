// Stand-in for the platform type kd.bos.form.field.TextEdit: not the real platform, only what the general ledger calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    private final List<ClickListener> buttonClickListeners = new ArrayList<>();

    public void addButtonClickListener(ClickListener listener) {
        buttonClickListeners.add(listener);
    }

    /** A click on an edit with a button is a click on its button. */
    @Override
    public void click() {
        if (buttonClickListeners.isEmpty()) {
            super.click();
        } else {
            buttonClick();
        }
    }

    /** Raises click on the listeners of the edit's button. */
    public void buttonClick() {
        EventObject e = new EventObject(this);
        for (ClickListener l : new ArrayList<>(buttonClickListeners)) {
            l.click(e);
        }
    }
}
