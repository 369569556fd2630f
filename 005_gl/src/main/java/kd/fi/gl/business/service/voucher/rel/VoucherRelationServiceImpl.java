/*
 * Finds documents linked to vouchers in two ways: DAP bill-to-voucher relations and BOTP
 * source/target tracking. Id collections are cut into chunks of at most getInThreshold ids, each
 * chunk becomes a Callable task, and TaskExecutor runs them inline or on a thread pool. Every task
 * result reaches the consumer on the calling thread and is merged into one map keyed by bill
 * entity, so that map is never written concurrently. Checked failures are rethrown wrapped in
 * RuntimeException.
 */
package kd.fi.gl.business.service.voucher.rel;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.ext.fi.ai.v2.fah.dto.BillToVchRelationDto;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.dap.IDAPService;
import kd.fi.gl.interfaces.service.voucher.rel.IVoucherRelationService;
import kd.fi.gl.util.iter.SplitIterator;

/**
 * <p> 凭证关联查询服务 </p>
 */
public class VoucherRelationServiceImpl implements IVoucherRelationService {

    /**
     * Chunk size for id lists: the HugeInConfig IN threshold capped at 1000, e.g. a threshold of
     * 5000 gives 1000 and 300 gives 300.
     */
    private static int getInThreshold() {
        return Math.min(1000, HugeInConfig.inThreshold());
    }

    private IDAPService getDAPService() {
        return GLServiceFactory.getService(IDAPService.class);
    }

    @Override
    public Map<String, Set<Long>> findDAPRelatedBills(Long voucherId) {
        // Null, zero or negative ids return an empty map without calling the DAP service.
        if (voucherId == null || voucherId <= 0) {
            return new LinkedHashMap<>(1);
        }
        BillToVchRelationDto voucherRelations = getDAPService()
                .getBillToVchRelationDtoByVchIDSet(Sets.newHashSet(voucherId));
        Map<String, Set<Long>> relatedBills = new LinkedHashMap<>(8);
        // Groups bill ids by bill type, e.g. two type-A relations with bill ids 1 and 2 give
        // {A=[1, 2]}; repeated bill ids collapse in the set.
        for (BillToVchRelationDto.BillToVoucherRelation relation : voucherRelations) {
            relatedBills.computeIfAbsent(relation.getBillType(), k -> new HashSet<>(16))
                    .add(relation.getBillId());
        }
        return relatedBills;
    }

    @Override
    public Map<String, Map<Long, Set<Long>>> findDAPRelatedVouchers(Collection<Long> billIds) {
        if (CollectionUtils.isEmpty(billIds)) {
            return new HashMap<>(1);
        }
        List<DAPTrackerTask> tasks = new ArrayList<>(10);
        // With a chunk size of 1000, 2500 ids give chunks of 1000, 1000 and 500, so three tasks,
        // which is above TaskExecutor's inline limit.
        SplitIterator<Long> splitIterator = new SplitIterator<>(billIds.iterator(), getInThreshold());
        while (splitIterator.hasNext()) {
            tasks.add(new DAPTrackerTask(splitIterator.next()));
        }
        try {
            Map<String, Map<Long, Set<Long>>> result = new HashMap<>(4);
            TaskExecutor.execute(
                    tasks,
                    relatedVouchers ->
                            relatedVouchers.forEach((entity, billId2Vouchers) ->
                                    result.merge(entity, billId2Vouchers, (o, n) -> {
                                        o.putAll(n);
                                        return o;
                                    }))
            );
            return result;
        } catch (Exception e) {
            // Covers exceptions thrown by tasks and, in the parallel path, the exceptions raised
            // by Future.get.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, Set<Long>> findBOTPSourceBills(Map<String, Set<Long>> bills) {
        return findBOTPRelatedBills(TrackerDirection.SOURCE, bills);
    }

    @Override
    public Map<String, Set<Long>> findBOTPTargetBills(Map<String, Set<Long>> bills) {
        return findBOTPRelatedBills(TrackerDirection.TARGET, bills);
    }

    protected Map<String, Set<Long>> findBOTPRelatedBills(TrackerDirection direction, Map<String, Set<Long>> bills) {
        // A null direction or no bills returns an empty map before any task is built.
        if (direction == null || bills == null || bills.isEmpty()) {
            return new LinkedHashMap<>(1);
        }
        List<BFTrackerTask> tasks = new ArrayList<>(bills.size());
        for (Map.Entry<String, Set<Long>> entry : bills.entrySet()) {
            // Entities with a null or empty id set contribute no task.
            if (CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            // Each entity is chunked on its own, so a task never mixes entities; e.g. entity A
            // with 1500 ids and B with 10 give three tasks at a chunk size of 1000.
            SplitIterator<Long> splitIterator = new SplitIterator<>(entry.getValue().iterator(), getInThreshold());
            while (splitIterator.hasNext()) {
                tasks.add(
                        new BFTrackerTask(entry.getKey(), splitIterator.next(), direction)
                );
            }
        }
        try {
            Map<String, Set<Long>> result = new LinkedHashMap<>(bills.size());
            TaskExecutor.execute(
                    tasks,
                    relatedBills ->
                            relatedBills.forEach((entity, billIds) ->
                                    result.merge(entity, billIds, (o, n) -> {
                                        o.addAll(n);
                                        return o;
                                    }))
            );
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    final static class BFTrackerTask implements Callable<Map<String, HashSet<Long>>> {

        private final String entity;
        private final Collection<Long> billIds;
        private final TrackerDirection direction;

        BFTrackerTask(String entity, Collection<Long> billIds, TrackerDirection direction) {
            this.entity = entity;
            this.billIds = billIds;
            this.direction = direction;
        }

        @Override
        public Map<String, HashSet<Long>> call() {
            // An empty entity, no ids or no direction give an empty map without calling
            // BFTrackerServiceHelper.
            if (StringUtils.isEmpty(entity)
                    || CollectionUtils.isEmpty(billIds)
                    || direction == null) {
                return new LinkedHashMap<>(1);
            }
            if (TrackerDirection.SOURCE == direction) {
                // The helper takes an array, so the chunk is copied to a Long[] on each call.
                return BFTrackerServiceHelper.findSourceBills(entity, billIds.toArray(new Long[0]));
            }
            if (TrackerDirection.TARGET == direction) {
                return BFTrackerServiceHelper.findTargetBills(entity, billIds.toArray(new Long[0]));
            }
            return new LinkedHashMap<>(1);
        }
    }

    final static class DAPTrackerTask implements Callable<Map<String, Map<Long, Set<Long>>>> {

        private final Collection<Long> billIds;

        DAPTrackerTask(Collection<Long> billIds) {
            this.billIds = billIds;
        }

        private IDAPService getDAPService() {
            return GLServiceFactory.getService(IDAPService.class);
        }

        @Override
        public Map<String, Map<Long, Set<Long>>> call() {
            if (CollectionUtils.isEmpty(billIds)) {
                return new HashMap<>(1);
            }
            BillToVchRelationDto voucherRelations = getDAPService()
                    .getBillToVchReDtoByBillTypeAndIds(null, new HashSet<>(billIds));
            // 按单据实体、单据 ID 进行分组
            Map<String, Map<Long, Set<Long>>> result = new HashMap<>(8);
            // Nests voucher ids under bill type, then bill id, e.g. relations (A,1,10), (A,1,11)
            // and (B,2,10) give {A={1=[10, 11]}, B={2=[10]}}.
            for (BillToVchRelationDto.BillToVoucherRelation relation : voucherRelations) {
                result.computeIfAbsent(relation.getBillType(), k -> new HashMap<>(16))
                        .computeIfAbsent(relation.getBillId(), k -> new HashSet<>(16))
                        .add(relation.getVoucherId());
            }
            return result;
        }
    }

    /**
     * <p> 任务数不超过阈值时在当前线程执行，否则提交线程池并行执行 </p>
     */
    static class TaskExecutor {

        /**
         * With this limit, one or two tasks stay in the calling thread and three or more go to the
         * pool.
         */
        private final static int threadThreshold = 2;

        static <V> void execute(List<? extends Callable<V>> tasks, Consumer<V> consumer) throws Exception {
            if (tasks.isEmpty()) {
                return;
            }
            if (tasks.size() <= threadThreshold) {
                for (Callable<V> task : tasks) {
                    // Inline, an exception from one task stops the remaining ones from running.
                    consumer.accept(task.call());
                }
            } else {
                // All tasks are submitted before any result is awaited, so they can run
                // concurrently under the GL_VOUCHER_RELATION_QUERY task type.
                List<Future<V>> futures = tasks.stream()
                        .map(task -> ThreadService.submit(task, TaskType.GL_VOUCHER_RELATION_QUERY))
                        .collect(Collectors.toList());
                for (Future<V> future : futures) {
                    // Results are consumed in submission order on this thread, with get blocking
                    // per task; the first failure propagates and later futures are not awaited.
                    consumer.accept(future.get());
                }
            }
        }
    }
}
