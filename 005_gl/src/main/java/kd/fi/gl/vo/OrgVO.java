package kd.fi.gl.vo;

/**
 * An organization shown in a tree: its name.
 */
public class OrgVO {

    private final String name;

    /**
     * The name is fixed at construction.
     */
    public OrgVO(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
