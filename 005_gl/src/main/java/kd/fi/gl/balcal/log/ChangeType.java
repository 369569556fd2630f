/*
 * Lists five kinds of change: insert, three sorts of update, and delete.
 */
package kd.fi.gl.balcal.log;

public enum ChangeType {
    insert, updateBal, updateEndPeriod, updateCurrYBal, delete;
}
