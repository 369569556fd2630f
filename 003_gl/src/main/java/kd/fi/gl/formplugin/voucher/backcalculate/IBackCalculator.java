package kd.fi.gl.formplugin.voucher.backcalculate;

import java.util.Optional;

/**
 * Derives a related entry field from an edited one.
 */
public interface IBackCalculator {
	String group();

	String[] applicableChangedFields();

	Optional<BackCalculateResult> backCalculate(BackCalculateChangedValue changedValue);

	default boolean applicable(String changedField) {
		String[] fields = applicableChangedFields();
		// Without fields or without a changed field, a calculator never applies.
		if (fields == null || changedField == null) {
			return false;
		}
		for (String field : fields) {
			// Field names are compared ignoring case.
			if (changedField.equalsIgnoreCase(field)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * By default a cleared field does not change the related fields.
	 */
	default boolean isIgnoreEmptyValue() {
		return true;
	}
}
