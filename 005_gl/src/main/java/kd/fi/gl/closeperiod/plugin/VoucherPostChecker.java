/*
 * Close-period check that fails while the closing organization, book type and period still hold
 * unposted vouchers that are not voided. It first runs an existence test. Only on a hit does it
 * build the matching serialized filter, so the voucher list can open preset to those vouchers.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.constant.Voucher;

public class VoucherPostChecker implements IClosePeriodCheckPlugin {
    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        CheckResult result = new CheckResult();
        QFilter post = new QFilter("ispost", "=", "0");
        QFilter valid = new QFilter("billstatus", "!=", 'D');//排除作废单据
        // Voucher.exists takes the organization as a one-element array together with book type and
        // period; true means at least one unposted, non-voided voucher exists.
        boolean ispost = Voucher.exists(new long[]{context.getOrgId()}, Long.parseLong(context.getSubBizAppId()), context.getPeriodId(), new QFilter[]{post, valid});
        if (!ispost) {
            result.setIsSuccess(true);
        } else {
            // Rebuilds the same conditions as one filter chained with and, adding book type,
            // period and organization that exists received as separate arguments.
            QFilter qf = new QFilter("booktype", "=", Long.valueOf(context.getSubBizAppId()));
            qf.and(post);
            qf.and(valid);
            qf.and("period", "=", context.getPeriodId());
            qf.and("org", "=", context.getOrgId());
            result.setIsSuccess(false);
            // The serialized filter plus the gl_voucher view id let the result open the voucher
            // list showing exactly the offending vouchers.
            result.setOnlineQueryParams(qf.toSerializedString());
            result.setOnlineViewId("gl_voucher");
            List<String> errorMsg = new ArrayList<>(1);
            errorMsg.add(ResManager.loadKDString("存在未过账凭证。", "VoucherPostChecker_0", "fi-gl-common", new Object[0]));
            result.setMessages(errorMsg);
        }
        return result;
    }
}
