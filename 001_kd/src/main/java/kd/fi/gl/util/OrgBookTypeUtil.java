/*
 * Joins ids into an underscore-separated group key and splits such keys back into ids.
 */
package kd.fi.gl.util;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;

/**
 * 组织、账簿类型（及期间等）组合成的分组键：各 id 用 "_" 连接，如 100_2_300
 */
public class OrgBookTypeUtil {

    private static final String SPLIT = "_";

    private OrgBookTypeUtil() {
    }

    public static String createGroupKey(Long... ids) {
        return Arrays.stream(ids).map(String::valueOf).collect(Collectors.joining(SPLIT));
    }

    public static Long[] getIdArrayFromKeySplit(String key) {
        // Each part must parse as a long; a non-numeric part throws NumberFormatException.
        return Arrays.stream(key.split(SPLIT)).map(Long::valueOf).toArray(Long[]::new);
    }

    /**
     * 分组键的前两段：组织id、账簿类型id
     */
    public static Tuple<Long, Long> getOrgIdBookTypeIdTupleByGroupKey(String key) {
        // Needs at least two parts, and extra parts are ignored. Example: 100_2_300 gives (100,
        // 2).
        Long[] ids = getIdArrayFromKeySplit(key);
        return new Tuple<>(ids[0], ids[1]);
    }
}
