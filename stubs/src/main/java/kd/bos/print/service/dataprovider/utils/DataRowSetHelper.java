// Stand-in for the platform type kd.bos.print.service.dataprovider.utils.DataRowSetHelper: not the real platform, only what the general ledger calls.
package kd.bos.print.service.dataprovider.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.IntegerField;
import kd.bos.print.core.data.field.LongField;
import kd.bos.print.core.data.field.TextField;

/** Turns an entity object into a print row: one field a key, typed by the value. */
public class DataRowSetHelper {
    public DataRowSet toDataRowSet(DynamicObject obj, List<String> fields) {
        DataRowSet row = new DataRowSet();
        for (String f : fields) {
            row.put(f, toField(obj == null ? null : obj.get(f)));
        }
        return row;
    }

    public static Field toField(Object v) {
        if (v instanceof BigDecimal) {
            return new DecimalField((BigDecimal) v);
        }
        if (v instanceof Long) {
            return new LongField((Long) v);
        }
        if (v instanceof Integer) {
            return new IntegerField((Integer) v);
        }
        if (v instanceof DynamicObjectCollection) {
            List<DataRowSet> rows = new ArrayList<>();
            for (DynamicObject o : (DynamicObjectCollection) v) {
                rows.add(new DataRowSetHelper().toDataRowSet(o, new ArrayList<>(o.getValues().keySet())));
            }
            return new CollectionField(rows);
        }
        if (v instanceof DynamicObject) {
            return new TextField(String.valueOf(((DynamicObject) v).getPkValue()));
        }
        return new TextField(v == null ? null : String.valueOf(v));
    }
}
