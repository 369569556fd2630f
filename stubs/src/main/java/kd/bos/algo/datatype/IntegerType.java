// Stand-in for the platform type kd.bos.algo.datatype.IntegerType: not the real platform, only what the general ledger calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;

public class IntegerType extends DataType {
    private static final long serialVersionUID = 1L;

    public IntegerType() {
        super("Integer", Integer.class);
    }

    @Override
    public Object convertValue(Object value) {
        java.math.BigDecimal n = Expr.num(value);
        return n == null ? null : n.intValue();
    }
}
