/*
 * Works out the original amount, local amount and exchange rate for each template entry, then
 * places them on the debit or credit side by the entry's direction. The constructor reads the rate
 * table, local currency and rate control date from the view once, so every entry in a build uses
 * the same settings. When both amounts exist, the rate is back-calculated. For the local currency,
 * one amount is copied to the other. Otherwise the missing amount comes from a looked-up rate.
 */
package kd.fi.gl.formplugin.voucher.template.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.formplugin.voucher.VoucherEditValueGetter;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.template.IRowBuilder;
import kd.fi.gl.formplugin.voucher.template.TemplateVoucherContext;

/**
 * 金额/汇率等 Builder
 */
@SuppressWarnings("unused")
public class AmountFieldBuilder implements IRowBuilder {
    private final long exchangeRateTableId;
    private final DynamicObject localCurrency;
    private final long localCurrencyId;
    private final Date exchangeRateCtrlDate;

    public AmountFieldBuilder(TemplateVoucherContext ctx) {
        VoucherEditView voucherEditView = ctx.getVoucherEditView();
        VoucherEditValueGetter valueGetter = voucherEditView.getValueGetter();
        this.exchangeRateTableId = valueGetter.getExchangeRateTableID();
        this.localCurrency = valueGetter.getLocalCurrency();
        // Requires the view to supply a local currency; its id is compared with each entry's
        // currency.
        this.localCurrencyId = this.localCurrency.getLong("id");
        this.exchangeRateCtrlDate = valueGetter.getExRateCtrlDate();
    }

    @Override
    public Map<String, Object> values(TemplateVoucherContext ctx, DynamicObject entry) {
        String dc = entry.getString("entrydc");
        // Only "1" means debit; any other value, including null, is handled as credit.
        boolean debit = "1".equalsIgnoreCase(dc);
        BigDecimal localAmount = debit ? entry.getBigDecimal("debitlocal") : entry.getBigDecimal("creditlocal");
        BigDecimal originalAmount = entry.getBigDecimal("amountfor");
        BigDecimal exchangeRate = entry.getBigDecimal("localrate");
        DynamicObject currency = entry.getDynamicObject("currency");
        // With no currency, the stored amounts and rate pass through unchanged.
        if (currency != null) {
            long currencyId = currency.getLong("id");
            // Local currency always gets rate 1, overriding the stored localrate.
            if (currencyId == this.localCurrencyId) {
                exchangeRate = BigDecimal.ONE;
            }
            // A zero amount counts as missing, the same as null.
            boolean existsLocal = localAmount != null && localAmount.signum() != 0;
            boolean existsOriginal = originalAmount != null && originalAmount.signum() != 0;
            // When both amounts exist and the currency is the local one, the amounts are kept as
            // stored and only the rate becomes 1.
            if (existsLocal && existsOriginal) {
                // 本位币与当前币别不一致
                if (this.localCurrencyId != currencyId) {
                    RateType rateType = RateServiceHelper.getRateType(currencyId, this.localCurrencyId, this.exchangeRateCtrlDate);
                    int ratePrecision = RateServiceHelper.getRatePrecision(currencyId, this.localCurrencyId,
                            this.exchangeRateTableId, this.exchangeRateCtrlDate);
                    //反算汇率
                    exchangeRate = rateType.getRateCalculator().calRate(originalAmount, localAmount, ratePrecision);
                }
            } else {
                // 本位币币别(本位币)被选中, 金额取值
                if (this.localCurrencyId == currencyId) {
                    // Local currency with one amount copies it across. For example, local 50 and
                    // original 0 gives original 50. With neither amount, both stay as they were.
                    if (existsLocal) {
                        originalAmount = localAmount;
                    } else if (existsOriginal) {
                        localAmount = originalAmount;
                    }
                } else {
                    // 计算金额和汇率
                    ExchangeRate queryRate = RateServiceHelper.getExchangeRate(currencyId, this.localCurrencyId,
                            this.exchangeRateTableId, this.exchangeRateCtrlDate);
                    // Falls back to the stored localrate when no rate is found or the found rate
                    // has no value.
                    exchangeRate = queryRate == null ? exchangeRate :
                            queryRate.getValue() == null ? exchangeRate : queryRate.getValue();
                    // 未查到汇率时，取默认的 RateType-直接汇率
                    RateType rateType = queryRate == null ? RateType.DIRECT_RATE : queryRate.getRateType();
                    // Only one amount exists here. Original is derived at the entry currency's
                    // precision, while local is derived at the local currency's precision.
                    if (existsLocal) {
                        originalAmount = rateType.getRateCalculator()
                                .calOriAmount(exchangeRate, localAmount, currency.getInt("amtprecision"));
                    } else if (existsOriginal) {
                        localAmount = rateType.getRateCalculator()
                                .calLocAmount(exchangeRate, originalAmount, this.localCurrency.getInt("amtprecision"));
                    }
                }
            }
        }
        Map<String, Object> result = new HashMap<>(8);
        result.put("oriamount", originalAmount);
        // The side not matching the direction gets zero. For example, a credit entry with original
        // 100 yields creditori 100 and debitori 0. Null amounts are later dropped by the batch
        // method.
        result.put("debitori", debit ? originalAmount : BigDecimal.ZERO);
        result.put("creditori", debit ? BigDecimal.ZERO : originalAmount);
        result.put("localrate", exchangeRate);
        result.put("debitlocal", debit ? localAmount : BigDecimal.ZERO);
        result.put("creditlocal", debit ? BigDecimal.ZERO : localAmount);
        return result;
    }
}
