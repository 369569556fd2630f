/*
 * One callback per queried row, writing whatever it derives into the collector.
 */
package kd.fi.gl.report.common;

import kd.bos.algo.Row;

/**
 * 把选择器查出的一行数据转换后交给汇总器
 */
public interface OutPutFunction {

    void output(Row row, ICollector collector);
}
