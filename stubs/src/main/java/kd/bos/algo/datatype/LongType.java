// Stand-in for the platform type kd.bos.algo.datatype.LongType: not the real platform, only what the general ledger calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;

public class LongType extends DataType {
    private static final long serialVersionUID = 1L;

    public LongType() {
        super("Long", Long.class);
    }

    @Override
    public Object convertValue(Object value) {
        java.math.BigDecimal n = Expr.num(value);
        return n == null ? null : n.longValue();
    }
}
