// Stand-in for the platform type kd.fi.bd.model.schema.property.ParentProp: not the real platform, only what the general ledger calls.
package kd.fi.bd.model.schema.property;

public class ParentProp extends Prop {
    public ParentProp(String entity, String name) {
        super(entity, name);
    }

    public ParentProp(Prop parent, String name) {
        super(parent, name);
    }
}
