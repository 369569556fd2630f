/*
 * When a configuration's debit or credit multi-local amount is edited, derives that
 * configuration's exchange rate for the row. The rate is computed from the edited amount and the
 * configuration's base amount on the row. Only configurations whose debit or credit field matches
 * the edited key take part. Clearing the amount produces no change.
 */
package kd.fi.gl.formplugin.voucher.mc.backcalc;

import java.math.BigDecimal;
import java.util.Optional;

import kd.fi.bd.rate.RateType;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateChangedValue;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateResult;
import kd.fi.gl.formplugin.voucher.mc.service.MCVoucherFormService;

public class MulLocalAmountChanged extends AbstractMulLocalBackCalculator {

    @Override
    public String[] applicableChangedFields() {
        // Listens to the amount field keys of every enabled configuration.
        return MulLocalConfig.getEnabledAmountFieldKeys();
    }

    @Override
    public Optional<BackCalculateResult> backCalculateEmptyValue(BackCalculateChangedValue emptyValue, MulLocalConfig config) {
        return Optional.empty();
    }

    @Override
    public Optional<BackCalculateResult> backCalculateNormalValue(BackCalculateChangedValue normalValue, MulLocalConfig config) {
        IMCVoucherModel voucherModel = MCVoucherFormService.get(normalValue.getVoucherEditView()).getMCVoucherModel();
        int rowIndex = normalValue.getRowIndex();
        BigDecimal amountForMulLocal = voucherModel.getMCOriAmt(config, rowIndex);
        // With a zero base amount no rate is produced, and the exchange rate field keeps its
        // value.
        if (amountForMulLocal.signum() == 0) {
            return Optional.empty();
        }
        RateType exRateType = voucherModel.getMCExRateType(config, rowIndex);
        // calRate receives the base amount, the edited local amount and the rate precision for
        // this config and row, and its result is written to the config's rate field.
        BigDecimal exRate = exRateType.getRateCalculator().calRate(amountForMulLocal, normalValue.getValue(),voucherModel.getMCExRatePrecision(config,rowIndex));

        return Optional.of(new BackCalculateResult(config.getExRateField(), exRate));
    }

    @Override
    public boolean applicable(String changedField, MulLocalConfig config) {
        return changedField.equalsIgnoreCase(config.getDebitField()) || changedField.equalsIgnoreCase(config.getCreditField());
    }
}
