// Stand-in for the platform type kd.fi.bd.util.collector.ExtCollectors: not the real platform, only what the general ledger calls.
package kd.fi.bd.util.collector;

import java.util.function.Function;
import java.util.stream.Collector;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

public class ExtCollectors {
    public static <T, K, V> Collector<T, ?, Multimap<K, V>> toMultiap(Function<? super T, ? extends K> keyMapper,
            Function<? super T, ? extends V> valueMapper) {
        return Collector.<T, Multimap<K, V>>of(ArrayListMultimap::create,
                (map, t) -> map.put(keyMapper.apply(t), valueMapper.apply(t)),
                (a, b) -> {
                    a.putAll(b);
                    return a;
                });
    }
}
