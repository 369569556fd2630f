package kd.fi.gl.autotrans;

/**
 * 分录转出金额汇总字段
 *
 */
public enum TransOutSumField {
    /**
     * 通用辅助项维度
     */
    COMMON_ASSIST,
    /**
     * 科目维度
     */
    ACCOUNT,
    /**
     * 核算维度组合
     */
    ASSGRP,
    /**
     * 计量单位维度
     */
    MEASURE_UNIT
}
