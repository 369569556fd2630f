// Stand-in for the platform type kd.bos.dataentity.entity.BoolDataEntityState: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class BoolDataEntityState extends DataEntityState {
    public BoolDataEntityState() {
    }

    public BoolDataEntityState(DynamicObject owner) {
        super(owner);
    }

    public BitSet getDirtyFlag() {
        return dirtyFlag;
    }

    public BitSet getBizChangeFlag() {
        return bizChangeFlag;
    }
}
