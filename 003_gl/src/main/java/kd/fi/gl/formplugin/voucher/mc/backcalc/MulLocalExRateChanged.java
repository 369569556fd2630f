/*
 * Recomputes a configuration's local amount on a row when that configuration's exchange rate is
 * edited. Clearing the rate sets the local amount to zero on the row's debit or credit side. A new
 * rate is applied to the configuration's base amount for the row, using its rate type and local
 * precision.
 */
package kd.fi.gl.formplugin.voucher.mc.backcalc;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Optional;

import kd.fi.bd.rate.RateType;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateChangedValue;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateResult;
import kd.fi.gl.formplugin.voucher.mc.service.MCVoucherFormService;

public class MulLocalExRateChanged extends AbstractMulLocalBackCalculator {

    @Override
    public String[] applicableChangedFields() {
        // Uses the no-argument enabledConfigs, so it listens to the rate field of every enabled
        // config; applicable then narrows the match per config.
        return Arrays.stream(MulLocalConfig.enabledConfigs()).map(MulLocalConfig::getExRateField).toArray(String[]::new);
    }

    @Override
    public Optional<BackCalculateResult> backCalculateEmptyValue(BackCalculateChangedValue emptyValue, MulLocalConfig config) {
        // The empty path reads the row direction from the view's value getter, while the normal
        // path reads it from the model.
        return Optional.of(new BackCalculateResult(config.getLocalAmountField(emptyValue.getVoucherEditView().getValueGetter().getEntryDC(emptyValue.getRowIndex())), BigDecimal.ZERO));
    }

    @Override
    public Optional<BackCalculateResult> backCalculateNormalValue(BackCalculateChangedValue normalValue, MulLocalConfig config) {
        IMCVoucherModel voucherModel = MCVoucherFormService.get(normalValue.getVoucherEditView()).getMCVoucherModel();

        int rowIndex = normalValue.getRowIndex();

        BigDecimal originalAmount = voucherModel.getMCOriAmt(config, rowIndex);
        RateType exRateType = voucherModel.getMCExRateType(config, rowIndex);
        // Here the new rate goes first and the base amount second, matching the (rate, amount,
        // precision) order used in AmountForCalcMulLocalChanged.
        BigDecimal localAmount = exRateType.getRateCalculator().calLocAmount(normalValue.getValue(),originalAmount,voucherModel.getMCLocalCurAmtPrecision(config));

        return Optional.of(new BackCalculateResult(config.getLocalAmountField(voucherModel.getEntryDC(rowIndex)), localAmount));
    }

    @Override
    public boolean applicable(String changedField, MulLocalConfig config) {
        // Only the config whose rate field was edited takes part.
        return changedField.equalsIgnoreCase(config.getExRateField());
    }
}
