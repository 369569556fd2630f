/*
 * Row backed by a plain value array sized to the row meta of the current SubLedgerQueryContext, so
 * the public constructor works only while a context is current. values() returns the live array,
 * and writes through it change the row; copy() gives a row with its own array.
 */
package kd.fi.gl.report.subledger.export;

import java.util.Arrays;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

/**
 * 明细账引出的一行：按当前查询上下文的输出行结构存放各列的值，rowtype 列标明行类型
 * （1 期初、2 凭证、3 本日合计、4 本期合计、5 本年累计）
 */
public class SubLedgerRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so after deserialization this field is null.
     */
    private final transient RowMeta rowMeta;
    private final Object[] values;

    public SubLedgerRow(String rowType) {
        this(SubLedgerQueryContext.getCurrent().getRowMeta());
        setValue(rowMeta.getFieldIndex("rowtype"), rowType);
    }

    private SubLedgerRow(RowMeta rowMeta) {
        this(rowMeta, new Object[rowMeta.getFieldCount()]);
    }

    private SubLedgerRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public void setValue(int index, Object value) {
        values[index] = value;
    }

    public void setValue(String field, Object value) {
        values[rowMeta.getFieldIndex(field)] = value;
    }

    public String getRowType() {
        return getString("rowtype");
    }

    /**
     * 复制出一行新的（值数组独立）
     */
    public SubLedgerRow copy() {
        // Shares the row meta; only the value array is new.
        return new SubLedgerRow(rowMeta, Arrays.copyOf(values, values.length));
    }

    @Override
    public Object[] values() {
        return values;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
