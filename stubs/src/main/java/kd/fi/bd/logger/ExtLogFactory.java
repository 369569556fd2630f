// Stand-in for the platform type kd.fi.bd.logger.ExtLogFactory: not the real platform, only what the general ledger calls.
package kd.fi.bd.logger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExtLogFactory {
    public static Log getLog(Class<?> clazz) {
        return LogFactory.getLog(clazz);
    }

    /** A log that writes only while the switch answers true. */
    public static Log getLog(Class<?> clazz, String prefix, java.util.function.BooleanSupplier enabled) {
        return new Log(clazz.getName() + (prefix == null ? "" : " " + prefix)) {
            @Override
            public void info(String msg, Object... args) {
                if (enabled.getAsBoolean()) {
                    super.info(msg, args);
                }
            }

            @Override
            public void warn(String msg, Object... args) {
                if (enabled.getAsBoolean()) {
                    super.warn(msg, args);
                }
            }
        };
    }

    public static Log getLog(Class<?> clazz, String prefix) {
        return LogFactory.getLog(clazz.getName() + (prefix == null ? "" : " " + prefix));
    }
}
