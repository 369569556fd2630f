/*
 * Sets every entry's ebizdate to the business date from the edit view, whatever the template entry
 * holds.
 */
package kd.fi.gl.formplugin.voucher.template.impl;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.formplugin.voucher.template.IRowBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;

/**
 * 业务日期，需要设置分录的字段值
 */
public class BizDateFieldBuilder implements IRowBuilder {
    @Override
    public Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry) {
        // A null date is dropped by the batch method, leaving the field unset.
        return Collections.singletonMap("ebizdate", ctx.getVoucherEditView().getValueGetter().getBizDate());
    }
}
