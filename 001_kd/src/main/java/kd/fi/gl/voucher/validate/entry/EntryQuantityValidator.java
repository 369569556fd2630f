/*
 * Checks unit, quantity and price on one voucher entry against its account. For an account with
 * quantity accounting it requires a unit when quantity or price is entered and rejects a negative
 * price when the price check option is on. It also matches the unit to the account's unit group,
 * checks quantity times price against the original amount unless the organisation opts out, and
 * can require quantity and price through a system parameter. For other accounts the entry path
 * clears unit, quantity and price on the entry, while the row path, having no entry to change,
 * returns an error. Both overloads gather the same values and call doValidate.
 */
package kd.fi.gl.voucher.validate.entry;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bd.consts.MeasureUnit;
import kd.fi.gl.common.VoucherSourceType;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.QuantityAmountCalculator;
import kd.fi.gl.util.SystemParamHelper;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.option.VoucherOption;
import kd.fi.gl.voucher.relation.SyncVoucherSource;
import kd.fi.gl.voucher.validate.AccountWrapper;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 数量、单价校验
 */
public class EntryQuantityValidator implements IVchEntryValidator {


    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherContext voucherContext) {
		// Direction "1" selects the debit original amount; any other value selects the credit
		// side.
		BigDecimal originalAmount = "1".equals(vchEntryWrapper.getString("entrydc")) ? vchEntryWrapper.getDebitOriAmt()
				: vchEntryWrapper.getCreditOriAmt();
		DynamicObject currency = vchEntryWrapper.getDynamicObject("currency");
		DynamicObject unit = vchEntryWrapper.getDynamicObject("measureunit");
		// Without a unit, precision and id both fall back to 0, and doValidate treats that as no
		// unit entered.
		int quantityPrecision = unit == null ? 0 : unit.getInt("precision");//数量精度
		long unitId = unit != null ? unit.getLong("id") : 0L;//数量单位
        // Amount and price precision come from the entry's currency, quantity precision from its
        // unit.
        return doValidate(voucherContext,vchExtDataEntityWrapper, vchEntryWrapper, vchEntryWrapper.getAccount(), originalAmount,
				currency.getInt("amtprecision"), vchEntryWrapper.getBigDecimal("quantity"), quantityPrecision,
				vchEntryWrapper.getBigDecimal("price"), currency.getInt("priceprecision"), unitId);
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper vchEntryWrapper,
            VoucherRowWrapper vchRowWrapper, VoucherContext voucherContext) {
        if (vchEntryWrapper != null) {
            return validate(vchExtDataEntityWrapper, vchEntryWrapper, voucherContext);
        }
		BigDecimal originalAmount = "1".equals(vchRowWrapper.getDirection()) ? vchRowWrapper.getDebitOriAmt()
				: vchRowWrapper.getCreditOriAmt();
		// 按列序号读取：25 计量单位，32 数量精度，30 金额精度，19 数量，22 单价，28 单价精度
		long unitId = vchRowWrapper.getLong(25);
		// The row path reads by column index; a unit id of 0 means no unit, so the precision
		// column is not read.
		int quantityPrecision = unitId == 0L ? 0 : vchRowWrapper.getInt(32);
		// Passing null for the entry tells doValidate it cannot clear fields and must report an
		// error instead.
		return doValidate(voucherContext,vchExtDataEntityWrapper, null, vchRowWrapper.getAccount(), originalAmount, vchRowWrapper.getInt(30),
				vchRowWrapper.getBigDecimal(19), quantityPrecision, vchRowWrapper.getBigDecimal(22),
				vchRowWrapper.getInt(28), unitId);
    }

    private ValidateResult doValidate(VoucherContext voucherContext,VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper entryWrapper,
            AccountWrapper account, BigDecimal originalAmount, int amountPrecision, BigDecimal quantity,
            int quantityPrecision, BigDecimal price, int pricePrecision, long unitId) {
        // Ids of 0 or below count as no unit; quantity or price of zero at any scale, such as
        // 0.00, counts as not entered.
        boolean enteredUnit = unitId > 0L;
        boolean enteredQuantity = quantity != null && quantity.signum() != 0;
        boolean enteredPrice = price != null && price.signum() != 0;

        if (account.isQty()) {
            if (!enteredUnit && (enteredQuantity || enteredPrice)) {
                return ValidateResult.create().setErrorMsg(ResManager.loadKDString("未填写“计量单位”，请清除“单价”和“数量”。", "EntryQuantityValidator_0", GLApp.instance.oppluginModule()));
            }

            if (VoucherOption.enablePriceCheck() &&
                    enteredPrice && price.signum() < 0) {
                return ValidateResult.create().setErrorMsg(ResManager.loadKDString("“单价”不能为负数。","EntryQuantityValidator_1", GLApp.instance.oppluginModule()));
            }
            // Compares the entered unit with the account's measure unit group through
            // MeasureUnit.matchGroup.
            if (!MeasureUnit.matchGroup(unitId, account.getMeasureUnitGroupId())) {
            	return ValidateResult.create().setErrorMsg(ResManager.loadKDString("凭证录入的“计量单位”与科目主数据中的“计量单位分组中计量单位”不一致。","EntryQuantityValidator_2", GLApp.instance.oppluginModule()));
            }
            VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();
            // The sync source is looked up by voucher id and is null when the context holds none
            // for this voucher.
            SyncVoucherSource synSourceVoucher = voucherContext.getSyncVch().get(vchExtDataEntityWrapper.getId());
            // The per-organisation cache value true means the quantity times price consistency
            // check is skipped entirely.
            if (!voucherContext.getIgnoreQPAConsistencyCheckConfigCache().get(vchExtDataEntityWrapper.getOrgId())) {
                //以下情况放宽一致性检查：
                //1. 冲销凭证 2. 期末处理来源的凭证 3. 结转凭证 4. 来源类型为6的同步凭证
                boolean srcVchIsNotAutoTrans = synSourceVoucher != null && "6".equals(synSourceVoucher.getSourceType());
                // The last argument is true for a reversal, an ending-process source type, a
                // carry-over voucher or a sync source of type "6"; how that relaxes the comparison
                // is decided inside QuantityAmountCalculator.consistencyCheck.
                boolean consistencyCheck = QuantityAmountCalculator.consistencyCheck(quantity, quantityPrecision, price,
                        pricePrecision, originalAmount, amountPrecision, vchDynWrapper.isReverse()
                                || VoucherSourceType.fromEndingProcess(vchDynWrapper.getSourceType())
                                || vchExtDataEntityWrapper.isCarryOverVch()
                                || srcVchIsNotAutoTrans);
                // 数量 * 单价必须等于原币金额
                if (!consistencyCheck) {
                    return ValidateResult.create().setErrorMsg(ResManager.loadKDString( "数量*单价不等于借贷方发生额。","EntryQuantityValidator_3", GLApp.instance.oppluginModule()));
                }
            }
            // A sync source of type "1" exempts the entry from the must-input rule below.
            boolean fromTransPLSynVoucher = synSourceVoucher != null && "1".equals(synSourceVoucher.getSourceType());
            //非结转损益、非汇率调整类、非还原第三方结转损益凭证需要校验 数量和单价必录
            if (quantityAndPriceMustInput(vchExtDataEntityWrapper) && !(enteredQuantity && enteredPrice) &&
                    !vchExtDataEntityWrapper.isProfitVch() && !vchExtDataEntityWrapper.isCarryOverVch() && !vchExtDataEntityWrapper.isExchangeRateVch()
                    && !fromTransPLSynVoucher) {
                // Both values must be non-zero; for example, quantity 10 with price 0 fails when
                // qtymustinput is on and the voucher is not a profit, carry-over or exchange-rate
                // voucher.
                return ValidateResult.create().setErrorMsg(ResManager.loadKDString( "未录数量和单价","EntryQuantityValidator_4", GLApp.instance.oppluginModule()));
            }
        } else if (enteredQuantity || enteredPrice || enteredUnit) {
            // Only the row path has no entry wrapper, so it cannot clear the values and reports
            // them instead.
            if (entryWrapper == null) {
                return ValidateResult.create().setErrorMsg(ResManager.loadKDString("不包含数量核算，请清除计量单位、单价和数量。","EntryQuantityValidator_5", GLApp.instance.oppluginModule()));
            }
            // Clears both the unit object and its id field so they stay consistent, then the entry
            // passes with the values removed.
            entryWrapper.set("measureunit", null);
            entryWrapper.set("measureunit_id", 0L);
            entryWrapper.set("quantity", BigDecimal.ZERO);
            entryWrapper.set("price", BigDecimal.ZERO);
        }
        return ValidateResult.create();
    }

    private boolean quantityAndPriceMustInput(VchExtDataEntityWrapper vchExtDataEntityWrapper) {
        // Organisation-level system parameter "qtymustinput", defaulting to false when it is not
        // set.
        return SystemParamHelper.getBooleanParam("qtymustinput", vchExtDataEntityWrapper
                .getOrgId(), false);
    }
}
