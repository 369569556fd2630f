/*
 * Checks the dimension values attached to a main cash-flow item on a voucher entry and returns the
 * first disabled or non-leaf value as a localized message, or an empty Optional. The constructor
 * builds a flex-field-to-FlexProperty map once through FlexUtils. The entry-level overloads
 * extract the "value" JSON from a dimension object and hand it to the string overload, which
 * checks each field in turn through singleValidate and the assist-value service.
 */
package kd.fi.gl.validate.flex;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.fi.bd.util.FlexUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.interfaces.service.assgrp.IAssistValueCheckService;
import kd.fi.gl.param.AssistCheckOption;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.validate.CfMainItemWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;

/**
 * 现金流量核算维度值校验 <br/>
 * 基础资料被禁用、被删除、非明细
 *
 **/
public class CashFlowItemFlexValueValidateService {

    // 基础资料服务
    private final IAssistValueCheckService assistValueCheckService = GLServiceFactory.getService(IAssistValueCheckService.class);
    // 核算维度缓存
    private Map<String, FlexProperty> flexPropertyCache;

    /**
     * The cache is filled at construction because singleValidate uses it without a null check.
     */
    public CashFlowItemFlexValueValidateService() {
        init();
    }

    private void init() {
        if(flexPropertyCache == null) {
            Map<String, Long> allFlexFieldIdMap = FlexUtils.getAllFlexFieldIdMap();
            // The result is keyed by flex field, matching the keys found in the value JSON.
            flexPropertyCache = FlexUtils.batchGetFlexProperty(allFlexFieldIdMap.keySet().toArray(new String[0]));
        }
    }

    /**
     * 分录现金流量核算维度字段值校验是否可用 <br/>
     * 如果禁用了、被删除了 那么视为不可用、不允许保存 <br/>
     * @param entryDyn 分录动态实体
     * @param orgId 核算主体
     * @return 错误提示内容
     */
    public Optional<String> validateAvailable(CfMainItemWrapper mainItemWrapper, VchEntryWrapper entryDyn, String assgrp, long orgId) {
        // The caller passes the property name of the dimension object. Nothing is checked when the
        // item has no flex fields or the object is absent.
        if(mainItemWrapper.getFlexFieldList().isEmpty()
            || entryDyn.getDynamicObject(assgrp) == null) {
            return Optional.empty();
        }
        return validateAvailable(mainItemWrapper, entryDyn.getDynamicObject(assgrp).getString("value"), orgId);
    }

    /**
     * 分录/附录现金流量核算维度字段值校验是否可用 <br/>
     * 如果禁用了、被删除了 那么视为不可用、不允许保存 <br/>
     * @param entryDyn 分录动态实体
     * @param orgId 核算主体
     * @return 错误提示内容
     */
    public Optional<String> validateAvailable(CfMainItemWrapper mainItemWrapper, DynamicObject entryDyn, long orgId) {
        // This overload alone accepts a null wrapper, returning empty, and it always reads the
        // fixed "maincfassgrp" property.
        if(mainItemWrapper == null || mainItemWrapper.getFlexFieldList().isEmpty()
                || entryDyn.getDynamicObject("maincfassgrp") == null) {
            return Optional.empty();
        }
        return validateAvailable(mainItemWrapper, entryDyn.getDynamicObject("maincfassgrp").getString("value"), orgId);
    }

    /**
     * 主表现金流量核算维度字段值校验是否可用 <br/>
     * 如果禁用了、被删除了 那么视为不可用、不允许保存 <br/>
     * @param mainItemWrapper 主表现金流量项目包装
     * @param valueJson 核算维度json值
     * @param orgId 核算主体ID
     * @return 错误提示内容
     */
    public Optional<String> validateAvailable(CfMainItemWrapper mainItemWrapper, String valueJson, long orgId) {
        // With no flex fields configured on the item, or a blank JSON string, there is nothing to
        // check.
        if(mainItemWrapper.getFlexFieldList().isEmpty()
                || StringUtils.isBlank(valueJson)) {
            return Optional.empty();
        }
        // The values are checked in the order of the map, and the first error ends the loop.
        FlexValueJson flexValueJson = new FlexValueJson(valueJson);
        Map<String, Object> valueMap = flexValueJson.getValueMap();
        for (Map.Entry<String, Object> valueMapEntry : valueMap.entrySet()) {
            Optional<String> error = singleValidate(valueMapEntry.getKey(), valueMapEntry.getValue(), mainItemWrapper, orgId);
            if (error.isPresent()) {
                return error;
            }
        }
        return Optional.empty();
    }

    /**
     * 主表现金流量核算维度单个字段的校验
     * @param flexField 核算维度字段key
     * @param value 字段值
     * @param mainItemWrapper 主表现金流量项目包装
     * @param orgId 核算主体ID
     * @return 错误提示内容
     */
    private Optional<String> singleValidate(String flexField, Object value, CfMainItemWrapper mainItemWrapper, long orgId) {
        FlexProperty flexProperty = flexPropertyCache.get(flexField);
        // Only Long values with a known FlexProperty reach the service; everything else passes
        // silently.
        if (value instanceof Long && flexProperty != null) {
            AssistCheckOption assistCheckOption = new AssistCheckOption();
            assistCheckOption.setFilterOrgId(orgId);
            Boolean disabled = assistValueCheckService.isDisabled(flexProperty, (Long) value, assistCheckOption);
            // A disabled value is reported at once, so the detail check is skipped for it.
            if (disabled) {
                return Optional.of(ResManager.loadKDString("主表项目核算维度“%s”的值已经被禁用。",
                        "CashFlowItemFlexValueValidateService_0",
                        GLApp.instance.oppluginModule(), flexProperty.getName()));
            } else if(mainItemWrapper.getDetailFlexs().containsKey(flexProperty.getFlexField())) {
                // 非明细需要进行非明细校验
                Boolean nonLeaf = assistValueCheckService.isNonLeaf(flexProperty, (Long) value, assistCheckOption);
                // The non-leaf check applies only to the flex fields listed in the item's
                // getDetailFlexs.
                if(nonLeaf) {
                    return Optional.of(ResManager.loadKDString("主表项目核算维度“%s”的值为非明细项。",
                            "CashFlowItemFlexValueValidateService_1",
                            GLApp.instance.oppluginModule(), flexProperty.getName()));
                }
            }
        }
        // Returned for values that are skipped and for values that pass both checks.
        return Optional.empty();
    }

}
