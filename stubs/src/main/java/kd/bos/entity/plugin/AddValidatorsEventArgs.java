// Stand-in for the platform type kd.bos.entity.plugin.AddValidatorsEventArgs: not the real platform, only what the general ledger calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
    private final DynamicObject[] dataEntities;
    private final List<AbstractValidator> validators;

    public AddValidatorsEventArgs(DynamicObject[] dataEntities, List<AbstractValidator> validators) {
        this.dataEntities = dataEntities;
        this.validators = validators == null ? new ArrayList<>() : validators;
    }

    public DynamicObject[] getDataEntities() { return dataEntities; }
    public List<AbstractValidator> getValidators() { return validators; }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }
}
