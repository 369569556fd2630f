// Stand-in for the platform type kd.bos.algo.datatype.TimestampType: not the real platform, only what the general ledger calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;

public class TimestampType extends DataType {
    private static final long serialVersionUID = 1L;

    public TimestampType() {
        super("Timestamp", java.sql.Timestamp.class);
    }

    protected TimestampType(String name, Class<?> javaType) {
        super(name, javaType);
    }

    @Override
    public Object convertValue(Object value) {
        java.util.Date d = DynamicObject.toDate(value);
        return d == null || d instanceof java.sql.Timestamp ? d : new java.sql.Timestamp(d.getTime());
    }
}
