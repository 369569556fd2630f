// Stand-in for the platform type kd.bos.dataentity.metadata.IMetadata: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
