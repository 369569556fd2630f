// Stand-in for the platform type kd.fi.bd.model.schema.basedata.AccountSchema: not the real platform, only what the general ledger calls.
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.property.Prop;

public class AccountSchema extends BillSchema {
    public final Prop masterID;

    public AccountSchema() {
        super("bd_accountview");
        this.masterID = new Prop(entity, "masterid");
    }
}
