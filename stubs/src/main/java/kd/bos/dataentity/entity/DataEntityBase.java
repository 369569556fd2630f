// Stand-in for the platform type kd.bos.dataentity.entity.DataEntityBase: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase {
    public abstract Object getPkValue();

    public abstract IDataEntityType getDataEntityType();

    public abstract DataEntityState getDataEntityState();
}
