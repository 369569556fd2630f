/*
 * Wraps an array of values as one composite key for grouping entries. Equality and hash code
 * follow Arrays.equals and Arrays.hashCode, so keys with equal elements in the same order land in
 * one hash bucket. The array is stored by reference, not copied, so changing its elements after
 * the key is placed in a map changes its hash.
 */
package kd.fi.gl.dataset;

import java.io.Serializable;
import java.util.Arrays;

/**
 * @Description 用于组合分录分组时的Key
 */
public class GroupKey implements Serializable,Comparable<GroupKey>{
    private static final long serialVersionUID = -9010938759020398853L;

    private Object[] keys;

    public GroupKey(Object[] keys) {
        super();
        this.keys = keys;
    }

    public Object[] getIds() {
        return keys;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        GroupKey other = (GroupKey) obj;
        return Arrays.equals(keys, other.getIds());
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }

    /**
     * Compares position by position up to the shorter length. Long or Integer elements compare
     * numerically after parsing the other key's text, e.g. 9 < 10, while other types compare as
     * strings, so "9" > "10". Elements must be non-null. Keys equal on the common prefix return 0
     * even if their lengths differ, e.g. [1] and [1,2].
     */
    @Override
    public int compareTo(GroupKey obj) {
        Object[] aims = obj.getIds();
        int length = Math.min(this.keys.length, aims.length);
        int res = 0;
        for (int i = 0; i < length; i++) {
            Object key1 = this.keys[i];
            Object key2 = aims[i];
            if ((key1 instanceof Long) || key1 instanceof Integer) {
                res = Long.compare(Long.parseLong(key1.toString()), Long.parseLong(key2.toString()));
            } else {
                res = key1.toString().compareTo(key2.toString());
            }
            if (res != 0) {
                return res;
            }
        }
        return res;
    }
}
