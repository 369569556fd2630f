// Stand-in for the platform type kd.bos.entity.validate.ValidateContext: not the real platform, only what the general ledger calls.
package kd.bos.entity.validate;


import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class ValidateContext {
    private MainEntityType billEntityType;
    private EntityType subEntityType;
    private final ValidateResultCollection validateResults = new ValidateResultCollection();

    public ValidateContext() {
    }

    public ValidateContext(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
        this.subEntityType = billEntityType;
    }

    public MainEntityType getBillEntityType() { return billEntityType; }
    public void setBillEntityType(MainEntityType billEntityType) { this.billEntityType = billEntityType; }
    public EntityType getSubEntityType() { return subEntityType; }
    public void setSubEntityType(EntityType subEntityType) { this.subEntityType = subEntityType; }
    public ValidateResultCollection getValidateResults() { return validateResults; }
}
