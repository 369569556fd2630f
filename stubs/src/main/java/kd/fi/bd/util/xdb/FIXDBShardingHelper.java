// Stand-in for the platform type kd.fi.bd.util.xdb.FIXDBShardingHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.util.xdb;

import java.util.function.BiFunction;

import kd.fi.bd.util.filter.QFilterBuilder;

/** Runs a table operation; the stand-in store is not sharded, so it runs once without sharding hints. */
public class FIXDBShardingHelper {
    public static Object doSharingTableOperation(String entity, QFilterBuilder filters, BiFunction<Object, Object, Object> operation) {
        return operation.apply(entity, filters);
    }
}
