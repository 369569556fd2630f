// Stand-in for the platform type kd.bos.form.chart.YAlign: not the real platform, only what the general ledger calls.
package kd.bos.form.chart;

public enum YAlign {
    top, center, bottom
}
