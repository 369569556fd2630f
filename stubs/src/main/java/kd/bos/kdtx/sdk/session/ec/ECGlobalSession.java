// Stand-in for the platform type kd.bos.kdtx.sdk.session.ec.ECGlobalSession: not the real platform, only what the general ledger calls.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.kdtx.sdk.exception.BeginDtxException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * An eventually consistent distributed transaction on the current thread: begin, describe the
 * business data, register steps. The registered business ids count as unfinished until the
 * enclosing database transaction ends (at once when there is none); the session ends with that
 * transaction, or at the next begin when there is none.
 */
public class ECGlobalSession {
    /** One registered step. */
    public static final class Step {
        public final String cloudId;
        public final String appId;
        public final String serviceName;
        public final Object param;

        Step(String cloudId, String appId, String serviceName, Object param) {
            this.cloudId = cloudId;
            this.appId = appId;
            this.serviceName = serviceName;
            this.param = param;
        }
    }

    private static final class Session {
        final String name;
        final DBRoute route;
        boolean async;
        String businessType;
        List<String> businessInfo = new ArrayList<>();
        final List<Step> steps = new ArrayList<>();
        boolean inTx;

        Session(String name, DBRoute route) {
            this.name = name;
            this.route = route;
        }
    }

    private static final Log LOG = LogFactory.getLog(ECGlobalSession.class);
    private static final ThreadLocal<Session> CURRENT = new ThreadLocal<>();
    private static final Map<String, Set<String>> UNFINISHED = new ConcurrentHashMap<>();
    private static final List<Step> REGISTERED = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static void begin(String name, DBRoute route, boolean strict) {
        Session open = CURRENT.get();
        if (open != null && open.inTx && TX.inTX()) {
            throw new BeginDtxException(DtxErrorCodeConstants.NEST_DTX_ERROR.toErrorCode());
        }
        Session s = new Session(name, route);
        s.inTx = TX.inTX();
        CURRENT.set(s);
        if (s.inTx) {
            TX.addCommitListener(rollbacked -> {
                if (CURRENT.get() == s) {
                    CURRENT.remove();
                }
            });
        }
    }

    private static Session session() {
        Session s = CURRENT.get();
        if (s == null) {
            throw new IllegalStateException("no distributed transaction begun on this thread");
        }
        return s;
    }

    public static void setAsync(boolean async) {
        session().async = async;
    }

    public static void setBusinessType(String type) {
        session().businessType = type;
    }

    public static void setBusinessInfo(List<String> businessIds) {
        session().businessInfo = new ArrayList<>(businessIds);
    }

    public static void register(String cloudId, String appId, String serviceName, Object param) {
        register(cloudId, appId, serviceName, param, (Object) null, null);
    }

    /**
     * Registers a step: once the enclosing database transaction commits (at once when there is none), the app's
     * service of that name runs with the step's parameter, as the platform runs an eventually consistent step;
     * a service this code does not hold (another app's) is only logged.
     */
    public static void register(String cloudId, String appId, String serviceName, Object param, Object extra, String tag) {
        Session s = session();
        Step step = new Step(cloudId, appId, serviceName, param);
        s.steps.add(step);
        REGISTERED.add(step);
        String type = s.businessType == null ? "" : s.businessType;
        Set<String> open = UNFINISHED.computeIfAbsent(type, k -> ConcurrentHashMap.newKeySet());
        List<String> ids = s.businessInfo;
        open.addAll(ids);
        TX.addCommitListener(rollbacked -> {
            open.removeAll(ids);
            if (!rollbacked) {
                run(step, extra);
            }
        });
    }

    public static void register(String cloudId, String appId, String serviceName, Object param, String extra) {
        register(cloudId, appId, serviceName, param, (Object) extra, null);
    }

    private static void run(Step step, Object extra) {
        Object service;
        try {
            service = kd.bos.servicehelper.DispatchServiceHelper.findService(step.cloudId, step.appId, step.serviceName);
        } catch (RuntimeException e) {
            LOG.info("distributed transaction step " + step.serviceName + " of app " + step.appId + " is not here: " + e.getMessage());
            return;
        }
        try {
            ((EventualConsistencyService) service).execute(step.param, extra);
        } catch (Exception e) {
            LOG.error("distributed transaction step " + step.serviceName + " failed: " + e.getMessage());
        }
    }

    /** Stand-in helper: the steps registered so far in this JVM. */
    public static List<Step> getRegisteredSteps() {
        return REGISTERED;
    }

    /** Stand-in helper for TxCheckUtil: the ids of a business type whose transaction has not ended. */
    public static Set<String> unfinished(String businessType) {
        return UNFINISHED.getOrDefault(businessType, java.util.Collections.emptySet());
    }
}
