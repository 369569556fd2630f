// Stand-in for the platform type kd.bos.list.query.DBCostCacheFactory: not the real platform, only what the general ledger calls.
package kd.bos.list.query;

public class DBCostCacheFactory {
    private static final DBCostCache CACHE = new DBCostCache();

    public static DBCostCache createCache() {
        return CACHE;
    }
}
