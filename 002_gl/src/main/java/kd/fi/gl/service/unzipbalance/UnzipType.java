/*
 * Three split kinds chosen by UnzipBalanceService, each with an int code; getUnzipType(int) scans
 * the constants for a matching code and throws KDBizException otherwise.
 */
package kd.fi.gl.service.unzipbalance;

import kd.bos.exception.KDBizException;

public enum UnzipType {
    // 单期
    SINGLE_PERIOD(1),
    // 跨期
    MUL_PERIOD(2),
    // 跨年
    CROSS_YEAR(3);

    private final int value;

    UnzipType(int value) {
        this.value = value;
    }

    public static UnzipType getUnzipType(int value) {
        for (UnzipType unzipType : UnzipType.values()) {
            if (unzipType.value == value) {
                return unzipType;
            }
        }
        throw new KDBizException("UnzipType value is " + value + "not exist");
    }
}
