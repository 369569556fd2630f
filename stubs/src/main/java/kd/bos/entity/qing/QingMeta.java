// Stand-in for the platform type kd.bos.entity.qing.QingMeta: not the real platform, only what the general ledger calls.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta implements java.io.Serializable {
    private List<Field> columns = new ArrayList<>();

    public List<Field> getColumns() { return columns; }
    public void setColumns(List<Field> columns) { this.columns = columns; }

    public void addColumn(Field field) {
        columns.add(field);
    }
}
