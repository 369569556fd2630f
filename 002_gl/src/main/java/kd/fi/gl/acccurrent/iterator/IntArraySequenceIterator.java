package kd.fi.gl.acccurrent.iterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks the cartesian product of value arrays with an int index per array, like an odometer: the last
 * array turns fastest. Each element holds one value of every array, in array order. For [a1, a2] and
 * [b1, b2, b3] it yields [a1, b1], [a1, b2], [a1, b3], [a2, b1] ... (6 elements). No arrays, or an empty
 * array, yields nothing.
 */
public class IntArraySequenceIterator implements Iterator<List<Object>> {

    private final List<Object[]> arrays;

    private final int[] indexes;

    private boolean hasNext;

    /**
     * No arrays, or any empty array, starts the iterator exhausted, so next() never indexes into
     * an empty array.
     */
    IntArraySequenceIterator(List<Object[]> arrays) {
        this.arrays = arrays;
        this.indexes = new int[arrays.size()];
        boolean anyValue = !arrays.isEmpty();
        for (Object[] array : arrays) {
            if (array.length == 0) {
                anyValue = false;
                break;
            }
        }
        this.hasNext = anyValue;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public List<Object> next() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        // A new list for every element. Reading happens before advance() so the current element is
        // not skipped.
        List<Object> values = new ArrayList<>(indexes.length);
        for (int i = 0; i < indexes.length; i++) {
            values.add(arrays.get(i)[indexes[i]]);
        }
        advance();
        return values;
    }

    /**
     * Bumps the last index and carries leftward on wrap. With lengths [2, 3], [0, 2] becomes [1,
     * 0]. When [1, 2] wraps everything to zero, the 6 elements are done.
     */
    private void advance() {
        for (int i = indexes.length - 1; i >= 0; i--) {
            indexes[i]++;
            if (indexes[i] < arrays.get(i).length) {
                return;
            }
            indexes[i] = 0;
        }
        hasNext = false;
    }
}
