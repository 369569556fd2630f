package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.gl.business.service.PeriodService;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.sdk.annotation.SdkDeprecated;

public class ReciprocalUtils {

    /**
     * 记录表核销人与传入核销人不一致时，收集更新参数
     */
    public static void getUpdateWriterByLog(Long recordId,
        Long writerId, List<Object[]> params){
        //记录表查询
        QFilter qFilter = new QFilter("id","=", recordId);
        DynamicObject result = QueryServiceHelper
            .queryOne("gl_acccurrent","id,writeoffperson",
                new QFilter[]{qFilter});
        if(result != null){
            // writerId must not be null, since equals is called on it.
            Long writeOffPerson = (Long) result.getLong("writeoffperson");
            //记录表核销人与凭证不一致
            if(!writerId.equals(writeOffPerson)){
                params.add(new Object[]{
                    writerId,
                    recordId
                });
            }
        }
    }

    /**
     * 修复记录表中的核销人
     */
    public static void updateWriteoffPersonByLog(List<Object[]> params) {
        //记录表批量修正核销人
        if(!CollectionUtils.isEmpty(params)){
            DB.executeBatch(new DBRoute("fi"),
                "update t_gl_acccurrent set fwriteoffpersonid = ? where fid = ? ",
                params);
        }
    }


    /**
     * 删除往来初始化期间之前的往来账记录
     */
    public static void delAcccBeforePeroid(Long orgId, Long bookTypeId, Long acctMasterId, Long periodId) {
        if (orgId != null && bookTypeId != null
            && acctMasterId != null && periodId != null) {
            // One delete statement is issued per available period id, each scoped to organization,
            // book type, account and period.
            List<Long> periodIds = PeriodService.getAvailablePeriodIds(orgId, bookTypeId, periodId, acctMasterId);
            for (Long pid : periodIds) {
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("delete from t_gl_acccurrent where ", new Object[0]);
                sqlBuilder.append(" forgid = ?", new Object[]{orgId});
                sqlBuilder.append(" and fbooktypeid = ?", new Object[]{bookTypeId});
                sqlBuilder.append(" and faccountid = ?", new Object[]{acctMasterId});
                sqlBuilder.append(" and fperiodid = ? ", new Object[]{pid});
                executeSqlDelete(sqlBuilder, orgId);
            }

        } else {
            throw new KDBizException(ResManager.loadKDString("删除往来结束初始化期间之前往来账记录失败。", "ReciprocalInitEndInitPlugin_10", "fi-gl-formplugin"));
        }

    }

    /**
     * Each delete runs in its own new transaction, committed or rolled back independently of the
     * caller's, inside a sharding hint on forgid that routes it to the organization's shard.
     */
    private static void executeSqlDelete(SqlBuilder sqlBuilder, long orgId) {
        ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent", new HintCondition[]{new HintCondition("forgid", "=", orgId)}).prepareShardingIndex();
        Throwable ctxError = null;

        try {
            TXHandle tx = TX.requiresNew("delAcccBeforePeroid");
            Throwable txError = null;

            try {
                try {
                    DB.execute(DBRoute.of("fi"), sqlBuilder);
                } catch (Exception executeEx) {
                    // Marking rollback before rethrowing discards this period's delete, while
                    // periods already deleted in earlier calls stay committed.
                    tx.markRollback();
                    throw executeEx;
                }
            } catch (Throwable txEx) {
                txError = txEx;
                throw txEx;
            } finally {
                if (tx != null) {
                    if (txError != null) {
                        try {
                            tx.close();
                        } catch (Throwable txCloseEx) {
                            txError.addSuppressed(txCloseEx);
                        }
                    } else {
                        tx.close();
                    }
                }

            }

        } catch (Throwable ctxEx) {
            ctxError = ctxEx;
            throw ctxEx;
        } finally {
            if (ctx != null) {
                if (ctxError != null) {
                    try {
                        ctx.close();
                    } catch (Throwable ctxCloseEx) {
                        ctxError.addSuppressed(ctxCloseEx);
                    }
                } else {
                    ctx.close();
                }
            }

        }

    }

    /**
     * 字段转为json对象取值
     */
    public static Map<String, Set<Object>> getPropValues(DynamicObject assgrp, DynamicObject acct) {
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache((Long) acct.getLong("id"), EntityMetadataCache.getDataEntityType("bd_accountview"));
        DynamicObjectCollection assistEntry = account.getDynamicObjectCollection("checkitementry");
        List<String> lstFields = new ArrayList(8);
        for (DynamicObject assistRow : assistEntry) {
            if (assistRow.getBoolean("enaccheck")) {
                String fieldName = assistRow.getString("asstactitem.flexfield");
                lstFields.add(fieldName);
            }
        }

        String flexValue = assgrp.getString("value");
        // The "value" string of the assist group is parsed as a JSON object keyed by flex field
        // name.
        Map<String, Object> valueMap = SerializationUtils.fromJsonString(flexValue, Map.class);
        Map<String, Object> flexFieldToValue = new HashMap(8);
        for (String lstField : lstFields) {
            Object value = valueMap.get(lstField);
            if (value != null) {
                flexFieldToValue.put(lstField, value);
            }
        }


        Map<String, Set<Object>> propValues = new HashMap(8);

        for (String propName : lstFields) {
            Object value = flexFieldToValue.get(propName);
            if (null != value) {
                ((Set) propValues.computeIfAbsent(propName, (v) -> {
                    return new HashSet(1);
                })).add(value);
            } else {
                propValues.computeIfAbsent(propName, (v) -> {
                    return new HashSet(1);
                });
            }
        }


        return propValues;
    }

    /**
     * Returns true only when the current row already has a business number, both the old and new
     * assist-group values are saved objects with nonzero ids, the row's account has checking
     * enabled, and at least one checked flex field differs.
     */
    public static boolean needClearBizNumRecord(ChangeData data, IDataModel m) {
        int index = data.getRowIndex();
        DynamicObject currentEntryRow = m.getEntryRowEntity("entries", index);
        //是否已经填写了单据号
        String currentBusinessNum = currentEntryRow.getString("businessnum");
        if (StringUtils.isBlank(currentBusinessNum)) {
            return false;
        }
        if (data.getOldValue() != null && data.getNewValue() != null) {
            long oldId = ((DynamicObject) data.getOldValue()).getLong("id");
            long newId = ((DynamicObject) data.getNewValue()).getLong("id");
            if (oldId != 0L && newId != 0L) {
                DynamicObject currentRowAccount = currentEntryRow.getDynamicObject("account");
                //是否启用往来核算
                boolean accheck = currentRowAccount.getBoolean("accheck");
                //是否启用往来核算的科目
                long accountId = currentRowAccount.getLong("id");
                if (!accheck) {
                    return false;
                }
                DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview");
                DynamicObjectCollection col = accountDyn.getDynamicObjectCollection("checkitementry");
                List<String> accheckFlexFields = new ArrayList(6);
                for (DynamicObject obj : col) {
                    boolean enaccheck = obj.getBoolean("enaccheck");
                    if (enaccheck) {
                        DynamicObject asstactitem = (DynamicObject) obj.get("asstactitem");
                        if (asstactitem != null) {
                            accheckFlexFields.add(asstactitem.getString("flexfield"));
                        }
                    }
                }
                //旧的辅助项字段值
                String oldFlexValue = ((DynamicObject) data.getOldValue()).getString("value");
                Map<String, Object> oldFlexMap = SerializationUtils.fromJsonString(oldFlexValue, Map.class);
                //新的辅助项字段值
                String newFlexValue = ((DynamicObject) data.getNewValue()).getString("value");
                Map<String, Object> newFlexMap = SerializationUtils.fromJsonString(newFlexValue, Map.class);
                if (!accheckFlexFields.isEmpty()) {
                    for (String flexField : accheckFlexFields) {
                        // A field missing or null on either side counts as changed, so clearing a
                        // value or filling it in for the first time also triggers a clear.
                        if (oldFlexMap.get(flexField) != null && newFlexMap.get(flexField) != null &&
                            oldFlexMap.get(flexField).equals(newFlexMap.get(flexField))) {
                            continue;
                        }
                        return true;
                    }
                }

                // No checked flex fields on the account means nothing the business number depends
                // on can have changed.
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * 获取往来账的辅助项值
     */
    public static FlexEntireData getflexValueMap(DynamicObject acccurrent,
                                                 DynamicObject vchEntryAssgrp,
                                                 Long vchEntryAccount,
                                                 DynamicObject vchEntryRefAcccu) {
        //取往来账辅助项值
        String accheckFlexValue = acccurrent.getString("assgrpvalue");
        FlexValueJson accheckFlexValueJson = new FlexValueJson(accheckFlexValue);
        Map<String, Object> flexValueMap = accheckFlexValueJson.getValueMap();
        if (vchEntryAssgrp != null) {
            //取分录辅助项值
            String entryFlexValue = vchEntryAssgrp.getString("value");
            FlexValueJson entryFlexValueJson = new FlexValueJson(entryFlexValue);
            Map<String, Object> entryFlexValueMap = entryFlexValueJson.getValueMap();
            //分录辅助项值添加到往来账辅助项值中
            flexValueMap.putAll(entryFlexValueMap);
        }
        if (vchEntryRefAcccu != null) {
            // 取当前凭证行引用的往来账对应凭证行的辅助项
            long vchEntryAcctIdRefAcccu = vchEntryRefAcccu.getLong("accountid");
            // 版本科目
            boolean isVersionAccount = vchEntryAccount != vchEntryAcctIdRefAcccu;
            List<String> vchEntryAsstactitems = null;
            if (isVersionAccount) {
                // 当前凭证行科目启用核算项
                DynamicObject vchEntryAccountObj = BusinessDataServiceHelper.loadSingleFromCache(vchEntryAccount,
                        "bd_accountview", "id,checkitementry.id,checkitementry.asstactitem");
                DynamicObjectCollection checkitementry = vchEntryAccountObj
                        .getDynamicObjectCollection("checkitementry");

                vchEntryAsstactitems = checkitementry.stream().map(c -> c.getString("asstactitem.flexfield"))
                        .collect(Collectors.toList());
            }

            // 当前凭证行引用的往来账对应凭证行的辅助项值
            String entryRefAcccuFlexValue = vchEntryRefAcccu.getString("assgrpvalue");
            FlexValueJson entryRefAcccuFlexValueJson = new FlexValueJson(entryRefAcccuFlexValue);
            Map<String, Object> entryRefAcccuFlexValueMap = entryRefAcccuFlexValueJson.getValueMap();
            for (Map.Entry<String, Object> entry : entryRefAcccuFlexValueMap.entrySet()) {
                // 版本科目如果当前启用核算项不包含该核算项则跳过
                String vchEntryFlex = entry.getKey();
                // When the account ids match, the list stays null and every key of the referenced
                // record is a candidate.
                if (vchEntryAsstactitems != null && !vchEntryAsstactitems.contains(vchEntryFlex)) {
                    continue;
                }
                // computeIfAbsent leaves a value already set by the record or the entry untouched.
                flexValueMap.computeIfAbsent(vchEntryFlex, k -> entry.getValue());
            }
        }
        return buildFlexEntireData(flexValueMap);
    }

    @Deprecated
    public static Collection<FlexUtils.AssistFilterEntry> buildAssistFilterInfo(FilterInfo reportFilter, Object obj) {
        Map<String, Set<Object>> propValues = new HashMap(8);
        List<String> props = (List) reportFilter.getFlexFilterItems().stream().map(FilterItemInfo::getPropName).collect(Collectors.toList());
        if (SubsiDiaryHelper.isExport(reportFilter)) {
            for (FilterItemInfo itemInfo : reportFilter.getFlexFilterItems()) {
                String assType = itemInfo.getPropName();
                HashSet valSet = (HashSet) itemInfo.getValue();
                if (valSet.isEmpty()) {
                    propValues.computeIfAbsent(assType, (v) -> {
                        return new HashSet();
                    });
                } else {
                    ((Set) propValues.computeIfAbsent(assType, (v) -> {
                        return new HashSet(1);
                    })).addAll(valSet);
                }
            }
        } else {
            for (FilterItemInfo itemInfo : reportFilter.getFlexFilterItems()) {
                String assType = itemInfo.getPropName();
                if (((DynamicObject) obj).containsProperty(assType)) {
                    DynamicObject valueDyn = ((DynamicObject) obj).getDynamicObject(assType);
                    Object o = valueDyn.get("id");
                    ((Set) propValues.computeIfAbsent(assType, (v) -> {
                        return new HashSet(1);
                    })).add(o);
                }
            }
        }

        if (props.isEmpty()) {
            return Collections.EMPTY_SET;
        } else {
            Map<String, FlexProperty> propInfos = FlexUtils.batchGetFlexProperty(props.toArray(new String[0]));
            return (Collection) props.stream().map((k) -> {
                // Every filter item gets an entry; items without collected values get an empty
                // set.
                return new FlexUtils.AssistFilterEntry(k, propValues.get(k) == null ? new HashSet(0) : (Set) propValues.get(k), (FlexProperty) propInfos.get(k));
            }).collect(Collectors.toList());
        }
    }

    @Deprecated
    public static Collection<FlexUtils.AssistFilterEntry> buildAssistFilterInfo(Map<String, Set<Object>> propValues) {
        Set<String> props = propValues.keySet();
        if (props.isEmpty()) {
            return Collections.EMPTY_SET;
        } else {
            Map<String, FlexProperty> propInfos = FlexUtils.batchGetFlexProperty(props.toArray(new String[0]));
            List<FlexUtils.AssistFilterEntry> result = new ArrayList(2);
            for (Map.Entry<String, Set<Object>> entry : propValues.entrySet()) {
                FlexProperty flexProperty = propInfos.get(entry.getKey());
                // Values are copied into a new set so later changes to the entry do not alter the
                // caller's map.
                Set<Object> vals = new HashSet(8);
                vals.addAll((Collection) entry.getValue());
                FlexUtils.AssistFilterEntry assistFilterEntry = new FlexUtils.AssistFilterEntry((String) entry.getKey(), vals, flexProperty);
                result.add(assistFilterEntry);
            }
            return result;
        }
    }


    /**
     * 根据科目id 查出所有的末级科目，包括末级核算科目
     */
    @Deprecated
    @SdkDeprecated
    public static Set<Long> getAllLeafAccount(Set<Long> accountId) {
        Set<Long> masterIds = new HashSet();
        Set<Long> pmIds = new HashSet();
        DataSet dSet = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName() + ".account", "bd_accountview", "id, masterid,isleaf", new QFilter[]{new QFilter("parent.masterid", "in", accountId)}, (String) null);
        Throwable queryError = null;

        try {
            for (Row row : dSet) {
                Long masterId = row.getLong("masterid");
                Boolean isLeaf = row.getBoolean("isleaf");
                if (isLeaf) {
                    masterIds.add(masterId);
                    continue;
                }
                // 非末级科目继续向下查找
                pmIds.add(masterId);
            }
        } catch (Throwable queryEx) {
            queryError = queryEx;
            throw queryEx;
        } finally {
            if (dSet != null) {
                if (queryError != null) {
                    try {
                        dSet.close();
                    } catch (Throwable closeEx) {
                        queryError.addSuppressed(closeEx);
                    }
                } else {
                    dSet.close();
                }
            }

        }

        if (!pmIds.isEmpty()) {
            masterIds.addAll(getAllLeafAccount(pmIds));
        }

        return masterIds;
    }

    /**
     * @param accountId 科目id
     * @return 所有末级核算科目的id
     */
    @Deprecated
    public static Set<Long> getAllLeafAccount(Long accountId, long acctTableId) {
        Set<Long> masterIds = new HashSet();
        QFilter facctId = new QFilter("id", "=", accountId);
        QFilter facctTable = new QFilter("accounttable", "=", acctTableId);
        DynamicObject dynAcct = QueryServiceHelper.queryOne("bd_accountview", "longnumber", new QFilter[]{facctId, facctTable});
        if (Objects.isNull(dynAcct)) {
            return masterIds;
        } else {
            // ftlike with the parent's long number plus "_" matches accounts below it in the same
            // account table; only leaves are kept, and an unknown id yields an empty set.
            QFilter filter = new QFilter("longnumber", "ftlike", dynAcct.getString("longnumber") + "_");
            filter.and(new QFilter("isleaf", "=", true));
            filter.and(facctTable);
            DataSet dataSet = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName() + "#getAllLeafAccount", "bd_accountview", "masterid", filter.toArray(), (String) null);
            Throwable queryError = null;

            try {
                for (Row row : dataSet) {
                    masterIds.add(row.getLong("masterid"));
                }
            } catch (Throwable queryEx) {
                queryError = queryEx;
                throw queryEx;
            } finally {
                if (dataSet != null) {
                    if (queryError != null) {
                        try {
                            dataSet.close();
                        } catch (Throwable closeEx) {
                            queryError.addSuppressed(closeEx);
                        }
                    } else {
                        dataSet.close();
                    }
                }

            }

            return masterIds;
        }
    }

    /**
     * @param acctMasterId 科目id
     * @return 所有末级核算科目的id
     */
    @Deprecated
    public static Set<Long> getAllLeafAccount(Long orgId, Long acctMasterId, long acctTableId, Date date) {
        QFilter acctFilter = new QFilter("masterid", "=", acctMasterId);
        // Without a date only the current version, whose end date is the version end marker, is
        // used; with a date the version valid on it is chosen, start inclusive and end exclusive.
        if (Objects.isNull(date)) {
            acctFilter.and(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
        } else {
            acctFilter.and(new QFilter("startdate", "<=", date));
            acctFilter.and(new QFilter("enddate", ">", date));
        }
        QFilter filter = null;
        //查询出科目长编码
        DataSet dataSet = AccountUtils.queryAccountDataSet(orgId.longValue(), acctTableId, "longnumber", Collections.singletonList(acctFilter));
        Throwable queryError = null;

        try {
            // Only the long number of the last returned row builds the filter; no matching version
            // leaves the filter null and an empty set is returned.
            while (dataSet.hasNext()) {
                Row next = (Row) dataSet.next();
                //封装末级科目的条件
                filter = new QFilter("longnumber", "ftlike", next.getString("longnumber") + "_");
            }
        } catch (Throwable queryEx) {
            queryError = queryEx;
            throw queryEx;
        } finally {
            if (dataSet != null) {
                if (queryError != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable closeEx) {
                        queryError.addSuppressed(closeEx);
                    }
                } else {
                    dataSet.close();
                }
            }

        }

        Set<Long> masterIds = new HashSet();
        if (Objects.isNull(filter)) {
            return masterIds;
        } else {
            filter.and(new QFilter("isleaf", "=", true));
            DataSet leafDataSet = AccountUtils.queryAccountDataSet(orgId.longValue(), acctTableId, "masterid,longnumber", Collections.singletonList(filter));
            Throwable leafQueryError = null;

            try {
                for (Row row : leafDataSet) {
                    masterIds.add(row.getLong("masterid"));
                }
            } catch (Throwable leafQueryEx) {
                leafQueryError = leafQueryEx;
                throw leafQueryEx;
            } finally {
                if (leafDataSet != null) {
                    if (leafQueryError != null) {
                        try {
                            leafDataSet.close();
                        } catch (Throwable closeEx) {
                            leafQueryError.addSuppressed(closeEx);
                        }
                    } else {
                        leafDataSet.close();
                    }
                }

            }

            return masterIds;
        }
    }

    /**
     * Only entries whose account has current-account checking enabled are looked up; any other
     * row, or an unsaved row with id 0, returns false without touching the database.
     */
    public static boolean existsWriteOffRecord(IDataModel model, int row) {
        DynamicObject entryRow = model.getEntryRowEntity("entries", row);
        long entryId = 0L;
        DynamicObject account = entryRow.getDynamicObject("account");
        if (account != null) {
            boolean accheck = account.getBoolean("accheck");
            if (accheck) {
                entryId = entryRow.getLong("id");
            }
        }

        if (entryId != 0L) {
            long orgId = ((DynamicObject) model.getValue("org")).getLong("id");
            // The sharding hint on forgid routes the lookup on t_gl_acccurrent to the
            // organization's shard, and the try/finally closes it on both normal and exceptional
            // exit.
            ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent", new HintCondition[]{new HintCondition("forgid", "=", orgId)}).prepareShardingIndex();
            Throwable ctxError = null;

            try {
                QFilter entryIdFilter = new QFilter("voucherentry", "=", entryId);
                QFilter voucherIdFilter = new QFilter("voucherid", "=", model.getDataEntity().getPkValue());
                QFilter statusFilter = new QFilter("status", "!=", "0");
                // A record whose status is anything other than "0" counts as written off, so any
                // such record for this voucher entry makes the row count as already written off.
                return QueryServiceHelper.exists("gl_acccurrent", new QFilter[]{entryIdFilter, statusFilter});
            } catch (Throwable queryEx) {
                ctxError = queryEx;
                throw queryEx;
            } finally {
                if (ctx != null) {
                    if (ctxError != null) {
                        try {
                            ctx.close();
                        } catch (Throwable closeEx) {
                            ctxError.addSuppressed(closeEx);
                        }
                    } else {
                        ctx.close();
                    }
                }

            }
        } else {
            return false;
        }
    }

    /**
     * 生成key
     */
    public static String getAccountBookKey(Object orgId, Object bookTypeId) {
        // Example: org 100 and book type 5 give "CurrentAcctEndInit-100-5"; null ids appear as
        // "null".
        return "CurrentAcctEndInit-" + orgId + "-" + bookTypeId;
    }

    /**
     * Returns 1, -1 or 0 by sign; compareTo ignores scale, so 0.00 gives 0. amount must not be
     * null.
     */
    public static int getAmountSignType(BigDecimal amount) {
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            return 1;
        } else {
            return amount.compareTo(BigDecimal.ZERO) < 0 ? -1 : 0;
        }
    }
}
