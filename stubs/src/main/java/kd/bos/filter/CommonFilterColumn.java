// Stand-in for the platform type kd.bos.filter.CommonFilterColumn: not the real platform, only what the general ledger calls.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    private boolean entityField;
    private String entryEntity;
    private boolean multi;
    private boolean mustInput;

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setDefValue(String value) {
        setDefaultValue(value);
    }

    public boolean isEntityField() {
        return entityField;
    }

    public void setEntityField(boolean entityField) {
        this.entityField = entityField;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
