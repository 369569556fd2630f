// Stand-in helper (not a platform type): a property of a plain Java class, read and written through its getter and setter.
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Method;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class SimpleProperty extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    private final transient Method getter;
    private final transient Method setter;

    public SimpleProperty(String name, Method getter, Method setter) {
        super(name, getter.getReturnType(), null);
        this.getter = getter;
        this.setter = setter;
    }

    @Override
    public Object getValue(Object entity) {
        if (entity instanceof DynamicObject) {
            return super.getValue(entity);
        }
        try {
            return getter.invoke(entity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setValue(Object entity, Object value) {
        if (entity instanceof DynamicObject) {
            super.setValue(entity, value);
            return;
        }
        if (setter == null) {
            throw new IllegalStateException("no setter for " + getName());
        }
        try {
            setter.invoke(entity, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
