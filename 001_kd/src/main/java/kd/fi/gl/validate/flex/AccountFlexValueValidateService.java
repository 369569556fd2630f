/*
 * Checks the accounting-dimension values on a voucher entry against an account's settings and
 * returns the first problem as a localized message, or an empty Optional when nothing is wrong.
 * The constructor loads a map from flex field key to FlexProperty once, and the per-field check
 * uses it to decide which values go to the assist-value service. The entry-level overloads read
 * the "value" JSON string from the entry's dimension object and delegate to the string overloads,
 * which hold the actual rules. validateMustInput checks that required dimensions are filled in,
 * and validateAvailable checks that each value is not disabled and, for dimensions marked as
 * detail, is not a non-leaf item.
 */
package kd.fi.gl.validate.flex;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.fi.bd.util.FlexUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.interfaces.service.assgrp.IAssistValueCheckService;
import kd.fi.gl.param.AssistCheckOption;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;

/**
 * 科目核算维度值校验 <br/>
 * 基础资料被禁用、被删除、非明细
 *
 **/
public class AccountFlexValueValidateService {

    // 核算维度缓存
    private Map<String, FlexProperty> flexPropertyCache;
    // 基础资料服务
    private final IAssistValueCheckService assistValueCheckService = GLServiceFactory.getService(IAssistValueCheckService.class);

    /**
     * The cache is built here so it is ready before any validate call; singleValidate reads
     * flexPropertyCache without a null check.
     */
    public AccountFlexValueValidateService() {
        init();
    }

    private void init() {
        if(flexPropertyCache == null) {
            Map<String, Long> allFlexFieldIdMap = FlexUtils.getAllFlexFieldIdMap();
            // The keys of the field-id map become the lookup array, and the returned map is keyed
            // by flex field, which is how singleValidate looks up each key of the value JSON.
            flexPropertyCache = FlexUtils.batchGetFlexProperty(allFlexFieldIdMap.keySet().toArray(new String[0]));
        }
    }

    /**
     * 校验核算维度必录项
     * @param entryDyn 分录动态实体
     * @return 错误提示标题
     */
    public Optional<String> validateMustInput(AccountWrapper account, VchEntryWrapper entryDyn) {
        // An account with no required dimensions passes even when the entry has no assgrp object
        // at all.
        if(account.getRequiredFlexs().isEmpty()) {
            return Optional.empty();
        }
        DynamicObject flexValueDyn = entryDyn.getDynamicObject("assgrp");
        // When dimensions are required and there is no assgrp object, the general "not entered"
        // title is returned instead of naming a dimension.
        if (flexValueDyn == null) {
            return Optional.of(ResManager.loadKDString("未录核算维度",
                    "AccountFlexValueValidateService_0",
                    GLApp.instance.oppluginModule()));
        }
        String valueJson = flexValueDyn.getString("value");
        return validateMustInput(account, valueJson);
    }

    /**
     * 校验核算维度必录项
     * @param account 科目包装
     * @param valueJson 核算维度json
     * @return 错误提示标题
     */
    public Optional<String> validateMustInput(AccountWrapper account, String valueJson) {
        if(account.getRequiredFlexs().isEmpty()) {
            return Optional.empty();
        }
        if (StringUtils.isBlank(valueJson)) {
            return Optional.of(ResManager.loadKDString("未录核算维度",
                    "AccountFlexValueValidateService_0",
                    GLApp.instance.oppluginModule()));
        }
        // The JSON is parsed into a plain Map, so numeric ids and text values keep their JSON
        // types, and the check below depends on those types.
        Map<String, Object> map = SerializationUtils.fromJsonString(valueJson, Map.class);
        // Required dimensions map a key to a display name, and only the first missing one in
        // iteration order is reported, by that name.
        for (Map.Entry<String, String> requiredFlex : account.getRequiredFlexs().entrySet()) {
            Object value = map.get(requiredFlex.getKey());
            // A value counts as missing when it is absent, or when it is not a String and prints
            // as "0", for example a numeric id of 0; a String "0" is accepted.
            if(value == null || (!(value instanceof String) && "0".equals(String.valueOf(value)))) {
                // 核算维度错误
                return Optional.of(String.format(ResManager.loadKDString("未录具体核算维度：%s。",
                        "AccountFlexValueValidateService_1",
                        GLApp.instance.oppluginModule()),
                        requiredFlex.getValue()));
            }
        }
        return Optional.empty();
    }

    /**
     * 分录核算维度字段值校验是否可用 <br/>
     * 如果禁用了、被删除了 那么视为不可用、不允许保存 <br/>
     * 如果有些核算维度不是明细的 那么也不能保存 <br/>
     * @param entryDyn 分录动态实体
     * @param orgId 核算主体
     * @return 错误提示内容
     */
    public Optional<String> validateAvailable(AccountWrapper account, VchEntryWrapper entryDyn, String assgrp, long orgId) {
        // assgrp names the entry property to read, so one method serves any dimension-group field.
        // There is nothing to check when the account has no flex fields or the object is absent.
        if(account.getFlexFieldList().isEmpty()
            || entryDyn.getDynamicObject(assgrp) == null) {
            return Optional.empty();
        }
        return validateAvailable(account, entryDyn.getDynamicObject(assgrp).getString("value"), orgId);
    }
    /**
     * 分录核算维度字段值校验是否可用 <br/>
     * 如果禁用了、被删除了 那么视为不可用、不允许保存 <br/>
     * 如果有些核算维度不是明细的 那么也不能保存 <br/>
     * @param entryDyn 分录动态实体
     * @param orgId 核算主体
     * @return 错误提示内容
     */
    public Optional<String> validateAvailable(AccountWrapper account, DynamicObject entryDyn, long orgId) {
        // Works like the wrapper overload, but always reads the fixed "assgrp" property from a raw
        // DynamicObject.
        if(account.getFlexFieldList().isEmpty()
                || entryDyn.getDynamicObject("assgrp") == null) {
            return Optional.empty();
        }
        return validateAvailable(account, entryDyn.getDynamicObject("assgrp").getString("value"), orgId);
    }

    /**
     * 分录核算维度字段值校验是否可用 <br/>
     * 如果禁用了、被删除了 那么视为不可用、不允许保存 <br/>
     * 如果有些核算维度不是明细的 那么也不能保存 <br/>
     * @param account 科目包装
     * @param valueJson 核算维度json值
     * @param orgId 核算主体ID
     * @return 错误提示内容
     */
    public Optional<String> validateAvailable(AccountWrapper account, String valueJson, long orgId) {
        if(account.getFlexFieldList().isEmpty()
                || StringUtils.isBlank(valueJson)) {
            return Optional.empty();
        }
        // FlexValueJson turns the JSON into a key-to-value map, and the loop stops at the first
        // field that reports an error.
        FlexValueJson flexValueJson = new FlexValueJson(valueJson);
        Map<String, Object> valueMap = flexValueJson.getValueMap();
        for (Map.Entry<String, Object> valueMapEntry : valueMap.entrySet()) {
            Optional<String> error = singleValidate(valueMapEntry.getKey(), valueMapEntry.getValue(), account, orgId);
            if (error.isPresent()) {
                return error;
            }
        }
        return Optional.empty();
    }

    /**
     * 科目核算维度单个字段的校验
     * @param flexField 核算维度字段key
     * @param value 字段值
     * @param accountItemWrapper 科目包装
     * @param orgId 核算主体ID
     * @return 错误提示内容
     */
    private Optional<String> singleValidate(String flexField, Object value, AccountWrapper accountItemWrapper, long orgId) {
        FlexProperty flexProperty = flexPropertyCache.get(flexField);
        // Only Long values are treated as base-data ids. Other value types, and keys with no
        // cached FlexProperty, pass without any service call.
        if (value instanceof Long && flexProperty != null) {
            AssistCheckOption assistCheckOption = new AssistCheckOption();
            // The org id filters the service checks to the given accounting organization.
            assistCheckOption.setFilterOrgId(orgId);
            Boolean disabled = assistValueCheckService.isDisabled(flexProperty, (Long) value, assistCheckOption);
            // The disabled check runs first, and a disabled value is reported without also running
            // the non-leaf check.
            if (disabled) {
                return Optional.of(ResManager.loadKDString("科目核算维度“%s”的值已经被禁用。",
                        "AccountFlexValueValidateService_2",
                        GLApp.instance.oppluginModule(), flexProperty.getName()));
            } else if (accountItemWrapper.getDetailFlexs().containsKey(flexProperty.getFlexField())) {
                // 非明细需要进行非明细校验
                Boolean nonLeaf = assistValueCheckService.isNonLeaf(flexProperty, (Long) value, assistCheckOption);
                // The non-leaf check runs only for dimensions that the account lists in
                // getDetailFlexs, matched by the property's flex field.
                if (nonLeaf) {
                    return Optional.of(ResManager.loadKDString("科目核算维度“%s”的值为非明细项。",
                            "AccountFlexValueValidateService_3",
                            GLApp.instance.oppluginModule(), flexProperty.getName()));
                }
            }
        }
        // Reached both for skipped values and for values that pass the checks.
        return Optional.empty();
    }
}
