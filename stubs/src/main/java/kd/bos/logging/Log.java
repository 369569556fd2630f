// Stand-in for the platform type kd.bos.logging.Log: not the real platform, only what the general ledger calls.
package kd.bos.logging;

import java.io.PrintStream;

public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Debug output is always off in this stub, so debug(...) prints nothing. In a configured
     * platform logger, this check follows the logging level instead.
     */
    public boolean isDebugEnabled() {
        return false;
    }

    public boolean isInfoEnabled() {
        return true;
    }

    public boolean isWarnEnabled() {
        return true;
    }

    public boolean isErrorEnabled() {
        return true;
    }

    public void debug(String msg, Object... args) {
        if (isDebugEnabled()) {
            write(System.out, "DEBUG", msg, args);
        }
    }

    public void info(String msg, Object... args) {
        write(System.out, "INFO", msg, args);
    }

    public void warn(String msg, Object... args) {
        write(System.err, "WARN", msg, args);
    }

    public void error(String msg, Object... args) {
        write(System.err, "ERROR", msg, args);
    }

    public void debug(Throwable e) {
        debug(String.valueOf(e), e);
    }

    public void info(Throwable e) {
        info(String.valueOf(e), e);
    }

    public void warn(Throwable e) {
        warn(String.valueOf(e), e);
    }

    public void error(Throwable e) {
        error(String.valueOf(e), e);
    }

    private void write(PrintStream out, String level, String msg, Object[] args) {
        StringBuilder sb = new StringBuilder();
        Throwable thrown = null;
        int ai = 0;
        String text = msg == null ? "null" : msg;
        int n = args == null ? 0 : args.length;
        if (n > 0 && args[n - 1] instanceof Throwable) {
            thrown = (Throwable) args[n - 1];
            n--;
        }
        int i = 0;
        while (i < text.length()) {
            if (ai < n && text.startsWith("{}", i)) {
                sb.append(args[ai++]);
                i += 2;
            } else {
                sb.append(text.charAt(i++));
            }
        }
        while (ai < n) {
            sb.append(' ').append(args[ai++]);
        }
        out.println("[" + level + "] " + name + " - " + sb);
        if (thrown != null) {
            thrown.printStackTrace(out);
        }
    }
}
