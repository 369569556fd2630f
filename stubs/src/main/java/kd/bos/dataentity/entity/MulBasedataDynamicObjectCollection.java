// Stand-in for the platform type kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection() {
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent, Collection<? extends DynamicObject> rows) {
        super(type, parent, rows);
    }
}
