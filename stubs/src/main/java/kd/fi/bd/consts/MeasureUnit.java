// Stand-in for the platform type kd.fi.bd.consts.MeasureUnit: not the real platform, only what the general ledger calls.
package kd.fi.bd.consts;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class MeasureUnit {
    /** True when the unit belongs to the group, or when no group is required. */
    public static boolean matchGroup(long unitId, long groupId) {
        if (groupId == 0L) {
            return true;
        }
        if (unitId == 0L) {
            return false;
        }
        List<DynamicObject> units = ORM.storeLoad("bd_measureunits", new QFilter[] {new QFilter("id", "=", unitId)});
        if (units.isEmpty()) {
            return false;
        }
        Object group = units.get(0).get("group");
        long unitGroupId = group instanceof DynamicObject ? DynamicObject.toLong(((DynamicObject) group).getPkValue())
                : DynamicObject.toLong(group);
        return unitGroupId == groupId;
    }
}
