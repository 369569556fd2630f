/*
 * Save operation plugin for government difference-item mappings. It asks for the group,
 * check-account and difference-account fields that the validator reads to be loaded. It then
 * registers GovDiffItemMappingSaveValidator so that it runs on save.
 */
package kd.fi.gl.govt.diffitem.opplugin;

import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 政务差异项目映射保存操作插件.
 *
 */
public class GovDiffItemMappingSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Each key listed here is read by GovDiffItemMappingSaveValidator. A key dropped from this
        // list is not requested for the entities that the validator inspects.
        e.getFieldKeys().addAll(Arrays.asList(
                "group.id", "group.name", "group.difftype",
                "checkacc.id", "checkacc.masterid", "checkacc.number",
                "diffacc.id", "diffacc.masterid", "diffacc.number",
                "checkacc.iscash", "checkacc.isbank", "checkacc.iscashequivalent",
                "checkacc.accounttype.id",
                "diffacc.accounttype.id", "diffacc.pltype"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new GovDiffItemMappingSaveValidator());
    }

}
