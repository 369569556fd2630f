// Stand-in for the platform type kd.bos.entity.FlexEntityType: not the real platform, only what the general ledger calls.
package kd.bos.entity;

public class FlexEntityType extends MainEntityType {
    public FlexEntityType() {
    }

    public FlexEntityType(String name) {
        super(name);
    }
}
