/*
 * Adapts an IVoucherModel, a voucher whose rows are addressed by index, to IMCVoucherModel. Row
 * and header getters and setValue pass straight through; the multi-currency methods turn a
 * MulLocalConfig into field names or into lookups on org, book type and source type, then read or
 * write those fields on the model. Nothing is kept between calls, so each MC answer reflects the
 * model's current values. The precision lookup combines several of these answers for one row.
 */
package kd.fi.gl.business.vo.voucher.mc;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.service.voucher.option.helper.VoucherArgConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.business.vo.voucher.IVoucherModel;
import kd.fi.gl.util.ContextUtil;

public class MCVoucherModel implements IMCVoucherModel {

    private final IVoucherModel voucherModel;

    public MCVoucherModel(IVoucherModel voucherModel) {
        this.voucherModel = voucherModel;
    }

    @Override
    public long getId() {
        return voucherModel.getId();
    }

    @Override
    public long getOrgId() {
        return voucherModel.getOrgId();
    }

    @Override
    public long getBookTypeId() {
        return voucherModel.getBookTypeId();
    }

    @Override
    public Date getBookedDate() {
        return voucherModel.getBookedDate();
    }

    @Override
    public Date getBizDate() {
        return voucherModel.getBizDate();
    }

    @Override
    public void setBizDate(Date bizDate) {
        voucherModel.setBizDate(bizDate);
    }

    @Override
    public long getLocalCurId() {
        return voucherModel.getLocalCurId();
    }

    @Override
    public String getSourceType() {
        return voucherModel.getSourceType();
    }

    @Override
    public long getCurrencyId(int rowIndex) {
        return voucherModel.getCurrencyId(rowIndex);
    }

    @Override
    public String getEntryDC(int rowIndex) {
        return voucherModel.getEntryDC(rowIndex);
    }

    @Override
    public Date getBizDate(int rowIndex) {
        return voucherModel.getBizDate(rowIndex);
    }

    @Override
    public Date getExRateDate(int rowIndex) {
        return voucherModel.getExRateDate(rowIndex);
    }

    @Override
    public BigDecimal getLocAmt(int rowIndex) {
        return voucherModel.getLocAmt(rowIndex);
    }

    @Override
    public BigDecimal getDebitLocAmt(int rowIndex) {
        return voucherModel.getDebitLocAmt(rowIndex);
    }

    @Override
    public BigDecimal getCreditLocAmt(int rowIndex) {
        return voucherModel.getCreditLocAmt(rowIndex);
    }

    @Override
    public BigDecimal getDebitOriAmt(int rowIndex) {
        return voucherModel.getDebitOriAmt(rowIndex);
    }

    @Override
    public BigDecimal getCreditOriAmt(int rowIndex) {
        return voucherModel.getCreditOriAmt(rowIndex);
    }

    @Override
    public BigDecimal getOriAmt(int rowIndex) {
        return voucherModel.getOriAmt(rowIndex);
    }

    @Override
    public DynamicObject getDynamicObject(String key) {
        return voucherModel.getDynamicObject(key);
    }

    @Override
    public Object getEntryValue(String key, int rowIndex) {
        return voucherModel.getEntryValue(key, rowIndex);
    }

    @Override
    public BigDecimal getEntryBigDecimalValue(String key, int rowIndex) {
        return voucherModel.getEntryBigDecimalValue(key, rowIndex);
    }

    @Override
    public Object getValue(String key) {
        return voucherModel.getValue(key);
    }

    @Override
    public void setValue(String key, Object value) {
        voucherModel.setValue(key, value);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        voucherModel.setValue(key, value, rowIndex);
    }

    @Override
    public boolean isUsingLocalCalcMulLocal(MulLocalConfig config) {
        // Asked again on every call, including once per row by getMCOriCurId and getMCOriAmt.
        return config.isUsingLocalCalcMulLocal(getOrgId(), getBookTypeId(), getSourceType());
    }

    @Override
    public Date getMCExRateDate(MulLocalConfig config) {
        // Header-level date: the ratebybizdate argument for this org and the current user picks
        // the business date, else the booked date; row business dates are not consulted here.
        if (VoucherArgConfigServiceHelper.getArgValue(getOrgId(), ContextUtil.getUserId(), ArgKey.ratebybizdate)) {
            return getBizDate();
        }
        return getBookedDate();
    }

    @Override
    public Long getMCLocalCurId(MulLocalConfig config) {
        DynamicObject currency = getDynamicObject(config.getCurrencyField());
        // An empty currency field gives 0, the same value setMCLocalCurId uses to clear the field.
        return currency == null ? 0L : currency.getLong("id");
    }

    @Override
    public void setMCLocalCurId(MulLocalConfig config, long curId) {
        // Zero means clear: both the "_id" companion value and the object field are reset, so a
        // later getMCLocalCurId returns 0.
        if (curId == 0L) {
            setValue(config.getCurrencyField() + "_id", 0L);
            setValue(config.getCurrencyField(), null);
        } else {
            setValue(config.getCurrencyField(), curId);
        }
    }

    @Override
    public int getMCLocalCurAmtPrecision(MulLocalConfig config) {
        DynamicObject currency = getDynamicObject(config.getCurrencyField());
        // Same null rule as getMCLocalCurId: no currency object means precision 0.
        return currency == null ? 0 : currency.getInt("amtprecision");
    }

    @Override
    public Long getMCExRateTableId(MulLocalConfig config) {
        return config.getExRateTableId(getOrgId(), getBookTypeId());
    }

    @Override
    public Long getMCOriCurId(MulLocalConfig config, int rowIndex) {
        // Under local calc every row reports the voucher's local currency; otherwise the currency
        // of the row at rowIndex.
        if (isUsingLocalCalcMulLocal(config)) {
            return getLocalCurId();
        }
        return getCurrencyId(rowIndex);
    }

    @Override
    public BigDecimal getMCOriAmt(MulLocalConfig config, int rowIndex) {
        if (isUsingLocalCalcMulLocal(config)) {
            // Pairs with getMCOriCurId: local amount under local calc, original amount otherwise,
            // both for the same row.
            return getLocAmt(rowIndex);
        }
        return getOriAmt(rowIndex);
    }

    @Override
    public BigDecimal getMCExRate(MulLocalConfig config, int rowIndex) {
        return getEntryBigDecimalValue(config.getExRateField(), rowIndex);
    }

    @Override
    public int getMCExRatePrecision(MulLocalConfig config, int rowIndex) {
        // The row's rate precision comes from its MC source currency, the config's local currency,
        // the config's rate table and the row date from getExRateDate, not getMCExRateDate; e.g.
        // with local calc on, the source currency passed equals the voucher's local currency.
        return RateServiceHelper.getRatePrecision(getMCOriCurId(config, rowIndex), getMCLocalCurId(config),
                getMCExRateTableId(config), getExRateDate(rowIndex));
    }

    @Override
    public RateType getMCExRateType(MulLocalConfig config, int rowIndex) {
        // The row's rate type is read as a String and mapped back through RateType.getRateType,
        // the reverse of the value stored by MCVoucherEntry.setMCExRateType.
        return RateType.getRateType((String) this.getEntryValue(config.getExRateTypeField(), rowIndex));
    }

    @Override
    public BigDecimal getMCDebitAmount(MulLocalConfig config, int rowIndex) {
        return getEntryBigDecimalValue(config.getDebitField(), rowIndex);
    }

    @Override
    public void setMCDebitAmount(MulLocalConfig config, BigDecimal amount, int rowIndex) {
        // Debit and credit amounts use fixed config fields, unlike MCVoucherEntry's local amount,
        // which picks its field by direction.
        setValue(config.getDebitField(), amount, rowIndex);
    }

    @Override
    public BigDecimal getMCCreditAmount(MulLocalConfig config, int rowIndex) {
        return getEntryBigDecimalValue(config.getCreditField(), rowIndex);
    }

    @Override
    public void setMCCreditAmount(MulLocalConfig config, BigDecimal amount, int rowIndex) {
        setValue(config.getCreditField(), amount, rowIndex);
    }
}
