/*
 * Scheduled task that folds pending voucher-count log rows into the running totals in
 * T_GL_VOUCHERCOUNT. Under a distributed lock it repeatedly takes up to 1000 uncalculated log ids
 * and sums them by the ten dimension columns. It then left-joins those sums to the existing count
 * rows, updates the rows that match, inserts the rest with freshly generated ids, and flags the
 * log rows as calculated. Each batch runs in its own new transaction, so a failure rolls back only
 * the current batch and ends the loop by rethrowing.
 */
package kd.fi.gl.formplugin.voucher.count.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.formplugin.voucher.count.param.VoucherCountLock;

public class VoucherCountTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(VoucherCountTask.class);
    /**
     * Caps both the number of log ids read per loop pass and the size of each block of
     * pre-generated count-row ids.
     */
    private static final int batch_size = 1000;
    /**
     * Placeholder order is id, the ten dimension columns, then voucher count and entry count; the
     * insert arrays built below follow this order.
     */
    private static final String Insert_VoucherCount = "insert into T_GL_VOUCHERCOUNT (fid,forgid,fbooktypeid,fperiodid,fbookeddate,fbillstatus,fischeck,fispost,fsourcetype,fmainstatus,fsuppstatus,fvouchercount,fentrycount) Values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * The two counts come first and the ten dimension columns form the WHERE key, matching the
     * order of the update arrays built below.
     */
    private static final String Update_VoucherCount = "update T_GL_VOUCHERCOUNT set fvouchercount = ? ,fentrycount=? where forgid=? and fbooktypeid = ? and fperiodid=? and fbookeddate=? and fbillstatus=? and fischeck=? and fispost=? and fsourcetype=? and fmainstatus=? and fsuppstatus=?";
    /**
     * Flush threshold for the pending insert and update lists; a list is written once it grows
     * past this value, that is at 1000 rows.
     */
    private static final int Insert_Batch_Size = 999;

    public void execute(RequestContext requestContext, Map<String, Object> map) {
        // The lock key comes from VoucherCountLock so that only one run processes the log at a
        // time; try-with-resources closes the lock handle when the method ends.
        try (DLock lock = DLock.create(VoucherCountLock.LockKey.getValue());){
            // A zero wait means a run that cannot take the lock does nothing and returns at once.
            if (lock.tryLock(0l)){
                logger.info("VoucherCountTask get lock success");
                // Only log rows not yet folded in are selected; flagging them at the end of each
                // pass is what lets the loop move on to new rows.
                QFilter qFilter_calculated = new QFilter("calculated", "=", false);
                while (true) {
                    List<Object> ids = QueryServiceHelper.queryPrimaryKeys("gl_vouchercount_log", new QFilter[]{qFilter_calculated}, "org,period, bookeddate", batch_size);

                    // An empty result means every log row has been calculated, which is the loop's
                    // only normal exit.
                    if (ids.size() == 0) {
                        break;
                    }

                    // Each batch gets its own new transaction, so batches already committed stay
                    // in place if a later one fails.
                    try (TXHandle tx = TX.requiresNew()) {
                        try {
                            SqlBuilder logAggregateSql = new SqlBuilder();
                            logAggregateSql.append(" select ");
                            // Each log row contributes +1 voucher when fcount is positive and -1
                            // otherwise, plus its raw fcount as entries; for example, two rows for
                            // one key with fcount 3 and -2 sum to 0 vouchers and 1 entry.
                            logAggregateSql.append(" forgid ,fbooktypeid ,fperiodid" +
                                    ",fbookeddate ,fbillstatus,fischeck,fispost ,fsourcetype,fmainstatus,fsuppstatus, " +
                                    "(case  when fcount > 0 then 1 else -1 end) logvouchercount," +
                                    "fcount logentrycount from t_gl_vouchercount_log where ");
                            logAggregateSql.appendIn(" fid ", ids);

                            // Grouping by the ten dimension columns leaves one aggregate row per
                            // count-table key.
                            DataSet logDs = DB.queryDataSet("kd.fi.gl.voucher.count.task.VoucherCountTask", DBRoute.of("gl"), logAggregateSql)
                                    .groupBy(new String[]{"forgid", "fbooktypeid", "fperiodid", "fbookeddate", "fbillstatus", "fsourcetype",
                                            "fischeck", "fispost", "fmainstatus", "fsuppstatus"})
                                    .sum("logvouchercount")
                                    .sum("logentrycount")
                                    .finish();

                            // The distinct org, book type and period ids from the aggregates
                            // narrow the read of existing count rows.
                            Set<Long> orgs = new HashSet<>();
                            Set<Long> booktypes = new HashSet<>();
                            Set<Long> periods = new HashSet<>();
                            // Iterating a copy leaves logDs available for the join below.
                            for (Row row : logDs.copy()) {
                                orgs.add(row.getLong("forgid"));
                                booktypes.add(row.getLong("fbooktypeid"));
                                periods.add(row.getLong("fperiodid"));
                            }

                            logger.info("VoucherCountTask params : orgs in "+ orgs +"; booktypes in "+ booktypes + "; periods in " + periods);
                            logAggregateSql = new SqlBuilder();
                            logAggregateSql.append(" select ");
                            logAggregateSql.append(" forgid org,fbooktypeid booktype,fperiodid period" +
                                    ",fbookeddate bookeddate,fbillstatus billstatus,fischeck ischeck,fispost ispost" +
                                    ",fsourcetype sourcetype,fmainstatus mainstatus,fsuppstatus suppstatus,fvouchercount vouchercount," +
                                    "fentrycount entrycount from t_gl_vouchercount where ");
                            // The three IN lists are independent, so this can return count rows
                            // for combinations not in the batch; the ten-column join below drops
                            // them.
                            logAggregateSql.appendIn(" forgid ", orgs.toArray());
                            logAggregateSql.appendIn(" and fbooktypeid ", booktypes.toArray());
                            logAggregateSql.appendIn(" and fperiodid ", periods.toArray());
                            DataSet countDs = DB.queryDataSet("kd.fi.gl.voucher.count.task.VoucherCountTask", DBRoute.of("gl"), logAggregateSql);

                            // The left join keeps every aggregate; when no count row matches,
                            // vouchercount and entrycount come back null.
                            logDs = logDs.join(countDs, JoinType.LEFT)
                                    .on("forgid", "org")
                                    .on("fbooktypeid", "booktype")
                                    .on("fperiodid", "period")
                                    .on("fbookeddate", "bookeddate")
                                    .on("fbillstatus", "billstatus")
                                    .on("fischeck", "ischeck")
                                    .on("fispost", "ispost")
                                    .on("fsourcetype", "sourcetype")
                                    .on("fmainstatus", "mainstatus")
                                    .on("fsuppstatus", "suppstatus")
                                    .select(new String[]{"forgid", "fbooktypeid", "fperiodid", "fbookeddate", "fbillstatus"
                                            , "fischeck", "fispost", "fsourcetype", "fmainstatus", "fsuppstatus",
                                            "logvouchercount", "logentrycount"}, new String[]{"vouchercount", "entrycount"}).finish();

                            // Pending statement parameters, flushed in batches; countIds holds a
                            // block of pre-generated primary keys for new count rows.
                            List<Object[]> updateParams = new ArrayList<>(Insert_Batch_Size);
                            List<Object[]> insertParams = new ArrayList<>(Insert_Batch_Size);
                            List<Long> countIds = new ArrayList<>(batch_size);
                            for (Row row : logDs) {

                                // Refill the id block when it is empty; each insert takes one id
                                // from the front of the list.
                                if (CollectionUtils.isEmpty(countIds)) {
                                    countIds = Arrays.stream(DB.genLongIds("t_gl_vouchercount", batch_size)).boxed().collect(Collectors.toList());
                                }

                                // no existing count row: insert a new one, otherwise add the log totals to it
                                if (row.getInteger("entrycount") == null) {
                                    Object[] object = new Object[]{countIds.remove(0), row.getLong("forgid"), row.getLong("fbooktypeid")
                                            , row.getLong("fperiodid"), row.getDate("fbookeddate"), row.getString("fbillstatus")
                                            , row.getString("fischeck"), row.getString("fispost"), row.getString("fsourcetype")
                                            , row.getString("fmainstatus"), row.getString("fsuppstatus")
                                            , row.getInteger("logvouchercount"), row.getInteger("logentrycount")};
                                    insertParams.add(object);
                                } else {
                                    // For an existing row the new totals are the stored count plus
                                    // the aggregated log delta, e.g. 5 vouchers and 20 entries
                                    // with a delta of +1 and +3 become 6 and 23.
                                    Object[] object = new Object[]{row.getInteger("logvouchercount") + row.getInteger("vouchercount"),
                                            row.getInteger("logentrycount") + row.getInteger("entrycount"), row.getLong("forgid"), row.getLong("fbooktypeid")
                                            , row.getLong("fperiodid"), row.getDate("fbookeddate"), row.getString("fbillstatus")
                                            , row.getString("fischeck"), row.getString("fispost"), row.getString("fsourcetype")
                                            , row.getString("fmainstatus"), row.getString("fsuppstatus")};
                                    updateParams.add(object);
                                }

                                    // Write out a parameter list once it passes 999 rows and then
                                    // reuse it, which keeps memory use and each batch bounded.
                                    if (updateParams.size() > Insert_Batch_Size) {
                                        DB.executeBatch(DBRoute.of("gl"), Update_VoucherCount, updateParams);
                                        updateParams.clear();
                                    }
                                    if (insertParams.size() > Insert_Batch_Size) {
                                        DB.executeBatch(DBRoute.of("gl"), Insert_VoucherCount, insertParams);
                                        insertParams.clear();
                                    }

                            }
                            // Flush whatever remains after the last row, skipping lists that are
                            // empty.
                            if (updateParams.size() > 0) {
                                DB.executeBatch(DBRoute.of("gl"), Update_VoucherCount, updateParams);
                            }
                            if (insertParams.size() > 0) {
                                DB.executeBatch(DBRoute.of("gl"), Insert_VoucherCount, insertParams);
                            }

                            // The log rows are flagged inside the same transaction, so the counts
                            // and the flags commit or roll back together and the next pass reads
                            // new ids.
                            logAggregateSql = new SqlBuilder();
                            logAggregateSql.append("update t_gl_vouchercount_log set FCALCULATED = '1' where ");
                            logAggregateSql.appendIn(" FID ", ids);
                            DB.update(DBRoute.of("gl"), logAggregateSql);
                        } catch (Exception ex) {
                            // Any failure rolls back the whole batch, and the wrapped exception
                            // then leaves the loop and ends the run.
                            logger.error(ex.getMessage());
                            tx.markRollback();
                            throw new KDBizException(ex, BosErrorCode.systemError);
                        }
                    }
                }
            }
        }
    }
}
