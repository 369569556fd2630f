// Stand-in for the platform type kd.bos.xdb.hint.ShardingHintContext: not the real platform, only what the general ledger calls.
package kd.bos.xdb.hint;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Sharding hints for a table, set on the current thread until closed. With one embedded database per
 * route there are no shards, so the hints only describe the query.
 */
public class ShardingHintContext implements AutoCloseable {
    private static final ThreadLocal<Deque<ShardingHintContext>> CURRENT = ThreadLocal.withInitial(ArrayDeque::new);

    private final String table;
    private final List<HintCondition> conditions;
    private boolean set;

    private ShardingHintContext(String table, HintCondition[] conditions) {
        this.table = table;
        this.conditions = Arrays.asList(conditions);
    }

    public static ShardingHintContext create(String table, HintCondition... conditions) {
        return new ShardingHintContext(table, conditions);
    }

    public static ShardingHintContext createAndSet(String table, HintCondition... conditions) {
        return create(table, conditions).set();
    }


    public ShardingHintContext set() {
        if (!set) {
            CURRENT.get().push(this);
            set = true;
        }
        return this;
    }

    /** Sets this context for the queries that follow (until closed). */
    public ShardingHintContext prepareShardingIndex() {
        return set();
    }

    public String getTable() {
        return table;
    }

    public List<HintCondition> getConditions() {
        return conditions;
    }

    @Override
    public void close() {
        if (set) {
            CURRENT.get().remove(this);
            set = false;
        }
    }
}
