/*
 * Recomputes a configuration's multi-local amount on a row when the original amount or the debit
 * or credit local amount changes. The model reports whether each configuration takes its base from
 * the local amount or from the original amount. Only an edit to the matching source field produces
 * a result. An emptied source sets the target local amount to zero. A normal value is converted
 * with that configuration's rate and rate type for the row.
 */
package kd.fi.gl.formplugin.voucher.mc.backcalc;

import java.math.BigDecimal;
import java.util.Optional;

import kd.fi.bd.rate.RateType;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.business.vo.voucher.IVoucherModel;
import kd.fi.gl.business.vo.voucher.mc.IMCVoucherModel;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateChangedValue;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateResult;
import kd.fi.gl.formplugin.voucher.mc.service.MCVoucherFormService;

public class AmountForCalcMulLocalChanged extends AbstractMulLocalBackCalculator {


    @Override
    public String[] applicableChangedFields() {
        return new String[]{"oriamount", "debitlocal", "creditlocal"};
    }

    @Override
    public Optional<BackCalculateResult> backCalculateEmptyValue(BackCalculateChangedValue emptyValue, MulLocalConfig config) {
        IMCVoucherModel voucherModel = MCVoucherFormService.get(emptyValue.getVoucherEditView()).getMCVoucherModel();
        String propKey = emptyValue.getPropKey();
        // `&&` binds tighter than `||`, so this reads as two cases. A config using the local
        // amount ignores edits to oriamount, and a config not using it ignores edits to debitlocal
        // and creditlocal. For example, a config not using local with a "debitlocal" edit returns
        // empty.
        if (voucherModel.isUsingLocalCalcMulLocal(config) && "oriamount".equalsIgnoreCase(propKey) ||
                (!voucherModel.isUsingLocalCalcMulLocal(config)) && !"oriamount".equalsIgnoreCase(propKey)) {
            return Optional.empty();
        }
        return Optional.of(new BackCalculateResult(config.getLocalAmountField(getChangedEntryDC(propKey, voucherModel, emptyValue.getRowIndex())), BigDecimal.ZERO));
    }

    @Override
    public Optional<BackCalculateResult> backCalculateNormalValue(BackCalculateChangedValue normalValue, MulLocalConfig config) {
        IMCVoucherModel voucherModel = MCVoucherFormService.get(normalValue.getVoucherEditView()).getMCVoucherModel();
        String propKey = normalValue.getPropKey();

        if (voucherModel.isUsingLocalCalcMulLocal(config) && "oriamount".equalsIgnoreCase(propKey) ||
                (!voucherModel.isUsingLocalCalcMulLocal(config)) && !"oriamount".equalsIgnoreCase(propKey)) {
            return Optional.empty();
        }
        // Rate, rate type and local precision all come from the model for this config and row.
        int rowIndex = normalValue.getRowIndex();
        BigDecimal exRate = voucherModel.getMCExRate(config, rowIndex);
        RateType exRateType = voucherModel.getMCExRateType(config, rowIndex);
        // The rate type's calculator takes the rate, the edited value and the config's
        // local-currency precision, in that order.
        BigDecimal localAmount = exRateType.getRateCalculator().calLocAmount(exRate, normalValue.getValue(), voucherModel.getMCLocalCurAmtPrecision(config));

        return Optional.of(new BackCalculateResult(config.getLocalAmountField(getChangedEntryDC(propKey, voucherModel, rowIndex)), localAmount));
    }

    /**
     * Maps an edit of debitlocal to "1" and creditlocal to "-1". Otherwise, such as for oriamount,
     * it uses the row's own direction from the model. This picks whether the debit or the credit
     * local field of the config is written.
     */
    private String getChangedEntryDC(String changedProp, IVoucherModel model, int rowIndex) {
        String entryDC;
        if ("debitlocal".equalsIgnoreCase(changedProp)) {
            entryDC = "1";
        } else if ("creditlocal".equalsIgnoreCase(changedProp)) {
            entryDC = "-1";
        } else {
            entryDC = model.getEntryDC(rowIndex);
        }
        return entryDC;
    }

    @Override
    public boolean applicable(String changedField, MulLocalConfig config) {
        // Accepts every config; the real filtering happens inside the two back-calculation
        // methods.
        return true;
    }
}
