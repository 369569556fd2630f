// Stand-in for the platform type kd.bos.entity.property.FieldProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.filter.CompareType;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    private boolean mustInput;
    private final List<CompareType> compareTypes = new ArrayList<>();

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }

    @Override
    public List<CompareType> getCompareTypes() { return compareTypes; }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
}
