/*
 * Derives each entry's expiredate from its account and the voucher settings through
 * VoucherEditExpireDateHelper, passing null as the first argument.
 */
package kd.fi.gl.formplugin.voucher.template.impl;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.formplugin.voucher.VoucherEditExpireDateHelper;
import kd.fi.gl.formplugin.voucher.template.IRowBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;

/**
 * 到期日
 */
public class ExpireDateFieldBuilder implements IRowBuilder {
    @Override
    public Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry) {
        // An empty result becomes null, which the batch method drops, leaving expiredate unset.
        return Collections.singletonMap("expiredate", VoucherEditExpireDateHelper.getExpireDateByVoucherSetting(
                null, entry.getDynamicObject("account"), ctx.getVoucherEditView().getVoucherEditModel()).orElse(null));
    }
}
