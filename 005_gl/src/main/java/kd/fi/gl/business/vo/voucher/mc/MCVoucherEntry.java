/*
 * Pairs one IVoucherEntry row with its IMCVoucher header so the row can answer multi-currency
 * questions. Plain entry getters and setters delegate to the row; the MC methods either ask the
 * header for the local-calc flag, local currency, dates and org, or read and write row fields
 * whose names come from the MulLocalConfig.
 */
package kd.fi.gl.business.vo.voucher.mc;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.bd.rate.RateType;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.service.voucher.option.helper.VoucherArgConfigServiceHelper;
import kd.fi.gl.business.service.voucher.option.key.ArgKey;
import kd.fi.gl.business.vo.voucher.Amount;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.business.vo.voucher.IVoucherEntry;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.util.ContextUtil;

public class MCVoucherEntry implements IMCVoucherEntry {

    /**
     * Header wrapper consulted for the local-calc flag, local currency, dates and org id; the
     * row's own values are reached only through entry.
     */
    private final IMCVoucher voucher;
    private final IVoucherEntry entry;

    public MCVoucherEntry(IMCVoucher voucher, IVoucherEntry entry) {
        this.voucher = voucher;
        this.entry = entry;
    }

    @Override
    public long getId() {
        return entry.getId();
    }

    @Override
    public long getEntryId() {
        return entry.getEntryId();
    }

    @Override
    public int getSeq() {
        return entry.getSeq();
    }

    @Override
    public long getCurrencyId() {
        return entry.getCurrencyId();
    }

    @Override
    public String getEntryDC() {
        return entry.getEntryDC();
    }

    @Override
    public Date getBizDate() {
        return entry.getBizDate();
    }

    @Override
    public void setBizDate(Date bizDate) {
        entry.setBizDate(bizDate);
    }

    @Override
    public BigDecimal getDebitLocAmt() {
        return entry.getDebitLocAmt();
    }

    @Override
    public BigDecimal getDebitOriAmt() {
        return entry.getDebitOriAmt();
    }

    @Override
    public BigDecimal getCreditLocAmt() {
        return entry.getCreditLocAmt();
    }

    @Override
    public BigDecimal getCreditOriAmt() {
        return entry.getCreditOriAmt();
    }

    @Override
    public BigDecimal getDebit(AmountField field) {
        return entry.getDebit(field);
    }

    @Override
    public BigDecimal getCredit(AmountField field) {
        return entry.getCredit(field);
    }

    @Override
    public Amount getAmount(AmountField field) {
        return entry.getAmount(field);
    }

    @Override
    public BigDecimal getBigDecimal(String prop) {
        return entry.getBigDecimal(prop);
    }

    @Override
    public Object get(String key) {
        return entry.get(key);
    }

    @Override
    public void set(String key, Object value) {
        entry.set(key, value);
    }

    @Override
    public void setBigDecimal(String field, BigDecimal decimal) {
        entry.setBigDecimal(field, decimal);
    }

    @Override
    public IMCVoucher getVoucher() {
        return voucher;
    }

    @Override
    public Long getMCOriCurId(MulLocalConfig config) {
        // When the header says multi-currency is computed from local amounts, the source currency
        // becomes the voucher's local currency instead of the row's; e.g. a row in currency 7 on a
        // voucher whose local currency is 1 yields 1 under local calc and 7 otherwise.
        if (getVoucher().isUsingLocalCalcMulLocal(config)) {
            return getVoucher().getLocalCurId();
        }
        return getCurrencyId();
    }

    @Override
    public BigDecimal getMCOriAmt(MulLocalConfig config) {
        // Uses the same switch as getMCOriCurId, so amount and currency stay paired: local amount
        // with local currency, original amount with the row currency.
        if (getVoucher().isUsingLocalCalcMulLocal(config)) {
            return getLocAmt();
        }
        return getOriAmt();
    }

    @Override
    public Date getMCExRateDate(MulLocalConfig config) {
        // With ratebybizdate set for the org and current user, the row's business date wins only
        // when entry business dates are enabled and the row has one; otherwise the header business
        // date is used. Without the argument the header booked date is returned.
        if (VoucherArgConfigServiceHelper.getArgValue(getVoucher().getOrgId(),
                ContextUtil.getUserId(), ArgKey.ratebybizdate)) {
            Date bizDate = null;
            if (GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled()) {
                bizDate = getBizDate();
            }
            if (bizDate == null) {
                bizDate = getVoucher().getBizDate();
            }
            return bizDate;
        }
        return getVoucher().getBookedDate();
    }

    @Override
    public BigDecimal getMCExRate(MulLocalConfig config) {
        return entry.getBigDecimal(config.getExRateField());
    }

    @Override
    public BigDecimal getMCLocalAmount(MulLocalConfig config) {
        // The local amount field is chosen by the row's debit/credit direction, so the same call
        // reads a different column depending on getEntryDC.
        return entry.getBigDecimal(config.getLocalAmountField(getEntryDC()));
    }

    @Override
    public BigDecimal getMCDebitAmount(MulLocalConfig config) {
        return entry.getBigDecimal(config.getDebitField());
    }

    @Override
    public BigDecimal getMCCreditAmount(MulLocalConfig config) {
        return entry.getBigDecimal(config.getCreditField());
    }

    @Override
    public void setMCExRateType(MulLocalConfig config, RateType rateType) {
        // Stores the RateType's value rather than the enum itself, so rateType must be non-null.
        entry.set(config.getExRateTypeField(), rateType.getValue());
    }

    @Override
    public void setMCExRate(MulLocalConfig config, BigDecimal exRate) {
        entry.setBigDecimal(config.getExRateField(), exRate);
    }

    @Override
    public void setMCLocalAmount(MulLocalConfig config, BigDecimal amount) {
        // Writes the same direction-specific field that getMCLocalAmount reads for this row.
        entry.setBigDecimal(config.getLocalAmountField(getEntryDC()), amount);
    }
}
