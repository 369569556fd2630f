// Stand-in for the platform type kd.bos.print.core.data.datasource.DsType: not the real platform, only what the general ledger calls.
package kd.bos.print.core.data.datasource;

public enum DsType {
    MAIN, CHILD, CUSTOM, QUERY
}
