/*
 * Wraps one voucher-entry data package, adding its entry id and a setter for reference properties
 * on top of the generic typed reads.
 */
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

    /**
     * 替换分录上的引用属性（子类据此刷新缓存的值）
     */
    public void setDynamicObject(String key, DynamicObject value) {
        set(key, value);
    }

    /**
     * Same "id" read as getId.
     */
    public long getEntryId() {
        return getLong("id");
    }
}
