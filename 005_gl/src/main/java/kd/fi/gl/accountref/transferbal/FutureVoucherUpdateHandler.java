/*
 * When an organisation parameter is switched on, this handler moves voucher entries that still
 * point at old accounts onto their mapped new accounts, and rebuilds each entry's assist
 * combination to fit the new account's check items. Entries are picked when their voucher is in
 * the given org and book type and in the given period or a later one. The handler writes one
 * version row per entry. handle reads the parameter and runs enableGLVoucher inside a required
 * transaction, which it marks for rollback on any exception. enableGLVoucher resolves entries on a
 * thread pool in batches, waits on a latch for every batch, and only then writes the updates and
 * version rows from the calling thread.
 */
package kd.fi.gl.accountref.transferbal;

import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.flex.FlexService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.handler.AbstractBalDataHandler;

/**
 * Receives, through SingleAccountRefContext, the org, book type, period, effective date and the
 * AccountTableRef that maps old account ids to new ones.
 */
public class FutureVoucherUpdateHandler extends AbstractBalDataHandler {

    /**
     * Key of the per-org system parameter that gates the whole update. getBooleanParam reads it,
     * and an unconfigured org counts as false.
     */
    private final static String UpdateVoucherParam = "accversionupdatevoucher";


    private static Log logger = LogFactory.getLog(FutureVoucherUpdateHandler.class);

    /**
     * Shared size for the thread batches of entry ids and for the SQL batches. For example, 4500
     * entries give batches of 2000, 2000 and 500.
     */
    private static int sqlBatchSize = 2000;

    /**
     * 启用后更新未来凭证分录的科目和核算项目
     *
     * @param context
     */
    @Override
    public void handle(SingleAccountRefContext context) {
        // The default is false, so nothing runs unless the parameter exists and parses as true.
        boolean accversionupdatevoucher = getBooleanParam(UpdateVoucherParam, context.getOrgId(), false);
        if (!accversionupdatevoucher) {
            //参数为false或未配置，则不会执行后续逻辑
            return;
        }

        //在事务中启用凭证
        try (TXHandle handle = TX.required("kd.bos.ext.fi.accountref.impl.VoucherImpl.enable")) {
            // Errors from worker batches arrive here as a RuntimeException that wraps the first
            // batch failure. The handler logs it, marks the transaction for rollback and rethrows
            // it.
            try {
                enableGLVoucher(context.getOrgId(), context.getBookTypeId(), context.getPeriodId(), context.getDate(), context.getAcctTblRef());
                logger.info("启用更新未来凭证分录数据成功");
            } catch (Exception e) {
                logger.error(printError(e));
                handle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 事务处理中操作数据库
     *
     * @param orgId        组织
     * @param bookTypeId   账簿类型
     * @param periodId     期间
     * @param enableDate   生效日期
     * @param accountIdRef 映射关系
     */
    private void enableGLVoucher(long orgId, long bookTypeId, long periodId, Date enableDate, AccountTableRef accountIdRef) {
        //step1:查询所有的凭证分录id
        // 期间不早于传入期间
        Set<Long> oldAcctIds = accountIdRef.getOldAccountIdSet();
        // The old account ids are joined as "1,2,3" and put straight into the IN clause of
        // queryAllEntryIds.
        StringJoiner oldStr = new StringJoiner(",");
        for (Long oldAcctId : oldAcctIds) {
            oldStr.add(oldAcctId.toString());
        }
        // This returns ids for entries in vouchers of this org and book type, with a period id
        // greater than or equal to periodId.
        List<Long> allEntryIdList = queryAllEntryIds(orgId, bookTypeId, periodId, enableDate, oldStr);
        //step2:为每一个新科目，获取该科目的核算项目
        Map<Long, Set<String>> acctFlexFieldMap = new HashMap<>(accountIdRef.getNewAccountIdSet().size());
        // Results are keyed by account id. Each value's check item entries give the flex field
        // names that the new account supports, and step 3 reads these names from several threads.
        Map<Object, DynamicObject> accountviewsMap = BusinessDataServiceHelper.loadFromCache(
                accountIdRef.getNewAccountIdSet().toArray(), "bd_accountview");
        for (Map.Entry<Object, DynamicObject> me : accountviewsMap.entrySet()) {
            Set<String> flexFields = new HashSet<>();
            DynamicObjectCollection checkitementry = me.getValue().getDynamicObjectCollection("checkitementry");
            for (DynamicObject assitem : checkitementry) {
                DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
                if (asstactitem != null) {
                    String flexField = asstactitem.getString("flexfield");
                    flexFields.add(flexField);
                }
            }
            // An account with no check items maps to an empty set, so every field of an entry that
            // moves to it is stripped.
            acctFlexFieldMap.put(me.getValue().getLong("id"), flexFields);
        }
        //step3:遍历分录：
        List<List<Long>> batchList = Lists.partition(allEntryIdList, sqlBatchSize);
        // Each batch task counts the latch down in its finally block, so await() returns once
        // every batch has finished, whether it succeeded or failed. An exception inside a task is
        // logged and recorded, and after await() it is rethrown to the caller before any update
        // runs.
        CountDownLatch countDownLatch = new CountDownLatch(batchList.size());
        // compareAndSet keeps only the first failure when several batches fail.
        AtomicReference<Exception> batchError = new AtomicReference<>();
        // This map is keyed by entry id. getEntryList fills it from every worker thread, so it has
        // to be concurrent. The write phase later turns its values into the update rows.
        Map<Long, VoucherEntryData> datas = new ConcurrentHashMap<>(allEntryIdList.size());
        for (List<Long> entryIdListOne : batchList) {
            ThreadService.execute(() -> {
                try {
                    StringJoiner entryIdStr = new StringJoiner(",");
                    for (Long entryId : entryIdListOne) {
                        entryIdStr.add(entryId.toString());
                    }
                    List<VoucherEntryData> entryList = getEntryList(datas, entryIdListOne, entryIdStr);
                    //需要做更新的辅助核算
                    List<FlexEntireData> flexEntireDataList = new ArrayList<>(16);
                    //辅助核算key和新的核算项目拼接串
                    Map<String, String> assgrpIdToConcatStr = new HashMap<>(16);

                    for (VoucherEntryData entryData : entryList) {
                        // The new account id is stored on the entry because both the assist key
                        // rebuilt below and the update row need it.
                        Long newAccountId = accountIdRef.getNewAccountId(entryData.getAccountId());
                        entryData.setNewAccountId(newAccountId);
                        Set<String> flexFields = acctFlexFieldMap.get(newAccountId);
                        //有些是空的科目是没有辅助核算id的，可以不用修改
                        if (entryData.getAssgrpId() != 0) {
                            // The assist value is the JSON stored in t_gl_assist.fvalue, which
                            // maps each flex field name to its value.
                            String value = entryData.getAssValue();
                            long oriFlexId = entryData.getAssgrpId();
                            // For example, {"a":1,"b":2} on a new account with fields {b,c} loses
                            // a, gains c with its default value, and is marked for rebuild.
                            Map<String, Object> flexValue = SerializationUtils.fromJsonString(value, Map.class);
                            //新科目没有的核算项目，从flexValue中剔除，需要生成新的核算拼串
                            Iterator<Map.Entry<String, Object>> flexValueIter = flexValue.entrySet().iterator();
                            boolean needRebuild = false;
                            while (flexValueIter.hasNext()) {
                                Map.Entry<String, Object> et = flexValueIter.next();
                                String flexField = et.getKey();
                                if (!flexFields.contains(flexField)) {
                                    //此字段已删除
                                    needRebuild = true;
                                    flexValueIter.remove();
                                }
                            }
                            //如果有该字段新增，需要记录新增项，构造相应的默认值或者无值的模式
                            Set<String> flexFieldsCopy = flexFields.stream().collect(Collectors.toSet());
                            flexFieldsCopy.removeAll(flexValue.keySet());
                            if (flexFieldsCopy.size() > 0) {
                                needRebuild = true;
                                //构建新字段默认值
                                DynamicObject newAccount = accountviewsMap.get(newAccountId);
                                flexFieldsCopy.forEach(fc -> {
                                    // Matching here ignores case, while the removal loop above
                                    // uses an exact contains.
                                    DynamicObjectCollection checkitementry = newAccount.getDynamicObjectCollection("checkitementry");
                                    Object defaultValue = null;
                                    for (DynamicObject assitem : checkitementry) {
                                        DynamicObject asstactitem = (DynamicObject) assitem.get("asstactitem");
                                        if (asstactitem == null) {
                                            continue;
                                        }
                                        String flexField = asstactitem.getString("flexfield");
                                        if (fc.equalsIgnoreCase(flexField)) {
                                            // The default comes from the check item entry. When
                                            // valuetype is "1" and the default parses as a number,
                                            // it becomes a Long so that buildFlexEntireData gives
                                            // it the LONG type. If parsing fails, it stays a
                                            // String.
                                            defaultValue = assitem.getString("defaulid");
                                            if (StringUtils.isNotEmpty((String) defaultValue)) {
                                                String valuetype = asstactitem.getString("valuetype");
                                                if ("1".equalsIgnoreCase(valuetype)) {
                                                    try {
                                                        defaultValue = Long.parseLong((String) defaultValue);
                                                    } catch (NumberFormatException e) {
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                    // When no default is found the value stays null, and
                                    // buildFlexEntireData then leaves that field out of the
                                    // combination.
                                    flexValue.put(fc, defaultValue);
                                });
                            }
                            if (needRebuild) {
                                //重新生成核算项目,缓存新科目和原核算项目id对应的拼接串
                                String assgrpKey = newAccountId + "-" + oriFlexId;
                                FlexEntireData flexEntireData = buildFlexEntireData(flexValue);
                                String concatData = flexEntireData.concatFlexData();
                                assgrpIdToConcatStr.put(assgrpKey, concatData);
                                flexEntireDataList.add(flexEntireData);
                            }
                        }
                    }
                    // 批量保存新的辅助核算
                    Map<String, Long> flexSaveResult = saveNewAssgrpVal(flexEntireDataList);
                    //塞入分录缓存中
                    for (VoucherEntryData entryData : entryList) {
                        if (entryData.getAssgrpId() != 0) {
                            long oriFlexId = entryData.getAssgrpId();
                            // This key must be built exactly the same way as on line 187, or the
                            // rebuilt combination is not found and the entry keeps its original
                            // assist id.
                            String assgrpKey = entryData.getNewAccountId() + "-" + oriFlexId;
                            String concatStr = assgrpIdToConcatStr.get(assgrpKey);
                            // A null here means the combination did not need rebuilding, so
                            // the original assist id is kept.
                            if (concatStr == null) {
                                entryData.setNewAssgrpId(oriFlexId);
                                continue;
                            }
                            // concatStr came from the same concatFlexData call that
                            // saveNewAssgrpVal uses for its keys, so the lookup matches that save.
                            Long rebuildAssgrpId = flexSaveResult.get(concatStr);
                            //有可能查不到，那就沿用原核算项目id
                            if (rebuildAssgrpId != null) {
                                entryData.setNewAssgrpId(rebuildAssgrpId);
                            } else {
                                // Entries with assist id 0 skip this whole branch and keep
                                // newAssgrpId at its default of 0, which matches their original
                                // value.
                                entryData.setNewAssgrpId(entryData.getAssgrpId());
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error(printError(e));
                    // Rethrowing after recording the error still lets the finally block count
                    // down, so await never hangs on a failed batch.
                    batchError.compareAndSet(null, e);
                    throw e;
                } finally {
                    countDownLatch.countDown();
                }
            }, TaskType.GL_FUTURE_VCH_BATCH_UPDATE);
        }
        try {
            countDownLatch.await();
            // Checking the error before any write means a failure in any batch stops all database
            // updates.
            if (batchError.get() != null) {
                throw new RuntimeException(batchError.get());
            }
            ORM orm = ORM.create();
            long userid = Long.parseLong(RequestContext.get().getUserId());
            Date createDate = new Date();
            // One version id is generated per collected entry, and i consumes them in order across
            // all write batches.
            long[] avids = orm.genLongIds("gl_voucher_acctversion", datas.size());
            //上面有同步，下面无需同步
            int i = 0;
            // Copying the values and then clearing the map and the list lets finished batches be
            // released as the loop removes them.
            List<VoucherEntryData> allEntries = new ArrayList<>(datas.values());
            datas.clear();
            List<List<VoucherEntryData>> allEntryTasks = new ArrayList<>(8);
            allEntryTasks.addAll(Lists.partition(allEntries, sqlBatchSize));
            allEntries = null;
            //step4:批量更新数据库并记录版本数据
            Iterator<List<VoucherEntryData>> allIt = allEntryTasks.iterator();
            while (allIt.hasNext()) {
                List<VoucherEntryData> entries = allIt.next();
                List<Object[]> voucherEntryParams = new ArrayList<>(entries.size());
                List<Object[]> voucherEntryBakParams = new ArrayList<>(entries.size());
                for (VoucherEntryData edata : entries) {
                    // The order is account, assist id, entry id, which matches the placeholders of
                    // the update statement in dbUpdate.
                    voucherEntryParams.add(new Object[]{edata.getNewAccountId(), edata.getNewAssgrpId(), edata.getEntryId()});
                    // The order matches the insert columns. The old account goes to freaccountid,
                    // the new one to fafaccountid, and the original assist id to fbefasstvalue.
                    voucherEntryBakParams.add(new Object[]{avids[i++], edata.getId(), edata.getEntryId(),
                            orgId, enableDate, edata.getAccountId(), edata.getNewAccountId(), userid, createDate, edata.getAssgrpId()});
                }
                dbUpdate(voucherEntryParams, voucherEntryBakParams);
                //更新完后及时释放
                allIt.remove();
            }
        } catch (InterruptedException e) {
            logger.error(printError(e));
        }
    }

    /**
     * Two batches run on the gl route: the first rewrites each entry's account and assist id, and
     * the second inserts the matching version rows. Both lists must have the same order and
     * length.
     */
    private void dbUpdate(List<Object[]> voucherEntryParams, List<Object[]> voucherEntryBakParams) {
        DB.executeBatch(DBRoute.of("gl"),
                "update t_gl_voucherentry set faccountid= ? , fassgrpid= ? where fentryid = ?;",
                voucherEntryParams);
        DB.executeBatch(DBRoute.of("gl"),
                "insert into t_gl_voucheracctversion(fid,fvoucherid,fvoucherentryid,forgid,fversiondate,freaccountid," +
                        "fafaccountid,fcreatorid,fcreatedate,fbefasstvalue) values(?,?,?,?,?,?,?,?,?,?);",
                voucherEntryBakParams);
    }

    /**
     * The left join keeps entries that have no assist row, and their value comes back null. Each
     * row is both returned and put into the shared datas map under its entry id.
     */
    private List<VoucherEntryData> getEntryList(Map<Long, VoucherEntryData> datas, List<Long> entryIdListOne, StringJoiner entryIdStr) {
        List<VoucherEntryData> entryList = DB.query(DBRoute.of("gl"),
                "select e.fid as fid, e.fentryid as fentryid, e.faccountid as faccountid, " +
                        "e.fassgrpid as fassgrpid,a.fvalue as fvalue from t_gl_voucherentry as e left join t_gl_assist as a on e.fassgrpid = a.fid where e.fentryid in (" + entryIdStr + ")",
                r -> {
                    List<VoucherEntryData> vedatalist = new ArrayList<>(entryIdListOne.size());
                    while (r.next()) {
                        VoucherEntryData voucherEntryData = new VoucherEntryData(r.getLong("fid")
                                , r.getLong("fentryid")
                                , r.getLong("faccountid")
                                , r.getLong("fassgrpid")
                                , r.getString("fvalue"));
                        vedatalist.add(voucherEntryData);
                        datas.put(voucherEntryData.getEntryId(), voucherEntryData);
                    }
                    return vedatalist;
                });
        return entryList;
    }

    /**
     * A single query on the calling thread collects every entry id that qualifies before any
     * batching starts.
     */
    private List<Long> queryAllEntryIds(long orgId, long bookTypeId, long periodId, Date enableDate, StringJoiner oldStr) {
        List<Long> allEntryIdList = new ArrayList<>(128);
        //单线程获取
        List<Long> entryIdList = DB.query(DBRoute.of("gl"),
                "select e.fentryid as fentryid from t_gl_voucherentry as e inner join t_gl_voucher v on e.fid=v.fid " +
                        "where v.forgid = ? and v.fbooktypeid = ? and v.fperiodid >= ? and e.faccountid in (" + oldStr + ")",
                new Object[]{orgId, bookTypeId, periodId},
                r -> {
                    List<Long> ids = new ArrayList<>(128);
                    while (r.next()) {
                        ids.add(r.getLong("fentryid"));
                    }
                    return ids;
                });
        allEntryIdList.addAll(entryIdList);
        return allEntryIdList;
    }

    /**
     * Converts a field-to-value map into FlexEntireData. Long values are typed LONG and String
     * values STRING, other types get no explicit type, and null values are dropped. For example,
     * {x:5L, y:null} yields one LONG FlexData for x.
     */
    protected static FlexEntireData buildFlexEntireData(Map<String, Object> flexFieldValueMap) {
        FlexEntireData flexEntireData = new FlexEntireData();
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();

        for (Map.Entry<String, Object> entry : flexFieldValueMap.entrySet()) {
            String flexField = entry.getKey();
            Object value = entry.getValue();
            FlexEntireData.FlexData flexData = flexEntireData.new FlexData(flexField, value);
            if (value instanceof Long) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
            } else if (value instanceof String) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
            }

            if (value != null) {
                flexDatas.add(flexData);
            }
        }

        flexEntireData.setFlexDatas(flexDatas);
        return flexEntireData;
    }

    /**
     * A MainEntityType is built on the fly, with alias T_GL_ASSIST on the gl route, so that
     * FlexService saves into the assist table. The method then reads each object's id after the
     * batch save and keys it by its concatenated string.
     */
    protected static Map<String, Long> saveNewAssgrpVal(List<FlexEntireData> flexEntireDatas) {
        //构造实体类型，因为使用了混合实体，这里构造的实体类型对应混合实体
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias("T_GL_ASSIST");
        mainEntity.setDBRouteKey("gl");

        Map<String, Long> valAndIdMap = new HashMap<>(flexEntireDatas.size());
        FlexService.batchSaveFlexData(mainEntity, flexEntireDatas);
        for (FlexEntireData flexEntireData : flexEntireDatas) {
            valAndIdMap.put(flexEntireData.concatFlexData(), flexEntireData.getId());
        }
        return valAndIdMap;
    }

    /**
     * Prints the innermost cause first: causes are printed recursively before the throwable's own
     * stack trace. An exception wrapping one cause therefore gives the cause trace, a newline,
     * then the outer trace. A null throwable gives null.
     */
    protected String printError(Throwable t) {
        if (null == t) {
            return null;
        } else {
            StringBuilder upper = new StringBuilder();
            if (null != t.getCause() && null != t.getCause().getStackTrace()) {
                upper.append(this.printError(t.getCause())).append('\n');
            }

            StringWriter sW = new StringWriter();

            try {
                try (PrintWriter pW = new PrintWriter(sW)) {
                    t.printStackTrace(pW);
                    pW.flush();
                }
            } catch (Exception ignored) {
            }

            return upper.append(sW).toString();
        }
    }

    /**
     * Carries one entry through both phases. id, entryId, accountId, assgrpId and assValue come
     * from the query, and the worker sets newAccountId and newAssgrpId before the write phase
     * reads them.
     */
    private static class VoucherEntryData {
        private long id;
        private long entryId;
        private long accountId;
        private long assgrpId;
        private long newAccountId;
        private long newAssgrpId;
        private String assValue;

        public VoucherEntryData(long id, long entryId, long accountId, long assgrpId, String assValue) {
            this.id = id;
            this.entryId = entryId;
            this.accountId = accountId;
            this.assgrpId = assgrpId;
            this.assValue = assValue;
        }

        public long getId() {
            return id;
        }

        public long getEntryId() {
            return entryId;
        }

        public long getAccountId() {
            return accountId;
        }

        public long getAssgrpId() {
            return assgrpId;
        }

        public long getNewAccountId() {
            return newAccountId;
        }

        public void setNewAccountId(long newAccountId) {
            this.newAccountId = newAccountId;
        }

        public long getNewAssgrpId() {
            return newAssgrpId;
        }

        public void setNewAssgrpId(long newAssgrpId) {
            this.newAssgrpId = newAssgrpId;
        }

        public String getAssValue() {
            return assValue;
        }
    }

    /**
     * 系统参数中获取Boolean类型配置
     *
     * @param paramKey key
     * @param orgId    当前组织
     * @param defVal   参数未配置时返回的默认值
     * @return cfgBoolean
     */
    public boolean getBooleanParam(String paramKey, long orgId, boolean defVal) {
        // 构造请求参数
        AppParam param = new AppParam("83bfebc8000017ac", "10", orgId, 0L);
        // 调用参数服务平台接口查询参数
        Object params = SystemParamServiceHelper.loadAppParameterFromCache(param, paramKey);
        // Boolean.parseBoolean yields true only for "true", ignoring case, so any other stored
        // value disables the update.
        Boolean result = defVal;
        if (null != params) {
            result = Boolean.parseBoolean(params.toString());
        }
        return result;
    }
}
