// Stand-in for the platform type kd.fi.bd.util.BatchProcessUtil: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Runs a query or a job over a big id list in batches and joins the results. */
public class BatchProcessUtil {
    public static final int DEFAULT_BATCH_SIZE = 1000;

    private static <T> List<List<T>> split(Collection<T> values, int batchSize) {
        List<List<T>> batches = new ArrayList<>();
        List<T> all = values == null ? new ArrayList<>() : new ArrayList<>(values);
        int size = Math.max(batchSize, 1);
        for (int i = 0; i < all.size(); i += size) {
            batches.add(new ArrayList<>(all.subList(i, Math.min(all.size(), i + size))));
        }
        return batches;
    }

    public static <T, R> List<R> batchProcess(Collection<T> values, Function<List<T>, R> job) {
        List<R> results = new ArrayList<>();
        for (List<T> batch : split(values, DEFAULT_BATCH_SIZE)) {
            results.add(job.apply(batch));
        }
        return results;
    }

    public static <T> DataSet batchQueryDataSet(Collection<T> values, Function<List<T>, DataSet> query) {
        return batchQueryDataSet(DEFAULT_BATCH_SIZE, values, query);
    }

    public static <T> DataSet batchQueryDataSet(int batchSize, Collection<T> values, Function<List<T>, DataSet> query) {
        List<List<T>> batches = split(values, batchSize);
        if (batches.isEmpty()) {
            batches.add(new ArrayList<>());
        }
        DataSet result = null;
        for (List<T> batch : batches) {
            DataSet ds = query.apply(batch);
            if (ds != null) {
                result = result == null ? ds : result.union(ds);
            }
        }
        return result;
    }

    public static <T> DynamicObjectCollection batchQueryDynColl(Collection<T> values, Function<List<T>, DynamicObjectCollection> query) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (List<T> batch : split(values, DEFAULT_BATCH_SIZE)) {
            DynamicObjectCollection part = query.apply(batch);
            if (part != null) {
                result.addAll(part);
            }
        }
        return result;
    }
}
