// Stand-in for the platform type kd.fi.bd.util.DebugTrace: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

public class DebugTrace {
    private static volatile Boolean enabled;

    public static boolean enable() {
        Boolean e = enabled;
        return e != null ? e : Boolean.getBoolean("fi.bd.debugtrace");
    }

    public static void setEnable(boolean enable) {
        enabled = enable;
    }

    public static void action(Runnable action) {
        if (enable()) {
            action.run();
        }
    }
}
