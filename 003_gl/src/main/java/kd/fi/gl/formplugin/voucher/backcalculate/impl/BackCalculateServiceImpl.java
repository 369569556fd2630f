/*
 * Pushes a changed voucher-row field to every registered calculator that accepts that field, and
 * writes each calculator's derived values back into the row. backCalc looks up the applicable
 * calculators through a per-thread cache and marks the row and field as handled; doBackCalculate
 * then runs each calculator once per row, field and group. setValue marks each written field for
 * the group before it writes, so if that write leads back into backCalc, the same group is skipped
 * and the cycle ends. All handled flags and lookups live in ThreadCache, so every call in one
 * thread shares them.
 */
package kd.fi.gl.formplugin.voucher.backcalculate.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateChangedValue;
import kd.fi.gl.formplugin.voucher.backcalculate.BackCalculateResult;
import kd.fi.gl.formplugin.voucher.backcalculate.IBackCalculateService;
import kd.fi.gl.formplugin.voucher.backcalculate.IBackCalculator;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;

public class BackCalculateServiceImpl implements IBackCalculateService {
	/**
	 * A copy-on-write list lets register add calculators while a stream in get iterates over a
	 * stable snapshot.
	 */
	private final CopyOnWriteArrayList<IBackCalculator> allCalculators = new CopyOnWriteArrayList<>();

	@Override
	public void register(IBackCalculator... calculators) {
		// A null varargs array registers nothing. Elements of a non-null array are added as given.
		if (calculators == null) {
			return;
		}

		allCalculators.addAll(Arrays.asList(calculators));
	}

	private Collection<IBackCalculator> get(String propKey) {
		// Filters calculators by applicable(propKey) and keeps the list in ThreadCache under a key
		// built from propKey, so later lookups for the same field in this thread reuse it.
		return (Collection<IBackCalculator>) ThreadCache.get(
				"BackCalculateServiceImpl#get_" + propKey,
				() -> allCalculators.stream().filter(x -> x.applicable(propKey)).collect(Collectors.toList()));
	}

	@Override
	public void backCalc(UpdateRowEventArgs args) {
		Collection<IBackCalculator> calculators = get(args.getPropKey());
		// When no calculator applies, this returns before any handled flag is set.
		if (CollectionUtils.isEmpty(calculators)) {
			return;
		}

		// Field-level guard: once a row and field have been handled in this thread, later changes
		// to them are skipped.
		if (isIgnore(args.getRowIndex(), args.getPropKey())) {
			return;
		}

		// The flag is set before any calculator runs, so a nested change to the same row and field
		// stops at the guard above.
		setIgnore(args.getRowIndex(), args.getPropKey());

		BackCalculateChangedValue changedValue = new BackCalculateChangedValue(args);
		for (IBackCalculator calculator : calculators) {
			if (calculator.applicable(args.getPropKey())) {
				doBackCalculate(changedValue, calculator);
			}
		}
	}

	private void doBackCalculate(BackCalculateChangedValue changedValue, IBackCalculator backCalculator) {
		int rowIndex = changedValue.getRowIndex();
		String propKey = changedValue.getPropKey();
		String group = backCalculator.group();

		// Each group has its own key. For example, oriamount on row 3 reaches the
		// ORI_AMT_RATE_LOC_AMT calculator and the QUANTITY_PRICE_AMOUNT calculator under separate
		// keys.
		if (isIgnore(rowIndex, propKey, group)) {
			return;
		}

		// The flag is set even when the calculator is later skipped for an empty value or returns
		// no result.
		setIgnore(rowIndex, propKey, group);

		if (backCalculator.isIgnoreEmptyValue() && changedValue.isEmptyChangedValue()) {
			return;
		}

		Optional<BackCalculateResult> result = backCalculator.backCalculate(changedValue);
		result.ifPresent(x -> setValue(changedValue, group, x));
	}

	private void setValue(BackCalculateChangedValue changedValue, String group, BackCalculateResult result) {
		int rowIndex = changedValue.getRowIndex();

		// Marks the result field for this group before writing it. For example, a debitlocal
		// derived from oriamount does not rerun this group on debitlocal, but other groups can
		// still react.
		setIgnore(rowIndex, result.getPropKey(), group);

		BigDecimal originalValue = changedValue.getVoucherEditView().getValueGetter()
				.getEntryBigDecimalValue(result.getPropKey(), rowIndex);
		// compareTo ignores scale, so 1.50 and 1.5 count as equal and no write happens.
		if (originalValue.compareTo(result.getValue()) != 0) {
			changedValue.getVoucherEditView().getVoucherEditModel().setValue(result.getPropKey(), result.getValue(),
					rowIndex);
		}

		// Nested results go to the same row under the same group and are marked and written in the
		// same way.
		if (!result.getResults().isEmpty()) {
			for (BackCalculateResult subResult : result.getResults()) {
				setValue(changedValue, group, subResult);
			}
		}
	}

	@Override
	public void setIgnore(int rowIndex, String field) {
		// The key is the class name, then "#ignore_", then row and field, for example
		// "...#ignore_2_localrate". Nothing here clears it.
		ThreadCache.put(getClass().getName() + "#ignore_" + String.join("_", String.valueOf(rowIndex), field), true);
	}

	@Override
	public void setIgnore(int rowIndex, String field, String group) {
		// Same as the field flag, with the group appended, for example
		// "...#ignore_group_2_oriamount_QUANTITY_PRICE_AMOUNT".
		ThreadCache.put(getClass().getName() + "#ignore_group_" + String.join("_", String.valueOf(rowIndex), field,
				group), true);
	}

	@Override
	public boolean isIgnore(int rowIndex, String field) {
		// An absent key reads as false, so rows and fields that were never marked are processed.
		return (Boolean) ThreadCache.get(getClass().getName() + "#ignore_" + String.join("_", String.valueOf(rowIndex),
				field), () -> false);
	}

	@Override
	public boolean isIgnore(int rowIndex, String field, String group) {
		return (Boolean) ThreadCache.get(getClass().getName() + "#ignore_group_" + String.join("_", String.valueOf(rowIndex),
				field, group), () -> false);
	}
}
