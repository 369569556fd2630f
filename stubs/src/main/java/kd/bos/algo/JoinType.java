// Stand-in for the platform type kd.bos.algo.JoinType: not the real platform, only what the general ledger calls.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL, CROSS
}
