/*
 * Value object holding the resolved fetch parameters of one auto-transfer row. The constructor
 * stores every argument as given, without checks or copies, and the getters return them unchanged.
 * Its fields are final, but the DataSet and the map are shared by reference with whoever built the
 * object.
 */
package kd.fi.gl.finalprocessing.parser.result;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * 自动转账行的取数公式：取数科目、核算维度（及其维度组合id集合）、币别、计量单位、数量、
 * 取数的本位币与原币金额字段、期间范围（1 本期，2 本季，3 本半年，4 本年）、公共维度取值
 */
public class AutoTransDataFormula {

    private final long accountId;
    private final long assgrpId;
    /**
     * The DataSet of dimension combination ids is held by reference, so every reader of this
     * formula works on the same instance.
     */
    private final DataSet hgIdSet;
    private final long currencyId;
    private final long unitId;
    private final BigDecimal qty;
    /**
     * Field names of the balance amounts to read: this one in base currency, oriAmountKey in the
     * original currency.
     */
    private final String locAmountKey;
    private final String oriAmountKey;
    /**
     * Kept as a string code, so comparisons must use string values such as "1", not integers.
     */
    private final String periodRange;
    /**
     * Maps a common dimension index to the set of allowed value ids for that dimension.
     */
    private final Map<Integer, Set<Long>> comAssistIdsMap;

    public AutoTransDataFormula(long accountId, long assgrpId, DataSet hgIdSet, long currencyId, long unitId, BigDecimal qty,
            String locAmountKey, String oriAmountKey, String periodRange, Map<Integer, Set<Long>> comAssistIdsMap) {
        this.accountId = accountId;
        this.assgrpId = assgrpId;
        this.hgIdSet = hgIdSet;
        this.currencyId = currencyId;
        this.unitId = unitId;
        this.qty = qty;
        this.locAmountKey = locAmountKey;
        this.oriAmountKey = oriAmountKey;
        this.periodRange = periodRange;
        this.comAssistIdsMap = comAssistIdsMap;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public DataSet getHgIdSet() {
        return hgIdSet;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public long getUnitId() {
        return unitId;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public String getLocAmountKey() {
        return locAmountKey;
    }

    public String getOriAmountKey() {
        return oriAmountKey;
    }

    public String getPeriodRange() {
        return periodRange;
    }

    public Map<Integer, Set<Long>> getComAssistIdsMap() {
        return comAssistIdsMap;
    }
}
