// Stand-in for the platform type kd.bos.org.api.IOrgBizChecker: not the real platform, only what the general ledger calls.
package kd.bos.org.api;

public interface IOrgBizChecker {
    String checkBizClear(long orgId);
}
