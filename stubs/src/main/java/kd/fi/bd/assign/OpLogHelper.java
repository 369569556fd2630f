// Stand-in for the platform type kd.fi.bd.assign.OpLogHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.assign;

public class OpLogHelper {
}
