/*
 * Batches voucher entries and gives the caller, for each entry, the common assist values stored on
 * it along with each value's number and name from the referenced basedata. addReplace queues a
 * task and flushes by itself once the queue reaches the batch size. A flush reads the assist
 * columns of all queued entries in one query, loads numbers and names with one cache load per
 * common assist, then calls the consumer once per queued task. The queue is the only state shared
 * between calls, so finish must be called after the last addReplace to process the tasks still
 * waiting.
 */
package kd.fi.gl.util.replace;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.Flushable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.voucher.VoucherHintBuilder;

public class CommonAssistValueReplacer<T> implements Flushable {

    /**
     * Queue size that triggers an automatic flush; it also caps how many entry ids go into one IN
     * clause of the voucher entry query.
     */
    private static final int batchCnt = 999;
    private static final Log extLogger = ExtLogFactory.getLog(CommonAssistValueReplacer.class, "[CommonAssistValueReplacer]");

    /**
     * Called once per queued task with that entry's filled properties, in the order of
     * commonAssists, plus the object passed to addReplace.
     */
    private final BiConsumer<List<CommonAssistProperties>, T> callBackConsumer;
    /**
     * Common assists configured for the account table; their order fixes both the order of values
     * per entry and the grouping used when filling names.
     */
    private final List<CommonAssist> commonAssists;
    private final List<ReplaceTask> pendingTaskList;

    public CommonAssistValueReplacer(long accountTableId, BiConsumer<List<CommonAssistProperties>, T> callBackConsumer) {
        this.callBackConsumer = callBackConsumer;
        ComAssistTable comAssistTable = ComAssistTable.get(accountTableId);
        commonAssists = comAssistTable.getCommonAssists();

        pendingTaskList = new ArrayList<>(10);
    }

    /**
     * Queuing the 999th task flushes at once, so the consumer may run inside this call.
     */
    public void addReplace(T replaceObject, long entryId, long voucherId) {
        pendingTaskList.add(new ReplaceTask(replaceObject, entryId, voucherId));
        checkSize();
    }

    private void checkSize() {
        if (pendingTaskList.size() >= batchCnt) {
            flush();
        }
    }

    @Override
    public void flush() {
        if (pendingTaskList.isEmpty()) {
            return;
        }
        long start = System.currentTimeMillis();
        _flush();
        extLogger.info("flush success, processCnt = {}, cost {} ms", pendingTaskList.size(), System.currentTimeMillis() - start);
        // Cleared only after _flush returns, so the logged count is the full batch size.
        pendingTaskList.clear();
    }

    private void _flush() {
        // With no common assists there are no columns to select, so the consumer is never called
        // for these tasks, yet flush still drops them.
        if (commonAssists.isEmpty()) {
            extLogger.warn("not comassist detected, skip flush");
            return;
        }

        // 凭证id
        Set<Long> voucherIds = pendingTaskList.stream().map(t->t.voucherId).collect(Collectors.toSet());
        // Keyed by entry id; ArrayListMultimap keeps insertion order, so each entry's values
        // follow the order of commonAssists.
        Multimap<Long, CommonAssistProperties> commonAssistValuesMultimap = ArrayListMultimap.create();
        String aliasJoin = commonAssists.stream().map(t -> CommonAssistUtil.getAlias(t.key)).collect(Collectors.joining(","));
        // Voucher ids feed the sharding hint, while distinct entry ids form the filter; two tasks
        // on entry 5 query that entry only once.
        SqlBuilder sqlBuilder = new SqlBuilder()
                .append("select fentryid,", new Object[0]).append(aliasJoin, new Object[0])
                .append(" from t_gl_voucherentry ", new Object[0])
                .appendIn("where fentryid", pendingTaskList.stream().map(t -> t.entryId).distinct().toArray());

        try (
                ShardingHintContext c = VoucherHintBuilder.buildPKHint(voucherIds);
                DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlBuilder)) {
            for (Row row : dataSet) {
                for (CommonAssist commonAssist : commonAssists) {
                    // Each row adds one property per common assist, holding the basedata id read
                    // from that assist's aliased column.
                    commonAssistValuesMultimap.put(row.getLong("fentryid"), new CommonAssistProperties(commonAssist, row.getLong(CommonAssistUtil.getAlias(commonAssist.key))));
                }
            }

        }
        int valuesIndex = 0;
        Collection<Collection<CommonAssistProperties>> comAssistValuesCol = commonAssistValuesMultimap.asMap().values();
        // Pass k collects the k-th value of every entry, which means all values of the k-th common
        // assist, sharing one valueSource; with three assists the loop runs for k = 1, 2 and 3.
        while (++valuesIndex <= commonAssists.size()) {
            // 批量查询每一个核算项值在资料中的具体id和值信息
            int finalValuesIndex = valuesIndex;
            List<CommonAssistProperties> commonAssistProperties = comAssistValuesCol.stream().flatMap(c -> {
                Iterator<CommonAssistProperties> iterator = c.iterator();
                CommonAssistProperties res = null;
                // Calling next finalValuesIndex times leaves res on the element at position
                // finalValuesIndex - 1 of the entry's list.
                for (int i = 0; i < finalValuesIndex; i++) {
                    res = iterator.next();
                }
                return Stream.of(res);
            }).collect(Collectors.toList());
            // Fills the objects held in the multimap in place, so the callbacks below see the
            // numbers and names.
            batchFillCommonAssistProperties(commonAssistProperties);
        }

        for (ReplaceTask replaceTask : pendingTaskList) {
            // An entry that the query did not return yields an empty list; the consumer receives a
            // new list, not the multimap's own view.
            List<CommonAssistProperties> commonAssistProperties = new ArrayList<>(commonAssistValuesMultimap.get(replaceTask.entryId));
            callBackConsumer.accept(commonAssistProperties, replaceTask.replaceObject);
        }
    }

    public void finish() {
        flush();
    }

    /**
     * All items must belong to the same common assist, because valueSource is read from the first
     * item only.
     */
    private void batchFillCommonAssistProperties(List<CommonAssistProperties> commonAssistProperties) {
        if (commonAssistProperties.isEmpty()) {
            return;
        }
        Set<Long> comAssistIds = BDUtil.extractToSet(commonAssistProperties, CommonAssistProperties::getId);
        String valueSource = commonAssistProperties.get(0).commonAssist.valueSource;
        BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(valueSource);
        String numberKey = entityType.getNumberProperty();
        String nameKey = entityType.getNameProperty();
        // Loads only the number and name properties of the entity named by valueSource, keyed by
        // primary key.
        Map<Object, DynamicObject> pkDynMap = BusinessDataServiceHelper.loadFromCache(valueSource, String.join(",", numberKey, nameKey),
                QFilterBuilder.create("id", "in", comAssistIds).toArray(new QFilter[0]));
        for (CommonAssistProperties commonAssistProperty : commonAssistProperties) {
            DynamicObject comAssistDyn = pkDynMap.get(commonAssistProperty.id);
            // Ids that have no record in the result keep a null number and name.
            if (comAssistDyn != null) {
                commonAssistProperty.number = comAssistDyn.getString(numberKey);
                commonAssistProperty.name = comAssistDyn.getString(nameKey);
            }
        }
    }

    private class ReplaceTask {
        private final T replaceObject;
        private final long entryId;
        private final long voucherId;

        public ReplaceTask(T replaceObject, long entryId, long voucherId) {
            this.replaceObject = replaceObject;
            this.entryId = entryId;
            this.voucherId = voucherId;
        }
    }

    /**
     * Value of one common assist on one entry; number and name stay null until
     * batchFillCommonAssistProperties fills them.
     */
    public static class CommonAssistProperties {

        private final CommonAssist commonAssist;
        private final long id;
        private String number;
        private String name;

        public CommonAssistProperties(CommonAssist commonAssist, long id) {
            this.commonAssist = commonAssist;
            this.id = id;
        }

        public long getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public CommonAssist getCommonAssist() {
            return commonAssist;
        }
    }
}
