/*
 * A k-way merge that holds one head row per source; each next scans every head for the smallest,
 * so it costs one comparison per non-empty source. A source is closed as soon as its last row is
 * taken, and sources never read to the end are not closed here. The source list is copied, but the
 * data sets themselves are shared and consumed by the iteration. The row storage is only kept and
 * handed out through its getter.
 */
package kd.fi.gl.report.subledger.export;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.fi.gl.report.export.RecyclableRowStorage;

/**
 * 把若干已按同一顺序排好的数据集归并成一个有序的行序列；比较相等时靠前的数据源先出。
 * 交出的行是独立的行（值已复制），使用方用完后交回行存储复用
 */
public class OrderedDataSetMerger {

    private final List<DataSet> sources;
    private final Comparator<Row> comparator;
    private final RecyclableRowStorage rowStorage;

    public OrderedDataSetMerger(List<DataSet> sources, Comparator<Row> comparator, RecyclableRowStorage rowStorage) {
        this.sources = new ArrayList<>(sources);
        this.comparator = comparator;
        this.rowStorage = rowStorage;
    }

    public RecyclableRowStorage getRowStorage() {
        return rowStorage;
    }

    /**
     * AbstractRow rows are persisted before being held as heads; any other row is kept as
     * returned.
     */
    private static Row copyOf(Row row) {
        return row instanceof AbstractRow ? ((AbstractRow) row).persist() : row;
    }

    /**
     * Reads the first row of every source at once, so a second call would consume further rows;
     * call it once per merge.
     */
    public Iterator<Row> getIterator() {
        final Row[] heads = new Row[sources.size()];
        for (int i = 0; i < heads.length; i++) {
            DataSet ds = sources.get(i);
            heads[i] = ds.hasNext() ? copyOf(ds.next()) : null;
        }
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                for (Row head : heads) {
                    if (head != null) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public Row next() {
                int minIdx = -1;
                for (int i = 0; i < heads.length; i++) {
                    // Strict less-than keeps the earlier source on ties: equal heads from sources
                    // 0 and 2 yield source 0's row first.
                    if (heads[i] != null && (minIdx == -1 || comparator.compare(heads[i], heads[minIdx]) < 0)) {
                        minIdx = i;
                    }
                }
                if (minIdx == -1) {
                    throw new NoSuchElementException();
                }
                Row res = heads[minIdx];
                DataSet ds = sources.get(minIdx);
                if (ds.hasNext()) {
                    heads[minIdx] = copyOf(ds.next());
                } else {
                    heads[minIdx] = null;
                    ds.close();
                }
                return res;
            }
        };
    }
}
