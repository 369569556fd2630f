package kd.fi.gl.wrap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据分录数据包的包装
 */
public class EntryWrapper extends DynWrapper {

    public EntryWrapper(DynamicObject entryDyn) {
        super(entryDyn);
    }

    public DynamicObject getEntryDyn() {
        return getDyn();
    }

    public long getEntryId() {
        return getLong("id");
    }
}
