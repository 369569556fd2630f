// Stand-in for the platform type kd.fi.bd.model.schema.basedata.CurrencySchema: not the real platform, only what the general ledger calls.
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BillSchema;

public class CurrencySchema extends BillSchema {
    public CurrencySchema() {
        super("bd_currency");
    }
}
