/*
 * Identifies one auxiliary-group bucket as the pair of an assgrpId and a CurrencyType, used as the
 * inner key of the origin-point maps in RealTimeWriteOffContext. Equality and hashing both use
 * exactly these two fields, so keys built from equal values find the same map entry.
 */
package kd.fi.gl.business.service.reciprocal.realtime;

import java.util.Objects;

public class GroupKey {
    private Long      assgrpId;
    private CurrencyType curType;

    public GroupKey() {
    }

    public GroupKey(Long assgrpId, CurrencyType curType) {
        this.assgrpId = assgrpId;
        this.curType = curType;
    }

    public static GroupKey of(Long assgrpId, CurrencyType curType) {
        return new GroupKey(assgrpId, curType);
    }

    // gets & sets
    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(Long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public CurrencyType getCurType() {
        return curType;
    }

    public void setCurType(CurrencyType curType) {
        this.curType = curType;
    }

    @Override
    public int hashCode() {
        // The hash combines the same two fields that equals compares, so calling a setter on a key
        // already stored in a HashMap leaves that entry unreachable.
        return Objects.hash(this.assgrpId, this.curType);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        if (!Objects.equals(this.assgrpId, ((GroupKey) obj).assgrpId)) {
            return false;
        }

        // Enum constants are singletons, so comparing references is enough here.
        return this.curType == ((GroupKey) obj).curType;
    }

    /**
     * Names the currency kind that, together with assgrpId, forms the key.
     */
    enum CurrencyType {
        /**
         * assgrpId & forCurrencyId
         */
        FOR,
        /**
         * assgrpId & localCurrencyId
         */
        LOCAL,
        /**
         * assgrpId & localCurrencyId1
         */
        LOCAL1;
    }
}
