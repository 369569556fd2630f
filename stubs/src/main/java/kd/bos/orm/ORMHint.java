// Stand-in for the platform type kd.bos.orm.ORMHint: not the real platform, only what the general ledger calls.
package kd.bos.orm;

public class ORMHint {
    public enum JoinHint {
        INNER, LEFT, RIGHT, FULL
    }
}
