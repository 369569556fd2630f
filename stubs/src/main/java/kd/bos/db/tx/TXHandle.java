// Stand-in for the platform type kd.bos.db.tx.TXHandle: not the real platform, only what the general ledger calls.
package kd.bos.db.tx;

/** A handle on a transaction scope; close() ends the scope it opened. */
public class TXHandle implements AutoCloseable {
    private final String name;
    private final TX.Scope scope;
    private final boolean owner;
    private boolean closed;

    TXHandle(String name, TX.Scope scope, boolean owner) {
        this.name = name;
        this.scope = scope;
        this.owner = owner;
    }

    public String getName() {
        return name;
    }

    public void markRollback() {
        if (scope != null) {
            scope.rollback = true;
        }
    }

    public boolean isRollback() {
        return scope != null && scope.rollback;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner && scope != null) {
            TX.end(scope);
        }
    }
}
