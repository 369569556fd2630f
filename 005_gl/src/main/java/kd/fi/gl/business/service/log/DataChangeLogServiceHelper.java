/*
 * Gives static entry points that send balance logs to BalChangeLogSaveService and cash-flow logs
 * to CFChangeLogSaveService, both obtained once from GLServiceFactory when the class loads. Each
 * call only enqueues and at most schedules a background drain, so a return does not mean the logs
 * are stored.
 */
package kd.fi.gl.business.service.log;

import java.util.List;

import kd.fi.gl.balcal.log.BalChangeLog;
import kd.fi.gl.balcal.log.CFChangeLog;
import kd.fi.gl.balcal.log.ChangeSourceLog;
import kd.fi.gl.business.service.GLServiceFactory;

public class DataChangeLogServiceHelper {
    private static final BalChangeLogSaveService service = GLServiceFactory.getService(BalChangeLogSaveService.class);
    private static final CFChangeLogSaveService cfService = GLServiceFactory.getService(CFChangeLogSaveService.class);

    public static void recordBalChangeLog(List<BalChangeLog> changeLogs) {
        service.recordChangeLog(changeLogs);
    }

    public static void recordBalSourceLog(List<ChangeSourceLog> changeSrcLogs) {
        service.recordSourceLog(changeSrcLogs);
    }

    public static void recordCFChangeLog(List<CFChangeLog> changeLogs) {
        cfService.recordChangeLog(changeLogs);
    }

    public static void recordCFSourceLog(List<ChangeSourceLog> changeSrcLogs) {
        cfService.recordSourceLog(changeSrcLogs);
    }

}
