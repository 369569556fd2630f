/*
 * Close-period check that fails when an enabled, unfinished amortization scheme of the closing
 * organization and book type has not produced a voucher for the closing period. execute first
 * looks up the period and skips the check for adjustment periods. It then collects candidate
 * scheme ids whose start period shares the period's type and is not after it. Schemes that already
 * have an amortization voucher relation at or after the period are dropped. The rest go to
 * excludeNormalCustomSchemes, which drops custom-policy schemes not due this period and returns
 * the numbers to report.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.VoucherAmortStatus;
import kd.fi.gl.enums.VoucherRelationTypeEnum;
import kd.fi.gl.util.QFBuilder;

/**
 * @descr: 检查摊销方案本期是否已经生成凭证
 */
public class VoucherAmortStatusChecker implements IClosePeriodCheckPlugin {
    private static final String KEY_ISADJUSTPERIOD = "isadjustperiod";
    private static final String KEY_BOOKSTYPE = "accountbooks";

    /**
     * Matches schemes whose start period belongs to the given period type and whose start period
     * id is no greater than the closing period id, so schemes whose start period id is greater are
     * not checked.
     */
    private QFilter getPeriodFilter(long periodTypeId, long periodId) {
        String startPeriodTypeField = "startperiod.periodtype";
        String startPeriodField = "startperiod";
        QFilter startLessCurPeriod = new QFilter(startPeriodTypeField, "=", periodTypeId).and(new QFilter(startPeriodField, "<=", periodId));
        return startLessCurPeriod;
    }

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        CheckResult checkResult = new CheckResult();
        checkResult.setIsSuccess(true);
        QFilter idFilter = new QFilter("id", "=", context.getPeriodId());
        QFilter notAdjustFilter = new QFilter(KEY_ISADJUSTPERIOD, "=", "0");
        // Returns null when the id is an adjustment period or does not exist; the check then
        // passes without querying any schemes.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "periodtype", new QFilter[]{idFilter, notAdjustFilter});
        if (null != period) {
            QFilter orgFilter = new QFilter("org", "=", context.getOrgId());
            // The sub-business app id of the context is parsed as the book type id; a non-numeric
            // value throws NumberFormatException.
            QFilter bookTypeFilter = new QFilter(KEY_BOOKSTYPE, "=", Long.valueOf(context.getSubBizAppId()));
            QFilter enableFilter = new QFilter(VoucherAmortStatus.ENABLE.getField(), "=", VoucherAmortStatus.ENABLE.getValue());
            QFilter ongoingFilter = new QFilter(VoucherAmortStatus.FINISH.getField(), "!=", VoucherAmortStatus.FINISH.getValue());
            QFilter periodFilter = getPeriodFilter(period.getLong("periodtype"), context.getPeriodId());

            // A limit of -1 returns every matching primary key; an empty result leaves the default
            // success in place.
            List<Object> unFinishSchemes = QueryServiceHelper.queryPrimaryKeys("gl_voucheramortacheme", new QFilter[]{orgFilter, bookTypeFilter, enableFilter, ongoingFilter, periodFilter}, null, -1);
            if (!unFinishSchemes.isEmpty()) {

                QFilter typeFilter = new QFilter("type", "=", VoucherRelationTypeEnum.VOUCHER_AMORTIZATION.getValue());
                QFilter srcEntityFilter = new QFilter("srcentity", "in", unFinishSchemes);
                //检查摊销方案本期是否已经生成凭证
                QFilter periodLargeFilter = new QFilter("period", ">=", context.getPeriodId());
                // A relation row of the amortization type at the closing period or any later
                // period counts as a voucher already generated for that scheme.
                DynamicObjectCollection amortSchemeDyns = QueryServiceHelper.query("gl_voucherrelation", "srcentity", new QFilter[]{typeFilter, srcEntityFilter, periodLargeFilter});
                List<Object> amortSchemes = amortSchemeDyns.stream().map(x -> x.get("srcentity")).distinct().collect(Collectors.toList());
                // What remains are schemes with no such voucher; for example, candidates {A, B, C}
                // with relations for A and C leave {B}.
                unFinishSchemes.removeAll(amortSchemes);
                Collection<Object> mayErrPks = unFinishSchemes;
                // The returned list holds scheme numbers rather than ids, so the message shows the
                // codes users see.
                List<String> errNumbers = excludeNormalCustomSchemes(mayErrPks, context.getPeriodId());
                //这一步是为了排除本期无需生成凭证的自定义策略方案
                if (!errNumbers.isEmpty()) {
                    List<String> errorMsg = new ArrayList<>(1);
                    // The whole number list goes into a single message through List.toString,
                    // giving text such as [S01, S02].
                    errorMsg.add(String.format(ResManager.loadKDString("以下方案本期未生成凭证：%s。", "VoucherAmortStatusChecker_0","fi-gl-common",new Object[0]), errNumbers));
                    checkResult.setIsSuccess(false);
                    checkResult.setMessages(errorMsg);
                } else {
                    checkResult.setIsSuccess(true);
                }
            }
        }
        return checkResult;
    }

    /**
     * Loads the candidate schemes with their custom policy rows and keeps a scheme unless its
     * amortization style is "4" and none of its policy rows has a cperiod equal to the closing
     * period. For example, a style "4" scheme with policy periods P1 and P3 is dropped when
     * closing P2 and kept when closing P3. A scheme of any other style is always kept. Returns the
     * numbers of the kept schemes.
     */
    private List<String> excludeNormalCustomSchemes(Collection<Object> errPks, Long periodId) {
        QFilter[] filters = new QFBuilder("id", "in", errPks).toArray();
        return Arrays.stream(BusinessDataServiceHelper.load("gl_voucheramortacheme", "custompolicies.cperiod,number,amortstyle", filters))
                //自定义策略的模式只需要保留生成周期为本期的自定义策略
                .filter(scheme -> !scheme.getString("amortstyle").equals("4") || scheme.getDynamicObjectCollection("custompolicies").stream()
                        .map(row -> row.getLong("cperiod_id")).collect(Collectors.toList()).contains(periodId))
                .map(scheme -> scheme.getString("number")).collect(Collectors.toList());
    }
}
