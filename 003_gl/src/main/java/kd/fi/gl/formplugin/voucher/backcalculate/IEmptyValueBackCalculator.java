package kd.fi.gl.formplugin.voucher.backcalculate;

import java.util.Optional;

/**
 * A back calculator that also reacts when the edited field is cleared, with its own rule for that case.
 */
public interface IEmptyValueBackCalculator extends IBackCalculator {
	Optional<BackCalculateResult> backCalculateEmptyValue(BackCalculateChangedValue emptyValue);

	Optional<BackCalculateResult> backCalculateNormalValue(BackCalculateChangedValue normalValue);

	@Override
	default Optional<BackCalculateResult> backCalculate(BackCalculateChangedValue changedValue) {
		// A null, blank, non-numeric or zero new value goes to the empty-value rule.
		if (changedValue.isEmptyChangedValue()) {
			return backCalculateEmptyValue(changedValue);
		}
		return backCalculateNormalValue(changedValue);
	}

	@Override
	default boolean isIgnoreEmptyValue() {
		// Overrides the default true of IBackCalculator, so cleared values reach this calculator.
		return false;
	}
}
