// Stand-in for the platform type kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicPropertyCollection extends DataEntityPropertyCollection {
    private static final long serialVersionUID = 1L;

    public DynamicPropertyCollection() {
    }

    public DynamicPropertyCollection(IDataEntityType owner) {
        super(owner);
    }
}
