// Stand-in for the platform type kd.bos.entity.datamodel.events.PropertyChangedArgs: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {
    private IDataEntityProperty property;
    private ChangeData[] changeSet;

    public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public IDataEntityProperty getProperty() { return property; }
    public ChangeData[] getChangeSet() { return changeSet; }
}
