/*
 * When the user confirms a start date, the plugin runs a background upgrade of cash flow summary
 * data and records each run as a row in an upgrade record table. Two locks stop a second run while
 * one is active. A cluster lock covers the check-and-claim step, and the lock flag on the latest
 * record keeps the claim for the whole run. The background job picks a start period for each
 * business-unit account book and skips books already upgraded from that period or an earlier one.
 * It submits one UpCFSumThread per remaining book and waits for all of them. It then writes the
 * overall status, clears the flag and replaces the per-book detail rows.
 */
package kd.fi.gl.formplugin.cashflow;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.common.Tuple;

import org.apache.commons.collections.CollectionUtils;

public class CashFlowSumUpFormPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(CashFlowSumUpFormPlugin.class);
    private static final String lock_key = "cfsumup";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        String key = c.getKey();
        if (key.equals("btnok")) {
            //重算时，开始日期
            Date startdate = (Date) this.getModel().getValue("startdate");
            if (startdate == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“开始日期”。", "CashFlowSumUpFormPlugin_0", "fi-gl-formplugin", new Object[0]));
                return;
            }
            // Stays false unless this click owns the run. It decides both whether the background
            // job starts and which message the page shows.
            boolean islock = false;
            // The cluster lock only serialises concurrent clicks while they check and claim the
            // record. It is released once the job is handed to the thread pool, and from then on
            // the record's lock flag blocks other runs. If tryLock fails, islock stays false and
            // the user is told that a run is in progress.
            try (DLock lock = DLock.create("fi/gl/cfsumup").fastMode()) {
                if (lock.tryLock()) {
                    // Returns 0 when no record is marked as latest.
                    Long latestUpRecordId = this.queryLatestUpRecord();
                    // The claim or insert runs in a separate new transaction that ends before the
                    // background task is started.
                    try (TXHandle txh = TX.requiresNew()) {
                        try {
                            if (latestUpRecordId != 0) {
                                // Returns false when the flag is already "1", meaning another run
                                // still holds this record.
                                islock = this.dbLock(latestUpRecordId);
                            } else {
                                // A first run creates the record with its lock flag already set,
                                // so no separate claim is needed.
                                latestUpRecordId = this.saveUpRecord(startdate);
                                islock = true;
                            }
                        } catch (Exception ex) {
                            txh.markRollback();
                            throw ex;
                        }
                    }
                    if (islock) {
                        // latestUpRecordId may be reassigned above, so the lambda needs this
                        // effectively final copy.
                        Long recordId = latestUpRecordId;
                        ThreadService.execute(() -> this.doUpgrade(recordId, startdate), TaskType.GL_COMMON_ASYNC_TASK);
                    }
                }
            }
            if (islock) {
                Label label = (Label) this.getControl("labelap");
                label.setText(ResManager.loadKDString("现金流量数据升级程序已转入后台执行，执行时间较长，请联系管理员确认结果。", "CashFlowSumUpFormPlugin_2", "fi-gl-formplugin", new Object[0]));
                this.getView().setEnable(false, new String[]{"btnok"});
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("现金流量数据升级程序已在后台执行中，请稍后再试。", "CashFlowSumUpFormPlugin_1", "fi-gl-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Runs on a background thread. A failure while listing books or submitting tasks only marks
     * the run failed. The method still collects any tasks already submitted and always reaches the
     * final update that clears the lock flag.
     */
    private void doUpgrade(Long latestUpRecordId, Date startdate) {
        List<Future<Tuple<Boolean, String>>> resultList = new ArrayList<>();
        Boolean isUpgradeSuccess = true;
        try {
            // Maps each account book id to the start period of its earlier successful upgrade
            // under this record. The map is empty for a new record.
            Map<Long, Long> succInfos = this.querySuccUpInfo(latestUpRecordId);
            // Maps each period type to the period whose date range contains startdate.
            Map<Long, Long> startPeriods = this.queryStartPeriods(startdate);
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid,forgid,fbookstypeid,fperiodtypeid,fcashinitperiodid from t_bd_accountbooks where ");
            sqlBuilder.append(" fisbizunit =?", new Object[] {"1"});
            DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("gl"), sqlBuilder);
            for (Row row : ds) {
                long id = row.getLong("fid");
                long orgId = row.getLong("forgid");
                long booktypeId = row.getLong("fbookstypeid");
                long periodTypeId = row.getLong("fperiodtypeid");
                long cashInitPeriodId = row.getLong("fcashinitperiodid");
                // A book without a cash flow initial period gets no task and no detail row.
                if (cashInitPeriodId == 0) {
                    continue;
                }
                Long startPeriodId = startPeriods.get(periodTypeId);
                // Uses the later of the two periods by id. For example, a date period of 205 and
                // an initial period of 210 give 210. The initial period is also used when no
                // period of this type covers the date.
                if (startPeriodId == null || cashInitPeriodId > startPeriodId) {
                    startPeriodId = cashInitPeriodId;
                }
                Long succPeriodId = succInfos.get(id);
                boolean succUp = this.isSuccUp(succPeriodId);
                // Skips the book when its earlier success started at or before the new start. For
                // example, with an earlier success at 200, a new start of 205 is skipped. A new
                // start of 190 runs with succUp true, so UpCFSumThread recalculates periods 190
                // through 200.
                if (succUp && succPeriodId != null && startPeriodId >= succPeriodId) {
                    continue;
                }
                Future<Tuple<Boolean, String>> future = ThreadService.submit(new UpCFSumThread(id, orgId, booktypeId,
                        startPeriodId, periodTypeId, succPeriodId, succUp), TaskType.GL_PARELLEL_COMPUTE);
                resultList.add(future);
            }
        } catch (Exception e) {
            logger.error("CashFlowSum_upgrade_failed on " + e.getMessage(), e);
            isUpgradeSuccess = false;
        }
        List<Object[]> details = new ArrayList<>(10);
        // get blocks until each book finishes. A task that throws counts as failure and adds no
        // detail row.
        for (Future<Tuple<Boolean, String>> task : resultList) {
            try {
                Tuple<Boolean, String> result = task.get();
                details.add(new Object[] {result.item1, result.item2});
                if (result.item1 == false) {
                    isUpgradeSuccess = false;
                }
            } catch (Exception e) {
                logger.error("CashFlowSum_upgrade_failed on " + e.getMessage(), e);
                isUpgradeSuccess = false;
            }
        }
        // The final status write runs in its own new transaction, separate from the per-book
        // calculations.
        try (TXHandle txh = TX.requiresNew()) {
            try {
                this.updateUpRecord(latestUpRecordId, startdate, isUpgradeSuccess, details);
            } catch (Exception ex) {
                txh.markRollback();
                throw ex;
            }
        }
    }

    /**
     * Sets status "1" on success or "2" on failure, and resets the lock flag to "0" so the next
     * click can claim the record through dbLock. It then replaces the detail rows of every
     * reported book. The delete filters only on account book id, so rows for these books are
     * removed whatever record they belong to.
     */
    private void updateUpRecord(Long latestUpRecordId, Date startdate, Boolean isUpgradeSuccess, List<Object[]> details) {
        String sql = "update t_gl_cashflowsum_uprd set fstartdate=?,fexecutionstatus=?,fislock=?  WHERE fid=?;";
        DB.execute(DBRoute.of("gl"), sql, new Object[] { startdate, isUpgradeSuccess ? "1" : "2", "0", latestUpRecordId });
        if (details.size() > 0) {
            long[] pkIds = DB.genLongIds("t_gl_cashflowsum_uprde", details.size());
            List<Object[]> insertParams = new ArrayList<>(details.size());
            List<Long> delAcctBookIds = new ArrayList<>(details.size());
            int pkIdx = 0;
            for (Object[] detail : details) {
                Boolean isSucc = (Boolean) detail[0];
                String infoStr = detail[1].toString();
                // The string is built by UpCFSumThread as accountbook-org-booktype-startperiod,
                // and the index order here must match it.
                String[] infos = infoStr.split("-");
                long accountbookid = Long.parseLong(infos[0]);
                long orgid = Long.parseLong(infos[1]);
                long booktypeid = Long.parseLong(infos[2]);
                long startperiodid = Long.parseLong(infos[3]);
                delAcctBookIds.add(accountbookid);
                Object[] insertParam = new Object[] {latestUpRecordId, pkIds[pkIdx], orgid, booktypeid,
                        accountbookid, startperiodid, isSucc ? "1" : "2"};
                insertParams.add(insertParam);
                pkIdx++;
            }
            // Batches of 1000 keep each IN list to at most 1000 placeholders.
            List<List<Long>> batchList = Lists.partition(delAcctBookIds, 1000);
            for (List<Long> part : batchList) {
                String delSql = getDelSql(part.size());
                DB.execute(DBRoute.of("gl"), delSql, part.toArray());
            }
            sql = "insert into t_gl_cashflowsum_uprde(fid,fentryid,forgid,fbooktypeid,faccountbookid,fstartperiodid,fexecresult) values(?,?,?,?,?,?,?);";
            DB.executeBatch(DBRoute.of("gl"), sql, insertParams);
        }
    }

    /**
     * Creates the record with status "0", already locked and marked as latest, and returns its id
     * for the background job.
     */
    private Long saveUpRecord(Date startdate) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("gl_cashflowsum_uprd");
        long pkId = DB.genLongId("t_gl_cashflowsum_uprd");
        record.set("id", pkId);
        record.set("billno", DB.genGlobalLongId());
        record.set("startdate", startdate);
        record.set("executionstatus", "0");
        record.set("islock", "1");
        record.set("islatest", "1");
        record.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{record});
        return pkId;
    }

    /**
     * A missing entry and a zero period both mean the book has no earlier success.
     */
    private boolean isSuccUp(Long succPeriodId) {
        if (succPeriodId == null || succPeriodId == 0) {
            return false;
        }
        return true;
    }

    private Long queryLatestUpRecord() {
        QFilter isLatestF = new QFilter("islatest", "=", "1");
        DynamicObject upRecord = QueryServiceHelper.queryOne("gl_cashflowsum_uprd", "id", new QFilter[]{isLatestF});
        if (upRecord != null) {
            return upRecord.getLong("id");
        }
        return 0l;
    }

    /**
     * Reads only detail rows with result "1". If a book appears twice, the later row replaces the
     * earlier one in the map.
     */
    private Map<Long, Long> querySuccUpInfo(Long recordId) {
        Map<Long, Long> succInfos = new HashMap<>(16);
        if (recordId == null || recordId == 0) {
            return succInfos;
        }
        QFilter idF = new QFilter("id", "=", recordId);
        QFilter succF = new QFilter("entryentity.execresult", "=", "1");
        DynamicObjectCollection upRecords = QueryServiceHelper.query("gl_cashflowsum_uprd",
                "entryentity.accountbook,entryentity.startperiod", new QFilter[]{idF, succF});
        if (CollectionUtils.isNotEmpty(upRecords)) {
            for (DynamicObject r : upRecords) {
                succInfos.put(r.getLong("entryentity.accountbook"), r.getLong("entryentity.startperiod"));
            }
        }
        return succInfos;
    }

    /**
     * If several periods of one type contain the date, the last one returned wins.
     */
    private Map<Long, Long> queryStartPeriods(Date startdate) {
        Map<Long, Long> startPeriods = new HashMap<>(16);
        QFilter date1 = new QFilter("begindate", "<=", startdate);
        QFilter date2 = new QFilter("enddate", ">=", startdate);
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id,periodtype",
                new QFilter[]{date1, date2});
        for (DynamicObject p : periods) {
            startPeriods.put(p.getLong("periodtype"), p.getLong("id"));
        }
        return startPeriods;
    }

    /**
     * Always emits at least one placeholder. For example, size 3 gives "in (?,?,?)".
     */
    private String getDelSql(int size) {
        StringBuilder sb = new StringBuilder();
        sb.append("delete from t_gl_cashflowsum_uprde where faccountbookid in (?");
        for (int i = 1; i < size; i++) {
            sb.append(",?");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Acts as a compare-and-set that succeeds only while the flag is "0". A count of 0 means the
     * record is already held or no longer exists.
     */
    private boolean dbLock(Long latestUpRecordId) {
        String sql = "update t_gl_cashflowsum_uprd set fislock=? WHERE fid=? and fislock=?;";
        int count = DB.update(DBRoute.of("gl"), sql, new Object[]{"1", latestUpRecordId, "0"});
        if (count > 0) {
            return true;
        }
        return false;
    }
}
