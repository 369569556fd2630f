/*
 * Three amount kinds, each with a short suffix; the suffixes match the endings of the MeasureType
 * constant names, for example endfor.
 */
package kd.fi.gl.interfaces.service.olap;

public enum AmountType {
    /** 原币 */
    foreignCur("for"),
    /** 本位币 */
    localeCur("local"),
    /** 数量 */
    quantity("qty");
    
    private final String suffix;
    AmountType(String suffix) {
        this.suffix = suffix;
    }
    public String getSuffix() {
        return suffix;
    }
    
}
