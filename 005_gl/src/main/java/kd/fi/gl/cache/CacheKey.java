/*
 * Builds cache keys whose identity is their text: the prefix enum name, then each parameter's
 * String.valueOf, joined by "_". Equality and hashing use only that text. Two keys with the same
 * text are therefore equal even if their prefixes or parameters were split differently.
 */
package kd.fi.gl.cache;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A cache key: a prefix and the values that tell one entry from another. Its text is the prefix
 * and the values joined with "_".
 */
public class CacheKey implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keys without parameters, whose text is just the prefix name.
     */
    public static final CacheKey ACCSYS_MAINVIEWORGBOOKTYPE = getCacheKey(CacheKeyPrefix.ACCSYS_MAINVIEWORGBOOKTYPE);

    public static final CacheKey ACCSYS_STATVIEWORGBOOKTYPE = getCacheKey(CacheKeyPrefix.ACCSYS_STATVIEWORGBOOKTYPE);

    private final CacheKeyPrefix prefix;

    private final String key;

    private CacheKey(CacheKeyPrefix prefix, Object... params) {
        this.prefix = prefix;
        StringBuilder sb = new StringBuilder(prefix.name());
        if (params != null && params.length > 0) {
            // Example: prefix P with params 1001 and null gives "P_1001_null"; with no params the
            // text is "P".
            sb.append('_').append(Arrays.stream(params).map(String::valueOf).collect(Collectors.joining("_")));
        }
        this.key = sb.toString();
    }

    public static CacheKey getCacheKey(CacheKeyPrefix prefix, Object... params) {
        return new CacheKey(prefix, params);
    }

    public CacheKeyPrefix getPrefix() {
        return prefix;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CacheKey && key.equals(((CacheKey) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
