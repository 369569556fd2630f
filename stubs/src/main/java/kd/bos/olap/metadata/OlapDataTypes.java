// Stand-in for the platform type kd.bos.olap.metadata.OlapDataTypes: not the real platform, only what the general ledger calls.
package kd.bos.olap.metadata;

public enum OlapDataTypes {
    string, object, decimal, integer
}
