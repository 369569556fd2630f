// Stand-in for the platform type kd.bos.olap.dataSources.MetadataItem: not the real platform, only what the general ledger calls.
package kd.bos.olap.dataSources;

public abstract class MetadataItem {
    private String name;

    protected MetadataItem() {
    }

    protected MetadataItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
