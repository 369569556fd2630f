// Stand-in for the platform type kd.bos.algo.datatype.BooleanType: not the real platform, only what the general ledger calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;

public class BooleanType extends DataType {
    private static final long serialVersionUID = 1L;

    public BooleanType() {
        super("Boolean", Boolean.class);
    }

    @Override
    public Object convertValue(Object value) {
        return value == null ? null : Expr.truth(value);
    }
}
