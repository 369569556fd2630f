// Stand-in for the platform type kd.fi.bd.assign.AssignResult: not the real platform, only what the general ledger calls.
package kd.fi.bd.assign;

public class AssignResult {
}
