// Stand-in for the platform type kd.fi.bd.util.POIUtils: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

public class POIUtils {
}
