// Stand-in for the platform type kd.fi.bd.assign.AssignServiceHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.assign;

public class AssignServiceHelper {
}
