package kd.fi.gl.util;

/**
 * 取数接口返回码, written under "t" of the result json: the request succeeded (the value holds the data),
 * the caller should be told something (a message), or the request failed (an error message).
 */
public enum CodeType {
    /**
     * getCode returns these numbers, not the ordinals, so reordering the constants leaves the
     * codes unchanged.
     */
    CODE_TYPE_CORRECT(0),
    CODE_TYPE_TIP(1),
    CODE_TYPE_ERROR(2);

    private final int code;

    CodeType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
