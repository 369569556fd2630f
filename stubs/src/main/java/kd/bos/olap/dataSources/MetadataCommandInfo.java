// Stand-in for the platform type kd.bos.olap.dataSources.MetadataCommandInfo: not the real platform, only what the general ledger calls.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.olap.metadata.OlapDataTypes;

public class MetadataCommandInfo extends CommandInfo {
    private MetadataTypes metadataType;
    private CommandTypes action;
    private String name;
    private String ownerUniqueName;
    private OlapDataTypes dataType;
    private String tagDefinitions;
    private String defaultMemberName;
    private boolean supportSimpleMember;
    private final List<String> partitions = new ArrayList<>();
    private final List<MetadataItem> items = new ArrayList<>();

    public MetadataTypes getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(MetadataTypes metadataType) {
        this.metadataType = metadataType;
    }

    public CommandTypes getAction() {
        return action;
    }

    public void setAction(CommandTypes action) {
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerUniqueName() {
        return ownerUniqueName;
    }

    public void setOwnerUniqueName(String ownerUniqueName) {
        this.ownerUniqueName = ownerUniqueName;
    }

    public OlapDataTypes getDataType() {
        return dataType;
    }

    public void setDataType(OlapDataTypes dataType) {
        this.dataType = dataType;
    }

    public String getTagDefinitions() {
        return tagDefinitions;
    }

    public void setTagDefinitions(String tagDefinitions) {
        this.tagDefinitions = tagDefinitions;
    }

    public String getDefaultMemberName() {
        return defaultMemberName;
    }

    public void setDefaultMemberName(String defaultMemberName) {
        this.defaultMemberName = defaultMemberName;
    }

    public boolean isSupportSimpleMember() {
        return supportSimpleMember;
    }

    public void setSupportSimpleMember(boolean supportSimpleMember) {
        this.supportSimpleMember = supportSimpleMember;
    }

    public void addPartitions(String... dims) {
        for (String d : dims) {
            partitions.add(d);
        }
    }

    public List<String> getPartitions() {
        return partitions;
    }

    public List<MetadataItem> getItems() {
        return items;
    }
}
