// Stand-in for the platform type kd.bos.entity.filter.CompareType: not the real platform, only what the general ledger calls.
package kd.bos.entity.filter;

public class CompareType implements java.io.Serializable {
    private String id;
    private String name;
    private String value;

    public CompareType(String id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    public CompareType() {
    }
}
