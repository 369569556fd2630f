/*
 * Declares a generic source that supplies report rows for iteration.
 */
package kd.fi.gl.report.subsidiary.v2.core.ds;

import kd.fi.gl.report.subsidiary.v2.core.model.IRptRow;

public interface IDataSource<ROW extends IRptRow> {
    public Iterable<ROW> getData();
}
