/*
 * Finds current-account rows in t_gl_acccurrent that sit in a period before the end-init period of
 * an account whose reconciliation init is finished, and deletes them. queryCheckDataSet builds the
 * check query from the report filter. repairByCondition runs that query, collects the ids and
 * hands them to repairSelected. repairSelected re-runs the same condition limited to those ids,
 * rejects a stale selection, un-writes-off the written-off rows and deletes every selected row in
 * a new transaction. The outcome is logged whether the transaction succeeds or fails.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * 检查并修复参与对账科目中期间早于启用期间的往来数据。
 */
public class BeforeInitPeriodUnit extends AbstractDataCheckAndRepairService {

    @Override
    public String repairSelected(String checkType, List<Long> selectedIds) {
        // A null or empty selection returns a prompt and touches nothing. This also happens when
        // repairByCondition found no matching rows.
        if (CollectionUtils.isEmpty(selectedIds)) {
            return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7",
                    "fi-gl-common", new Object[0]);
        }
        // The ids are spliced into the SQL as a comma-separated list, e.g. [10, 11] becomes
        // "10,11".
        String idsString = StringUtils.join(selectedIds.toArray(), ",");
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(
                " acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,"
                        + "acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate, "
                        + "acct.fbiznum biznum, acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherentry, acct.fsourcetype sourcetype, acct.fvoucherid voucherid");
        // The inner join exposes each init-state account's master id, and acct.faccountid is
        // matched against it. The where clause tests recitemp columns, so rows without an
        // init-state match drop out just as with an inner join.
        sb.append(
                " from t_gl_acccurrent acct left join (select rin.forgid, rin.faccounttableid, rin.fbooktypeid, rin.faccountid, acc.fid, rin.fendinitperiod, acc.fmasterid, rin.fisendinit from "
                        + " t_gl_reci_init_state rin join t_bd_account acc on rin.faccountid  = acc.fid) recitemp "
                        + "on acct.forgid = recitemp.forgid and acct.facctableid = recitemp.faccounttableid and acct.fbooktypeid  = recitemp.fbooktypeid and acct.faccountid = recitemp.fmasterid");
        sb.append(" where 1 =1 ");
        // 参与对账的科目，期间小于启用期间
        sb.append(" and acct.fperiodid < recitemp.fendinitperiod and  acct.fperiodid != 0 and recitemp.fisendinit = '1' ");
        sb.append(" and acct.fid in( ");
        sb.append(idsString);
        sb.append(" )");

        DataSet dataSet = DB.queryDataSet("BeforeInitPeriodUnit_repairSelectedt", DBRoute.of("gl"),
                sb.toString());

        // acctIds receives every id that still meets the condition. writeOffedIds receives only
        // those whose status is not "0".
        List<Long> acctIds = new ArrayList<>(8);
        List<Long> writeOffedIds = new ArrayList<>(8);
        for (Row row : dataSet) {
            Long acctId = row.getLong("id");
            acctIds.add(acctId);
            // 是否已勾销
            if (!"0".equals(row.getString("status"))) {
                writeOffedIds.add(acctId);
            }
        }

        // Every selected id must still meet the condition, otherwise nothing is repaired. For
        // example, if ids 10 and 11 are selected but only 10 comes back (11 was already fixed or
        // changed), the refresh message is returned.
        if (!acctIds.containsAll(selectedIds)) {
            return ResManager.loadKDString("选择数据有误，请刷新后重新选择。", "ReciprocalDataCheckAndRepairPlugin_3",
                    "fi-gl-common", new Object[0]);
        }
        Date now = new Date();
        String tableName = "";
        String logMessage = "";
        String status = "1";
        // requiresNew runs the un-write-off and the delete in their own transaction, separate from
        // any caller transaction, so they commit or roll back together.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 反勾销已勾销的数据
                ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(writeOffedIds);
                // 删除选中的往来数据
                QFilter delFilter = new QFilter("id", "in", selectedIds);
                DeleteServiceHelper.delete("gl_acccurrent", new QFilter[] {delFilter});
            } catch (Exception e) {
                // 业务异常 回滚
                txHandle.markRollback();
                // The failure message and status "0" are captured before rethrowing so that the
                // finally block logs the failure. On success the log carries status "1" and an
                // empty message.
                logMessage = e.getMessage();
                status = "0";
                throw e;
            } 
        } finally {
            // 保存修复日志
            ReciprocalDataRepairUtil.reciDataRepairLog(checkType, now, tableName, logMessage, status);
        }
        // An empty string tells the caller the repair succeeded. Any non-empty return is a message
        // for the user.
        return "";
    }

    @Override
    public String repairByCondition(ReportQueryParam param) {
        List<Long> acctIds = new ArrayList<>(8);
        // The data set is closed once the ids are read, before repairSelected opens its own query.
        try (DataSet dataSet = queryCheckDataSet(param)) {
            for (Row row : dataSet) {
                acctIds.add(row.getLong("id"));
            }
        }
        FilterInfo filterInfo = param.getFilter();
        // The check type from the filter is passed on only so that repairSelected can write it to
        // the repair log.
        String checkType = (String)filterInfo.getValue("checktype");
        return repairSelected(checkType, acctIds);
    }

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        Long orgId = filterInfo.getLong("org");
        Long bookTypeId = filterInfo.getLong("booktype");
        Long accountTableId = filterInfo.getLong("accounttable");
        // When an org is chosen, book type and account table are required because all three are
        // appended to the SQL as equality filters. Without an org (null or 0), the query spans all
        // orgs.
        if (orgId != null && orgId != 0L && (bookTypeId == null || bookTypeId == 0L)) {
            throw new KDBizException(ResManager.loadKDString("请选择账簿类型。", "ReciprocalDataCheckAndRepairPlugin_4",
                    "fi-gl-common", new Object[0]));
        }
        if (orgId != null && orgId != 0L && (accountTableId == null || accountTableId == 0L)) {
            throw new KDBizException(ResManager.loadKDString("请选择科目表", "ReciprocalDataCheckAndRepairPlugin_8",
                    "fi-gl-common", new Object[0]));
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(
                " acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,"
                        + "acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate, "
                        + "acct.fbiznum biznum, acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherentry, acct.fsourcetype sourcetype, acct.fvoucherid voucherid");
        sb.append(
                " from t_gl_acccurrent acct left join (select rin.forgid, rin.faccounttableid, rin.fbooktypeid, rin.faccountid, acc.fid, rin.fendinitperiod, acc.fmasterid, rin.fisendinit from "
                        + " t_gl_reci_init_state rin join t_bd_account acc on rin.faccountid  = acc.fid) recitemp "
                        + "on acct.forgid = recitemp.forgid and acct.facctableid = recitemp.faccounttableid and acct.fbooktypeid  = recitemp.fbooktypeid and acct.faccountid = recitemp.fmasterid");
        sb.append(" where 1 =1 ");
        if (orgId != null && orgId != 0L) {
            sb.append(" and acct.forgid = ").append(orgId);
            sb.append(" and acct.fbooktypeid = ").append(bookTypeId);
            sb.append(" and acct.facctableid = ").append(accountTableId);
        }
        // 参与对账的科目，期间小于启用期间
        sb.append(" and acct.fperiodid < recitemp.fendinitperiod and  acct.fperiodid != 0 and recitemp.fisendinit = '1' ");
        // The caller owns the returned data set and must close it, as repairByCondition does with
        // try-with-resources.
        return DB.queryDataSet("BeforeInitPeriodUnit_queryCheckDataSet", DBRoute.of("gl"), sb.toString());
    }

    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        // Column layout is delegated to the shared current-account column builder.
        return ReciprocalDataRepairUtil.getAccurrentColums(columns);
    }

}
