// Stand-in for the platform type kd.fi.bd.model.schema.basedata.AccountBookSchema: not the real platform, only what the general ledger calls.
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.BillSchema;
import kd.fi.bd.model.schema.property.BaseDataProp;
import kd.fi.bd.model.schema.property.Prop;

public class AccountBookSchema extends BillSchema {
    public final BaseDataProp<OrgSchema> org = new BaseDataProp<>(new OrgSchema(), entity, "org");
    public final BaseDataProp<CurrencySchema> localeCurrency = new BaseDataProp<>(new CurrencySchema(), entity, "basecurrency");
    public final Prop enable = new Prop(entity, "enable");
    public final Prop isBizUnit = new Prop(entity, "isbizunit");

    public AccountBookSchema() {
        super("gl_accountbook");
    }
}
