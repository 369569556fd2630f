package kd.fi.gl.accountref.handler;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Base of the balance transfer steps.
 */
public abstract class AbstractBalDataHandler implements IBalDataHandler {

    /**
     * Database route shared by every transfer step.
     */
    protected static final DBRoute gl = DBRoute.of("gl");

    protected static final int INIT_CAPACITY = 1024;

    private static final Log LOGGER = LogFactory.getLog(AbstractBalDataHandler.class);

    /**
     * Logs a problem of the transfer that does not stop it.
     */
    protected void logError(String msg) {
        // Only logs; the transfer carries on.
        LOGGER.error("科目版本化余额结转日志：" + msg);
    }
}
