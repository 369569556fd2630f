/*
 * Composite hash key over an account id, an assist wrap and a combined-assist string, with value
 * equality and hashing on all three, so it can index amounts in a hash map.
 */
package kd.fi.gl.acctv2.business.acctcffloat.batchprocess;

import java.util.Objects;

import kd.fi.gl.acctv2.dto.AssistWrap;

class AcctCFFloatAmountKey {

    private long accountId;

    private AssistWrap assistWrap;

    private String comAssistKey;

    public AcctCFFloatAmountKey(long accountId, AssistWrap assistWrap, String comAssistKey) {
        this.accountId = accountId;
        this.assistWrap = assistWrap;
        this.comAssistKey = comAssistKey;
    }

    @Override
    public String toString() {
        // assistWrap must be non-null here because toString is called on it directly, unlike
        // equals and hashCode, which tolerate null.
        return "AcctReClassAmountKey{" +
                "accountId='" + accountId + '\'' +
                ", assistWrap=" + assistWrap.toString() +
                ", comAssistKey=" + comAssistKey +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AcctCFFloatAmountKey that = (AcctCFFloatAmountKey) o;
        // accountId is boxed for Objects.equals, which then compares the long values.
        return Objects.equals(accountId, that.accountId) &&
                Objects.equals(assistWrap, that.assistWrap) &&
                Objects.equals(comAssistKey, that.comAssistKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountId, assistWrap, comAssistKey);
    }
}
