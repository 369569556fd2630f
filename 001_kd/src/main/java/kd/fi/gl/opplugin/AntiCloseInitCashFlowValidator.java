/*
 * Checks each account book before cash flow initialisation is undone. API callers must first hold
 * the reverse-initialisation permission for the cash flow initialisation form in the book's org.
 * The book must then be enabled, still marked as cash-flow initialised, and have a current period
 * equal to its cash flow initialisation period. The checks run in that order, and only the first
 * failure is reported for a book.
 */
package kd.fi.gl.opplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLUtil;

/**
 * 现金流量反初始化校验器
 */
public class AntiCloseInitCashFlowValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject book = dataEntity.getDataEntity();

            // API调用时，判断用户是否具有“现金流量初始化”功能点的“反初始化”权限（权限码：4730fc9f000006ae）
            if ("api".equals(RequestContext.get().getClient())) {
                boolean hasPermission = GLUtil.hasPermission("4730fc9f000006ae", book.getLong("org.id"), "gl_initcashflowitem");
                if (!hasPermission) {
                    addMessage(dataEntity, ResManager.loadKDString("无法进行“现金流量初始化>反初始化”操作，请联系管理员。",
                            "AntiCloseInitCashFlowValidator_4", "fi-gl-opplugin"));
                    // A book whose API caller lacks permission gets no further checks.
                    continue;
                }
            }

            ILocaleString orgName = book.getLocaleString("org.name");
            // When the org name is missing this stays null, and the prefix then prints 【null】 if
            // several books are being validated.
            String localOrgName = orgName == null ? null : orgName.getLocaleValue();
            if (!book.getBoolean("enable")) {
                // When more than one book is validated, each message is prefixed with the org name
                // in brackets, for example 【Org A】. With a single book the prefix is empty.
                addMessage(dataEntity,
                        String.format(ResManager.loadKDString("%s该账簿已禁用，不能反初始化。", "AntiCloseInitCashFlowValidator_1", "fi-gl-opplugin"),
                                dataEntities.length > 1 ? String.format("【%s】", localOrgName) : ""),
                        ErrorLevel.Error);
            } else if (!book.getBoolean("isendinitcashflow")) {
                addMessage(dataEntity,
                        String.format(ResManager.loadKDString("%s已反初始化，无需重复执行。", "AntiCloseInitCashFlowValidator_2", "fi-gl-opplugin"),
                                dataEntities.length > 1 ? String.format("【%s】", localOrgName) : ""),
                        ErrorLevel.Error);
            } else if (book.getLong(GLField.id_("cashinitperiod")) != book.getLong(GLField.id_("curperiod"))) {
                addMessage(dataEntity,
                        String.format(ResManager.loadKDString("%s当前期间非初始化期间，不能执行反初始化操作。", "AntiCloseInitCashFlowValidator_3", "fi-gl-opplugin"),
                                dataEntities.length > 1 ? String.format("【%s】", localOrgName) : ""),
                        ErrorLevel.Error);
            }
        }

    }
}
