// Stand-in for the platform type kd.bos.olap.metadata.MemberStorageTypes: not the real platform, only what the general ledger calls.
package kd.bos.olap.metadata;

public enum MemberStorageTypes {
    Stored, DynamicCalc, Shared
}
