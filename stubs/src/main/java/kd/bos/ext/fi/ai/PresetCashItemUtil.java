// Stand-in for the platform type kd.bos.ext.fi.ai.PresetCashItemUtil: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.ai;

public class PresetCashItemUtil {
}
