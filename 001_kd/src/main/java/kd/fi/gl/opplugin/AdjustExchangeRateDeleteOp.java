/*
 * Adds a delete-time check for exchange rate adjustment schemes that warns, but never blocks, when
 * vouchers already exist for the scheme. The validator is bound to the entity key from
 * getFinalProcessEntityKey, and onPreparePropertys loads the book type and auto-reversal fields it
 * reads. A scheme with vouchers in or after the book's current period gets a stronger warning when
 * it is set to reverse automatically.
 */
package kd.fi.gl.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AutoAgainst;
import kd.fi.gl.util.FinalProcessUtil;

public class AdjustExchangeRateDeleteOp extends AbstractFinalProcessDeleteOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void initializeConfiguration() {
                super.initializeConfiguration();
                // Binds the validator to the same entity key that this operation returns from
                // getFinalProcessEntityKey, gl_adjustexchangerate.
                this.setEntityKey(getFinalProcessEntityKey());
            }

            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    long orgId = dynamicObject.getLong("org.id");
                    long bookTypeId = dynamicObject.getLong("bookstype_id");
                    // The book is found from the scheme's org and book type. Its current period is
                    // the cut-off for the check on vouchers in later periods. bookstype_id is only
                    // present because onPreparePropertys adds bookstype.
                    AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                    long id = (long) dataEntity.getBillPkId();
                    boolean existVchAfterCurPeriod
                            = FinalProcessUtil.isExistVchAfterCurPeriod(id, accountBookInfo.getCurPeriodId());
                    String againstType = dynamicObject.getString("autoagainsttype");
                    // Either red or blue reversal counts as automatic reversal. Any other value,
                    // including null, is treated as no automatic reversal.
                    boolean isAutoAgainst = AutoAgainst.RED_AGAINST.getValue().equals(againstType)
                            || AutoAgainst.BLUE_AGAINST.getValue().equals(againstType);
                    // Only warning messages are added here, never errors. The current-or-later
                    // case is checked first, so the reversal-specific text wins when both
                    // conditions hold.
                    if (existVchAfterCurPeriod) {
                        if (isAutoAgainst) {
                            this.addWarningMessage(dataEntity, ResManager.loadKDString("已在当期或未来期间生成了“凭证”，"
                                            + "且“期末调汇方案”中包含下期自动冲销配置为“自动冲销”，“删除”方案将导致对应“冲销凭证”无法生成。",
                                    "AdjustExchangeRateDeleteOp_1", "fi-gl-opplugin"));
                        } else {
                            this.addWarningMessage(dataEntity, ResManager.loadKDString("已生成了凭证",
                                    "AdjustExchangeRateDeleteOp_0", "fi-gl-opplugin"));
                        }
                    } else if (FinalProcessUtil.isExistVoucher(id)) {
                        this.addWarningMessage(dataEntity, ResManager.loadKDString("已生成了凭证",
                                "AdjustExchangeRateDeleteOp_0", "fi-gl-opplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keeps the fields requested by the parent class, then adds the two fields the validator
        // reads. Without them, bookstype_id and autoagainsttype would not be loaded on the data
        // being deleted.
        super.onPreparePropertys(e);
        // 加载账簿类型及自动冲销类型字段
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bookstype");
        fieldKeys.add("autoagainsttype");
    }

    @Override
    protected String getFinalProcessEntityKey() {
        return "gl_adjustexchangerate";
    }
}
