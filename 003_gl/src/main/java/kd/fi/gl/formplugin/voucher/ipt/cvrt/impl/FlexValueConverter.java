/*
 * Converts flex-dimension values on imported voucher entries by handing each field of an entry's
 * assgrp value map to a converter chosen for that field. collect and convert walk the same map and
 * use the same converter lookup, so both phases route each field to the same converter. Converters
 * are created lazily and cached in a map that every call on this instance shares. Only fields
 * whose value source is a bank account get a converter; other fields are skipped.
 */
package kd.fi.gl.formplugin.voucher.ipt.cvrt.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.flex.FlexProperty;
import kd.bos.ext.fi.flex.FlexFilterUtil;
import kd.fi.bd.util.FlexUtils;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportEntryInfo;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportInfo;
import kd.fi.gl.formplugin.voucher.ipt.cvrt.IEntryConverter;
import kd.fi.gl.formplugin.voucher.ipt.cvrt.IFlexBaseDataConverter;
import kd.fi.gl.formplugin.voucher.ipt.cvrt.flex.FlexBankAccountConverter;

/**
 * 凭证引入核算维度转换器
 *
 */
public class FlexValueConverter implements IEntryConverter {

    /**
     * Cache keyed by flex field name, shared by collect and convert for the life of this converter
     * instance.
     */
    private final Map<String, IFlexBaseDataConverter> converterMap = new ConcurrentHashMap<>(2);

    @Override
    public void collect(VoucherImportInfo voucher, VoucherImportEntryInfo entry) {
        Map<String, Object> flexFieldValueMap = entry.getAssgrp().getFlexFieldValueMap();
        flexFieldValueMap.forEach((f, v) -> {
            IFlexBaseDataConverter converter = getConverter(f);
            if (converter != null) {
                converter.collect(voucher, entry, f, v);
            }
        });
    }

    @Override
    public void convert(VoucherImportInfo voucher, VoucherImportEntryInfo entry) {
        Map<String, Object> flexFieldValueMap = entry.getAssgrp().getFlexFieldValueMap();
        flexFieldValueMap.forEach((f, v) -> {
            IFlexBaseDataConverter converter = getConverter(f);
            if (converter != null) {
                converter.convert(voucher, entry, f, v);
            }
        });
    }

    private IFlexBaseDataConverter getConverter(String flexField) {
        if (converterMap.containsKey(flexField)) {
            return converterMap.get(flexField);
        }
        // computeIfAbsent records no mapping when the function returns null, so fields without a
        // converter are never cached and their flex property is looked up again on every call.
        return converterMap.computeIfAbsent(flexField, k -> {
            FlexProperty flexProperty = FlexUtils.getFlexProperty(k);
            if (FlexFilterUtil.isBankAccount(flexProperty.getValueSource())) {
                return new FlexBankAccountConverter();
            }
            return null;
        });
    }
}
