// Stand-in for the platform type kd.bos.olap.dataSources.CommandInfo: not the real platform, only what the general ledger calls.
package kd.bos.olap.dataSources;

public abstract class CommandInfo {
}
