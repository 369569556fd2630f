// Stand-in for the platform type kd.bos.algo.dataset.AbstractRow: not the real platform, only what the general ledger calls.
package kd.bos.algo.dataset;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;

/** A row over an array of values; the typed getters convert plainly. */
public abstract class AbstractRow implements Row, Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object[] values();

    public abstract RowMeta getRowMeta();

    public int size() {
        return values().length;
    }

    @Override
    public Object get(int index) {
        return values()[index];
    }

    @Override
    public Object get(String field) {
        return get(getRowMeta().getFieldIndex(field));
    }

    @Override
    public boolean containsField(String field) {
        return getRowMeta().getFieldIndex(field, false) >= 0;
    }

    /** A copy of this row that keeps its values when the data set moves on. */
    public AbstractRow persist() {
        return new PersistedArrayRow(getRowMeta(), Arrays.copyOf(values(), size()), false);
    }

    @Override
    public String getString(int index) {
        return (String) DataType.StringType.convertValue(get(index));
    }

    @Override
    public String getString(String field) {
        return getString(getRowMeta().getFieldIndex(field));
    }

    @Override
    public Long getLong(int index) {
        return (Long) DataType.LongType.convertValue(get(index));
    }

    @Override
    public Long getLong(String field) {
        return getLong(getRowMeta().getFieldIndex(field));
    }

    @Override
    public Integer getInteger(int index) {
        return (Integer) DataType.IntegerType.convertValue(get(index));
    }

    @Override
    public Integer getInteger(String field) {
        return getInteger(getRowMeta().getFieldIndex(field));
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        return Expr.num(get(index));
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        return getBigDecimal(getRowMeta().getFieldIndex(field));
    }

    @Override
    public Boolean getBoolean(int index) {
        Object v = get(index);
        return v == null ? Boolean.FALSE : Expr.truth(v); // an empty flag column (an entry field of a bill without rows) reads false
    }

    @Override
    public Boolean getBoolean(String field) {
        return getBoolean(getRowMeta().getFieldIndex(field));
    }

    @Override
    public Date getDate(int index) {
        return DynamicObject.toDate(get(index));
    }

    @Override
    public Date getDate(String field) {
        return getDate(getRowMeta().getFieldIndex(field));
    }

    @Override
    public Timestamp getTimestamp(int index) {
        return (Timestamp) DataType.TimestampType.convertValue(get(index));
    }

    @Override
    public Timestamp getTimestamp(String field) {
        return getTimestamp(getRowMeta().getFieldIndex(field));
    }

    @Override
    public Double getDouble(int index) {
        BigDecimal n = Expr.num(get(index));
        return n == null ? null : n.doubleValue();
    }

    @Override
    public Double getDouble(String field) {
        return getDouble(getRowMeta().getFieldIndex(field));
    }

    @Override
    public Short getShort(int index) {
        BigDecimal n = Expr.num(get(index));
        return n == null ? null : n.shortValue();
    }

    @Override
    public Short getShort(String field) {
        return getShort(getRowMeta().getFieldIndex(field));
    }

    @Override
    public String toString() {
        return Arrays.toString(values());
    }
}
