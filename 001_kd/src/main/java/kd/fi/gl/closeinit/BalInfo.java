/*
 * Holds the id and the period range of one existing balance row, read from a query Row with id,
 * period and endperiod columns.
 */
package kd.fi.gl.closeinit;

import kd.bos.algo.Row;

/**
 * 已存在的一条余额记录（按期间区间 period ~ endperiod 生效）
 */
public class BalInfo {

    private final long id;

    private final long period;

    private final long endPeriod;

    public BalInfo(Row row) {
        this.id = row.getLong("id");
        this.period = row.getLong("period");
        this.endPeriod = row.getLong("endperiod");
    }

    public long getId() {
        return id;
    }

    public long getPeriod() {
        return period;
    }

    public long getEndPeriod() {
        return endPeriod;
    }
}
