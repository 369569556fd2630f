// Stand-in for the platform type kd.fi.bd.util.iterators.impl.BaseBufferedIterator: not the real platform, only what the general ledger calls.
package kd.fi.bd.util.iterators.impl;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class BaseBufferedIterator<T> implements Iterator<T[]> {
    private final Iterator<T> source;
    private final int batchSize;
    private final ArrayBufferContextWrapper<T, T> context;

    public BaseBufferedIterator(Iterator<T> source, int batchSize) {
        this.source = source;
        this.batchSize = batchSize;
        this.context = null;
    }

    public BaseBufferedIterator(Iterator<T> source, ArrayBufferContextWrapper<T, T> context) {
        this.source = source;
        this.batchSize = context.getBuffer().length;
        this.context = context;
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T[] next() {
        if (!source.hasNext()) {
            throw new NoSuchElementException();
        }
        T first = source.next();
        T[] buffer = context != null ? context.getBuffer()
                : (T[]) Array.newInstance(first == null ? Object.class : first.getClass(), Math.max(batchSize, 1));
        int n = 0;
        buffer[n++] = first;
        while (n < buffer.length && source.hasNext()) {
            buffer[n++] = source.next();
        }
        if (n < buffer.length && (context == null || context.isTrimToSize())) {
            return Arrays.copyOf(buffer, n);
        }
        return Arrays.copyOf(buffer, buffer.length);
    }
}
