// Stand-in for the platform type kd.bos.servicehelper.log.LogServiceHelper: not the real platform, only what the general ledger calls.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Operation logs go to the console and are kept in memory for a run to read. */
public class LogServiceHelper {
    private static final Log LOG = LogFactory.getLog("AppLog");
    private static final List<AppLogInfo> LOGS = Collections.synchronizedList(new ArrayList<>());

    public static void addLog(AppLogInfo info) {
        if (info != null) {
            LOGS.add(info);
            LOG.info(info.toString());
        }
    }

    public static void addBatchLog(List<? extends AppLogInfo> infos) {
        if (infos != null) {
            for (AppLogInfo info : infos) {
                addLog(info);
            }
        }
    }

    public static List<AppLogInfo> getLogs() {
        synchronized (LOGS) {
            return new ArrayList<>(LOGS);
        }
    }
}
