// Stand-in for the platform type kd.bos.orm.sequence.SequenceReader: not the real platform, only what the general ledger calls.
package kd.bos.orm.sequence;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;

/** Hands out primary keys. */
public class SequenceReader {
    private final DBRoute route;

    public SequenceReader(DBRoute route) {
        this.route = route;
    }

    public DBRoute getRoute() {
        return route;
    }

    /** Fills the array with count new ids (the array is made when too short). */
    public Long[] getSequences(Long[] ids, String table, int count) {
        Long[] out = ids == null || ids.length < count ? new Long[count] : ids;
        for (int i = 0; i < count; i++) {
            out[i] = ID.genLongId();
        }
        return out;
    }

    /** Gives every object, and each of its entry rows, a new primary key value. */
    public void autoSetPrimaryKey(Object[] dataEntities, IDataEntityType type) {
        ISimpleProperty pk = type.getPrimaryKey();
        for (Object o : dataEntities) {
            if (pk != null) {
                pk.setValue(o, ID.genLongId());
            } else {
                ((DynamicObject) o).set("id", ID.genLongId());
            }
            for (Object v : ((DynamicObject) o).getValues().values()) {
                if (v instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) v;
                    autoSetPrimaryKey(rows.toArray(), rows.getDynamicObjectType());
                }
            }
        }
    }
}
