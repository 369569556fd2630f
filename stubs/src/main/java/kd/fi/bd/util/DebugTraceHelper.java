// Stand-in for the platform type kd.fi.bd.util.DebugTraceHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DebugTraceHelper {
    private static final Log LOG = LogFactory.getLog(DebugTraceHelper.class);

    public static String toString(Object obj) {
        if (obj instanceof Object[]) {
            return Arrays.deepToString((Object[]) obj);
        }
        return String.valueOf(obj);
    }

    public static void forceLog(String msg) {
        LOG.info(msg);
    }

    public static void logInfo(String msg, Object... args) {
        if (DebugTrace.enable()) {
            LOG.info(msg, args);
        }
    }
}
