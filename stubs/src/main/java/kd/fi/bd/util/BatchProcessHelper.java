// Stand-in for the platform type kd.fi.bd.util.BatchProcessHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.ext.fi.thread.TaskType;

public class BatchProcessHelper {
    public static final int BATCH_SIZE = 100;

    /** Runs the handler over the values in batches (one after another) and joins what it returns. */
    public static <T, R> List<R> batchHandle(TaskType taskType, List<T> values, Function<List<T>, List<R>> handler) {
        List<R> results = new ArrayList<>();
        for (int i = 0; i < values.size(); i += BATCH_SIZE) {
            List<R> part = handler.apply(new ArrayList<>(values.subList(i, Math.min(values.size(), i + BATCH_SIZE))));
            if (part != null) {
                results.addAll(part);
            }
        }
        return results;
    }
}
