/*
 * Each book gets at most one error, the first failing check in the order below, reported with the
 * org prefix.
 */
package kd.fi.gl.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.gl.constant.GLField;

/**
 * 科目余额反初始化校验器：账簿启用、已结束初始化，且当前期间仍是启用期间
 */
public class AntiCloseInitBalanceValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();
            ILocaleString orgName = book.getLocaleString("org.name");
            // The org prefix is used only when more than one book is validated. A null org name
            // prints as "null" inside the brackets.
            String prefix = dataEntities.length > 1 ? String.format("【%s】", orgName == null ? null : orgName.getLocaleValue()) : "";
            String message = null;
            if (!book.getBoolean("enable")) {
                message = ResManager.loadKDString("%s该账簿已禁用，不能反初始化。", "AntiCloseInitBalanceValidator_0", "fi-gl-opplugin");
            } else if (!book.getBoolean("isendinit")) {
                message = ResManager.loadKDString("%s已反初始化，无需重复执行。", "AntiCloseInitBalanceValidator_1", "fi-gl-opplugin");
            } else if (book.getLong(GLField.id_("startperiod")) != book.getLong(GLField.id_("curperiod"))) {
                message = ResManager.loadKDString("%s当前期间非初始化期间，不能执行反初始化操作。", "AntiCloseInitBalanceValidator_2", "fi-gl-opplugin");
            }
            if (message != null) {
                // Each message template has one %s that receives the prefix, which is empty for a
                // single book.
                addMessage(dataEntity, String.format(message, prefix), ErrorLevel.Error);
            }
        }
    }
}
