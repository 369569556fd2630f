/*
 * Adapts a plain IVoucher to IMCVoucher: header getters and setBizDate pass straight to the
 * wrapped voucher, while the multi-currency answers come from a MulLocalConfig combined with the
 * voucher's org, book type and source type. Most of those answers go through the shared MCContext
 * keyed by the config, so one instance can serve several configs side by side. MCVoucherEntry
 * holds an IMCVoucher such as this one and asks it for header-level answers.
 */
package kd.fi.gl.business.vo.voucher.mc;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.business.service.voucher.mc.MCContext;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.service.voucher.option.helper.VoucherArgConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.business.vo.voucher.IVoucher;
import kd.fi.gl.util.ContextUtil;

public class MCVoucher implements IMCVoucher {

    private final IVoucher voucher;
    /**
     * Per-instance store used through computeIfAbsent; each value is keyed by the config plus a
     * method-name string, so answers for different configs or methods do not collide.
     */
    private final MCContext<String> context = new MCContext<>();

    public MCVoucher(IVoucher voucher) {
        this.voucher = voucher;
    }

    @Override
    public long getId() {
        return voucher.getId();
    }

    @Override
    public long getOrgId() {
        return voucher.getOrgId();
    }

    @Override
    public long getBookTypeId() {
        return voucher.getBookTypeId();
    }

    @Override
    public Date getBookedDate() {
        return voucher.getBookedDate();
    }

    @Override
    public Date getBizDate() {
        return voucher.getBizDate();
    }

    @Override
    public void setBizDate(Date bizDate) {
        voucher.setBizDate(bizDate);
    }

    @Override
    public long getLocalCurId() {
        return voucher.getLocalCurId();
    }

    @Override
    public String getSourceType() {
        return voucher.getSourceType();
    }

    @Override
    public DynamicObject getDynamicObject(String field) {
        return voucher.getDynamicObject(field);
    }

    @Override
    public boolean isUsingLocalCalcMulLocal(MulLocalConfig config) {
        return context.computeIfAbsent(config, "isUsingLocalCalcMulLocal",
                k -> config.isUsingLocalCalcMulLocal(getOrgId(), getBookTypeId(), getSourceType()));
    }

    @Override
    public Date getMCExRateDate(MulLocalConfig config) {
        // Does not go through context: the ratebybizdate argument for this org and the current
        // user is read on every call, choosing the business date when set and the booked date
        // otherwise.
        if (VoucherArgConfigServiceHelper.getArgValue(getOrgId(), ContextUtil.getUserId(), ArgKey.ratebybizdate)) {
            return getBizDate();
        }
        return getBookedDate();
    }

    @Override
    public Long getMCLocalCurId(MulLocalConfig config) {
        // Expects the config's currency field to hold a currency object, since getLong is called
        // on it without a null check; MCVoucherModel returns 0 in that case instead.
        return context.computeIfAbsent(config, "getMCLocalCurId", k -> getDynamicObject(config.getCurrencyField()).getLong("id"));
    }

    @Override
    public int getMCLocalCurAmtPrecision(MulLocalConfig config) {
        return context.computeIfAbsent(config, "getMCLocalCurAmtPrecision", k -> getDynamicObject(config.getCurrencyField()).getInt("amtprecision"));
    }

    @Override
    public Long getMCExRateTableId(MulLocalConfig config) {
        return context.computeIfAbsent(config, "getMCExRateTableId", k -> config.getExRateTableId(getOrgId(), getBookTypeId()));
    }
}
