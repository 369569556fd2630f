// Stand-in for the platform type kd.bos.basedata.query.BillTypeQueryHelper: not the real platform, only what the general ledger calls.
package kd.bos.basedata.query;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Bill types (bos_billtype: billformid) of a form. */
public class BillTypeQueryHelper {
    public static DynamicObjectCollection queryAllBillType(String formId, String selectFields) {
        return QueryServiceHelper.query("bos_billtype", selectFields, new QFilter[] {new QFilter("billformid", "=", formId)});
    }
}
