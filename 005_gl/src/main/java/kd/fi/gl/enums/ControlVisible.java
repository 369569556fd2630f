package kd.fi.gl.enums;

/**
 * Visibility flags passed to a control: value is the number the control takes.
 */
public enum ControlVisible {
    hide(0),
    show(1);

    /**
     * Callers pass the number, 0 or 1, rather than the constant.
     */
    public final int value;

    ControlVisible(int value) {
        this.value = value;
    }
}
