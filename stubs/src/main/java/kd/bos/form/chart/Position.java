// Stand-in for the platform type kd.bos.form.chart.Position: not the real platform, only what the general ledger calls.
package kd.bos.form.chart;

public enum Position {
    top, right, bottom, left
}
