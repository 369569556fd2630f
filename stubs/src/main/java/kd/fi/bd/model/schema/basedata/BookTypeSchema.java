// Stand-in for the platform type kd.fi.bd.model.schema.basedata.BookTypeSchema: not the real platform, only what the general ledger calls.
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BillSchema;

public class BookTypeSchema extends BillSchema {
    public BookTypeSchema() {
        super("bd_accountbookstype");
    }
}
