// Stand-in only (no such platform type here): the platform's period-close operation ("closeperiod") of a book.
package kd.bos.ext.fi.operation.closeperiod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.ext.fi.fcm.CheckExecutionResult;
import kd.bos.ext.fi.fcm.CheckItemExecutionParam;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.ExecuteStatus;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultServiceHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Closes each book's current period: the close check items of the application (option "bizapp") run for the
 * book's org, book type (the field the option "booktype" names) and current period, each result recorded under
 * the option "closeCacheKey" (with the item's icon, and the online view and query its checker gave). When all pass,
 * the book's current period moves to the next period of its period type, which the option "openedperiod" returns; a
 * book that fails keeps its period and the operation's message names the failed items.
 */
public class ClosePeriodOp extends AbstractOperationServicePlugIn {
    /** The close's icon of an item that has none, as the general ledger's own close results give it. */
    private static final String DEFAULT_ICON = "kingdee/fi/images/pc/icon/menu/7qmjz_48_48.png";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String appId = BizAppServiceHelp.getAppIdByAppNumber(getOption().getVariableValue("bizapp", "gl"));
        String typeField = getOption().getVariableValue("booktype", "bookstype");
        String resultKey = getOption().getVariableValue("closeCacheKey", null);
        List<DynamicObject> closed = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        for (DynamicObject book : e.getDataEntities()) {
            long periodId = book.getLong("curperiod_id");
            CheckItemExecutionParam param = new CheckItemExecutionParam();
            param.setBizAppId(appId);
            param.setSubBizAppId(String.valueOf(book.getLong(typeField + "_id")));
            param.setOrgId(book.getLong("org_id"));
            param.setPeriodId(periodId);
            CheckExecutionResult checks = ClosePeriodCheckExecutor.instance.execute(param);
            List<CloseCheckItemResult> results = new ArrayList<>();
            for (CheckExecutionResult.CheckResultWrapper item : checks.getItemCheckResultList()) {
                boolean pass = item.getExecuteStatus() == ExecuteStatus.PASS;
                CheckResult checked = item.getCheckResult(); // the checker's own online view and its query
                String view = checked != null && checked.getOnlineViewId() != null ? checked.getOnlineViewId() : item.getCheckItem().getOnlineViewId();
                String icon = item.getCheckItem().getCustomizeIcon();
                results.add(CloseCheckItemResult.build(pass ? "1" : "0", item.getCheckItem().getName(), item.getErrMsg(),
                        icon == null || icon.isEmpty() ? DEFAULT_ICON : icon, view, checked == null ? null : checked.getOnlineQueryParams()));
                if (!pass) {
                    failures.add(item.getCheckItem().getName() + ": " + item.getErrMsg());
                }
            }
            if (resultKey != null) {
                ClosePeriodResultServiceHelper.recordItemResult(resultKey, results);
            }
            DynamicObject next = ORM.storeLoad("bd_period", new QFilter[] {new QFilter("periodtype", "=", book.getLong("periodtype_id")),
                    new QFilter("id", ">", periodId)}).stream().min(Comparator.comparingLong(p -> p.getLong("id"))).orElse(null);
            if (next == null) {
                failures.add("no period after " + periodId);
            } else if (checks.isFinalApproval()) {
                book.set("curperiod", next);
                closed.add(book);
                getOption().setVariableValue("openedperiod", String.valueOf(next.getPkValue()));
            }
        }
        SaveServiceHelper.save(closed.toArray(new DynamicObject[0]));
        if (!failures.isEmpty()) {
            getOperationResult().setMessage(String.join("\n", failures));
        }
        e.setDataEntities(closed.toArray(new DynamicObject[0]));
    }
}
