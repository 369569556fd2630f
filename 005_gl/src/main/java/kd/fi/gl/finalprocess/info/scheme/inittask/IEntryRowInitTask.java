package kd.fi.gl.finalprocess.info.scheme.inittask;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Works out one value of a scheme entry row when the row is prepared for voucher generation.
 */
public interface IEntryRowInitTask {

    /**
     * @param entryRowDyo the scheme entry row
     * @param taskContext values prepared for the whole run (formula results, report results …)
     */
    Object init(DynamicObject entryRowDyo, Map<String, Object> taskContext);
}
