// Stand-in for the platform type kd.bos.olap.dataSources.SimpleMemberMetadataItem: not the real platform, only what the general ledger calls.
package kd.bos.olap.dataSources;

public class SimpleMemberMetadataItem extends MetadataItem {
    public SimpleMemberMetadataItem() {
    }

    public SimpleMemberMetadataItem(String name) {
        super(name);
    }
}
