// Stand-in for the platform type kd.bos.algo.AlgoContext: not the real platform, only what the general ledger calls.
package kd.bos.algo;

/** A scope for data sets; closing it ends the scope. */
public class AlgoContext implements AutoCloseable {
    private boolean closed;

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
