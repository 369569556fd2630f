package kd.fi.gl.util;

import java.util.List;

/**
 * The columns of a data set built from objects of type T (see DataSetHelper.buildDataSet).
 */
public interface IDataSetMeta<T> {

    /**
     * One ColumnMeta for each column built from a T.
     */
    List<ColumnMeta<T>> build();
}
