// Stand-in for the platform type kd.bos.algo.datatype.StringType: not the real platform, only what the general ledger calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;

public class StringType extends DataType {
    private static final long serialVersionUID = 1L;

    public StringType() {
        super("String", String.class);
    }

    @Override
    public Object convertValue(Object value) {
        return value == null ? null : DynamicObject.toStr(value);
    }
}
