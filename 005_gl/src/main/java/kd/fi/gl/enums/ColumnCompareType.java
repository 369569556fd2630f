/*
 * Filter comparison operators for columns, each tied to a string id.
 */
package kd.fi.gl.enums;

public enum ColumnCompareType {

    /**
     * 包含
     */
    INCLUDE("59"),
    /**
     * 不包含
     */
    NOT_INCLUDE("58"),
    /**
     * 以...开始
     */
    START_WITH("60"),
    /**
     * 以...结束
     */
    END_WITH("211"),
    /**
     * 为空
     */
    IS_EMPTY("37"),
    /**
     * 不为空
     */
    NOT_EMPTY("9");

    private final String id;

    ColumnCompareType(String id) {
        this.id = id;
    }

    /**
     * True when compareTypeId equals the id of any constant passed in; with no constants, or with
     * a null compareTypeId, the result is false.
     */
    public static boolean isRemoveComPareType(String compareTypeId, ColumnCompareType... removeCompareTypes) {
        for (ColumnCompareType value : removeCompareTypes) {
            if (value.id.equals(compareTypeId)) {
                return true;
            }
        }
        return false;
    }
}
