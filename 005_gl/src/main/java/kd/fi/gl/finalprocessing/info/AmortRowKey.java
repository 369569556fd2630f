/*
 * Value key that groups amortization amounts by destination row, for example as a HashMap key when
 * period details are summed. Two keys match when the account, the assist group and the
 * position-to-value map all match.
 */
package kd.fi.gl.finalprocessing.info;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * Key of one amortization destination row: account, assist group and the common assist values by
 * position. Serializable: a period's details are stored with the scheme (VoucherAmortSchemeUtils.getPeriodDetail).
 */
public class AmortRowKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long accountId;

    private final Long assgrpId;

    private final Map<Integer, Long> comAssistIdMap;

    public AmortRowKey(Long accountId, Long assgrpId, Map<Integer, Long> comAssistIdMap) {
        this.accountId = accountId;
        this.assgrpId = assgrpId;
        // A null map is replaced by an empty one, so a key built with null equals a key built with
        // an empty map. A given map is kept by reference, so changing it after the key is hashed
        // changes the key's hash.
        this.comAssistIdMap = comAssistIdMap == null ? Collections.emptyMap() : comAssistIdMap;
    }

    public Long getAccountId() {
        return accountId;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public Map<Integer, Long> getComAssistIdMap() {
        return comAssistIdMap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals an
        // AmortRowKey.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AmortRowKey that = (AmortRowKey) o;
        return Objects.equals(accountId, that.accountId) && Objects.equals(assgrpId, that.assgrpId)
                && Objects.equals(comAssistIdMap, that.comAssistIdMap);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountId, assgrpId, comAssistIdMap);
    }

    @Override
    public String toString() {
        return "accountId:" + accountId + ",assgrpId:" + assgrpId + ",comAssist:" + comAssistIdMap;
    }
}
