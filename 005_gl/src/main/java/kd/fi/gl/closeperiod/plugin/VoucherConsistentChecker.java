/*
 * Close-period check that asks the voucher code rule utilities whether the closing period's
 * voucher numbers have gaps. execute builds a parameter map of organization, book type and period,
 * and confirms an account book exists, throwing a business exception otherwise. It then fetches
 * the organization's voucher code rule; with no rule the check passes. Otherwise the rule's
 * entries and their attributes go to GLBreakPointUtil.checkConsistent, and a first result of "0"
 * fails the check and points the user to the breakpoint view.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.util.GLBreakPointUtil;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

/**
 * @descr: 检查凭证是否存在断号
 */
public class VoucherConsistentChecker implements IClosePeriodCheckPlugin {

    private static final Log LOGGER = LogFactory.getLog(VoucherConsistentChecker.class);


    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        CheckResult checkResult = new CheckResult();
        Long orgId = context.getOrgId();
        Long bookTypeId = Long.valueOf(context.getSubBizAppId());
        // The map keys orgId, booktype and period are the parameters passed to checkConsistent;
        // the period comes from the context, not from the book's current period.
        Map<String, Object> map = new HashMap<>();
        map.put("orgId", orgId);
        map.put("booktype", bookTypeId);
        //获取账簿及其当前期间
        DynamicObject accountBook = ClosePeriodUtils.getAccountBook(orgId, bookTypeId, "curperiod");
        // A missing book for the organization and book type aborts the whole check with an
        // exception instead of returning a failed result.
        if (accountBook == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织ID%1$s与账簿类型ID%2$s对应的账簿不存在。", "VoucherConsistentChecker_0",
                    "fi-gl-common", new Object[]{}), String.valueOf(context.getOrgId()), String.valueOf(Long.valueOf(context.getSubBizAppId()))));
        }

        map.put("period", context.getPeriodId());

        // The log shows the book's current period id, which can differ from the context period
        // used in the check.
        LOGGER.info(ResManager.loadKDString("凭证断号检查项-结账期间:", "VoucherConsistentChecker_1", "fi-gl-common", new Object[]{}) + accountBook.getString("curperiod.id"));
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        obj.set("billstatus", "B");
        obj.set("org", orgId);


        //获取组织对应的凭证编码规则
        CodeRuleInfo coderule = VoucherNumberUtils.getCodeRuleInfo(orgId, "B");
        // An organization without a voucher code rule for status "B" has nothing to check, so it
        // passes.
        if (coderule == null) {
            checkResult.setIsSuccess(true);
        } else {
            //获取编码规则分录
            DynamicObjectCollection ruleEntry = GLBreakPointUtil.getCodeRuleEntry(coderule);
            List<HashMap<String, String>> codeRuleEntryAttributes = GLBreakPointUtil.getAttributeFromCodeRuleEntry(ruleEntry);
            // The rule's non-break flag is passed through unchanged; only the first element of the
            // returned array is read below.
            String[] consistent = GLBreakPointUtil.checkConsistent(coderule.getId(), codeRuleEntryAttributes, map, 0, coderule.getIsNonBreak());

            String isconsistent = consistent[0];
            LOGGER.info(ResManager.loadKDString("凭证断号检查项-是否断号:", "VoucherConsistentChecker_2", "fi-gl-common", new Object[]{}) + isconsistent);
            // Any value other than "0", including null, is treated as consistent and passes.
            if ("0".equals(isconsistent)) {
                checkResult.setIsSuccess(false);
                // The failure links to the gl_voucherbreakpoint view so the user can inspect the
                // gaps.
                checkResult.setOnlineViewId("gl_voucherbreakpoint");
                List<String> errorMsg = new ArrayList<>(1);
                errorMsg.add(ResManager.loadKDString("凭证存在断号", "VoucherConsistentChecker_3", "fi-gl-common", new Object[]{}));
                checkResult.setMessages(errorMsg);
            } else {
                checkResult.setIsSuccess(true);
            }
        }
        return checkResult;
    }
}
