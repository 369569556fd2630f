// Stand-in for the platform type kd.bos.dataentity.entity.PkSnapshotSet: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

public class PkSnapshotSet {
    public List<PkSnapshot> Snapshots = new ArrayList<>();

    public PkSnapshotSet() {
    }

    public PkSnapshotSet(int capacity) {
        Snapshots = new ArrayList<>(capacity);
    }
}
