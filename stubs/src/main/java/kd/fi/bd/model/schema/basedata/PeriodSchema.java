// Stand-in for the platform type kd.fi.bd.model.schema.basedata.PeriodSchema: not the real platform, only what the general ledger calls.
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BillSchema;

public class PeriodSchema extends BillSchema {
    public PeriodSchema() {
        super("bd_period");
    }
}
