// Stand-in for the platform type kd.fi.bd.util.iterators.impl.ArrayBufferContextWrapper: not the real platform, only what the general ledger calls.
package kd.fi.bd.util.iterators.impl;

import java.util.function.BiFunction;

public class ArrayBufferContextWrapper<S, T> {
    private final T[] buffer;
    private final boolean trimToSize;
    private BiFunction<Integer, S, T> formatConvertFunc;

    public ArrayBufferContextWrapper(T[] buffer, boolean trimToSize) {
        this.buffer = buffer;
        this.trimToSize = trimToSize;
    }

    public T[] getBuffer() {
        return buffer;
    }

    public boolean isTrimToSize() {
        return trimToSize;
    }

    public BiFunction<Integer, S, T> getFormatConvertFunc() {
        return formatConvertFunc;
    }

    public void setFormatConvertFunc(BiFunction<Integer, S, T> formatConvertFunc) {
        this.formatConvertFunc = formatConvertFunc;
    }

    @SuppressWarnings("unchecked")
    public T convert(int index, S source) {
        return formatConvertFunc == null ? (T) source : formatConvertFunc.apply(index, source);
    }
}
