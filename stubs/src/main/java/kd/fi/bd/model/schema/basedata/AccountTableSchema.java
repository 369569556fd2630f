// Stand-in for the platform type kd.fi.bd.model.schema.basedata.AccountTableSchema: not the real platform, only what the general ledger calls.
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.property.ParentProp;
import kd.fi.bd.model.schema.property.Prop;

public class AccountTableSchema extends BillSchema {
    public static final AccountTableSchema instance = new AccountTableSchema();

    public final ParentProp comAssistEntry = new ParentProp(entity, "comassistentry");
    public final Prop isBalanced = new Prop(comAssistEntry, "isbalance");

    public AccountTableSchema() {
        super("bd_accounttable");
    }
}
