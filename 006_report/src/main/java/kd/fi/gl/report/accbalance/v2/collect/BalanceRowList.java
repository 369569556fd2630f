/*
 * Pairs a list of balance rows with an arbitrary value; the one-argument constructor stores the
 * string "null" as that value.
 */
package kd.fi.gl.report.accbalance.v2.collect;

import java.util.List;

import kd.fi.gl.report.accbalance.v2.model.BalanceRow;

public class BalanceRowList {
    private final List<BalanceRow> data;
    private final Object value;

    public BalanceRowList(List<BalanceRow> allData) {
        this("null", allData);
    }


    public BalanceRowList(Object value, List<BalanceRow> allData) {
        data = allData;
        this.value = value;
    }

    public List<BalanceRow> getAllData() {
        return data;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The first row is taken as the sum row; on an empty list get(0) throws.
     */
    public BalanceRow getSumData() {
        return data.get(0);
    }
}
