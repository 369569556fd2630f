/*
 * Reads tuning switches and limits for the general ledger from the app parameters, each with a
 * built-in fallback. A few methods change the value they read: they cap it at a maximum, compare
 * it with a bill parameter, or map it through RangeMatcher. Most getters read one key with
 * BillParamUtil and return its value. Every call reads the parameter again and keeps nothing in
 * this class, so a new setting is picked up on the next call.
 */
package kd.fi.gl.business.service.common;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.util.BillParamUtil;

public class BillParamService {
    private static final Log LOG = LogFactory.getLog(BillParamService.class);

    public static boolean isEnableRealTimeWriteOff() {
        // Only the exact text "true" turns this on; any other value, including "TRUE", means off.
        String paramValue = BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.realtimeWriteOff.enable", "false");
        return "true".equals(paramValue);
    }

    public static int getRealTimeWriteOffBatchSize(){
        String paramValue = BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.realtimeWriteOff.batch.size", "2000");
        // Integer.parseInt throws NumberFormatException if the stored value is not a whole number;
        // the same holds for the other string-based number getters below.
        return Integer.parseInt(paramValue);
    }

    public static int getAgingScheduleMaxSize() {
        String paramValue = BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.agingschedule.max.size", "100000");
        return Integer.parseInt(paramValue);
    }

    public static int queryOrgThresholdSize() {
        String paramValue = BillParamUtil.getStringValue("83bfebc8000017ac", "org.comboitem.threshold", "1000");
        return Integer.parseInt(paramValue);
    }

    public static int queryDefaultOrgThresholdSize() {
        String paramValue = BillParamUtil.getStringValue("83bfebc8000017ac", "org.comboitem.threshold.default", "20");
        return Integer.parseInt(paramValue);
    }

    public static int capacityLimitByVoucherFilter() {
        String paramValue = BillParamUtil.getStringValue("83bfebc8000017ac", "org.comboitem.threshold", "100000");
        return Integer.parseInt(paramValue);
    }

    public static int collectionCapacityLimit() {
        String paramValue = BillParamUtil.getStringValue("83bfebc8000017ac", "collection.capacity.limit", "1000000");
        return Integer.parseInt(paramValue);
    }

    //辅助项组合筛选最大字段数限制
    public static int getReportAssistFilterLimit() {
        int paramValue = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.assist.filter.limit", 50);
        // Caps the value at 100, so a configured 250 returns 100, while values below the cap are
        // returned as set.
        if (paramValue > 100) {
            paramValue = 100;
        }
        return paramValue;
    }

    //交叉报表辅助项组合筛选数量限制，默认10，最大30
    public static int getIntersectionReportAssistFilterLimit() {
        // Starts from 10 and uses the stored setting only when the custom-parameter lookup returns
        // any entries.
        int paramValue = 10;
        Set<String> searchKeySet = new HashSet<>();
        searchKeySet.add("rpt_intersection_assistlimit");
        AppCustomParam customParam = new AppCustomParam("83bfebc8000017ac", searchKeySet);
        Map<String, String> customParamResult = SystemParamServiceHelper.loadAppCustomParameterFromCache(customParam);
        if(!CollectionUtils.isEmpty(customParamResult)){
            paramValue = Integer.parseInt(customParamResult.get("rpt_intersection_assistlimit"));
        }
        // Caps the value at 30, so a stored 45 returns 30.
        if (paramValue > 30) {
            paramValue = 30;
        }
        return paramValue;
    }

    //是否开启凭证分录子表走账簿期间表
    public static boolean isEnableAcccurrentSubTable() {
        String paramValue = BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.acccurrent.isenable.subtable", "false");
        return "true".equals(paramValue);
    }

    //余额导出批处理条数
    public static int getAssistBalBatchLimit() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.assistbatch.batchlimit", 10000);
    }

    //余额导出批处理科目数
    public static int getAssistBalBatchAcctLimit() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.assistbatch.acctlimit", 1000);
    }

    //余额导出科目来源
    public static boolean getAssistBalBatchAcctFromBalance() {
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.report.assistbatch.acctfrombalance.enable", false);
    }

    /**
     * 余额导出批处理不支持时，采用的策略
     *
     * @return String
     */
    public static String getAssistBalDisabledStrategy() {
        // The fallback is an empty string, so callers must handle the case where no strategy is
        // set.
        return BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.report.assistbatch.disabledstrategy", "");
    }

    /**
     * 辅助余额导出 科目层级因子
     */
    public static int getAssistBalAcctLevelFactor(int acctLevel) {
        // The default ranges have an exclusive upper bound, so level 1 gives 5, level 2 falls into
        // "2-3" and gives 4, and level 3 or deeper gives 1.
        String paramValue = BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.report.assistbatch.count.acctlevel", "1-2:5;2-3:4;3-:1");
        int acctLevelFactor = RangeMatcher.findValue(paramValue, acctLevel);
        LOG.info("getAssistBalAcctLevelFactor: acctLevel={}, paramValue={}, acctLevelFactor={}",
                acctLevel, paramValue, acctLevelFactor);
        return acctLevelFactor;
    }

    public static int getQueryVchTimeOut() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.voucher.query.timeout", 30);
    }

    public static boolean isEnableLimitComPareType() {
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.limit.compare.type", false);
    }

    /**
     * 获取报表组织组件选择值数量最大值
     *
     * @return int
     */
    public static int getRptOrgLimitSize() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.org.limit.size", 2000);
    }

    // 凭证模版的分录数限制配置项
    public static int getTemplateVchEntityLimitSize() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.template.voucher.entry.limit.size", 5000);
    }

    public static int getCompareVchEntityLimitSize() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.compare.voucher.entry.limit.size", 5000);
    }

    /**
     * 获取批量操作参数值，取公共参数与财务单据参数的大值, 且默认值为5000.
     */
    public static int getOperationBatchSize(String formId) {
        // Takes the larger of the common setting and the form's own "opbatchcount"; with the
        // default 5000 and a form value of 8000 it returns 8000, and with no form value it returns
        // 5000.
        int operationBatchSize = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.operation.batch.size", 5000);
        int opBatchCount = Objects.nonNull(SystemParamServiceHelper.getBillParameter(formId, "opbatchcount")) ?
                (int)SystemParamServiceHelper.getBillParameter(formId, "opbatchcount") : 0;
        return Math.max(operationBatchSize, opBatchCount);
    }

    /**
     * 获取报表凭证取数limit值
     *
     * @return int
     */
    public static int getVchDataSetLimitSize() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.voucher.limit.size", 100000);
    }

    // 凭证业务单据编号数量限制
    public static int getBizBillNumLimitSize() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.voucher.bizbillnum.limit.size", 5000);
    }

    //辅助余额 科目个数因子
    public static int getAssistBalAcctCountFactor(int acctCount) {
        // With the default ranges, 999 accounts give 5 and exactly 1000 give 1, because the upper
        // bound is exclusive.
        String paramValue = BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.report.assistbatch.count.acctcount", "0-1000:5;1000-:1");
        int acctCountFactor = RangeMatcher.findValue(paramValue, acctCount);
        LOG.info("getAssistBalAcctcountFactor: acctCount={}, paramValue={}, acctCountFactor={}",
                acctCount, paramValue, acctCountFactor);
        return acctCountFactor;
    }

    //辅助余额 辅助核算组织个数因子
    public static int getAssistBalOrgCountFactor(int orgCount) {
        // With the default ranges, 9 orgs give 5 and 10 or more give 1.
        String paramValue = BillParamUtil.getStringValue("83bfebc8000017ac", "fi.gl.report.assistbatch.count.orgcount", "0-10:5;10-:1");
        int orgCountFactor = RangeMatcher.findValue(paramValue, orgCount);
        LOG.info("getAssistBalOrgCountFactor: orgCount={}, paramValue={}, orgCountFactor={}",
                orgCount, paramValue, orgCountFactor);
        return orgCountFactor;
    }

    //科目余额表，形态"当前组织模式"-按科目、币别维度回填本币,组织、核算组织也都回填
    public static boolean isBalReportFillAcctOrgCur(){
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.report.balreport.fill.acctorgcur", false);
    }

    /**
     * 获取报表辅助项组件取数枚举值限制
     *
     * @return int
     */
    public static int getRptAssistValLimitSize() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.report.assist.value.limit.size", 2000);
    }

    //是否使用辅助余额表查科目参数
    public static boolean isBalReportAcctUnion() {
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.report.assistbal.acct.union.enable", false);
    }


    //是否启用新版公共业务单元组件 默认true
    public static boolean isOrgComboItemNewVersion() {
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "org.comboitem.newversion.enable", true);
    }

    public static int capacityLimitByMainPreset() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "mainpreset.capacity.limit", 1000000);
    }

    public static int capacityLimitByFifoAutoWriteOff() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fifo.auto.writeoff.capacity.limit", 300000);
    }

    // 是否启用灵活域控件(个人中心)
    public static boolean flexPersonalEnable() {
        // Read from a system property rather than an app parameter; Boolean.parseBoolean accepts
        // "true" in any letter case.
        String flexPersonalEnable = AppHelper.getSystemProperty("flex.personal.enable", Boolean.FALSE.toString());
        LOG.info("flex.personal.enable:{}", flexPersonalEnable);
        return Boolean.parseBoolean(flexPersonalEnable);
    }
}
