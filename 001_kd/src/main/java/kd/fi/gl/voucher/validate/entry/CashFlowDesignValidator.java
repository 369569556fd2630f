/*
 * Reports an error when a voucher leaves a required cash flow item undesignated. The rule depends
 * on the voucher org's cash flow validation setting, which is read from the voucher context cache.
 * The check is skipped entirely when CashFlowItemHelper does not permit designating cash flow for
 * the voucher's book and period. Setting "2" checks the main-table status and then the
 * supplementary status. Setting "1" checks only the main-table status.
 */
package kd.fi.gl.voucher.validate.entry;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchDynWrapper;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * 校验现金流指定情况(根据参数配置决定需要校验主表，还是主表+附表)
 */
public class CashFlowDesignValidator implements IVchEntriesSummaryValidator {

    /**
     * -只校验主表
     */
    private static final String CHECK_MAIN = "1";

    /**
     * -只校验主表+补编附表项目
     */
    private static final String CHECK_ALL = "2";

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper,
                                            VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();
        VchDynWrapper vchDynWrapper = vchExtDataEntityWrapper.getVchDynWrapper();
        // The setting is keyed by org id, so vouchers from different orgs in one context can be
        // held to different rules.
        String cashFlowValidateConfig = getCashFlowValidateConfig(vchExtDataEntityWrapper, voucherContext);
        if (!CashFlowItemHelper.permitDesignCashflow(vchDynWrapper.getLong(GLField.id_("book")), vchDynWrapper.getPeriodId())) {
            return result;
        }
        // Any setting value other than "1" or "2" matches no case and returns an empty result.
        switch (cashFlowValidateConfig) {
            case CHECK_ALL:
                // A status of "1" is treated as undesignated. The main table is tested first, so
                // when both items are missing only the main-table message is reported.
                if ("1".equals(vchDynWrapper.getString("mainstatus"))) {
                    return result.setErrorMsg(ResManager.loadKDString("主表项目未指定。", "CashFlowDesignValidator_0", GLApp.instance.oppluginModule()));
                } else if ("1".equals(vchDynWrapper.getString("suppstatus"))) {
                    return result.setErrorMsg(ResManager.loadKDString("附表项目未指定。", "CashFlowDesignValidator_1", GLApp.instance.oppluginModule()));
                }
                break;
            case CHECK_MAIN:
                if ("1".equals(vchDynWrapper.getString("mainstatus"))) {
                    return result.setErrorMsg(ResManager.loadKDString("主表项目未指定。", "CashFlowDesignValidator_0", GLApp.instance.oppluginModule()));
                }
                break;
        }
        return result;
    }

    private String getCashFlowValidateConfig(VchExtDataEntityWrapper vchExtDataEntityWrapper,
                                             VoucherContext voucherContext){
        return voucherContext.getCashFlowValidateConfigCache().get(vchExtDataEntityWrapper.getOrgId());
    }

}
