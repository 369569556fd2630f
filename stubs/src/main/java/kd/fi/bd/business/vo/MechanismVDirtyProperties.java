// Stand-in for the platform type kd.fi.bd.business.vo.MechanismVDirtyProperties: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** What changed on a voucher against its stored copy. */
public class MechanismVDirtyProperties {
    private final List<IDataEntityProperty> changedProperties = new ArrayList<>();
    private final List<Integer> addedEntryRows = new ArrayList<>();
    private final List<Integer> deletedEntryRows = new ArrayList<>();

    public List<IDataEntityProperty> getChangedProperties() {
        return changedProperties;
    }

    public List<Integer> getAddedEntryRows() {
        return addedEntryRows;
    }

    public List<Integer> getDeletedEntryRows() {
        return deletedEntryRows;
    }
}
