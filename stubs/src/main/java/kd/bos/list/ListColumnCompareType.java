// Stand-in for the platform type kd.bos.list.ListColumnCompareType: not the real platform, only what the general ledger calls.
package kd.bos.list;

public class ListColumnCompareType {
    private final String id;
    private final String name;

    public ListColumnCompareType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
