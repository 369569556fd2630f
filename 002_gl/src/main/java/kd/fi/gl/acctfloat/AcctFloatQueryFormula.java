/*
 * Holds one parsed float-query formula: the constructor reads a positional parameter list into
 * org, book type, account and assist selections, fetch type, year, period and currency, plus the
 * optional reclass type, contra flag and combined assist string. Blank or missing optional
 * positions fall back to defaults taken from AcctFloatQueryParam. The account and assist text is
 * split into separate collections by how each value is written: float, blank (all values),
 * continuous range or explicit list. The result and amount maps start empty and are reached only
 * through getters and setters.
 */
package kd.fi.gl.acctfloat;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.param.AcctReClassAmountKey;
import kd.fi.gl.util.ReClassUtils;

public class AcctFloatQueryFormula {

    /**
     * An assist value of exactly "@" takes its value list from the float parameter map instead of
     * the formula text.
     */
    private static final String FLOAT_KEY = "@";
    /**
     * Only an exact, case-sensitive "Y" in the ninth parameter sets contraAccount.
     */
    private static final String CONTRA_KEY = "Y";

    /**
     * Both amount maps are created empty in initFormula; nothing in this class writes to them
     * besides the setters.
     */
    Map<Map<String, Object>, Table<String, String, BigDecimal>> combinationToAmountByAccountTable;
    Map<Map<String, Object>, Map<AcctReClassAmountKey, BigDecimal>> combinationToAmountByAssgrpMap;

    // 公式key
    private String formulaKey;

    // 组织编码
    private String orgNumber;

    // 账簿类型编码
    private String bookTypeNumber;

    // 科目map
    private Map<String, DynamicObject> accountNumberToDynMap;

    // 科目连续编码集合
    private Set<String> accountContinueNumberSet;

    // 辅助项明细的map
    private Map<String, List<String>> assistToValueNumberMap;

    // 范围辅助项明细的map
    private Map<String, List<String>> assistToRangeValueMap;

    // 全值辅助项集合
    private Set<String> allValueAssistNumberSet;

    // 浮动辅助项集合
    private List<String> floatAssistNumberList;

    // 取数类型
    private String fetchType;

    private int year;

    private String period;

    private String currency;

    private int reClassType;

    private boolean contraAccount;

    private String errorMsg;

    private Map<Map<String, Object>, BigDecimal> resultMap;

    private String comAssistStr;

    /**
     * Stays empty unless the combined assist string passes the format check in initFormula.
     */
    private Map<String, Set<String>> comAssistToValNumMap;

    /**
     * Created empty at construction; it has a getter but no setter, and the returned set is
     * mutable.
     */
    private Set<String> includeNoneAssistSet = new HashSet<>(8);

    /**
     * formulaParam must hold at least seven entries, since indexes 0 to 6 are read without a size
     * check; indexes 7 to 9 are optional.
     */
    public AcctFloatQueryFormula(AcctFloatQueryParam acctParam, String formulaKey, List<String> formulaParam) {
        this.formulaKey = formulaKey;
        initFormula(acctParam, formulaParam);
    }

    private void initFormula(AcctFloatQueryParam acctParam, List<String> formulaParam) {
        // A blank org or book type number falls back to the defaults in acctParam.
        this.orgNumber = StringUtils.isNotBlank(formulaParam.get(0)) ? formulaParam.get(0) : acctParam.getComOrgNumber();
        this.bookTypeNumber = StringUtils.isNotBlank(formulaParam.get(1)) ? formulaParam.get(1) : acctParam.getMainBookTypeNumber();
        // The reference parameter map supplies the value lists for assists written as "@".
        this.parseAccountAndAssist(formulaParam.get(2), acctParam.getRefParamMap());

        // Index 3 must not be null, because it is upper-cased directly.
        this.fetchType = formulaParam.get(3).toUpperCase();

        // A blank year becomes 0 and a blank period becomes "0"; a non-numeric year throws
        // NumberFormatException.
        this.year = StringUtils.isNotBlank(formulaParam.get(4)) ? Integer.parseInt(formulaParam.get(4)) : 0;
        this.period = StringUtils.isNotBlank(formulaParam.get(5)) ? formulaParam.get(5) : "0";
        this.currency = formulaParam.get(6);
        // 后续参数为可选参数，需先判断参数个数
        this.reClassType = formulaParam.size() > 7 && StringUtils.isNotBlank(formulaParam.get(7)) ? Integer.parseInt(formulaParam.get(7)) : acctParam.getComAcctReClass();
        this.contraAccount = formulaParam.size() > 8 && CONTRA_KEY.equals(formulaParam.get(8));
        this.resultMap = new HashMap<Map<String, Object>, BigDecimal>(8);
        this.combinationToAmountByAccountTable = new HashMap<>(8);
        this.combinationToAmountByAssgrpMap = new HashMap<>(8);
        this.comAssistStr = formulaParam.size() > 9 && StringUtils.isNotBlank(formulaParam.get(9)) ? formulaParam.get(9) : acctParam.getComAssistStr();
        this.comAssistToValNumMap = new HashMap<>(8);
        // 需要先去检验格式
        if (AcctUtil.checkComAssistFormat(comAssistStr, Boolean.TRUE)) {
            this.comAssistToValNumMap = AcctUtil.parseComAssistStr(comAssistStr);
        }
    }

    /**
     * Expects "accounts|assist|value|assist|value..."; the first segment holds accounts, and the
     * rest must come in assist/value pairs.
     */
    private void parseAccountAndAssist(String accountAndAssistStr, Map<String, Object> floatParam) {
        // String.split drops trailing empty segments, so a space is added after each bar:
        // "1001|dept|" becomes "1001| dept| ", splits into "1001", " dept" and " ", and the blank
        // value survives to be trimmed to "".
        accountAndAssistStr = accountAndAssistStr.replaceAll("\\|", "\\| ");
        String[] accountAndAssistSplit = accountAndAssistStr.split("\\|");

        //解析科目
        String accountStr = accountAndAssistSplit[0];
        this.accountContinueNumberSet = new HashSet<>(8);
        this.accountNumberToDynMap = new HashMap<>(8);
        // A continuous-number account string is kept whole; otherwise each comma-separated account
        // becomes a key with a null value.
        if (ReClassUtils.isContinueNumber(accountStr)) {
            this.accountContinueNumberSet.add(accountStr);
        } else {
            String[] accountNumbers = accountStr.split(",");
            for (String accountNumber : accountNumbers) {
                this.accountNumberToDynMap.put(accountNumber, null);
            }
        }

        this.assistToValueNumberMap = new HashMap<>(8);
        this.assistToRangeValueMap = new HashMap<>(8);
        this.allValueAssistNumberSet = new HashSet<>(8);
        this.floatAssistNumberList = new ArrayList<>(8);

        // An odd number of segments after the account segment, such as "1001|dept", makes index +
        // 1 exceed the array and throws ArrayIndexOutOfBoundsException.
        for (int index = 1; index < accountAndAssistSplit.length; index += 2) {
            //核算项目
            String assistNumber = accountAndAssistSplit[index].trim();
            //核算项目明细
            String valueNumber = accountAndAssistSplit[index + 1].trim();
            if (FLOAT_KEY.equals(valueNumber)) {
                // If the float map has no entry for this assist, null is stored as its value list.
                this.assistToValueNumberMap.put(assistNumber, (List<String>) floatParam.get(assistNumber));
                this.floatAssistNumberList.add(assistNumber);
            } else if (StringUtils.isBlank(valueNumber)) {
                // A blank value means every value of that assist.
                this.allValueAssistNumberSet.add(assistNumber);
            } else if (ReClassUtils.isContinueNumber(valueNumber)) {
                // Several range values for the same assist accumulate in one list.
                List<String> rangeValueList = this.assistToRangeValueMap.computeIfAbsent(assistNumber, key -> new ArrayList<>(8));
                rangeValueList.add(valueNumber);
            } else {
                // A later explicit list for the same assist replaces an earlier one in the map.
                this.assistToValueNumberMap.put(assistNumber, new ArrayList<>(Arrays.asList(valueNumber.split(","))));
            }
        }
    }

    public Long getPeriodTypeId(Map<String, DynamicObject> accountBookMap) {
        // Account books are looked up by "orgNumber*bookTypeNumber"; 0 is returned when no book
        // matches.
        DynamicObject accountBook = accountBookMap.get(orgNumber + "*" + bookTypeNumber);
        if (accountBook != null) {
            return accountBook.getLong("periodtype_id");
        }
        return 0L;
    }

    public String getFormulaKey() {
        return formulaKey;
    }

    public void setFormulaKey(String formulaKey) {
        this.formulaKey = formulaKey;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public Map<String, DynamicObject> getAccountNumberToDynMap() {
        return accountNumberToDynMap;
    }

    public void setAccountNumberToDynMap(Map<String, DynamicObject> accountNumberToDynMap) {
        this.accountNumberToDynMap = accountNumberToDynMap;
    }

    public Set<String> getAccountContinueNumberSet() {
        return accountContinueNumberSet;
    }

    public void setAccountContinueNumberSet(Set<String> accountContinueNumberSet) {
        this.accountContinueNumberSet = accountContinueNumberSet;
    }

    public Map<String, List<String>> getAssistToValueNumberMap() {
        return assistToValueNumberMap;
    }

    public void setAssistToValueNumberMap(Map<String, List<String>> assistToValueNumberMap) {
        this.assistToValueNumberMap = assistToValueNumberMap;
    }

    public Map<String, List<String>> getAssistToRangeValueMap() {
        return assistToRangeValueMap;
    }

    public void setAssistToRangeValueMap(Map<String, List<String>> assistToRangeValueMap) {
        this.assistToRangeValueMap = assistToRangeValueMap;
    }

    public Set<String> getAllValueAssistNumberSet() {
        return allValueAssistNumberSet;
    }

    public void setAllValueAssistNumberSet(Set<String> allValueAssistNumberSet) {
        this.allValueAssistNumberSet = allValueAssistNumberSet;
    }

    public List<String> getFloatAssistNumberList() {
        return floatAssistNumberList;
    }

    public void setFloatAssistNumberList(List<String> floatAssistNumberList) {
        this.floatAssistNumberList = floatAssistNumberList;
    }

    public String getFetchType() {
        return fetchType;
    }

    public void setFetchType(String fetchType) {
        this.fetchType = fetchType;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getReClassType() {
        return reClassType;
    }

    public void setReClassType(int reClassType) {
        this.reClassType = reClassType;
    }

    public boolean isContraAccount() {
        return contraAccount;
    }

    public void setContraAccount(boolean contraAccount) {
        this.contraAccount = contraAccount;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Map<Map<String, Object>, BigDecimal> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<Map<String, Object>, BigDecimal> resultMap) {
        this.resultMap = resultMap;
    }

    public Map<Map<String, Object>, Table<String, String, BigDecimal>> getCombinationToAmountByAccountTable() {
        return combinationToAmountByAccountTable;
    }

    public void setCombinationToAmountByAccountMap(Map<Map<String, Object>, Table<String, String, BigDecimal>> combinationToAmountByAccountTable) {
        this.combinationToAmountByAccountTable = combinationToAmountByAccountTable;
    }

    public Map<Map<String, Object>, Map<AcctReClassAmountKey, BigDecimal>> getCombinationToAmountByAssgrpMap() {
        return combinationToAmountByAssgrpMap;
    }

    public void setCombinationToAmountByAssgrpMap(Map<Map<String, Object>, Map<AcctReClassAmountKey, BigDecimal>> combinationToAmountByAssgrpMap) {
        this.combinationToAmountByAssgrpMap = combinationToAmountByAssgrpMap;
    }

    public String getComAssistStr() {
        return comAssistStr;
    }

    public void setComAssistStr(String comAssistStr) {
        this.comAssistStr = comAssistStr;
    }

    public Map<String, Set<String>> getComAssistToValNumMap() {
        return comAssistToValNumMap;
    }

    public void setComAssistToValNumMap(Map<String, Set<String>> comAssistToValNumMap) {
        this.comAssistToValNumMap = comAssistToValNumMap;
    }

    /**
     * @return the includeNoneAssistSet
     */
    public Set<String> getIncludeNoneAssistSet() {
        return includeNoneAssistSet;
    }

    public boolean isHaveComAssist() {
        // True only when the combined assist string passed the format check and parsing gave at
        // least one entry.
        return !comAssistToValNumMap.isEmpty();
    }
}
