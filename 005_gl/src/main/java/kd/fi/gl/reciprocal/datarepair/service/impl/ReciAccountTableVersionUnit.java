/*
 * Repairs reciprocal ledger versions that have no booked date. It copies entry direction, creator,
 * write-off person and booked date from the version whose effective date equals the initial begin
 * date from GLUtil. queryCheckDataSet lists versions with a null booked date whose effective date
 * is not that initial date. repairSelected maps the chosen ids to their master ids, reads the
 * initial-date version of each master, and batch-updates the other rows of that master in a new
 * transaction. repairByCondition feeds every id from the check query into repairSelected, and a
 * log entry is written once the transaction starts, whether it commits or fails.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 弹窗异常数据检查修复单元：往来帐-入账日期版本数据不存在
 */
public class ReciAccountTableVersionUnit extends AbstractDataCheckAndRepairService {

    /**
     * Placeholders in order are entry direction, creator, write-off person, booked date, master
     * id, and an id to leave out. Every row of that master except the one with that id is
     * overwritten.
     */
    private static final String UPDATE_ACCCURRENT_SQL = "update t_gl_acccurrent set fentrydc =?, fcreatorid =?, fwriteoffpersonid =?, " +
            "fbookeddate =? WHERE fmasterid =? and fid !=?";

    @Override
    public String repairSelected(String checkType, List<Long> recordIds) {
        if(CollectionUtils.isEmpty(recordIds)){
            return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7",
                    "fi-gl-common", new Object[0]);
        }
        List<QFilter> versionFilters = new ArrayList<>(1);
        versionFilters.add(new QFilter("id",QCP.in,recordIds));
        // A set, so several selected versions of the same master yield one master id and that
        // master is updated once.
        Set<Long> masterIds = new HashSet<>(recordIds.size());
        try(DataSet versionDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"gl_acccurrent","masterid",
                versionFilters.toArray(new QFilter[0]),null)){
            versionDataSet.forEach(v->{
                masterIds.add(v.getLong("masterid"));
            });
        }
        List<QFilter> lstFilters = new ArrayList<>(2);
        lstFilters.add(new QFilter("masterid", QCP.in, masterIds));
        // Only the version effective on the initial begin date supplies the copied values. A
        // master without such a version gets no update at all.
        lstFilters.add(new QFilter("effectivedate", QCP.equals, GLUtil.getInitBeginDate()));
        DataSet reciprocalDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"gl_acccurrent","masterid, entrydc, creator, writeoffperson, bookeddate",
                lstFilters.toArray(new QFilter[0]),null);
        Date now = new Date();
        String tableName = "";
        String logMessage = "";
        String status = "1";
        try(TXHandle h = TX.requiresNew()) {
            try {
                //用初始版本的数据更新同一主记录下其他版本的入账日期等字段
                List<Object[]> updateParams  = new ArrayList<>(recordIds.size());
                for(Row row : reciprocalDataSet){
                    // The master id fills both the fmasterid and fid placeholders, so the row
                    // whose own id equals its master id is left as is. Every other version of that
                    // master receives the copied values.
                    updateParams.add(new Object[]{row.get("entrydc"),row.get("creator"),row.get("writeoffperson"),row.get("bookeddate"),row.get("masterid"),row.get("masterid")});
                    // A batch is sent once 1000 parameter sets are queued, then the list is
                    // cleared. For example, 2,500 source rows go out as 1000 and 1000 inside the
                    // loop, and the remaining 500 after it.
                    if(updateParams.size() > 999){
                        DB.executeBatch(new DBRoute("fi"),UPDATE_ACCCURRENT_SQL,updateParams);
                        updateParams.clear();
                    }
                }
                // Flushes the last partial batch; when no source row was found, no statement is
                // executed.
                if (!updateParams.isEmpty()){
                    DB.executeBatch(new DBRoute("fi"),UPDATE_ACCCURRENT_SQL,updateParams);
                }
            } catch (Exception e) {
                // Marking rollback undoes every batch already sent in this transaction; the
                // message and status "0" go to the log in finally before the exception is
                // rethrown.
                h.markRollback();
                logMessage = e.getMessage();
                status = "0";
                throw e;
            }
        }finally {
            //记录日志
            ReciprocalDataRepairUtil.reciDataRepairLog(checkType,now,tableName,logMessage,status);
        }
        return "";
    }

    @Override
    public String repairByCondition(ReportQueryParam param) {
        // Every id from the check query is repaired. An empty result reaches repairSelected, which
        // answers with its select-rows prompt.
        List<Long> recordIds = new ArrayList<>(8);
        try (DataSet dataSet = queryCheckDataSet(param)) {
            for(Row row : dataSet){
                recordIds.add(row.getLong("id"));
            }
        }
        //获取查询条件中的检查类型
        String checkType = (String)param.getFilter().getValue("checktype");
        return this.repairSelected(checkType, recordIds);
    }

    @Override
    public DataSet queryCheckDataSet(ReportQueryParam param){
        FilterInfo filterInfo = param.getFilter();
        Long orgId = filterInfo.getLong("org");
        Long bookTypeId = filterInfo.getLong("booktype");
        // The org filter is optional, but a chosen org needs a book type. With no org (null or 0),
        // versions of every organization are checked.
        if(orgId != null && orgId != 0 && (bookTypeId == null || bookTypeId == 0)){
            throw new KDBizException(ResManager.loadKDString("请选择账簿类型。", "ReciprocalDataCheckAndRepairPlugin_4",
                    "fi-gl-common", new Object[0]));
        }
        SqlBuilder querySql = new SqlBuilder();
        // Candidates are versions with no booked date. The condition added next excludes the
        // initial-date versions, which serve as the source of the copied values.
        querySql.append(" select  acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,"
                + "acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate,"
                + " acct.fbiznum biznum, acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherentry, acct.fsourcetype sourcetype, acct.fvoucherid voucherid"
                + " from t_gl_acccurrent acct"
                + " where"
                + " acct.fbookeddate is null", new Object[0]);
        querySql.append(" and feffectivedate != ? ",new Object[]{GLUtil.getInitBeginDate()});
        if(orgId != null && orgId != 0){
            // Org and book type are bound as parameters and only added when an org is set.
            querySql.append(" and acct.forgid = ?",new Object[]{orgId});
            querySql.append(" and acct.fbooktypeid = ?",new Object[]{bookTypeId});
        }
        DataSet queryDataSet = DB.queryDataSet("ReciAccountTableVersionUnit_queryCheckDataSet", DBRoute.of("fi"), querySql);
        return queryDataSet;
    }

    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        return ReciprocalDataRepairUtil.getAccurrentColums(columns);
    }

}
