// Stand-in for the platform type kd.bos.ext.fi.ai.dap.cache.CacheKeyPrefix: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.ai.dap.cache;

public enum CacheKeyPrefix {
    ACCOUNT_BOOK_VERSION, DAP_BILL_TYPE, DAP_VOUCHER_TYPE
}
