// Stand-in for the platform type kd.fi.bd.util.PerformanceMonitor: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PerformanceMonitor {
    private static final Log LOG = LogFactory.getLog(PerformanceMonitor.class);

    /** Runs the action; when it takes longer than the seconds given, logs the time with the context. */
    public static <T> T watch(Supplier<T> action, int thresholdSeconds, Object context) {
        long start = System.currentTimeMillis();
        try {
            return action.get();
        } finally {
            long cost = System.currentTimeMillis() - start;
            if (cost > thresholdSeconds * 1000L) {
                LOG.info("slow operation: {}ms, {}", cost, context);
            }
        }
    }
}
