/*
 * Lists basedata types, each bound to the underscore-separated entity key that is passed to its
 * constructor and returned unchanged by getValue.
 */
package kd.fi.gl.enums.basedata;

public enum BaseDataTypeEnum {
    GlReciprocalScheme("gl_reciprocal_scheme"),
    /**
     * 凭证规则
     */
    GlVoucherRulecondition("gl_voucher_rulecondition"),
    /**
     * 对账方案
     */
    GlReconciliationPlan("gl_reconciliation_plan"),
    /**
     * 管理会计报表
     */
    GlManageRptitem("gl_manage_rptitem"),
    /**
     * 业务指标
     */
    GlBusinessAnalskpi("gl_business_analskpi"),
    /**
     * 凭证字
     */
    GlVoucherType("gl_vouchertype"),
    /**
     * 科目对应关系
     */
    BdAccountMapping("bd_accountmapping"),
    /**
     * 科目资料类型
     */
    BdAccountTableRef("bd_accounttableref"),
    /**
     *核算维度
     */
    BdAsstactType("bd_asstacttype"),
    FcmCheckItem("fcm_checkitem"),
    FcmPlugin("fcm_plugin"),
    /**
     * 内部交易单据内部对账
     */
    IctVerifyScheme("ict_verifyscheme"),
    IctCashflowTolerance("ict_cashflowtolerance"),
    IctReconTolerance("ict_recontolerance");

    /**
     * Fixed per constant, and no two constants here share a key, so the key identifies its
     * constant.
     */
    private final String value;

    BaseDataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue(){ return value;}

}
