/*
 * Caches intermediate values during multi-currency calculation, keyed first by MulLocalConfig and
 * then by a caller key. Values are stored as Object and cast back to whatever type the caller
 * expects. clear empties every row.
 */
package kd.fi.gl.business.service.voucher.mc;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Map;
import java.util.function.Function;

/**
 * 多币别字段计算过程中缓存的临时数据容器上下文
 */
public class MCContext<K> {
    private final Table<MulLocalConfig, K, Object> table = HashBasedTable.create();

    public <V> V computeIfAbsent(MulLocalConfig config, K key, Function<? super K, ? super V> mappingFunction){
        // Works on the live row view, so a computed value is stored in the table and later get
        // calls see it.
        return (V)table.row(config).computeIfAbsent(key, mappingFunction); // unsafe
    }

    public <V> void put(MulLocalConfig config, K k, V v){
        table.put(config, k, v);
    }

    public <V> V get(MulLocalConfig config, K k){
        return (V)table.get(config, k); // unsafe
    }

    public <V> void putAll(MulLocalConfig config, Map<K, V> map){
        table.row(config).putAll(map);
    }

    public void clear(){
        table.clear();
    }
}
