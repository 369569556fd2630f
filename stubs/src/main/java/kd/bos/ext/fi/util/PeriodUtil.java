// Stand-in for the platform type kd.bos.ext.fi.util.PeriodUtil: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.util;

public class PeriodUtil {
}
