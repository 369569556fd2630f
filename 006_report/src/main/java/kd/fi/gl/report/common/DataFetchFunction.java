/*
 * Single-method contract; VoucherFetchFunction implements it and returns null for rows whose
 * account is not in the tree.
 */
package kd.fi.gl.report.common;

import kd.bos.algo.Row;

/**
 * 把一行源数据转换成日报表输出行（按输出行结构排列的值）；返回 null 表示该行不参与汇总
 */
public interface DataFetchFunction {

    Object[] fetch(Row row);
}
