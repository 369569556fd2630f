// Stand-in for the platform type kd.bos.kdtx.sdk.api.EventualConsistencyService: not the real platform, only what the general ledger calls.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

/** A step of an eventually consistent distributed transaction. */
public abstract class EventualConsistencyService {
    public abstract DtxResponse execute(Object param, Object extra) throws Exception;
}
