/*
 * Enumerates every combination of assist-item values by picking one value from each non-empty set
 * and passing each full pick to IBiz.deal as a new key-to-value map. The public method builds
 * parallel key and value lists, and the private method walks them recursively, one key per depth.
 */
package kd.fi.gl.acct.combination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 辅助项组合工具类
 */
public class AssistCombination<T> {

    /**
     * 辅助项组合
     *
     * @param map 辅助项Map
     */
    public static <T> void parts(Map<String, Set<T>> map, IBiz<T> biz) {
        List<String> keys = new ArrayList<String>(10);
        List<List<T>> values = new ArrayList<List<T>>(10);
        for (Map.Entry<String, Set<T>> entry : map.entrySet()) {
            String key = entry.getKey();
            Set<T> valueSet = entry.getValue();
            // A key whose set is null or empty is dropped from every combination. If every key is
            // dropped, deal is never called.
            if (null == valueSet || valueSet.size() == 0) {
                continue;
            }
            keys.add(key);
            values.add(new ArrayList<T>(valueSet));
        }
        AssistCombination.parts(0, keys, values, null, biz);
    }

    /**
     * Each value at depth i is put into a copy of the parent map, so sibling branches never share
     * a map. Only the last depth (i == size - 1) calls deal. For {a:[1,2], b:[x]} this gives
     * {a=1,b=x} and then {a=2,b=x}.
     */
    private static <T> void parts(int i, List<String> keys, List<List<T>> values, Map<String, Object> ret, IBiz biz) {// i:keys的当前位置
        Integer valSize = values.size();
        if (i >= valSize) {
            return;
        }
        if (ret == null) {
            ret = new HashMap<String, Object>();
        }
        List<T> objects = values.get(i);
        int m = i + 1;
        for (Object object : objects) {
            Map<String, Object> subRet = new HashMap<String, Object>();
            subRet.putAll(ret);
            subRet.put(keys.get(i), object);
            if (i >= valSize - 1) {
                biz.deal(subRet);
            }
            parts(m, keys, values, subRet, biz);
        }
    }
}
