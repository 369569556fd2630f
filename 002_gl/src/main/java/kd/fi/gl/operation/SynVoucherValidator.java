/*
 * Checks each voucher before synchronization and adds an error message for every check it fails. A
 * voucher can therefore collect several messages. Status A or B is rejected, then source type c,
 * then status D. Each voucher must also match at least one enabled gl_voucher_rulecondition rule
 * for its organization and book type. Cross-organization rules are searched first, narrowed by the
 * optional target organization and target book type operation options. Non-cross-organization
 * rules are searched only when no target organization is chosen or it equals the voucher's own
 * organization.
 */
package kd.fi.gl.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.util.QFBuilder;

/**
 * 凭证协同校验器
 */
public class SynVoucherValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject voucherData = dataEntity.getDataEntity();
            String status = voucherData.getString("billstatus");
            String sourcetype = voucherData.getString("sourcetype");
            // The status checks do not skip the rule lookup below, so a voucher rejected here
            // still gets a second message if no rule matches.
            if (status.equalsIgnoreCase("A") || status.equalsIgnoreCase("B")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请先审核凭证。", "SynVoucherValidator_0",
                        "fi-gl-mservice", new Object[0]));
            } else {
                // Source type c is checked only for statuses other than A and B, and it takes
                // precedence over status D, so this branch adds at most one message.
                if ("c".equalsIgnoreCase(sourcetype)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("凭证协同不支持余额结转的凭证。", "SynVoucherValidator_6",
                            "fi-gl-mservice", new Object[0]));
                } else if (status.equalsIgnoreCase("D")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("作废凭证不支持凭证折算。", "SynVoucherValidator_5",
                            "fi-gl-mservice", new Object[0]));
                }
            }
            DynamicObject booktype = voucherData.getDynamicObject("booktype");
            long orgId = voucherData.getLong("org.id");

            // 协同规则

            QFilter baseFilter = BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", orgId);
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);

            QFBuilder ruleFilterBuilder = new QFBuilder();
            ruleFilterBuilder.add(baseFilter);
            ruleFilterBuilder.add(enableFilter);
            ruleFilterBuilder.add("sourceaccbooktype.id", "=", booktype.getLong("id"));
            ruleFilterBuilder.add("iscrossorgsyn", "=", Boolean.TRUE);
            ruleFilterBuilder.add("entryentity.sourceorg", "=", orgId);

            // An unset option reads as 0, which means no target organization filter; a non-numeric
            // value makes parseLong throw.
            long selectDestOrgId = Long.parseLong(this.getOption().getVariableValue("Option_DestOrgId", "0"));
            if (selectDestOrgId != 0) {
                ruleFilterBuilder.add("entryentity.targetorg", "=", selectDestOrgId);
            }

            long selectDestBookTypeId = Long.parseLong(this.getOption().getVariableValue("Option_DestBookTypeId", "0"));
            if (selectDestBookTypeId != 0) {
                ruleFilterBuilder.add("targetaccbooktype.fbasedataid.id", "=", selectDestBookTypeId);
            }
            boolean exists = QueryServiceHelper.exists("gl_voucher_rulecondition", ruleFilterBuilder.toArray());
            if (!exists) {
                // 未指定目标组织或目标组织与本组织相同时，再查找非跨组织协同规则
                if (selectDestOrgId == 0 || orgId == selectDestOrgId) {
                    // A fresh builder drops the cross-organization flag and the source and target
                    // organization entry conditions, while the target book type filter still
                    // applies when chosen.
                    ruleFilterBuilder = new QFBuilder();
                    ruleFilterBuilder.add(baseFilter);
                    ruleFilterBuilder.add(enableFilter);
                    ruleFilterBuilder.add("sourceaccbooktype.id", "=", booktype.getLong("id"));
                    ruleFilterBuilder.add("iscrossorgsyn", "=", Boolean.FALSE);
                    if (selectDestBookTypeId != 0) {
                        ruleFilterBuilder.add("targetaccbooktype.fbasedataid.id", "=", selectDestBookTypeId);
                    }
                    exists = QueryServiceHelper.exists("gl_voucher_rulecondition", ruleFilterBuilder.toArray());

                } else {
                    exists = false;
                }
            }
            if (!exists) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请先维护“凭证协同规则”。", "SynVoucherValidator_7",
                        "fi-gl-mservice", new Object[0]));
            }
        }
    }
}
