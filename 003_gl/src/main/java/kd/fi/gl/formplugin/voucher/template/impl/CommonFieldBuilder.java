/*
 * Copies description, price, quantity and direction from the entry, using a fixed default wherever
 * the entry value is null.
 */
package kd.fi.gl.formplugin.voucher.template.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.formplugin.voucher.template.IRowBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;

/**
 * 常规字段Builder
 */
public class CommonFieldBuilder implements IRowBuilder {
    /**
     * Defaults are an empty description, zero price and quantity, and direction "-1". The map is
     * shared and only filled in the static block.
     */
    private static final Map<String, Object> FIELDS = new HashMap<>(4);

    static {
        FIELDS.put("edescription", "");
        FIELDS.put("price", BigDecimal.ZERO);
        FIELDS.put("quantity", BigDecimal.ZERO);
        FIELDS.put("entrydc", "-1");
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry) {
        // The null check matters because Collectors.toMap throws on null values; the default keeps
        // each of the four fields written.
        return FIELDS.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey,
                        x -> entry.get(x.getKey()) == null ? x.getValue() : entry.get(x.getKey())));
    }

}
