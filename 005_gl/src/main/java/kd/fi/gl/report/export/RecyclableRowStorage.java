package kd.fi.gl.report.export;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

/**
 * Keeps the value arrays of rows already written so that the rows of the next batches can reuse
 * them instead of allocating new ones; holds at most one batch of arrays.
 */
public class RecyclableRowStorage implements AutoCloseable {

    private RowMeta rowMeta;

    private int capacity;

    private final Deque<Object[]> free = new ArrayDeque<>();

    public synchronized void openStorage(RowMeta rowMeta, Integer batchSize) {
        this.rowMeta = rowMeta;
        // A null or non-positive batch size keeps up to 1000 arrays.
        this.capacity = batchSize == null || batchSize <= 0 ? 1000 : batchSize;
        // Arrays from an earlier opening are dropped, since their length may fit only the old row
        // meta.
        free.clear();
    }

    /**
     * Takes back the values of a row that is not used any more; the array is cleared.
     */
    public synchronized void recycleOne(AbstractRow row) {
        // Beyond capacity, the array is left to garbage collection.
        if (row == null || free.size() >= capacity) {
            return;
        }
        Object[] values = row.values();
        // Only arrays as long as the current meta's field count are kept. With no meta, any length
        // is taken.
        if (values != null && (rowMeta == null || values.length == rowMeta.getFieldCount())) {
            // Cleared so that a reused array carries no old values.
            Arrays.fill(values, null);
            free.push(values);
        }
    }

    @Override
    public synchronized void close() {
        free.clear();
        rowMeta = null;
    }
}
