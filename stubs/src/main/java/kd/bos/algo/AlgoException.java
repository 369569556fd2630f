// Stand-in for the platform type kd.bos.algo.AlgoException: not the real platform, only what the general ledger calls.
package kd.bos.algo;

public class AlgoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }

    public AlgoException(String message, Throwable cause) {
        super(message, cause);
    }

    public AlgoException(Throwable cause) {
        super(cause);
    }
}
