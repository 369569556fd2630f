/*
 * Value key made of book type, start period, end period and account table, with equals and
 * hashCode over all four. Keys come only from the factory, because the constructor is private. The
 * factory interns keys per thread in a MultiIndexTreeCache, so equal inputs yield the same
 * instance until that cache is dropped.
 */
package kd.fi.gl.acct.context;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.util.ThreadLocals;
import kd.fi.gl.util.MultiIndexTreeCache;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 账簿&起始期间&结束期间&科目表组合key
 */

@SdkDeprecated
public class AcctMapContextKey {
    private static final String _CACHE_KEY="fi.gl.acct.acctmapcontextkey.cache";

    public static ThreadLocal<Integer> INIT_COUNT = ThreadLocals.create(0);

    //账簿
    private long bookTypeId;
    private long startPeriodId;
    private long endPeriodId;
    private long accountTableId;

    /**
     * The Long arguments are unboxed into long fields, so any null argument throws
     * NullPointerException.
     */
    private AcctMapContextKey(Long bookTypeId, Long startPeriodId, Long endPeriodId, Long accountTableId) {
        this.bookTypeId = bookTypeId;
        this.startPeriodId = startPeriodId;
        this.endPeriodId = endPeriodId;
        this.accountTableId = accountTableId;
    }

    // 账簿+科目表+起始期间+结束期间维度 保持唯一性
    public static AcctMapContextKey retrievalFromCacheOrBuild(Long bookTypeId, Long startPeriodId, Long endPeriodId, Long accountTableId) {
        MultiIndexTreeCache<AcctMapContextKey> _keyCache;
        _keyCache = (MultiIndexTreeCache<AcctMapContextKey>) ThreadCache.get(_CACHE_KEY, ()->new MultiIndexTreeCache<AcctMapContextKey>("AcctMapContextKey",100000));

        // The factor order is book, account table, start period, end period, which differs from
        // the constructor order. Lookup and insertion must both use this same order.
        List<Object> _factors = new ArrayList<>(6);

        _factors.add(bookTypeId);
        _factors.add(accountTableId);
        _factors.add(startPeriodId);
        _factors.add(endPeriodId);

        // A non-null result is the instance stored earlier for these four factors.
        AcctMapContextKey value = _keyCache.retrieval(_factors.toArray());
        if(null!=value){
            return value;
        }
        AcctMapContextKey key = new AcctMapContextKey(bookTypeId,startPeriodId,endPeriodId, accountTableId);
        ((MultiIndexTreeCache) ThreadCache.get(_CACHE_KEY)).addData(key, _factors.toArray());
        INIT_COUNT.set(INIT_COUNT.get()+1);
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        if (null==obj) {
            return false;
        }

        if(!(obj instanceof AcctMapContextKey)){
            return false;
        }

        AcctMapContextKey e = (AcctMapContextKey) obj;
        //账簿，期间，科目表
        return e.bookTypeId==bookTypeId &&
                e.startPeriodId==startPeriodId &&
                e.endPeriodId==endPeriodId &&
                e.accountTableId==accountTableId;
    }

    @Override
    public int hashCode() {
        // The hash depends on fields that the setters can change. If a key is changed after it is
        // stored in a HashMap such as those in AcctMapContext, later lookups no longer find it.
        return Objects.hash(bookTypeId,startPeriodId,endPeriodId, accountTableId);
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }
}
