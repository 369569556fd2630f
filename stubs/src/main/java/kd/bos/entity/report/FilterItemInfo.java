// Stand-in for the platform type kd.bos.entity.report.FilterItemInfo: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterItemInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private String propName;
    private Object value;
    private String compareType = "=";

    public FilterItemInfo() {
    }

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public FilterItemInfo(String propName, Object value, String compareType) {
        this(propName, value);
        this.compareType = compareType;
    }

    public String getPropName() { return propName; }
    public void setPropName(String propName) { this.propName = propName; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }

    public String getString() {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value == null ? null : value.toString();
    }

    public long getLong() {
        if (value instanceof DynamicObject) {
            return DynamicObject.toLong(((DynamicObject) value).getPkValue());
        }
        return DynamicObject.toLong(value);
    }

    public int getInt() {
        return (int) getLong();
    }

    public BigDecimal getBigDecimal() {
        return DynamicObject.toBigDecimal(value);
    }

    public boolean getBoolean() {
        return DynamicObject.toBoolean(value);
    }

    public Date getDate() {
        return DynamicObject.toDate(value);
    }

    public DynamicObject getDynamicObject() {
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection() {
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        if (value instanceof Collection) {
            DynamicObjectCollection c = new DynamicObjectCollection();
            for (Object o : (Collection<?>) value) {
                if (o instanceof DynamicObject) {
                    c.add((DynamicObject) o);
                }
            }
            return c;
        }
        if (value instanceof DynamicObject) {
            DynamicObjectCollection c = new DynamicObjectCollection();
            c.add((DynamicObject) value);
            return c;
        }
        return null;
    }

    @Override
    public String toString() {
        return propName + " " + compareType + " " + value;
    }

    @Override
    public FilterItemInfo clone() {
        try {
            return (FilterItemInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
