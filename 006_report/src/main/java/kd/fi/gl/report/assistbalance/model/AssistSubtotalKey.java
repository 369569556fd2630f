/*
 * Key made of assist values, a distinct account key and an optional currency id; equals and
 * hashCode compare all three. retrievalFromCacheOrBuild looks the factors up in a
 * MultiIndexTreeCache held in ThreadCache under _CACHE_KEY, built with a limit argument of 200000.
 * It returns the stored instance when one exists, and otherwise builds a key and stores it.
 * Repeated lookups with equal factors through the same cache therefore share one instance.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.fi.gl.util.MultiIndexTreeCache;

/**
 * 辅助核算组合小计键：辅助核算值 + 顶级科目（按编码区分）+ 币别（按币别分组时）
 */
public class AssistSubtotalKey implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String _CACHE_KEY = "fi.gl.assistbalance.assistsubtotalkey.cache";

    /**
     * Stores the caller's list as given, so changes to that list change this key's equality and
     * hash.
     */
    private final List<Object> assistValues;
    private final AccountDistinctKey accountKey;
    private final Long currencyId;

    public AssistSubtotalKey(List<Object> assistValues, AccountDistinctKey accountKey, Long currencyId) {
        this.assistValues = assistValues;
        this.accountKey = accountKey;
        this.currencyId = currencyId;
    }

    @SuppressWarnings("unchecked")
    public static AssistSubtotalKey retrievalFromCacheOrBuild(List<Object> assistValues, AccountDistinctKey accountKey,
                                                              Long currencyId) {
        MultiIndexTreeCache<AssistSubtotalKey> keyCache = ThreadCache.get(_CACHE_KEY,
                () -> new MultiIndexTreeCache("AssistSubtotalKey", 200000));
        // Factor order is assist values, account key, then the currency id only when it is
        // non-null. Example: assist values [A, B], account key K and currency 7 give [A, B, K, 7];
        // with a null currency they give [A, B, K].
        List<Object> factors = new ArrayList<>(assistValues.size() + 2);
        factors.addAll(assistValues);
        factors.add(accountKey);
        if (null != currencyId) {
            factors.add(currencyId);
        }
        AssistSubtotalKey value = keyCache.retrieval(factors.toArray());
        if (null != value) {
            // A hit returns an instance that other callers may hold too.
            return value;
        }
        // The new key keeps the caller's assistValues list, not the factors list used for lookup.
        AssistSubtotalKey key = new AssistSubtotalKey(assistValues, accountKey, currencyId);
        keyCache.addData(key, factors.toArray());
        return key;
    }

    public List<Object> getAssistValues() {
        return assistValues;
    }

    public AccountDistinctKey getAccountKey() {
        return accountKey;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AssistSubtotalKey that = (AssistSubtotalKey) o;
        return Objects.equals(assistValues, that.assistValues)
                && Objects.equals(accountKey, that.accountKey)
                && Objects.equals(currencyId, that.currencyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(assistValues, accountKey, currencyId);
    }

    @Override
    public String toString() {
        return "AssistSubtotalKey{assistValues=" + assistValues + ", account=" + accountKey + ", currencyId=" + currencyId + '}';
    }
}
