// Stand-in for the platform type kd.bos.dataentity.entity.DataEntityState: not the real platform, only what the general ledger calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {
    protected final DynamicObject owner;
    protected boolean fromDatabase;
    protected PkSnapshotSet pkSnapshotSet;
    protected final BitSet dirtyFlag = new BitSet();
    protected final BitSet bizChangeFlag = new BitSet();
    protected final Map<String, Integer> entryStartRows = new HashMap<>();

    public DataEntityState() {
        this(null);
    }

    public DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public PkSnapshotSet getPkSnapshotSet() {
        return pkSnapshotSet;
    }

    public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
        this.pkSnapshotSet = pkSnapshotSet;
    }

    void markChanged(int ordinal) {
        if (ordinal >= 0) {
            dirtyFlag.set(ordinal);
            bizChangeFlag.set(ordinal);
        }
    }

    public void setDirty(boolean dirty) {
        if (!dirty) {
            dirtyFlag.clear();
        } else if (owner != null) {
            dirtyFlag.set(0, owner.getDataEntityType().getProperties().size());
        }
    }

    public boolean isDirty() {
        return !dirtyFlag.isEmpty();
    }

    public void setBizChanged(boolean changed) {
        if (!changed) {
            bizChangeFlag.clear();
        } else if (owner != null) {
            bizChangeFlag.set(0, owner.getDataEntityType().getProperties().size());
        }
    }

    public void setBizChanged(int ordinal, boolean changed) {
        if (ordinal >= 0) {
            bizChangeFlag.set(ordinal, changed);
        }
    }

    /** Stand-in only: takes another state's changed (dirty, biz-changed) flags (StoreSupport.copy of a form's data). */
    public void copyChangesFrom(DataEntityState src) {
        dirtyFlag.or(src.dirtyFlag);
        bizChangeFlag.or(src.bizChangeFlag);
    }

    public boolean isBizChanged() {
        return !bizChangeFlag.isEmpty();
    }

    private List<IDataEntityProperty> byFlag(BitSet flags) {
        List<IDataEntityProperty> list = new ArrayList<>();
        if (owner != null) {
            for (IDataEntityProperty p : owner.getDataEntityType().getProperties()) {
                if (p.getOrdinal() >= 0 && flags.get(p.getOrdinal())) {
                    list.add(p);
                }
            }
        }
        return list;
    }

    public List<IDataEntityProperty> getBizChangedProperties() {
        return byFlag(bizChangeFlag);
    }

    public List<IDataEntityProperty> GetDirtyProperties() {
        return byFlag(dirtyFlag);
    }

    public List<IDataEntityProperty> GetDirtyProperties(boolean includeChild) {
        return byFlag(dirtyFlag);
    }

    /** The index of the first entry row shown (paged entries); 0 unless set. */
    public int getEntryStartRowIndex(String entryKey) {
        return entryStartRows.getOrDefault(entryKey, 0);
    }

    public void setEntryStartRowIndex(String entryKey, int startRowIndex) {
        entryStartRows.put(entryKey, startRowIndex);
    }
}
