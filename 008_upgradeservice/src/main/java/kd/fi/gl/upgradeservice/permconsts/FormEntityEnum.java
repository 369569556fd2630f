/*
 * Holds the string keys of general-ledger forms that the permission upgrade services pass to
 * UpgradePermUtils.addPermission.
 */
package kd.fi.gl.upgradeservice.permconsts;

/**
 * Contains only public static final String constants and no behaviour. Each value is passed twice
 * per call, once for each form argument, so changing a value changes which form every such call
 * targets, while renaming a constant only breaks its callers at compile time.
 */
public class FormEntityEnum {

    /**
     * 凭证自动规则条件
     */
    public static final String GL_VOUCHER_RULECONDITION = "gl_voucher_rulecondition";
    /**
     * 往来对账方案
     */
    public static final String GL_RECIPROCAL_SCHEME = "gl_reciprocal_scheme";
    /**
     * 往来账明细表
     */
    public static final String GL_RPT_ACACCOUNTCHECK = "gl_rpt_acaccountcheck";

    /**
     * 往来对账日志
     */
    public static final String GL_RPT_RECIPROCAL_LOG = "gl_rpt_reciprocal_log";

    /**
     * 资产负债科目变动对比表
     */
    public static final String GL_BALANCE_COMPARE = "gl_balance_compare";

    /**
     * 凭证摊销方案
     */
    public static final String GL_VOUCHER_AMORTACHEME = "gl_voucheramortacheme";
    /**
     * 报表科目关系管理
     */
    public static final String GL_MANAGE_RPTITEM = "gl_manage_rptitem";

    /**
     * 凭证
     */
    public static final String GL_VOUCHER = "gl_voucher";
    /**
     * 凭证类型
     */
    public static final String GL_VOUCHER_TYPE = "gl_vouchertype";

    /**
     * 辅助明细表
     */
    public static final String GL_RPT_SUBSIDIARYLEDGER = "gl_rpt_subsidiaryledger";

    /**
     * 现金流量表
     */
    public static final String GL_CASHFLOWSTAT = "gl_cashflowstat";
    /**
     * 应交增值税明细表
     */
    public static final String GL_TAXSHOW = "gl_taxshow";

    /**
     * 利润表
     */
    public static final String GL_SHOWINCOME = "gl_showincome";
    /**
     * 资产负债表
     */
    public static final String GL_BALANCESHEET = "gl_balancesheet";
    /**
     * 业务分析看板
     */
    public static final String GL_BUSINESS_ANALSKPI = "gl_business_analskpi";
    /**
     * 科目账龄
     */
    public static final String GL_RPT_AGINGSCHEDULE = "gl_rpt_agingschedule";

    /**
     * 往来核销余额统计表
     */
    public static final String GL_RECIPROCAL_ACCT_REPORT = "gl_reciprocal_acct_report";
}
