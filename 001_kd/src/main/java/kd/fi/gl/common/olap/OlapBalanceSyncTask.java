/*
 * Runs as a scheduled task that starts a balance sync with the sync context marked as driven by
 * time rather than by an event.
 */
package kd.fi.gl.common.olap;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.olap.OlapSyncContext;
import kd.fi.gl.interfaces.service.olap.IOlapBalSyncService;

/**
 * 定时同步余额，同步上下文中标记为按时间同步
 */
public class OlapBalanceSyncTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(OlapBalanceSyncTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        final IOlapBalSyncService syncService = GLServiceFactory.getService(IOlapBalSyncService.class);

        logger.info("begin sync by time.");
        // The try-with-resources closes the context whether sync returns or throws; if it throws,
        // the end log line is not written and the exception leaves the task.
        try (final OlapSyncContext syncContext = OlapSyncContext.getOrCreate()) {
            syncContext.setSyncByTime(true);
            syncService.sync();
        }
        logger.info("end sync by time.");
    }
}
