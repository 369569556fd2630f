/*
 * Holds what was resolved for a single cash flow float formula: org, currency, amount and other
 * fields, dimension value maps and cash flow leaf items. Everything arrives through the
 * constructor, which also derives the base-currency flag and the comAssist dimension set. Apart
 * from setBaseCurrency, the object has no setters. AcctCFFloatCashflowInfo merges many of these
 * objects, and AcctCFFloatFormulaParam reads the float dimensions, dc and comAssist map from one
 * of them.
 */
package kd.fi.gl.acctv2.dto.acctcffloat;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.acctv2.dto.FloatFlexValInfo;

public class AcctCFFloatFormulaInfo {
    /**
     * 公式上的组织ID
     */
    private long orgId;

    /**
     * Set in the constructor to currencyId == 0; setBaseCurrency can later make it disagree with
     * currencyId.
     */
    private boolean isBaseCurrency;
    /**
     * 公式上的币别，如果是本位币为0，外币为具体币别id
     */
    private long currencyId;
    /**
     * 经过取数类型转换后的字段
     */
    private Set<String> amountFieldsByFetchType;

    private Set<String> nonAmountFields;
    /**
     * 总帐中取到的普通核算维度到值的映射关系。
     * key维度编码，value值集合
     * 对于某个维度对应的值范围，用Object类型解析
     */
    private Map<String, Set<Object>> assistflexToValsMap;
    /**
     * 总帐中取到的comAssist维度到值的映射关系。
     * key维度编码，value值集合
     */
    private Map<String, Set<Long>> comassistFlexToValsMap;

    /**
     * Kept in order as a list; the aggregate and the formula amount each copy its contents rather
     * than keep this reference.
     */
    private List<String> floatFlexs;
    /**
     * 核算维度编码到值编码串的映射
     */
    private Map<String, String> flexToAssistValNumberStrMap;
    /**
     * comAssist维度编码到值编码串的映射
     */
    private Map<String, String> flexToComAssistValNumberStrMap;
    private Set<Long> cashFlowLeafCFItems;

    /**
     * Dimension codes of this formula; the aggregate adds float dimensions to a copy of it before
     * recording the combination.
     */
    private Set<String> hashVallFlexSet;

    private Set<String> hashValComAssistSet;

    /**
     * Not read by this class; AcctCFFloatFormulaParam passes it on to FormulaAmount.
     */
    private String dc;

    private Set<String> includeNoneFlexSet;

    private FloatFlexValInfo floatFlexValInfo;

    public AcctCFFloatFormulaInfo(long orgId, long currencyId, String dc, Set<String> amountFieldsByFetchType, Set<String> nonAmountFields,
                                  Set<String> hashVallFlexSet, Set<String> includeNoneFlexSet,
                                  Map<String, Set<Object>> assistflexToValsMap, Map<String, Set<Long>> comassistFlexToValsMap,
                                  List<String> floatFlexs, FloatFlexValInfo floatFlexValInfo, Map<String, String> flexToAssistValNumberStrMap,
                                  Map<String, String> flexToComAssistValNumberStrMap, Set<Long> cashFlowLeafCFItems) {
        this.orgId = orgId;
        this.currencyId = currencyId;
        this.isBaseCurrency = (currencyId == 0L);
        this.dc = dc;
        this.amountFieldsByFetchType = amountFieldsByFetchType;
        this.nonAmountFields = nonAmountFields;
        this.hashVallFlexSet = hashVallFlexSet;
        // The key set is a live view of the passed map, so later changes to that map show up here;
        // the map must not be null, or construction fails with a NullPointerException.
        this.hashValComAssistSet = flexToComAssistValNumberStrMap.keySet();
        this.includeNoneFlexSet = includeNoneFlexSet;
        this.assistflexToValsMap = assistflexToValsMap;
        this.comassistFlexToValsMap = comassistFlexToValsMap;
        this.floatFlexs = floatFlexs;
        this.floatFlexValInfo = floatFlexValInfo;
        this.flexToAssistValNumberStrMap = flexToAssistValNumberStrMap;
        this.flexToComAssistValNumberStrMap = flexToComAssistValNumberStrMap;
        this.cashFlowLeafCFItems = cashFlowLeafCFItems;
    }

    public long getOrgId() {
        return orgId;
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

    public Map<String, Set<Object>> getAssistflexToValsMap() {
        return assistflexToValsMap;
    }

    public Map<String, Set<Long>> getComassistFlexToValsMap() {
        return comassistFlexToValsMap;
    }

    public Set<Long> getCashFlowLeafCFItems() {
        return cashFlowLeafCFItems;
    }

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

    public Set<String> getHashVallFlexSet() {
        return hashVallFlexSet;
    }

    public Set<String> getHashValComAssistSet() {
        return hashValComAssistSet;
    }

    public Set<String> getIncludeNoneFlexSet() {
        return includeNoneFlexSet;
    }

    public boolean isBaseCurrency() {
        return isBaseCurrency;
    }

    /**
     * Only this flag can change after construction; currencyId stays as given.
     */
    public void setBaseCurrency(boolean baseCurrency) {
        isBaseCurrency = baseCurrency;
    }
}
