// Stand-in for the platform type kd.bos.form.control.Button: not the real platform, only what the general ledger calls.
package kd.bos.form.control;

public class Button extends Control {
    private String text;

    public Button() {
    }

    public Button(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
