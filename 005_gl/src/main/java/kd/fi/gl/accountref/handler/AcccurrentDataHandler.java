/*
 * Gathers existing gl_acccurrent records of a book that must move to a new account table and adds
 * them to the shared SingleAccountRefContext. handle first narrows the context's old account ids
 * to those whose mapped new account differs in master or in enabled check dimensions, and closes
 * the context when none remain. It then loads records still effective on the context date and
 * builds AcccurrentData objects. For accounts that gain a check dimension, it maps voucher entries
 * to their assist groups. Finally it drops records whose masterid already has rows effective on or
 * after that date.
 */
package kd.fi.gl.accountref.handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.gl.accountref.constant.AcccurrentData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.business.service.PeriodService;

public class AcccurrentDataHandler extends AbstractBalDataHandler {

    private static final String ASSVAL = "assval";
    private static final String ENTRIES_ASSGRP = "entries.assgrp";
    private static final String ENTRIES_ID = "entries.id";
    private static final String WRITEOFF_STATUS_COMPLETE = "2";
    private static final String ASSTACTITEM_FLEXFIELD = "asstactitem.flexfield";

    /**
     * The assgrp value is aliased as assval, which buildAcccurrentData reads by that alias. The
     * columns read there and in getBalKey all come from this list, so a new field needs its column
     * added here.
     */
    protected static final String SELECT_FIELDS = "id, period, account, assgrp, assgrp.value assval, bizdate, expiredate, biznum"
            + ",currency,amountfor, amountbalfor,localcurrency, amount, amountbal, description, voucherid, voucherentry, status, sourcetype, masterid, "
            + "entrydc, creator, writeoffperson, bookeddate";

    /**
     * The order of steps matters. The account check runs first because it replaces the context's
     * old account ids, which the record query then filters on. The future-period check needs the
     * master ids gathered from the loaded records.
     */
    @Override
    public void handle(SingleAccountRefContext context) {
        Set<Long> queryVoucherAccts = new HashSet<>(1024);
        // queryVoucherAccts is filled as a side result with old accounts that hold, not enabled, a
        // check dimension the new account enables.
        Set<Long> oldActIds = checkValidateAcccAccount(context, queryVoucherAccts);
        // When no old account needs transfer, the context is closed and no record is queried.
        if (oldActIds.isEmpty()) {
            context.setClosed(true);
            return;
        } else {
            // Later steps read getOldAccountIds, so from here on the context holds only the
            // filtered ids.
            context.setOldAccountIds(oldActIds);
        }
        Set<Long> vchEntryIds = new HashSet<>(1024);
        Set<Long> vchIds = new HashSet<>(1024);
        Set<Long> masterIds = new HashSet<>(1024);
        List<AcccurrentData> acccurrentDatas = new ArrayList<>(1024);
        try (DataSet dSet = queryOldAcccurrentData(context)) {
            for (Row row : dSet) {
                AcccurrentData acccurrentData = buildAcccurrentData(context, row, true);
                acccurrentDatas.add(acccurrentData);
                masterIds.add(acccurrentData.getMasterId());
                // Voucher ids are gathered only for records whose old account, resolved from the
                // account master id, is in queryVoucherAccts.
                if (queryVoucherAccts.contains(acccurrentData.getAcctPKId())) {
                    vchEntryIds.add(acccurrentData.getVchEntryId());
                    vchIds.add(acccurrentData.getVoucherId());
                }
            }
        }
        if (!vchEntryIds.isEmpty()) {
            // Filtering on both entry ids and owning voucher ids narrows the gl_voucher query.
            // Each entry id is then mapped in the context to that entry's assgrp.
            try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".handle", "gl_voucher", "entries.id,entries.assgrp",
                    new QFilter[] { new QFilter(ENTRIES_ID, "in", vchEntryIds), new QFilter("id", "in", vchIds) }, null)) {
                for (Row row : dSet) {
                    context.addVchEntryAndAssgrpMap(row.getLong(ENTRIES_ID), row.getLong(ENTRIES_ASSGRP));
                }
            }
        }
        // Example: a record with masterid 7 is skipped when gl_acccurrent already holds a row with
        // masterid 7 effective on or after the context date.
        Set<Long> futureMasterIds = queryRefRecords(context, masterIds);
        for (AcccurrentData acccurrentData : acccurrentDatas) {
            // 区分当前期间与未来期间的数据，未来期间已有记录的不迁移。
            if (!futureMasterIds.contains(acccurrentData.getMasterId())) {
                context.addOldBalData(acccurrentData);
            }
        }
    }

    /**
     * Returns those of the given masterids that have a gl_acccurrent row with effectivedate on or
     * after the context date.
     */
    private Set<Long> queryRefRecords(SingleAccountRefContext context, Set<Long> masterIds) {
        // 查询未来期间的结果集
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("masterid", "in", masterIds));
        // 查询出生效日期大于等于当前期间日期的记录
        filters.add(new QFilter("effectivedate", ">=", context.getDate()));
        Set<Long> futureMasterIds = new HashSet<>(1024);
        // 分表时，增加账簿日期分表字段,减少可能会跨两张表的情况
        Date bookDate = PeriodService.getEndDate(context.getPrePeriodId());
        // The sharding hint on org, and on booked date from the end of the previous period, is set
        // before the query. It is released when the try block closes, so it applies only to this
        // query.
        try (ShardingHintContext unused = ShardingHintContext
                .createAndSet("t_gl_acccurrent", new HintCondition[] { new HintCondition("forgid", "=", context.getOrgId()),
                        new HintCondition("fbookeddate", ">=", bookDate) })
                .prepareShardingIndex(); DataSet dSet = QueryServiceHelper
                .queryDataSet(getClass().getName(), "gl_acccurrent", "masterid", filters.toArray(new QFilter[0]), null)) {
            for (Row row : dSet) {
                futureMasterIds.add(row.getLong("masterid"));
            }
        }
        return futureMasterIds;
    }

    /**
     * Works in two passes. First, old ids are mapped through the account table reference to new
     * ids, dropping ids with no mapping. Then each queried new account is compared with each of
     * its mapped old accounts that the first query found. An old id is returned when
     * checkNeedBalTrans says so.
     */
    protected Set<Long> checkValidateAcccAccount(SingleAccountRefContext context, Set<Long> queryVoucherAccts) {
        Set<Long> newAccountIds = new HashSet<>(1024);
        AccountTableRef accountTableRef = context.getAcctTblRef();
        Set<Long> oldAccontIds = context.getOldAccountIds();
        Map<Long, DynamicObject> accCheckOldAcctIds = BalanceTransferUtils.queryAccountInfos(oldAccontIds, true);
        for (Long accCheckOldAcctId : accCheckOldAcctIds.keySet()) {
            Long newAccountId = accountTableRef.getNewAccountId(accCheckOldAcctId);
            if (null == newAccountId){
                continue;
            }
            newAccountIds.add(newAccountId);
        }
        Map<Long, DynamicObject> accCheckNewAcctIds = BalanceTransferUtils.queryAccountInfos(newAccountIds, true);
        Set<Long> oldActIds = new HashSet<>(1024);
        for (Map.Entry<Long, DynamicObject> entry : accCheckNewAcctIds.entrySet()) {
            Long newAccountId = entry.getKey();
            DynamicObject newAccount = entry.getValue();
            Set<Long> oldIds = accountTableRef.getOldAccountIds(newAccountId);
            for (Long oldId : oldIds) {
                DynamicObject oldAccount = accCheckOldAcctIds.get(oldId);
                if (null == oldAccount){
                    continue;
                }
                if (checkNeedBalTrans(newAccount, oldAccount)) {
                    oldActIds.add(oldId);
                }
                // 查询出新科目上开启往来核算的核算维度
                List<String> newAssists = getAccCheckFlexFields(newAccount);
                DynamicObjectCollection oldAssistEntry = oldAccount.getDynamicObjectCollection("checkitementry");
                for (DynamicObject assistRow : oldAssistEntry) {
                    String fieldName = assistRow.getString(ASSTACTITEM_FLEXFIELD);
                    if (!newAssists.contains(fieldName)){
                        continue;
                    }
                    // 旧科目上该维度未开启核算时，查询相关凭证信息
                    Boolean enaccheck = assistRow.getBoolean("enaccheck");
                    if (!enaccheck){
                        queryVoucherAccts.add(oldAccount.getLong("id"));
                    }
                }
            }
        }
        return oldActIds;
    }

    /**
     * Returns true when the masters differ or the enabled check dimension sets differ, ignoring
     * order. Example: new [a,b] against old [a,c] keeps size 2, but retainAll leaves [a], so 1 !=
     * 2 gives true; new [a,b] against old [b,a] gives false. retainAll only alters the fresh list
     * built here.
     */
    private boolean checkNeedBalTrans(DynamicObject newAccount, DynamicObject oldAccount) {
        long newMasterId = newAccount.getLong("masterid");
        long oldMasterId = oldAccount.getLong("masterid");
        if (newMasterId != oldMasterId){
            return true;
        }
        // 比较新旧科目上开启往来核算的核算维度
        List<String> newAssists = getAccCheckFlexFields(newAccount);
        List<String> oldAssists = getAccCheckFlexFields(oldAccount);
        int newSize = newAssists.size();
        int oldSize = oldAssists.size();
        if (newSize != oldSize){
            return true;
        }
        newAssists.retainAll(oldAssists);
        int retainSize = newAssists.size();
        if (newSize != retainSize){
            return true;
        }
        return false;
    }

    /**
     * Collects, in entry order, the flex field names of check-item rows whose enaccheck is set. An
     * account with no such row gives an empty list.
     */
    private List<String> getAccCheckFlexFields(DynamicObject account) {
        DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
        List<String> lstFields = new ArrayList<>(assistEntry.size());
        for (DynamicObject assistRow : assistEntry) {
            String fieldName = assistRow.getString(ASSTACTITEM_FLEXFIELD);
            Boolean enaccheck = assistRow.getBoolean("enaccheck");
            if (enaccheck){
                lstFields.add(fieldName);
            }
        }
        return lstFields;
    }

    /**
     * Maps one gl_acccurrent row to an AcccurrentData. The account column holds the account master
     * id. Only for old data is the old account id looked up from the context's account cache;
     * otherwise the AcctPKId is not set here.
     */
    protected AcccurrentData buildAcccurrentData(SingleAccountRefContext context, Row row, boolean isOldData) {
        AcccurrentData acccurrentData = new AcccurrentData();
        acccurrentData.setId(row.getLong("id"));
        Long masterId = row.getLong("account");
        acccurrentData.setAcctMasterId(masterId);
        if (isOldData) {
            acccurrentData.setAcctPKId(context.getAccountCache().getOldAccountId(masterId));
        }
        acccurrentData.setAssgrpId(row.getLong("assgrp"));
        acccurrentData.setAssval(row.getString(ASSVAL));
        acccurrentData.setCurrencyId(row.getLong("currency"));
        acccurrentData.setLocalCurrency(row.getLong("localcurrency"));
        acccurrentData.setPeriodId(row.getLong("period"));
        acccurrentData.setAmount(row.getBigDecimal("amount"));
        acccurrentData.setAmountFor(row.getBigDecimal("amountfor"));
        acccurrentData.setAmountBal(row.getBigDecimal("amountbal"));
        acccurrentData.setAmountBalFor(row.getBigDecimal("amountbalfor"));
        acccurrentData.setBizDate(row.getDate("bizdate"));
        acccurrentData.setBizNum(row.getString("biznum"));
        acccurrentData.setDescription(row.getString("description"));
        acccurrentData.setExpireDate(row.getDate("expiredate"));
        acccurrentData.setSourceType(row.getString("sourcetype"));
        acccurrentData.setStatus(row.getString("status"));
        acccurrentData.setVchEntryId(row.getLong("voucherentry"));
        acccurrentData.setVoucherId(row.getLong("voucherid"));
        acccurrentData.setMasterId(row.getLong("masterid"));
        acccurrentData.setEntryDc(row.getString("entrydc"));
        acccurrentData.setCreator(row.getLong("creator"));
        acccurrentData.setWriteOffPerson(row.getLong("writeoffperson"));
        acccurrentData.setBookedDate(row.getDate("bookeddate"));
        return acccurrentData;
    }

    private DataSet queryOldAcccurrentData(SingleAccountRefContext context) {
        List<QFilter> filters = getOldAcccurrentFilter(context);
        return QueryServiceHelper.queryDataSet(getClass().getName(), "gl_acccurrent", SELECT_FIELDS,
                filters.toArray(new QFilter[0]), null);
    }

    /**
     * Restricts to the context's org, book type and old account table, and to periods and booked
     * dates up to the end of the previous period.
     */
    private List<QFilter> getOldAcccurrentFilter(SingleAccountRefContext context) {
        Long prePeriodId = context.getPrePeriodId();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", context.getOrgId()));
        filters.add(new QFilter("booktype", "=", context.getBookTypeId()));
        filters.add(new QFilter("accounttable", "=", context.getAcctTblRef().getOldAccountTableId()));
        filters.add(new QFilter("period", "<=", prePeriodId));
        Date endDate = PeriodService.getEndDate(prePeriodId);
        filters.add(new QFilter("bookeddate", "<=", endDate));
        Set<Long> acctMasterIdSet = new HashSet<>(1024);
        // The account column stores master ids, so the filtered old account ids are turned into
        // their masters before the in filter.
        try (DataSet acctSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview", "id,masterid",
                new QFilter[]{new QFilter("id", "in", context.getOldAccountIds())}, null)) {
            for (Row row : acctSet) {
                acctMasterIdSet.add(row.getLong("masterid"));
            }
        }
        filters.add(new QFilter("account", "in", acctMasterIdSet));
        // 核销完成的不予迁移
        filters.add(new QFilter("status", "not in", WRITEOFF_STATUS_COMPLETE));
        // 只取当前期间日期在生效失效日期范围内的记录
        filters.add(new QFilter("effectivedate", "<", context.getDate()));
        filters.add(new QFilter("uneffectivedate", ">=", context.getDate()));
        return filters;
    }

    /**
     * Keys a row by its masterid through BalanceTransferUtils.
     */
    protected String getBalKey(Row row) {
        return BalanceTransferUtils.getAcccurrentKey(row.getLong("masterid"));
    }
}
