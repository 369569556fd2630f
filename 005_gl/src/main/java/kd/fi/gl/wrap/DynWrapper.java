/*
 * Wraps one DynamicObject and forwards typed reads and writes by property name to it, so callers
 * work through one object rather than the raw package. The wrapper keeps the reference it was
 * given, so set changes the same package every other holder sees. getDynWrapper lets a chain of
 * references be followed as wrappers, and subclasses build their own accessors on the
 * protected-free get and set methods.
 */
package kd.fi.gl.wrap;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A data package (DynamicObject) with typed reads by property name; subclasses add the values
 * their callers use often.
 */
public class DynWrapper {

    /**
     * Never reassigned; each accessor calls into it, so a wrapper built over null throws
     * NullPointerException on its first read or write.
     */
    private final DynamicObject dyn;

    public DynWrapper(DynamicObject dyn) {
        this.dyn = dyn;
    }

    public DynamicObject getDyn() {
        return dyn;
    }

    public long getId() {
        // Reads the "id" property, the same key that EntryWrapper.getEntryId reads.
        return dyn.getLong("id");
    }

    public Object get(String prop) {
        return dyn.get(prop);
    }

    public void set(String prop, Object value) {
        dyn.set(prop, value);
    }

    public long getLong(String prop) {
        return dyn.getLong(prop);
    }

    public int getInt(String prop) {
        return dyn.getInt(prop);
    }

    public String getString(String prop) {
        return dyn.getString(prop);
    }

    public boolean getBoolean(String prop) {
        return dyn.getBoolean(prop);
    }

    public Date getDate(String prop) {
        return dyn.getDate(prop);
    }

    public BigDecimal getBigDecimal(String prop) {
        return dyn.getBigDecimal(prop);
    }

    public DynamicObject getDynamicObject(String prop) {
        return dyn.getDynamicObject(prop);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        return dyn.getDynamicObjectCollection(prop);
    }

    /**
     * The referenced object wrapped; null when there is none.
     */
    public DynWrapper getDynWrapper(String prop) {
        DynamicObject ref = dyn.getDynamicObject(prop);
        // Builds a new wrapper on each call, and DynWrapper keeps identity equality, so two calls
        // give unequal wrappers over the same reference.
        return ref == null ? null : new DynWrapper(ref);
    }
}
