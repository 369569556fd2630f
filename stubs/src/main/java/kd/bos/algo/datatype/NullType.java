// Stand-in for the platform type kd.bos.algo.datatype.NullType: not the real platform, only what the general ledger calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;

public class NullType extends DataType {
    private static final long serialVersionUID = 1L;

    public NullType() {
        super("Null", Object.class);
    }

    @Override
    public Object convertValue(Object value) {
        return value;
    }
}
