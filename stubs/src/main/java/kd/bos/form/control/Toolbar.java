// Stand-in for the platform type kd.bos.form.control.Toolbar: not the real platform, only what the general ledger calls.
package kd.bos.form.control;

public class Toolbar extends Control {
    public Toolbar() {
    }

    public Toolbar(String key) {
        super(key);
    }
}
