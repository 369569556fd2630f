// Stand-in for the platform type kd.bos.algo.RowMeta: not the real platform, only what the general ledger calls.
package kd.bos.algo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The columns of a data set. Names are matched without regard to case. */
public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private transient Map<String, Integer> index;

    public RowMeta(Field... fields) {
        this.fields = fields == null ? new Field[0] : fields;
    }

    public RowMeta(String[] names, DataType[] types) {
        this(RowMetaFactory.createRowMeta(names, types).getFields());
    }

    public RowMeta(List<Field> fields) {
        this(fields.toArray(new Field[0]));
    }

    private Map<String, Integer> index() {
        if (index == null) {
            Map<String, Integer> m = new HashMap<>();
            for (int i = fields.length - 1; i >= 0; i--) {
                m.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
            }
            for (int i = fields.length - 1; i >= 0; i--) {
                m.putIfAbsent(fields[i].getAlias().toLowerCase(Locale.ROOT), i);
            }
            index = m;
        }
        return index;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public Field getField(String name, boolean failOnMissing) {
        int i = getFieldIndex(name, failOnMissing);
        return i < 0 ? null : fields[i];
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean failOnMissing) {
        Integer i = name == null ? null : index().get(name.trim().toLowerCase(Locale.ROOT));
        if (i == null) {
            if (failOnMissing) {
                throw new AlgoException("field not found: " + name + " in " + Arrays.toString(getFieldNames()));
            }
            return -1;
        }
        return i;
    }

    public boolean containsField(String name) {
        return getFieldIndex(name, false) >= 0;
    }

    public String getFieldName(int i) {
        return fields[i].getName();
    }

    public String getFieldAlias(int i) {
        return fields[i].getAlias();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public String[] getFieldAliases() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getAlias();
        }
        return names;
    }

    public DataType getDataType(int i) {
        return fields[i].getDataType();
    }

    public DataType getDataType(String name) {
        return getField(name).getDataType();
    }

    public DataType[] getDataTypes() {
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = fields[i].getDataType();
        }
        return types;
    }

    public List<DataType> getTypes() {
        return new ArrayList<>(Arrays.asList(getDataTypes()));
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
