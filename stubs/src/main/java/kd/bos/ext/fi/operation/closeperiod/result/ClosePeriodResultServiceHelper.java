// Stand-in for the platform type kd.bos.ext.fi.operation.closeperiod.result.ClosePeriodResultServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.operation.closeperiod.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Close-check item results kept by key in memory. */
public class ClosePeriodResultServiceHelper {
    private static final Map<String, List<CloseCheckItemResult>> RESULTS = new ConcurrentHashMap<>();

    public static void recordItemResult(String key, List<CloseCheckItemResult> results) {
        RESULTS.computeIfAbsent(key, k -> java.util.Collections.synchronizedList(new ArrayList<>())).addAll(results);
    }

    public static List<CloseCheckItemResult> getResults(String key) {
        List<CloseCheckItemResult> l = RESULTS.get(key);
        if (l == null) {
            return new ArrayList<>();
        }
        synchronized (l) {
            return new ArrayList<>(l);
        }
    }

    public static void clearResults(String key) {
        RESULTS.remove(key);
    }
}
