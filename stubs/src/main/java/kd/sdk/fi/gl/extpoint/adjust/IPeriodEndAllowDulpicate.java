// Stand-in for the platform type kd.sdk.fi.gl.extpoint.adjust.IPeriodEndAllowDulpicate: not the real platform, only what the general ledger calls.
package kd.sdk.fi.gl.extpoint.adjust;

public interface IPeriodEndAllowDulpicate {
    boolean allowDulpicateSameDimensionValue();
}
