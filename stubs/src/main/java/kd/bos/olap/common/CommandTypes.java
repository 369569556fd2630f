// Stand-in for the platform type kd.bos.olap.common.CommandTypes: not the real platform, only what the general ledger calls.
package kd.bos.olap.common;

public enum CommandTypes {
    create, drop, repair, alter
}
