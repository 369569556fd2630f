/*
 * Finds reciprocal ledger records (gl_acccurrent) whose status is not "0" yet have no matching row
 * in the reciprocal log, and repairs them by reversing the write-off and restoring their balances.
 * queryCheckDataSet builds the candidate list from two raw SQL queries. Positive foreign amounts
 * are checked against the log's buyer entry column and negative ones against its write-off entry
 * column. repairByCondition feeds the ids from that list to repairSelected, which does the work in
 * a transaction of its own. Once that transaction starts, a repair log entry is written whether it
 * commits or fails.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

public class NoReciprocalLogUnit extends AbstractDataCheckAndRepairService {

    /**
     * Returns the localized prompt for an empty selection and null after a successful repair; a
     * failure is rethrown after its rollback is marked.
     */
    @Override
    public String repairSelected(String checkType, List<Long> recordIds) {
        // Outcome fields for the repair log: status "1" with an empty message means success, and
        // the catch block overwrites both before the finally block logs them.
        String tableName = "";
        String logMessage = "";
        String status = "1";
        if(CollectionUtils.isEmpty(recordIds)){
            return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7",
                    "fi-gl-common", new Object[0]);
        }
        List<QFilter> lstFilters = new ArrayList<>(16);
        lstFilters.add(new QFilter("id", QCP.in, recordIds));
        // Reads each selected record's status and full foreign and local amounts before anything
        // changes, so they can become the restored balances.
        DataSet reciprocalDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"gl_acccurrent","id as acctid,status,amountfor,amount",
                lstFilters.toArray(new QFilter[0]),null);

        Map<Long, Tuple<BigDecimal,BigDecimal>> entryAndAmountMap = new HashMap<>(8);
        List<Long> writeOffedIds = new ArrayList<>(16);
        // Status "0" is treated as not written off, and any other status is queued for
        // un-write-off. For example, id 10 with amountfor 100, amount 700 and status "1" maps to
        // (100, 700) and lands in writeOffedIds.
        for(Row row : reciprocalDataSet.copy()) {
            BigDecimal  amountfor = row.getBigDecimal("amountfor");
            BigDecimal amount = row.getBigDecimal("amount");
            Long acctId = row.getLong("acctid");
            entryAndAmountMap.put(acctId,new Tuple<>(amountfor, amount));
            if(!"0".equals(row.getString("status"))){
                writeOffedIds.add(acctId);
            }
        }
        Date now = new Date();

        // The un-write-off and the balance update share this new transaction, so a failure in
        // either step rolls both back.
        try(TXHandle h = TX.requiresNew()) {
            try {
                //反核销已核销的往来记录
                ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(writeOffedIds);
                //更新核销状态和金额
                DynamicObject[] accts = BusinessDataServiceHelper.load(recordIds.toArray(), EntityMetadataCache.getDataEntityType("gl_acccurrent"));
                // Each loaded record gets its balances reset to its full amounts and its status
                // set to "0". A record absent from the earlier query keeps its values.
                for (DynamicObject dynamicObject : accts) {
                    Tuple<BigDecimal, BigDecimal> amountAndAmountlocalTuple = entryAndAmountMap.get(dynamicObject.getLong("id"));
                    if(amountAndAmountlocalTuple != null){
                        dynamicObject.set("amountbalfor", amountAndAmountlocalTuple.item1);
                        dynamicObject.set("amountbal", amountAndAmountlocalTuple.item2);
                        dynamicObject.set("status", "0");
                    }
                }
                SaveServiceHelper.update(accts);
            } catch (Exception e) {
                // Marking rollback before rethrowing undoes both steps, and the message and status
                // "0" are kept for the log written in finally.
                h.markRollback();
                logMessage = e.getMessage();
                status = "0";
                throw e;
            }
        }finally {
            //记录日志
            ReciprocalDataRepairUtil.reciDataRepairLog(checkType,now,tableName,logMessage,status);
        }
        return null;
    }

    @Override
    public String repairByCondition(ReportQueryParam param) {
        // Every id the check query returns is repaired. An empty result reaches repairSelected,
        // which answers with its select-rows prompt.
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
    public DataSet queryCheckDataSet(ReportQueryParam param) {
        FilterInfo filterInfo = param.getFilter();
        Long orgId = filterInfo.getLong("org");
        Long bookTypeId = filterInfo.getLong("booktype");
        Long accountTableId = filterInfo.getLong("accounttable");
        // Scoping by organization is optional, but once an org is chosen, both book type and
        // account table are required. With no org (null or 0), the check covers every
        // organization.
        if(orgId != null && orgId != 0){
            if(bookTypeId == null || bookTypeId == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择账簿类型。", "ReciprocalDataCheckAndRepairPlugin_4",
                        "fi-gl-common", new Object[0]));
            }
            if(accountTableId == null || accountTableId == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择科目表",
                        "ReciprocalDataCheckAndRepairPlugin_8",
                        "fi-gl-common", new Object[0]));
            }
        }

		//查询标识是买方的分录的sql
        StringBuilder buyerentrySb = new StringBuilder();
        // Buyer-side candidates are records not in status "0" with a positive foreign amount and
        // no log row naming them as buyer entry; the left join leaves rin.fid null for these.
        buyerentrySb.append("select ")
                .append(" acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,")
                .append("acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate,")
                .append(" acct.fbiznum biznum, acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherentry, acct.fsourcetype sourcetype, acct.fvoucherid voucherid")
                .append(" from t_gl_acccurrent acct ")
                .append(" left join t_gl_reciprocal_log rin on acct.fid = rin.fbuyerentryid")
                .append(" where ")
                .append(" acct.fstatus != '0' and rin.fid is null and acct.famountfor > 0");
        // The ids are appended as literal numbers. All three come from the filter and were checked
        // above whenever the org is set.
        if(orgId != null && orgId != 0){
            buyerentrySb.append(" and acct.forgid = ").append(orgId);
            buyerentrySb.append(" and acct.fbooktypeid = ").append(bookTypeId);
            buyerentrySb.append(" and acct.facctableid = ").append(accountTableId);
        }
        DataSet buyerentrySet = DB.queryDataSet("NoReciprocalLogUnit_buyerentry_queryCheckDataSet",DBRoute.of("gl"),buyerentrySb.toString());

        //查询标识是核销方分录的sql
        StringBuilder writeoffentrySb = new StringBuilder();
        // Write-off-side candidates use the same shape, but take negative foreign amounts and look
        // for the record in the log's write-off entry column.
        writeoffentrySb.append("select ")
                .append(" acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate, acct.fbiznum biznum, acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherentry, acct.fsourcetype sourcetype, acct.fvoucherid voucherid")
                .append(" from t_gl_acccurrent acct")
                .append(" left join t_gl_reciprocal_log rin on acct.fid = rin.fwriteoffentryid")
                .append(" where ")
                .append(" acct.fstatus != '0' and rin.fid is null and acct.famountfor < 0");
        if(orgId != null && orgId != 0){
            writeoffentrySb.append(" and acct.forgid = ").append(orgId);
            writeoffentrySb.append(" and acct.fbooktypeid = ").append(bookTypeId);
            writeoffentrySb.append(" and acct.facctableid = ").append(accountTableId);
        }
        DataSet writeoffentrySet = DB.queryDataSet("NoReciprocalLogUnit_writeoffentry_queryCheckDataSet",DBRoute.of("gl"),writeoffentrySb.toString());

        // The sign of the foreign amount splits the two result sets, so no record comes from both.
        // A record with a zero foreign amount is never returned.
        return buyerentrySet.union(writeoffentrySet);
    }

    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
        return ReciprocalDataRepairUtil.getAccurrentColums(columns);
    }

}
