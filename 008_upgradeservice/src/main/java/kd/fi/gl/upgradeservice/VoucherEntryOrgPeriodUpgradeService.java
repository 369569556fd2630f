/*
 * Runs a one-off upgrade over voucher entry rows in the fi database whose forgid is 0, and reports
 * the outcome as an UpgradeResult. It first requires the IDX_GL_VOUCHERENTRY index, then probes
 * for one such row, and only if one exists starts a VoucherEntryInitProducer and a Consumer on
 * pooled threads that share a bounded task queue and one abort flag. The calling thread waits on
 * the consumer's finish latch, then builds the result from the abort flag and the consumer's
 * handled-item count.
 */
package kd.fi.gl.upgradeservice;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;
import kd.fi.gl.util.VoucherEntryInitProducer;
import kd.fi.gl.util.threads.Consumer;

public class VoucherEntryOrgPeriodUpgradeService implements IUpgradeService {

    private static final Log LOG = LogFactory.getLog(VoucherEntryOrgPeriodUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        // Locking on the class object lets only one call in this JVM run the check and the
        // pipeline at a time, so two concurrent calls cannot start two pipelines over the same
        // rows.
        synchronized (VoucherEntryOrgPeriodUpgradeService.class) {

            UpgradeResult result = new UpgradeResult();
            // A missing index returns a failed result at once, before any query runs or any thread
            // starts.
            if (!DB.exitsIndex(DBRoute.of("fi"), "t_gl_voucherentry", "IDX_GL_VOUCHERENTRY")) {
                LOG.error("missing voucherentry index:IDX_GL_VOUCHERENTRY");
                result.setSuccess(false);
                result.setLog(
                    ResManager.loadKDString("会计分录表索引“IDX_GL_VOUCHERENTRY”丢失，导致核算组织和会计期间字段升级失败。",
                        "VoucherEntryOrgPeriodUpgradeService_3", "fi-gl-upgradeservice", new Object[0]));
                return result;
            }

            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select TOP 1 fid from t_gl_voucherentry where forgid = 0");
            // any entry still lacking an org means the upgrade is needed
            boolean isNeedUpgrade = DB.query(DBRoute.of("fi"), sqlBuilder, resultSet -> resultSet.next());

            if (isNeedUpgrade) {
                try {
                    int threadParallelism = 8;
                    // Capacity is 8 * 2 * 4 = 64 tasks, which caps how many tasks can be queued at
                    // once; the true argument makes the queue fair, so blocked threads get access
                    // in FIFO order.
                    BlockingQueue<Callable> taskQueue =
                        new ArrayBlockingQueue<>(threadParallelism * 2 * 4, true);
                    // The same AtomicBoolean instance goes to both producer and consumer, so the
                    // two share one abort state.
                    AtomicBoolean isAbort = new AtomicBoolean(false);

                    String taskIdentifier =
                        "upgradeUpgradeVoucherEntryOrgAndPeriod " + RequestContext.getOrCreate().getRequestId();
                    VoucherEntryInitProducer producer =
                        new VoucherEntryInitProducer(taskQueue, taskIdentifier, isAbort);
                    Consumer consumer = new Consumer(taskQueue, taskIdentifier, threadParallelism, producer, isAbort);
                    // The consumer's constructor needs the producer, so the producer is built
                    // first and given its consumer afterwards, before either thread is started.
                    producer.setConsumer(consumer);

                    ThreadPools.executeOnceIncludeRequestContext("fi-gl-updateEntryRedundant-producer", producer,
                        OperationContext.get());
                    ThreadPools.executeOnceIncludeRequestContext("fi-gl-updateEntryRedundant-consumer", consumer,
                        OperationContext.get());
                    try {
                        // Blocks with no timeout until the latch reaches zero, so the method does
                        // not return while the pipeline is still running.
                        consumer.getFinishLatch().await();
                        LOG.info(taskIdentifier + " upgrade success");
                    } catch (InterruptedException e) {
                        LOG.error(taskIdentifier + " failed to upgrade on " + e.getMessage(), e);
                        // The wrapping KDBizException is caught by the outer catch below, which
                        // records it on the result and rethrows it.
                        throw new KDBizException(e.getMessage());
                    }
                    // An aborted run yields a failed result without throwing.
                    if (consumer.getIsAbort().get()) {
                            LOG.error("upgrade failed on abort.");
                            result.setSuccess(false);
                            result.setLog(ResManager.loadKDString("凭证分录升级“组织”和“期间”字段均失败。",
                                "VoucherEntryOrgPeriodUpgradeService_5", "fi-gl-upgradeservice", new Object[0]));
                    } else {
                        result.setSuccess(true);
                        result.setLog(
                            String.format(ResManager.loadKDString("凭证分录升级中“组织”和“期间”字段更新成功。（更新分录数：%s）",
                                "VoucherEntryOrgPeriodUpgradeService_4", "fi-gl-upgradeservice", new Object[0]),
                                consumer.getTotalHandleItemCnt()));
                    }
                } catch (Throwable e) {
                    // Any throwable, including the wrapped interrupt, is logged and recorded on
                    // the result, but because it is rethrown the result object is not returned on
                    // this path.
                    result.setSuccess(false);
                    result.setErrorInfo(e.getMessage());
                    result.setLog(
                        ResManager.loadKDString("凭证分录升级组织和期间字段失败%s", "VoucherEntryOrgPeriodUpgradeService_1",
                            "fi-gl-upgradeservice", new Object[] {e.getMessage()}));
                    LOG.error("VoucherEntryOrgPeriodUpgradeService upgrade failed:" + e.getMessage(), e);
                    throw e;
                }
            } else {
                LOG.info("VoucherEntryOrgPeriodUpgradeService upgrade no need.");
                result.setSuccess(true);
                result.setLog(ResManager.loadKDString("凭证分录升级“组织”和“期间”字段成功。",
                    "VoucherEntryOrgPeriodUpgradeService_2", "fi-gl-upgradeservice", new Object[0]));
            }
            return result;
        }
    }

}
