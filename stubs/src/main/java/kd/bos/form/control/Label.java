// Stand-in for the platform type kd.bos.form.control.Label: not the real platform, only what the general ledger calls.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public Label() {
    }

    public Label(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
