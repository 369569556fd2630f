/*
 * Identifies one assist-balance record by org, account, currency, measure unit, combined-assist
 * values and assist values, and hands out shared instances of it. retrievalFromCacheOrBuild looks
 * the factors up in a per-thread multi-index cache. Only on a miss does it build a new key, attach
 * a TreeGroupKey built from the assist, combined-assist, currency and measure-unit values, cache
 * it and return it. Equality and hashing cover the six identity fields, so a measure unit name set
 * later does not change identity. buildObjectKey renders a readable string through the replaceable
 * concatKeyFacts function, and clearAll empties the thread's cache.
 */
package kd.fi.gl.report.assistbalance.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.report.assistbalance.AssistBalanceContext;
import kd.fi.gl.util.MultiIndexTreeCache;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Key of one assist-balance record (unique).
 */
public class AssistBalanceKey implements Serializable, Cloneable {
    /**
     * Name under which the key cache is stored in ThreadCache; retrievalFromCacheOrBuild and
     * clearAll must use the same one.
     */
    private static final String _CACHE_KEY = "fi.gl.assistbalance.assistbalancekey.cache";
    /**
     * Counts constructor calls, including keys built directly rather than through the cache.
     */
    public static int INIT_COUNT = 0;
    protected final Long orgId;
    protected final long accountId;
    protected final Long measureUnitId;
    /**
     * Not final and not part of equals or hashCode, so it can be filled in after the key is shared
     * from the cache.
     */
    protected String measureUnitName;
    protected final Long currencyId;
    // need distinguish for different comb-assists, so incl into the key
    protected final List<Long> comAssistVals;
    /**
     * Compared with List.equals, so element order matters for identity.
     */
    protected final List<Object> assistValues;

    /**
     * Set only by retrievalFromCacheOrBuild; a key built with the constructor directly returns
     * null from getTreeGroupKey.
     */
    private TreeGroupKey treeGroupKey;


    public AssistBalanceKey(long orgId, long accountId, Long measureUnitId,
                            Long currencyId, List<Object> assistValues, List<Long> comAssistVals) {
        INIT_COUNT++;
        this.orgId = orgId;
        this.accountId = accountId;
        this.assistValues = assistValues;
        this.measureUnitId = measureUnitId;
        this.currencyId = currencyId;
        this.comAssistVals = comAssistVals;
    }

    public static AssistBalanceKey retrievalFromCacheOrBuild(long orgId, long accountId, Long measureUnitId,
                                                             Long currencyId, List<Long> comAssistVals,
                                                             List<Object> assistValues) {
        // The cache is created with capacity argument 200000 the first time the current thread
        // asks for it, and is reused for later calls on that thread.
        MultiIndexTreeCache<AssistBalanceKey> _keyCache = ThreadCache.get(_CACHE_KEY, () -> new MultiIndexTreeCache("AssistBalanceKey", 200000));
        // Factors go in a fixed order: assist values, combined-assist values, account, org, then
        // currency and measure unit only when present. For assistValues [A], no combined assist,
        // account 10, org 1, currency 2 and no measure unit, the lookup array is [A, 10, 1, 2].
        List<Object> _factors = new ArrayList<>(6);
        _factors.addAll(assistValues);
        _factors.addAll(comAssistVals);
        _factors.add(accountId);
        _factors.add(orgId);
        if (null != currencyId) {
            _factors.add(currencyId);
        }
        if (null != measureUnitId) {
            _factors.add(measureUnitId);
        }
        // reuse an already built key for the same factors
        AssistBalanceKey value = _keyCache.retrieval(_factors.toArray());
        if (null != value) {
            return value;
        }
        AssistBalanceKey balanceKey = new AssistBalanceKey(orgId, accountId, measureUnitId, currencyId, assistValues, comAssistVals);
        // The tree-group key is resolved before the key is placed in the cache, so every key
        // returned from the cache carries one.
        balanceKey.treeGroupKey = TreeGroupKey.retrievalFromCacheOrBuild(assistValues, comAssistVals, currencyId, measureUnitId);

        // Stored under an array built from the same factor list, so later lookups with equal
        // factors return this same instance.
        _keyCache.addData(balanceKey, _factors.toArray());
        return balanceKey;
    }

    @Override
    public boolean equals(Object o) {
        // orgId is boxed from a primitive in the constructor, so it is never null and equals can
        // be called on it directly.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AssistBalanceKey that = (AssistBalanceKey) o;
        return assistValues.equals(that.assistValues) &&
                accountId == that.accountId &&
                orgId.equals(that.orgId) &&
                Objects.equals(measureUnitId, that.measureUnitId) &&
                Objects.equals(comAssistVals, that.comAssistVals) &&
                Objects.equals(currencyId, that.currencyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, accountId, measureUnitId, currencyId, comAssistVals, assistValues);
    }

    @Override
    public String toString() {
        return "AssistBalanceKey{" +
                "orgId=" + orgId +
                ", accountId=" + accountId +
                ", measureUnitId=" + measureUnitId +
                ", currencyId=" + currencyId +
                ", comAssistVals=" + comAssistVals +
                ", assistValues=" + assistValues +
                '}';
    }

    public String buildObjectKey() {
        // Org is left out, so keys differing only in org render the same string. Pieces come in
        // order account VO, measure unit, currency, assist values, combined-assist values; with
        // currency 2 and assist [A] but no measure unit or combined assist the result is
        // accnum:<account VO>_currency:2_assist:[A].
        List<Tuple<String, Object>> keyFactors = new ArrayList<>(6);
        // Needs an AssistBalanceContext for the current call, whose account index maps the account
        // id to its VO.
        keyFactors.add(Tuple.create("accnum", AssistBalanceContext.get().getAccountIndex().getAccountVO(accountId)));
        if (null != measureUnitId) {
            keyFactors.add(Tuple.create("measureunit", measureUnitId));
        }
        if (null != currencyId) {
            keyFactors.add(Tuple.create("currency", currencyId));
        }
        keyFactors.add(Tuple.create("assist", assistValues));
        if (CollectionUtils.isNotEmpty(comAssistVals)) {
            keyFactors.add(Tuple.create("comassist", comAssistVals));
        }
        return concatKeyFacts.apply(keyFactors);
    }

    public TreeGroupKey getTreeGroupKey() {
        return treeGroupKey;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getMeasureUnitName() {
        return measureUnitName;
    }

    public void setMeasureUnitName(String measureUnitName) {
        this.measureUnitName = measureUnitName;
    }

    @SdkDeprecated
    public long getAccountId() {
        return accountId;
    }

    public Long getMeasureUnitId() {
        return measureUnitId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public List<Long> getComAssistVals() {
        return comAssistVals;
    }

    @SdkDeprecated
    public List<Object> getAssistValues() {
        return assistValues;
    }

    /**
     * Public and volatile so callers can swap the joining rule at runtime; the default writes
     * name:value pairs separated by underscores, with no leading separator.
     */
    public static volatile Function<List<Tuple<String, Object>>, String> concatKeyFacts = (_list) -> {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < _list.size(); i++) {
            Tuple<String, Object> y = _list.get(i);
            if (i > 0) {
                sb.append("_");
            }
            sb.append(y.item1).append(":").append(y.item2);
        }
        return sb.toString();
    };

    /**
     * Empties the current thread's key cache, so later calls build new keys instead of reusing
     * earlier ones.
     */
    public static void clearAll() {
        MultiIndexTreeCache<AssistBalanceKey> _keyCache = ThreadCache.get(_CACHE_KEY);
        _keyCache.clearAll();
    }
}
