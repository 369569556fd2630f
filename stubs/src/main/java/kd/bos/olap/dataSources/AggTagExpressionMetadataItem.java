// Stand-in for the platform type kd.bos.olap.dataSources.AggTagExpressionMetadataItem: not the real platform, only what the general ledger calls.
package kd.bos.olap.dataSources;

/** An aggregate member expression: the sum over the members carrying the tag. */
public class AggTagExpressionMetadataItem extends MetadataItem {
    private String tags;

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
