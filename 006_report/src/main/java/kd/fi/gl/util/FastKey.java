/*
 * A key made of an ordered list of factors, which may include nulls. It equals another FastKey
 * when the lists are equal element by element, and its hash code is the list's.
 */
package kd.fi.gl.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 由若干因子按顺序组成的组合键，可作为分组或排序键
 */
public class FastKey implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * EMPTY wraps an immutable list, so addFactor on it throws UnsupportedOperationException.
     */
    public static final FastKey EMPTY = new FastKey(Collections.emptyList());

    private final List<Object> factors;

    public FastKey() {
        this.factors = new ArrayList<>(8);
    }

    public FastKey(Object... factors) {
        this.factors = new ArrayList<>(factors.length);
        Collections.addAll(this.factors, factors);
    }

    private FastKey(List<Object> factors) {
        this.factors = factors;
    }

    /**
     * Adding a factor changes equals and hashCode, so a key must be complete before it goes into a
     * hash map or set.
     */
    public FastKey addFactor(Object factor) {
        factors.add(factor);
        return this;
    }

    public List<Object> getFactors() {
        return factors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return factors.equals(((FastKey) o).factors);
    }

    @Override
    public int hashCode() {
        return factors.hashCode();
    }

    @Override
    public String toString() {
        return "FastKey" + factors;
    }
}
