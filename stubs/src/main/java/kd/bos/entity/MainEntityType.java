// Stand-in for the platform type kd.bos.entity.MainEntityType: not the real platform, only what the general ledger calls.
package kd.bos.entity;

import java.util.Collection;

public class MainEntityType extends EntityType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /**
     * Properties are ignored here, where the platform trims the type to them.
     */
    @Override
    public MainEntityType getSubEntityType(Collection<String> properties) {
        return this;
    }

    public void clearRefEntityTypeVer() {
    }

    public void clearSubEntityTypecache() {
    }
}
