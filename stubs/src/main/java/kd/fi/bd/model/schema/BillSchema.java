// Stand-in for the platform type kd.fi.bd.model.schema.BillSchema: not the real platform, only what the general ledger calls.
package kd.fi.bd.model.schema;

import kd.fi.bd.model.schema.property.Prop;

public class BillSchema {
    public final String entity;
    public final Prop id;

    public BillSchema(String entity) {
        this.entity = entity;
        this.id = new Prop(entity, "id");
    }
}
