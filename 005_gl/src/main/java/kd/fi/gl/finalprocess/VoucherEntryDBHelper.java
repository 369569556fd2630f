/*
 * Reads and writes rows of t_gl_voucherentry by voucher id: it deletes entries, reads source
 * entries through the gl_voucher entity, reads destination entries either plainly or in line
 * order, and batch-inserts merged entries. Each operation first opens a ShardingHintContext on
 * t_gl_voucher and runs its statement while that context is open. The id-based calls key the hint
 * on fid, and the insert keys it on forgid and fperiodid. Deletes and inserts run in a new
 * transaction, which is marked for rollback on any error before the error is rethrown. The
 * insert's column order fixes the Object[] layout that callers must supply.
 */
package kd.fi.gl.finalprocess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.bean.EntryFieldInfo;
import kd.fi.gl.bean.GlVoucherField;

/**
 * 凭证分录数据读写db
 */
public class VoucherEntryDBHelper {

    /**
     * Only a prefix: each caller must append a where condition, here an in-list on fid.
     */
    private static final String DELETE_SQL_VOUCHER_ENTRIES = "delete from t_gl_voucherentry where ";

    private static final Log logger = LogFactory.getLog(VoucherEntryDBHelper.class.getTypeName());


    /**按凭证id删除凭证分录
     * @param destVid
     * @param sqlTag
     */
    public static void deleteEntryById(Object destVid, String sqlTag) {
        // Wraps the single id in a one-element set so that it goes through the same sharding hint,
        // SQL and transaction as the set overload.
        deleteEntryById(new HashSet<>(Collections.singletonList(destVid)), sqlTag);
    }

    /**
     * 按凭证id集合删除凭证分录
     * @param destVids
     * @param sqlTag
     */
    public static void deleteEntryById(Set<Object> destVids, String sqlTag) {
        // The hint routes the statement to the shards holding these voucher ids, so the SQL is
        // built and executed inside this try block while the context is still open.
        HintCondition hintId = new HintCondition("fid", "in", destVids);
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition[]{hintId}).prepareShardingIndex()) {

            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append(DELETE_SQL_VOUCHER_ENTRIES);
            sqlBuilder.appendIn("fid", new ArrayList<>(destVids));

            // The full SQL with every id is logged only when debug tracing is on.
            if (DebugTrace.enable()) {
                logger.info("{} destVids: {},  sql: {}", sqlTag, destVids, sqlBuilder.toString());
            }
            // requiresNew commits the delete apart from any caller transaction. On failure the
            // handle is marked for rollback, the tag and ids are logged, and the same throwable is
            // rethrown.
            try (TXHandle h = TX.requiresNew(sqlTag)) {
                try {
                    DB.execute(DBRoute.of("gl"), sqlBuilder);
                } catch (Throwable throwable) {
                    h.markRollback();
                    logger.error("{} error, destVids: {}", sqlTag, destVids, throwable);
                    throw throwable;
                }
            }
        }
    }


    /**获取原始凭证数据
     * @param srcVidList
     * @param selectFields
     * @return
     */
    public static DataSet getSrcVoucherEntries(Set<Object> srcVidList, String selectFields) {
        // Same fid-based shard routing as the delete, opened before the entity query runs.
        HintCondition hintId = new HintCondition("fid", "in", srcVidList);
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition[]{hintId}).prepareShardingIndex()) {
            // Filters the gl_voucher entity by id, and rows come back ordered by voucher id.
            // selectFields decides which header or entry fields appear.
            QFilter idFilter = new QFilter("id", "in", srcVidList);
            return QueryServiceHelper.queryDataSet("VoucherEntryDBHelper.getSrcVoucherEntries",
                    "gl_voucher", selectFields, new QFilter[]{idFilter}, "id"
            );
        }
    }

    public static DataSet getDestVoucherEntries(Set<Object> destVids) {
        HintCondition hintId = new HintCondition("fid", "in", destVids);
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition[]{hintId}).prepareShardingIndex()) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            // Reads only account, cash-flow items and amounts, and local debit and credit.
            // Ordering by fid keeps the entries of one voucher next to each other.
            sqlBuilder.append("select fid, fentryid, faccountid, fmaincfitemid, fmaincfamount, ");
            sqlBuilder.append(" fsuppcfitemid, fsuppcfamount, flocaldebit, flocalcredit from t_gl_voucherentry where ");
            sqlBuilder.appendIn("fid", new ArrayList<>(destVids));
            sqlBuilder.append(" order by fid ");
            return DB.queryDataSet("getDestVoucherEntries", DBRoute.of("fi"), sqlBuilder);
        }
    }

    /**根据凭证id列表,查询凭证排序后的分录
     * @param destVids
     * @param glVoucherField
     * @return
     */
    public static DataSet querySortedEntries(Set<Object> destVids, GlVoucherField glVoucherField) {
        HintCondition hintId = new HintCondition("fid", "in", destVids);
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition[]{hintId}).prepareShardingIndex()) {

            SqlBuilder sqlBuilder = new SqlBuilder();
            // The fixed columns come first, and the dimension columns follow in
            // getAllEntryFieldInfos order, so a reader can find them by position after
            // fdescassgrpid.
            sqlBuilder.append("select fid, fentryid, faccountid, fassgrpid, fcurrencyid, flocalexchangerate, " +
                    "fmeasureunitid," +
                    "fmaincfitemid, fmaincfassgrpid, fmaincfamount, fsuppcfitemid, fsuppcfamount, foriginaldebit, " +
                    "foriginalcredit, flocaldebit, flocalcredit, fquantity, fprice, fdescription, fentrydc, fexpiredate," +
                    " fbusinessnum, fbiznumrecordid, forgid, fperiodid");

            sqlBuilder.append(" ,fdescflexesid,fdescassgrpid");

            //维度
            List<EntryFieldInfo> allEntryFieldInfos = glVoucherField.getAllEntryFieldInfos();
            // With no dimensions, the select stops at fdescassgrpid.
            if(!allEntryFieldInfos.isEmpty()){
                for (EntryFieldInfo entryFieldInfo : allEntryFieldInfos) {
                    sqlBuilder.append(",").append(entryFieldInfo.getAlias());
                }
            }

            sqlBuilder.append(" from t_gl_voucherentry where ");
            sqlBuilder.appendIn("fid", new ArrayList<>(destVids));
            // Ordered by voucher and then by fseq, so entries keep their line order within each
            // voucher.
            sqlBuilder.append(" order by fid,fseq");
            return DB.queryDataSet("querySortedEntries", DBRoute.of("fi"), sqlBuilder);
        }
    }

    /**保存合并后凭证分录数据
     * @param paramList
     * @param glVoucherField
     */
    public static void saveMergedEntries(List<Object[]> paramList, GlVoucherField glVoucherField) {
        // Empty input writes nothing. The check also guards the log and orgId below, which both
        // read element 0.
        if (paramList.isEmpty()) {
            return;
        }
        logger.info("saveMergedEntries, paramList.size: {},  destvid: {}, entryid[0]: {}", paramList.size(),
                paramList.get(0)[0], paramList.get(0)[1]);
        // The org comes from the first row only (index 23) and is used for every period group. The
        // string round trip accepts a boxed number or numeric text, but a null value turns into
        // "null" and parseLong throws.
        Long orgId = Long.parseLong(paramList.get(0)[23]+"");
        // Rows are grouped by period (index 24) because each sharding hint pins one org and one
        // period. For example, rows with periods 5, 5 and 6 give two batches, of 2 rows and 1 row.
        Map<Long,List<Object[]>> periodIdAndparamList = new HashMap<>();
        for (Object[] obj : paramList) {
            Long periodId = Long.parseLong(obj[24]+"");
            periodIdAndparamList.computeIfAbsent(periodId,fun->new ArrayList<>()).add(obj);
        }

        for (Map.Entry<Long, List<Object[]>> entry : periodIdAndparamList.entrySet()) {
            HintCondition hintOrg = new HintCondition("forgid", "=", orgId);
            HintCondition hintPeroid = new HintCondition("fperiodid", "=", entry.getKey());
            // The hint is scoped to this period's batch, so each executeBatch is routed by org
            // plus period.
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_gl_voucher", new HintCondition[]{hintOrg, hintPeroid}).prepareShardingIndex()) {
                List<EntryFieldInfo> allEntryFieldInfos = glVoucherField.getAllEntryFieldInfos();

                StringBuilder insertEntriesSql = new StringBuilder();
                insertEntriesSql.append("insert into t_gl_voucherentry (")
                    .append("fid, fentryid, faccountid, fassgrpid, fcurrencyid, flocalexchangerate, fmeasureunitid, ")
                    .append("fmaincfitemid, fmaincfassgrpid, fmaincfamount, fsuppcfitemid, fsuppcfamount,")
                    .append("foriginaldebit, foriginalcredit, flocaldebit, flocalcredit,")
                    .append(" fquantity, fprice, fdescription, fentrydc," +
                        "fexpiredate, fbusinessnum, fbiznumrecordid, forgid, fperiodid, fseq,fdescflexesid,fdescassgrpid");
                if(!allEntryFieldInfos.isEmpty()){
                    for (EntryFieldInfo entryFieldInfo : allEntryFieldInfos) {
                        insertEntriesSql.append(",").append(entryFieldInfo.getAlias());
                    }
                }
                // Placeholders cover the 28 fixed columns (fid through fdescassgrpid), then one
                // more per dimension column. Each Object[] must therefore hold 28 plus size values
                // in the column order above; with 3 dimensions it needs 31, and index 0 is the
                // voucher id.
                insertEntriesSql.append(") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?");
                int size = allEntryFieldInfos.size();
                for (int i = 0; i < size; i++) {
                    insertEntriesSql.append(",?");
                }
                insertEntriesSql.append(")");
                // Each period batch commits in its own new transaction, so a failure in a later
                // period leaves earlier periods written. The error log names only the first row's
                // voucher id.
                try (TXHandle h = TX.requiresNew("saveMergedEntries")) {
                    try {
                        DB.executeBatch(DBRoute.of("gl"), insertEntriesSql.toString(), entry.getValue());
                    } catch (Throwable throwable) {
                        h.markRollback();
                        logger.error("saveMergedEntries error, destVid: {}", paramList.get(0)[0], throwable);
                        throw throwable;
                    }
                }
            }

        }

    }
}
