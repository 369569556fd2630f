// Stand-in for the platform type kd.bos.olap.dataSources.OlapServerRuntimeException: not the real platform, only what the general ledger calls.
package kd.bos.olap.dataSources;

public class OlapServerRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OlapServerRuntimeException(String message) {
        super(message);
    }
}
