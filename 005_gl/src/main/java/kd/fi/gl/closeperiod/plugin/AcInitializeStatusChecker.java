/*
 * Runs as a close-period check that fails while any reciprocal account in the period's account
 * table is still uninitialised. It first collects the master ids of accounts flagged accheck in
 * the account table valid for the period's date range. It then reads those accounts' init-state
 * rows for the organisation and book type. The check passes only when no row reports that
 * initialisation is unfinished by this period. On failure the message lists each offending account
 * number on its own line.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.QFBuilder;

/**
 * 往来科目初始化状态关账检查
 *
 */
public class AcInitializeStatusChecker implements IClosePeriodCheckPlugin {

    private static final String ENDINITPERIOD = "endinitperiod";
    private static final String ISENDINIT = "isendinit";

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        Long orgId = context.getOrgId();
        // The sub-app id carries the book type id as text. A non-numeric value throws
        // NumberFormatException.
        long bookTypeId = Long.parseLong(context.getSubBizAppId());
        Long periodId = context.getPeriodId();

        Set<String> accountNumbersUninitialized = getUnInitAccountSet(orgId, bookTypeId, periodId);

        CheckResult result = new CheckResult();
        boolean success = accountNumbersUninitialized.isEmpty();
        result.setIsSuccess(success);

        List<String> msg = new ArrayList<>(1);
        if (success) {
            msg.add(ResManager.loadKDString("所有往来科目已完成初始化。", "AcInitializeStatusChecker_0", "fi-gl-common"));
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("存在往来科目未完成初始化:\n", "AcInitializeStatusChecker_1", "fi-gl-common"));
            // The set is a HashSet, so the listed account numbers appear in no fixed order.
            accountNumbersUninitialized.forEach((accountNumber) -> sb.append(accountNumber).append("\n"));
            msg.add(sb.toString());
        }
        result.setMessages(msg);
        return result;
    }

    /**
     * Returns the numbers of reciprocal accounts whose init state for this organisation and book
     * type is unfinished. The result is empty when no accheck account exists in the period's
     * table.
     */
    private static Set<String> getUnInitAccountSet(long orgId, long bookTypeId, long periodId) {
        Set<String> accountNumberSet = new HashSet<>(8);

        // 取得当期科目表ID
        long curPeriodAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        //取得期间的起止日期
        QFBuilder qfBuilder = new QFBuilder();
        // The same builder is cleared and reused for the init-state query further down.
        qfBuilder.add("id", QCP.equals, periodId);
        DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                String.join(",", "begindate", "enddate"), qfBuilder.toArray());
        // A missing period stops the check with a GLException, since its dates are needed to pick
        // the valid accounts.
        if (Objects.isNull(periodDO)) {
            throw new GLException(GLErrorCode.common,
                    String.format(ResManager.loadKDString("ID“%s”对应的期间数据不存在，已被删除。", "ReciprocalUtils_11", "fi-gl-common"), periodId));
        }
        // Passes the period's begin and end dates with an accheck=true filter and selects only
        // masterid. The try block closes the DataSet.
        try (DataSet accountDataSet = AccountUtils.getAccountDataSet(orgId, curPeriodAccountTableId,
                periodDO.getDate("begindate"), periodDO.getDate("enddate"), true,
                new QFilter("accheck", QCP.equals, true), "masterid")) {

            Set<Long> acAccountIds = new HashSet<>(10);

            for (Row row : accountDataSet) {
                acAccountIds.add(row.getLong("masterid"));
            }

            // Returning here skips the init-state query when there is no reciprocal account to
            // look up.
            if (CollectionUtils.isEmpty(acAccountIds)) {
                return accountNumberSet;
            }

            // 查询往来科目初始化状态，收集未结束初始化的科目
            qfBuilder.clear();
            qfBuilder.add("org", QCP.equals, orgId);
            qfBuilder.add("booktype", QCP.equals, bookTypeId);
            qfBuilder.add("account.masterid", QCP.in, acAccountIds);
            try (DataSet reciprotalInitStates = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName(), "gl_reci_init_state", String.join(",", "account.masterid", ISENDINIT, ENDINITPERIOD, "account.number"),
                    qfBuilder.toArray(), null)) {
                for (Row row : reciprotalInitStates) {
                    // A row counts only when isendinit is false and its endinitperiod id is not
                    // greater than the checked period id. For example, endinitperiod equal to
                    // periodId is reported. Accounts with no init-state row are never reported.
                    if (!row.getBoolean(ISENDINIT) && row.getLong(ENDINITPERIOD) <= periodId) {
                        accountNumberSet.add(row.getString("account.number"));
                    }
                }
            }
        }
        return accountNumberSet;
    }
}
