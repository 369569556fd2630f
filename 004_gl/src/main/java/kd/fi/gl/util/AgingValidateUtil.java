/*
 * Validates aging queries that come in through the open API and turns the codes supplied by the
 * caller into internal ids. Three converters copy the plain, segmented and multi-currency API
 * parameter types into a common AgingApiValidateParam. validateApiAgingParam then checks that
 * object step by step and fills an AgingQueryParam; the first check that fails throws GLException
 * with a localized message. The order of the checks matters. The org id is needed for the
 * permission check and the book lookup. The book supplies the period type and the account table,
 * the period is needed to find the account, and the account master id is used by the dimension
 * check and the final initialization check.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.PeriodUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.api.AgingApiQueryParam;
import kd.fi.gl.api.MultiCurrencyAgingApiParam;
import kd.fi.gl.api.SegAgingApiQueryParam;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.reciprocal.agingservice.AgingApiValidateParam;
import kd.fi.gl.reciprocal.agingservice.AgingQueryParam;
import kd.fi.gl.reciprocal.agingservice.util.AgingApiUtil;

public class AgingValidateUtil {

    /**
     * 账龄外部api校验。
     */
    public static AgingQueryParam validateApiAgingParam(AgingApiValidateParam validateParam) {
        // Fields are set on agingQueryParam as each check passes. The object is returned only
        // after every check succeeds; a failure throws and the partly filled object is dropped.
        AgingQueryParam agingQueryParam = new AgingQueryParam();

        // 核算组织
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id",
                new QFilter[]{new QFilter("number", "=", validateParam.getOrgNumber())});
        // An org number with no matching bos_org row fails here, before the permission check runs.
        if (orgDyn == null) {
            throw new GLException(GLErrorCode.common,
                    ResManager.loadKDString("“核算组织”为空。", "AgingApiQueryParam_0", "fi-gl-webapi", new Object[0]));
        }
        long orgId = orgDyn.getLong("id");
        agingQueryParam.setOrgId(orgId);
        // 权限
        HasPermOrgResult permOrgResult = InterfacePermissionService.getAllPermOrgs(PermissionType.API);
        String permName = InterfacePermissionService.getPermName(PermissionType.API);
        String errorMsg = AcctUtil.checkPermByOrgId(validateParam.getOrgNumber(), permName, orgId, permOrgResult);
        if (StringUtils.isNotBlank(errorMsg)) {
            throw new GLException(GLErrorCode.common, errorMsg);
        }

        // 账簿类型
        DynamicObject bookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter[]{new QFilter("number", "=", validateParam.getBookTypeNumber())});
        if (bookTypeDyn == null) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("“账簿类型编码”不存在。", "AgingApiQueryParam_18", "fi-gl-webapi", new Object[0]));
        }
        long bookTypeId = bookTypeDyn.getLong("id");
        agingQueryParam.setBookTypeId(bookTypeId);

        // 账簿
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (bookInfo == null) {
            throw new GLException(GLErrorCode.common,
                    ResManager.loadKDString("“账簿”为空。", "AgingApiQueryParam_1", "fi-gl-webapi", new Object[0]));
        }
        if (!bookInfo.isIsbizunit()) {
            throw new GLException(GLErrorCode.common,
                    ResManager.loadKDString("不能为“虚体组织”。", "AgingApiQueryParam_8", "fi-gl-webapi", new Object[0]));
        }
        // The book's period type is stored on the query and is also used to find the period that
        // contains the booked date.
        agingQueryParam.setPeriodType(bookInfo.getPeriodTypeId());

        // 记账日期
        Date bookedDate = validateParam.getBookedDate();
        if (bookedDate == null) {
            throw new GLException(GLErrorCode.common,
                    ResManager.loadKDString("“记账日期”不能为空。", "AgingApiQueryParam_4", "fi-gl-webapi", new Object[0]));
        }
        // This period is needed only to look up which accounts are valid for the booked date.
        DynamicObject periodDyn = PeriodUtil.getPeriodByDate(bookedDate, bookInfo.getPeriodTypeId());
        if (periodDyn == null) {
            throw new GLException(GLErrorCode.common,
                    ResManager.loadKDString("记账日期对应的期间不存在。", "AgingApiQueryParam_11", "fi-gl-webapi", new Object[0]));
        }

        // 会计科目
        long accountTableId = bookInfo.getAccountTableId();
        agingQueryParam.setAccountTableId(accountTableId);
        long accountMasterId = 0L;
        String acctNumber = validateParam.getAccountNumber();
        // Keys are account master ids, and each value holds the dimension type numbers of that
        // account.
        Map<Long, Set<String>> acctIdAndTypeNumberMap = AgingApiUtil.getAcctIdAndTypeNumberMap(periodDyn, orgId, accountTableId, acctNumber);

        // Only the last key seen is kept. If the map is empty, accountMasterId stays 0.
        for (Map.Entry<Long, Set<String>> entry : acctIdAndTypeNumberMap.entrySet()) {
            accountMasterId = entry.getKey();
        }
        // A blank account number is accepted and leaves the id at 0. A non-blank number that
        // matches no account is rejected.
        if (StringUtils.isNotBlank(acctNumber) && accountMasterId == 0) {
            throw new GLException(GLErrorCode.common,
                    ResManager.loadKDString("科目编码有误或组织对该科目编码没有权限。", "AgingApiQueryParam_2", "fi-gl-webapi", new Object[0]));
        }

        agingQueryParam.setAccountMasterId(accountMasterId);

        /** 判断是否多币种*/
        if (validateParam.isMultiCurrency()) {
            /** 如果是多币种*/
            List<Long> currencyIds = new ArrayList<>(8);
            List<String> currencyNumbers = validateParam.getCurrencyNumbers();
            // A null code list is rejected, but an empty list is accepted.
            if (currencyNumbers == null) {
                throw new GLException(GLErrorCode.common, ResManager.loadKDString("请输入“币种”。", "AgingApiQueryParam_17", "fi-gl-webapi", new Object[0]));
            }
            if (!currencyNumbers.isEmpty()) {
                Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache("bd_currency", new QFilter[]{new QFilter("number", "in", validateParam.getCurrencyNumbers())});
                // Fails only when none of the codes match. When some codes match, only the
                // matching currencies contribute ids. For example, two codes of which one exists
                // give a single id.
                if (currencyMap.isEmpty()) {
                    throw new GLException(GLErrorCode.common, ResManager.loadKDString("相关“币种编码”不存在。", "AgingApiQueryParam_16", "fi-gl-webapi", new Object[0]));
                }
                for (Map.Entry<Object, DynamicObject> entry : currencyMap.entrySet()) {
                    currencyIds.add(entry.getValue().getLong("id"));
                }
            }
            // With no codes given, the query uses the single id 0. For example, currencyNumbers []
            // becomes currencyIds [0].
            if (currencyIds.isEmpty()) {
                currencyIds.add(0L);
            }
            agingQueryParam.setCurrencyIds(currencyIds);
        } else {
            /** 不是多币种*/
            long currencyId = 0;
            String currencyNumber = validateParam.getCurrencyNumber();
            // The code "basecurrency", in any letter case, keeps id 0 without a lookup. Any other
            // code must exist in bd_currency.
            if (!"basecurrency".equalsIgnoreCase(currencyNumber)) {
                // 币种
                DynamicObject currencyDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter[]{new QFilter("number", "=", validateParam.getCurrencyNumber())});
                if (currencyDyn == null) {
                    throw new GLException(GLErrorCode.common,
                            ResManager.loadKDString("币种“编码”不存在。", "AgingApiQueryParam_3", "fi-gl-webapi", new Object[0]));
                }
                currencyId = currencyDyn.getLong("id");
            }
            // For a single currency, the id is stored both as a one-element list and as
            // currencyId, so code reading either field sees the same value.
            List<Long> currencyIds = new ArrayList<>(8);
            currencyIds.add(currencyId);
            agingQueryParam.setCurrencyIds(currencyIds);
            agingQueryParam.setCurrencyId(currencyId);
        }
        // 往来核算维度
        /**
         *  key=asstTypeNumber,value=list(asstNumber)
         */
        Map<String, List<String>> assgrp = validateParam.getAssgrp();

        /**
         * 校验往来核算维度编码 是否存在
         */
        List<String> noExistNumbers = new ArrayList<>(8);
        // Every requested dimension type must be one of the account's types. For example, if the
        // account has {A, B} and the request has {A, C}, the error lists [C].
        for (String asstTypeNumber : assgrp.keySet()) {
            if (!acctIdAndTypeNumberMap.get(accountMasterId).contains(asstTypeNumber)) {
                noExistNumbers.add(asstTypeNumber);
            }
        }
        if (!noExistNumbers.isEmpty()) {
            throw new GLException(GLErrorCode.common, String.format(ResManager.loadKDString("“%1$s”不是往来核算维度编码或不是该科目核算维度编码。",
                    "AgingApiQueryParam_15", "fi-gl-webapi", new Object[0]), noExistNumbers.toString()));
        }

        // 往来核算维度编号转id
        Map<String, Map<String, ?>> felxAssgrpMap = AsstUtil.assgrpNumberToID(assgrp);
        // key=asstTypeNumber,value=Map(asstNumber,asstId)
        Map<String, Map<String, Long>> assgrpIdMap = (Map<String, Map<String, Long>>) felxAssgrpMap.get("assgrpIdMap");

        Set<String> flexSet = assgrpIdMap.keySet();
        // A type number that could not be resolved is absent from the id map, so a size mismatch
        // rejects the request. For example, two types requested and one resolved throws.
        if (assgrp.size() != flexSet.size()) {
            throw new GLException(GLErrorCode.common,
                    ResManager.loadKDString("核算维度编码有误。", "AgingApiQueryParam_7", "fi-gl-webapi", new Object[0]));
        }

        Map<String, Set<Long>> assgrpMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, Long>> entry : assgrpIdMap.entrySet()) {
            Set<Long> assgrpValues = new HashSet<>(8);
            Map<String, Long> value = entry.getValue();
            for (Map.Entry<String, Long> valueEntry : value.entrySet()) {
                // Values with an empty code are skipped, so a type can end up mapped to an empty
                // id set.
                if (StringUtils.isNotEmpty(valueEntry.getKey())) {
                    assgrpValues.add(valueEntry.getValue());
                }
            }
            assgrpMap.put(entry.getKey(), assgrpValues);
        }
        agingQueryParam.setAssgrp(assgrpMap);
        agingQueryParam.setBookedDate(bookedDate);

        // 截至日期
        Date expireDate = validateParam.getExpireDate();
        if (expireDate == null) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("截止日期不能为空。", "AgingApiQueryParam_5", "fi-gl-webapi", new Object[0]));
        }
        agingQueryParam.setExpireDate(expireDate);

        boolean exists;
        /** 是否是分段账齡*/
        if (validateParam.isSeg()) {
            List<Integer> unDueRange = validateParam.getUnDueRange();
            List<Integer> overDueRange = validateParam.getOverDueRange();
            // Segmented aging needs at least one of the two ranges. The other range may be null or
            // empty.
            if (CollectionUtils.isEmpty(unDueRange) && CollectionUtils.isEmpty(overDueRange)) {
                throw new GLException(GLErrorCode.common,
                        ResManager.loadKDString("“未到期账龄段”和“到期账龄段”不能同时为空。",
                                "AgingApiQueryParam_14", "fi-gl-webapi", new Object[0]));
            }
            // Each range is checked on its own, and a null range passes.
            validateRange(unDueRange);
            validateRange(overDueRange);
            agingQueryParam.setUnDueRange(unDueRange);
            agingQueryParam.setOverDueRange(overDueRange);
            agingQueryParam.setSeg(true);
        } else {
            // Without segments, only the sign of the from and to day bounds is checked.
            int agingDayFrom = validateParam.getAgingDayFrom();
            int agingDayTo = validateParam.getAgingDayTo();
            if (agingDayTo < 0 || agingDayFrom < 0) {
                throw new GLException(GLErrorCode.common, ResManager.loadKDString("“账龄段”数字不能小于0。", "AgingApiQueryParam_10", "fi-gl-webapi", new Object[0]));
            }
            agingQueryParam.setAgingDayFrom(agingDayFrom);
            agingQueryParam.setAgingDayTo(agingDayTo);
        }
        // 账龄规则只能为-1或1
        Integer caculateRule = validateParam.getCaculateRule();
        // The null test comes first so that the later comparisons never unbox null.
        if (caculateRule == null || (caculateRule != -1 && caculateRule != 1)) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("“账龄规则”有误。", "AgingApiQueryParam_6", "fi-gl-webapi", new Object[0]));
        }

        agingQueryParam.setCaculateRule(caculateRule);
        agingQueryParam.setShowByAmount(validateParam.isShowByAmount());
        agingQueryParam.setShowAssgrpDetail(validateParam.isShowAssgrpDetail());
        // 科目是否结束往来初始化
        exists = AgingApiUtil.isEndInit(orgId, bookTypeId, accountMasterId);
        if (!exists) {
            throw new GLException(GLErrorCode.common, ResManager.loadKDString("科目未结束往来初始化。", "AgingApiQueryParam_9", "fi-gl-webapi", new Object[0]));
        }
        return agingQueryParam;
    }

    /**
     * 合法性校验
     */
    private static void validateRange(List<Integer> dueRange) {
        // Null lists are skipped. The loop compares each element with the next one, so a list with
        // fewer than two elements never enters the loop. Only the first element is tested for
        // being negative, because the ordering check then keeps every later element at least as
        // large.
        if (dueRange != null) {
            for (int i = 0; i < dueRange.size() - 1; i++) {
                if (i == 0) {
                    Integer undue = dueRange.get(i);
                    if (undue < 0) {
                        throw new GLException(GLErrorCode.common,
                                ResManager.loadKDString("“账龄段”数字不能小于0。", "AgingApiQueryParam_12", "fi-gl-webapi", new Object[0]));
                    }
                }
                // A drop between neighbours fails. For example, [30, 60, 90] passes, while [30,
                // 20] throws at i = 0.
                if (dueRange.get(i) > dueRange.get(i + 1)) {
                    throw new GLException(GLErrorCode.common,
                            ResManager.loadKDString("账龄段数字只能从小到大，且不相等。", "AgingApiQueryParam_13", "fi-gl-webapi", new Object[0]));
                }
            }
        }
    }


    /**
     * Copies a plain aging request: it takes the single currency code and the from/to day bounds,
     * but no segment ranges or currency list. The seg and multi-currency flags are not set here.
     */
    public static AgingApiValidateParam apiParamToValidateParam(AgingApiQueryParam queryParam) {
        AgingApiValidateParam validateParam = new AgingApiValidateParam();

        validateParam.setOrgNumber(queryParam.getOrgNumber());
        validateParam.setBookTypeNumber(queryParam.getBookTypeNumber());
        validateParam.setAccountNumber(queryParam.getAccountNumber());
        validateParam.setCurrencyNumber(queryParam.getCurrencyNumber());
        validateParam.setAssgrp(queryParam.getAssgrp());
        validateParam.setBookedDate(queryParam.getBookedDate());
        validateParam.setExpireDate(queryParam.getExpireDate());

        validateParam.setAgingDayFrom(queryParam.getAgingDayFrom());
        validateParam.setAgingDayTo(queryParam.getAgingDayTo());

        validateParam.setCaculateRule(queryParam.getCaculateRule());

        validateParam.setShowByAmount(queryParam.isShowByAmount());
        validateParam.setShowAssgrpDetail(queryParam.isShowAssgrpDetail());

        return validateParam;
    }

    /**
     * Copies a segmented request: it takes the undue and overdue ranges instead of day bounds,
     * with a single currency code. The seg flag is not set here.
     */
    public static AgingApiValidateParam segApiParamToValidateParam(SegAgingApiQueryParam queryParam) {
        AgingApiValidateParam validateParam = new AgingApiValidateParam();

        validateParam.setOrgNumber(queryParam.getOrgNumber());
        validateParam.setBookTypeNumber(queryParam.getBookTypeNumber());
        validateParam.setAccountNumber(queryParam.getAccountNumber());
        validateParam.setCurrencyNumber(queryParam.getCurrencyNumber());
        validateParam.setAssgrp(queryParam.getAssgrp());
        validateParam.setBookedDate(queryParam.getBookedDate());
        validateParam.setExpireDate(queryParam.getExpireDate());

        validateParam.setUnDueRange(queryParam.getUnDueRange());
        validateParam.setOverDueRange(queryParam.getOverDueRange());

        validateParam.setCaculateRule(queryParam.getCaculateRule());

        validateParam.setShowByAmount(queryParam.isShowByAmount());
        validateParam.setShowAssgrpDetail(queryParam.isShowAssgrpDetail());

        return validateParam;
    }

    /**
     * Copies a multi-currency request: it takes the list of currency codes instead of a single
     * code, plus the segment ranges. Neither the multi-currency flag nor the seg flag is set here.
     */
    public static AgingApiValidateParam multiCurrencyParamToValidateParam(MultiCurrencyAgingApiParam queryParam) {
        AgingApiValidateParam validateParam = new AgingApiValidateParam();

        validateParam.setOrgNumber(queryParam.getOrgNumber());
        validateParam.setBookTypeNumber(queryParam.getBookTypeNumber());
        validateParam.setAccountNumber(queryParam.getAccountNumber());
        validateParam.setCurrencyNumbers(queryParam.getCurrencyNumbers());
        validateParam.setAssgrp(queryParam.getAssgrp());
        validateParam.setBookedDate(queryParam.getBookedDate());
        validateParam.setExpireDate(queryParam.getExpireDate());

        validateParam.setUnDueRange(queryParam.getUnDueRange());
        validateParam.setOverDueRange(queryParam.getOverDueRange());

        validateParam.setCaculateRule(queryParam.getCaculateRule());

        validateParam.setShowByAmount(queryParam.isShowByAmount());
        validateParam.setShowAssgrpDetail(queryParam.isShowAssgrpDetail());

        return validateParam;
    }
}
