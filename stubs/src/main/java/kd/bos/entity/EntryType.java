// Stand-in for the platform type kd.bos.entity.EntryType: not the real platform, only what the general ledger calls.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
