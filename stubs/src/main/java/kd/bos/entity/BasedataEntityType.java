// Stand-in for the platform type kd.bos.entity.BasedataEntityType: not the real platform, only what the general ledger calls.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private String nameProperty = "name";
    private String numberProperty = "number";
    private String masteridPropName = "masterid";
    private int masteridType;

    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() { return nameProperty; }
    public void setNameProperty(String nameProperty) { this.nameProperty = nameProperty; }
    public String getNumberProperty() { return numberProperty; }
    public void setNumberProperty(String numberProperty) { this.numberProperty = numberProperty; }
    public String getMasteridPropName() { return masteridPropName; }
    public void setMasteridPropName(String masteridPropName) { this.masteridPropName = masteridPropName; }
    public int getMasteridType() { return masteridType; }
    public void setMasteridType(int masteridType) { this.masteridType = masteridType; }
}
