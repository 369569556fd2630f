// Stand-in for the platform type kd.fi.bd.util.iterators.impl.ConvertibleBufferedIterator: not the real platform, only what the general ledger calls.
package kd.fi.bd.util.iterators.impl;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ConvertibleBufferedIterator<S, T> implements Iterator<T[]> {
    private final Iterator<S> source;
    private final ArrayBufferContextWrapper<S, T> context;
    private int index;

    public ConvertibleBufferedIterator(Iterator<S> source, ArrayBufferContextWrapper<S, T> context) {
        this.source = source;
        this.context = context;
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    public T[] next() {
        if (!source.hasNext()) {
            throw new NoSuchElementException();
        }
        T[] buffer = context.getBuffer();
        int n = 0;
        while (n < buffer.length && source.hasNext()) {
            buffer[n++] = context.convert(index++, source.next());
        }
        if (n < buffer.length && context.isTrimToSize()) {
            return Arrays.copyOf(buffer, n);
        }
        return Arrays.copyOf(buffer, buffer.length);
    }
}
