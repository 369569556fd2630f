/*
 * Base wrapper for master data that carries accounting dimensions. Required and detail dimensions
 * are collected through the add methods and read back through the getters. flexFieldList is left
 * for subclasses to assign, so getFlexFieldList returns null until one does.
 */
package kd.fi.gl.voucher.validate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.wrap.DynWrapper;

/**
 * 带核算维度的基础资料（科目、现金流量项目、核算项目组合）包装：必录维度、明细维度及全部维度字段
 */
public abstract class ItemWrapper extends DynWrapper {

    /** 必录维度：维度字段 ~ 维度名称 */
    protected final Map<String, String> requiredFlexs = new HashMap<>();

    /** 明细维度：维度字段 ~ 维度名称 */
    protected final Map<String, String> detailFlexs = new HashMap<>();

    /** 启用的全部维度字段，按分录顺序 */
    protected List<String> flexFieldList;

    protected ItemWrapper(DynamicObject dyn) {
        super(dyn);
    }

    public Map<String, String> getRequiredFlexs() {
        return requiredFlexs;
    }

    public void addRequiredFlex(String flexField, String flexName) {
        // Adding the same field again replaces its name, because each map keeps one entry per
        // dimension field.
        this.requiredFlexs.put(flexField, flexName);
    }

    public Map<String, String> getDetailFlexs() {
        return detailFlexs;
    }

    public void addDetailFlex(String flexField, String flexName) {
        this.detailFlexs.put(flexField, flexName);
    }

    public List<String> getFlexFieldList() {
        return flexFieldList;
    }
}
