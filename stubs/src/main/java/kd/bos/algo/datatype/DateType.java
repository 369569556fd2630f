// Stand-in for the platform type kd.bos.algo.datatype.DateType: not the real platform, only what the general ledger calls.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;

/** A date: a timestamp at the start of its day, so a date column is also a timestamp column. */
public class DateType extends TimestampType {
    private static final long serialVersionUID = 1L;

    public DateType() {
        super("Date", java.util.Date.class);
    }

    @Override
    public Object convertValue(Object value) {
        return DynamicObject.toDate(value);
    }
}
