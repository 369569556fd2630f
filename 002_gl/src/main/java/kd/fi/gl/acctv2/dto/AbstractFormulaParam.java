/*
 * Parses one formula's parameter strings into lookup sets and maps for accounts, assist dimensions
 * and common dimensions. The constructor fixes the order of work. It sets the floating flag from
 * whether the function param has ref params, checks the size limits, and calls the subclass hook
 * initFormulaParam to fill the raw fields. It then splits the account-and-assist string and the
 * common-dimension string on "|" and sorts the pieces into the collections. Exceeded count limits
 * throw KDBizException, while a bad pair layout only sets errorMsg and stops that part of the
 * parsing, so callers have to check getErrorMsg after construction.
 */
package kd.fi.gl.acctv2.dto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.util.ReClassUtils;

import org.apache.commons.collections.MapUtils;

/**
 * FunctionParam公式参数解析
 */
public abstract class AbstractFormulaParam {

    /**
     * Marks an assist dimension as floating; parseAssistStr only treats it so when the function
     * param has ref params, otherwise it is handled like any other value.
     */
    public static final String FLOAT_KEY = "@";
    /**
     * Separator inside one account or dimension value, e.g. "A,B" becomes the set {A, B}.
     */
    public static final String COMMA_KEY = ",";

    // 公式key
    public String formulaKey;
    // 核算组织
    public String orgNumber;
    // 账簿类型
    public String bookTypeNumber;
    // 数据类型
    public String fetchType;
    // 取数年
    public int year;
    // 取数期间
    public String period;
    // 币别
    public String currency;
    // 科目&核算维度
    public String accountAndAssistStr;
    // 公共维度
    public String comAssistStr;

    // 科目编码集合，参数解析时设值
    public Set<String> accountNumberSet = new HashSet<>(8);
    // 科目编码范围集合
    public Set<String> accountContinueNumberSet = new HashSet<>(2);
    // 非浮动核算维度类型对应核算维度编码集合
    public Map<String, Set<String>> nonFloatAssistToValueNumberMap = new HashMap<>(2);
    // 核算维度类型对应核算维度范围编码集合
    public Map<String, Set<String>> nonFloatAssistToRangeValueNumberMap = new HashMap<>(2);
    // 不填核算维度类型集合
    public Set<String> allValueAssistNumberSet = new HashSet<>(2);
    // 浮动核算维度类型集合
    public List<String> floatAssistNumberList = new ArrayList<>(2);
    // 核算维度(非公共)编码集合
    public Set<String> assistNumberSet = new HashSet<>(4);
    // 核算维度编码对应核算维度值编码
    public Map<String, String> assistNumberToValueNumberStrMap = new HashMap<>(4);
    // 含包括None核算维度编码集合
    private Set<String> noFloatIncludeNoneAssistSet = new HashSet<>(8);
    // 公共维度类型对应核算维度编码集合
    public Map<String, Set<String>> comAssistToValNumberMap = new HashMap<>(2);
    // 公共维度类型对应核算维度范围编码集合
    public Map<String, Set<String>> comAssistToRangeValNumberMap = new HashMap<>(2);
    // 不填公共维度类型集合
    public Set<String> allValueComAssistNumberSet = new HashSet<>(2);
    // 公共维度编码对应公共维度值编码
    public Map<String, String> comAssistNumberToValueNumberStrMap = new HashMap<>(2);
    // 公共维度编码集合
    public Set<String> comAssistNumberSet = new HashSet<>(2);
    // 浮动标志
    public boolean isFloat;
    // 校验结果信息
    public String errorMsg;

    /**
     * Each step reads what the previous one set: checkParamSize reads the isFloat field assigned
     * just before it, and the two parse calls read accountAndAssistStr and comAssistStr, so a
     * subclass has to fill those fields in initFormulaParam.
     */
    public AbstractFormulaParam(AbstractFunctionParam functionParam, String formulaKey,
                                List<String> formulaParam) {
        this.formulaKey = formulaKey;
        // 浮动标志
        isFloat = isFloat(functionParam.getRefParamMap());
        // 浮动公式数量和浮动值数量校验
        checkParamSize(functionParam);
        // 公式参数初始化
        initFormulaParam(functionParam, formulaParam);
        // 科目和核算维度参数解析
        parseAccountAndAssist(accountAndAssistStr, isFloat);
        // 公共维度解析
        parseComAssistStr(comAssistStr);
    }

    /**
     * 浮动公式数量和浮动值数量校验
     */
    private void checkParamSize(AbstractFunctionParam functionParam) {
        // Limits apply only in floating mode; a non-floating formula skips both checks.
        if (isFloat) {
            Map<String, Object> refParamMap = functionParam.getRefParamMap();
            // Counts values across all ref params, each value being cast to List; e.g. {a=[x, y],
            // b=[z]} gives 3, which is then compared with the configured limit.
            int allValSize = refParamMap.values().stream().mapToInt(x -> ((List) x).size()).sum();
            if (allValSize > floatValLimitSize()) {
                throw new KDBizException(
                        ResManager.loadKDString("“浮动维度值”总量不能超过：%s。", "AbstractFormulaParam_1", "fi-gl-mservice",
                                floatValLimitSize()));
            }
            // Counts the formula map entries, so in floating mode getFormulaMap has to return a
            // map, not null.
            if (functionParam.getFormulaMap().size() > floatFormulaLimitSize()) {
                throw new KDBizException(ResManager.loadKDString("“浮动公式”数量不能超过：%s。", "AbstractFormulaParam_2", "fi-gl-mservice",
                        floatFormulaLimitSize()));
            }
        }
    }

    private int floatValLimitSize() {
        // The limit is read through BillParamUtil on every call, with 300000 passed as the
        // default; floatFormulaLimitSize does the same with 10000.
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "kd.fi.gl.acctv2.acctfloat.floatvalimitsize", 300000);
    }

    private int floatFormulaLimitSize() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "kd.fi.gl.acctv2.acctfloat.floatformulalimitsize",
                10000);
    }

    /**
     * 公式参数初始化
     */
    public void initFormulaParam(AbstractFunctionParam functionParam, List<String> formulaParam) {
        // 可重写
    }

    /**
     * 公共维度解析
     */
    public void parseComAssistStr(String comAssistStr) {
        // A blank string leaves every common-dimension collection empty without setting errorMsg.
        if (StringUtils.isBlank(comAssistStr)) {
            return;
        }
        // Pairs are type|value, e.g. "org|A,B" splits to ["org", " A,B"]; the spaces added by
        // splitStrByVertical are removed by the trim calls below.
        String[] comAssistStrs = splitStrByVertical(comAssistStr);
        // An odd count means a type without its value slot, which sets errorMsg and leaves all
        // common-dimension collections empty.
        if (!validateComAssistFormat(comAssistStrs)) {
            setErrorMsg(ResManager.loadKDString("公共维度格式设置错误。", "AbstractFormulaParam_4", "fi-gl-mservice"));
            return;
        }
        for (int index = 0; index < comAssistStrs.length; index += 2) {
            String assistNumber = comAssistStrs[index].trim();
            String valueNumber = comAssistStrs[index + 1].trim();
            comAssistNumberSet.add(assistNumber);
            // A blank value, as in "org|", means no value was given for that type.
            if (StringUtils.isBlank(valueNumber)) {
                allValueComAssistNumberSet.add(assistNumber);// 存在未填值的分组
            } else {
                // Keeps the raw value text; a repeated type keeps only its last value.
                comAssistNumberToValueNumberStrMap.put(assistNumber, valueNumber);
                // A value accepted by ReClassUtils.isContinueNumber is kept whole and accumulated,
                // so a repeated type collects each such value; any other value is split on commas
                // and replaces the set stored earlier for that type.
                if (ReClassUtils.isContinueNumber(valueNumber)) {
                    Set<String> rangeValueList =
                            comAssistToRangeValNumberMap.computeIfAbsent(assistNumber, key -> new HashSet<>(2));
                    rangeValueList.add(valueNumber);
                } else {
                    comAssistToValNumberMap.put(assistNumber, new HashSet<>(Arrays.asList(valueNumber.split(COMMA_KEY))));
                }
            }
        }
    }

    /**
     * 浮动标识
     */
    private boolean isFloat(Map<String, Object> refParamMap) {
        // Any non-empty ref param map switches the whole formula into floating mode.
        return MapUtils.isNotEmpty(refParamMap);
    }

    /**
     * 科目和核算维度解析
     */
    public void parseAccountAndAssist(String accountAndAssistStr, boolean isFloat) {
        // A blank string leaves all account and assist collections empty without setting errorMsg.
        if (StringUtils.isBlank(accountAndAssistStr)) {
            return;
        }
        // Element 0 is the account part; e.g. "1001|dept|D01" gives ["1001", " dept", " D01"], and
        // element 0 never gets an added space because spaces are only inserted after separators.
        String[] accountAndAssistSplit = splitStrByVertical(accountAndAssistStr);
        // 科目解析
        parseAccount(accountAndAssistSplit[0]);
        // 核算维度解析
        parseAssistStr(accountAndAssistSplit, isFloat);
    }

    /**
     * 科目解析
     */
    public void parseAccount(String accountStr) {
        // A value accepted by ReClassUtils.isContinueNumber is stored as one entry; any other
        // value is split on commas, e.g. "1001,1002" adds both numbers.
        if (ReClassUtils.isContinueNumber(accountStr)) {
            accountContinueNumberSet.add(accountStr);
        } else {
            String[] accountNumbers = accountStr.split(COMMA_KEY);
            accountNumberSet.addAll(Arrays.asList(accountNumbers));
        }
    }

    /**
     * 核算维度参数解析
     */
    public void parseAssistStr(String[] accountAndAssistStrs, boolean isFloat) {
        // Needs an odd element count, the account plus whole pairs; on failure only errorMsg is
        // set and no assist collection is filled.
        if (!validateAccountAndAssistFormat(accountAndAssistStrs)) {
            setErrorMsg(ResManager.loadKDString("“科目”和“核算维度”格式设置错误。", "AbstractFormulaParam_3", "fi-gl-mservice"));
            return;
        }
        // Starts at 1 to skip the account, then steps over type/value pairs.
        for (int index = 1; index < accountAndAssistStrs.length; index += 2) {
            // 去除拆分时补充的空格
            String assistNumber = accountAndAssistStrs[index].trim();
            String valueNumber = accountAndAssistStrs[index + 1].trim();
            assistNumberSet.add(assistNumber);
            if (StringUtils.isBlank(valueNumber)) {
                allValueAssistNumberSet.add(assistNumber);// 存在未填值的分组
            } else {
                assistNumberToValueNumberStrMap.put(assistNumber, valueNumber);
                // Both the "@" value and floating mode are required; the list keeps insertion
                // order and duplicates.
                if (FLOAT_KEY.equals(valueNumber) && isFloat) {
                    floatAssistNumberList.add(assistNumber);
                } else {
                    // Range values accumulate per type, while a comma list below replaces any
                    // earlier set for the same type.
                    if (ReClassUtils.isContinueNumber(valueNumber)) {
                        Set<String> rangeValueList =
                                nonFloatAssistToRangeValueNumberMap.computeIfAbsent(assistNumber, key -> new HashSet<>(4));
                        rangeValueList.add(valueNumber);
                    } else {
                        Set<String> valNumbers = new HashSet<>(Arrays.asList(valueNumber.split(COMMA_KEY)));
                        nonFloatAssistToValueNumberMap.put(assistNumber, valNumbers);
                        // Records each type whose comma list contains the literal token None.
                        if (valNumbers.contains("None")) {
                            noFloatIncludeNoneAssistSet.add(assistNumber);
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: "1001|dept|D01|proj|" splits into 5 parts, odd, so it passes; "1001|dept" gives 2
     * and fails.
     */
    private boolean validateAccountAndAssistFormat(String[] accountAndAssistStrs) {
        // “科目&核算维度”格式校验，打散后为奇数，第一个为科目，其他都是“核算维度-核算维度值对”
        return (accountAndAssistStrs.length % 2) == 1;
    }

    /**
     * Example: "org|A|proj|" gives 4 parts and passes; "org" alone gives 1 and fails.
     */
    private boolean validateComAssistFormat(String[] comssistStrs) {
        // “公共维度”格式校验，为偶数
        return (comssistStrs.length % 2) == 0;
    }

    /**
     * Without the inserted space, "a|b|" would split into only ["a", "b"] because String.split
     * drops trailing empty strings; with it the result is ["a", " b", " "], so a blank last value
     * keeps its slot and callers trim the pieces.
     */
    public String[] splitStrByVertical(String splitStr) {
        // 每个分隔符后补空格，避免末尾空值被split丢弃
        splitStr = splitStr.replaceAll("\\|", "\\| ");
        String[] splitStrs = splitStr.split("\\|");
        return splitStrs;
    }

    public String getFormulaKey() {
        return formulaKey;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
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

    public String getPeriod() {
        return period;
    }

    public String getCurrency() {
        return currency;
    }

    public String getAccountAndAssistStr() {
        return accountAndAssistStr;
    }

    public String getComAssistStr() {
        return comAssistStr;
    }

    /**
     * The getters return the live collections, so changes made by callers alter this object's
     * parsed state.
     */
    public Set<String> getAccountNumberSet() {
        return accountNumberSet;
    }

    public Set<String> getAccountContinueNumberSet() {
        return accountContinueNumberSet;
    }

    public Map<String, Set<String>> getNonFloatAssistToValueNumberMap() {
        return nonFloatAssistToValueNumberMap;
    }

    public Map<String, Set<String>> getNonFloatAssistToRangeValueNumberMap() {
        return nonFloatAssistToRangeValueNumberMap;
    }

    public Set<String> getAllValueAssistNumberSet() {
        return allValueAssistNumberSet;
    }

    public List<String> getFloatAssistNumberList() {
        return floatAssistNumberList;
    }

    public Set<String> getAssistNumberSet() {
        return assistNumberSet;
    }

    public Map<String, String> getAssistNumberToValueNumberStrMap() {
        return assistNumberToValueNumberStrMap;
    }

    /**
     * Replaces the map filled during parsing; later reads through the getter see only the new map.
     */
    public void setAssistNumberToValueNumberStrMap(Map<String, String> assistNumberToValueNumberStrMap) {
        this.assistNumberToValueNumberStrMap = assistNumberToValueNumberStrMap;
    }

    public Set<String> getNoFloatIncludeNoneAssistSet() {
        return noFloatIncludeNoneAssistSet;
    }

    /**
     * Replaces the set of types whose value list held None, which parsing filled.
     */
    public void setNoFloatIncludeNoneAssistSet(Set<String> noFloatIncludeNoneAssistSet) {
        this.noFloatIncludeNoneAssistSet = noFloatIncludeNoneAssistSet;
    }

    public Map<String, Set<String>> getComAssistToValNumberMap() {
        return comAssistToValNumberMap;
    }

    public Map<String, Set<String>> getComAssistToRangeValNumberMap() {
        return comAssistToRangeValNumberMap;
    }

    public Set<String> getAllValueComAssistNumberSet() {
        return allValueComAssistNumberSet;
    }

    public Map<String, String> getComAssistNumberToValueNumberStrMap() {
        return comAssistNumberToValueNumberStrMap;
    }

    public void setComAssistNumberToValueNumberStrMap(Map<String, String> comAssistNumberToValueNumberStrMap) {
        this.comAssistNumberToValueNumberStrMap = comAssistNumberToValueNumberStrMap;
    }

    public Set<String> getComAssistNumberSet() {
        return comAssistNumberSet;
    }

    public void setComAssistNumberSet(Set<String> comAssistNumberSet) {
        this.comAssistNumberSet = comAssistNumberSet;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * Includes each instance field, including the private noFloatIncludeNoneAssistSet.
     */
    @Override
    public String toString() {
        return "AbstractFormulaParam{" + "formulaKey='" + formulaKey + '\'' + ", orgNumber='" + orgNumber + '\''
                + ", bookTypeNumber='" + bookTypeNumber + '\'' + ", fetchType='" + fetchType + '\'' + ", year=" + year
                + ", period='" + period + '\'' + ", currency='" + currency + '\'' + ", accountAndAssistStr='"
                + accountAndAssistStr + '\'' + ", comAssistStr='" + comAssistStr + '\'' + ", accountNumberSet="
                + accountNumberSet + ", accountContinueNumberSet=" + accountContinueNumberSet
                + ", allValueAssistNumberSet=" + allValueAssistNumberSet + ", floatAssistNumberList="
                + floatAssistNumberList + ", assistNumberSet=" + assistNumberSet + ", noFloatIncludeNoneAssistSet="
                + noFloatIncludeNoneAssistSet + ", comAssistToValNumberMap=" + comAssistToValNumberMap
                + ", allValueComAssistNumberSet=" + allValueComAssistNumberSet + ", comAssistNumberSet="
                + comAssistNumberSet + ", isFloat=" + isFloat + ", errorMsg='" + errorMsg + '\''
                + ", comAssistToRangeValNumberMap=" + comAssistToRangeValNumberMap + ", assistNumberToValueNumberStrMap="
                + assistNumberToValueNumberStrMap + ", comAssistNumberToValueNumberStrMap="
                + comAssistNumberToValueNumberStrMap + ", nonFloatAssistToValueNumberMap="
                + nonFloatAssistToValueNumberMap + ", nonFloatAssistToRangeValueNumberMap="
                + nonFloatAssistToRangeValueNumberMap + '}';
    }

}
