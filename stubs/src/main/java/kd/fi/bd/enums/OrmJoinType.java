// Stand-in for the platform type kd.fi.bd.enums.OrmJoinType: not the real platform, only what the general ledger calls.
package kd.fi.bd.enums;

public enum OrmJoinType {
    AUTO, FORCE_INNER, FORCE_LEFT
}
