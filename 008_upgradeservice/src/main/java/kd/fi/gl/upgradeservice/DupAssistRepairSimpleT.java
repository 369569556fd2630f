/*
 * Merges rows of t_gl_assist that hold the same flex-dimension value into a single id, and
 * repoints every reference to the id that is kept. beforeExecuteSqlWithResult scans t_gl_assist
 * sorted by fvalue and collects the ids of each value that occurs more than once. It passes them
 * in batches to coreReplaceAssistIds, which re-serializes each fvalue with its keys in
 * flex-property order, picks one id per distinct value and maps that kept id to the ids to drop.
 * Inside one transaction, updateBalanceAndVoucher deletes the dropped assist rows, repoints
 * gl_voucher entries and three further entities, and merges gl_balance and gl_initbalance rows
 * that collapse onto one key; the reordered fvalue strings are then written back. A failing batch
 * is rolled back and recorded in the result, and later batches still run.
 */
package kd.fi.gl.upgradeservice;

import static kd.bos.dataentity.resource.ResManager.loadKDString;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlObject;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.util.GLUtil;

/**
 * 升级删除核算维度中重复的数据
 */
public class DupAssistRepairSimpleT implements IUpgradeService
{
    private static final Log LOGGER = LogFactory.getLog(DupAssistRepairSimpleT.class);
    /**
     * Checked only when a run of equal fvalue closes, so a batch can exceed it and a run is never
     * split across batches: with 19 ids pending and a closing run of 5, 24 ids are processed
     * together.
     */
    private static final int REPLACE_BATCH = 20;
    /**
     * Resource app name passed to every loadKDString lookup in this class.
     */
    private static final String FI_GL_UPGRADESERVICE = "fi-gl-upgradeservice";


    /**
     * Rows arrive ordered by fvalue and then fid, so equal values form one contiguous run. Each
     * run of two or more ids is queued, and the queue is flushed to coreReplaceAssistIds once it
     * passes REPLACE_BATCH, and again after the scan. Exceptions from a batch are caught here, so
     * the remaining batches still run; every failing batch sets the error info again.
     */
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        LOGGER.info("===================== startwork ======================= ");
        // Holds the ids of every complete duplicate run since the last flush.
        Set<Long> allDuplicateIds = new HashSet<>(8);
        boolean failed = false;

        try (DataSet ds = DB.queryDataSet("queryDuplicatedAssistIds", DBRoute.of("fi"),
                "select fvalue, fid from t_gl_assist order by fvalue, fid asc")) {
            {
                String preValue = "";
                // Ids of the run currently being read, in ascending fid order because of the query
                // ordering.
                List<Long> duplicateIds = new ArrayList<>(2);
                while (ds.hasNext()) {
                    Row row = ds.next();
                    String curValue = row.getString("fvalue");
                    Long id = row.getLong("fid");
                    if (!curValue.equals(preValue)) {
                        // 当前的分录值已经遍历完成，此时其相关的id列表已经构建完成
                        if (duplicateIds.size() > 1) {
                            // 跳过只有单一 id 的情况
                            allDuplicateIds.addAll(duplicateIds);
                            // A run is added only once the value changes, so it is complete before
                            // the batch size is tested.
                            if (allDuplicateIds.size() > REPLACE_BATCH) {
                                try {
                                    coreReplaceAssistIds(allDuplicateIds);
                                } catch (Exception e) {
                                    failed = true;
                                    result.setSuccess(false);
                                    result.setErrorInfo(e.getMessage());
                                }
                                // Cleared whether or not the batch failed, so a failed batch's ids
                                // are not carried into the next one.
                                allDuplicateIds.clear();
                            }
                        }
                        // 开始构建新的同值的 id 列表
                        duplicateIds.clear();
                        preValue = curValue;
                    }
                    // The current id always joins the run; right after a value change it becomes
                    // the first id of the new run.
                    duplicateIds.add(id);
                }
                // The loop closes a run only when a different value follows, so the final run is
                // checked here once the stream ends.
                if (duplicateIds.size() > 1) {
                    allDuplicateIds.addAll(duplicateIds);
                }
            }
        }
        // With nothing pending, the method returns early; the flag still reflects failures of
        // batches flushed earlier, and no log text is set on this path.
        if (allDuplicateIds.isEmpty()) {
            // no need to do anything
            result.setSuccess(!failed);
            return result;
        }
        // 最后一次处理，不满一批也要处理
        try {
            coreReplaceAssistIds(allDuplicateIds);
        } catch (Exception e) {
            failed = true;
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
        }

        // The result reports success only when no batch has failed.
        result.setSuccess(!failed);
        result.setLog(ResManager.loadKDString("\u5347\u7ea7\u6838\u7b97\u7ef4\u5ea6\u6570\u636e\u5b8c\u6210\u3002",
                "DupAssistRepairSimpleT_1", FI_GL_UPGRADESERVICE, new Object[0]));
        LOGGER.info("===================== endwork =======================");
        return result;
    }

    /**
     * 替换重复的辅助核算 id
     */
    private void coreReplaceAssistIds(Set<Long> duplicateIds) {
        // Reads fid and fvalue back for the given ids and prepares one update per row. A read
        // failure is logged and rethrown as a BIZ_ERR KDBizException, which the caller records as
        // a failed batch.
        LOGGER.info("start to processing assist id: {}",
                String.join(",", duplicateIds.stream().map(x -> String.valueOf(x)).collect(Collectors.toList())));
        // 要 update 的 sql 列表
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid, fvalue from t_gl_assist where", new Object[0]);
        sql.appendIn(" fid ", new ArrayList<>(duplicateIds));
        List<SqlObject> sqlObjs = new ArrayList<>();


        DBRoute dbRoute = new DBRoute("fi");
        try (DataSet ds = DB.queryDataSet("ReorderFlexDataUpgradeService.beforeExecuteSql", dbRoute, sql)) {
            for (Row row : ds) {
                // Order matters: index 0 is the fvalue that the loop below rewrites, and index 1
                // is read back as the row's id.
                SqlParameter[] params = new SqlParameter[]{
                        new SqlParameter("fvalue", Types.NVARCHAR, row.getString("fvalue")),
                        new SqlParameter("fid", Types.BIGINT, row.getLong("fid"))
                };
                sqlObjs.add(new SqlObject("update t_gl_assist set fvalue = ? where fid = ?", params));
            }
        } catch (Throwable e) {
            LOGGER.error(ResManager.loadKDString("\u5347\u7ea7\u6838\u7b97\u7ef4\u5ea6\u6570\u636e\u8bfb\u53d6t_gl_assist\u8868\u9519\u8bef\uff0c\u9519\u8bef\u4fe1\u606f\uff1a",
                    "DupAssistRepairSimpleT_0", FI_GL_UPGRADESERVICE, new Object[0]) + e.getMessage(), e);
            throw new KDBizException(GLErrorCode.BIZ_ERR);
        }

        // Keys are ordered by flex-property index. Two keys with the same index are ordered by
        // name, so the TreeMap keeps both. Unknown keys get -1 and sort first.
        Map<String, Object> map = new TreeMap<>((o1, o2) -> {
            // Indexes come from getFlexPropertyIndex, which caches them per key across calls.
            int o1idx = getFlexPropertyIndex(o1);
            int o2idx = getFlexPropertyIndex(o2);
            return o1idx != o2idx ? o1idx - o2idx : o1.compareTo(o2);
        });

        // allFlexDatas maps each normalized value to the first id seen for it; repeatFlexDatas
        // maps that value to the later ids that normalize to the same text.
        Map<String, Long> allFlexDatas = new HashMap<>();
        Map<String, List<Long>> repeatFlexDatas = new HashMap<>();
        // Walking backwards lets remove(i) drop a statement without shifting entries still to be
        // visited. It also means the id kept for a value is the one whose row came last from the
        // query.
        for (int i = sqlObjs.size() - 1; i >= 0; i--) {
            // The sorted map is reused for every row, so it is cleared to keep the previous row's
            // keys out of this row's text.
            map.clear();
            SqlParameter param = sqlObjs.get(i).getParams()[0];
            String value = (String) param.getValue();
            try {
                // Parses fvalue into an insertion-ordered map; a parse failure ends the whole
                // batch with SYS_ERR.
                Map<String, Object> map2 = (Map<String, Object>) JSONUtils.cast(value, LinkedHashMap.class);
                for (Entry<String, Object> entry : map2.entrySet()) {
                    map.put(entry.getKey(), entry.getValue());
                }
                String newVal = JSONUtils.toString(map);
                Long id = (Long) sqlObjs.get(i).getParams()[1].getValue();
                // Example: if ids 11 and 12 carry the same value and 12 is visited first,
                // allFlexDatas gets value→12 and repeatFlexDatas gets value→[11], so idMap later
                // becomes {12:[11]}.
                if (allFlexDatas.containsKey(newVal)) {
                    List<Long> ids = repeatFlexDatas.computeIfAbsent(newVal, k -> new ArrayList<>());
                    ids.add(id);
                } else {
                    allFlexDatas.put(newVal, id);
                }
                // A row whose stored text already has the sorted key order needs no update, so its
                // statement is dropped; otherwise the statement's fvalue parameter is set to the
                // sorted text.
                if (newVal.equals(value)) {
                    sqlObjs.remove(i);
                } else {
                    param.setValue(newVal);
                }
            } catch (IOException e) {
                LOGGER.error(ResManager.loadKDString("\u5347\u7ea7\u6838\u7b97\u7ef4\u5ea6\u6570\u636e\u8bfb\u53d6t_gl_assist\u8868\u9519\u8bef\uff0c\u9519\u8bef\u4fe1\u606f\uff1a",
                        "DupAssistRepairSimpleT_0", FI_GL_UPGRADESERVICE, new Object[0]) + e.getMessage(), e);
                throw new KDBizException(GLErrorCode.SYS_ERR);
            }
        }

        // 要更新辅助核算的老 id列表
        Map<Long, List<Long>> idMap = new HashMap<>(repeatFlexDatas.size());
        // Each repeated value becomes an entry from its kept id to the ids to remove; values seen
        // only once produce no entry.
        for (Entry<String, List<Long>> entry : repeatFlexDatas.entrySet()) {
            idMap.put(allFlexDatas.get(entry.getKey()), entry.getValue());
        }
        if (DebugTrace.enable()) {
            LOGGER.info(loadKDString("\u66f4\u65b0\u524d\uff1aidMap:", "ReorderFlexDataUpgradeService_2",
                    FI_GL_UPGRADESERVICE, new Object[0]) + idMap);
        }
        // The reference rewrites and the fvalue updates share this TX.required handle. Any
        // throwable marks it for rollback and surfaces as a SYS_ERR KDBizException, so the caller
        // sees the batch as failed.
        try (TXHandle h = TX.required(this.getClass().getName())) {
            try {
                // 更新科目余额表、凭证
                updateBalanceAndVoucher(idMap);
                for (SqlObject sqlObject : sqlObjs) {
                    executeMethod(dbRoute, sqlObject.getSql(), sqlObject.getParams());
                }

            } catch (Throwable e) {
                h.markRollback();
                LOGGER.error(ResManager.loadKDString("\u5347\u7ea7\u6838\u7b97\u7ef4\u5ea6\u6570\u636e\u8bfb\u53d6t_gl_assist\u8868\u9519\u8bef\uff0c\u9519\u8bef\u4fe1\u606f\uff1a",
                        "DupAssistRepairSimpleT_0", FI_GL_UPGRADESERVICE, new Object[0]) + e.getMessage(), e);
                throw new KDBizException(GLErrorCode.SYS_ERR);
            }
        }
        if (DebugTrace.enable()) {
            LOGGER.info(String.format("%1$s%2$s", loadKDString("\u66f4\u65b0\u540e\uff1aidMap\uff1a", "ReorderFlexDataUpgradeService_4",
                    FI_GL_UPGRADESERVICE, new Object[0]), idMap));
        }
        LOGGER.info("END to processing assist id: {}",
                String.join(",", duplicateIds.stream().map(x -> String.valueOf(x)).collect(Collectors.toList())));
    }

    /**
     * Runs one parameterized statement on the given route.
     */
    private void executeMethod(DBRoute dbRoute, String sql, SqlParameter[] params) {
        DB.execute(dbRoute, sql, params);
    }

    /**
     * Called only inside the transaction opened by coreReplaceAssistIds; every step receives the
     * same idMap of kept id to removed ids.
     */
    private void updateBalanceAndVoucher(Map<Long, List<Long>> idMap) {
        // 先删除重复的辅助核算数据
        deleteAssist(idMap);
        // 更新凭证
        updateVoucher(idMap);
        // 更新往来对账
        updateReci(idMap);
        // 更新余额表
        updateBalance(idMap);
        // 更新期初余额
        updateInitBalance(idMap);

    }

    /**
     * 删除重复的辅助核算数据
     */
    private void deleteAssist(Map<Long, List<Long>> idMap) {
        // Only removed ids are collected, never the map keys, so each distinct value in the batch
        // keeps its chosen gl_assist row.
        List<Object> repeatIds = new ArrayList<>();
        for (List<Long> value : idMap.values()) {
            repeatIds.addAll(value);
        }
        MainEntityType assType = MetadataServiceHelper.getDataEntityType("gl_assist");
        // Deletes through the gl_assist entity metadata rather than through a raw SQL statement.
        BusinessDataWriter.delete(assType, repeatIds.toArray());
        String info = String.format(loadKDString("\u5220\u9664\u7684\u6838\u7b97\u7ef4\u5ea6id\uff1a%s", "ReorderFlexDataUpgradeService_6",
                FI_GL_UPGRADESERVICE, new Object[0]), repeatIds);
        LOGGER.info(info);
    }

    /**
     * 更新期初余额表
     */
    private void updateInitBalance(Map<Long, List<Long>> idMap) {
        // For each kept id, loads every gl_initbalance row that points at it or at one of its
        // removed ids, sorted by the six key fields. setInitBalanceValue then merges rows that
        // fall onto the same key.
        MainEntityType balType = MetadataServiceHelper.getDataEntityType("gl_initbalance");
        Set<String> fieldSet = balType.getAllFields().keySet();
        // Set.toString renders the names as "[a, b]"; stripping the brackets leaves the select
        // list "a, b", which loads every field.
        String fieldStr = fieldSet.toString().replace("[", "").replace("]", "");
        // 需要删除的过账表
        List<Object> needRemovedBals = new ArrayList<>();
        // 需要更新的过账表
        List<DynamicObject> needUpdateBals = new ArrayList<>();

        for (Entry<Long, List<Long>> entry : idMap.entrySet()) {
            // 被删除的辅助核算id
            List<Long> oldAssIds = entry.getValue();
            // 要保留的辅助核算id
            Long newAssId = entry.getKey();
            List<Long> allIds = new ArrayList<>(oldAssIds);
            allIds.add(newAssId);
            QFilter assgrpFilter = new QFilter("assgrp", "in", allIds);

            DynamicObject[] balDyns = BusinessDataServiceHelper.load("gl_initbalance", fieldStr,
                    new QFilter[]{assgrpFilter}, "org,booktype,accounttable,account,currency,measureunit");
            setInitBalanceValue(needRemovedBals, needUpdateBals, newAssId, balDyns);
        }
        List<Object> pkList = needUpdateBals.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        String info2 = String.format(loadKDString("\u5220\u9664\u7684\u521d\u59cb\u5316\u4f59\u989d\u8868\uff1a%s", "ReorderFlexDataUpgradeService_7",
                FI_GL_UPGRADESERVICE, new Object[0]), needRemovedBals);
        String info1 = String.format(loadKDString("\u66f4\u65b0\u7684\u521d\u59cb\u5316\u4f59\u989d\u8868\uff1a%s", "ReorderFlexDataUpgradeService_8",
                FI_GL_UPGRADESERVICE, new Object[0]), pkList);
        LOGGER.info(info1);
        LOGGER.info(info2);

        // Merged-away rows are deleted before the survivors, now carrying the kept id and summed
        // amounts, are saved.
        BusinessDataWriter.delete(balType, needRemovedBals.toArray());
        SaveServiceHelper.save(needUpdateBals.toArray(new DynamicObject[0]));

    }

    /**
     * Every row is repointed to newAssId first, so rows that differed only by assist id now share
     * a key. The first row per key survives. Each later row adds its eighteen initSumField amounts
     * into the survivor through sum and is queued for deletion. The survivor is marked not deleted
     * if any merged row was not deleted.
     */
    private void setInitBalanceValue(List<Object> needRemovedBals, List<DynamicObject> needUpdateBals,
                                     Long newAssId, DynamicObject[] balDyns) {
        Map<String, DynamicObject> keyDynMap = new HashMap<>();
        for (DynamicObject balDyn : balDyns) {
            balDyn.set("assgrp", newAssId);
            String key = getKey(balDyn);
            DynamicObject preBalDyn = keyDynMap.get(key);
            // key = [org,booktype,accounttable,account,currency,measureunit]
            // 取出 key 不存在，赋值 逻辑完成
            if (preBalDyn == null) {
                keyDynMap.put(key, balDyn);
            } else {
                // 存在就是有重复的数据，进行sum逻辑
                // 期初合并字段
                for (String field : initSumField.split(",")) {
                    preBalDyn.set(field, sum(preBalDyn.get(field), balDyn.get(field)));
                }
                if (!balDyn.getBoolean("isdeleted")) {
                    preBalDyn.set("isdeleted", false);
                }
                // 合并之后删除
                needRemovedBals.add(balDyn.getPkValue());
            }
        }
        // Survivors, including keys with a single row, are all saved, because a row moved off a
        // removed id needs saving even without a merge.
        needUpdateBals.addAll(keyDynMap.values());
    }

    /**
     * The three entities whose assgrp field updateReci rewrites, each loaded and saved separately.
     */
    private static String[] entityName = new String[]{"gl_initacccurrent", "gl_acccurrent", "gl_reciprocal_log"};

    /**
     * 更新往来对账表、期初往来对账表、往来对账日志表
     */
    @SuppressWarnings("unchecked")
    private void updateReci(Map<Long, List<Long>> idMap) {
        // Builds a reverse map from each removed id to its kept id. Then, for each entity in
        // entityName, it loads only the assgrp field of rows that reference a removed id, switches
        // it to the kept id and saves the rows.
        Set<Long> oldAssSet = new HashSet<>();
        Map<Long, Long> oldToNewMap = new HashMap<>();
        for (Entry<Long, List<Long>> entry : idMap.entrySet()) {
            oldAssSet.addAll(entry.getValue());
            for (Long val : entry.getValue()) {
                oldToNewMap.put(val, entry.getKey());
            }
        }
        for (String entity : entityName) {
            QFilter assFilter = new QFilter("assgrp", "in", oldAssSet);
            DynamicObject[] dyns = BusinessDataServiceHelper.load(entity, "assgrp", new QFilter[]{assFilter});
            for (DynamicObject entry : dyns) {
                // A null lookup means the row's id is not a removed one, and the row is left as
                // loaded.
                Long assgrp = oldToNewMap.get(entry.getLong(GLField.id_("assgrp")));
                if (assgrp != null) {
                    entry.set("assgrp", assgrp);
                }
            }
            List<Object> pkList = Arrays.stream(dyns).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            String info = String.format(loadKDString("\u66f4\u65b0\u7684\u5f80\u6765id\uff1a%1$s%2$s", "ReorderFlexDataUpgradeService_9",
                    FI_GL_UPGRADESERVICE, new Object[0]), entity, pkList);
            LOGGER.info(info);
            SaveServiceHelper.save(dyns);
        }
    }

    /**
     * Uses the same reverse mapping as updateReci. A voucher matches when any entry references a
     * removed id; only those entries are repointed, entries with other assist ids keep theirs, and
     * whole vouchers are saved.
     */
    private void updateVoucher(Map<Long, List<Long>> idMap) {
        Set<Long> oldAssSet = new HashSet<>();
        Map<Long, Long> oldToNewMap = new HashMap<>();
        for (Entry<Long, List<Long>> entry : idMap.entrySet()) {
            oldAssSet.addAll(entry.getValue());
            for (Long val : entry.getValue()) {
                oldToNewMap.put(val, entry.getKey());
            }
        }
        QFilter assFilter = new QFilter("entries.assgrp", "in", oldAssSet);
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "entries.assgrp",
                new QFilter[]{assFilter});
        for (DynamicObject voucher : vouchers) {
            DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
            for (DynamicObject entry : entries) {
                Long assgrp = oldToNewMap.get(entry.getLong(GLField.id_("assgrp")));
                if (assgrp != null) {
                    entry.set("assgrp", assgrp);
                }
            }
        }
        List<Object> pkList = Arrays.stream(vouchers).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        String info = String.format(loadKDString("\u66f4\u65b0\u7684\u51ed\u8bc1id\uff1a%s", "ReorderFlexDataUpgradeService_10",
                FI_GL_UPGRADESERVICE, new Object[0]), pkList);
        LOGGER.info(info);
        SaveServiceHelper.save(vouchers);

    }


    /**
     * Replacing # with for, local and qty gives 18 fields such as beginfor, debitlocal and endqty;
     * with count, sumField lists 19.
     */
    private final String sumTag = "begin#,debit#,credit#,yeardebit#,yearcredit#,end#";
    private final String sumField = sumTag.replace("#", "for") + ","
            + sumTag.replace("#", "local") + "," + sumTag.replace("#", "qty")
            + ",count";
    /**
     * Gives 18 initial-balance fields, such as begindebitfor and yearprofitcreditqty; there are no
     * end or count fields.
     */
    private final String initSumTag = "begindebit#,begincredit#,yeardebit#,yearcredit#,yearprofitdebit#,yearprofitcredit#";
    private final String initSumField = initSumTag.replace("#", "for") + "," + initSumTag.replace("#", "local")
            + "," + initSumTag.replace("#", "qty");

    /**
     * 更新余额表
     */
    private void updateBalance(Map<Long, List<Long>> idMap) {
        // Rows are ordered by the key fields and then by period, which setBalanceValue relies on
        // when it reads neighbouring rows. The layered update map accumulates across all kept ids.
        MainEntityType balType = MetadataServiceHelper.getDataEntityType("gl_balance");
        Set<String> fieldSet = balType.getAllFields().keySet();
        String fieldStr = fieldSet.toString().replace("[", "").replace("]", "");
        // 需要删除的过账表
        List<Object> needRemovedBals = new ArrayList<>();
        // 需要更新的过账表
        Map<Integer, List<DynamicObject>> needUpdateBals = new LinkedHashMap<>();

        for (Entry<Long, List<Long>> entry : idMap.entrySet()) {
            // 被删除的辅助核算id
            List<Long> oldAssIds = entry.getValue();
            // 要保留的辅助核算id
            Long newAssId = entry.getKey();
            List<Long> allIds = new ArrayList<>(oldAssIds);
            allIds.add(newAssId);
            QFilter assgrpFilter = new QFilter("assgrp", "in", allIds);

            DynamicObject[] balDyns = BusinessDataServiceHelper.load("gl_balance", fieldStr,
                    new QFilter[]{assgrpFilter}, "org,booktype,accounttable,account,currency,measureunit,period");
            setBalanceValue(needRemovedBals, needUpdateBals, newAssId, balDyns);
        }
        List<Object> pkList = new ArrayList<>();
        for (List<DynamicObject> list : needUpdateBals.values()) {
            pkList.addAll(list.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
        }
        String info2 = String.format(loadKDString("\u5220\u9664\u7684\u4f59\u989d\u8868\uff1a%s", "ReorderFlexDataUpgradeService_11",
                FI_GL_UPGRADESERVICE, new Object[0]), needRemovedBals);
        String info1 = String.format(loadKDString("\u66f4\u65b0\u7684\u4f59\u989d\u8868\uff1a%s", "ReorderFlexDataUpgradeService_12",
                FI_GL_UPGRADESERVICE, new Object[0]), pkList);
        LOGGER.info(info1);
        LOGGER.info(info2);

        BusinessDataWriter.delete(balType, needRemovedBals.toArray());
        // Saved layer by layer: layer 0 holds the earliest surviving row of each key and kept id,
        // layer 1 the next one, so each save call carries at most one row per key and kept id,
        // earlier periods first.
        for (List<DynamicObject> values : needUpdateBals.values()) {
            SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Needs balDyns sorted by key and then period, because each row's endperiod is taken from the
     * row that follows it.
     */
    private void setBalanceValue(List<Object> needRemovedBals, Map<Integer, List<DynamicObject>> needUpdateBals,
                                 Long newAssId, DynamicObject[] balDyns) {
        // 按 key 分组：同期间的数据合并，不同期间的数据依次累计期初、期末、本年累计，最后按层级拆分待更新数据
        Map<String, List<DynamicObject>> keyDynMap = new HashMap<>();
        for (int i = 0; i < balDyns.length; i++) {
            DynamicObject balDyn = balDyns[i];
            balDyn.set("assgrp", newAssId);
            String key = getKey(balDyn);
            long period = balDyn.getLong(GLField.id_("period"));
            long endPeriod;
            // 如果是最后一行，那么 balDyn 的结束期间为开放期间
            if (i == balDyns.length - 1) {
                endPeriod = GLUtil.MAX_PERIOD;
            } else {
                DynamicObject nextBalDyn = balDyns[i + 1];
                String nextKey = getKey(nextBalDyn);
                // 是同一个 key 的话，结束期间便为下一行数据的期间
                if (key.equals(nextKey)) {
                    endPeriod = nextBalDyn.getLong(GLField.id_("period"));
                } else {
                    // 不是同一个 key 的话，结束期间便为开放期间
                    endPeriod = GLUtil.MAX_PERIOD;
                }
            }
            // Example: for one key with rows at periods P1, P1, P2, the first gets endperiod P1,
            // the second P2 and the third GLUtil.MAX_PERIOD. Merging the second into the first
            // then moves the first's endperiod to P2.
            balDyn.set("endperiod", endPeriod);
            List<DynamicObject> dynList = keyDynMap.get(key);
            // key 的数据第一次出现
            if (dynList == null) {
                List<DynamicObject> list = new ArrayList<>();
                list.add(balDyn);
                keyDynMap.put(key, list);
            } else if (dynList.size() == 1) {
                // 此层级已经有唯一一条数据在
                DynamicObject preBalDyn = dynList.get(0);
                long prePeriod = preBalDyn.getLong(GLField.id_("period"));
                // Both rows are the earliest period of their key, so their stored begin, movement,
                // year, end and count values are all added field by field through sum.
                if (period == prePeriod) {
                    // 只有期间相等的话，才能确认从属于同一范围
                    for (String field : sumField.split(",")) {
                        preBalDyn.set(field, sum(preBalDyn.get(field), balDyn.get(field)));
                    }
                    preBalDyn.set("endperiod", endPeriod);
                    needRemovedBals.add(balDyn.getPkValue());
                } else {
                    // A later period becomes the next link in the chain: calBalDyn recomputes its
                    // begin, end and year fields from its predecessor.
                    calBalDyn(balDyn, preBalDyn);
                    dynList.add(balDyn);
                }
            } else {
                // 此 key 已经出现了不止一次
                DynamicObject preBalDyn = dynList.get(dynList.size() - 1);
                long prePeriod = preBalDyn.getLong(GLField.id_("period"));
                // The chained row's begin, end and year were derived by calBalDyn, so only the
                // merged row's own movement is added. End grows by debit minus credit, year fields
                // grow by debit or credit, debit, credit and count add, and begin stays. Example:
                // endfor 120 plus debitfor 5 and creditfor 2 gives 123.
                if (period == prePeriod) {
                    // 若当前行和上一行期间相等，则合并
                    for (String field : sumField.split(",")) {
                        if (field.startsWith("end")) {
                            BigDecimal end = balDyn.getBigDecimal(field.replace("end", "debit"))
                                    .subtract(balDyn.getBigDecimal(field.replace("end", "credit")));
                            preBalDyn.set(field, preBalDyn.getBigDecimal(field).add(end));
                        } else if (field.startsWith("year")) {
                            BigDecimal year = balDyn.getBigDecimal(field.replace("year", ""));
                            preBalDyn.set(field, preBalDyn.getBigDecimal(field).add(year));
                        } else if (field.startsWith("debit") || field.startsWith("credit")) {
                            preBalDyn.set(field, preBalDyn.getBigDecimal(field).add(balDyn.getBigDecimal(field)));
                        } else if (field.startsWith("count")) {
                            preBalDyn.set(field, preBalDyn.getInt(field) + balDyn.getInt(field));
                        }
                    }
                    preBalDyn.set("endperiod", endPeriod);
                    needRemovedBals.add(balDyn.getPkValue());
                } else {
                    calBalDyn(balDyn, preBalDyn);
                    dynList.add(balDyn);
                }
            }
        }
        // 更新数组切为层级数组
        for (List<DynamicObject> value : keyDynMap.values()) {
            // The i-th row of every key list goes into needUpdateBals[i]. The map is shared across
            // calls and insertion-ordered, so layer 0 is always created first and saved first.
            int i = 0;
            for (DynamicObject dyn : value) {
                if (needUpdateBals.get(i) == null) {
                    List<DynamicObject> updates = new ArrayList<>();
                    updates.add(dyn);
                    needUpdateBals.put(i, updates);
                } else {
                    List<DynamicObject> updates = needUpdateBals.get(i);
                    updates.add(dyn);
                }
                i++;
            }
        }

    }

    /**
     * 计算余额表的期初、期末、本年累计字段
     */
    private void calBalDyn(DynamicObject balDyn, DynamicObject preBalDyn) {
        // Begin fields copy the predecessor's end. End is the predecessor's end plus the row's own
        // debit minus credit. Year totals continue from the predecessor within one year, or
        // restart from the row's own amounts. Example: predecessor endfor 100, debitfor 30 and
        // creditfor 10 give beginfor 100 and endfor 120; yeardebitfor becomes the predecessor's
        // value plus 30, or just 30 in a new year.
        long period = balDyn.getLong(GLField.id_("period"));
        long prePeriod = preBalDyn.getLong(GLField.id_("period"));
        for (String field : sumField.split(",")) {
            if (field.startsWith("begin")) {
                balDyn.set(field, preBalDyn.get(field.replace("begin", "end")));
            } else if (field.startsWith("end")) {
                BigDecimal end = balDyn.getBigDecimal(field.replace("end", "debit"))
                        .subtract(balDyn.getBigDecimal(field.replace("end", "credit")));
                balDyn.set(field, preBalDyn.getBigDecimal(field).add(end));
            } else if (field.startsWith("year")) {
                if (isSameYear(period, prePeriod)) {
                    BigDecimal year = balDyn.getBigDecimal(field.replace("year", ""));
                    balDyn.set(field, preBalDyn.getBigDecimal(field).add(year));
                } else {
                    balDyn.set(field, balDyn.get(field.replace("year", "")));
                }
            }
        }
    }

    /**
     * 是否同一年
     */
    private boolean isSameYear(long period, long prePeriod) {
        // Two period ids count as the same year when integer division by GLUtil.YEAR_PERIOD_L
        // gives the same quotient.
        return period / GLUtil.YEAR_PERIOD_L == prePeriod / GLUtil.YEAR_PERIOD_L;
    }

    /**
     * 获取key
     */
    private String getKey(DynamicObject balDyn) {
        // Appends each id followed by "-": ids 1 to 6 give "1-2-3-4-5-6-". assgrp and period are
        // left out, so rows repointed to one kept id compare equal across periods.
        String keys = "org,booktype,accounttable,account,currency,measureunit";
        StringBuilder sb = new StringBuilder();
        for (String key : keys.split(",")) {
            sb.append(balDyn.getLong(GLField.id_(key))).append("-");
        }
        return sb.toString();
    }

    /**
     * Instance-level cache shared by every batch this service processes.
     */
    private Map<String, Integer> flexKeyIndexes = new HashMap<>();

    /**
     * A failed lookup is logged and returns -1 without being cached, so the same key is looked up
     * and logged again the next time it appears.
     */
    private int getFlexPropertyIndex(String key) {
        if (flexKeyIndexes.containsKey(key)) {
            return flexKeyIndexes.get(key);
        }
        int idx = -1;
        try {
            idx = FlexEntityMetaUtils.getFlexProperty(key).getIndex();
            flexKeyIndexes.put(key, idx);
        } catch (Exception e) {
            LOGGER.error(key + " not exist." + " " + e.getMessage());
        }
        return idx;
    }

    /**
     * A null side yields the other value. BigDecimal and Integer are added in their own type, and
     * Double, Float or Long pass through their text into BigDecimal, so sum(2L, 3L) gives
     * BigDecimal 5. Any other type yields null.
     */
    private static Object sum(Object val1, Object val2) {
        if (val1 == null) {
            return val2;
        }
        if (val2 == null) {
            return val1;
        }
        if (val1 instanceof BigDecimal) {
            return ((BigDecimal) val1).add((BigDecimal) val2);
        }
        if (val1 instanceof Integer) {
            return ((Integer) val1).intValue() + ((Integer) val2).intValue();
        }
        if (val1 instanceof Double || val1 instanceof Float || val1 instanceof Long) {
            return new BigDecimal(val1.toString()).add(new BigDecimal(val2.toString()));
        }
        return null;
    }

}
