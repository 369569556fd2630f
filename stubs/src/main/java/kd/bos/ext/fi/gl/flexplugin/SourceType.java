// Stand-in for the platform type kd.bos.ext.fi.gl.flexplugin.SourceType: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.gl.flexplugin;

public enum SourceType {
    bill, list, report
}
