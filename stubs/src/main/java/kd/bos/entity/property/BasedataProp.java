// Stand-in for the platform type kd.bos.entity.property.BasedataProp: not the real platform, only what the general ledger calls.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.filter.CompareType;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {
    private String baseEntityId;
    private String orgProp;
    private String refIdPropName;
    private DynamicSimpleProperty refIdProp;
    private final List<CompareType> compareTypes = new ArrayList<>();

    public BasedataProp() {
    }

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public String getOrgProp() { return orgProp; }
    public void setOrgProp(String orgProp) { this.orgProp = orgProp; }
    public String getRefIdPropName() { return refIdPropName == null && name != null ? name + "_id" : refIdPropName; }
    public void setRefIdPropName(String refIdPropName) { this.refIdPropName = refIdPropName; }
    public DynamicSimpleProperty getRefIdProp() { return refIdProp; }
    public void setRefIdProp(DynamicSimpleProperty refIdProp) { this.refIdProp = refIdProp; }
    @Override
    public List<CompareType> getCompareTypes() { return compareTypes; }

    public void setComplexType(IDataEntityType complexType) {
        super.setComplexType((DynamicObjectType) complexType);
    }

    public void setDbIgnore(Boolean dbIgnore) {
        super.setDbIgnore(dbIgnore != null && dbIgnore);
    }

    /** The property of the reference's id, a long field (a primary-key field type) as the platform makes it. */
    public DynamicSimpleProperty createRefIDProp() {
        LongProp p = new LongProp();
        p.setName(getRefIdPropName());
        p.setDefaultValue(0L);
        p.setAlias(alias);
        this.refIdProp = p;
        return p;
    }

    private String displayProp;

    public String getDisplayProp() { return displayProp; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }
}
