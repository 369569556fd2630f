// Stand-in for the platform type kd.bos.orm.query.Distinctable: not the real platform, only what the general ledger calls.
package kd.bos.orm.query;

/** Says whether a query gives each row once. */
public interface Distinctable {
    boolean isDistinct();
}
