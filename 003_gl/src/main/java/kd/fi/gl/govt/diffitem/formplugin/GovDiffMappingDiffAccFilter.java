/*
 * F7 filter for the diffacc field of the mapping edit form. It always limits the choice to leaf
 * accounts. When a group is set, it also limits by the account types of the group's difftype, and
 * by pltype for FIN_INCOME and FIN_OUTCOME.
 */
package kd.fi.gl.govt.diffitem.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.formplugin.finalprocess.autotrans.EditView;
import kd.fi.gl.formplugin.finalprocess.autotrans.IEditFilterListener;
import kd.fi.gl.govt.constant.GovDiffType;

public class GovDiffMappingDiffAccFilter implements IEditFilterListener {
    @Override
    public String filterField() {
        return "diffacc";
    }

    @Override
    public List<QFilter> beforeF7Select(EditView editView, BeforeF7SelectEvent beforeF7SelectEvent) {
        List<QFilter> f7Filter = new ArrayList<>();
        f7Filter.add(new QFilter("isleaf", "=", true));

        IDataModel editModel = editView.getEditModel();
        // The group is read at the moment of selection, so the filter follows the current group.
        // With no group, only the leaf condition applies.
        DynamicObject diffItemDyn = (DynamicObject) editModel.getValue("group");
        if (diffItemDyn != null) {
            GovDiffType diffType = GovDiffType.of(diffItemDyn.getString("difftype"));
            f7Filter.add(new QFilter("accounttype.accounttype", "in", diffType.getDiffAccountTypes()));
            switch (diffType) {
                case FIN_INCOME:
                    // 财务收入类型明细差异项需要限定pltype = '1'
                    f7Filter.add(new QFilter("pltype", "=", "1"));
                    break;
                case FIN_OUTCOME:
                    // 财务支出类型明细差异项需要限定pltype != '1'
                    f7Filter.add(new QFilter("pltype", "!=", "1"));
                    break;
                default:
                    break;
            }
        }
        return f7Filter;
    }
}
