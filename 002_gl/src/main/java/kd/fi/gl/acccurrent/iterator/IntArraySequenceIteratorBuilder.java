package kd.fi.gl.acccurrent.iterator;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the value arrays whose cartesian product an IntArraySequenceIterator walks, in the order
 * they are added.
 */
public class IntArraySequenceIteratorBuilder {

    private final List<Object[]> arrays = new ArrayList<>(8);

    public IntArraySequenceIteratorBuilder addArrayValue(Object[] values) {
        // A null array becomes empty, which makes the whole product empty. The clone keeps later
        // changes to the caller's array out.
        arrays.add(values == null ? new Object[0] : values.clone());
        return this;
    }

    public IntArraySequenceIterator build() {
        // Each iterator gets its own list copy, so adding arrays afterwards does not change it.
        return new IntArraySequenceIterator(new ArrayList<>(arrays));
    }
}
