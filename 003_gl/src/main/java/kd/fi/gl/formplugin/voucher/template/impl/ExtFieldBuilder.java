/*
 * Carries over the extension fields that TemplateVoucherExtFieldMapper reports as shared by
 * template and voucher entries.
 */
package kd.fi.gl.formplugin.voucher.template.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.common.TemplateVoucherExtFieldMapper;
import kd.fi.gl.formplugin.voucher.template.IRowBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;

/**
 * 扩展字段 Builder
 */
public class ExtFieldBuilder implements IRowBuilder {
    /**
     * The field list is read once per instance; EntriesBuilder makes a new instance on each build.
     */
    private final String[] extFields = TemplateVoucherExtFieldMapper.getOrCreate().getSameEntryFields().toArray(new String[0]);

    @Override
    public Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry) {
        // With no extension fields, every row yields an empty map and nothing is set.
        if (extFields.length == 0) {
            return new HashMap<>(2);
        }
        Map<String, Object> result = new HashMap<>(extFields.length);
        for (String extField : extFields) {
            // A reference field is copied as its id through ".id", while other values are copied
            // as they are; nulls are skipped.
            Object value = entry.get(extField) instanceof DynamicObject ?
                    entry.getLong(extField + ".id") : entry.get(extField);
            if (value != null) {
                result.put(extField, value);
            }
        }
        return result;
    }
}
