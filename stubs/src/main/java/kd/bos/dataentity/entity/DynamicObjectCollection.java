// Stand-in for the platform type kd.bos.dataentity.entity.DynamicObjectCollection: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A list of entity objects of one item type. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;
    private Object parent;
    private final List<DynamicObject> deleteRows = new ArrayList<>();

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.dynamicObjectType = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<? extends DynamicObject> rows) {
        this(type, parent);
        if (rows != null) {
            addAll(rows);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        if (dynamicObjectType == null) {
            dynamicObjectType = isEmpty() ? new DynamicObjectType("") : get(0).getDynamicObjectType();
        }
        return dynamicObjectType;
    }

    public void setDynamicObjectType(DynamicObjectType type) {
        this.dynamicObjectType = type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        return row;
    }

    private void adopt(DynamicObject row) {
        if (row != null && parent != null && row.getParent() == null) {
            row.setParent(parent);
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            adopt(row);
        }
        return super.addAll(rows);
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        deleteRows.add(row);
        return row;
    }

    public List<DynamicObject> getDeleteRows() {
        return deleteRows;
    }

    public void clearDeleteRows() {
        deleteRows.clear();
    }
}
