/*
 * Merges duplicate t_gl_assist rows: for each pair of an id to remove and an id to keep, it
 * rewrites every stored reference from the removed id to the kept one, rebuilds the affected
 * balances and cash flows, and then deletes the removed rows. work creates the record and log
 * tables, calls finder.prepareReplaceAssistIds, and then reads the replace records with
 * ReplaceRecordDAO.list. It groups those records by replace id and hands each batch to
 * processAssistReplace. Each batch runs in its own transaction: first repairOtherBills, then
 * repairVoucherAndBalance (which uses persistVoucherDB, groupEffectiveScope, deleteBalance and
 * deleteCashflow), then the exist checks, and last the delete. No mutable state is shared; the
 * maps and buffers are passed between methods, and fixUniqueIndex separately rebuilds the unique
 * index on FVALUE.
 */
package kd.fi.gl.tools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.balcal.repair.BalanceRepairService;
import kd.fi.gl.balcal.repair.CashflowRepairService;
import kd.fi.gl.balcal.repair.OrgPeriodVO;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.tools.dao.AssistReplaceLogVO;
import kd.fi.gl.tools.dao.ReplaceLogDAO;
import kd.fi.gl.tools.dao.ReplaceRecordDAO;

import org.apache.commons.lang3.StringUtils;

public class AssistDuplicateRepairTool {
    private static final Log LOG = LogFactory.getLog(AssistDuplicateRepairTool.class);
    // 处理思路：找到替换维度值fid和需要删除的维度值fid，在引用维度的字段中将删除的维度fid替换为替代的维度fid，再删除重复的维度值
    static final String TABLE_GL_ASSIST = "t_gl_assist";
    /**
     * Tables that repairOtherBills skips, compared case-insensitively; voucher entries, balances
     * and cash flows are rewritten or rebuilt by repairVoucherAndBalance instead, and t_gl_assist
     * rows are removed by the final delete of each batch.
     */
    private static final List<String> EXCLUDE_TABLES = Arrays.asList("t_gl_assist_txt","t_gl_assist_bd","t_gl_assist", "t_gl_cashflow", "T_GL_VOUCHERENTRY", "T_GL_BALANCE");
    /**
     * Table names that repairOtherBills skips; unlike EXCLUDE_TABLES they are matched exactly
     * against the trimmed name, so case matters here.
     */
    private static final List<String> INVALID_TABLES = Arrays.asList("ghj", "t_yx_flextest", "T_isv_test123456", "T_isv_test123456entry", "t_wxy_bill", "t_wxy_billentry", "t_yx_purapplyentryentity", "t_yx_purchaseapply", "t_yx_subentryentity", "kd_mobile_biz");
    /**
     * Row-count threshold for flushing a batch in work; it is only checked when the replace id
     * changes, so a batch holds whole groups and can exceed 500 rows by the size of its last
     * group.
     */
    private static final int REPLACE_BATCH = 500;
    /**
     * Shared, stateless-at-call-site services whose reCalculateByAssist rebuilds balance or
     * cash-flow rows for given assist ids over a period range; both are used only from
     * repairVoucherAndBalance.
     */
    private static final BalanceRepairService balanceService = new BalanceRepairService();
    private static final CashflowRepairService cashflowService = new CashflowRepairService();

    /**
     * Returns the number of remove/replace record rows handed to processAssistReplace, which
     * counts remove ids and not distinct replace ids. The method is synchronized on the class, so
     * it cannot run concurrently with another work or fixUniqueIndex call in the same JVM.
     */
    public synchronized static int work(IAssistIdFinder finder) {
        Date beginDate = new Date();
        // 初始化，创建需要的表
        ReplaceRecordDAO.createTable();
        ReplaceLogDAO.createTable();
        finder.prepareReplaceAssistIds();
        // Starting at 0 makes the first row count as a switch of replace id; with replaceCount
        // still 0 no flush happens then.
        long replaceId = 0L;
        // id 替换维度id， list 将要删除的重复值id
        Map<Long, List<Long>> replacePairs = new HashMap<>(8);
        int replaceCount = 0;
        int totalReplaceCount = 0;
        // The DataSet is closed by try-with-resources even when a batch throws, and a thrown batch
        // stops work with the exception.
        try (DataSet replaceDs = ReplaceRecordDAO.list(beginDate)) {
            while (replaceDs.hasNext()) {
                Row row = replaceDs.next();
                long curRemoveId = row.getLong("FREMOVEID");
                long curReplaceId = row.getLong("FREPLACID");
                // 已经切换为新的replace id，此处逻辑需要确保消费的数据按照replace id进行排序
                if (curReplaceId != replaceId) {
                    // Example: after 501 rows spread over replace ids 7 and 9, the first row with
                    // id 12 flushes ids 7 and 9 together, adds 501 to the total, and then the row
                    // for 12 starts the emptied map.
                    if (replaceCount > REPLACE_BATCH) {
                        processAssistReplace(replacePairs);
                        replacePairs.clear();
                        totalReplaceCount += replaceCount;
                        replaceCount = 0;
                    }
                    replaceId = curReplaceId;
                }

                // Collects all remove ids under their replace id; with sorted input a group never
                // spans two batches.
                List<Long> removeIds = replacePairs.get(curReplaceId);
                if (null == removeIds) {
                    removeIds = new ArrayList<>(8);
                    replacePairs.put(curReplaceId, removeIds);
                }
                removeIds.add(curRemoveId);
                replaceCount++;
            }
        }
        // 处理剩余的分录
        processAssistReplace(replacePairs);
        totalReplaceCount += replaceCount;

        return totalReplaceCount;
    }

    /**
     * 删除并重建 T_GL_ASSIST 上 FVALUE 的唯一索引
     */
    public synchronized static void fixUniqueIndex() {
        // Drops the index first so the create below, guarded by IF NOT EXISTS, builds it fresh
        // instead of finding the old one and doing nothing.
        String dropIndexSql = "EXEC p_DropIdx 'IDX_GL_T_GL_ASSIST', 'T_GL_ASSIST'; ";
        DB.execute(DBRoute.of("fi"), dropIndexSql);
        // Creating the unique index fails while any FVALUE value appears twice, so this succeeds
        // only once duplicates are gone, for example after work has deleted them.
        String createIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_GL_T_GL_ASSIST') " +
                " CREATE UNIQUE INDEX IDX_GL_T_GL_ASSIST ON T_GL_ASSIST ( FVALUE );";
        DB.execute(DBRoute.of("fi"), createIndexSql);
    }

    /**
     * Applies one batch: it inverts the groups into remove id to replace id, rewrites references,
     * verifies that none remain, and deletes the removed assist rows, all in one new transaction.
     */
    private static void processAssistReplace(Map<Long, List<Long>> replacePairs){
        if(replacePairs.isEmpty()){
            return;
        }

        // If a remove id were listed under two replace ids, the entry visited later overwrites the
        // earlier one here, so it is mapped to only one replacement.
        Map<Long, Long> removeToReplaceMap = new HashMap<>(8);
        for (Map.Entry<Long, List<Long>> entry : replacePairs.entrySet()) {
            Long replaceId = entry.getKey();
            List<Long> removeIds = entry.getValue();
            for (Long removeId : removeIds) {
                removeToReplaceMap.put(removeId, replaceId);
            }
        }

        // TX.requiresNew gives the batch its own transaction; the catch below marks it for
        // rollback so a failing batch leaves none of its updates or deletes behind.
        try (TXHandle txh = TX.requiresNew()) {
            try {
                // step1: 处理其他单据上录入的维度值，引入元数据的表及字段，更新所有行
                repairOtherBills(removeToReplaceMap);

                // step2: 处理凭证及余额
                repairVoucherAndBalance(removeToReplaceMap);

                // step3: 校验替换后是否仍存在凭证、余额、现金流量及未重算余额日志的引用
                List<Object> removeAssistIds = new ArrayList<>(removeToReplaceMap.keySet());
                // Each check selects only the first matching row and exist reports whether one
                // came back, so the checks do not scan for every reference.
                SqlBuilder existVoucherSql = new SqlBuilder();
                existVoucherSql.append("select top 1 ve.fid from t_gl_voucherentry ve where", new Object[0]);
                existVoucherSql.appendIn(" ve.fassgrpid ", removeAssistIds);
                existVoucherSql.appendIn(" or ve.fmaincfassgrpid ", removeAssistIds);
                boolean isExistVoucher = exist(existVoucherSql);
                SqlBuilder existBalanceSql = new SqlBuilder();
                existBalanceSql.append("select top 1 fid from t_gl_balance where", new Object[0]);
                existBalanceSql.appendIn(" fassgrpid ", removeAssistIds);
                boolean isExistBalance = exist(existBalanceSql);
                // Lists the balance ids that still hold a removed id in the log before the
                // exception below aborts the batch.
                if (isExistBalance) {
                    // 记录仍引用待删除维度的余额id
                    SqlBuilder queryBalanceSQL = new SqlBuilder();
                    queryBalanceSQL.append("select fid from t_gl_balance where", new Object[0]);
                    queryBalanceSQL.appendIn(" fassgrpid ", removeAssistIds);
                    DataSet ds = DB.queryDataSet("queryBalances", DBRoute.of("fi"), queryBalanceSQL);
                    StringBuilder fids = new StringBuilder("balance ids: ");
                    while(ds.hasNext()) {
                        fids.append(ds.next().getLong("fid")).append(",");
                    }
                    String log = fids.toString();
                    LOG.error("exist_balance ids: " + log);
                }
                SqlBuilder existCashflowSql = new SqlBuilder();
                existCashflowSql.append("select top 1 fid from t_gl_cashflow where", new Object[0]);
                existCashflowSql.appendIn(" fassgrpid ", removeAssistIds);
                boolean isExistCashflow = exist(existCashflowSql);
                // 是否存在未重算的余额日志
                SqlBuilder existBalanceLogSql = new SqlBuilder();
                existBalanceLogSql.append("select top 1 fid from t_gl_balance_log where ", new Object[0]);
                existBalanceLogSql.append(" fcalculated = '0' and ", new Object[0]);
                existBalanceLogSql.appendIn(" fassgrpid ", removeAssistIds);
                boolean isExistBalanceLog = exist(existBalanceLogSql);
                // Any remaining reference in voucher entries, balances, cash flows or uncalculated
                // balance logs aborts the batch before the delete, so a removed id is never
                // deleted while still in use there.
                if (isExistVoucher || isExistBalance || isExistCashflow || isExistBalanceLog) {
                    // 抛异常并结束替换事务
                    throw new KDBizException("exist voucher/balance/balancelog refer after " +
                        "replacement: voucher: " + isExistVoucher + ", balance:" + isExistBalance + ", balancelog: " + isExistBalanceLog + ", isExistCashflow:" + isExistCashflow);
                }

                // step4: 删除本次替换的维度值
                SqlBuilder deleteSql = new SqlBuilder();
                // Only the removed ids of this batch are deleted; the replacement rows stay.
                deleteSql.append("delete from t_gl_assist where ", new Object[0]);
                deleteSql.appendIn(" fid ", new ArrayList<>(removeToReplaceMap.keySet()));
                DB.execute(DBRoute.of("fi"), deleteSql);

                LOG.error("DELETE T_GL_ASSIST ID for repair duplicate value: " + removeToReplaceMap.keySet());

            } catch (Exception e) {
                LOG.error("process voucher assist replace failed on :" + e.getMessage(), e);
                txh.markRollback();
                throw new KDBizException(e, GLErrorCode.SYS_ERR);
            }
        }
    }

    /**
     * True when the query yields at least one row; it reads only the first row of the result.
     */
    private static boolean exist(SqlBuilder sqlBuilder){
        return DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                return rs.next();
            }
        });
    }
    /**
     * 处理引用了维度的其他业务单据：查询引用维度的元数据，fi/gl/ai 库中的单据批量替换字段值并写日志，
     * 其他库中的单据若仍存在引用则报错。
     */
    private static void repairOtherBills(Map<Long, Long> removeToReplaceMap) {
        // The removed ids as a List<Object> for SqlBuilder.appendIn.
        List<Object> removeAssistIds = new ArrayList<>(removeToReplaceMap.keySet());
        Set<String> lowerExtTab =
                EXCLUDE_TABLES.stream().map(String::toLowerCase).collect(Collectors.toSet());
        // Reads from the sys.meta route the distinct table, field and entity number of every field
        // whose referenced object type is gl_assist.
        DataSet entityDs =
                DB.queryDataSet(
                        "queryScope",
                        DBRoute.of("sys.meta"),
                        "select distinct ftablename , ffieldname, p.fnumber from t_meta_objecttyperef r inner join t_meta_entitydesign p on r.fentityid = p.fid "
                                + "WHERE frefobjecttypeid='gl_assist';");

        while (entityDs.hasNext()) {
            Row row = entityDs.next();
            String tableName = row.getString("ftablename");
            String fieldName = row.getString("ffieldname");
            String entityId = row.getString("fnumber");
            // A metadata row is skipped when its trimmed table is in INVALID_TABLES, when the
            // table, field or entity number is blank, or when the table is in EXCLUDE_TABLES.
            if ((StringUtils.isNotBlank(tableName) && INVALID_TABLES.contains(tableName.trim()))
                    || (!StringUtils.isNotBlank(tableName)
                    || !StringUtils.isNotBlank(fieldName)
                    || !StringUtils.isNotBlank(entityId)
                    || lowerExtTab.contains(tableName.trim().toLowerCase()))) {
                continue;
            }
            MainEntityType entity = EntityMetadataCache.getDataEntityType(entityId);
            LOG.info("process other bill: " + entityId);

            // Entities routed to fi, gl or ai are rewritten in place; for any other route the code
            // only counts references and fails if there are any.
            String routeKey = entity.getDBRouteKey();
            if ("fi".equalsIgnoreCase(routeKey)
                    || "gl".equalsIgnoreCase(routeKey)
                    || "ai".equals(routeKey)) {
                try {
                    // Finds the sub-entity whose alias equals the table name, ignoring case; when
                    // none matches, the metadata row is passed over with no update.
                    Optional<EntityType> entityType =
                            entity.getAllEntities().values().stream()
                                    .filter(e -> tableName.equalsIgnoreCase(e.getAlias()))
                                    .findFirst();
                    if (entityType.isPresent()) {
                        Optional<IDataEntityProperty> property =
                                entityType.get().getProperties().stream()
                                        .filter(p -> fieldName.equalsIgnoreCase(p.getAlias()))
                                        .findFirst();
                        // A matching table without a property aliased as the field stops the whole
                        // batch; the outer catch rethrows it with the entity and field.
                        if (!property.isPresent()) {
                            throw new KDBizException(
                                    " can not find the field name : " + fieldName + " on table: " + tableName);
                        }
                        /**
                         * 批量处理，更新该单据
                         */
                        String pkField = entity.getPrimaryKey().getAlias();
                        // The old value in the WHERE clause means only rows that still hold the
                        // removed id are changed; each parameter array is ordered {replaceId, pk,
                        // removeId} to match the three placeholders.
                        String updateStr =
                                String.format(
                                        "update %s set %s = ? where %s = ? and %s = ?;",
                                        tableName, fieldName, pkField, fieldName);
                        // Finds the primary key and current value of each row referring to a
                        // removed id; this select and the updates use the fi route even for gl and
                        // ai entities.
                        SqlBuilder sqlBuilder = new SqlBuilder();
                        sqlBuilder.append(
                                "select " + pkField + ", " + fieldName + " from " + tableName.trim() + " where ",
                                new Object[] {});
                        sqlBuilder.appendIn(" " + fieldName, removeAssistIds);
                        List<AssistReplaceLogVO> logVOS = new ArrayList<>(8);
                        List<Object[]> params = new ArrayList<>(8);
                        try (DataSet ds = DB.queryDataSet("queryRepairOtherBill", DBRoute.of("fi"),
                            sqlBuilder)) {
                            while (ds.hasNext()) {
                                Row billRow = ds.next();
                                long pk = billRow.getLong(pkField);
                                long removeId = billRow.getLong(fieldName);
                                // The lookup cannot miss, because the query only returns rows
                                // whose field is one of this map's keys.
                                long repalceId = removeToReplaceMap.get(removeId);
                                logVOS.add(new AssistReplaceLogVO(tableName, fieldName, pk, removeId, repalceId));
                                params.add(new Object[]{repalceId, pk, removeId});
                                // Flushes once more than 1000 rows are buffered, that is, at 1001;
                                // the update and its log rows are written together and both
                                // buffers are then cleared.
                                if(logVOS.size() > 1000){
                                    DB.executeBatch(DBRoute.of("fi"), updateStr, params);
                                    LOG.info("execute batch: {}, params: {}", updateStr, params);
                                    ReplaceLogDAO.insert(logVOS);
                                    logVOS.clear();
                                    params.clear();
                                }
                            }
                            // Writes the rows left after the last full flush; it is skipped when
                            // the table had no references.
                            if(!logVOS.isEmpty()){
                                DB.executeBatch(DBRoute.of("fi"), updateStr, params);
                                LOG.info("execute batch: {}, params: {}", updateStr, params);
                                ReplaceLogDAO.insert(logVOS);
                            }
                        } catch (Exception e){
                            if( e instanceof SQLException){
                                LOG.error("other bill failed on " + e.getMessage(), e);
                            }
                            if(e.getMessage().startsWith("ERROR: column \"fid\" does not exist")){
                                continue;
                            } else {
                                throw new KDBizException(
                                        e,
                                        new ErrorCode(tableName + "failed", sqlBuilder.toString()));
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.error(
                            "failed to process entity: "
                                    + entityId
                                    + ", field name: "
                                    + fieldName
                                    + " encounter exception: "
                                    + e.getMessage(), e);
                    throw new KDBizException(
                            "entity: "
                                    + entityId
                                    + ", field name: "
                                    + fieldName
                                    + " encounter exception: "
                                    + e.getMessage());
                }
            } else {
                // Counts rows in the other route that still refer to a removed id; nothing there
                // is updated.
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append(
                        "select count(1) cnt from " + tableName.trim() + " where ",
                        new Object[] {});
                sqlBuilder.appendIn(" " + fieldName, removeAssistIds);
                try {
                    int count =
                                    DB.query(
                                            DBRoute.of(routeKey),
                                            sqlBuilder,
                                            new ResultSetHandler<Integer>() {
                                                @Override
                                                public Integer handle(ResultSet rs) throws Exception {
                                                    rs.next();
                                                    return rs.getInt("cnt");
                                                }
                                            });
                    // This exception is caught by the catch just below and replaced by the generic
                    // logic-error message.
                    if (count > 0) {
                        throw new KDBizException(
                                "entity: "
                                        + entityId
                                        + ", field name: "
                                        + fieldName
                                        + " had referred.");
                    }
                } catch (Exception e) {
                    // A missing table (error code bos.sQLTableNotExist) is treated as having no
                    // references; any other exception, including the reference error above, fails
                    // the batch.
                    if (e instanceof KDException
                            && ((KDException) e)
                            .getErrorCode()
                            .getCode()
                            .equals("bos.sQLTableNotExist")) {
                        // ignore 表不存在
                    } else {
                        throw new KDBizException("logic error on replace other bills.");
                    }
                }
            }
        }
    }

    /**
     * 替换凭证分录上的核算维度及主表项目维度，并删除、重算受影响范围内的余额和现金流量
     *
     * @param removeToReplaceMap 待删除维度id到替换维度id的映射
     */
    private static void repairVoucherAndBalance(Map<Long, Long> removeToReplaceMap) {
        // Rewrites voucher entries that hold a removed id in fassgrpid or fmaincfassgrpid, then
        // rebuilds only the balance and cash-flow rows in the org, book type and period range
        // those entries touch.
        List<Object> removeAssistIds = new ArrayList<>(removeToReplaceMap.keySet());
        // 构造sql查询
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Joins the entry to its voucher to get the org, book type and period of every entry that
        // holds a removed id in either column.
        sqlBuilder.append(
                "select v.fid,v.fbooktypeid,v.forgid,v.fperiodid,ve.fentryid,ve.fassgrpid,ve.fmaincfassgrpid  from t_gl_voucherentry ve inner join t_gl_voucher v on ve.fid = v.fid where",
                new Object[0]);
        sqlBuilder.appendIn(" ve.fassgrpid ", removeAssistIds);
        sqlBuilder.appendIn(" or ve.fmaincfassgrpid ", removeAssistIds);

        // Keyed by org, book type and period, these sets collect the replacement ids whose
        // balances (first map) and cash flows (second map) must be recalculated.
        Map<OrgPeriodVO, Set<Long>> voucherOrgPeriodKeys = new HashMap<>(8);
        Map<OrgPeriodVO, Set<Long>> cfOrgPeriodKeys = new HashMap<>(8);
        // Each buffered element is {replaceId, entryId, removedId}, in the order of the update
        // placeholders used by persistVoucherDB.
        List<Object[]> voucherRepairBuff = new ArrayList<>(100);
        List<Object[]> cashflowRepairBuff = new ArrayList<>(100);
        try (DataSet ds = DB.queryDataSet("queryRepairVoucher", DBRoute.of("fi"), sqlBuilder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                long orgId = row.getLong("forgid");
                long bookTypeId = row.getLong("fbooktypeid");
                long periodId = row.getLong("fperiodid");
                long entryId = row.getLong("fentryid");
                long removeAssistId = row.getLong("fassgrpid");
                long removeMaincfAssistId = row.getLong("fmaincfassgrpid");

                OrgPeriodVO key = new OrgPeriodVO(orgId, bookTypeId, periodId);
                // An entry can match both columns and then adds to both maps and both buffers.
                if (removeToReplaceMap.containsKey(removeAssistId)) {
                    Set<Long> ids = voucherOrgPeriodKeys.get(key);
                    if (null == ids) {
                        ids = new HashSet<>(8);
                        voucherOrgPeriodKeys.put(key, ids);
                    }
                    long replaceId = removeToReplaceMap.get(removeAssistId);
                    ids.add(replaceId);
                    voucherRepairBuff.add(new Object[] {replaceId, entryId, removeAssistId});
                }
                if (removeToReplaceMap.containsKey(removeMaincfAssistId)) {
                    Set<Long> ids = cfOrgPeriodKeys.get(key);
                    if (null == ids) {
                        ids = new HashSet<>(8);
                        cfOrgPeriodKeys.put(key, ids);
                    }
                    long replaceId = removeToReplaceMap.get(removeMaincfAssistId);
                    ids.add(replaceId);
                    cashflowRepairBuff.add(new Object[] {replaceId, entryId, removeMaincfAssistId});
                }

                // Flushes when the two buffers together hold more than 1000 rows; persistVoucherDB
                // clears them, so the sizes restart at zero.
                if (voucherRepairBuff.size() + cashflowRepairBuff.size() > 1000) {
                    persistVoucherDB(voucherRepairBuff, cashflowRepairBuff);
                }
            }
            if (voucherRepairBuff.size() + cashflowRepairBuff.size() > 0) {
                persistVoucherDB(voucherRepairBuff, cashflowRepairBuff);
            }
        }

        // 余额表的处理
        Collection<BookScope> balanceScopes = groupEffectiveScope(voucherOrgPeriodKeys);
        // Balance rows are deleted before recalculation so that no row keyed by a removed id
        // survives for the step 3 check; the delete uses every removed id of the batch, while the
        // recalculation covers only the replacement ids of this scope.
        for (BookScope bookScope : balanceScopes) {
            // It cannot be empty here, because a map key is only created together with its first
            // replacement id.
            if (bookScope.assistIds.isEmpty()) {
                throw new KDBizException("logic error");
            }
            deleteBalance(
                    bookScope.orgId,
                    bookScope.bookTypeId,
                    bookScope.startPeriod,
                    bookScope.endPeriod,
                    new HashSet<>(removeAssistIds));
            balanceService.reCalculateByAssist(
                    bookScope.orgId,
                    bookScope.bookTypeId,
                    bookScope.assistIds,
                    bookScope.startPeriod,
                    bookScope.endPeriod);
        }

        // 现金流量表处理
        Collection<BookScope> cfScopes = groupEffectiveScope(cfOrgPeriodKeys);
        // The same delete and recalculation applied to t_gl_cashflow, using the scopes from
        // fmaincfassgrpid.
        for (BookScope bookScope : cfScopes) {
            if (bookScope.assistIds.isEmpty()) {
                throw new KDBizException("logic error");
            }
            deleteCashflow(
                    bookScope.orgId,
                    bookScope.bookTypeId,
                    bookScope.startPeriod,
                    bookScope.endPeriod,
                    new HashSet<>(removeAssistIds));
            cashflowService.reCalculateByAssist(
                    bookScope.orgId,
                    bookScope.bookTypeId,
                    bookScope.assistIds,
                    bookScope.startPeriod,
                    bookScope.endPeriod);
        }
    }

    /**
     * Folds org/book type/period keys into one scope per org and book type, spanning the lowest to
     * the highest period seen and holding the union of replacement ids; null or empty input gives
     * an empty set.
     */
    private static final Collection<BookScope> groupEffectiveScope(
            Map<OrgPeriodVO, Set<Long>> orgPeriodMap) {
        if (null == orgPeriodMap || orgPeriodMap.isEmpty()) {
            return new HashSet<>(8);
        }

        Map<String, BookScope> scopes = new HashMap<>(8);
        for (Map.Entry<OrgPeriodVO, Set<Long>> entry : orgPeriodMap.entrySet()) {
            OrgPeriodVO vo = entry.getKey();
            // The string org_booktype is the grouping key, so periods of one book fold into one
            // scope.
            String _key = String.format("%s_%s", vo.orgId, vo.bookTypeId);
            BookScope scope = scopes.get(_key);
            if (null == scope) {
                scope = new BookScope(vo.orgId, vo.bookTypeId);
                scopes.put(_key, scope);
            }

            // Example with periods 5, 3, 8 in that order: 5 sets end to 5 and then start to 5
            // through the zero fix below; 3 lowers start to 3; 8 raises end to 8, giving the range
            // 3 to 8.
            if (vo.periodId < scope.getStartPeriod()) {
                scope.setStartPeriod(vo.periodId);
            }
            if (vo.periodId > scope.getEndPeriod()) {
                scope.setEndPeriod(vo.periodId);
            }
            // A period of 0 means unset; these two fixes copy the known end into the start, or the
            // reverse, so a single period gives a range of one.
            if (scope.getStartPeriod() == 0L) {
                scope.setStartPeriod(scope.getEndPeriod());
            }
            if (scope.getEndPeriod() == 0L) {
                scope.setEndPeriod(scope.getStartPeriod());
            }
            // Adds the replacement ids of this period to the scope; the set drops duplicates.
            scope.addAll(entry.getValue());
        }

        for (BookScope scope : scopes.values()) {
            LOG.error("scope is: {}", scope);
        }
        // Returns the map's values view, whose BookScope objects carry the ranges used by the
        // deletes and recalculations.
        return scopes.values();
    }

    /**
     * Deletes balance rows of one org and book type with a period id between start and end
     * inclusive whose fassgrpid is in the given set; the result of DB.execute is only logged.
     */
    private static final void deleteBalance(
            long orgId,
            long bookTypeId,
            long startPeriodId,
            long endPeriodId,
            Set<Object> assgrpIds) {
        LOG.info(
                "delete balance: org: {}, booktypeid: {}, startperiod: {}, endperiod: {}, assistid: {}",
                orgId,
                bookTypeId,
                startPeriodId,
                endPeriodId,
                assgrpIds);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("DELETE FROM T_GL_BALANCE WHERE ", new Object[0]);
        sqlBuilder.append(" forgid = ?", new Object[] {orgId});
        sqlBuilder.append(" and fbooktypeid = ?", new Object[] {bookTypeId});
        sqlBuilder.append(" and fperiodid >= ?", new Object[] {startPeriodId});
        sqlBuilder.append(" and fperiodid <= ?", new Object[] {endPeriodId});
        sqlBuilder.appendIn(" and fassgrpid ", new ArrayList<>(assgrpIds));
        boolean isSuc = DB.execute(DBRoute.of("fi"), sqlBuilder);
        LOG.error("delete balance success? " + isSuc);
    }

    /**
     * Deletes cash-flow rows for the same inclusive period range and assist-id filter as
     * deleteBalance, on t_gl_cashflow.
     */
    private static final void deleteCashflow(
            long orgId,
            long bookTypeId,
            long startPeriodId,
            long endPeriodId,
            Set<Object> assgrpIds) {
        LOG.info(
                "delete cashflow: org: {}, booktypeid: {}, startperiod: {}, endperiod: {}, assistid: {}",
                orgId,
                bookTypeId,
                startPeriodId,
                endPeriodId,
                assgrpIds);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("DELETE FROM t_gl_cashflow WHERE ", new Object[0]);
        sqlBuilder.append(" forgid = ?", new Object[] {orgId});
        sqlBuilder.append(" and fbooktypeid = ?", new Object[] {bookTypeId});
        sqlBuilder.append(" and fperiodid >= ?", new Object[] {startPeriodId});
        sqlBuilder.append(" and fperiodid <= ?", new Object[] {endPeriodId});
        sqlBuilder.appendIn(" and fassgrpid ", new ArrayList<>(assgrpIds));
        boolean isSuc = DB.execute(DBRoute.of("fi"), sqlBuilder);
        LOG.error("delete balance success? " + isSuc);
    }

    /**
     * Mutable accumulator for one org and book type: a period range that grows as periods are
     * added, and the replacement ids to recalculate.
     */
    static class BookScope {

        private long orgId;
        private long bookTypeId;
        /**
         * 0 means no period has been recorded yet; groupEffectiveScope relies on that.
         */
        private long startPeriod = 0L;
        private long endPeriod = 0L;
        /**
         * Holds replacement assist ids, not removed ones; they are passed to reCalculateByAssist.
         */
        private Set<Long> assistIds = new HashSet<>(8);

        public BookScope(long orgId, long bookTypeId) {
            this.orgId = orgId;
            this.bookTypeId = bookTypeId;
        }

        public long getStartPeriod() {
            return startPeriod;
        }

        public void setStartPeriod(long startPeriod) {
            this.startPeriod = startPeriod;
        }

        public long getEndPeriod() {
            return endPeriod;
        }

        public void setEndPeriod(long endPeriod) {
            this.endPeriod = endPeriod;
        }

        /**
         * Null or empty input is ignored, so the set is never touched by it.
         */
        public void addAll(Collection<Long> ids) {
            if (null != ids && !ids.isEmpty()) {
                assistIds.addAll(ids);
            }
        }

        /**
         * Equality and hashCode use only the org and book type, so two scopes with different
         * ranges or ids compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BookScope bookScope = (BookScope) o;
            return orgId == bookScope.orgId && bookTypeId == bookScope.bookTypeId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(orgId, bookTypeId);
        }

        @Override
        public String toString() {
            return "BookScope{"
                    + "orgId="
                    + orgId
                    + ", bookTypeId="
                    + bookTypeId
                    + ", startPeriod="
                    + startPeriod
                    + ", endPeriod="
                    + endPeriod
                    + ", assistIds="
                    + assistIds
                    + '}';
        }
    }

    /**
     * Writes both buffers as batch updates, logs every change through ReplaceLogDAO and empties
     * the buffers so the caller can keep filling them.
     */
    private static void persistVoucherDB(
            List<Object[]> voucherRepairBuff, List<Object[]> cashflowRepairBuff) {
        if (!voucherRepairBuff.isEmpty()) {
            // The old id in the WHERE clause limits each update to the entry that still holds that
            // removed id.
            DB.executeBatch(
                    DBRoute.of("fi"),
                    "update t_gl_voucherentry set fassgrpid = ? where fentryid = ? and fassgrpid = ?;",
                    voucherRepairBuff);
            // Each log row is built from entity gl_voucherentry, the field, the entry id, the old
            // id and the new id; the casts hold because the buffers were filled with autoboxed
            // long values.
            ReplaceLogDAO.insert(
                    voucherRepairBuff.stream()
                            .map(
                                    x -> {
                                        LOG.info(
                                                "replace voucher: entry id: {}, fassigrpid: {}",
                                                x[2],
                                                x[0]);
                                        return new AssistReplaceLogVO(
                                                "gl_voucherentry",
                                                "fassgrpid",
                                                (Long) x[1],
                                                (Long) x[2],
                                                (Long) x[0]);
                                    })
                            .collect(Collectors.toList()));
            // Clearing matters: the caller checks the buffers' sizes to decide when to flush
            // again.
            voucherRepairBuff.clear();
        }
        // The same update and log for the main cash-flow assist column fmaincfassgrpid.
        if (!cashflowRepairBuff.isEmpty()) {
            DB.executeBatch(
                    DBRoute.of("fi"),
                    "update t_gl_voucherentry set fmaincfassgrpid = ? where fentryid = ? and fmaincfassgrpid = ?;",
                    cashflowRepairBuff);
            ReplaceLogDAO.insert(
                    cashflowRepairBuff.stream()
                            .map(
                                    x -> {
                                        LOG.info(
                                                "replace voucher: entry id: {}, fmaincfassgrpid: {}",
                                                x[2],
                                                x[0]);
                                        return new AssistReplaceLogVO(
                                                "gl_voucherentry",
                                                "fmaincfassgrpid",
                                                (Long) x[1],
                                                (Long) x[2],
                                                (Long) x[0]);
                                    })
                            .collect(Collectors.toList()));
            cashflowRepairBuff.clear();
        }
    }
}
