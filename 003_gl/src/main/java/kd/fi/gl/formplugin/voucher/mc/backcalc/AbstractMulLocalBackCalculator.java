/*
 * Spreads one back-calculation request over every multi-local configuration enabled for the
 * voucher's org and book type. Subclasses decide, per configuration, whether it applies to the
 * changed field and what to compute. The empty-value and normal-value entry points both run
 * through one loop, which merges the results of all configurations into a single result, so one
 * edit can update several local currencies at once. group returns this abstract class's simple
 * name, so every subclass reports the same group.
 */
package kd.fi.gl.formplugin.voucher.mc.backcalc;

import java.util.Optional;
import java.util.function.BiFunction;

import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.formplugin.voucher.VoucherEditValueGetter;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateChangedValue;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateResult;
import kd.fi.gl.formplugin.voucher.backcalculate.IEmptyValueBackCalculator;

public abstract class AbstractMulLocalBackCalculator implements IEmptyValueBackCalculator {
    @Override
    public String group() {
        return AbstractMulLocalBackCalculator.class.getSimpleName();
    }

    @Override
    public Optional<BackCalculateResult> backCalculateEmptyValue(BackCalculateChangedValue emptyValue) {
        return doBackCalculate(emptyValue, this::backCalculateEmptyValue);
    }

    @Override
    public Optional<BackCalculateResult> backCalculateNormalValue(BackCalculateChangedValue normalValue) {
        return doBackCalculate(normalValue, this::backCalculateNormalValue);
    }

    /**
     * Configurations are looked up again on each call, and ones rejected by applicable are
     * skipped. The first present result becomes the accumulator and later ones are merged into it
     * with add. For example, with two applicable configs that both yield values, the first
     * config's result object holds both. Returns empty when no config applies or none yields a
     * value.
     */
    private Optional<BackCalculateResult> doBackCalculate(BackCalculateChangedValue changedValue, BiFunction<BackCalculateChangedValue, MulLocalConfig, Optional<BackCalculateResult>> func){
        VoucherEditValueGetter valueGetter = changedValue.getVoucherEditView().getValueGetter();
        MulLocalConfig[] configs = MulLocalConfig.enabledConfigs(valueGetter.getOrgId(), valueGetter.getBookTypeId());
        BackCalculateResult result = null;
        for (MulLocalConfig config : configs) {
            if (applicable(changedValue.getPropKey(), config)) {
                Optional<BackCalculateResult> backCalculateResult = func.apply(changedValue, config);
                if (backCalculateResult.isPresent()) {
                    if (result == null) {
                        result = backCalculateResult.get();
                    } else {
                        result.add(backCalculateResult.get());
                    }
                }
            }
        }
        return Optional.ofNullable(result);
    }

    public abstract Optional<BackCalculateResult> backCalculateEmptyValue(BackCalculateChangedValue emptyValue, MulLocalConfig config);

    public abstract Optional<BackCalculateResult> backCalculateNormalValue(BackCalculateChangedValue normalValue, MulLocalConfig config);

    /**
     * Per-configuration filter on the changed field key; it runs before either per-config
     * back-calculation method is called.
     */
    public abstract boolean applicable(String changedField, MulLocalConfig config);

}
