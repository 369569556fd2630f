/*
 * Validates descriptive dimensions on a voucher entry: that the required ones are filled in, and
 * that no base-data value is disabled. The non-leaf check used for accounting dimensions is not
 * run here. The flex-field-to-FlexProperty map is built once through DescFlexUtils rather than
 * FlexUtils. The entry-level overloads pull the "value" JSON from the dimension object and
 * delegate to the string overloads. singleValidate reaches the cache and the disabled check only
 * through the protected methods getFlexPropertyCache and isDisabled, so a subclass can change
 * either one.
 */
package kd.fi.gl.validate.flex;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.fi.bd.util.DescFlexUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.interfaces.service.assgrp.IAssistValueCheckService;
import kd.fi.gl.param.AssistCheckOption;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.validate.DescFlexesWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;

/**
 * 说明性维度值校验 <br/>
 * 基础资料被禁用、被删除
 *
 **/
public class DescFlexValueValidateService {

    // 核算维度缓存
    private Map<String, FlexProperty> flexPropertyCache;
    // 基础资料服务
    private final IAssistValueCheckService assistValueCheckService = GLServiceFactory.getService(IAssistValueCheckService.class);

    /**
     * Fills the cache at construction so every later lookup through getFlexPropertyCache finds a
     * map.
     */
    public DescFlexValueValidateService() {
        init();
    }

    private void init() {
        if(flexPropertyCache == null) {
            Map<String, Long> allFlexFieldIdMap = DescFlexUtils.getAllFlexFieldIdMap();
            // Builds the cache from the descriptive-dimension fields, so the keys found in a
            // descassgrp JSON can be resolved.
            flexPropertyCache = DescFlexUtils.batchGetFlexProperty(allFlexFieldIdMap.keySet().toArray(new String[0]));
        }
    }

    /**
     * 校验说明性维度必录项
     * @param entryDyn 分录动态实体
     * @return 错误提示标题
     */
    public Optional<String> validateMustInput(DescFlexesWrapper descFlexes, VchEntryWrapper entryDyn) {
        // With no required descriptive dimensions, the entry passes even when it has no descassgrp
        // object.
        if(descFlexes.getRequiredFlexs().isEmpty()) {
            return Optional.empty();
        }
        DynamicObject flexValueDyn = entryDyn.getDynamicObject("descassgrp");
        // Required dimensions with no descassgrp object produce the general "not entered" title.
        if (flexValueDyn == null) {
            return Optional.of(ResManager.loadKDString("未录说明性维度",
                    "DescFlexValueValidateService_0",
                    GLApp.instance.oppluginModule()));
        }
        String valueJson = flexValueDyn.getString("value");
        return validateMustInput(descFlexes, valueJson);
    }

    /**
     * 校验说明性维度维度必录项
     * @param descFlexes 说明性维度包装
     * @param valueJson 说明性维度json
     * @return 错误提示标题
     */
    public Optional<String> validateMustInput(DescFlexesWrapper descFlexes, String valueJson) {
        if(descFlexes.getRequiredFlexs().isEmpty()) {
            return Optional.empty();
        }
        if (StringUtils.isBlank(valueJson)) {
            return Optional.of(ResManager.loadKDString("未录说明性维度",
                    "DescFlexValueValidateService_0",
                    GLApp.instance.oppluginModule()));
        }
        // Parsing into a plain Map keeps the raw JSON types, which the zero test below depends on.
        Map<String, Object> map = SerializationUtils.fromJsonString(valueJson, Map.class);
        // Each required key maps to a display name, and the first missing one found in iteration
        // order is named in the message.
        for (Map.Entry<String, String> requiredFlex : descFlexes.getRequiredFlexs().entrySet()) {
            Object value = map.get(requiredFlex.getKey());
            // A missing value is an absent key, or a non-String value that prints as "0", such as
            // a numeric id of 0; a String "0" passes.
            if(value == null || (!(value instanceof String) && "0".equals(String.valueOf(value)))) {
                // 说明性维度错误
                return Optional.of(String.format(ResManager.loadKDString("未录具体说明性维度：%s。",
                        "DescFlexValueValidateService_1",
                        GLApp.instance.oppluginModule()),
                        requiredFlex.getValue()));
            }
        }
        return Optional.empty();
    }

    /**
     * 分录说明性维度字段值校验是否可用 <br/>
     * 如果禁用了、被删除了 那么视为不可用、不允许保存 <br/>
     * @param entryDyn 分录动态实体
     * @param orgId 核算主体
     * @return 错误提示内容
     */
    public Optional<String> validateAvailable(DescFlexesWrapper descFlexes, VchEntryWrapper entryDyn, String assgrp, Long orgId) {
        // The property name is supplied by the caller. There is nothing to check when no
        // descriptive flex fields are configured or the object is absent.
        if(descFlexes.getFlexFieldList().isEmpty()
                || entryDyn.getDynamicObject(assgrp) == null) {
            return Optional.empty();
        }
        return validateAvailable(descFlexes, entryDyn.getDynamicObject(assgrp).getString("value"), orgId);
    }

    /**
     * 分录说明性维度字段值校验是否可用 <br/>
     * 如果禁用了、被删除了 那么视为不可用、不允许保存 <br/>
     * @param descFlexes 说明性维度包装
     * @param valueJson 说明性维度json值
     * @param orgId 核算主体ID
     * @return 错误提示内容
     */
    public Optional<String> validateAvailable(DescFlexesWrapper descFlexes, String valueJson, Long orgId) {
        // A blank JSON string or an empty field list ends the check with no error.
        if(descFlexes.getFlexFieldList().isEmpty()
                || StringUtils.isBlank(valueJson)) {
            return Optional.empty();
        }
        FlexValueJson flexValueJson = new FlexValueJson(valueJson);
        Map<String, Object> valueMap = flexValueJson.getValueMap();
        for (Map.Entry<String, Object> valueMapEntry : valueMap.entrySet()) {
            // No wrapper is passed on, because this check depends only on the field key, the value
            // and the org.
            Optional<String> error = singleValidate(valueMapEntry.getKey(), valueMapEntry.getValue(), orgId);
            if (error.isPresent()) {
                return error;
            }
        }
        return Optional.empty();
    }

    /**
     * 说明性维度单个字段的校验
     * @param flexField 说明性维度字段key
     * @param value 字段值
     * @param orgId 核算主体ID
     * @return 错误提示内容
     */
    private Optional<String> singleValidate(String flexField, Object value, Long orgId) {
        FlexProperty flexProperty = getFlexPropertyCache().get(flexField);
        // Non-Long values and unknown keys are accepted without any lookup.
        if (value instanceof Long && flexProperty != null) {
            // 校验是否已禁用
            boolean disabled = isDisabled(flexProperty, value, orgId);
            if (disabled) {
                // The message has two placeholders, and both %1$s and %2$s are filled with the
                // property name.
                return Optional.of(ResManager.loadKDString("%1$s：说明性维度“%2$s”的值已经被禁用。", "OrgFlexValueAvailableValidator_5", GLApp.instance.oppluginModule(), new Object[]{flexProperty.getName(), flexProperty.getName()}));
            } else {
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * The cast to Long relies on singleValidate having already checked the value with instanceof
     * Long.
     */
    protected boolean isDisabled(FlexProperty flexProperty, Object value, Long orgId) {
        AssistCheckOption assistCheckOption = new AssistCheckOption();
        // The org id filters the disabled check to that accounting organization.
        assistCheckOption.setFilterOrgId(orgId);
        return assistValueCheckService.isDisabled(flexProperty, (Long)value, assistCheckOption);
    }

    protected Map<String, FlexProperty> getFlexPropertyCache() {
        return this.flexPropertyCache;
    }
}
