package kd.fi.gl.closeperiod.plugin;

import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 通知单勾稽状态关账检查: the notices of the vouchers of the book's period that are not checked
 * (勾稽) yet; subclasses look them up in their notice entity and build the result.
 */
public abstract class AbstractNoticeCheckStatusCloseChecker implements IClosePeriodCheckPlugin {

    /**
     * Throws NumberFormatException when the sub-business app id is not a number.
     */
    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        // The sub-business app id carries the book type id.
        long bookTypeId = Long.parseLong(context.getSubBizAppId());
        QFilter[] filters = new QFilter[] {new QFilter("voucher.org", "=", context.getOrgId()),
                new QFilter("voucher.booktype", "=", bookTypeId),
                new QFilter("voucher.period", "=", context.getPeriodId()),
                new QFilter("checkstatus", "!=", "1")};
        // Every filter is on the notice entity and reaches the voucher through its voucher field,
        // so a subclass's entity must have voucher and checkstatus.
        return getCheckResult(filters);
    }

    /**
     * The result for the unchecked notices matched by the filters.
     */
    public abstract CheckResult getCheckResult(QFilter[] qFilters);
}
