package kd.fi.gl.finalprocess.info.scheme;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;

/**
 * A field of an ending-process entity: the entity, the entry it sits on (empty for a bill head
 * field) and its key. (entity, key) names a head field or an entry itself; (entity, entry, key) a
 * field of an entry row.
 */
public class PropertyKey {

    public final String entity;

    public final String entry;

    public final String key;

    public PropertyKey(String entity, String key) {
        this(entity, "", key);
    }

    public PropertyKey(String entity, String entry, String key) {
        // Nulls become "", so the parts are never null and equals, hashCode and isEntryField need
        // no null checks.
        this.entity = entity == null ? "" : entity;
        this.entry = entry == null ? "" : entry;
        this.key = key == null ? "" : key;
    }

    public String getEntityKey() {
        return entity;
    }

    public String getEntryKey() {
        return entry;
    }

    public String getKey() {
        return key;
    }

    public boolean isEntryField() {
        return !entry.isEmpty();
    }

    /**
     * The field key as a row (or the head) of its own entity reads it.
     */
    @Override
    public String toString() {
        // Only the key: entity and entry are left out, so an entry field gives its bare column
        // key.
        return key;
    }

    /**
     * The field key for a form of the entity; the key is the same whichever form asks.
     */
    public String toString(String entityId) {
        // entityId does not change the result.
        return key;
    }

    /**
     * The field key seen from the bill head of the entity: "entry.key" for an entry field.
     */
    public String toStringOnEntry(String entityType) {
        // Entry "entryentity" with key "account" gives "entryentity.account"; entityType does not
        // change the result.
        return isEntryField() ? entry + "." + key : key;
    }

    /**
     * The id of the referenced base data, e.g. "currencyid.id".
     */
    public String toIDString() {
        // Built from the key alone, so an entry field gives "key.id" without the entry.
        return key + ".id";
    }

    /**
     * The number of the referenced base data, e.g. "account.number".
     */
    public String toNumberString() {
        return key + ".number";
    }

    /**
     * A filter on this field when querying its own entity.
     */
    public QFilter getFilter(String cp, Object value) {
        // Uses the bare key, without the entry prefix.
        return new QFilter(key, cp, value);
    }

    /**
     * A filter on this field when querying the given entity from its bill head.
     */
    public QFilter getFilter(String entityId, String cp, Object value) {
        return new QFilter(toStringOnEntry(entityId), cp, value);
    }

    /**
     * The select fields of the properties for a head-level load, joined with commas.
     */
    public static String getSelectPropertyFields(PropertyKey... props) {
        // distinct drops duplicates after the prefixes are added and keeps first-seen order, so
        // two keys for "org" give "org" once.
        return Arrays.stream(props).map(p -> p.toStringOnEntry(p.entity)).distinct().collect(Collectors.joining(","));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so a subclass instance never equals a PropertyKey.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PropertyKey that = (PropertyKey) o;
        // All three parts count: the same key on the head and on an entry are different keys.
        return entity.equals(that.entity) && entry.equals(that.entry) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entity, entry, key);
    }
}
