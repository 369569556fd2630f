// Stand-in for the platform type kd.bos.exception.XDBErrorCode: not the real platform, only what the general ledger calls.
package kd.bos.exception;

public class XDBErrorCode {
    public static final ErrorCode exceedShardingTableQueryLimit = new ErrorCode("xdb.exceedShardingTableQueryLimit", "sharding table query limit exceeded: %s");
}
