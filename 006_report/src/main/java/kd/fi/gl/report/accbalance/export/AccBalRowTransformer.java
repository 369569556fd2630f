/*
 * Streams the account balance export rows onward batch by batch and keeps their order. It holds
 * back every total row, marked by rowtype 9. The held rows are added up across batches in one
 * array kept on this transformer. That array comes out as a single grand-total row only after the
 * last batch of the final data set.
 */
package kd.fi.gl.report.accbalance.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.fi.gl.report.export.processor.AbstractBatchTransformer;

/**
 * 科目余额表引出处理链的第一段：各批余额行（已由转换器转成独立的行）按原顺序交给后续处理器；
 * 每批（一级科目）的合计行（rowtype 9）不单独引出，而是累加，在最后一批之后引出一行总合计
 */
public class AccBalRowTransformer extends AbstractBatchTransformer<Row, Row> {

    /** The batches' total rows added up: amounts summed, the other values of the first one. */
    private Object[] total;

    public AccBalRowTransformer(int batchSize) {
        super(batchSize);
    }

    @Override
    protected List<Row> process(List<Row> batchEntries) {
        // The chain must have put the row layout into its context under "rowMeta" before the first
        // batch that holds a total row.
        RowMeta rowMeta = (RowMeta) getOwnedChain().getContextProp("rowMeta");
        List<Row> rows = new ArrayList<>(batchEntries.size() + 1);
        for (Row row : batchEntries) {
            // String.valueOf makes both the text "9" and the number 9 count as a total row.
            if (!"9".equals(String.valueOf(row.get("rowtype")))) {
                rows.add(row);
                continue;
            }
            if (total == null) {
                // The first total row seeds every column, so text and id columns keep that row's
                // values.
                total = new Object[rowMeta.getFieldCount()];
                for (int i = 0; i < total.length; i++) {
                    total[i] = row.get(i);
                }
            } else {
                for (int i = 0; i < total.length; i++) {
                    // Only columns where both values are BigDecimal are added; a null on either
                    // side leaves the running value as it is.
                    if (total[i] instanceof BigDecimal && row.get(i) instanceof BigDecimal) {
                        total[i] = ((BigDecimal) total[i]).add((BigDecimal) row.get(i));
                    }
                }
            }
        }
        // No total row is emitted if no batch held one, and none is emitted for an earlier batch
        // or a data set that is not the final one.
        if (total != null && getOwnedChain().isFinalDataSetFlag() && isLastBatchFlag()) {
            rows.add(new PersistedArrayRow(rowMeta, total));
        }
        return rows;
    }
}
