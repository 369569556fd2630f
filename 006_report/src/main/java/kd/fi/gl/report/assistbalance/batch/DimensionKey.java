/*
 * Wraps a copy of a list of dimension ids as a hash key whose equality follows element order, so
 * [1, 2] and [2, 1] are different keys. The copy means later changes to the caller's list leave
 * the key unchanged. The getter, however, returns the internal list itself.
 */
package kd.fi.gl.report.assistbalance.batch;

import java.util.ArrayList;
import java.util.List;

/**
 * 一组核算维度值组成的键
 */
public class DimensionKey {

    private final List<Long> dimensions;

    public DimensionKey(List<Long> dimensions) {
        this.dimensions = new ArrayList<>(dimensions);
    }

    public List<Long> getDimensions() {
        return dimensions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return dimensions.equals(((DimensionKey) o).dimensions);
    }

    @Override
    public int hashCode() {
        return dimensions.hashCode();
    }

    @Override
    public String toString() {
        return "DimensionKey" + dimensions;
    }
}
