// Stand-in for the platform type kd.fi.bd.util.exception.KDExceptionBuilder: not the real platform, only what the general ledger calls.
package kd.fi.bd.util.exception;

import kd.bos.exception.KDBizException;

public class KDExceptionBuilder {
    public static KDBizException buildKDBizException(String msg, Exception e) {
        KDBizException ex = new KDBizException(msg + (e == null ? "" : e.getMessage()));
        if (e != null) {
            ex.initCause(e);
        }
        return ex;
    }
}
