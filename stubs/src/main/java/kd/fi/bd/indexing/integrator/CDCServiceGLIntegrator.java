// Stand-in for the platform type kd.fi.bd.indexing.integrator.CDCServiceGLIntegrator: not the real platform, only what the general ledger calls.
package kd.fi.bd.indexing.integrator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.indexing.constant.CDCRecOperationTypeEnum;

/** Records the voucher change events that an index service would be told about. */
public class CDCServiceGLIntegrator {
    private static final List<Object[]> REGISTERED = Collections.synchronizedList(new ArrayList<>());
    private static final List<Object[]> RAISED = Collections.synchronizedList(new ArrayList<>());

    public static void register(CDCRecOperationTypeEnum type, DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            REGISTERED.add(new Object[] {type, obj.getPkValue()});
        }
    }

    public static void raiseEvent(CDCRecOperationTypeEnum type, DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            RAISED.add(new Object[] {type, obj.getPkValue()});
        }
    }
}
