// Stand-in for the platform type kd.fi.bd.consts.BDCommonResource: not the real platform, only what the general ledger calls.
package kd.fi.bd.consts;

public class BDCommonResource {
}
