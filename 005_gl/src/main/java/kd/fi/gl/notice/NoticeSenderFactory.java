package kd.fi.gl.notice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The notice sender registered for a notice entity: the accounting (gl_acnotice) and cash-flow
 * (gl_cfnotice) notices' senders. A sender is registered by its class name and created anew for
 * each send; an entity without a registered sender gets none, and its notices are not sent.
 */
public class NoticeSenderFactory {

    private static final Log LOG = LogFactory.getLog(NoticeSenderFactory.class);

    /**
     * Concurrent, because register may run while senders are looked up.
     */
    private static final Map<String, String> SENDERS = new ConcurrentHashMap<>(4);

    static {
        // Registered in the static initializer, so both senders are present before the first
        // lookup.
        register("gl_acnotice", ACNoticeSender.class.getName());
        register("gl_cfnotice", CFNoticeSender.class.getName());
    }

    private NoticeSenderFactory() {
    }

    /**
     * Registers the sender class (an INoticeSender with a public no-argument constructor) of the
     * notice entity; a later registration replaces an earlier one.
     */
    public static void register(String entityName, String senderClassName) {
        SENDERS.put(entityName, senderClassName);
    }

    /**
     * A new sender for the entity, or null when none is registered or it cannot be created.
     */
    public static INoticeSender getNoticeSender(String entityName) {
        String className = SENDERS.get(entityName);
        if (className == null) {
            return null;
        }
        try {
            // A new instance on every call, so senders keep no state between sends. A class that
            // is not an INoticeSender throws ClassCastException and, like any reflection failure,
            // is logged and yields null.
            return (INoticeSender) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            LOG.error("NoticeSenderFactory: cannot create " + className + " for " + entityName, e);
            return null;
        }
    }
}
