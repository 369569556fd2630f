// Stand-in for the platform type kd.fi.bd.cache.CacheModule: not the real platform, only what the general ledger calls.
package kd.fi.bd.cache;

public enum CacheModule {
    GL_CASHFLOWSUM, addingassit, carryperiod, cashItemDesignate
}
