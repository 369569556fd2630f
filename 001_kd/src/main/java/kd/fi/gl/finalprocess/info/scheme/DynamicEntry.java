/*
 * Wraps the row collection chosen by the first PropertyKey and builds one plain DynamicEntryRow
 * per row up front, with no init tasks. getEntryPropSet reads values straight from the raw rows.
 * For a multi-select base data field, every row is read at fbasedataid, whatever prop is passed.
 */
package kd.fi.gl.finalprocess.info.scheme;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 方案数据包上的一个分录（或多选基础资料）集合：第一个属性是分录字段时取其所在分录，
 * 是单据头字段时取该字段本身的集合（多选基础资料，每行的值在 fbasedataid 上）
 */
public class DynamicEntry {

    private final DynamicObjectCollection rows;

    private final boolean mulBasedata;

    private final List<DynamicEntryRow> rowList;

    public DynamicEntry(DynamicObject dataEntity, PropertyKey... props) {
        // props must not be empty; only the first key decides the collection, and the rest are not
        // used.
        PropertyKey first = props[0];
        this.mulBasedata = !first.isEntryField();
        this.rows = dataEntity.getDynamicObjectCollection(mulBasedata ? first.getKey() : first.getEntryKey());
        this.rowList = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            rowList.add(new DynamicEntryRow(row));
        }
    }

    public List<DynamicEntryRow> getRowList() {
        return rowList;
    }

    /**
     * 各行该属性的取值（去重，保持顺序）
     */
    public Set<Object> getEntryPropSet(PropertyKey prop) {
        // Sized to the row count; null values are skipped, so the set can be smaller than the row
        // list.
        Set<Object> values = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            Object value = mulBasedata ? row.get("fbasedataid") : row.get(prop.getKey());
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }
}
