// Stand-in for the platform type kd.fi.bd.util.xdb.FIXDBShardingHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.util.xdb;

public class FIXDBShardingHelper {
}
