/*
 * Runs a voucher through three fixed, ordered validator chains: one for the voucher as a whole,
 * one for each entry or data-set row, and one over all entries together. A validator whose
 * isEnable is false is skipped. The bill chain stops at the first failure. The entry chain stops
 * when a validator's cancelValidate says so. The summary chain runs every enabled validator. Bill
 * and summary errors go to the wrapper's message builder, and entry errors go to the wrapper's
 * entry error buffer keyed by row sequence.
 */
package kd.fi.gl.voucher.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.bill.BillContextInitializer;
import kd.fi.gl.voucher.validate.bill.BillValidator;
import kd.fi.gl.voucher.validate.bill.DtxVchValidator;
import kd.fi.gl.voucher.validate.bill.IVoucherValidator;
import kd.fi.gl.voucher.validate.bill.PeriodValidator;
import kd.fi.gl.voucher.validate.bill.VoucherNumberValidator;
import kd.fi.gl.voucher.validate.bill.VoucherTypeValidator;
import kd.fi.gl.voucher.validate.entry.AccountControlValidator;
import kd.fi.gl.voucher.validate.entry.AccountInitValidator;
import kd.fi.gl.voucher.validate.entry.BizDateValidator;
import kd.fi.gl.voucher.validate.entry.CashFlowDesignValidator;
import kd.fi.gl.voucher.validate.entry.CashFlowSummaryValidator;
import kd.fi.gl.voucher.validate.entry.CashFlowValidator;
import kd.fi.gl.voucher.validate.entry.ComAssistValidator;
import kd.fi.gl.voucher.validate.entry.DataSetRowFilter;
import kd.fi.gl.voucher.validate.entry.DescFlexValueValidator;
import kd.fi.gl.voucher.validate.entry.DescValidator;
import kd.fi.gl.voucher.validate.entry.EntryAmountValidator;
import kd.fi.gl.voucher.validate.entry.EntryCountValidator;
import kd.fi.gl.voucher.validate.entry.EntryQuantityValidator;
import kd.fi.gl.voucher.validate.entry.ExpireDateValidator;
import kd.fi.gl.voucher.validate.entry.FlexValueValidator;
import kd.fi.gl.voucher.validate.entry.IVchEntriesSummaryValidator;
import kd.fi.gl.voucher.validate.entry.IVchEntryValidator;
import kd.fi.gl.voucher.validate.entry.LocAmountTotalValidator;
import kd.fi.gl.voucher.validate.entry.OriAmountTotalValidator;
import kd.fi.gl.voucher.validate.entry.ReciEntryValidator;
import kd.fi.gl.voucher.validate.entry.ReciValidator;
import kd.fi.gl.voucher.validate.entry.VchEntriesSummarySetter;
import kd.fi.gl.voucher.validate.entry.VchEntryCollector;
import kd.fi.gl.voucher.validate.entry.VoucherTypeControlValidator;

public class VoucherValidateService {

	private VoucherValidateService() {
	}

	/**
	 * The chains are static and shared by every call. The order in which validators are added here
	 * is the order in which they run.
	 */
	private static final List<IVoucherValidator> BILL_VALIDATORS = new ArrayList<>(5);
	private static final List<IVchEntryValidator> VCH_ENTRY_VALIDATORS = new ArrayList<>(8);
	private static final List<IVchEntriesSummaryValidator> VCH_ENTRIES_VALIDATORS = new ArrayList<>(9);

	static {
		BILL_VALIDATORS.add(new PeriodValidator());
		BILL_VALIDATORS.add(new BillValidator());
		BILL_VALIDATORS.add(new VoucherTypeValidator());
		BILL_VALIDATORS.add(new DtxVchValidator());
		// Because the bill chain stops at the first failure, this initializer runs only when the
		// four validators before it pass or are disabled, and the number validator runs only after
		// it.
		BILL_VALIDATORS.add(new BillContextInitializer());
		BILL_VALIDATORS.add(new VoucherNumberValidator());

		// The row filter runs first in the entry chain. If its cancelValidate returns true, no
		// later entry validator runs for that row.
		VCH_ENTRY_VALIDATORS.add(new DataSetRowFilter());
		VCH_ENTRY_VALIDATORS.add(new AccountInitValidator());
		VCH_ENTRY_VALIDATORS.add(new BizDateValidator());
		VCH_ENTRY_VALIDATORS.add(new ReciEntryValidator());
		VCH_ENTRY_VALIDATORS.add(new VchEntryCollector());
		VCH_ENTRY_VALIDATORS.add(new DescValidator());
		VCH_ENTRY_VALIDATORS.add(new AccountControlValidator());
		VCH_ENTRY_VALIDATORS.add(new FlexValueValidator());
		VCH_ENTRY_VALIDATORS.add(new DescFlexValueValidator());
		VCH_ENTRY_VALIDATORS.add(new ExpireDateValidator());
		VCH_ENTRY_VALIDATORS.add(new EntryAmountValidator());
		VCH_ENTRY_VALIDATORS.add(new EntryQuantityValidator());
		VCH_ENTRY_VALIDATORS.add(new CashFlowValidator());
		VCH_ENTRY_VALIDATORS.add(new ComAssistValidator());

		// The summary setter runs before the count and total validators. Every enabled summary
		// validator runs whatever the earlier results.
		VCH_ENTRIES_VALIDATORS.add(new VchEntriesSummarySetter());
		VCH_ENTRIES_VALIDATORS.add(new EntryCountValidator());
		VCH_ENTRIES_VALIDATORS.add(new LocAmountTotalValidator());
		VCH_ENTRIES_VALIDATORS.add(new OriAmountTotalValidator());
		VCH_ENTRIES_VALIDATORS.add(new CashFlowDesignValidator());
		VCH_ENTRIES_VALIDATORS.add(new CashFlowSummaryValidator());
		VCH_ENTRIES_VALIDATORS.add(new kd.fi.gl.voucher.validate.entry.VoucherCheckValidator());
		VCH_ENTRIES_VALIDATORS.add(new ReciValidator());
		VCH_ENTRIES_VALIDATORS.add(new VoucherTypeControlValidator());
	}

	/**
	 * Appends extra entry validators after the built-in ones, for every later call. A null array
	 * is ignored.
	 */
	public static synchronized void register(final IVchEntryValidator... entryValidators) {
		if (entryValidators != null) {
			VCH_ENTRY_VALIDATORS.addAll(Arrays.asList(entryValidators));
		}
	}

	public static List<ValidateResult> validateBill(final VchExtDataEntityWrapper vchExtDataEntityWrapper,
			final VoucherContext voucherContext) {
		List<ValidateResult> resultList = new ArrayList<>(BILL_VALIDATORS.size());
		for (IVoucherValidator validator : BILL_VALIDATORS) {
			if (!validator.isEnable(vchExtDataEntityWrapper, voucherContext)) {
				continue;
			}
			// The result list includes the failing result, because the loop stops only after it is
			// added.
			ValidateResult result = validator.validate(vchExtDataEntityWrapper, voucherContext);
			resultList.add(result);
			if (!result.isSuccess()) {
				vchExtDataEntityWrapper.getMsgBuilder().appendErrorMsg(result.getMsg());
				break;
			}
		}
		return resultList;
	}

	public static List<ValidateResult> validateEntry(final VchExtDataEntityWrapper vchExtDataEntityWrapper,
			final VchEntryWrapper vchEntryWrapper, final VoucherContext voucherContext) {
		List<ValidateResult> resultList = new ArrayList<>(VCH_ENTRY_VALIDATORS.size());

		List<String> errList = new ArrayList<>(VCH_ENTRY_VALIDATORS.size());
		for (IVchEntryValidator vchEntryValidator : VCH_ENTRY_VALIDATORS) {
			if (!vchEntryValidator.isEnable(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext)) {
				continue;
			}
			ValidateResult result = vchEntryValidator.validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
			resultList.add(result);
			// A failure with a blank message is kept in the result list but adds no text to the
			// row's error line.
			if (!result.isSuccess() && StringUtils.isNotBlank(result.getMsg())) {
				errList.add(result.getMsg());
			}

			// cancelValidate is asked after every validator that runs, whether it passed or
			// failed.
			if (vchEntryValidator.cancelValidate(result)) {
				break;
			}
		}

		if (!errList.isEmpty()) {
			// All of a row's messages become one line keyed by its sequence. For example, seq 2,
			// account 1001 and errors "X" and "Y" give "第2行，科目 1001：X;Y" with the localized
			// semicolon and a final full stop.
			vchExtDataEntityWrapper.getEntryErrorBuffer().append(vchEntryWrapper.getSeq(),
					VoucherValidateMsgFormatter.get().createEntryErrorMsg(vchEntryWrapper.getSeq(), vchEntryWrapper.getAccNum(),
							VoucherValidateMsgFormatter.get().join(errList)));
		}

		return resultList;
	}

	public static List<ValidateResult> validateDataSetRow(final VchExtDataEntityWrapper vchExtDataEntityWrapper,
			final VchEntryWrapper vchEntryWrapper, VoucherRowWrapper voucherRowWrapper,
			final VoucherContext voucherContext) {
		List<ValidateResult> resultList = new ArrayList<>(VCH_ENTRY_VALIDATORS.size());

		List<String> errList = new ArrayList<>(VCH_ENTRY_VALIDATORS.size());
		for (IVchEntryValidator vchEntryValidator : VCH_ENTRY_VALIDATORS) {
			// Same flow as validateEntry, but uses the overloads that also take the data-set row.
			if (!vchEntryValidator.isEnable(vchExtDataEntityWrapper, vchEntryWrapper, voucherRowWrapper, voucherContext)) {
				continue;
			}
			ValidateResult result = vchEntryValidator.validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherRowWrapper, voucherContext);
			resultList.add(result);
			if (!result.isSuccess() && StringUtils.isNotBlank(result.getMsg())) {
				errList.add(result.getMsg());
			}

			if (vchEntryValidator.cancelValidate(result)) {
				break;
			}
		}
		
		if (!errList.isEmpty()) {
			// When no entry wrapper is given, the row wrapper supplies the sequence and account. A
			// null account passes an empty number, which selects the prefix without an account.
			if (vchEntryWrapper != null) {
				vchExtDataEntityWrapper.getEntryErrorBuffer().append(vchEntryWrapper.getSeq(),
						VoucherValidateMsgFormatter.get().createEntryErrorMsg(vchEntryWrapper.getSeq(), vchEntryWrapper.getAccNum(),
								VoucherValidateMsgFormatter.get().join(errList)));
			} else {
				vchExtDataEntityWrapper.getEntryErrorBuffer().append(voucherRowWrapper.getSeq(),
						VoucherValidateMsgFormatter.get().createEntryErrorMsg(voucherRowWrapper.getSeq(),
								voucherRowWrapper.getAccount() == null ? "" : voucherRowWrapper.getAccount().getNumber(),
								VoucherValidateMsgFormatter.get().join(errList)));
			}
		}
		return resultList;
	}

	public static List<ValidateResult> validateEntries(final VchExtDataEntityWrapper vchExtDataEntityWrapper,
			final VoucherContext voucherContext) {
		List<ValidateResult> resultList = new ArrayList<>(VCH_ENTRIES_VALIDATORS.size());
		List<String> errList = new ArrayList<>(VCH_ENTRIES_VALIDATORS.size());
		for (IVchEntriesSummaryValidator validator : VCH_ENTRIES_VALIDATORS) {
			if (validator.isEnable(vchExtDataEntityWrapper, voucherContext)) {
				ValidateResult result = validator.validate(vchExtDataEntityWrapper, voucherContext);
				resultList.add(result);
				if (!result.isSuccess()) {
					// Unlike the entry path, every failure's message is collected, even a blank
					// one.
					errList.add(result.getMsg());
				}
			}
		}
		if (!errList.isEmpty()) {
			// Summary errors are joined into one voucher-level message, not into the per-row entry
			// buffer.
			vchExtDataEntityWrapper.getMsgBuilder().appendErrorMsg(VoucherValidateMsgFormatter.get().join(errList));
		}
		return resultList;
	}
}
