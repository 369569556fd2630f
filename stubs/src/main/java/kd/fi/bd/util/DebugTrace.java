// Stand-in for the platform type kd.fi.bd.util.DebugTrace: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

public class DebugTrace {
    public static boolean enable() {
        return Boolean.getBoolean("fi.bd.debugtrace");
    }

    public static void action(Runnable action) {
        if (enable()) {
            action.run();
        }
    }
}
