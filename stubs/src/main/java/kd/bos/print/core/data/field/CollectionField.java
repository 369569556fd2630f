// Stand-in for the platform type kd.bos.print.core.data.field.CollectionField: not the real platform, only what the general ledger calls.
package kd.bos.print.core.data.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class CollectionField extends Field {
    public CollectionField() {
        super(new ArrayList<DataRowSet>());
    }

    public CollectionField(List<DataRowSet> rows) {
        super(rows == null ? new ArrayList<DataRowSet>() : rows);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<DataRowSet> getValue() {
        return (List<DataRowSet>) value;
    }

    @Override
    public CollectionField copy() {
        List<DataRowSet> rows = new ArrayList<>();
        for (DataRowSet r : getValue()) {
            rows.add(r.deepCopy());
        }
        return new CollectionField(rows);
    }
}
