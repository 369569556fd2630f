package kd.fi.gl.util;

import java.util.function.Function;

import kd.bos.algo.DataType;

/**
 * One column of a data set built from objects: its name, its type, and how to read its value from
 * an object.
 */
public class ColumnMeta<T> {

    private final String name;

    private final DataType dataType;

    /**
     * DataSetHelper.buildDataSet calls this once per item; the answer must fit dataType.
     */
    private final Function<T, Object> getter;

    public ColumnMeta(String name, DataType dataType, Function<T, Object> getter) {
        this.name = name;
        this.dataType = dataType;
        this.getter = getter;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Object getValue(T item) {
        return getter.apply(item);
    }
}
