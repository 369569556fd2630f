// Stand-in for the platform type kd.fi.bd.model.schema.property.BaseDataProp: not the real platform, only what the general ledger calls.
package kd.fi.bd.model.schema.property;

import kd.fi.bd.model.schema.BillSchema;

public class BaseDataProp<T extends BillSchema> extends Prop {
    private final T schema;

    public BaseDataProp(T schema, String entity, String name) {
        super(entity, name);
        this.schema = schema;
    }

    public BaseDataProp(T schema, Prop parent, String name) {
        super(parent, name);
        this.schema = schema;
    }

    public T getSchema() {
        return schema;
    }

    public Prop toInnerProp(Prop innerProp) {
        return new Prop(this, innerProp.toFullName());
    }

    public String toStringWithID() {
        return toFullNameWithID();
    }
}
