/*
 * Holds one formula's parsed fetch description for a single org: currency, direction string,
 * amount fields, dimension value filters, reclass mappings and the leaf accounts under the fetched
 * accounts. Every value is fixed in the constructor and kept by reference, and only getters are
 * offered. AcctFloatBalanceInfo merges many of these into one query, and AcctFloatFormulaParam
 * builds its amount calculation from one.
 */
package kd.fi.gl.acctv2.dto.acctfloat;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.acctv2.dto.FloatFlexValInfo;
import kd.fi.gl.acctv2.service.impl.AcctReClassServiceResult;

/**
 * 通用账簿取数信息解析
 *
 */
public class AcctFloatFormulaInfo {
    //单组织
    private long orgId;
    /**
     * Derived from currencyId rather than passed in.
     */
    private boolean isBaseCurrency;
    private long currencyId;

    private Set<String> amountFieldsByFetchType;
    private Set<String> nonAmountFields;

    /**
     * Dimension name to requested values; AcctFloatBalanceInfo reads an empty set as all values.
     */
    private Map<String, Set<Object>> noFloatFlexToValsMap;
    private Map<String, Set<Long>> comassistFlexToValsMap;
    /**
     * A list, so dimension order is kept; AcctFloatFormulaParam copies it in the same order.
     */
    private List<String> floatFlexs;

    private Map<String, String> flexToAssistValNumberStrMap;
    private Map<String, String> flexToComAssistValNumberStrMap;

    private Map<Long, AcctReClassServiceResult.AcctReClassStyle> reClassAccountIdToStyleMap;
    private Map<Long, Set<Long>> formulaAcctToReClassAcctIdsMap;
    //取数科目下的所有明细科目
    private Set<Long> balanceLeafAccoutIds;

    private Set<String> hashVallFlexSet;
    /**
     * Not a constructor argument: it is the live key set of flexToComAssistValNumberStrMap, so key
     * changes in that map show here.
     */
    private Set<String> hashVallComAssistSet;
    private Set<String> includeNoneFlexSet;

    /**
     * Passed unchanged to FormulaAmount by AcctFloatFormulaParam.
     */
    private String dc;

    private FloatFlexValInfo floatFlexValInfo;

    /**
     * Arguments are stored without copies or null checks. The one exception is
     * flexToComAssistValNumberStrMap, which must not be null because its key set is taken here.
     */
    public AcctFloatFormulaInfo(long orgId, long currencyId, String dc,
                                Set<String> amountFieldsByFetchType,
                                Set<String> nonAmountFields,
                                Set<String> hashVallFlexSet,
                                Set<String> includeNoneFlexSet,
                                Map<String, Set<Object>> noFloatFlexToValsMap,
                                Map<String, Set<Long>> comassistFlexToValsMap,
                                List<String> floatFlexs,
                                FloatFlexValInfo floatFlexValInfo,
                                Map<String, String> flexToAssistValNumberStrMap,
                                Map<String, String> flexToComAssistValNumberStrMap,
                                Map<Long, AcctReClassServiceResult.AcctReClassStyle> reClassAccountIdToStyleMap,
                                Map<Long, Set<Long>> formulaAcctToReClassAcctIdsMap,
                                Set<Long> balanceLeafAccoutIds) {
        this.orgId = orgId;
        this.currencyId = currencyId;
        this.dc = dc;
        // For example currencyId 0 gives true, and any other id gives false.
        this.isBaseCurrency = (currencyId == 0);

        this.amountFieldsByFetchType = amountFieldsByFetchType;
        this.nonAmountFields = nonAmountFields;

        this.hashVallFlexSet = hashVallFlexSet;
        this.hashVallComAssistSet = flexToComAssistValNumberStrMap.keySet();
        this.includeNoneFlexSet = includeNoneFlexSet;
        this.noFloatFlexToValsMap = noFloatFlexToValsMap;
        this.comassistFlexToValsMap = comassistFlexToValsMap;
        this.floatFlexs = floatFlexs;
        this.floatFlexValInfo = floatFlexValInfo;
        this.flexToAssistValNumberStrMap = flexToAssistValNumberStrMap;
        this.flexToComAssistValNumberStrMap = flexToComAssistValNumberStrMap;
        this.reClassAccountIdToStyleMap = reClassAccountIdToStyleMap;
        this.formulaAcctToReClassAcctIdsMap = formulaAcctToReClassAcctIdsMap;
        this.balanceLeafAccoutIds = balanceLeafAccoutIds;
    }

    public long getOrgId() {
        return orgId;
    }

    public boolean isBaseCurrency() {
        return isBaseCurrency;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public String getDc() {
        return dc;
    }

    public Set<String> getAmountFieldsByFetchType() {
        return amountFieldsByFetchType;
    }

    public Set<String> getNonAmountFields() {
        return nonAmountFields;
    }


    public Map<String, Set<Object>> getNoFloatFlexToValsMap() {
        return noFloatFlexToValsMap;
    }

    public Map<String, Set<Long>> getComassistFlexToValsMap() {
        return comassistFlexToValsMap;
    }

    public Set<Long> getBalanceLeafAccoutIds() {
        return balanceLeafAccoutIds;
    }

    public Map<Long, Set<Long>> getFormulaAcctToReClassAcctIdsMap() {
        return formulaAcctToReClassAcctIdsMap;
    }

    /**
     * Returns the caller's own list, not a copy.
     */
    public List<String> getFloatFlexs() {
        return floatFlexs;
    }

    public FloatFlexValInfo getFloatFlexValInfo() {
        return floatFlexValInfo;
    }

    public Map<String, String> getFlexToAssistValNumberStrMap() {
        return flexToAssistValNumberStrMap;
    }

    public Map<String, String> getFlexToComAssistValNumberStrMap() {
        return flexToComAssistValNumberStrMap;
    }

    public Map<Long, AcctReClassServiceResult.AcctReClassStyle> getReClassAccountIdToStyleMap() {
        return reClassAccountIdToStyleMap;
    }

    public Set<String> getHashVallFlexSet() {
        return hashVallFlexSet;
    }

    public Set<String> getHashVallComAssistSet() {
        return hashVallComAssistSet;
    }

    public Set<String> getIncludeNoneFlexSet() {
        return includeNoneFlexSet;
    }
}
