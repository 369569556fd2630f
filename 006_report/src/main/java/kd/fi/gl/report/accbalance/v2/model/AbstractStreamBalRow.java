/*
 * Adapts one row of an algo dataset stream to the IBalanceRow view, reading the grouping
 * dimensions by fixed column names. The context's state chart decides which dimensions are read. A
 * dimension that is not shown or queried comes back as 0, so rows that differ only there fall into
 * the same group. When several local currencies are queried, the row is wrapped first and every
 * later read goes through the wrapper.
 */
package kd.fi.gl.report.accbalance.v2.model;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.fi.gl.report.accbalance.v2.AccBalQueryContext;

public abstract class AbstractStreamBalRow implements IBalanceRow {
    protected final Row streamRow;
    protected final StateChart stateChart;
    protected final AccBalQueryContext context;

    public AbstractStreamBalRow(Row streamRow, AccBalQueryContext context) {
        this.stateChart = context.getStateChart();
        // 查询多本位币时，将空金额按零处理
        this.streamRow = stateChart.isQueryMulLocalCur() ? new NoZeroRow((AbstractRow) streamRow) : streamRow;
        this.context = context;
    }

    @Override
    public long getOrgId() {
        return stateChart.isShowOrg() ? streamRow.getLong("org") : 0L;
    }

    @Override
    public long getAccountMid() {
        // Unlike the other dimensions the account is read unconditionally, so every row needs an
        // account column.
        return streamRow.getLong("account");
    }

    @Override
    public long getCurrencyId() {
        return stateChart.isQueryCurrency() ? streamRow.getLong("currency") : 0L;
    }

    @Override
    public long getMeasureUnit() {
        return stateChart.isShowQty() ? streamRow.getLong("measureunit") : 0L;
    }

    @Override
    public long getAssgrpId() {
        return stateChart.isShowAssist() ? streamRow.getLong("assgrp") : 0L;
    }

    @Override
    public long[] getComAssistIds() {
        List<String> commonAssistKeys = context.getCommonAssistKeys();
        if (!commonAssistKeys.isEmpty()) {
            // One value per key, in the context's key order; for keys ["a","b"] the row's a and b
            // columns become a two-element array.
            return commonAssistKeys.stream().mapToLong(streamRow::getLong).toArray();
        } else {
            // Every row without common assist keys returns this same shared array.
            return BalDetailGroup.NO_COM_ASSIST;
        }
    }

    /**
     * Wraps a row so decimal reads never yield null, while values, meta, size and positional get
     * are passed through to the wrapped row.
     */
    static class NoZeroRow extends AbstractRow {

        private static final long serialVersionUID = 4981303437889490166L;
        private final AbstractRow streamRow;

        public NoZeroRow(AbstractRow streamRow) {
            this.streamRow = streamRow;
        }

        @Override
        public BigDecimal getBigDecimal(int i) {
            BigDecimal b = super.getBigDecimal(i);
            // A null from the base accessor becomes ZERO, so sums over these amounts need no null
            // checks.
            return b == null ? BigDecimal.ZERO : b;
        }

        @Override
        public BigDecimal getBigDecimal(String s) {
            BigDecimal b = super.getBigDecimal(s);
            return b == null ? BigDecimal.ZERO : b;
        }

        @Override
        public Object[] values() {
            return streamRow.values();
        }

        @Override
        public RowMeta getRowMeta() {
            return streamRow.getRowMeta();
        }

        @Override
        public int size() {
            return streamRow.size();
        }

        @Override
        public Object get(int i) {
            return streamRow.get(i);
        }
    }
}
