// Stand-in for the platform type kd.fi.bd.util.BdBusinessDataServiceHelper: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

public class BdBusinessDataServiceHelper {
}
