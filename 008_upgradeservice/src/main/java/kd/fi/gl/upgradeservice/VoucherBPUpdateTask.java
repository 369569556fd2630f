/*
 * Runs one batch of voucher break point repairs on a worker thread. It first fetches the
 * referenced vouchers in a single query. It then keeps only the break points whose book type or
 * current voucher number differ from that voucher, and writes them in one batched update inside a
 * new transaction of its own. The consumer's abort flag, handled-row counter, consumed-task count
 * and finish latch are shared with the other tasks, and the producer's produced-task count is
 * read. A failure in one batch therefore makes batches that start later skip their work and lets
 * the waiting side be released.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.threads.Consumer;

/**
 * 一批凭证断点的修复：断点关联的凭证仍在时，把断点的账簿类型和当前凭证号同步为凭证上的值；
 * 凭证已不存在的断点保持不变（只计数）。每批在独立事务中执行，失败时置取消标志。
 */
class VoucherBPUpdateTask implements Callable<Object> {

    private final List<VoucherBPUpdateParam> params;
    private final Consumer consumer;
    private final VoucherBreakPointUpgradeProducer producer;
    private final String taskIdentifier;
    /**
     * Used only to label the log line of this batch.
     */
    private final int curTaskIndex;

    VoucherBPUpdateTask(List<VoucherBPUpdateParam> params, Consumer consumer, VoucherBreakPointUpgradeProducer producer,
                        String taskIdentifier, int curTaskIndex) {
        this.params = params;
        this.consumer = consumer;
        this.producer = producer;
        this.taskIdentifier = taskIdentifier;
        this.curTaskIndex = curTaskIndex;
    }

    @Override
    public Object call() {
        String logPrefix = "VoucherBPUpdateTask_" + taskIdentifier;
        long tick = System.currentTimeMillis();
        // A batch that starts after another batch has failed touches neither the database nor the
        // latch; the failing task already counted the latch down in its own finally block.
        if (consumer.getIsAbort().get()) {
            VoucherBreakPointUpgradeService.getLogger().info(logPrefix + " worker aborted.");
            return null;
        }
        // requiresNew gives each batch its own transaction, so rolling back this batch leaves
        // batches that other tasks have already committed in place.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                Map<Long, Object[]> vouchers = loadVouchers();
                List<Object[]> updates = new ArrayList<>(params.size());
                int missing = 0;
                for (VoucherBPUpdateParam param : params) {
                    Object[] voucher = vouchers.get(param.getVoucherId());
                    // A break point whose voucher id is null, or whose voucher no longer exists,
                    // is only counted as missing and is left unchanged.
                    if (voucher == null) {
                        missing++;
                        continue;
                    }
                    Long bookType = (Long) voucher[0];
                    String billNo = (String) voucher[1];
                    // Objects.equals treats two nulls as equal, so a break point that already
                    // matches its voucher causes no write. Example: a break point with book type 0
                    // and number 'old', against voucher 9/'V-1', yields the row {9, 'V-1',
                    // breakPointId}, in the same order as the SQL placeholders.
                    if (!Objects.equals(bookType, param.getBookTypeId()) || !Objects.equals(billNo, param.getCurVoucherNo())) {
                        updates.add(new Object[]{bookType, billNo, param.getBreakPointId()});
                    }
                }
                int updated = 0;
                if (!updates.isEmpty()) {
                    // executeBatch returns one affected-row count per parameter row; their sum is
                    // what this batch adds to the shared total.
                    for (int cnt : DB.executeBatch(DBRoute.of("fi"),
                            "update t_gl_voucherbreakpoint set fbooktypeid = ?, fcurvoucherno = ? where fid = ?", updates)) {
                        updated += cnt;
                    }
                }
                consumer.getTotalHandleItemCnt().getAndAdd(updated);
                VoucherBreakPointUpgradeService.getLogger().info(logPrefix + String.format(
                        " task index: %s, break points: %s, updated: %s, voucher missing: %s, cost: %s", curTaskIndex,
                        params.size(), updated, missing, System.currentTimeMillis() - tick));
            } catch (Exception e) {
                // On any exception the whole batch is rolled back and the shared abort flag is
                // set, so tasks that start later return at once.
                tx.markRollback();
                consumer.getIsAbort().getAndSet(true);
                VoucherBreakPointUpgradeService.getLogger().error(logPrefix + " failed on: " + e.getMessage(), e);
            }
        } finally {
            // The +1 counts this task itself. Example: with production finished at 2 tasks and 1
            // already consumed, only the task now finishing sees 1 + 1 == 2 and releases the
            // latch. After an abort, every task that reaches this point counts the latch down.
            boolean isFullSuccess = !consumer.getIsAbort().get() && producer.isAllTaskProduced().get()
                    && consumer.getConsumedTaskCnt().get() + 1 == producer.getProduceTaskCnt().get();
            if (consumer.getIsAbort().get() || isFullSuccess) {
                consumer.getFinishLatch().countDown();
            }
        }
        return null;
    }

    /**
     * Looks up the book type and bill number of every referenced voucher in one IN query, keyed by
     * voucher id; vouchers that are not found are simply absent from the map.
     */
    private Map<Long, Object[]> loadVouchers() {
        List<Long> voucherIds = params.stream().map(VoucherBPUpdateParam::getVoucherId).filter(Objects::nonNull)
                .collect(Collectors.toList());
        Map<Long, Object[]> res = new HashMap<>(voucherIds.size());
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher", "id,booktype,billno",
                new QFilter[]{new QFilter("id", "in", voucherIds)}, null)) {
            for (Row row : ds) {
                res.put(row.getLong("id"), new Object[]{row.getLong("booktype"), row.getString("billno")});
            }
        }
        return res;
    }
}
