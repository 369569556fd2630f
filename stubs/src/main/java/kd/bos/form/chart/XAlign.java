// Stand-in for the platform type kd.bos.form.chart.XAlign: not the real platform, only what the general ledger calls.
package kd.bos.form.chart;

public enum XAlign {
    left, center, right
}
