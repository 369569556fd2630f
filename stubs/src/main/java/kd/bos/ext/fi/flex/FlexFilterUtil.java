// Stand-in for the platform type kd.bos.ext.fi.flex.FlexFilterUtil: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.flex;

public class FlexFilterUtil {
}
