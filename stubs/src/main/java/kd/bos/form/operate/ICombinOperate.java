// Stand-in for the platform type kd.bos.form.operate.ICombinOperate: not the real platform, only what the general ledger calls.
package kd.bos.form.operate;

/** Marks an operation that runs another operation in its place. */
public interface ICombinOperate {
}
