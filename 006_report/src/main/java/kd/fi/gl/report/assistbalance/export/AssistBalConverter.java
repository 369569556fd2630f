/*
 * Turns a dataset row into a row that holds its own values. An AbstractRow is persisted directly.
 * Any other row is copied field by field into a PersistedArrayRow built on the RowMeta stored in
 * the context under "rowMeta". With no context or no meta, the original row is returned unchanged.
 */
package kd.fi.gl.report.assistbalance.export;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.fi.bd.model.Context;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;

/**
 * 余额表引出：把数据集的当前行立即转成独立保存值的行（数据集游标前移后原行不再可用），供处理链分批缓存
 */
public class AssistBalConverter implements IDatasetRowTypeConverter<Row> {

    @Override
    public Row convertTo(Context context, Row row) {
        if (row instanceof AbstractRow) {
            return ((AbstractRow) row).persist();
        }
        RowMeta rowMeta = context == null ? null : context.query("rowMeta");
        return rowMeta == null ? row : convertTo(rowMeta, row);
    }

    public Row convertTo(RowMeta rowMeta, Row row) {
        // Copies by index up to the meta's field count, so the row must have at least that many
        // fields.
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        return new PersistedArrayRow(rowMeta, values, false);
    }
}
