// Stand-in for the platform type kd.bos.dataentity.metadata.IComplexProperty: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;

public interface IComplexProperty extends IDataEntityProperty {
    IDataEntityType getComplexType(Object dataEntity);
}
