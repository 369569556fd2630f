/*
 * Normalizes the stored JSON of every t_gl_assist row so that its keys follow the flex property
 * index order, and merges rows that become identical after the reordering.
 * beforeExecuteSqlWithResult reads all rows, rewrites each value through a comparator-ordered
 * TreeMap, and groups duplicate values under one kept id. It then opens one transaction and calls
 * updateBalanceAndVoucher, which deletes the duplicate assist rows and repoints vouchers,
 * reciprocal records, balances and initial balances to the kept id. After that it writes the
 * changed values. Balance rows that collide after repointing are merged, and the later periods are
 * recomputed from the earlier ones. logList collects a trace of these steps for the returned
 * result.
 */
package kd.fi.gl.upgradeservice;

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
import kd.bos.db.SqlObject;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.util.GLUtil;

/**
 * description: 重新排序核算维度升级服务
 */
public class ReorderFlexDataUpgradeService implements IUpgradeService {

    /**
     * logList is instance state that beforeExecuteSqlWithResult resets on each call. Every update
     * helper appends its info line to it, so the helpers assume that method has already run.
     */
    private static final Log LOGGER = LogFactory.getLog(ReorderFlexDataUpgradeService.class);
    //用于记录升级时，处理重复核算维度的过程
    private List<String> logList;

    /**
     * Thin wrapper over DB.queryDataSet, with the parameters passed through unchanged.
     */
    private static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] p) {
        return DB.queryDataSet(algoKey, dbRoute, sql, p);
    }

    /**
     * 升级数据：
     * 1、查询t_gl_assist表所有核算维度的fvalue。
     * 2、按核算维度上的序号对每条数据fvalue中的key重新排序。
     * 3、排序后重复的核算维度，搜集新旧id对应关系，更新引用旧id的数据并删除重复的核算维度。
     * 4、更新排序后发生变化的fvalue。
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Each run starts a fresh trace, so the log returned in the result only covers this
        // upgrade pass.
        logList = new ArrayList<>();
        UpgradeResult result = new UpgradeResult();
        String sql = "select fid, fvalue from t_gl_assist";
        List<SqlObject> sqlObjs = new ArrayList<>();
        DBRoute dbRoute = new DBRoute(dbKey);
        // The first pass only copies each row into a pending parameterized UPDATE that still holds
        // the original fvalue. The second loop reads that value from params[0], then either
        // overwrites it in place or drops the statement.
        try (DataSet ds = queryDataSet("ReorderFlexDataUpgradeService.beforeExecuteSql", dbRoute, sql, null)) {
            for (Row row : ds) {
                SqlParameter[] params = new SqlParameter[2];
                params[0] = new SqlParameter("fvalue", Types.NVARCHAR, row.getString("fvalue"));
                params[1] = new SqlParameter("fid", Types.BIGINT, row.getLong("fid"));
                sqlObjs.add(new SqlObject("update t_gl_assist set fvalue = ? where fid = ?", params));
            }
        } catch (Throwable e) {
            // A read failure stops the upgrade before anything is written, so no partial changes
            // are made.
            result.setSuccess(false);
            String err = ResManager.loadKDString("\u5347\u7ea7\u6838\u7b97\u7ef4\u5ea6\u6570\u636e\u8bfb\u53d6t_gl_assist\u8868\u9519\u8bef\uff0c\u9519\u8bef\u4fe1\u606f\uff1a%s",
                    "ReorderFlexDataUpgradeService_0", "fi-gl-upgradeservice", new Object[]{e.getMessage()});
            result.setErrorInfo(err);
            result.setLog(err);
            return result;
        }

        // Keys are ordered by the flex property index from getFlexPropertyIndex, not
        // alphabetically. Every unknown key maps to -1, so keys with equal indexes are ordered by
        // name and none of them is lost. Subtraction is fine here
        // because indexes are small non-negative ints or -1.
        Map<String, Object> map = new TreeMap<>((o1, o2) -> {
            // Each key is looked up through getFlexPropertyIndex, which caches successful lookups,
            // so repeated keys across rows cost one metadata call each.
            int o1idx = getFlexPropertyIndex(o1);
            int o2idx = getFlexPropertyIndex(o2);
            return o1idx != o2idx ? o1idx - o2idx : o1.compareTo(o2);
        });
        Map<String, Long> allFlexDatas = new HashMap<>();
        //用于记录重复的核算维度值及其重复的id
        Map<String, List<Long>> repeatFlexDatas = new HashMap<>();
        // Iterating from the end lets sqlObjs.remove(i) drop unchanged rows without shifting the
        // indexes still to be visited. It also means the row with the highest list position
        // becomes the kept id for each duplicate value.
        for (int i = sqlObjs.size() - 1; i >= 0; i--) {
            // The TreeMap is reused across rows, so clearing it first keeps one row's keys from
            // leaking into the next row's JSON.
            map.clear();
            SqlParameter param = sqlObjs.get(i).getParams()[0];
            String value = (String) param.getValue();

            try {
                Map<String, Object> map2 = JSONUtils.cast(value, LinkedHashMap.class);
                for (Entry<String, Object> entry : map2.entrySet()) {
                    map.put(entry.getKey(), entry.getValue());
                }
                String newVal = JSONUtils.toString(map);
                Long id = (Long) sqlObjs.get(i).getParams()[1].getValue();
                // Duplicates are detected on the reordered JSON, so two rows that differed only in
                // key order now collide. For example, if ids 7 and 3 both normalize to the same
                // string and 7 is visited first, 7 is kept and 3 goes into repeatFlexDatas.
                if (allFlexDatas.containsKey(newVal)) {
                    List<Long> ids = repeatFlexDatas.computeIfAbsent(newVal, k -> new ArrayList<>());
                    ids.add(id);
                } else {
                    allFlexDatas.put(newVal, id);
                }
                // An unchanged value needs no UPDATE, while a changed one reuses the same
                // SqlObject with its parameter replaced. A duplicate row is still updated here
                // even though deleteAssist removes it in the same transaction.
                if (newVal.equals(value)) {
                    sqlObjs.remove(i);
                } else {
                    param.setValue(newVal);
                }
            } catch (IOException e) {
                result.setSuccess(true);
                String err = String.format(ResManager.loadKDString("\u5347\u7ea7\u6838\u7b97\u7ef4\u5ea6\u6570\u636e\u503c\u8f6c\u6362\u9519\u8bef\uff0cvalue=\u201c%1$s\u201d\uff0c \u9519\u8bef\u4fe1\u606f\uff1a%2$s", "ReorderFlexDataUpgradeService_1",
                        "fi-gl-upgradeservice"), value, e.getMessage());
                result.setErrorInfo(err);
                result.setLog(err);
                return result;
            }
        }
        // Converts value-to-ids into kept-id to duplicate-ids, the shape every update helper
        // expects, for example {7: [3, 12]}.
        Map<Long, List<Long>> idMap = new HashMap<>(repeatFlexDatas.size());
        for (Entry<String, List<Long>> entry : repeatFlexDatas.entrySet()) {
            idMap.put(allFlexDatas.get(entry.getKey()), entry.getValue());
        }
        if (DebugTrace.enable()) {
            LOGGER.info(ResManager.loadKDString("\u66f4\u65b0\u524d\uff1aidMap:", "ReorderFlexDataUpgradeService_2",
                    "fi-gl-upgradeservice") + idMap);
        }
        // The reference updates and the fvalue UPDATEs share one TXHandle, so any throwable marks
        // the whole batch for rollback and returns a failed result that includes logList.
        try (TXHandle h = TX.required(getClass().getName())) {
            try {
                // References are repointed before the fvalue rewrite. If no duplicates exist,
                // idMap is empty and the helpers receive empty filters and arrays.
                updateBalanceAndVoucher(idMap);
                for (SqlObject sqlObject : sqlObjs) {
                    executeMethod(dbRoute, sqlObject.getSql(), sqlObject.getParams());
                }
            } catch (Throwable e1) {
                h.markRollback();
                result.setSuccess(false);
                result.setErrorInfo(ResManager.loadKDString("\u5347\u7ea7\u6838\u7b97\u7ef4\u5ea6\u6570\u636e\u9519\u8bef\uff0c\u9519\u8bef\u4fe1\u606f\uff1a%s",
                        "ReorderFlexDataUpgradeService_3", "fi-gl-upgradeservice", new Object[]{e1.getMessage()}));
                result.setLog(ResManager.loadKDString("\u5347\u7ea7\u6838\u7b97\u7ef4\u5ea6\u6570\u636e\u9519\u8bef\uff0c\u9519\u8bef\u4fe1\u606f\uff1a%1$s\uff0clogList\uff1a%2$s\u3002",
                        "ReorderFlexDataUpgradeService_13", "fi-gl-upgradeservice", new Object[]{e1.getMessage(), logList}));
                return result;
            }
        }
        if (DebugTrace.enable()) {
            LOGGER.info(String.format("%1$s%2$s", ResManager.loadKDString("\u66f4\u65b0\u540e\uff1aidMap\uff1a",
                    "ReorderFlexDataUpgradeService_4", "fi-gl-upgradeservice"), idMap));
        }
        result.setSuccess(true);
        result.setLog(ResManager.loadKDString("\u5347\u7ea7\u6838\u7b97\u7ef4\u5ea6\u6570\u636e\u5b8c\u6210\u3002%1$s%2$s", "ReorderFlexDataUpgradeService_5",
                "fi-gl-upgradeservice", new Object[]{"logList:", logList}));
        return result;
    }

    /**
     * Thin wrapper over DB.execute on the given route.
     */
    private void executeMethod(DBRoute dbRoute, String sql, SqlParameter[] params) {
        DB.execute(dbRoute, sql, params);
    }

    /**
     * 1、删除重复的核算维度数据。
     * 2、更新核算维度字段重复的:凭证、往来、余额表、初始化余额表。
     *
     * @param idMap 重复的key为新id，value为旧id。
     */
    private void updateBalanceAndVoucher(Map<Long, List<Long>> idMap) {
        // Runs in a fixed order inside the caller's transaction: assist rows are deleted first,
        // then each referencing entity is repointed using the same idMap.
        deleteAssist(idMap);
        updateVoucher(idMap);
        updateReci(idMap);
        updateBalance(idMap);
        updateInitBalance(idMap);
    }

    /**
     * 删除重复的核算维度数据。
     *
     * @param idMap value集合。
     */
    private void deleteAssist(Map<Long, List<Long>> idMap) {
        // Only the duplicate ids are deleted. The kept ids, which are the map keys, stay in
        // gl_assist.
        List<Object> repeatIds = new ArrayList<>();
        for (List<Long> value : idMap.values()) {
            repeatIds.addAll(value);
        }
        MainEntityType assType = MetadataServiceHelper.getDataEntityType("gl_assist");
        BusinessDataWriter.delete(assType, repeatIds.toArray());
        String info = String.format(ResManager.loadKDString("\u5220\u9664\u7684\u6838\u7b97\u7ef4\u5ea6id\uff1a%s", "ReorderFlexDataUpgradeService_6",
                "fi-gl-upgradeservice"), repeatIds);
        LOGGER.info(info);
        logList.add(info);
    }

    /**
     * 更新重复的初始化余额表。
     */
    private void updateInitBalance(Map<Long, List<Long>> idMap) {
        //查询初始化余额表
        MainEntityType balType = MetadataServiceHelper.getDataEntityType("gl_initbalance");
        // The field list is built from the Set's toString with the brackets stripped, giving a
        // comma-separated list of every gl_initbalance field to load.
        Set<String> fieldSet = balType.getAllFields().keySet();
        String fieldStr = fieldSet.toString().replace("[", "").replace("]", "");
        List<Object> needRemovedBals = new ArrayList<>();
        List<DynamicObject> needUpdateBals = new ArrayList<>();
        for (Entry<Long, List<Long>> entry : idMap.entrySet()) {
            List<Long> oldAssIds = entry.getValue();
            Long newAssId = entry.getKey();
            // Loading both the old ids and the new id lets records that already point at the kept
            // id merge with records that are being moved onto it.
            List<Long> allIds = new ArrayList<>(oldAssIds);
            allIds.add(newAssId);
            QFilter assgrpFilter = new QFilter("assgrp", QCP.in, allIds);
            // Records are ordered by the same six dimensions that getKey uses, so matching rows
            // are loaded together.
            DynamicObject[] balDyns = BusinessDataServiceHelper.load("gl_initbalance", fieldStr,
                    new QFilter[]{assgrpFilter}, "org,booktype,accounttable,account,currency,measureunit");
            setInitBalanceValue(needRemovedBals, needUpdateBals, newAssId, balDyns);
        }
        List<Object> pkList = needUpdateBals.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        String info2 = String.format(ResManager.loadKDString("\u5220\u9664\u7684\u521d\u59cb\u5316\u4f59\u989d\u8868\uff1a%s", "ReorderFlexDataUpgradeService_7",
                "fi-gl-upgradeservice"), needRemovedBals);
        String info1 = String.format(ResManager.loadKDString("\u66f4\u65b0\u7684\u521d\u59cb\u5316\u4f59\u989d\u8868\uff1a%s", "ReorderFlexDataUpgradeService_8",
                "fi-gl-upgradeservice"), pkList);
        logList.add(info1);
        logList.add(info2);
        LOGGER.info(info1);
        LOGGER.info(info2);
        //移除合并掉的数据，然后更新
        BusinessDataWriter.delete(balType, needRemovedBals.toArray());
        SaveServiceHelper.save(needUpdateBals.toArray(new DynamicObject[0]));
    }

    /**
     * Merges initial balance rows that share a getKey value once they all point to newAssId. The
     * first row loaded for a key survives and absorbs each later one.
     */
    private void setInitBalanceValue(List<Object> needRemovedBals, List<DynamicObject> needUpdateBals, Long newAssId, DynamicObject[] balDyns) {
        // key: org,booktype,accounttable,account,currency,measureunit
        Map<String, DynamicObject> keyDynMap = new HashMap<>();
        for (DynamicObject balDyn : balDyns) {
            // assgrp is set before keying, so rows that differed only by assist id now share a
            // key.
            balDyn.set("assgrp", newAssId);
            String key = getKey(balDyn);
            DynamicObject preBalDyn = keyDynMap.get(key);
            if (preBalDyn == null) {
                keyDynMap.put(key, balDyn);
            } else {
                // Each of the 18 initSumField amounts is added with sum, which treats null as
                // absent. For example, yeardebitfor 100 plus 50 gives 150 on the surviving row.
                for (String field : initSumField.split(",")) {
                    preBalDyn.set(field, sum(preBalDyn.get(field), balDyn.get(field)));
                }
                // The survivor stays deleted only if every row merged into it is deleted. One live
                // row clears the flag.
                if (!balDyn.getBoolean("isdeleted")) {
                    preBalDyn.set("isdeleted", false);
                }
                needRemovedBals.add(balDyn.getPkValue());
            }
        }
        // Every survivor is queued for saving, including a row that had nothing merged into it,
        // because its assgrp changed.
        needUpdateBals.addAll(keyDynMap.values());
    }

    /**
     * Entities whose assgrp field is repointed by updateReci. Each one is loaded and saved
     * separately.
     */
    private static String[] entityName = new String[]{"gl_initacccurrent", "gl_acccurrent", "gl_reciprocal_log"};

    /**
     * 更新重复的往来信息。
     */
    private void updateReci(Map<Long, List<Long>> idMap) {
        // oldAssSet filters the load, and oldToNewMap resolves each loaded record's old id to the
        // kept id.
        Set<Long> oldAssSet = new HashSet<>();
        Map<Long, Long> oldToNewMap = new HashMap<>();
        for (Entry<Long, List<Long>> entry : idMap.entrySet()) {
            oldAssSet.addAll(entry.getValue());
            for (Long val : entry.getValue()) {
                oldToNewMap.put(val, entry.getKey());
            }
        }

        for (String entity : entityName) {
            QFilter assFilter = new QFilter("assgrp", QCP.in, oldAssSet);
            DynamicObject[] dyns = BusinessDataServiceHelper.load(entity, "assgrp", new QFilter[]{assFilter});
            for (DynamicObject entry : dyns) {
                // Records whose assgrp is not in oldToNewMap keep their value. They are still
                // saved and appear in the log.
                Long assgrp = oldToNewMap.get(entry.getLong(GLField.id_("assgrp")));
                if (assgrp != null) {
                    entry.set("assgrp", assgrp);
                }
            }
            List<Object> pkList = Arrays.stream(dyns).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            String info = String.format(ResManager.loadKDString("\u66f4\u65b0\u7684\u5f80\u6765id\uff1a%1$s%2$s",
                    "ReorderFlexDataUpgradeService_9", "fi-gl-upgradeservice"), entity, pkList);
            logList.add(info);
            LOGGER.info(info);
            SaveServiceHelper.save(dyns);
        }
    }

    /**
     * 更新重复的凭证。
     */
    private void updateVoucher(Map<Long, List<Long>> idMap) {
        // Same old-to-new lookup as in updateReci, here applied to voucher entry rows.
        Set<Long> oldAssSet = new HashSet<>();
        Map<Long, Long> oldToNewMap = new HashMap<>();
        for (Entry<Long, List<Long>> entry : idMap.entrySet()) {
            oldAssSet.addAll(entry.getValue());
            for (Long val : entry.getValue()) {
                oldToNewMap.put(val, entry.getKey());
            }
        }
        // The filter selects vouchers that have at least one matching entry. Inside such a voucher
        // only the entries whose id is in oldToNewMap are changed.
        QFilter assFilter = new QFilter("entries.assgrp", QCP.in, oldAssSet);
        DynamicObject[] vouchers = BusinessDataServiceHelper.load("gl_voucher", "entries.assgrp", new QFilter[]{assFilter});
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
        String info = String.format(ResManager.loadKDString("\u66f4\u65b0\u7684\u51ed\u8bc1id\uff1a%s",
                "ReorderFlexDataUpgradeService_10", "fi-gl-upgradeservice"), pkList);
        logList.add(info);
        LOGGER.info(info);
        SaveServiceHelper.save(vouchers);
    }

    private final String sumTag = "begin#,debit#,credit#,yeardebit#,yearcredit#,end#";
    /**
     * sumField expands to 19 names: beginfor, debitfor, creditfor, yeardebitfor, yearcreditfor,
     * endfor, then the same six with local and with qty, then count. The branches in
     * setBalanceValue and calBalDyn dispatch on these prefixes.
     */
    private final String sumField = sumTag.replace("#", "for") + "," + sumTag.replace("#", "local") + "," + sumTag.replace("#", "qty") + ",count";
    private final String initSumTag = "begindebit#,begincredit#,yeardebit#,yearcredit#,yearprofitdebit#,yearprofitcredit#";
    /**
     * initSumField expands to 18 names, for example begindebitfor and yearprofitcreditlocal. It
     * has no count field.
     */
    private final String initSumField = initSumTag.replace("#", "for") + "," + initSumTag.replace("#", "local") + "," + initSumTag.replace("#", "qty");

    /**
     * 更新重复的余额表。
     */
    private void updateBalance(Map<Long, List<Long>> idMap) {
        //查询余额表
        MainEntityType balType = MetadataServiceHelper.getDataEntityType("gl_balance");
        Set<String> fieldSet = balType.getAllFields().keySet();
        // Every gl_balance field is loaded, because merged rows must be saved with all of their
        // amounts.
        String fieldStr = fieldSet.toString().replace("[", "").replace("]", "");

        //需要移除和需要更新的余额
        List<Object> needRemovedBals = new ArrayList<>();
        // The integer key is a record's position within its dimension group, with 0 for the
        // earliest period. Insertion order makes the saves run from position 0 upward.
        Map<Integer, List<DynamicObject>> needUpdateBals = new LinkedHashMap<>();
        for (Entry<Long, List<Long>> entry : idMap.entrySet()) {
            List<Long> oldAssIds = entry.getValue();
            Long newAssId = entry.getKey();
            List<Long> allIds = new ArrayList<>(oldAssIds);
            allIds.add(newAssId);
            QFilter assgrpFilter = new QFilter("assgrp", QCP.in, allIds);
            DynamicObject[] balDyns = BusinessDataServiceHelper.load("gl_balance", fieldStr,
                    new QFilter[]{assgrpFilter}, "org,booktype,accounttable,account,currency,measureunit,period");
            setBalanceValue(needRemovedBals, needUpdateBals, newAssId, balDyns);
        }
        List<Object> pkList = new ArrayList<>();
        for (List<DynamicObject> list : needUpdateBals.values()) {
            pkList.addAll(list.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()));
        }
        String info2 = String.format(ResManager.loadKDString("\u5220\u9664\u7684\u4f59\u989d\u8868\uff1a%s", "ReorderFlexDataUpgradeService_11",
                "fi-gl-upgradeservice"), needRemovedBals);
        String info1 = String.format(ResManager.loadKDString("\u66f4\u65b0\u7684\u4f59\u989d\u8868\uff1a%s", "ReorderFlexDataUpgradeService_12",
                "fi-gl-upgradeservice"), pkList);
        LOGGER.info(info1);
        LOGGER.info(info2);
        logList.add(info1);
        logList.add(info2);
        // Saves run one batch per position index, and within a batch no two records share a
        // dimension key.
        BusinessDataWriter.delete(balType, needRemovedBals.toArray());
        for (List<DynamicObject> values : needUpdateBals.values()) {
            SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 余额表按期间升序排列后按期间设置值。
     * @param needRemovedBals 需要移除的
     * @param needUpdateBals 需要更新的
     * @param newAssId 新的assgrp
     * @param balDyns  余额表
     */
    private void setBalanceValue(List<Object> needRemovedBals, Map<Integer, List<DynamicObject>> needUpdateBals, Long newAssId, DynamicObject[] balDyns) {
        //按key记录各期数据，方便后续计算值。
        Map<String, List<DynamicObject>> keyDynMap = new HashMap<>();
        // The loop relies on the load order: each record's next array element is either the next
        // period of the same key or the start of another key.
        for (int i = 0; i < balDyns.length; i++) {
            DynamicObject balDyn = balDyns[i];
            balDyn.set("assgrp", newAssId);
            String key = getKey(balDyn);
            long period = balDyn.getLong(GLField.id_("period"));
            // 处理结束期间endperiod的值
            long endPeriod;
            // The last record of a key, or of the array, stays open-ended at GLUtil.MAX_PERIOD.
            // Any other record ends where the next period of its key begins.
            if (i == balDyns.length - 1) {
                endPeriod = GLUtil.MAX_PERIOD;
            } else {
                DynamicObject nextBalDyn = balDyns[i + 1];
                String nextKey = getKey(nextBalDyn);
                if (!key.equals(nextKey)) {

                    endPeriod = GLUtil.MAX_PERIOD;
                } else {
                    endPeriod = nextBalDyn.getLong(GLField.id_("period"));
                }
            }
            balDyn.set("endperiod", endPeriod);

            List<DynamicObject> dynList = keyDynMap.get(key);
            if (dynList == null) {
                List<DynamicObject> list = new ArrayList<>();
                list.add(balDyn);
                keyDynMap.put(key, list);
            } else {
                // With one entry the list holds a record whose begin values are its own, so a
                // same-period merge can add all 19 fields directly.
                if (dynList.size() == 1) {
                    //如果期间也一样，则两条数据相加，否则，需要分两期，期末=本期+end，本年=同年则+year，否则取year。
                    DynamicObject preBalDyn = dynList.get(0);
                    long prePeriod = preBalDyn.getLong(GLField.id_("period"));
                    if (period == prePeriod) {
                        //相加则需要，endperiod取最大值，
                        for (String field : sumField.split(",")) {
                            preBalDyn.set(field, sum(preBalDyn.get(field), balDyn.get(field)));
                        }
                        // The merged row takes over the later row's endperiod, which points past
                        // both rows.
                        preBalDyn.set("endperiod",endPeriod);
                        needRemovedBals.add(balDyn.getPkValue());
                    } else {
                        calBalDyn(balDyn, preBalDyn);
                        dynList.add(balDyn);
                    }
                } else {
                    // Later list entries had their begin values derived by calBalDyn from the
                    // previous entry. A same-period merge therefore leaves begin alone and adds
                    // only the incoming record's movement.
                    DynamicObject preBalDyn = dynList.get(dynList.size() - 1);
                    long prePeriod = preBalDyn.getLong(GLField.id_("period"));
                    //如果期间也一样，则两条数据相加，否则，需要分两期，期末=本期+end，本年=同年则+year，否则取year。
                    if (period == prePeriod) {
                        for (String field : sumField.split(",")) {
                            if (field.startsWith("end")) {
                                // Because end equals begin plus movement, it grows by the incoming
                                // debit minus credit. For example, end 120 plus debit 30 and
                                // credit 10 gives 140.
                                BigDecimal end = balDyn.getBigDecimal(field.replace("end", "debit"))
                                        .subtract(balDyn.getBigDecimal(field.replace("end", "credit")));
                                preBalDyn.set(field, preBalDyn.getBigDecimal(field).add(end));
                            } else if (field.startsWith("year")) {
                                // The year fields grow by the incoming row's period amount:
                                // yeardebitfor adds debitfor.
                                BigDecimal year = balDyn.getBigDecimal(field.replace("year", ""));
                                preBalDyn.set(field, preBalDyn.getBigDecimal(field).add(year));
                            } else if (field.startsWith("debit") || field.startsWith("credit")) {
                                preBalDyn.set(field, preBalDyn.getBigDecimal(field).add(balDyn.getBigDecimal(field)));
                            } else if (field.startsWith("count")) {
                                preBalDyn.set(field, preBalDyn.getInt(field) + balDyn.getInt(field));
                            }
                        }
                        preBalDyn.set("endperiod",endPeriod);
                        needRemovedBals.add(balDyn.getPkValue());
                    } else {
                        calBalDyn(balDyn, preBalDyn);
                        dynList.add(balDyn);
                    }
                }
            }
        }

        // Converts each key's period list into position buckets. For example, keys A with [p1, p2]
        // and B with [p1] yield {0: [A-p1, B-p1], 1: [A-p2]}.
        for (List<DynamicObject> value : keyDynMap.values()) {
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
     * Rebuilds a later period's balance from the previous surviving period of the same key, using
     * the later row's own debit and credit.
     */
    private void calBalDyn(DynamicObject balDyn, DynamicObject preBalDyn) {
        long period = balDyn.getLong(GLField.id_("period"));
        long prePeriod = preBalDyn.getLong(GLField.id_("period"));
        for (String field : sumField.split(",")) {
            if (field.startsWith("begin")) {
                // The opening balance carries the previous period's closing balance. For example,
                // beginfor takes the previous row's endfor.
                balDyn.set(field, preBalDyn.get(field.replace("begin", "end")));
            } else if (field.startsWith("end")) {
                // Closing balance equals the previous closing balance plus this period's net
                // movement. For example, a previous end of 100 with debit 30 and credit 10 gives
                // 120.
                BigDecimal end = balDyn.getBigDecimal(field.replace("end", "debit"))
                        .subtract(balDyn.getBigDecimal(field.replace("end", "credit")));
                balDyn.set(field, preBalDyn.getBigDecimal(field).add(end));
            } else if (field.startsWith("year")) {
                // Year-to-date amounts accumulate only within one year. The first period of a new
                // year restarts them from that period's own debit or credit.
                if (isSameYear(period, prePeriod)) {
                    //本年累计=上期本年累计+本期发生
                    BigDecimal year = balDyn.getBigDecimal(field.replace("year", ""));
                    balDyn.set(field, preBalDyn.getBigDecimal(field).add(year));
                } else {
                    //本年累计发生=本期发生
                    balDyn.set(field, balDyn.get(field.replace("year", "")));
                }
            }
        }
    }

    private boolean isSameYear(long period, long prePeriod) {
        // Two periods are in the same year when integer division by GLUtil.YEAR_PERIOD_L yields
        // equal quotients.
        return period / GLUtil.YEAR_PERIOD_L == prePeriod / GLUtil.YEAR_PERIOD_L;
    }

    /**
     * Joins the six dimension ids, each followed by '-'. For example, ids 1, 2, 3, 4, 5, 6 give
     * "1-2-3-4-5-6-". Period and assgrp are left out, so rows repointed to one assist id and
     * differing only by period share a key.
     */
    private String getKey(DynamicObject balDyn) {
        String keys = "org,booktype,accounttable,account,currency,measureunit";
        StringBuilder sb = new StringBuilder();
        for (String key : keys.split(",")) {
            sb.append(balDyn.getLong(GLField.id_(key))).append("-");
        }
        return sb.toString();
    }

    //用于将取出来的核算维度key进行排序时减少获取次数。key是key，value是核算维度在gl_assist上的序号。
    private Map<String, Integer> flexKeyIndexes = new HashMap<>();

    /**
     * Only successful lookups are cached. For a key that has no flex property, the lookup is
     * retried, logged and answered with -1 on every comparison.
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
            LOGGER.error(key + " not exist. " + e.getMessage());
        }
        return idx;
    }

    /**
     * Adds two field values of unknown type, and a null operand returns the other value.
     * BigDecimal and Integer add natively, while Long, Double and Float go through BigDecimal
     * strings. For example, 1.5 and 2.0 give 3.5. Any other type gives null.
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
        } else if (val1 instanceof Integer) {
            return (int) val1 + (int) val2;
        } else if (val1 instanceof Double || val1 instanceof Float || val1 instanceof Long) {
            return new BigDecimal(val1.toString()).add(new BigDecimal(val2.toString()));
        }
        return null;
    }

}
