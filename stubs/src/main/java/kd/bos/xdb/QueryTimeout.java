// Stand-in for the platform type kd.bos.xdb.QueryTimeout: not the real platform, only what the general ledger calls.
package kd.bos.xdb;

/** A query timeout in seconds for the current thread, until closed. */
public class QueryTimeout implements AutoCloseable {
    private static final ThreadLocal<Integer> CURRENT = new ThreadLocal<>();

    private final Integer previous;

    public QueryTimeout(int seconds) {
        this.previous = CURRENT.get();
        CURRENT.set(seconds);
    }

    /** The timeout in seconds now in force, or 0 for none. */
    public static int current() {
        Integer t = CURRENT.get();
        return t == null ? 0 : t;
    }

    @Override
    public void close() {
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }
}
