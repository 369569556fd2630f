package kd.fi.gl.constant;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Base of the constant classes of an ending-process entity: each names its entity key, and all
 * share the organization and book-type properties every such entity has.
 */
public abstract class Constant {

    /**
     * Empty entity: these properties are named alike on every ending-process entity.
     */
    public static final PropertyKey Entity_Org = new PropertyKey("", "org");

    public static final PropertyKey Entity_AccountBookType = new PropertyKey("", "bookstype");

    public abstract String getEntityKey();

    /**
     * The field key to prepare for prop: "entry.field" for a property of an entry, the plain field
     * key for a property of the bill head (entryProp without a key).
     */
    public static String getSpecifiedKeyToPrepare(PropertyKey entryProp, PropertyKey prop) {
        String entry = entryProp == null ? "" : entryProp.toString();
        String key = prop.toString();
        // Entry "entryentity" with prop "account" gives "entryentity.account"; a null entryProp
        // gives "account".
        return entry == null || entry.isEmpty() ? key : entry + "." + key;
    }
}
