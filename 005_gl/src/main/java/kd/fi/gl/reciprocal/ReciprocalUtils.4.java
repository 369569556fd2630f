package kd.fi.gl.reciprocal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.flex.FlexService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLUtil;
import kd.sdk.annotation.SdkDeprecated;

public class ReciprocalUtils {
    private static Boolean checkRecordValidate(ReciprocalRecord srcRecord, ReciprocalRecord tgtRecord, List<String> operationMsgs) {
        if (srcRecord == null || tgtRecord == null) {
            return false;
        }
        // Comparing a record with itself is rejected silently, with no message added.
        if (srcRecord.getId().equals(tgtRecord.getId())) {
            return false;
        }
        // Status "2" is treated as fully written off; either side in that state blocks the pair.
        if ("2".equals(srcRecord.getStatus()) || "2".equals(tgtRecord.getStatus())) {
            operationMsgs.add(String.format(ResManager.loadKDString("核销记录%1$s，%2$s已存在完全核销，不允许核销。", "ReciprocalUtils_4", "fi-gl-common", new Object[0]), srcRecord.getId(), tgtRecord.getId()));
            return false;
        }
        // All six keys must match exactly. The getters are dereferenced directly, so a null org,
        // book type, account, assgrp, currency or business number on the source record throws
        // instead of failing the check.
        if (!srcRecord.getOrg().equals(tgtRecord.getOrg())
                || !srcRecord.getBookType().equals(tgtRecord.getBookType())
                || !srcRecord.getAccount().equals(tgtRecord.getAccount())
                || !srcRecord.getAssgrp().equals(tgtRecord.getAssgrp())
                || !srcRecord.getCurrency().equals(tgtRecord.getCurrency())
                || !srcRecord.getBizNum().equals(tgtRecord.getBizNum())) {
            operationMsgs.add(String.format(ResManager.loadKDString("核销记录%1$s，%2$s科目、币种、核算维度、业务编号存在不相同，不允许核销。", "ReciprocalUtils_6", "fi-gl-common", new Object[0]), srcRecord.getId(), tgtRecord.getId()));
            return false;
        }
        return true;
    }

    /**
     * 锁定凭证
     */
    @SdkDeprecated
    public static void lockVoucher(List<Long> vchids) {
        GLUtil.lockVouchersWithoutModify(vchids);
    }

    /**
     * 构建核销日志
     */
    @Deprecated
    protected static ReciprocalLog buildReciprocalLog(ReciprocalRecord buyerRecord, ReciprocalRecord writeOffRecord,
            BigDecimal writeOffAmount, BigDecimal writeOffAmountFor) {
        ReciprocalLog rcpLog = new ReciprocalLog();
        rcpLog.setOrg(buyerRecord.getOrg());
        rcpLog.setBookType(buyerRecord.getBookType());
        rcpLog.setPeriod(buyerRecord.getPeriod());
        rcpLog.setWriteOffDate(TimeServiceHelper.now());
        rcpLog.setAcctTable(buyerRecord.getAccountTable());
        rcpLog.setAccount(buyerRecord.getAccount());
        rcpLog.setAssgrp(buyerRecord.getAssgrp());
        rcpLog.setCurrency(buyerRecord.getCurrency());
        rcpLog.setLocalCurrency(buyerRecord.getLocalCurrency());
        rcpLog.setAmount(writeOffAmount);
        rcpLog.setAmountFor(writeOffAmountFor);
        rcpLog.setBuyerEntryId(buyerRecord.getId());
        rcpLog.setWriteOffEntryId(writeOffRecord.getId());
        rcpLog.setWriter(ContextUtil.getUserId());
        return rcpLog;
    }

    /**
     * 保存核销日志
     */
    private static String saveReciprocalLog(List<ReciprocalLog> logs) {
        DynamicObjectType logType = EntityMetadataCache.getDataEntityType("gl_reciprocal_log");
        List<DynamicObject> lstSaveDatas = new ArrayList<>(logs.size());
        for (ReciprocalLog log : logs) {
            DynamicObject saveObj = (DynamicObject) logType.createInstance();
            saveObj.set("org", log.getOrg());
            saveObj.set("booktype", log.getBookType());
            saveObj.set("period", log.getPeriod());
            saveObj.set("writeoffdate", log.getWriteOffDate());
            saveObj.set("accounttable", log.getAcctTable());
            saveObj.set("account", log.getAccount());
            saveObj.set("assgrp", log.getAssgrp());
            saveObj.set("currency", log.getCurrency());
            saveObj.set("amountfor", log.getAmountFor());
            saveObj.set("localcurrency", log.getLocalCurrency());
            saveObj.set("amount", log.getAmount());
            saveObj.set("buyerentry", log.getBuyerEntryId());
            saveObj.set("writeoffentry", log.getWriteOffEntryId());
            saveObj.set("writer", log.getWriter());
            // Every log saved here is recorded with write-off type "0".
            saveObj.set("writeofftype", "0");
            lstSaveDatas.add(saveObj);
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", "gl_reciprocal_log",
                lstSaveDatas.toArray(new DynamicObject[0]), OperateOption.create());
        // A failed save is reported only in the returned text; no exception is thrown.
        if (result.isSuccess()) {
            return ResManager.loadKDString("核销日志保存成功。", "ReciprocalUtils_8", "fi-gl-common", new Object[0]);
        }
        return String.format(ResManager.loadKDString("核销日志保存失败：%s。", "ReciprocalUtils_9", "fi-gl-common", new Object[0]), result.getMessage());
    }

    /**
     * 核销记录反写
     *
     * @param isWriteOff 是否核销
     */
    private static String reWriteReciprocalRecord(Map<Long, ReciprocalRecord> records, boolean isWriteOff) {
        Date modifyDate = TimeServiceHelper.now();
        List<Object[]> updateParams = new ArrayList<>(8);
        Long zeroId = 0L;
        Set<Long> orgIds = new HashSet<>(records.size());
        for (ReciprocalRecord record : records.values()) {
            // A master id of 0 marks a record that exists only in memory with no row to update, so
            // it is skipped; otherwise the update would match no row.
            if (record.getMasterId().equals(zeroId)) {
                // 过滤掉临时的
                continue;
            }
            updateParams.add(new Object[]{
                    record.getAmountBal(),
                    record.getAmountBalFor(),
                    record.getStatus(),
                    modifyDate,
                    isWriteOff ? ContextUtil.getUserId() : 0L,
                    record.getMasterId()
            });
            orgIds.add(record.getOrg());
        }
        if (!updateParams.isEmpty()) {
            // The sharding hint limits the batch update to the shards of the orgs collected above,
            // so every record's org must be in orgIds. The update is skipped when nothing is left,
            // because an empty org set would give an empty "in" condition.
            try(ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_acccurrent",
                    new HintCondition[]{new HintCondition("forgid", "in", orgIds)}).prepareShardingIndex()){
                DB.executeBatch(new DBRoute("gl"), "UPDATE T_GL_ACCCURRENT SET FAMOUNTBAL=?, FAMOUNTBALFOR=?, FSTATUS=?, FMODIFYTIME=?, FWRITEOFFPERSONID=? WHERE FMASTERID=?", updateParams);
            }
        }
        // This success text is returned whether or not any row was updated.
        return ResManager.loadKDString("往来账记录反写成功。", "ReciprocalUtils_10", "fi-gl-common", new Object[0]);
    }

    /**
     * 保存核算维度值
     */
    @SdkDeprecated
    public static Map<String, Long> saveNewAssgrpVal(List<FlexEntireData> flexEntireDatas) {
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias("T_GL_ASSIST");
        mainEntity.setDBRouteKey("gl");
        return FlexSaveService.batchSaveFlexData(mainEntity, flexEntireDatas);
    }

    /**
     * 创建实体数据
     */
    @SdkDeprecated
    public static FlexEntireData buildFlexEntireData(Map<String, Object> flexFieldValueMap) {
        Map<String, Integer> map = getFlexIndexCache();
        FlexEntireData flexEntireData = new FlexEntireData();
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
        for (Map.Entry<String, Object> entry : flexFieldValueMap.entrySet()) {
            String flexField = entry.getKey();
            Object value = entry.getValue();
            FlexEntireData.FlexData flexData = flexEntireData.new FlexData();
            // Any non-String value, including null, is typed as LONG here. Null values are dropped
            // below anyway.
            if (value instanceof String) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
            } else {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
            }
            // A flex field missing from the index table is still added, just without an index.
            if (Objects.nonNull(map.get(flexField))) {
                flexData.setIndex(map.get(flexField));
            }
            flexData.setPropId(flexField);
            flexData.setValue(value);
            if (value != null) {
                flexDatas.add(flexData);
            }
        }
        flexEntireData.setFlexDatas(flexDatas);
        return flexEntireData;
    }

    /**
     * 获取FlexIndexCache信息
     */
    private static Map<String, Integer> getFlexIndexCache() {
        // The index map is cached per thread under this key, so later calls in the same thread
        // reuse it and do not see changes to bd_asstacttype.
        Map<String, Integer> map = (Map<String, Integer>) ThreadCache.get("flexproperty-index");
        if (map == null) {
            map = new HashMap<>(50);
            DataSet ds = QueryServiceHelper.queryDataSet(ReciprocalUtils.class.getName() + ".getFlexIndexCache", "bd_asstacttype", "flexfield,index", null, null);
            for (Row row : ds) {
                map.put(row.getString("flexfield"), row.getInteger("index"));
            }
            ThreadCache.put("flexproperty-index", map);
        }
        return map;
    }

    /**
     * 根据F7维度字段重新构建核算分录
     */
    @SdkDeprecated
    public static Long rebuildAssgrpId(Map<String, Object> flexFieldValueMap) {
        Map<String, Integer> map = getFlexIndexCache();
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
        FlexEntireData flexEntireData = new FlexEntireData();
        for (Map.Entry<String, Object> entry : flexFieldValueMap.entrySet()) {
            String flexField = entry.getKey();
            Object value = entry.getValue();
            FlexEntireData.FlexData flexData = flexEntireData.new FlexData();
            // Unlike buildFlexEntireData, values other than Long, Integer or String get no db type
            // at all.
            if (value instanceof Long || value instanceof Integer) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
            } else if (value instanceof String) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
            }
            if (Objects.nonNull(map.get(flexField))) {
                flexData.setIndex(map.get(flexField));
            }
            flexData.setPropId(flexField);
            flexData.setValue(value);
            if (value != null) {
                flexDatas.add(flexData);
            }
        }
        flexEntireData.setFlexDatas(flexDatas);
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias("T_GL_ASSIST");
        mainEntity.setDBRouteKey("gl");
        return FlexService.saveFlexData(mainEntity, flexEntireData);
    }

    /**
     * 加载核销方案数据<br>
     * 优先级：科目+币别>科目>币别
     */
    public static List<ReciprocalScheme> loadRcpSchemes(FilterInfo filterInfo) {
        long orgId = 0;
        // The parent org filter value is parsed as a long, so it must be a single numeric id.
        // Without that filter, orgId stays 0.
        QFilter pOrgF = filterInfo.getCommFilter().get("parentOrg");
        if (pOrgF != null) {
            String s = pOrgF.getValue().toString();
            orgId = Long.parseLong(s);
        }
        Long actTableId = filterInfo.getLong("accounttable");
        Long currencyId = 0L;
        String curStr = filterInfo.getString("currency");
        // "allcurrency" and "basecurrency" both map to currency 0, meaning any currency. Any other
        // value must be a numeric id, or Long.valueOf throws.
        if (!"allcurrency".equals(curStr) && !"basecurrency".equals(curStr)) {
            currencyId = Long.valueOf(curStr);
        }
        List<Long> accountids = new ArrayList<>();
        FilterItemInfo itemInfo = filterInfo.getFilterItem("account");
        if (itemInfo != null) {
            List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
            if (value != null) {
                for (DynamicObject dyn : value) {
                    accountids.add(dyn.getLong("masterid"));
                }
            } else {
                MulOrgQPRpt qParam = new MulOrgQPRpt(filterInfo, "gl_rpt_agingschedule");
                QFilter extFilter = new QFilter("isleaf", "=", Boolean.TRUE);
                extFilter.and(new QFilter("accheck", "=", "1"));
                try (DataSet dataSet = RptAccountServiceHelper.queryAccountData(new ArrayList<>(qParam.getChildOrg()), qParam.getAccountTable(), qParam.getEndPeriod(), "masterid", (QFilter[]) null, extFilter)) {
                    while (dataSet.hasNext()) {
                        accountids.add(dataSet.next().getLong("masterid"));
                    }
                }
            }
        }
        return loadRcpSchemes(orgId, actTableId, accountids, Collections.singletonList(currencyId));
    }

    /**
     * 加载核销方案数据<br>
     * 优先级：科目+币别>科目>币别
     */
    @SdkDeprecated
    public static List<ReciprocalScheme> loadRcpSchemes(Long orgId, Long acctTableId, Iterable<Long> accountids, List<Long> currencyIds) {
        // Schemes are merged by scheme id, so one scheme chosen for several account/currency pairs
        // is returned once, with every matched account and currency gathered in its lists. Ids of
        // 0 mean "any" and are never added to those lists.
        Map<Long, ReciprocalScheme> schemes = new HashMap<>();
        DynamicObjectCollection schemeCollection = getScheDynamicObjects(orgId, acctTableId);
        ReciprocalScheme scheme;
        for (Long account : accountids) {
            for (Long currencyId : currencyIds) {
                ReciprocalScheme curScheme = loadReciScheme(account, currencyId, schemeCollection);
                if (curScheme == null) {
                    continue;
                }
                scheme = schemes.get(curScheme.getId());
                if (scheme == null) {
                    scheme = curScheme;
                    schemes.put(scheme.getId(), scheme);
                }
                // Org is overwritten on every match with the requested org, replacing the scheme's
                // own use org read from the query.
                scheme.setOrg(orgId);
                if (account != 0 && !scheme.getAccountList().contains(account)) {
                    scheme.getAccountList().add(account);
                }
                if (currencyId != 0 && !scheme.getCurrencyList().contains(currencyId)) {
                    scheme.getCurrencyList().add(currencyId);
                }
            }
        }
        List<ReciprocalScheme> schemesList = new ArrayList<>(schemes.size());
        for (ReciprocalScheme sche : schemes.values()) {
            schemesList.add(sche);
        }
        return schemesList;
    }

    /**
     * 加载核销方案数据<br>
     * 优先级：科目+币别>科目>币别
     */
    public static List<ReciprocalScheme> loadRcpSchemes(Long orgId, Long acctTableId, Iterable<Long> accountids, Long currencyId) {
        return loadRcpSchemes(orgId, acctTableId, accountids, Collections.singletonList(currencyId));
    }

    /**
     * 查询核销方案数据
     */
    private static DynamicObjectCollection getScheDynamicObjects(Long orgId, Long acctTableId) {
        String selectFields = "id,number,name,useorg org,writeoffmode,verifiorder,reverordersamedire,verifidiffbusino,"
                + "noverifibusinoempty,moneyequacanverfi,excluunpostvoucher, account.fbasedataid.masterid account, "
                + "currency.fbasedataid currency,voucherfilterjson,equalamountpriority";
        List<QFilter> filters = new ArrayList<>(8);
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgId);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        filters.add(new QFilter("accounttable", "=", acctTableId));
        filters.add(new QFilter("enable", "=", "1"));
        // This batch loader selects write-off way "2", while the single-scheme filter below uses
        // "1", so the two loaders return different scheme sets.
        filters.add(getWriteOffWayFilter("2"));
        DynamicObjectCollection schemeCollection = QueryServiceHelper.query("gl_reciprocal_scheme", selectFields, filters.toArray(new QFilter[0]), null);
        return schemeCollection;
    }

    @SdkDeprecated
    public static ReciprocalScheme loadRcpScheme(Long orgId, Long acctTableId, Long accountid, Long currencyId) {
        ReciprocalScheme rstScheme = null;
        String selectFields = "id,number,name,useorg org,verifiorder,reverordersamedire,equalamountpriority,"
                + "verifidiffbusino,noverifibusinoempty,moneyequacanverfi,excluunpostvoucher, account.fbasedataid.masterid account, "
                + "currency.fbasedataid currency,voucherfilterjson,writeoffmode";
        List<QFilter> filters = getSchemeFilter(orgId, acctTableId, accountid, currencyId);
        try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.loadRcpScheme", "gl_reciprocal_scheme", selectFields, filters.toArray(new QFilter[0]), null)) {
            // Rows are already narrowed by getSchemeFilter to the requested or empty account and
            // currency, so ranking by level alone picks the most specific scheme.
            int matchLevel = 0;
            while (dSet.hasNext()) {
                Row row = dSet.next();
                long account = row.getLong("account");
                long currency = row.getLong("currency");
                // 取最优先的记录
                Integer level = getSchemePriorityLevel(account, currency);
                if (level > matchLevel) {
                    rstScheme = buildScheme(row);
                    matchLevel = level;
                }
            }
        }
        return rstScheme;
    }

    /**
     * 加载核销方案
     */
    public static ReciprocalScheme loadReciScheme(Long accountid, Long currencyId, DynamicObjectCollection schemeCollection) {
        ReciprocalScheme rstScheme = null;
        int matchLevel = 0;
        for (DynamicObject schDynamicObj : schemeCollection) {
            long account = schDynamicObj.getLong("account");
            long currency = schDynamicObj.getLong("currency");
            boolean flag = false;
            // An account-specific scheme matches only its own account; a currency-specific one
            // matches the requested currency, or any currency when the caller passes 0. Schemes
            // with neither account nor currency match every request.
            if (account != 0 && account == accountid && currency != 0 && (currency == currencyId || currencyId == 0)) {
                flag = true;
            } else if (account != 0 && account == accountid && currency == 0) {
                flag = true;
            } else if (account == 0 && currency != 0 && (currency == currencyId || currencyId == 0)) {
                flag = true;
            } else if (account == 0 && currency == 0) {
                flag = true;
            }
            if (!flag) {
                continue;
            }
            // The highest level wins and ties keep the first row met, so with two equally specific
            // schemes the result depends on query order. Example: for account 101 and currency 1,
            // a scheme (101,1) scores 4 and beats (101,0) at 3, (0,1) at 2 and (0,0) at 1.
            Integer level = getSchemePriorityLevel(account, currency);
            if (level > matchLevel) {
                rstScheme = buildSchemeByDynamicObject(schDynamicObj);
                matchLevel = level;
            }
        }
        return rstScheme;
    }

    /**
     * 计算核销方案的优先级等级
     */
    private static Integer getSchemePriorityLevel(long account, long currency) {
        Integer level = 0;
        if (account > 0 && currency > 0) {
            level = 4;
        } else if (account > 0 && currency == 0) {
            level = 3;
        } else if (account == 0 && currency > 0) {
            level = 2;
        } else if (account == 0 && currency == 0) {
            level = 1;
        }
        return level;
    }

    private static List<QFilter> getSchemeFilter(Long orgId, Long acctTableId, Long accountid, Long currencyId) {
        List<QFilter> filters = new ArrayList<>();
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_reciprocal_scheme", orgId);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        filters.add(new QFilter("accounttable", "=", acctTableId));
        // An account id of 0 accepts only schemes with no account; a non-zero id accepts that
        // account or schemes with no account. Currency follows the same rule below.
        if (accountid != 0) {
            filters.add(new QFilter("account.fbasedataid.masterid", "=", accountid).or(new QFilter("account.fbasedataid", "is null", null)));
        } else {
            filters.add(new QFilter("account.fbasedataid", "is null", null));
        }
        if (currencyId != 0) {
            filters.add(new QFilter("currency.fbasedataid", "=", currencyId).or(new QFilter("currency.fbasedataid", "is null", null)));
        } else {
            filters.add(new QFilter("currency.fbasedataid", "is null", null));
        }
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(getWriteOffWayFilter("1"));
        return filters;
    }
}
