/*
 * Blocks changes to an already reconciled entry on an account with isAccheck set, by comparing the
 * entry being saved with its stored row. Only the four-argument path does any work: its isEnable
 * is true only when both the entry wrapper and the stored row are present, while the
 * three-argument isEnable is false and the three-argument validate returns success. The
 * reconciliation status of each entry id comes from the context's map read from the database, and
 * only status "0" allows a change.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.fi.gl.voucher.validate.VchEntryWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.voucher.validate.VoucherRowWrapper;

/**
 * 核销状态校验：往来科目分录已核销时，禁止修改科目、期间、辅助核算、币别、业务编号、日期及金额.
 */
public class ReciEntryValidator implements IVchEntryValidator {


    @Override
    public boolean cancelValidate(ValidateResult validateResult) {
        return !validateResult.isSuccess();
    }

    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper entryWrapper, VoucherContext voucherContext) {
        return false;
    }

    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper entryWrapper, VoucherRowWrapper rowWarpper, VoucherContext voucherContext) {
        return entryWrapper != null && rowWarpper != null;
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper entryWrapper, VoucherContext voucherContext) {
        return ValidateResult.create();
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper entryWrapper, VoucherRowWrapper rowWarpper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();
        // This guard repeats the isEnable condition, so direct calls that lack either wrapper
        // succeed.
        if (rowWarpper == null || entryWrapper == null) {
            return result;
        }
        Map<Long, String> reciMap = voucherContext.getReciStatusMapFromDb();
        // 分录的核销状态，"0"表示未核销
        if (reciMap.containsKey(rowWarpper.getEntryId()) && entryWrapper.getAccount().isAccheck()) {
            boolean isModify = isModify(vchExtDataEntityWrapper, entryWrapper, rowWarpper);
            // An unchanged row passes even when reconciled. A changed row fails only when its
            // stored status is anything other than "0".
            if (isModify && !reciMap.get(rowWarpper.getEntryId()).equals("0")) {
                return result.setErrorMsg(ResManager.loadKDString("往来科目已核销，不能改动该行数据。",
                        "ReciEntryValidator_0", GLApp.instance.oppluginModule() ));
            }
        }
        return result;
    }

    /**
     * 判断是否修改核销信息
     *
     * @param rowWrapper 库中的行数据
     * @return true:修改了核销信息，false:未修改核销信息
     */
    private boolean isModify(VchExtDataEntityWrapper vchExtDataEntityWrapper, VchEntryWrapper entryWrapper, VoucherRowWrapper rowWrapper) {
        // Only fields that matter to reconciliation are compared. Account, period, flex object id
        // (0 when the entry has none) and currency are compared as longs. The business number is
        // compared null-safely, the booked and business dates through VoucherUtils.isDateEqual,
        // and the four amounts with compareTo. Because of compareTo, an amount of 10.0 against
        // 10.00 does not count as a change.
        Row row = rowWrapper.getRow();
        return entryWrapper.getAccId() != row.getLong(7).longValue()
                //3:会计期间;2:业务日期;24:核算维度;20:业务编号;26:币别
                || vchExtDataEntityWrapper.getPeriodId() != row.getLong(3).longValue()
                || (entryWrapper.getFlexObj() == null ? 0 : entryWrapper.getFlexObj().getId()) != row.getLong(24).longValue()
                || entryWrapper.getCurrencyId() != row.getLong(26).longValue()
                || !Objects.equals(entryWrapper.getString("businessnum"), row.getString(20))
                || !VoucherUtils.isDateEqual(vchExtDataEntityWrapper.getVchDynWrapper().getBookedDate(), row.getDate(31))//核销中是记账日期
                || !VoucherUtils.isDateEqual(vchExtDataEntityWrapper.getVchDynWrapper().getBizDate(), row.getDate(2))//核销中是业务日期
                //核销金额
                || entryWrapper.getDebitOriAmt().compareTo(row.getBigDecimal(13)) != 0
                || entryWrapper.getCreditOriAmt().compareTo(row.getBigDecimal(11)) != 0
                || entryWrapper.getDebitLocAmt().compareTo(row.getBigDecimal(12)) != 0
                || entryWrapper.getCreditLocAmt().compareTo(row.getBigDecimal(10)) != 0;
    }
}
