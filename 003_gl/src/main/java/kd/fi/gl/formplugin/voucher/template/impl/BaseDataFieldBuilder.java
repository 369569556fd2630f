/*
 * Copies the id of the entry's account, currency, measure unit and assistant-group references into
 * fields of the same names.
 */
package kd.fi.gl.formplugin.voucher.template.impl;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.formplugin.voucher.template.IRowBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;

/**
 * 基础资料Builder
 */
public class BaseDataFieldBuilder implements IRowBuilder {
    private static final String[] FIELDS = {"account", "currency", "measureunit", "assgrp"};

    @Override
    public Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry) {
        return Arrays.stream(FIELDS)
                .collect(Collectors.toMap(x -> x, x -> {
                    Object id = entry.get(x + ".id");
                    // A missing reference gives 0L instead of null. The batch method drops nulls,
                    // so this still writes the field and clears it.
                    return id == null ? 0L : id;
                }));
    }
}
