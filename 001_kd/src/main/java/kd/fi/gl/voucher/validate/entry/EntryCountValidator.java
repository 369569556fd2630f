/*
 * Checks a whole voucher rather than single entries. It may not mix on-balance-sheet and
 * off-balance-sheet accounts, must have at least one entry, and needs two or more entries unless
 * an off-balance-sheet account is present. The checks run in that order and the first failure is
 * returned.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 凭证分录数校验
 */
public class EntryCountValidator implements IVchEntriesSummaryValidator {

    public EntryCountValidator() {
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();
        if (vchExtDataEntityWrapper.isExistsOnBalanceSheetAccount() && vchExtDataEntityWrapper.isExistsOffBalanceSheetAccount()) {
            // 表内科目和表外科目不能混录
            return result.setErrorMsg(ResManager.loadKDString("同一凭证中不能同时包含表内科目和表外科目。", "EntryCountValidator_0", GLApp.instance
                    .oppluginModule()));
        }
        if (vchExtDataEntityWrapper.getEntryCount() == 0) {
            // 凭证分录不允许为空
            return result.setErrorMsg(ResManager.loadKDString("凭证分录不允许为空。", "EntryCountValidator_2", GLApp.instance.oppluginModule()));
        }
        // 不含表外科目时，凭证分录数至少是2条
        if (!vchExtDataEntityWrapper.isExistsOffBalanceSheetAccount() && vchExtDataEntityWrapper.getEntryCount() < 2) {
            // A single off-balance-sheet entry passes, while a single on-balance-sheet entry fails
            // here.
            return result.setErrorMsg(ResManager.loadKDString("凭证应该至少存在两条分录。", "EntryCountValidator_1", GLApp.instance.oppluginModule()));
        }
        return result;
    }
}
