// Stand-in for the platform type kd.fi.bd.logger.ExtLogFactory: not the real platform, only what the general ledger calls.
package kd.fi.bd.logger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExtLogFactory {
    public static Log getLog(Class<?> clazz) {
        return LogFactory.getLog(clazz);
    }

    public static Log getLog(Class<?> clazz, String prefix) {
        return LogFactory.getLog(clazz.getName() + (prefix == null ? "" : " " + prefix));
    }
}
