// Stand-in for the platform type kd.bos.olap.dataSources.MemberMetadataItem: not the real platform, only what the general ledger calls.
package kd.bos.olap.dataSources;

import kd.bos.olap.metadata.MemberStorageTypes;

public class MemberMetadataItem extends MetadataItem {
    private AggTagExpressionMetadataItem expression;
    private MemberStorageTypes storageType = MemberStorageTypes.Stored;

    public MemberMetadataItem() {
    }

    public MemberMetadataItem(String name) {
        super(name);
    }

    public AggTagExpressionMetadataItem getExpression() {
        return expression;
    }

    public void setExpression(AggTagExpressionMetadataItem expression) {
        this.expression = expression;
    }

    public MemberStorageTypes getStorageType() {
        return storageType;
    }

    public void setStorageType(MemberStorageTypes storageType) {
        this.storageType = storageType;
    }
}
