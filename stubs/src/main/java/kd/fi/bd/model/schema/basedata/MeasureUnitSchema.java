// Stand-in for the platform type kd.fi.bd.model.schema.basedata.MeasureUnitSchema: not the real platform, only what the general ledger calls.
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BillSchema;

public class MeasureUnitSchema extends BillSchema {
    public MeasureUnitSchema() {
        super("bd_measureunits");
    }
}
