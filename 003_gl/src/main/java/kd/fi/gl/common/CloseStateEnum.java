/*
 * Defines three fixed close-state constants (unclosed, success and fail), each holding a
 * one-character string code that value() returns; the private constructor means no other instances
 * can exist.
 */
package kd.fi.gl.common;

@Deprecated
public class CloseStateEnum {

    private final String value;

    public static final String UNCLOSE_VALUE = "0";
    public static final String SUCCESS_VALUE = "1";
    public static final String FAIL_VALUE = "2";

    public static final CloseStateEnum unclose = new CloseStateEnum("unclose", UNCLOSE_VALUE);
    public static final CloseStateEnum success = new CloseStateEnum("success", SUCCESS_VALUE);
    public static final CloseStateEnum fail = new CloseStateEnum("fail", FAIL_VALUE);

    private CloseStateEnum(String name,String closeStateEnum) {
        this.value = closeStateEnum;
    }

    public String value() {
        return this.value;
    }
}
