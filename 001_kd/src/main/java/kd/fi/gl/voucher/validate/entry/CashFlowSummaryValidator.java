/*
 * Checks that a voucher's cash flow amounts balance, using totals already gathered in its
 * VoucherEntriesSummary. isEnable runs the check only when the noVerifyBal option is off and a
 * main or supplementary cash flow item is designated. validate returns the first rule that fails
 * as an error message, or an empty result if every rule passes. When a main item is designated,
 * the voucher must contain a cash account and a non-cash account, and the cash account debit total
 * must equal the designated main amount. It then checks the supplementary balance. Without a main
 * item, only the supplementary balance and account presence are checked.
 */
package kd.fi.gl.voucher.validate.entry;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.VoucherEntriesSummary;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;

/**
 * -当主表指定现金流项目时, 校验现金科目合计金额 = 主表指定金额 <br/>
 * -当补编附表项目时, 校验 净利润+补编金额合计 = 发生生产经营现金流量净额
 */
public class CashFlowSummaryValidator implements IVchEntriesSummaryValidator {
    private static final Log logger = LogFactory.getLog(CashFlowSummaryValidator.class);

    /**
     * -校验主表+补编附表项目
     */
    private static final String CHECK_ALL = "2";

    @Override
    public boolean isEnable(VchExtDataEntityWrapper vchExtDataEntityWrapper,
                                     VoucherContext voucherContext) {
        VoucherEntriesSummary voucherEntriesSummary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
        logger.info("CashFlowSummaryValidator option : {} " + voucherContext.getVoucherOption().noVerifyBal());
        return !voucherContext.getVoucherOption().noVerifyBal()
                && (voucherEntriesSummary.isMainCfDesignated() || voucherEntriesSummary.isSuppCfDesignated());
    }

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper,
                                            VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();
        VoucherEntriesSummary summary = vchExtDataEntityWrapper.getVoucherEntriesSummary();
        boolean mainCfDesignated = summary.isMainCfDesignated();
        if (mainCfDesignated) {
            // The cash-account requirement can be waived by the isIgnoreMainCFItemCheck option,
            // but the non-cash requirement below cannot.
            if (!summary.isExistsCashAccount() && !voucherContext.getVoucherOption().isIgnoreMainCFItemCheck()) {
                return result.setErrorMsg(ResManager.loadKDString("不存在现金科目，但主表项目录入有值。", "CashFlowSummaryValidator_0", GLApp.instance.oppluginModule()));
            }
            // A profit-and-loss account also counts as a non-cash account here.
            if (!summary.isExistsNotCachNotPlAccount() && !summary.isExistsPlAccount()) {
                return result.setErrorMsg(ResManager.loadKDString("不存在非现金科目，但主表项目录入有值", "CashFlowSummaryValidator_3", GLApp.instance.oppluginModule()));
            }
            // compareTo ignores scale, so 100 and 100.00 are treated as balanced.
            if (summary.getCashAccountDebitTotal().compareTo(summary.getDesiginatedMainAmt()) != 0)
            {
               return result.setErrorMsg(ResManager.loadKDString("主表项目金额指定不平衡。", "CashFlowSummaryValidator_1", GLApp.instance.oppluginModule()));
            } else if (summary.isSuppCfDesignated() || BigDecimal.ZERO.compareTo(summary.getDesiginatedSuppAmt()) != 0) {
                BigDecimal temp = summary.getNetProfit().add(summary.getDesiginatedSuppAmt());
                if(temp.compareTo(summary.getAmtOnActivities()) != 0) {
                    return result.setErrorMsg(ResManager.loadKDString("补充资料金额指定不平衡。", "CashFlowSummaryValidator_2", GLApp.instance.oppluginModule()));
                }
            }
        } else {
            // Without a main designation, the net-profit equation is enforced only when a
            // profit-and-loss account is present. Otherwise any nonzero supplementary amount is an
            // imbalance.
            if (summary.isExistsPlAccount()) {
                BigDecimal temp = summary.getNetProfit().add(summary.getDesiginatedSuppAmt());
                if(temp.compareTo(summary.getAmtOnActivities()) != 0) {
                    return result.setErrorMsg(ResManager.loadKDString("补充资料金额指定不平衡。", "CashFlowSummaryValidator_2", GLApp.instance.oppluginModule()));
                }
                // The balance test runs before this account test, so an unbalanced voucher reports
                // the balance message first.
                if (!summary.isExistsNotCachNotPlAccount() && !summary.isExistsCashAccount()) {
                    return result.setErrorMsg(ResManager.loadKDString("不存在非损益科目，但补充资料录入有值", "CashFlowSummaryValidator_4", GLApp.instance.oppluginModule()));
                }
            } else if (summary.getDesiginatedSuppAmt().compareTo(BigDecimal.ZERO) != 0) {
                //没有损益科目，补充资料金额不为0
                return result.setErrorMsg(ResManager.loadKDString("补充资料金额指定不平衡。", "CashFlowSummaryValidator_2", GLApp.instance.oppluginModule()));
            }
        }
        // The summary is logged only when every check passes, because each failure returns early.
        logger.info(summary.toString());
        return result;
    }

    /**
     * Looks up the voucher org's cash flow validation setting from the context cache.
     */
    private String getCashFlowValidateConfig(VchExtDataEntityWrapper vchExtDataEntityWrapper,
                VoucherContext voucherContext){
        return voucherContext.getCashFlowValidateConfigCache().get(vchExtDataEntityWrapper.getOrgId());
    }
}
