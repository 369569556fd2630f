/*
 * Delete operation plugin that only allows deleting records created by the org given in the
 * operation option's deleteOrg variable.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class AssgrpRelationDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AssgrpRelationDeleteValidator());
    }

    /**
     * Compares each record's creating org id, read as a string, with deleteOrg. A null creator or
     * any mismatch adds an error for that record, and so does a missing deleteOrg, since equals
     * with null is false.
     */
    static class AssgrpRelationDeleteValidator extends AbstractValidator{
        @Override
        public void validate() {
            OperateOption option = getOption();
            String deleteOrg = option.getVariableValue("deleteOrg");

            for (ExtendedDataEntity entity : getDataEntities()) {
                DynamicObject value = entity.getDataEntity();
                String createOrg = value.getString("createorg_id");
                if(createOrg == null || !createOrg.equals(deleteOrg))
                    this.addErrorMessage(entity, ResManager.loadKDString("删除失败，该数据非本组织创建。", "AssgrpRelationDeleteOp_0", "fi-gl-opplugin"));
            }
        }
    }
}
