// Stand-in for the platform type kd.fi.bd.model.schema.basedata.AssistantDataDetailSchema: not the real platform, only what the general ledger calls.
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.property.Prop;

public class AssistantDataDetailSchema extends BillSchema {
    public static final AssistantDataDetailSchema INSTANCE = new AssistantDataDetailSchema();

    public final Prop group = new Prop(entity, "group");

    public AssistantDataDetailSchema() {
        super("bos_assistantdata_detail");
    }
}
