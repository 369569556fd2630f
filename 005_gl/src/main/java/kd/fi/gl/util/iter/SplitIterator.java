/*
 * Wraps an element iterator and returns its elements in consecutive lists of at most splitSize,
 * each next call draining up to that many.
 */
package kd.fi.gl.util.iter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SplitIterator<E> implements Iterator<List<E>> {
    private final Iterator<E> iterator;
    private final int splitSize;


    public SplitIterator(Iterator<E> iterator, int splitSize) {
        if ( splitSize<=0 ){
            throw new IllegalArgumentException("Size need larger than 0");
        }
        this.iterator = iterator;
        this.splitSize = splitSize;
    }


    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public List<E> next() {
        List<E> split = new ArrayList<>(splitSize);
        // With five elements and splitSize 2, the calls yield [a,b], [c,d], then [e].
        while( iterator.hasNext() && split.size()<splitSize ){
            split.add(iterator.next());
        }
        return split;
    }
}
