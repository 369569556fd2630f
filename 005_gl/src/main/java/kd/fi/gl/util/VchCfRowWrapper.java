/*
 * Builds the cash-flow wrapper either from a query Row or from a VchCfRowInfo. Both paths copy the
 * amounts and ids, then load the account and cash-flow item objects by id. Loads go through
 * ThreadCache, keyed by a prefix plus the id. Rows handled in one thread that share an account or
 * item therefore reuse a single loaded object.
 */
package kd.fi.gl.util;

import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.bean.VchCfRowInfo;
import kd.fi.gl.cache.CacheKeyPrefix;

public class VchCfRowWrapper extends VchCfWrapper {
    /**
     * Property lists passed to the cache loads. The objects returned carry only these fields.
     */
    private static String ACCT_SEL = String.join(",", "id", "isleaf", "number", "longnumber", "dc", "pltype", "iscash", "isbank", "iscashequivalent", "acnotice", "accheck", "accounttable");
    private static String ITEM_SEL = String.join(",", "id", "isleaf", "number", "isdealactivity", "masterid", "direction");
    private Row row;

    public VchCfRowWrapper(Row row) {
        this.row = row;
        initValue();
    }

    /**
     * Unlike the Row path, an item id of 0 skips the load and leaves that item null.
     */
    public VchCfRowWrapper(VchCfRowInfo rowInfo) {
        this.maincfAmt = rowInfo.getMaincfAmt();
        this.suppcfAmt = rowInfo.getSuppcfAmt();
        this.debitlocal = rowInfo.getDebitlocal();
        this.creditlocal = rowInfo.getCreditlocal();
        this.accountId = rowInfo.getAccountId();
        this.maincfItemId = rowInfo.getMaincfItemId();
        this.suppcfItemId = rowInfo.getSuppcfItemId();
        if (this.maincfItemId != 0) {
            this.maincfItem = loadCfItem(this.maincfItemId);
        }
        if (this.suppcfItemId != 0) {
            this.suppcfItem = loadCfItem(this.suppcfItemId);
        }
        this.account = loadAcount(this.accountId);
    }

    private void initValue() {
        this.maincfAmt = getRow().getBigDecimal("entries.maincfamount");
        this.suppcfAmt = getRow().getBigDecimal("entries.suppcfamount");
        this.debitlocal = getRow().getBigDecimal("entries.debitlocal");
        this.creditlocal = getRow().getBigDecimal("entries.creditlocal");
        // The account id comes from the masterid column, not from an entries column.
        this.accountId = getRow().getLong("masterid");
        this.maincfItemId = getRow().getLong("entries.maincfitem");
        this.suppcfItemId = getRow().getLong("entries.suppcfitem");
        // Both items are loaded here even when an id is 0.
        this.maincfItem = loadCfItem(this.maincfItemId);
        this.suppcfItem = loadCfItem(this.suppcfItemId);
        this.account = loadAcount(this.accountId);
    }

    public Row getRow() {
        return this.row;
    }

    /**
     * Setting a new row does not reload any of the copied fields.
     */
    public void setRow(Row row) {
        this.row = row;
    }

    private DynamicObject loadAcount(long acctId) {
        return (DynamicObject) ThreadCache.get(CacheKeyPrefix.ACCOUNT_INFO.name() + "_" + acctId, () -> {
            return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(acctId), "bd_accountview", ACCT_SEL);
        });
    }

    private DynamicObject loadCfItem(long itemId) {
        // Main and supplementary items share the CFMAINITEM_INFO prefix. The same id therefore
        // hits one cache entry, whichever role asks for it.
        return (DynamicObject) ThreadCache.get(CacheKeyPrefix.CFMAINITEM_INFO.name() + "_" + itemId, () -> {
            return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(itemId), "gl_cashflowitem", ITEM_SEL);
        });
    }
}
