/*
 * Suffixes for the local caches of flex value data: parent rows, disabled rows.
 */
package kd.fi.gl.validate.flex;

/**
 * 核算维度值数据集合本地缓存的后缀：非明细（父级）数据、禁用数据
 */
public enum FlexValueCacheSuffix {
    PARENT_DATA,
    DISABLE_DATA
}
