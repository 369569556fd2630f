/*
 * Wraps a query-result Row so that typed fields can be read by column index or name, delegating
 * each call to the Row.
 */
package kd.fi.gl.validate.bigdata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;

/**
 * 查询结果项封装
 *
 */
public class RowWrapper {
    private final Row row;

    public RowWrapper(Row row) {
        this.row = row;
    }

    public Row getRow() {
        return row;
    }

    /**
     * Reads the "id" column, so every select that feeds the validator's grouping loop must include
     * that column.
     */
    public long getId() {
        return row.getLong("id");
    }

    public Object get(int index) {
        return getRow().get(index);
    }

    public Object get(String prop) {
        return getRow().get(prop);
    }

    public String getString(int index) {
        return getRow().getString(index);
    }

    /**
     * Unboxes the Integer that the row returns for the column.
     */
    public int getInt(int index) {
        return getRow().getInteger(index);
    }

    public long getLong(int index) {
        return getRow().getLong(index);
    }

    public boolean getBoolean(int index) {
        return getRow().getBoolean(index);
    }

    public BigDecimal getBigDecimal(int index) {
        return getRow().getBigDecimal(index);
    }

    public BigDecimal getBigDecimal(String field) {
        return getRow().getBigDecimal(field);
    }

    public Date getDate(int index) {
        return getRow().getDate(index);
    }
}
