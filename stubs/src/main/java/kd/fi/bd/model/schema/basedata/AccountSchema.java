// Stand-in for the platform type kd.fi.bd.model.schema.basedata.AccountSchema: not the real platform, only what the general ledger calls.
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BillSchema;

public class AccountSchema extends BillSchema {
    public AccountSchema() {
        super("bd_accountview");
    }
}
