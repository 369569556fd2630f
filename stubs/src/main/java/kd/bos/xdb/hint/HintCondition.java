// Stand-in for the platform type kd.bos.xdb.hint.HintCondition: not the real platform, only what the general ledger calls.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

/** A condition on a sharding field that tells which shards a query needs. */
public class HintCondition {
    private final String field;
    private final String op;
    private final Object value;

    public HintCondition(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public HintCondition(String field, FilterType type, Object value) {
        this(field, type.getOp(), value);
    }

    public String getField() {
        return field;
    }

    public String getOp() {
        return op;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return field + " " + op + " " + value;
    }
}
