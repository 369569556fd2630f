// Stand-in for the platform type kd.bos.db.tx.TX: not the real platform, only what the general ledger calls.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Transaction scopes per thread; the embedded database connections of a scope commit or roll back together. */
public class TX {
    static final class Scope {
        final String name;
        boolean rollback;
        final Map<String, Connection> connections = new LinkedHashMap<>();
        final List<CommitListener> listeners = new ArrayList<>();
        final Map<String, Object> values = new LinkedHashMap<>();

        Scope(String name) {
            this.name = name;
        }
    }

    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String name) {
        Deque<Scope> stack = SCOPES.get();
        if (!stack.isEmpty()) {
            return new TXHandle(name, stack.peek(), false);
        }
        return requiresNew(name);
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String name) {
        Scope s = new Scope(name);
        SCOPES.get().push(s);
        return new TXHandle(name, s, true);
    }

    /**
     * Returns a handle with no scope and leaves the thread's scopes in place, so work done under
     * it in this stub still joins the enclosing scope, whereas a not-supported propagation
     * suspends the current transaction.
     */
    public static TXHandle notSupported() {
        return new TXHandle(null, null, false);
    }

    public static boolean inTX() {
        return !SCOPES.get().isEmpty();
    }

    public static void addCommitListener(CommitListener listener) {
        Deque<Scope> stack = SCOPES.get();
        if (stack.isEmpty()) {
            listener.onEnded(false);
        } else {
            stack.peek().listeners.add(listener);
        }
    }

    /** Stand-in helper for the store: what it keeps for the current scope, or null outside one. */
    public static Map<String, Object> scopeValues() {
        Deque<Scope> stack = SCOPES.get();
        return stack.isEmpty() ? null : stack.peek().values;
    }

    /** Stand-in helper for DB: the connection of the current scope for a database, or null outside one. */
    public static Connection scopeConnection(String db, java.util.function.Supplier<Connection> opener) {
        Deque<Scope> stack = SCOPES.get();
        if (stack.isEmpty()) {
            return null;
        }
        return stack.peek().connections.computeIfAbsent(db, k -> {
            Connection c = opener.get();
            try {
                c.setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            return c;
        });
    }

    static void end(Scope scope) {
        Deque<Scope> stack = SCOPES.get();
        stack.remove(scope);
        RuntimeException failure = null;
        boolean rolledBack = scope.rollback;
        for (Connection c : scope.connections.values()) {
            try {
                if (rolledBack) {
                    c.rollback();
                } else {
                    c.commit();
                }
            } catch (SQLException e) {
                rolledBack = true;
                failure = new IllegalStateException(e);
            } finally {
                try {
                    c.close();
                } catch (SQLException e) {
                    failure = failure == null ? new IllegalStateException(e) : failure;
                }
            }
        }
        for (CommitListener l : scope.listeners) {
            l.onEnded(rolledBack);
        }
        if (failure != null) {
            throw failure;
        }
    }
}
