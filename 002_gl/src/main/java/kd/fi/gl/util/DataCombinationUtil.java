/*
 * Merges, intersects and counts combinations of key-to-set data. mergeSetAndPut unions every inner
 * map through mergeMapsBySet and then hangs that one merged map under each outer key.
 * intersectMaps compares two key-to-set maps key by key, after flattenAndCombineSet and
 * flattenElement unwrap one level of nested collections. sumCartesianProduct adds up, over groups
 * of keys, the product of each key's value-collection size.
 */
package kd.fi.gl.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.util.CollectionUtils;

/**
 * 自核算项目和自模型多重成员组合
 */
public class DataCombinationUtil {

    /**
     * Example: {a:{x:[1]}, b:{x:[2], y:[3]}} gives a and b both pointing to {x:[1,2], y:[3]}. A
     * null or empty input gives an empty map.
     */
    public static <K,V,Z> Map<K, Map<V, Set<Z>>> mergeSetAndPut(Map<K, Map<V, Set<Z>>> inputMap) {
        if (inputMap == null || inputMap.isEmpty()) {
            return new HashMap<>(0);
        }

        // 步骤1：合并所有内层Map为1个
        Map<V, Set<Z>> combinedInnerMap = mergeMapsBySet(inputMap.values());

        // 步骤2：为外层Map的每个key，都放入同一个合并后的内层Map
        Map<K, Map<V, Set<Z>>> resultMap = new HashMap<>(inputMap.size());

        // Every outer key is given the same map instance, so a change made through one key is seen
        // through all of them.
        for (K outerKey : inputMap.keySet()) {
            // 所有外层key都指向同一个内层Map，实现共享
            resultMap.put(outerKey, combinedInnerMap);
        }

        return resultMap;
    }



    /**
     * Sets under the same key are unioned into HashSets created here, so the input sets are not
     * modified. A null map, null key or null set is skipped. An empty collection gives an empty
     * map, and only a null collection throws.
     */
    public static <K, V> Map<K, Set<V>> mergeMapsBySet(Collection<Map<K, Set<V>>> mapColl) {
        if (mapColl == null) { // null校验
            throw new IllegalArgumentException("Input collection cannot be null.");
        }
        Map<K, Set<V>> combinedSetMap = new HashMap<>(4);

        // 遍历所有Map
        for (Map<K, Set<V>> innerMap : mapColl) {
            if (innerMap == null) {
                continue;
            }

            // 遍历当前Map中的所有键值对
            for (Map.Entry<K, Set<V>> entry : innerMap.entrySet()) {
                K key = entry.getKey();
                Set<V> collect = entry.getValue();
                // key或set为null时跳过
                if (key == null || collect == null) {
                    continue;
                }

                // 核心逻辑：key存在则获取关联Set，不存在则创建新Set并添加；最后将collect所有元素加入关联Set
                combinedSetMap.computeIfAbsent(key, k -> new HashSet<>(16))
                        .addAll(collect);
            }
        }

        return combinedSetMap;
    }

    /**
     * Only keys present in both maps are kept, each with its flattened value sets intersected.
     * Example: param {a:[1,2], b:[3]} and compared {a:[2,4]} give {a:[2]}. If either flattened set
     * for any shared key is empty, the whole result is an empty map, even if earlier keys had
     * already matched. Non-empty sets with no common element still put an empty set for that key.
     */
    public static <K, V> Map<K, Set<V>> intersectMaps(Map<K, Set<V>> paramMap,
                                                      Map<K, Set<V>> comparedMap) {
        if (paramMap == null || comparedMap == null) {
            // 至少一个Map为null时，交集结果为空
            return new HashMap<>(0);
        }

        Map<K, Set<V>> intersectedMap = new HashMap<>(8);

        // 遍历paramMap的每个键值对
        for (Map.Entry<K, Set<V>> entry : paramMap.entrySet()) {
            K key = entry.getKey();

            // 步骤1：只有paramMap的当前key存在于comparedMap时，才处理（核心逻辑）
            if (comparedMap.containsKey(key)) {
                // Both sets are collected fresh by flattenAndCombineSet, so the retainAll below
                // works on them and not on the sets inside the input maps.
                Set<V> valuesFromMap1 = flattenAndCombineSet(paramMap.get(key));
                Set<V> valuesFromMap2 = flattenAndCombineSet(comparedMap.get(key));
                // 步骤2：处理空值场景
                // 若某Map对当前key的Set为空，则整体交集为空，直接返回空Map
                if (valuesFromMap1.isEmpty() || valuesFromMap2.isEmpty()) {
                    return new HashMap<>(0);
                }

                // 步骤3：将交集条件放入结果Map
                Set<V> valueSet;
                // retainAll runs on the smaller set and the result is the same either way. When
                // the sizes are equal, the set from comparedMap is kept.
                if (valuesFromMap1.size() < valuesFromMap2.size()) {
                    valuesFromMap1.retainAll(valuesFromMap2); // 保留交集元素
                    valueSet = valuesFromMap1; // 直接用参数集合作为结果集（无新集合）
                } else {
                    valuesFromMap2.retainAll(valuesFromMap1); // 保留交集元素
                    valueSet = valuesFromMap2; // 直接用参数集合作为结果集（无新集合）
                }

                intersectedMap.put(key, valueSet);
            }

            // 步骤4：paramMap有key但comparedMap无（当前key不存在于comparedMap），直接跳过（不添加到结果）
        }

        return intersectedMap;
    }

    /**
     * A null set gives an empty set. Each element that is a Collection adds its own elements, and
     * any other element adds itself. Only one level is unwrapped: {1,[2,3]} becomes {1,2,3}, but
     * {[[4]]} becomes {[4]}.
     */
    public static <V> Set<V> flattenAndCombineSet(Set<V> set) {
        // 1. 基础校验（避免NPE）
        if (set == null) {
            return new HashSet<>(0);
        }

        // 2. 外层Set展开 + 调用处理方法
        return set.stream()
                // 关键：用flatMap处理每个元素，将元素转为Stream后合并（拍平外层Set）
                .flatMap(item -> flattenElement(item))
                // 3. 收集为最终的Set
                .collect(Collectors.toSet());
    }

    /**
     * 依次取出原集合中的每个元素，判断是否为集合：
     * 是 → 取出集合中每个元素，返回这些元素的Stream（拍平集合）
     * 否 → 直接返回该元素的单元素Stream
     *
     * @param element 原集合中的单个元素（可能是任意类型，也可能是嵌套集合）
     * @param <V>     原集合（元素类型）的泛型
     * @return 元素的处理结果（Stream），用于后续flatMap拍平
     */
    public static <V> Stream<V> flattenElement(V element) {
        // 判断当前元素是否为Collection类型
        if (element instanceof Collection) {
            // 1. 强转为Collection（编译期安全，因已通过instanceof判断）
            Collection<?> collection = (Collection<?>) element;

            // 2. 取出集合中的每个元素，转为Stream并返回（拍平一层集合）
            try {
                // The inner collection's elements are passed on as they are, so a collection
                // nested deeper stays a single element.
                return collection.stream()
                        .map(item -> (V) item); // 显式转为V类型
            } catch (ClassCastException e) {
                String errorMsg = "Collection element type mismatch! Expected " +
                        element.getClass().getName() + " to be a collection type";
                throw new RuntimeException(errorMsg, e);
            }
        } else {
            // 不是集合，直接返回该元素的单元素Stream
            return Stream.of(element);
        }
    }

    /**
     * For each key group, the value-collection sizes of its keys are multiplied together. A key
     * that is missing or maps to an empty collection counts as a factor of 1, and so does a group
     * with no keys. Example: groups [[a,b],[c]] with a→2 values, b→3 values and c missing give 6 +
     * 1 = 7. Either argument being null throws IllegalArgumentException.
     */
    public static <K, V> Long sumCartesianProduct(
            Collection<? extends Collection<K>> keysCollection,
            Map<K, ? extends Collection<V>> keyToValuesMap) {

        // 空值校验：入参为null时抛出异常
        if (keysCollection == null || keyToValuesMap == null) {
            throw new IllegalArgumentException("None of the arguments can be null.");
        }
        // 累加所有笛卡尔乘积的结果（总参数个数）
        long cumulativeCount = 0L;

        // 遍历键组合集合中的每个子集合
        for (Collection<K> keys : keysCollection) {
            // 当前子集合的组合总数（笛卡尔乘积结果），初始为1（乘法单位元）
            long valueCount = 1L;

            // 遍历当前子集合中的每个键，计算存储中的值数量并累乘
            for (K key : keys) {
                // 从存储中获取当前键的所有值，找不到则获取到的是null
                Collection<V> values = keyToValuesMap.get(key);

                // 处理 “键不存在” 或 “值集合为空” 的情况：视为该维度对乘积无影响，跳过
                if (CollectionUtils.isNotEmpty(values)) {
                    valueCount *= values.size();
                }
            }

            // 累加当前子集合的笛卡尔乘积结果
            cumulativeCount += valueCount;
        }

        return cumulativeCount;
    }
}
