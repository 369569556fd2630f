/*
 * Registers a delete validator that blocks deleting a preset account whose creating org differs
 * from the org passed in the useorg option variable. When that variable is absent, no record is
 * blocked.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * @desc 预置科目删除操作服务插件
 */
public class PresetAccountDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Compared with each record's createorg id; a non-numeric value makes
                // Long.parseLong throw.
                String orgId = getOption().getVariables().get("useorg");
                for (ExtendedDataEntity entity : getDataEntities()) {
                    DynamicObject dyo = entity.getDataEntity();
                    long createOrgId = dyo.getLong("createorg_id");
                    DynamicObject createOrg = dyo.getDynamicObject("createorg");
                    // The name is empty when createorg is not loaded, so the message still
                    // formats.
                    String orgName = createOrg == null ? "" : createOrg.getString("name");
                    if (orgId != null && Long.parseLong(orgId) != createOrgId) {
                        addMessage(entity, String.format(
                                ResManager.loadKDString("\u5f53\u524d\u57fa\u7840\u6570\u636e\u7684\u521b\u5efa\u7ec4\u7ec7\u4e3a%s\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002",
                                        "PresetAccountDelOp_0", "fi-gl-opplugin"), orgName),
                                ErrorLevel.Error);
                    }
                }
            }
        });
    }
}
