package kd.fi.gl.util;

import kd.fi.gl.cashflow.fill.CfItemFilledContext;
import kd.fi.gl.enums.CfItemFillingType;

/**
 * The cash-flow designation under way in the current thread: whether a user designates by hand,
 * how items are filled, and the filling context. A worker thread takes the caller's with copy.
 */
public class DesignateContext {

    /**
     * Each thread gets its own empty context on first use, so getOrCreate never answers null.
     */
    private static final ThreadLocal<DesignateContext> CURRENT = ThreadLocal.withInitial(DesignateContext::new);

    private boolean manual;

    private CfItemFillingType fillingType;

    private CfItemFilledContext filledContext;

    public static DesignateContext getOrCreate() {
        // The thread's own object, so setters change the designation under way in this thread.
        return CURRENT.get();
    }

    /**
     * Makes a copy of the given context the current thread's.
     */
    public static void copy(DesignateContext source) {
        // A new object, so setters in the worker don't reach the source. The filled context object
        // itself is shared, not copied.
        DesignateContext copy = new DesignateContext();
        // A null source leaves the defaults: not manual, with no filling type or context.
        if (source != null) {
            copy.manual = source.manual;
            copy.fillingType = source.fillingType;
            copy.filledContext = source.filledContext;
        }
        CURRENT.set(copy);
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public CfItemFillingType getFillingType() {
        return fillingType;
    }

    public void setFillingType(CfItemFillingType fillingType) {
        this.fillingType = fillingType;
    }

    public CfItemFilledContext getFilledContext() {
        return filledContext;
    }

    public void setFilledContext(CfItemFilledContext filledContext) {
        this.filledContext = filledContext;
    }
}
