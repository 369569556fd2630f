package kd.fi.gl.reciprocal;

/**
 * One assist value of a row: the assist entity (or base data type), the value and the assist type's
 * name, with the value's display name filled in later.
 */
public class AssistTypeValue {

    private final String assEntity;

    private final Object assval;

    private final String asstypeName;

    /**
     * Filled in after construction; until then toString shows "null" for it.
     */
    private String assvalName;

    public AssistTypeValue(String assEntity, Object assval, String asstypeName) {
        this.assEntity = assEntity;
        this.assval = assval;
        this.asstypeName = asstypeName;
    }

    public String getAssEntity() {
        return assEntity;
    }

    public Object getAssval() {
        return assval;
    }

    public String getAsstypeName() {
        return asstypeName;
    }

    public String getAssvalName() {
        return assvalName;
    }

    public void setAssvalName(String assvalName) {
        this.assvalName = assvalName;
    }

    /**
     * "type name:value name", as the assist text of a row shows it.
     */
    @Override
    public String toString() {
        // For example, "Customer:A Co" once the value name is set.
        return asstypeName + ":" + assvalName;
    }
}
