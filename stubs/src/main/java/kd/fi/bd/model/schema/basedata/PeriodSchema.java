// Stand-in for the platform type kd.fi.bd.model.schema.basedata.PeriodSchema: not the real platform, only what the general ledger calls.
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.property.Prop;

public class PeriodSchema extends BillSchema {
    public final Prop periodYear = new Prop(entity, "periodyear");
    public final Prop periodNumber = new Prop(entity, "periodnumber");
    public final Prop beginDate = new Prop(entity, "begindate");
    public final Prop endDate = new Prop(entity, "enddate");

    public PeriodSchema() {
        super("bd_period");
    }
}
