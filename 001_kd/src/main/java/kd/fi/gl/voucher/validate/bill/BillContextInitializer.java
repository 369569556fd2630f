/*
 * Prepares each voucher's working state before the checks that read it, filling the wrapper from
 * caches in the voucher context and reporting no errors. It looks up the org's optional-amount
 * setting and the account table for the org, book type and period. It sets the local-currency
 * display flag and the budget flag, chooses the sum-key calculators, and builds one local-amount
 * aggregator per field that the registered builders supply. Later validators read these wrapper
 * fields, so this step has to run first; on normal completion it returns an empty result.
 */
package kd.fi.gl.voucher.validate.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.Tuple;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.business.vo.voucher.AmountField;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.OrgBookTypeUtil;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.util.LocalAmountAggregator;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKey;
import kd.fi.gl.voucher.validate.entry.amountKey.ISumKeyCalc;
import kd.fi.gl.voucher.validate.entry.amountKey.impl.BudgetSumKeyCalc;
import kd.fi.gl.voucher.validate.entry.amountKey.impl.ComAssistSumKeyCalc;
import kd.fi.gl.voucher.validate.entry.amountKey.impl.DefaultSumKeyCalc;

/**
 * 凭证上下文初始化:包括辅助核算、科目配置、缓存等
 */
public class BillContextInitializer implements IVoucherValidator {

    /**
     * These builders are added through register and applied to every voucher to produce its
     * local-currency amount fields. The static list is shared by all instances.
     */
    private static final List<Function<VchExtDataEntityWrapper, List<AmountField>>> LOCAL_FIELDS_BUILDERS = new ArrayList<>(2);

    /**
     * The lock covers only the add; the loop in validate reads the list without taking it.
     */
    public static synchronized void register(Function<VchExtDataEntityWrapper, List<AmountField>> builder) {
	LOCAL_FIELDS_BUILDERS.add(builder);
    }

    /**
     * 初始化上下文
     */
    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
	long orgId = vchExtDataEntityWrapper.getOrgId();
	vchExtDataEntityWrapper.setAcAccMasterIdList(new ArrayList<>(10));
	vchExtDataEntityWrapper.setAmountNonMustInput(voucherContext.getAmountNonMustInputConfigCache().get(orgId));
	vchExtDataEntityWrapper.setAccountTable(voucherContext.getAccTableCache()
		.get(OrgBookTypeUtil.createGroupKey(orgId, vchExtDataEntityWrapper.getBookTypeId(), vchExtDataEntityWrapper.getPeriodId())));
	vchExtDataEntityWrapper.setVoucherEntriesSummary(new VoucherEntriesSummary());
	// 来自数据库的凭证记录分录行oid集合
	if (vchExtDataEntityWrapper.isFromDb()) {
	    // Only vouchers loaded from the database get the set of existing entry ids; new vouchers
	    // leave it unset.
	    vchExtDataEntityWrapper.setEntryOidSet(VoucherUtils.getEntryOidSet(vchExtDataEntityWrapper.getDyn(), voucherContext.getVchDynType()));
	}
	// 核算组织科目表本位币显示配置
	Map<Long, Tuple<Boolean, Date>> orgLocalCache = voucherContext.getOrgLocalSetCache();
	Date bookedDate = vchExtDataEntityWrapper.getBookedDate();
	// Local display is on only when the org enables it and its start date is on or before the
	// booked date. For example, a start on the 1st with a booking on the 5th gives true, while a
	// booking on the 31st of the prior month gives false. The org must have an entry in the cache.
	vchExtDataEntityWrapper
		.setLocalSet(orgLocalCache.get(orgId).item1 && orgLocalCache.get(orgId).item2.getTime() <= bookedDate.getTime());
	//初始化辅助核算策略
	vchExtDataEntityWrapper.setSumKeyCalcs(initSumKeyClacs(vchExtDataEntityWrapper));

	// 是否启用预算
	vchExtDataEntityWrapper.setBudget(vchExtDataEntityWrapper.getVchDynWrapper().getDynamicObject("book").getBoolean("isbudget"));

	// 收集本位币字段
	List<AmountField> fields = new ArrayList<>(2);
	// Each builder's fields are appended in registration order. With no builders the list stays
	// empty and no aggregators are created.
	for (Function<VchExtDataEntityWrapper, List<AmountField>> localFieldsBuilder : LOCAL_FIELDS_BUILDERS) {
	    fields.addAll(localFieldsBuilder.apply(vchExtDataEntityWrapper));
	}
	vchExtDataEntityWrapper.setLocalAmountFields(fields);
	List<LocalAmountAggregator> amountAggregators = new ArrayList<>(2);
	for (AmountField localAmountField : vchExtDataEntityWrapper.getLocalAmountFields()) {
	    // Each aggregator is bound to one field and to this voucher's data.
	    amountAggregators.add(new LocalAmountAggregator(localAmountField, vchExtDataEntityWrapper.getVchDynWrapper()));
	}
	vchExtDataEntityWrapper.setLocalAmtAggregators(amountAggregators);
	return ValidateResult.create();
    }

    /**
     * Adds the budget calculator when the book is budget-enabled, and the common-assist calculator
     * when the account table has balanced common assist keys. Both are added when both conditions
     * hold, and the default is added only when neither does. This reads the account table, so
     * setAccountTable must already have run in validate.
     */
    private List<ISumKeyCalc<?>> initSumKeyClacs(VchExtDataEntityWrapper vchExtDataEntityWrapper) {
	List<ISumKeyCalc<? extends ISumKey>> result = new ArrayList<>(2);
	if (vchExtDataEntityWrapper.getVchDynWrapper().getDynamicObject("book").getBoolean("isbudget")) {
	    result.add(new BudgetSumKeyCalc());
	}
	if (CollectionUtils.isNotEmpty(vchExtDataEntityWrapper.getAccountTable().getBalancedCommonAssistKeys())) {
	    result.add(new ComAssistSumKeyCalc());
	}
	if (result.isEmpty()) {
	    result.add(new DefaultSumKeyCalc());
	}
	// The raw cast only changes the declared element type; the list itself is returned unchanged.
	return (List)result;
    }

}
