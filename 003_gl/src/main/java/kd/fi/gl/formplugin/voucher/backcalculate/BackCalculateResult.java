/*
 * Forms a tree of derived entry-field values: each node is one field with its value, and its
 * children are the values derived after it.
 */
package kd.fi.gl.formplugin.voucher.backcalculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * A value derived for one entry field, with further derived values written after it.
 */
public class BackCalculateResult {
	private final String propKey;
	private final BigDecimal value;
	private final List<BackCalculateResult> results = new ArrayList<>();

	public BackCalculateResult(String propKey, BigDecimal value) {
		this.propKey = propKey;
		// A null value is stored as zero, so getValue never returns null.
		this.value = value == null ? BigDecimal.ZERO : value;
	}

	public String getPropKey() {
		return propKey;
	}

	public BigDecimal getValue() {
		return value;
	}

	public List<BackCalculateResult> getResults() {
		return results;
	}

	/**
	 * A null result is skipped; returning this lets calls chain, as in a.add(b).add(c).
	 */
	public BackCalculateResult add(BackCalculateResult result) {
		if (result != null) {
			results.add(result);
		}
		return this;
	}
}
