package kd.fi.gl.reciprocal;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.business.service.reciprocal.MaxDiffdays;
import kd.fi.gl.business.service.reciprocal.ReciprocalDateDiffService;
import kd.fi.gl.business.vo.reciprocal.AccountGroup;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.Task;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.util.CommonAssistUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

public class ReciprocalUtils {

    //查询科目启用核对的核算项目字段，并记录科目的起止日期
    public static Map<Long, List<String>> queryAccountAndAssgrpMap(Collection<Long> lstAcctIds, Map<Long, Tuple<Date, Date>> acctAndAcctRefDateMap) {
        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache(lstAcctIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bd_accountview"));
        final Map<Long, List<String>> map = new HashMap<>(lstAcctIds.size());

        for (DynamicObject account : accounts.values()) {
            Long id = account.getLong("id");
            DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
            List<String> lstFields = new ArrayList<>();
            for (DynamicObject assistRow : assistEntry) {
                Boolean enaccheck = assistRow.getBoolean("enaccheck");
                // Only assist rows with account checking enabled add their flex field; an account
                // with none maps to an empty list.
                if (enaccheck) {
                    String fieldName = assistRow.getString("asstactitem.flexfield");
                    lstFields.add(fieldName);
                }
            }
            map.put(id, lstFields);
            Date startDate = account.getDate("startdate");
            Date endDate = account.getDate("enddate");
            acctAndAcctRefDateMap.put(id, new Tuple<>(startDate,endDate));
        }
        return map;
    }

    /**
     * 科目id与其启用核对的核算项目字段的对应关系
     */
    public static Map<Long, List<String>> acctIdToFlexFields(Collection<Long> lstAcctIds) {
        Map<DynamicObject, List<String>> acctToAssgrpFlexFied = queryAccountAndAssgrpMap(lstAcctIds);
        Map<Long, List<String>> map = new HashMap<>(lstAcctIds.size());

        acctToAssgrpFlexFied.forEach((k, v) -> {
            Long id = k.getLong("id");
            map.put(id, v);
        });
        return map;
    }

    /**
     * Same field lookup as the overload above, but keyed by the loaded account object and without
     * recording dates.
     */
    public static Map<DynamicObject, List<String>> queryAccountAndAssgrpMap(Collection<Long> lstAcctIds) {
        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache(lstAcctIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bd_accountview"));
        final Map<DynamicObject, List<String>> map = new HashMap<>(lstAcctIds.size());

        for (DynamicObject account : accounts.values()) {
            DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
            List<String> lstFields = new ArrayList<>();
            for (DynamicObject assistRow : assistEntry) {
                Boolean enaccheck = assistRow.getBoolean("enaccheck");
                if (enaccheck) {
                    String fieldName = assistRow.getString("asstactitem.flexfield");
                    lstFields.add(fieldName);
                }
            }
            map.put(account, lstFields);
        }
        return map;
    }

    /**
     * 保存勾对记录，传入已存在的凭证分录id，以过滤重复保存
     */
    public static void saveReciprocalRecord(Set<ReciprocalRecord> records, Set<Long> existsVchentryIds) {
        Date modifyDate = TimeServiceHelper.now();
        Set<Long> lstAcctIds = new HashSet<>();
        records.forEach( p -> {
            lstAcctIds.add(p.getAccountPkId());
        });
        Map<Long, Tuple<Date, Date>> acctAndAcctRefDateMap = new HashMap<>(8);
        Map<Long, List<String>> acctAndAssgrpMap = queryAccountAndAssgrpMap(lstAcctIds, acctAndAcctRefDateMap);

        Map<Long, Map<String, Long>> assgrpValAndIdMap = queryReciprocalAssgrp(records, acctAndAssgrpMap);
        List<ReciprocalRecord> newReciprocalRecords = new ArrayList<>(8);
        int size = 999;

        for (ReciprocalRecord record : records) {
            Long entryId = record.getVchEntryId();
            // Records whose voucher entry id is already in existsVchentryIds are skipped, so a
            // second save of the same entries adds no duplicates.
            if (!existsVchentryIds.contains(entryId)) {
                newReciprocalRecords.add(record);
            }
        }
        if (!newReciprocalRecords.isEmpty()) {
            List<DynamicObject> newData = new ArrayList<>(1024);
            DynamicObjectType recordType = EntityMetadataCache.getDataEntityType("gl_acccurrent");
            // One id is generated per new record, and index i in newRecordIds matches index i in
            // newReciprocalRecords.
            long[] newRecordIds = DB.genLongIds("T_GL_ACCCURRENT", newReciprocalRecords.size());
            MaxDiffdays maxday = new MaxDiffdays();
            for (int i = 0; i < newReciprocalRecords.size(); i++) {
                ReciprocalRecord record = newReciprocalRecords.get(i);
                // The largest gap between business date and booked date over all new records is
                // tracked and stored once after the loop.
                maxday.calMax(record.getBizDate(), record.getBookeddate());
                DynamicObject saveObj = new DynamicObject(recordType);
                long newRecordId = newRecordIds[i];
                saveObj.set("id", newRecordId);
                // id and masterid are set equal, which is what makes createSingleRecord fill in
                // the account, account table and assist group for the record.
                saveObj.set("masterid", newRecordId);
                List<DynamicObject> saveObjs = new ArrayList<>(8);
                saveObjs.add(saveObj);
                createSingleRecord(modifyDate, assgrpValAndIdMap, acctAndAcctRefDateMap, record,
                        saveObjs, true);
                newData.add(saveObj);
                // Records are saved in batches of at most 999 objects; each batch goes through
                // persistentTODb in its own new transaction, so a failure rolls back only the
                // current batch and earlier batches stay committed.
                if (newData.size() >= size) {
                    persistentTODb(newData);
                    newData.clear();
                }
            }
            // The maximum day gap is stored before the last partial batch is saved, so it is
            // recorded even if that final save fails.
            ReciprocalDateDiffService.store(maxday.getMaxDay());
            if (!newData.isEmpty()) {
                persistentTODb(newData);
                newData.clear();
            }

        }

    }

    /**
     * 保存勾对记录，不过滤已存在的凭证分录
     */
    public static void saveReciprocalRecord(Set<ReciprocalRecord> records) {
        Date modifyDate = TimeServiceHelper.now();
        Set<Long> lstAcctIds = new HashSet<>(32);
        records.forEach( p -> {
            lstAcctIds.add(p.getAccountPkId());
        });
        Map<Long, Tuple<Date, Date>> acctAndAcctRefDateMap = new HashMap<>(8);
        Map<Long, List<String>> acctAndAssgrpMap = queryAccountAndAssgrpMap(lstAcctIds, acctAndAcctRefDateMap);
        Map<Long, Map<String, Long>> assgrpValAndIdMap = queryReciprocalAssgrp(records, acctAndAssgrpMap);
        List<ReciprocalRecord> newReciprocalRecords = new ArrayList<>(records);
        int size = 999;
        List<DynamicObject> newData = new ArrayList<>(1024);
        DynamicObjectType recordType = EntityMetadataCache.getDataEntityType("gl_acccurrent");
        long[] newRecordIds = DB.genLongIds("T_GL_ACCCURRENT", newReciprocalRecords.size());
        Map<Pair<Long, Long>, Long> assgrpMap = getAssgrpMap();
        MaxDiffdays maxday = new MaxDiffdays();
        for (int i = 0; i < newReciprocalRecords.size(); i++) {
            ReciprocalRecord record = newReciprocalRecords.get(i);
            maxday.calMax(record.getBizDate(), record.getBookeddate());
            DynamicObject saveObj = new DynamicObject(recordType);
            long newRecordId = newRecordIds[i];
            saveObj.set("id", newRecordId);
            saveObj.set("masterid", newRecordId);
            List<DynamicObject> saveObjs = new ArrayList<>(8);
            saveObjs.add(saveObj);

            createSingleRecord(modifyDate, assgrpValAndIdMap, acctAndAcctRefDateMap, record,
                    saveObjs, true);
            newData.add(saveObj);

            // For every saved record the pair (account, original assgrp) is mapped to the assgrp
            // id actually written to the new object, and the whole map is written back after the
            // loop.
            assgrpMap.put(Pair.of(record.getAccount(),record.getAssgrp()),saveObj.getLong("assgrp"));

            if (newData.size() >= size) {
                // Unlike the filtering overload, batches here are saved through storeAcccurrent in
                // the caller's transaction, not in a new one.
                storeAcccurrent(newData);
                newData.clear();
            }

        }
        ReciprocalDateDiffService.store(maxday.getMaxDay());
        // The updated assgrp map is written back before the final partial batch is saved.
        setAssgrpMap(assgrpMap);
        if (!newData.isEmpty()) {
            storeAcccurrent(newData);
            newData.clear();
        }
    }


    private static void storeAcccurrent(List<DynamicObject> lstSaveDatas) {

        saveAcccurrent(lstSaveDatas);
    }

    /**
     * 在新事务中执行数据库持久化动作
     */
    private static void persistentTODb(List<DynamicObject> lstSaveDatas){

        // requiresNew starts a transaction independent of any caller transaction; on failure it is
        // marked for rollback and the exception is rethrown so the caller still sees it.
        try (TXHandle tx = TX.requiresNew("kd.fi.gl.reciprocal.ReciprocalUtils.persistentTODb")) {
            try {
                saveAcccurrent(lstSaveDatas);
            } catch(Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void saveAcccurrent(List<DynamicObject> lstSaveDatas){
        SaveServiceHelper.save(lstSaveDatas.toArray(new DynamicObject[0]));
    }

    /**
     * 精准勾对后异步执行核销操作
     */
    public static void preciseWriteOff(Long orgId, Long bookTypeId, Long accountTable,
                                       List<Long> acctMasterIds, List<Long> acctIds,Set<Long> accCurIds) {
        String acctMasterIdsStr = SerializationUtils.serializeToBase64(acctMasterIds);
        String acctIdsStr = SerializationUtils.serializeToBase64(acctIds);
        String reciIdsStr = SerializationUtils.serializeToBase64(accCurIds);

        OperateOption option = OperateOption.create();
        option.setVariableValue("org", orgId.toString());
        option.setVariableValue("booktype", bookTypeId.toString());
        option.setVariableValue("accounttable", accountTable.toString());
        // Every option value is passed as a string; the id lists are Base64-serialized so they fit
        // in a single option variable.
        option.setVariableValue("autoByPage", "1");
        option.setVariableValue("accountmater", acctMasterIdsStr);
        option.setVariableValue("account", acctIdsStr);
        option.setVariableValue("reciIds", reciIdsStr);
        option.setVariableValue("manualWriteoff", "true");
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gl_reci_autowriteoff");
        Runnable writeOffTask = new Task(() -> OperationServiceHelper.executeOperate("reciprocal_writeoff",
                "gl_reci_autowriteoff", new DynamicObject[]{dynamicObject}, option));
        // The write-off runs asynchronously on the GL thread service, so this method returns
        // before the write-off finishes and its errors do not reach the caller.
        GLThreadService.ayncPageLoadingTask(ReciprocalUtils.class.getName(), writeOffTask);
    }

    /**
     * 创建一条勾对记录
     * 可以传入多条对象
     */
    private static void createSingleRecord(Date modifyDate, Map<Long, Map<String, Long>> assgrpValAndIdMap,
                                           Map<Long, Tuple<Date, Date>> acctAndAcctRefDateMap, ReciprocalRecord record, List<DynamicObject> saveObjs, boolean isCreateNew) {

        ComAssistTable comAssistTable = ComAssistTable.get(record.getAccountTable());
        for (DynamicObject saveObj : saveObjs) {
            // A missing status counts as "0"; only status "0" records get every field copied, and
            // other statuses get just period, dates, description and modify time refreshed.
            String status = saveObj.getString("status") == null ? "0" : saveObj.getString("status");
            if ("0".equals(status)) {
                saveObj.set("org", record.getOrg());
                saveObj.set("booktype", record.getBookType());
                saveObj.set("period", record.getPeriod());
                //id与masterid相同时，设置科目与核算项目组合
                if (saveObj.getLong("id") == saveObj.getLong("masterid")) {
                    saveObj.set("accounttable", record.getAccountTable());
                    saveObj.set("account", record.getAccount());
                    // The assist group id falls back to 0 when the record has no assist values,
                    // the account has no group map, or no group matches the value string.
                    Long newAssgrpId = 0L;
                    Map<String, Object> assgrpVal = record.getAssgrpVals();
                    if (assgrpVal != null) {
                        Map<String, Long> assValAndIdMap = assgrpValAndIdMap.get(record.getAccountPkId());
                        if (assValAndIdMap != null) {
                            // Assist values are looked up by their map toString(), so the key must
                            // be built the same way in queryReciprocalAssgrp.
                            Long tmpId = assValAndIdMap.get(assgrpVal.toString());
                            if (tmpId != null) {
                                newAssgrpId = tmpId;
                            }
                        }
                    }
                    saveObj.set("assgrp", newAssgrpId);
                }
                saveObj.set("currency", record.getCurrency());
                saveObj.set("amountfor", record.getAmountFor());
                saveObj.set("amountbalfor", record.getAmountBalFor());
                saveObj.set("localcurrency", record.getLocalCurrency());
                Optional<Map<String, Long>> rcpComAssist = record.getRcpComAssist();
                //赋值辅助维度
                if (rcpComAssist.isPresent()) {
                    for (CommonAssist rcpCommonAssist : comAssistTable.getCommonAssists()) {
                        saveObj.set(rcpCommonAssist.getKey(), record.getRcpComAssist().get().get(rcpCommonAssist.getKey()));
                    }
                }
                saveObj.set("amount", record.getAmount());
                saveObj.set("amountbal", record.getAmountBal());
                saveObj.set("bizdate", record.getBizDate());
                saveObj.set("expiredate", record.getExpireDate());
                saveObj.set("biznum", record.getBizNum());
                saveObj.set("description", record.getDescription());
                saveObj.set("voucherentry", record.getVchEntryId());
                saveObj.set("voucherid", record.getVoucherId());
                saveObj.set("status", status);
                saveObj.set("sourcetype", record.getSourceType());
                saveObj.set("modifytime", modifyDate);
                saveObj.set("createtime",modifyDate);
                saveObj.set("creator",record.getCreatorId());
                saveObj.set("entrydc",record.getEntryDc());
                saveObj.set("bookeddate",record.getBookeddate());
            } else {
                saveObj.set("period", record.getPeriod());
                saveObj.set("bizdate", record.getBizDate());
                saveObj.set("expiredate", record.getExpireDate());
                saveObj.set("description", record.getDescription());
                saveObj.set("modifytime", modifyDate);
                saveObj.set("bookeddate",record.getBookeddate());
            }
            // Effective and uneffective dates are set only for new master records whose account
            // was loaded, since only loaded accounts have an entry in acctAndAcctRefDateMap.
            if ( isCreateNew && saveObj.getLong("id") == saveObj.getLong("masterid")) {
                Tuple<Date, Date> dateTpl = acctAndAcctRefDateMap.get(record.getAccountPkId());
                if(dateTpl!=null) {
                    saveObj.set("effectivedate", BalanceTransferUtils.getInitBeginDate());
                    saveObj.set("uneffectivedate", BalanceTransferUtils.getEndDate());
                }
            }
        }
    }

    /**
     * 查询已存在勾对记录的凭证分录id
     */
    private static Set<Long> queryExistsVchentryIds(Set<Long> vchId, Set<Long> lstEntryId, long orgId) {
        QFilter vchIdFilter = new QFilter("voucherid", "in", vchId);
        QFilter vchentryFilter = new QFilter("voucherentry", "in", lstEntryId);
        //已经存在的勾稽记录
        final Set<Long> accVchentryIds = new HashSet<>(16);
        // The sharding hint limits the query on t_gl_acccurrent to the given org, and the context
        // is closed once the query finishes.
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet(
                "t_gl_acccurrent",
                new HintCondition[]{new HintCondition("forgid", "=", Long.valueOf(orgId))}
        ).prepareShardingIndex()
        ) {
            // Both filters apply together, so an entry id is returned only when its voucher id is
            // also in vchId.
            try (DataSet reciDs = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName(), "gl_acccurrent",
                    "voucherentry", new QFilter[]{vchIdFilter, vchentryFilter}, null)) {
                for (Row row : reciDs) {
                    accVchentryIds.add(row.getLong("voucherentry"));
                }
            }
        }
        return accVchentryIds;
    }

    @SdkDeprecated
    public static ReciprocalRecord queryOneRecordById(Long id, Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroup) {
        Set<Long> ids = new HashSet<>(1);
        ids.add(id);
        Map<Long, ReciprocalRecord> map = queryRecordsById(ids, acctGroup);
        // Returns null when no record has the id.
        return map.isEmpty() ? null : map.values().iterator().next();
    }

    /**
     * 查询勾对执行记录
     *
     * @param ids    查询勾对记录的主键ID
     * @param acctGroupMap    核算维度组合map key==核算类型组合，value==核销项目组合
     */
    private static Map<Long, ReciprocalRecord> queryRecordsById(Set<Long> ids, Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap) {
        List<QFilter> lstFilters = new ArrayList<>();
        lstFilters.add(new QFilter("id", "in", ids));
        Map<Long, ReciprocalRecord> records = new HashMap<>();

        try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOneRecord", "gl_acccurrent",
                "id, masterid, org.id org, booktype.id booktype," +
                        "accounttable.id accounttable, period.id period," +
                        "account.id account, assgrp.id assgrp," +
                        "currency.id currency,amountfor,amountbalfor,localcurrency,amount,amountbal,biznum,voucherid,voucherentry vchentryid," +
                        "sourcetype,modifytime,status, effectivedate, uneffectivedate",
                lstFilters.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ReciprocalRecord record = getRecord(row, null);
                records.put(record.getId(), record);
                // When a group map is given, each record's assist group is added to the left set
                // of its group key (org, book type, account table, account, currency); new groups
                // start with an empty right set.
                if (Objects.nonNull(acctGroupMap)) {
                    AccountGroup acctGroup = AccountGroup.of(record.getOrg(), record.getBookType(), record.getAccountTable(), record.getAccount(), record.getCurrency());
                    Pair<Set<Long>, Set<Long>> pair = acctGroupMap.get(acctGroup);
                    if (Objects.isNull(pair)) {
                        pair = Pair.of(Sets.newHashSet(record.getAssgrp()), Sets.newHashSet());
                        acctGroupMap.put(acctGroup, pair);
                    } else {
                        pair.getLeft().add(record.getAssgrp());
                    }
                }
            }
        }
        return records;
    }

    /**
     * 根据过滤条件查询勾对执行记录
     *
     * @param accountTableId      核算维度
     */
    @SdkDeprecated
    public static Map<Long, ReciprocalRecord> queryRecords(Collection<QFilter> lstFilters, Long accountTableId, String orderByString, int rowSize) {
        Map<Long, ReciprocalRecord> map = new HashMap<>();
        // A null or empty filter collection returns an empty map at once rather than querying the
        // whole table without conditions.
        if(lstFilters == null || lstFilters.isEmpty()) {
            return map;
        }
        String fields = "id, masterid, org.id org, booktype.id booktype," +
                        "accounttable.id accounttable, period.id period," +
                        "account.id account, assgrp.id assgrp," +
                        "currency.id currency,amountfor,amountbalfor,localcurrency,amount,amountbal,biznum,voucherid,voucherentry vchentryid," +
                        "sourcetype,modifytime,status, effectivedate, uneffectivedate";
        // Common-assist columns are appended only when an account table id is given; getRecord
        // receives the same id, so the field list and the row reader stay in step.
        if(accountTableId != null) {
            fields = CommonAssistUtil.appendComAssistField(false, accountTableId, fields.split(","));
        }

        List<QFilter> lstAllFilters = new ArrayList<>();
        lstAllFilters.addAll(lstFilters);
        try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryRecords", "gl_acccurrent", fields, lstAllFilters.toArray(new QFilter[0]), orderByString)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                ReciprocalRecord record = getRecord(row, accountTableId);
                map.put(record.getId(), record);
                // rowSize is decremented before the test, so a positive value caps the result at
                // that many rows, while zero or a negative value such as -1 never reaches zero
                // here and every row is read.
                if(--rowSize == 0) {
                    break;
                }
            }
        }

        return map;
    }

    /**
     * 根据过滤条件查询勾对执行记录，不限行数
     *
     * @param accountTableId 核算维度
     */
    @SdkDeprecated
    public static Map<Long, ReciprocalRecord> queryRecords(Collection<QFilter> lstFilters, Long accountTableId) {
        // Passing -1 as rowSize means the row cap in the main overload is never hit, so all
        // matching rows are returned; no ordering is applied.
        return queryRecords(lstFilters, accountTableId, null, -1);
    }

}
