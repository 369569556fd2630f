/*
 * Adds one validator for the entity key that the subclass supplies, and the validator runs when
 * that entity's records are deleted. For each record it checks the primary key with
 * FinalProcessUtil.isExistVoucher and adds a warning to each record that already has a voucher.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.gl.util.FinalProcessUtil;

/**
 * 删除校验，若已生成凭证，给出警告提示
 */
public abstract class AbstractFinalProcessDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void initializeConfiguration() {
                super.initializeConfiguration();
                // The subclass chooses which entity this validator covers by implementing
                // getFinalProcessEntityKey.
                setEntityKey(getFinalProcessEntityKey());
            }

            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    // The cast assumes the bill primary key is a Long, so a key of another type
                    // throws ClassCastException.
                    boolean isExistsVoucher = FinalProcessUtil.isExistVoucher((Long) dataEntity.getBillPkId());
                    if (isExistsVoucher) {
                        this.addWarningMessage(dataEntity, ResManager.loadKDString("已生成了凭证", "AbstractFinalProcessDeleteOp_0", "fi-gl-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    /**
     * 校验器对应的实体标识
     *
     * @return 实体标识
     */
    protected abstract String getFinalProcessEntityKey();
}
