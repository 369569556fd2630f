// Stand-in for the platform type kd.bos.entity.datamodel.events.RegisterPropertyArgs: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel.events;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

public class RegisterPropertyArgs {
    private final EntityType entityType;
    private final List<String> selectFields;
    private final List<IDataEntityProperty> registerProperties;

    public RegisterPropertyArgs(EntityType entityType, List<String> selectFields, List<IDataEntityProperty> registerProperties) {
        this.entityType = entityType;
        this.selectFields = selectFields;
        this.registerProperties = registerProperties;
    }

    public EntityType getEntityType() { return entityType; }
    public List<String> getSelectFields() { return selectFields; }
    public List<IDataEntityProperty> getRegisterProperties() { return registerProperties; }
}
