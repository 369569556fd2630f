/*
 * Finds reciprocal balance records in gl_acccurrent whose assist group disagrees with their
 * voucher entry or with the assist types enabled on the entry's account, and rebuilds those groups
 * from the voucher entry. queryCheckDataSet gathers record ids by org, book type and account
 * table. It checks them in batches through getErrorAcctAssgrpIds and returns the full rows of the
 * flagged ids. repairByCondition runs that query and passes the ids to repairSelected.
 * repairSelected derives a new group per voucher entry, reverses write-offs of affected records
 * and saves the new group ids inside a new transaction, logging each attempt that reaches that
 * step.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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
import kd.fi.gl.util.FlexUtils;

/**
 * @Description 核算维度存在无效核算维度类型等异常。
 **/
public class AssgrpErrorUnit extends AbstractDataCheckAndRepairService {
    /**
     * Entity of assist group detail rows; each row links a group id (hg) to one assist type
     * (asstype) and its value (assval), so a group with several dimensions spans several rows.
     */
    private static final String ASSIST_DB = "gl_assist_bd";

    /**
     * Batch threshold of 300,000 ids; queryCheckDataSet flushes a batch only once the set grows
     * past it, so a full batch holds 300,001 ids.
     */
    private static final Integer batchCount = 30000*10;

    @Override
    public String repairSelected (String checkType, List<Long> recordIds) {
        // Results are returned as localized message text rather than thrown; the empty string at
        // the end of the method marks success.
        if (CollectionUtils.isEmpty(recordIds)){
            return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7", "fi-gl-common");
        }

        //  1、根据id查出往来账余额表数据（凭证分录id/凭证id）；
        //  2、根据凭证id，凭证分录id，核算项目 查询匹配凭证分录的核算组和分录ID
        //  3、修复核算组

        // 往来账余额表数据
        List<QFilter> lstFilters = new ArrayList<>(16);
        lstFilters.add(new QFilter("id", QCP.in, recordIds));
        DataSet reciprocalDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_acccurrent", "id as acctid,voucherentry,voucherid,period,status",
                lstFilters.toArray(new QFilter[0]),
                null);

        List<Long> vchEntryIds = new ArrayList<>(16);
        List<Long> voucherIds = new ArrayList<>(16);
        // Iterates a copy, leaving reciprocalDataSet unconsumed for the join below. Records with a
        // null entry or voucher id are left out of the filters, so they find no entry in the join
        // and get no new group.
        for (Row record : reciprocalDataSet.copy()){
            Long voucherentry = record.getLong("voucherentry");
            if (voucherentry !=null){
                vchEntryIds.add(voucherentry);
            }
            Long voucherId = record.getLong("voucherid");
            if (voucherId !=null){
                voucherIds.add(voucherId);
            }
        }
        // 匹配凭证id & 匹配凭证分录;
        QFilter vchfilters = new QFilter("entries.id", QCP.in, vchEntryIds);
        // Both filters apply together: an entry qualifies only when its id and its voucher's id
        // are both among the collected ones.
        QFilter voucherIdfilters = new QFilter("id", QCP.in, voucherIds);
        DataSet vchEntryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_voucher","entries.id entryid,entries.account entryaccount,entries.assgrp entryassgrp",
                new QFilter[]{vchfilters,voucherIdfilters}, null);

        if (vchEntryDataSet.isEmpty()){
            return ResManager.loadKDString("往来账记录没有对应凭证分录", "ReciprocalDataCheckAndRepairPlugin_5", "fi-gl-common");
        }
        // 关联往来账余额表/凭证要素
        DataSet resultDt = reciprocalDataSet.join(vchEntryDataSet).on("voucherentry", "entryid")
                .select(new String[]{"acctid","voucherentry","voucherid","entryassgrp","entryaccount","period","status"},
                        new String[]{"entryid"})
                .finish();
        // The inner join on voucherentry = entryid keeps only records whose entry was found and
        // adds that entry's account and group; column lists are read so every field carries
        // through the next joins.
        List<String> resultDtCols = ReciprocalDataRepairUtil.getDataSetCols(resultDt);

        // 筛选出已核销的记录ID，并收集分录科目和核算组ID
        List<Long> writeOffedIds = new ArrayList<>(16);
        List<Long> accountIds = new ArrayList<>(16);
        Set<Long> assgrpIds = new HashSet<>(16);
        // accountIds may repeat an account while group ids go into a set. Any status other than
        // "0" puts the record on the list to be un-written-off before its group changes.
        for (Row row : resultDt.copy()){
            Long acctid = row.getLong("acctid");
            Long vchentryAssgrp = row.getLong("entryassgrp");
            Long entryaccount = row.getLong("entryaccount");   // 分录科目
            accountIds.add(entryaccount);
            assgrpIds.add(vchentryAssgrp);

            if (!"0".equals(row.getString("status"))){
                writeOffedIds.add(acctid);
            }
        }

        // 获取凭证分录的核算组
        DataSet vchEntryAssgrpDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), ASSIST_DB,
                "hg entryhg,asstype entryasstype,assval entryassval",
                new QFilter[]{new QFilter("hg",QCP.in, assgrpIds)},
                null);

        List<String> vchEntryAssgrpDtCols = ReciprocalDataRepairUtil.getDataSetCols(vchEntryAssgrpDt);

        // Returns when none of the entries' groups has detail rows. The inner join that follows
        // yields one row per record and per dimension of its entry's group.
        if (vchEntryAssgrpDt == null || vchEntryAssgrpDt.isEmpty()) {
            return ResManager.loadKDString("凭证分录的维度有误", "ReciprocalDataCheckAndRepairPlugin_9", "fi-gl-common");
        }

        // 凭证分录关联核算维度
        DataSet vchentryJoinAssDt = resultDt.join(vchEntryAssgrpDt).on("entryassgrp",
                        "entryhg").select(resultDtCols.toArray(new String[0]),
                        vchEntryAssgrpDtCols.toArray(new String[0]))
                .finish();

        List<String> vchentryJoinAssDtCols = ReciprocalDataRepairUtil.getDataSetCols(vchentryJoinAssDt);

        // 获取分录科目的核算维度
        List<QFilter> accFilters = new ArrayList<>(2);
        QFilter accTableFilter = new QFilter("id",QCP.in,accountIds);
        accFilters.add(accTableFilter);
        QFilter accheckFilter = new QFilter("checkitementry.enaccheck", QCP.equals,"1");
        accFilters.add(accheckFilter);

        // 只取分录科目的核算维度类型
        DataSet accountDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                "id accountid,checkitementry.asstactitem.flexfield accountflextype",
                accFilters.toArray(new QFilter[0]), null);

        // Only check items with enaccheck = "1" are read, so accountDt holds one row per account
        // and enabled assist type; no rows means no entry account enables any type.
        if (accountDt == null || accountDt.isEmpty()) {
            return ResManager.loadKDString("凭证分录的科目有误。", "ReciprocalDataCheckAndRepairPlugin_10", "fi-gl-common");
        }

        // Joining on both account and assist type keeps an entry dimension only when its type is
        // enabled on the entry's account; other dimensions are dropped from the rebuilt group.
        List<String> accountDtCols = ReciprocalDataRepairUtil.getDataSetCols(accountDt);

        // 凭证分录核算组信息与科目核算维度关联
        DataSet resultAndAccountDt = vchentryJoinAssDt.join(accountDt).on("entryaccount", "accountid")
                .on("entryasstype", "accountflextype")
                .select(vchentryJoinAssDtCols.toArray(new String[0]),
                        accountDtCols.toArray(new String[0]))
                .finish();

        Map<Long, Map<String,Object>> vchentryAndAssgrpMap
                = new HashMap<>(16);
        // Builds entryid -> (assist type -> value). Example: an entry whose group has type A = v1
        // and type B = v2, with only A enabled on its account, ends with {A=v1}. Records sharing
        // one entry write the same pairs, so each entry appears once.
        for (Row row : resultAndAccountDt){
            Long entryid = row.getLong("entryid");
            Map<String,Object> assgrpTypeAndValueMap = vchentryAndAssgrpMap.get(entryid);
            String accounttype = row.getString("accountflextype");
            Object entryassval = row.get("entryassval");//核算维度类型：值
            if (assgrpTypeAndValueMap == null){
                assgrpTypeAndValueMap = new HashMap<>(6);
            }
            assgrpTypeAndValueMap.put(accounttype, entryassval);
            vchentryAndAssgrpMap.put(entryid, assgrpTypeAndValueMap);
        }
        // Empty when no entry dimension survived the account filter; nothing is saved then.
        if (vchentryAndAssgrpMap.isEmpty()){
            return ResManager.loadKDString("没有需要修复的维度数据。", "ReciprocalDataCheckAndRepairPlugin_6", "fi-gl-common");
        }

        // 凭证分录ID 与 核算组ID 映射
        Map<Long,Long> vchEntryAndAssgrpIdMap = new HashMap<>(16);
        for (Map.Entry<Long, Map<String, Object>> entry : vchentryAndAssgrpMap.entrySet()) {
            Long vchentryId = entry.getKey();
            Map<String, Object> flexFieldToValue = entry.getValue();
            // FlexUtils.saveFlexData turns each type-to-value map into a group id; these ids are
            // obtained before the transaction below opens.
            long assgrpId = FlexUtils.saveFlexData(flexFieldToValue);
            vchEntryAndAssgrpIdMap.put(vchentryId, assgrpId);
        }

        // tableName stays empty; status "1" and an empty message are logged unless the block below
        // fails.
        Date now = new Date();
        String tableName = "";
        String logMessage = "";
        String status = "1";
        // requiresNew runs the un-write-off and the save in a transaction of their own, so a
        // failure rolls both back together.
        try(TXHandle txHandle = TX.requiresNew()){
            // Written-off records are reversed before the groups are updated, within the same
            // transaction.
            try {
                // 反核销
                ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(writeOffedIds);

                // 根据主键Id修复核算组
                DynamicObject[] accts = BusinessDataServiceHelper.load(recordIds.toArray(),
                        EntityMetadataCache.getDataEntityType("gl_acccurrent"));
                // Records whose entry got no new group id, such as those dropped by the joins, are
                // saved unchanged.
                for (DynamicObject dynamicObject : accts){
                    Long assgrp = vchEntryAndAssgrpIdMap.get(dynamicObject.getLong("voucherentry"));
                    if (assgrp != null){
                        dynamicObject.set("assgrp", assgrp);
                    }
                }
                SaveServiceHelper.update(accts);
            } catch (Exception e) {
                // On failure the transaction is marked for rollback and the error text and status
                // "0" are kept for the log before the exception is rethrown.
                txHandle.markRollback();
                logMessage = e.getMessage();
                status = "0";
                throw e;
            }
        }finally {
            // Logging sits in finally so it runs on success and on a rethrown error alike; the
            // early returns above exit before this point and are not logged.
            ReciprocalDataRepairUtil.reciDataRepairLog(checkType, now, tableName, logMessage, status);
        }


        return "";
    }

    @Override
    public String repairByCondition (ReportQueryParam param) {
        // 条件查询
        List<Long> acctIds = new ArrayList<>(16);
        // try-with-resources closes the query's DataSet once all ids are read; every flagged
        // record is then repaired in one call.
        try (DataSet dataSet = queryCheckDataSet(param)) {
            for (Row row : dataSet){
                acctIds.add(row.getLong("id"));
            }
        }
        // The check type comes from the report filter and is passed on for logging.
        String checkType = (String) param.getFilter().getValue("checktype");

        // 重用修复选中行方法
        return repairSelected(checkType,acctIds);
    }

    /**
     * 根据过滤条件查询
     * @param param
     * @return
     */
    @Override
    public DataSet queryCheckDataSet (ReportQueryParam param) {

        FilterInfo filterInfo = param.getFilter();
        Long orgId = filterInfo.getLong("org");
        Long bookTypeId = filterInfo.getLong("booktype");
        Long accountTableId = filterInfo.getLong("accounttable");
        List<QFilter> accurrentFilters = new ArrayList<>(3);
        // 余额ID
        List<Long> errorAcctAssgrps = new ArrayList<>(32);

        // Without an org no filter is added and every gl_acccurrent record is scanned. With an
        // org, book type and account table are both required, and zero counts as unset.
        if (orgId != null && orgId != 0){

            if (bookTypeId == null || bookTypeId == 0){
                throw new KDBizException(ResManager.loadKDString("请选择账簿类型。",
                        "ReciprocalDataCheckAndRepairPlugin_4", "fi-gl-common"));
            }
            if (accountTableId == null || accountTableId == 0){
                throw new KDBizException(ResManager.loadKDString("请选择科目表",
                        "ReciprocalDataCheckAndRepairPlugin_8", "fi-gl-common"));
            }

            accurrentFilters.add(new QFilter("org", QCP.equals,orgId));
            accurrentFilters.add(new QFilter("booktype", QCP.equals,bookTypeId));
            accurrentFilters.add(new QFilter("accounttable", QCP.equals,accountTableId));
        }

        // 获取往来账余额表数据
        DataSet acctDt = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_acccurrent","id",
                accurrentFilters.toArray(new QFilter[0]), null);

        // 分批查询分录和核算组
        Set<Long> acccurrentIds = new HashSet<>(16);
        // Ids are gathered into a set and checked batch by batch to bound each IN filter; the
        // remainder is checked after the loop, even when it is empty.
        for (Row row : acctDt){
            acccurrentIds.add(row.getLong("id"));
            if(acccurrentIds.size() > batchCount){
                getErrorAcctAssgrpIds(errorAcctAssgrps,acccurrentIds);
                acccurrentIds.clear();
            }
        }

        getErrorAcctAssgrpIds(errorAcctAssgrps,acccurrentIds);

        // errorAcctAssgrps may hold an id more than once; used as an IN filter it still returns
        // each record once.
        QFilter accFilter = new QFilter("id", QCP.in, errorAcctAssgrps);
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_acccurrent", " id, org, booktype, period, accounttable, account, assgrp, currency, amountfor, amountbalfor, localcurrency, amount, amountbal, bizdate, expiredate, biznum, description, status, voucherid, sourcetype,voucherentry ",
                new QFilter[]{accFilter}, null);


        return dataSet;
    }

    /**
     * 汇总异常核算数据
     * @param errorAcctAssgrps
     * @param acccurrentIds
     */
    public void getErrorAcctAssgrpIds(List<Long> errorAcctAssgrps,Set<Long> acccurrentIds){
        // 查询往来账余额表数据
        DataSet acctDt = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "gl_acccurrent","id acctid,assgrp acctassgrp,voucherentry,voucherid",
                new QFilter[]{new QFilter("id"
                        ,QCP.in,acccurrentIds)}, null);
        // Appends to errorAcctAssgrps the ids in acccurrentIds whose group is wrong: the group has
        // no detail rows, the entry is not found, a dimension is missing from the entry's group
        // with the same type and value, or the dimension types fail checkListDiffrent against the
        // types enabled on the entry's account.
        List<String> acctCols = ReciprocalDataRepairUtil.getDataSetCols(acctDt);

        Set<Long> assgrpIds = new HashSet<>(16);
        Set<Long> vchEntryIds = new HashSet<>(16);
        Set<Long> voucherIds = new HashSet<>(16);
        for (Row row : acctDt.copy()){
            assgrpIds.add(row.getLong("acctassgrp"));

            vchEntryIds.add(row.getLong("voucherentry"));
            voucherIds.add(row.getLong("voucherid"));
        }

        DataSet acctAssgrpDt = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                ASSIST_DB, "hg accthg,asstype acctasstype,assval acctassval",
                new QFilter[]{new QFilter("hg",QCP.in
                        , assgrpIds)}, null);
        List<String> acctAssgrpDtCols = ReciprocalDataRepairUtil.getDataSetCols(acctAssgrpDt);

        // 往来账余额表关联核算组维度
        DataSet acctJoinAssDt = acctDt.leftJoin(acctAssgrpDt).on("acctassgrp",
                        "accthg")
                .select(acctCols.toArray(new String[0]), acctAssgrpDtCols.toArray(new String[0]))
                .finish().filter("voucherentry != 0");
        // The left join keeps a record even when its group has no detail rows (accthg is then
        // null); records with voucherentry 0 are filtered out and never checked.
        List<String> acctJoinAssDtCols = ReciprocalDataRepairUtil.getDataSetCols(acctJoinAssDt);

        // 匹配凭证id & 匹配凭证分录id
        QFilter vchFilter = new QFilter("entries.id", QCP.in, vchEntryIds);
        QFilter voucherIdFilter = new QFilter("id", QCP.in, voucherIds);

        // Entries must match both the collected entry ids and voucher ids.
        DataSet vchEntrySet = QueryServiceHelper.queryDataSet("queryNoVchEntryRecordByOrgId",
                "gl_voucher",
                "entries.id entryid,entries.account entryaccount,entries.assgrp entryassgrp",
                new QFilter[]{vchFilter, voucherIdFilter}, null);
        List<String> vchEntrySetCols = ReciprocalDataRepairUtil.getDataSetCols(vchEntrySet);


        Set<Long> entryassgrpIds = new HashSet<>(16);
        Set<Long> accountIds = new HashSet<>(32);
        for (Row row : vchEntrySet.copy()){
            entryassgrpIds.add(row.getLong("entryassgrp"));
            accountIds.add(row.getLong("entryaccount"));
        }

        // 获取凭证分录的核算组
        DataSet vchEntryAssgrpDt = QueryServiceHelper.queryDataSet(this.getClass().getName(), ASSIST_DB,
                "hg entryhg,asstype entryasstype,assval entryassval",
                new QFilter[]{new QFilter("hg",QCP.in, entryassgrpIds)},
                null);

        List<String> vchEntryAssgrpDtCols = ReciprocalDataRepairUtil.getDataSetCols(vchEntryAssgrpDt);

        // 凭证分录关联核算维度
        DataSet vchentryJoinAssDt = vchEntrySet.leftJoin(vchEntryAssgrpDt).on("entryassgrp",
                        "entryhg").select(vchEntrySetCols.toArray(new String[0]),
                        vchEntryAssgrpDtCols.toArray(new String[0]))
                .finish();
        // The left join keeps entries whose group has no detail rows, with null dimension columns.
        List<String> vchentryJoinAssDtCols = ReciprocalDataRepairUtil.getDataSetCols(vchentryJoinAssDt);

        List<QFilter> accFilters = new ArrayList<>(2);
        QFilter accTableFilter = new QFilter("id",QCP.in,accountIds);
        accFilters.add(accTableFilter);
        QFilter accheckFilter = new QFilter("checkitementry.enaccheck", QCP.equals,"1");
        accFilters.add(accheckFilter);
        // 只取分录科目的核算维度类型
        Map<Long,List<String>> accountAssistTypesMap = new HashMap<>(32);
        // Builds account id -> flex fields of its enabled assist types, one list item per enabled
        // check item.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                "id,checkitementry.asstactitem.flexfield assist",
                accFilters.toArray(new QFilter[0]), null)){
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                Long accountId = row.getLong("id");
                accountAssistTypesMap.computeIfAbsent(accountId,v -> new ArrayList<>(5)).add(row.getString("assist"));
            }
        }

        Map<Long,List<String>> resultAssistTypesMap = new HashMap<>(32);
        Map<Long,Long> accurrentAccMap = new HashMap<>(32);
        // 往来账余额表分录维度关联分录核算组维度
        DataSet resultDt = acctJoinAssDt.leftJoin(vchentryJoinAssDt).on("voucherentry",
                        "entryid").on("acctasstype","entryasstype").on("acctassval","entryassval")
                .select(acctJoinAssDtCols.toArray(new String[0]), vchentryJoinAssDtCols.toArray(new String[0]))
                .finish();

        // Rows come from a left join that matches entry, type and value together, so entryaccount
        // is null when the record's dimension does not exist on its entry's group or the entry was
        // not found. Example: record group {A=v1} with entry group {A=v2} leaves entryaccount null
        // and the record is flagged.
        try (resultDt){
            while (resultDt.hasNext()){
                Row row = resultDt.next();
                Long accurrenId = row.getLong("acctid");
                Long entryaccountId = row.getLong("entryaccount");
                Long accthg = row.getLong("accthg");
                // A record is flagged per failing row; other rows of the same record can still
                // build its type list, so it may be flagged again below.
                if (accthg == null || entryaccountId == null){
                    // 无效核算组
                    errorAcctAssgrps.add(accurrenId);
                    continue;
                }

                accurrentAccMap.put(accurrenId,entryaccountId);

                // Collects the record's assist types from matched rows only, for the comparison
                // with the account's enabled types.
                resultAssistTypesMap.computeIfAbsent(accurrenId,v -> new ArrayList<>(5)).add(row.getString("acctasstype"));
            }

            for (Map.Entry<Long,Long> entry : accurrentAccMap.entrySet()){
                Long accurrentId = entry.getKey();
                Long accountId = entry.getValue();
                List<String> accountAssTypes = accountAssistTypesMap.get(accountId);
                List<String> accurrentAssTypes = resultAssistTypesMap.get(accurrentId);
                // Records whose account has no enabled types, or with no matched rows, skip the
                // comparison.
                if (accountAssTypes == null || accurrentAssTypes == null){
                    continue;
                }
                // Flags the record when checkListDiffrent returns false for the account's enabled
                // types and the record's matched types.
                if (!ReciprocalDataRepairUtil.checkListDiffrent(accountAssTypes,accurrentAssTypes)){
                    errorAcctAssgrps.add(accurrentId);
                }
            }
        }
    }

    @Override
    public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns){
        // Column layout comes from ReciprocalDataRepairUtil.getAccurrentColums.
        return ReciprocalDataRepairUtil.getAccurrentColums(columns);
    }
}
