/*
 * Keys a hash map, so equals and hashCode must agree: both ignore the direction when dcMerge is
 * set, and both compare decimals by numeric value rather than by scale.
 */
package kd.fi.gl.synvoucher;

import java.math.BigDecimal;
import java.util.Objects;

import kd.fi.gl.finalprocess.merge.EntryMergeOption;

/**
 * Map key of the voucher entries merged into one: description, account, assist group, currency, local
 * rate, direction, measure unit, price and main cash flow item. When the option merges debit and credit
 * the direction does not split groups. Rates and prices are compared by value (1.0 equals 1.00).
 */
public class GLVoucherEntryGroupKey {

	private final String explanation;
	private final long accountId;
	private final long assgrpId;
	private final long currencyId;
	private final BigDecimal localRate;
	private final int entryDc;
	private final long measureUnitId;
	private final BigDecimal price;
	private final long mainCfItemId;
	private final boolean dcMerge;

	public GLVoucherEntryGroupKey(String explanation, long accountId, long assgrpId, long currencyId, BigDecimal localRate,
			int entryDc, long measureUnitId, BigDecimal price, long mainCfItemId, EntryMergeOption entryMergeOption) {
		// A null description becomes empty, so equals needs no null check, and a null description
		// groups with an empty one.
		this.explanation = explanation == null ? "" : explanation;
		this.accountId = accountId;
		this.assgrpId = assgrpId;
		this.currencyId = currencyId;
		this.localRate = localRate;
		this.entryDc = entryDc;
		this.measureUnitId = measureUnitId;
		this.price = price;
		this.mainCfItemId = mainCfItemId;
		// A null option means no debit-credit merge; the flag itself is compared, so keys built
		// under different options never match.
		this.dcMerge = entryMergeOption != null && entryMergeOption.isDcMerge();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		GLVoucherEntryGroupKey that = (GLVoucherEntryGroupKey) o;
		// The direction counts only when dcMerge is false. Both keys must share dcMerge first, so
		// a debit and a credit entry with all other fields equal match only when both keys merge.
		return accountId == that.accountId && assgrpId == that.assgrpId && currencyId == that.currencyId
				&& measureUnitId == that.measureUnitId && mainCfItemId == that.mainCfItemId
				&& dcMerge == that.dcMerge && (dcMerge || entryDc == that.entryDc)
				&& explanation.equals(that.explanation) && sameValue(localRate, that.localRate)
				&& sameValue(price, that.price);
	}

	@Override
	public int hashCode() {
		// Direction adds 0 under merge, matching equals; decimals go through valueHash so that 1.0
		// and 1.00 hash alike.
		return Objects.hash(explanation, accountId, assgrpId, currencyId, valueHash(localRate), dcMerge ? 0 : entryDc,
				measureUnitId, valueHash(price), mainCfItemId);
	}

	private static boolean sameValue(BigDecimal a, BigDecimal b) {
		if (a == null || b == null) {
			// Null matches only null, so a missing rate or price never groups with zero.
			return a == b;
		}
		return a.compareTo(b) == 0;
	}

	private static int valueHash(BigDecimal value) {
		// Stripping trailing zeros lets values that compareTo treats as equal hash alike: 1.50 and
		// 1.5 both become 1.5.
		return value == null ? 0 : value.stripTrailingZeros().hashCode();
	}

	@Override
	public String toString() {
		// The text leaves out dcMerge, so two keys that print alike may still differ.
		return "GLVoucherEntryGroupKey{" + "explanation='" + explanation + '\'' + ", accountId=" + accountId
				+ ", assgrpId=" + assgrpId + ", currencyId=" + currencyId + ", localRate=" + localRate + ", entryDc="
				+ entryDc + ", measureUnitId=" + measureUnitId + ", price=" + price + ", mainCfItemId=" + mainCfItemId
				+ '}';
	}
}
