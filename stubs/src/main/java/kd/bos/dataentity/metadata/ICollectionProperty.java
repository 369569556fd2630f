// Stand-in for the platform type kd.bos.dataentity.metadata.ICollectionProperty: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
