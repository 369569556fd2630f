/*
 * Validates float-formula parameters in two stages and returns the first localized message found,
 * with blank meaning no error. The format stage looks only at the formula: accounts, range
 * dimension values, fetch type, period, common dimensions and float dimensions, in that order. The
 * existence stage compares the formula with lookups held in an AbstractContext: organization,
 * permission, book type, account book, resolved periods and dimension types. A period format error
 * is stored on the formula, and the existence stage returns it before doing anything else, so the
 * format stage should run first.
 */
package kd.fi.gl.acctv2.service.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.acctv2.business.AbstractContext;
import kd.fi.gl.acctv2.dto.AbstractFormulaParam;
import kd.fi.gl.acctv2.dto.OrgAndBookInfo;
import kd.fi.gl.acctv2.service.IFormulaCheckService;

/**
 * 账务取数接口
 */
public class AcctFloatFormulaCheckServiceImpl implements IFormulaCheckService {

    /**
     * 校验输入参数(输入参数格式不正确等情况).
     * 返回公式,错误信息对应的map.
     *
     * @param formulaList 公式集合
     * @return Map<公式key, 错误信息>
     */
    @Override
    public Map<String, String> checkAcctFloatFormulasFormat(Collection<? extends AbstractFormulaParam> formulaList) {
        // Only formulas that fail a check get an entry, so an empty map means every formula
        // passed. If two formulas share a key, the later message replaces the earlier one.
        Map<String, String> errorMap = new HashMap<>(8);
        String errorMsg;
        for (AbstractFormulaParam formula : formulaList) {
            // Returns null when the formula passes and the first failing message otherwise.
            errorMsg = checkAcctFloatFormulaFormat(formula);
            if (StringUtils.isNotBlank(errorMsg)) {
                errorMap.put(formula.getFormulaKey(), errorMsg);
            }
        }
        return errorMap;
    }

    /**
     * 校验输入参数参数格式是否正确
     * 返回null，表示没有异常
     * @param formula 浮动公式实体
     * @return 错误信息
     */
    public String checkAcctFloatFormulaFormat(AbstractFormulaParam formula) {
        //科目
        Set<String> accountNumberSet = new HashSet<>(formula.getAccountNumberSet());
        // The plain and continuous account numbers are merged into a new set, so the formula's own
        // sets are left alone. The check fails only when both are empty.
        accountNumberSet.addAll(formula.getAccountContinueNumberSet());
        String errorMsg = checkAccountFormat(accountNumberSet);
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }

        // 维度值范围
        errorMsg = checkAssistRangeValFormat(formula.getNonFloatAssistToRangeValueNumberMap());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        //取数类型
        errorMsg = checkFetchTypeFormat(formula.getFetchType());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        //期间
        errorMsg = checkPeriodFormat(formula.getPeriod());
        if (StringUtils.isNotBlank(errorMsg)) {
            // Only the period message is also saved on the formula. checkFormulaParamExist returns
            // this saved message before any lookup.
            formula.setErrorMsg(errorMsg);
            return errorMsg;
        }
        //公共维度
        errorMsg = checkComAssistFormat(formula.getComAssistStr());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        //浮动类型是不是配置了数据
        errorMsg = checkFloatAssistFormat(formula.getFloatAssistNumberList(),
                formula.getAssistNumberToValueNumberStrMap());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }
        // Success is null here, while the private checks below return an empty string.
        return null;
    }

    /**
     * 校验公式参数在系统中是否存在
     * @param ctx 浮动参数上下文信息
     * @param formula 浮动公式实体
     * @return 错误信息
     */
    @Override
    public String checkFormulaParamExist(AbstractContext ctx, AbstractFormulaParam formula) {
        // Without a context nothing can be looked up, so an empty string is returned and no
        // existence check runs.
        if(Objects.isNull(ctx)){
            return "";
        }
        // A period format error stored earlier by checkAcctFloatFormulaFormat takes precedence
        // over every lookup.
        if (StringUtils.isNotBlank(formula.getErrorMsg())) {
            return formula.getErrorMsg();
        }
        OrgAndBookInfo orgAndBookInfo = ctx.getOrgAndBookInfo();
        // 组织
        Map<String, Long> orgNumberToIdMap = ctx.getOrgAndBookInfo().getOrgNumberToIdMap();
        String orgNumber = formula.getOrgNumber();
        String errorMsg = checkOrg(orgNumberToIdMap, orgNumber);
        if(StringUtils.isNotBlank(errorMsg)){
            return errorMsg;
        }

        // 判断组织的公式计算权限
        errorMsg = AcctUtil.checkPermByOrgId(orgNumber, ctx.getPermName(), orgNumberToIdMap.get(orgNumber), ctx.getPermOrgResult());
        if (StringUtils.isNotBlank(errorMsg)) {
            return errorMsg;
        }

        //账簿类型,账簿
        errorMsg = checkBookType(orgAndBookInfo.getBookTypeNumberToIdMap(), formula.getBookTypeNumber());
        if(StringUtils.isNotBlank(errorMsg)){
            return errorMsg;
        }
        // The book map is keyed by organization number and book-type number joined with "*", e.g.
        // org "O1" with book type "B1" is looked up as "O1*B1".
        errorMsg = checkAccountBook(orgAndBookInfo.getAccountBookInfoMap(), orgNumber, formula.getBookTypeNumber());

        if(StringUtils.isNotBlank(errorMsg)){
            return errorMsg;
        }

        //期间校验
        errorMsg = checkPeriod(ctx.getFormulaKeyToPeriodMap(), formula.getFormulaKey());

        if(StringUtils.isNotBlank(errorMsg)){
            return errorMsg;
        }
        //维度校验
        errorMsg = checkAssistType(formula, ctx.getFlexValInfo().getAssistNumberToFlexMap());
        return errorMsg;
    }

    /**
     * 科目维度校验
     * @param accountNumberSet 科目编码集合
     * @return 错误信息
     */
    private String checkAccountFormat(Set<String> accountNumberSet) {
        // Any non-empty set passes; individual account numbers are not inspected here.
        if (accountNumberSet.isEmpty()) {
            return ResManager.loadKDString("“公式科目数”参数为空。",
                    "AcctFloatFormulaCheckServiceImpl_4",
                    "fi-gl-mservice", new Object[]{});
        }
        return "";
    }

    /**
     * 校验核算维度值
     *
     * @param assistToAssistValueNumberMap 核算维度对应的核算维度值
     */
    private String checkAssistRangeValFormat(Map<String, Set<String>> assistToAssistValueNumberMap) {
        for (Set<String> assitValueNumbers : assistToAssistValueNumberMap.values()) {
             for (String assistValue : assitValueNumbers) {
                // "A,B" and "A#B" pass. "A" fails because both splits give one part, and "A,B,C"
                // fails because it gives three parts. String.split drops trailing empty strings,
                // so "A," yields one part and fails.
                if ((assistValue.split(",").length != 2) && (assistValue.split("#").length!=2)) {
                    return String.format(ResManager.loadKDString("核算维度值“%s”格式不正确。",
                            "AcctFloatFormulaCheckServiceImpl_8",
                            "fi-gl-mservice", new Object[]{}),
                            assistValue);
                }
            }
        }
        return "";
    }


    /**
     * 校验取数类型
     *
     * @param fetchType 取数类型
     */
    private String checkFetchTypeFormat(String fetchType) {
        // Null, empty and whitespace-only values all count as blank.
        if (StringUtils.isBlank(fetchType)) {
            return ResManager.loadKDString("“取数类型”值不能为空。",
                    "AcctFloatFormulaCheckServiceImpl_6",
                    "fi-gl-mservice", new Object[]{});
        }
            //如果输入格式不正确
            if (!BCMBalanceIndexParam.validateFetchType(fetchType)) {
                return ResManager.loadKDString("取数类型不正确。",
                        "AcctFloatFormulaCheckServiceImpl_14",
                        "fi-gl-mservice", new Object[]{});
            }
        return "";
    }

    /**
     * 校验期间格式
     * @param period 期间
     * @return 错误信息
     */
    private String checkPeriodFormat(String period) {
        if (!validityPeriodFormat(period)) {
            return ResManager.loadKDString("输入的“期间”格式不正确，请重新确认。",
                    "AcctFloatFormulaCheckServiceImpl_11",
                    "fi-gl-mservice", new Object[]{});
        }
        return "";
    }

    /**
     * 判断期间格式是否正确
     * @param periodStr 期间字符串
     * @return true:期间格式正确，false:期间格式不正确
     */
    private boolean validityPeriodFormat(String periodStr) {
        // Accepted forms are digits followed by "T" (e.g. "3T"), or digits with an optional
        // leading minus (e.g. "12", "-1"). Blank and "T" alone are rejected.
        if (StringUtils.isBlank(periodStr)) {
            return Boolean.FALSE;
        }
        // In the "T" form no sign is allowed: "-2T" strips to "-2", and the '-' fails the digit
        // test.
        if (periodStr.endsWith("T")) {
            periodStr = periodStr.substring(0, periodStr.length() - 1);
            if (StringUtils.isBlank(periodStr)) {
                return Boolean.FALSE;
            }
            char[] chars = periodStr.toCharArray();
            for (char ch : chars) {
                if (!Character.isDigit(ch)) {
                    return Boolean.FALSE;
                }
            }
        } else {
            char[] chars = periodStr.toCharArray();
            // 允许首字母为负号
            for (int i = 0; i < chars.length; i++) {
                if (0 == i && '-' == chars[i]) {
                    continue;
                }
                if (!Character.isDigit(chars[i])) {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 校验公共维度格式格式
     *
     * @param comDimStr   公共维度字符串
     * @param isCheckBlank 是否检查空值
     */
    private boolean validityComAssistFormat(String comDimStr, boolean isCheckBlank) {
        // With isCheckBlank false, as checkComAssistFormat passes it, a blank string is valid.
        if (isCheckBlank && StringUtils.isBlank(comDimStr)) {
            return Boolean.FALSE;
        }
        if (StringUtils.isNotBlank(comDimStr)) {
            // A space is appended after each pipe so that a trailing empty value survives split.
            // For example, "comassistA|" becomes "comassistA| " and yields two parts instead of
            // one.
            comDimStr = comDimStr.replaceAll("\\|", "\\| ");
            String[] comAssistKeyAndValues = comDimStr.split("\\|");
            // Parts alternate key and value, so an odd count means a key without a value. For
            // example, "comassistA|V1|comassistB|V2" gives four parts.
            if (comAssistKeyAndValues.length % 2 != 0) {
                return Boolean.FALSE;
            }
            // Only the keys, at even indexes, are checked. They are trimmed because of the space
            // inserted above.
            for (int i = 0; i < comAssistKeyAndValues.length; i = i + 2) {
                if (!comAssistKeyAndValues[i].trim().startsWith("comassist")) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }
        return Boolean.TRUE;
    }

    /**
     * 校验公共维度格式
     *
     * @param comAssistStr 公共维度字符串
     */
    private String checkComAssistFormat(String comAssistStr) {
        // Blank is allowed here because the common dimension is optional.
        if (!validityComAssistFormat(comAssistStr, Boolean.FALSE)) {
            return ResManager.loadKDString("公共维度参数格式不正确。",
                    "AcctFloatQueryServiceImpl_12",
                    "fi-gl-mservice", new Object[]{});
        }
        return "";
    }


    /**
     * 对参数进行一些基本的校验
     * @param floatAssistNumberList 浮动类型
     * @param assistToValueNumberMap 核算维度
     * @return 错误信息
     */
    private String checkFloatAssistFormat(List<String> floatAssistNumberList, Map<String, String> assistToValueNumberMap) {

        // Reports the first float dimension number, in list order, that has no value entry.
        for (String floatAssistNum : floatAssistNumberList) {
            if (!assistToValueNumberMap.containsKey(floatAssistNum)) {
                return String.format(ResManager.loadKDString("编码为%s的浮动类型对应的浮动参数为空。",
                        "AcctFloatQueryServiceImpl_13",
                        "fi-gl-mservice", new Object[]{}),
                        floatAssistNum);
            }
        }
        return "";
    }

    /**
     * 组织校验
     * @param orgNumberToIdMap 组织集合
     * @param orgNumber 公式组织
     * @return 错误信息
     */
    private String checkOrg(Map<String, Long> orgNumberToIdMap, String orgNumber) {
        // Only the presence of the key is tested, not the mapped id.
        if (!orgNumberToIdMap.containsKey(orgNumber)) {
            return String.format(ResManager.loadKDString("组织编码“%s”未找到相应组织信息。",
                    "AcctFloatQueryServiceImpl_1",
                    "fi-gl-mservice", new Object[]{}),
                    orgNumber);
        }
        return "";
    }

    /**
     * 账簿类型校验
     * @param bookTypeNumberToIdMap 账簿类型集合
     * @param bookTypeNumber 公式的账簿类型
     * @return 错误信息
     */
    private String checkBookType(Map<String, Long> bookTypeNumberToIdMap, String bookTypeNumber) {
        if (!bookTypeNumberToIdMap.containsKey(bookTypeNumber)) {
            return String.format(ResManager.loadKDString("“账簿类型”编码%s不存在，请检查相关配置重新确认。",
                    "AcctFloatFormulaCheckServiceImpl_2",
                    "fi-gl-mservice", new Object[]{}),
                    bookTypeNumber);
        }
        return "";
    }

    /**
     * 账簿校验
     * @param accountBookMap 账簿数据集合
     * @param orgNumber 组织
     * @param bookTypeNumber 公式的账簿类型
     * @return 错误信息
     */
    private String checkAccountBook(Map<String, DynamicObject> accountBookMap, String orgNumber, String bookTypeNumber) {
        // A null lookup means no book exists for this organization and book-type pair.
        DynamicObject accountBookInfo = accountBookMap.get(orgNumber + "*" + bookTypeNumber);
        if (accountBookInfo == null) {
            return String.format(ResManager.loadKDString("查询不到对应的账簿信息。（组织编码：%1$s；账簿类型编码：%2$s）",
                    "AcctFloatFormulaCheckServiceImpl_3",
                    "fi-gl-mservice", new Object[]{}),
                    orgNumber, bookTypeNumber);
        }
        return "";
    }

    /**
     * 期间校验
     * @param periodMap 期间数据集合
     * @param formulaKey 公式key
     * @return 错误信息
     */
    private String checkPeriod(Map<String, List<Long>> periodMap, String formulaKey) {
        // Fails when the context resolved no periods at all, when there is no list or an empty
        // list for this key, or when any resolved period id is null.
        if (periodMap.isEmpty() || CollectionUtils.isEmpty(periodMap.get(formulaKey)) || periodMap.get(formulaKey).stream().anyMatch(Objects::isNull)) {
            return ResManager.loadKDString("取不到期间，请查看公式期间设置是否正确",
                    "AcctFloatQueryServiceImpl_7",
                    "fi-gl-mservice", new Object[]{});
        }
        return "";
    }

    /**
     * 核算维度校验
     * @param formula 公式实体
     * @param assistNumberToFlexMap 核算项目集合
     * @return 错误信息
     */
    private String checkAssistType(AbstractFormulaParam formula, Map<String, String> assistNumberToFlexMap) {
        // Collects the dimension numbers from the single-value, range and all-value sets. Each
        // number must map to a non-null flex value in the context. The union is a HashSet, so when
        // several are missing, which one is reported is not fixed.
        Set<String> allAssistNumber = new HashSet<>(formula.getNonFloatAssistToValueNumberMap().keySet());
        allAssistNumber.addAll(formula.getNonFloatAssistToRangeValueNumberMap().keySet());
        allAssistNumber.addAll(formula.getAllValueAssistNumberSet());
        for (String assistNumber : allAssistNumber) {
            if (assistNumberToFlexMap.get(assistNumber) == null) {
                return String.format(ResManager.loadKDString("无法解析编码为“%s”的核算维度，请检查公式。",
                        "AcctFloatFormulaCheckServiceImpl_10",
                        "fi-gl-mservice", new Object[]{}),
                        assistNumber);
            }

        }
        return "";
    }
}
