/*
 * Keeps per-thread state for the assistant balance report in ThreadCache under one fixed key, so
 * code on the same thread shares one instance. get() creates and caches the instance on first use.
 * getAccountVOById reads the cached instance directly, so get() and setAccountIndex must run
 * first, otherwise it throws NullPointerException.
 */
package kd.fi.gl.report.assistbalance;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.fi.gl.report.CurType;
import kd.fi.gl.report.assistbalance.model.AccountVO;
import kd.fi.gl.report.assistbalance.model.AssistSubtotalKey;
import kd.sdk.annotation.SdkDeprecated;

public class AssistBalanceContext {

    private static final String CACHE_KEY = "fi.gl.report.assistbalance.AssistBalanceContext";
    private AccountIndex accountIndex;

    /**
     * {@link CurType}
     */
    private Boolean isEnableCurrencyGroup;

    private boolean isReachLimit = false;

    /**
     * Subtotal keys already handled. The set is returned directly, so callers add to it in place,
     * and it is sized for 1024 entries up front.
     */
    private final Set<AssistSubtotalKey> plDealedSubtotalKeys = new HashSet<>(1024);

    public Set<AssistSubtotalKey> getPlDealedSubtotalKeys() {
        return plDealedSubtotalKeys;
    }

    @SdkDeprecated
    public AccountIndex getAccountIndex() {
        return this.accountIndex;
    }

    public void setAccountIndex(final AccountIndex accountIndex) {
        this.accountIndex = accountIndex;
    }

    public Boolean getIsEnableCurrencyGroup() {
        return this.isEnableCurrencyGroup;
    }

    @SdkDeprecated
    public void setIsEnableCurrencyGroup(final CurType currencyType) {
        Preconditions.checkArgument(null != currencyType);
        // True only for the foreign currency type. A null type is rejected with
        // IllegalArgumentException, and until this runs the getter returns null.
        this.isEnableCurrencyGroup = CurType.FOREIGN == currencyType;
    }

    public boolean isReachLimit() {
        return this.isReachLimit;
    }

    public void setIsReachLimit(final boolean reachLimit) {
        this.isReachLimit = reachLimit;
    }

    @SdkDeprecated
    public static AssistBalanceContext get() {
        final Object value = ThreadCache.get(CACHE_KEY);
        if (null == value) {
            final AssistBalanceContext result = new AssistBalanceContext();
            ThreadCache.put(CACHE_KEY, result);
            return result;
        }
        return (AssistBalanceContext)value;
    }

    public static AccountVO getAccountVOById(long accId) {
        return ((AssistBalanceContext)ThreadCache.get(CACHE_KEY)).getAccountIndex().getAccountVO(accId);
    }
}
