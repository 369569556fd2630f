// Stand-in for the platform type kd.bos.olap.dataSources.TagMetadataItem: not the real platform, only what the general ledger calls.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class TagMetadataItem extends MetadataItem {
    private List<String> members = new ArrayList<>();

    public TagMetadataItem(String tag) {
        super(tag);
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members == null ? new ArrayList<>() : members;
    }
}
