// Stand-in for the platform type kd.bos.ext.fi.util.FIDataCheckUtil: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Data-check tasks: a stop flag a run may raise, and results kept in memory and logged. */
public class FIDataCheckUtil {
    private static final Log LOG = LogFactory.getLog(FIDataCheckUtil.class);
    private static volatile boolean stop;
    private static final List<String[]> RESULTS = Collections.synchronizedList(new ArrayList<>());

    public static boolean isStop() {
        return stop;
    }

    public static void setStop(boolean value) {
        stop = value;
    }

    public static void saveResult(String checkNumber, String appId, boolean success, String info, String taskClass) {
        RESULTS.add(new String[] {checkNumber, appId, String.valueOf(success), info, taskClass});
        LOG.info("data check {} ({}) success={}: {}", checkNumber, taskClass, success, info);
    }

    public static List<String[]> getResults() {
        synchronized (RESULTS) {
            return new ArrayList<>(RESULTS);
        }
    }
}
