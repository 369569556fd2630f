/*
 * Carries the current-account (gl_acccurrent) records of one account replacement over to the new
 * account table. The handler first stamps each old record with a shared modify time and its
 * uneffective date through batched SQL. It then saves new records built from the context's insert
 * data, using ids generated up front. Next it writes reciprocal init-state rows for the new
 * accounts, carrying over the latest end-init period recorded for the mapped old accounts and
 * skipping accounts that already have a state row. Finally it queues an asynchronous recalculation
 * for every value of the old-to-new account map.
 */
package kd.fi.gl.accountref.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.AcccurrentData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;

/**
 * 保存往来表数据
 */
public class SaveAcccurrentDataHandler extends AbstractSaveDataHandler {


    private static final String ACCOUNT_MASTERID="account.masterid";
    private static final String ENDINITPERIOD="endinitperiod";
    private static final String ISENDINIT="isendinit";
    private static final String MODIFYDATE="modifydate";
    private static final String MODIFIER_ID="modifier_id";
    private static final String T_GL_ACCCURRENT = "T_GL_ACCCURRENT";

    /**
     * Batch size for both the SQL updates and the object saves: whenever 5000 rows are collected
     * they are flushed, and the remainder goes after the loop.
     */
    protected static final int SPLIT_EXECUTE_COUNT = 5000;
    /**
     * Placeholders bind in the order modify time, uneffective date, id, which matches the
     * three-element arrays built in updateOldBalData.
     */
    protected static final String UPDATE_OLDACCT_SQL ="UPDATE T_GL_ACCCURRENT SET FMODIFYTIME=?, FUNEFFECTIVEDATE=? WHERE FID=?";


    @Override
    public void handle(SingleAccountRefContext context) {

        // 更新旧往来数据的修改时间及失效日期
        updateOldBalData(context);
        // insertBalData also rewrites the init-state table after all new records are saved, so
        // that step always follows the inserts.
        insertBalData(context);
        // Values of the old-to-new account map; if two old accounts map to one new id, that id
        // appears twice here and is queued twice.
        Collection<Long> newAcctIds = context.getAcctTblRef().getAccountRef().getOldAndNewAccountRef().values();
        // Each recalculation is scoped to the org, the book type and the new account table, not
        // the old one.
        for(Long newAcctId : newAcctIds)
            UnAcccurrentUpdateUtil.asyncReCalUnAcccurrent(context.getOrgId(),context.getBookTypeId(),context.getAcctTblRef().getNewAccountTableId(),newAcctId);

    }

    private void updateOldBalData(SingleAccountRefContext context) {
        List<Object[]> updateParams = new ArrayList<>(1024);
        Collection<AbstractBalData> oldBalDatas = context.getOldBalDatas();
        // The time is taken once, so every old row updated in this run gets the same modify time.
        Date date = TimeServiceHelper.now();
        for (AbstractBalData oldBalData : oldBalDatas) {
            // The cast requires every old bal data in the context to be an AcccurrentData; any
            // other subtype throws ClassCastException.
            AcccurrentData balData = (AcccurrentData) oldBalData;
            Object[] updateParam = new Object[]{date,balData.getUneffectivedate(), balData.getId()};
            updateParams.add(updateParam);
            // 执行更新
            if (updateParams.size() >= SPLIT_EXECUTE_COUNT) {
                patchExecute(UPDATE_OLDACCT_SQL, updateParams);
                updateParams.clear();
            }
        }
        // An empty collection issues no SQL at all.
        if (updateParams.size() > 0) {
            patchExecute(UPDATE_OLDACCT_SQL, updateParams);
        }
    }

    private void insertBalData(SingleAccountRefContext context) {
        List<DynamicObject> dynColl = new ArrayList<>(1024);
        Collection<AbstractBalData> newBalDatas = context.getInsertBalDatas();
        // Exactly one id per insert row; pkIdx walks this array in iteration order, so each new
        // record gets a distinct id. An empty collection requests zero ids.
        long[] pkIds = DB.genLongIds(T_GL_ACCCURRENT,newBalDatas.size());
        int pkIdx=0;
        // New records belong to the new account table; the old table id is only used when reading
        // init states.
        Long orgId = context.getOrgId(),bookTypeId = context.getBookTypeId(),acctTblId = context.getAcctTblRef().getNewAccountTableId();
        // One timestamp fills createtime and modifytime of every new record and is reused as the
        // init-state modify date.
        Date date = TimeServiceHelper.now();
        for (AbstractBalData newBalData : newBalDatas) {
            AcccurrentData balData = (AcccurrentData) newBalData;
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("gl_acccurrent");
            dyn.set("id", pkIds[pkIdx]);
            dyn.set("org",orgId);
            dyn.set("booktype",bookTypeId);
            dyn.set("period",balData.getPeriodId());
            dyn.set("accounttable",acctTblId);
            // The account field receives the account master id, not the account id.
            dyn.set("account",balData.getAcctMasterId());
            dyn.set("assgrp",balData.getAssgrpId());
            dyn.set("currency",balData.getCurrencyId());
            dyn.set("amountfor",balData.getAmountFor());
            dyn.set("amountbalfor",balData.getAmountBalFor());
            dyn.set("localcurrency",balData.getLocalCurrency());
            dyn.set("amount",balData.getAmount());
            dyn.set("amountbal",balData.getAmountBal());
            dyn.set("bizdate",balData.getBizDate());
            dyn.set("expiredate",balData.getExpireDate());
            dyn.set("biznum",balData.getBizNum());
            dyn.set("description",balData.getDescription());
            dyn.set("status",balData.getStatus());
            dyn.set("voucherentry",balData.getVchEntryId());
            dyn.set("sourcetype",balData.getSourceType());
            dyn.set("voucherid",balData.getVoucherId());
            dyn.set("modifytime",date);
            dyn.set("createtime",date);
            dyn.set("masterid",balData.getMasterId());
            dyn.set("effectivedate",balData.getEffectivedate());
            dyn.set("uneffectivedate",balData.getUneffectivedate());
            dyn.set("entrydc",balData.getEntryDc());
            dyn.set("creator",balData.getCreator());
            dyn.set("writeoffperson",balData.getWriteOffPerson());
            dyn.set("bookeddate",balData.getBookedDate());

            dynColl.add(dyn);
            pkIdx++;

            // Same 5000 split as the updates, but saved through SaveServiceHelper as
            // DynamicObjects instead of raw SQL.
            if (dynColl.size() >= SPLIT_EXECUTE_COUNT) {
                SaveServiceHelper.save(dynColl.toArray(new DynamicObject[0]));
                dynColl.clear();
            }
        }
        if (dynColl.size() > 0) {
            SaveServiceHelper.save(dynColl.toArray(new DynamicObject[0]));
            dynColl.clear();
        }

        // Runs only after every batch of new records has been saved.
        rewriteInitState(context, orgId, bookTypeId, acctTblId, date);
    }

    /**
     * 重写期初科目状态表
     */
    private void rewriteInitState(SingleAccountRefContext context, Long orgId, Long bookTypeId, Long acctTblId, Date date) {
        // Steps run in a fixed order: map old master ids to ids, collect the carried-over periods,
        // drop accounts that already have a state, then save the rest.
        AccountTableRef accountTableRef = context.getAcctTblRef();

         Map<Long, Long> oldAcctMasterIdAndIdMap = queryMasterAndIdMap(context);

        //构造新科目及启用期间
        Map<Long, Long> newAcctAndInitPeriodMap = buildNewAcctInitPeriod(context, orgId, bookTypeId, accountTableRef, oldAcctMasterIdAndIdMap);

        //若已经存在该科目状态，则去除
        removeExistsStateAccount(context, orgId, bookTypeId, newAcctAndInitPeriodMap);

        //保存期初科目状态表
        saveInitState(orgId, bookTypeId, acctTblId, date, newAcctAndInitPeriodMap);
    }

    /**
     * 保存期初科目状态表
     */
    private void saveInitState(Long orgId, Long bookTypeId, Long acctTblId, Date date, Map<Long, Long> newAcctAndInitPeriodMap) {
        List<DynamicObject> reciprocalStates = new ArrayList<>(newAcctAndInitPeriodMap.size());
        // The user id string is parsed with Long.valueOf below, so a non-numeric id throws
        // NumberFormatException.
        String userId  = RequestContext.get().getUserId();
        for (Map.Entry<Long, Long> entry : newAcctAndInitPeriodMap.entrySet()) {
            DynamicObject reciprocalInitState = BusinessDataServiceHelper.newDynamicObject("gl_reci_init_state");
            reciprocalInitState.set("org", orgId);
            reciprocalInitState.set("booktype", bookTypeId);
            reciprocalInitState.set("accounttable", acctTblId);
            reciprocalInitState.set("account", entry.getKey());
            reciprocalInitState.set(ENDINITPERIOD, entry.getValue());
            // Every saved row is marked as having ended initialization, with the period carried
            // over from the old accounts.
            reciprocalInitState.set(ISENDINIT, true);
            reciprocalInitState.set(MODIFIER_ID, Long.valueOf(userId));
            reciprocalInitState.set(MODIFYDATE, date);
            reciprocalStates.add(reciprocalInitState);
        }
        // No save call is made when every candidate account was removed or none was found.
        if (!reciprocalStates.isEmpty())
            SaveServiceHelper.save(reciprocalStates.toArray(new DynamicObject[0]));
    }

    /**
     * 构造新科目及结束期间
     */
    private Map<Long, Long> buildNewAcctInitPeriod(SingleAccountRefContext context, Long orgId, Long bookTypeId, AccountTableRef accountTableRef, Map<Long, Long> oldAcctMasterIdAndIdMap) {
        Map<Long, Long> newAcctAndInitPeriodMap = new HashMap<>(1024);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        // Reads states recorded under the old account table, because these carry the periods being
        // transferred.
        QFilter acctTblFilter = new QFilter("accounttable", "=", context.getAcctTblRef().getOldAccountTableId());
        // States are matched by account master id, and each master id is resolved back to an old
        // account id through the map.
        QFilter accountFilter = new QFilter(ACCOUNT_MASTERID, "in", oldAcctMasterIdAndIdMap.keySet());
        try (DataSet dSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_reci_init_state",
                 "account.masterid masterid, endinitperiod", new QFilter[]{orgFilter, bookTypeFilter, acctTblFilter, accountFilter},
                null)) {
            for (Row row : dSet) {
                Long oldMasterId = row.getLong("masterid");
                Long oldId = oldAcctMasterIdAndIdMap.get(oldMasterId);
                // Rows whose master id has no old account id in the map are ignored.
                if (oldId == null)
                    continue;
                // Old accounts without a new counterpart in the reference yield null and
                // contribute nothing.
                Long newId = accountTableRef.getNewAccountId(oldId);
                if (newId != null) {
                    Long maxPeriod = newAcctAndInitPeriodMap.get(newId);
                    Long oldPeriod = row.getLong(ENDINITPERIOD);
                    // When several old accounts merge into one new account, the largest period
                    // wins; for example, periods 10 and 12 for the same new id leave 12.
                    if (maxPeriod != null) {
                        maxPeriod = maxPeriod.compareTo(oldPeriod) > 0 ? maxPeriod : oldPeriod;
                    }else {
                        maxPeriod = oldPeriod;
                    }
                    newAcctAndInitPeriodMap.put(newId, maxPeriod);
                }
            }
        }
        return newAcctAndInitPeriodMap;
    }

    /**
     * 查询旧科目主档ID与ID的对应关系
     */
    private Map<Long, Long> queryMasterAndIdMap(SingleAccountRefContext context) {
        // Keyed by master id; if two old account ids share a master id, the row read last
        // overwrites the earlier one.
        Map<Long, Long> oldAcctMasterIdAndIdMap = new HashMap<>(1024);
        try (DataSet acctSet = QueryServiceHelper.queryDataSet(
                getClass().getName() + ".account", "bd_accountview",
                "id,masterid", new QFilter[]{new QFilter("id", "in", context.getOldAccountIds())}, null)) {
            for (Row row : acctSet) {
                oldAcctMasterIdAndIdMap.put(row.getLong("masterid"), row.getLong("id"));
            }
        }
        return oldAcctMasterIdAndIdMap;
    }

    /**
     * 若已经存在该科目状态，则去除
     */
    private void removeExistsStateAccount(SingleAccountRefContext context, Long orgId, Long bookTypeId, Map<Long, Long> newAcctAndInitPeriodMap) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        // Existing states are checked against the new account table, where the new rows will be
        // saved.
        QFilter acctTblFilter = new QFilter("accounttable", "=", context.getAcctTblRef().getNewAccountTableId());
        // Filters on account id rather than master id, because the map keys are new account ids.
        QFilter accountFilter = new QFilter("account", "in", newAcctAndInitPeriodMap.keySet());
        try (DataSet dSet = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_reci_init_state",
                "account", new QFilter[]{orgFilter, bookTypeFilter, acctTblFilter, accountFilter},
                null)) {
            for (Row row : dSet) {
                // Removing the key here means saveInitState only creates states that do not yet
                // exist.
                newAcctAndInitPeriodMap.remove(row.getLong("account"));
            }
        }
    }
}
