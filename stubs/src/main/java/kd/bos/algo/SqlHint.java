// Stand-in for the platform type kd.bos.algo.SqlHint: not the real platform, only what the general ledger calls.
package kd.bos.algo;

public class SqlHint {
}
