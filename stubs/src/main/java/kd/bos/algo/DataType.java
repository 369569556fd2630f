// Stand-in for the platform type kd.bos.algo.DataType: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;

/** A column type of a data set; converts values to its Java type. */
public abstract class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType BigDecimalType = new BigDecimalType();
    public static final DataType BooleanType = new BooleanType();
    public static final DataType DateType = new DateType();
    public static final DataType IntegerType = new IntegerType();
    public static final DataType LongType = new LongType();
    public static final DataType StringType = new StringType();
    public static final DataType TimestampType = new TimestampType();
    public static final DataType NullType = new NullType();
    public static final DataType AnyType = new AnyType();

    private final String name;
    private final Class<?> javaType;

    protected DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public abstract Object convertValue(Object value);

    public static Object convertValue(DataType type, Object value) {
        return type == null ? value : type.convertValue(value);
    }

    /** The type of a Java value (Object type for null or unknown values). */
    public static DataType getDataType(Object value) {
        if (value == null) {
            return NullType;
        }
        return fromJavaType(value.getClass());
    }

    public static DataType fromJavaType(Class<?> c) {
        if (c == Long.class || c == long.class) {
            return LongType;
        }
        if (c == Integer.class || c == int.class || c == Short.class || c == short.class || c == Byte.class) {
            return IntegerType;
        }
        if (BigDecimal.class.isAssignableFrom(c) || c == Double.class || c == double.class || c == Float.class
                || c == float.class || java.math.BigInteger.class.isAssignableFrom(c)) {
            return BigDecimalType;
        }
        if (c == Boolean.class || c == boolean.class) {
            return BooleanType;
        }
        if (java.sql.Timestamp.class.isAssignableFrom(c)) {
            return TimestampType;
        }
        if (Date.class.isAssignableFrom(c)) {
            return DateType;
        }
        if (CharSequence.class.isAssignableFrom(c)) {
            return StringType;
        }
        return AnyType;
    }

    /** The wider of two column types, for unions and inferred columns. */
    public static DataType wider(DataType a, DataType b) {
        if (a == null || a == NullType) {
            return b;
        }
        if (b == null || b == NullType || a.equals(b)) {
            return a;
        }
        if ((a == IntegerType || a == LongType || a == BigDecimalType) && (b == IntegerType || b == LongType || b == BigDecimalType)) {
            return a == BigDecimalType || b == BigDecimalType ? BigDecimalType : LongType;
        }
        if ((a == DateType || a == TimestampType) && (b == DateType || b == TimestampType)) {
            return TimestampType;
        }
        return AnyType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataType && ((DataType) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    /** Any value, kept as it is. */
    public static final class AnyType extends DataType {
        private static final long serialVersionUID = 1L;

        public AnyType() {
            super("Any", Object.class);
        }

        @Override
        public Object convertValue(Object value) {
            return value;
        }
    }
}
