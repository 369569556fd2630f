/*
 * Contract for sources that yield balance rows lazily through an iterator.
 */
package kd.fi.gl.report.accbalance.v2.ds;

import java.util.Iterator;

import kd.fi.gl.report.accbalance.v2.model.IBalanceRow;

/**
 * 数据源取数，取数Row写入BalanceRow
 *
 */
public interface IDataSource {
    Iterator<IBalanceRow> getData();
}
