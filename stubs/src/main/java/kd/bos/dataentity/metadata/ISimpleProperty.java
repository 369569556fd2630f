// Stand-in for the platform type kd.bos.dataentity.metadata.ISimpleProperty: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
