/*
 * Contract for a collector that takes selectors, receives output rows one value array at a time,
 * and yields a data set from finish.
 */
package kd.fi.gl.report.common;

import kd.bos.algo.DataSet;

/**
 * 报表数据汇总器
 */
public interface ICollector {

    void addSelector(ISelector selector);

    void collect(Object[] data);

    DataSet finish();
}
