/*
 * Copies the ids of the account table's general assistant fields, whose keys EntriesBuilder takes
 * from ComAssistTable at build time.
 */
package kd.fi.gl.formplugin.voucher.template.impl;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.formplugin.voucher.template.IRowBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;

/**
 * 通用辅助项Builder
 */
public class CommonAssistFieldBuilder implements IRowBuilder {

    private final String[] commonAssistKeys;

    public CommonAssistFieldBuilder(String[] commonAssistKeys) {
        this.commonAssistKeys = commonAssistKeys;
    }

    @Override
    public Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry) {
        return Arrays.stream(commonAssistKeys)
                .collect(Collectors.toMap(x -> x, x -> {
                    // The value is read as key plus "_id"; missing ids become 0L, so every key is
                    // written. A duplicated key would make toMap throw IllegalStateException.
                    Object id = entry.get(x + "_id");
                    return id == null ? 0L : id;
                }));
    }
}
