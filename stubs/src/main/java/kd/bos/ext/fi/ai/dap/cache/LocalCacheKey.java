// Stand-in for the platform type kd.bos.ext.fi.ai.dap.cache.LocalCacheKey: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.ai.dap.cache;

import java.util.Arrays;
import java.util.Objects;

public class LocalCacheKey {
    private final CacheKeyPrefix prefix;
    private final Object[] parts;

    private LocalCacheKey(CacheKeyPrefix prefix, Object[] parts) {
        this.prefix = prefix;
        this.parts = parts == null ? new Object[0] : parts.clone();
    }

    public static LocalCacheKey getCacheKey(CacheKeyPrefix prefix, Object... parts) {
        return new LocalCacheKey(prefix, parts);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalCacheKey && prefix == ((LocalCacheKey) o).prefix && Arrays.equals(parts, ((LocalCacheKey) o).parts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefix, Arrays.hashCode(parts));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(prefix));
        for (Object p : parts) {
            sb.append('_').append(p);
        }
        return sb.toString();
    }
}
