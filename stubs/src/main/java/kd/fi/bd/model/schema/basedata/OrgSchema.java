// Stand-in for the platform type kd.fi.bd.model.schema.basedata.OrgSchema: not the real platform, only what the general ledger calls.
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BillSchema;

public class OrgSchema extends BillSchema {
    public OrgSchema() {
        super("bos_org");
    }
}
