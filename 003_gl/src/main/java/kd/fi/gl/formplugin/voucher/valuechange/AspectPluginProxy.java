/*
 * Dispatches voucher entry-row events (create, copy, init, update, delete) to a process-wide set
 * of listener classes. Classes are registered in a static list. Each class is instantiated on
 * first use through its no-arg constructor and then reused as one shared instance across threads,
 * so listeners should keep no per-call state. Create, copy, init and delete events go to every
 * registered listener in registration order. Update events go only to listeners whose isOnUpdate
 * accepts the changed property key, and that filtered list is cached per thread and key.
 */
package kd.fi.gl.formplugin.voucher.valuechange;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.fi.gl.formplugin.voucher.valuechange.events.CopyRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.CreateRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.DeleteRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.InitRowsEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.events.UpdateRowEventArgs;
import kd.fi.gl.formplugin.voucher.valuechange.impl.RatePrecisionRoundingHandler;
import kd.fi.gl.formplugin.voucher.valuechange.impl.VoucherBackCalculationHandler;
import kd.fi.gl.formplugin.voucher.valuechange.impl.VoucherBudgetHandler;

/**
 * 事务处理器代理
 */
public class AspectPluginProxy {

    /**
     * The copy-on-write list lets the fire methods iterate while register adds classes. List order
     * is dispatch order, so the budget handler runs before rounding and back-calculation.
     */
    private static final CopyOnWriteArrayList<Class<? extends IRowValueChangedListener>> ALL_LISTENERS = new CopyOnWriteArrayList<>();
    private static final Map<Class<? extends IRowValueChangedListener>, IRowValueChangedListener> INSTANCE_MAP = new ConcurrentHashMap<>(16);

    static {
        register(VoucherBudgetHandler.class);
        register(RatePrecisionRoundingHandler.class);
        register(VoucherBackCalculationHandler.class);
    }

    public static void register(Class<? extends IRowValueChangedListener> clazz) {
        ALL_LISTENERS.add(clazz);
    }

    private static IRowValueChangedListener getInstance(Class<? extends IRowValueChangedListener> clazz) {
        // computeIfAbsent creates at most one instance per class. A class without an accessible
        // no-arg constructor fails here with a RuntimeException that wraps the reflection error.
        return INSTANCE_MAP.computeIfAbsent(clazz, k -> {
            try {
                return k.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
    }

    public void fireOnCopyRow(CopyRowEventArgs args) {
        for (Class<? extends IRowValueChangedListener> clazz : ALL_LISTENERS) {
            getInstance(clazz).onCopy(args);
        }
    }

    public void fireOnCreate(CreateRowEventArgs args) {
        for (Class<? extends IRowValueChangedListener> clazz : ALL_LISTENERS) {
            getInstance(clazz).onCreate(args);
        }
    }

    public void fireOnInit(InitRowsEventArgs args) {
        for (Class<? extends IRowValueChangedListener> clazz : ALL_LISTENERS) {
            getInstance(clazz).onInit(args);
        }
    }

    private List<IRowValueChangedListener> getUpdateListeners(String propKey) {
        // The cache key includes propKey, so "localrate" and any other field get separate lists.
        // While an entry stays cached, a listener registered later is not included for that key.
        return ThreadCache.get("AspectPluginProxy#getUpdateListeners_" + propKey,
                () -> ALL_LISTENERS.stream().map(AspectPluginProxy::getInstance)
                        .filter(x -> x.isOnUpdate(propKey))
                .collect(Collectors.toList()));
    }

    public void fireOnUpdate(UpdateRowEventArgs args) {
        // Every matching listener runs even after one sets cancel on args; the flag is only
        // recorded on the args object.
        for (IRowValueChangedListener listener : getUpdateListeners(args.getPropKey())) {
            listener.onUpdate(args);
        }
    }

    public void fireOnDelete(DeleteRowEventArgs args) {
        for (Class<? extends IRowValueChangedListener> clazz : ALL_LISTENERS) {
            getInstance(clazz).onDelete(args);
        }
    }
}
