/*
 * Names the account and currency of gl_assgrpdefaultval's entry rows as property keys. Both use
 * the three-argument PropertyKey, which takes the entity and the entry collection "entryentity".
 */
package kd.fi.gl.constant.voucher;

import kd.fi.gl.constant.Constant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Fields of the default accounting-dimension values (gl_assgrpdefaultval) and its entry rows.
 */
public class AssgrpDefaultValConstant extends Constant {

    private static final String Entity = "gl_assgrpdefaultval";

    private static final String Entry = "entryentity";

    public static final PropertyKey Entry_Account = new PropertyKey(Entity, Entry, "account");

    public static final PropertyKey Entry_Currency = new PropertyKey(Entity, Entry, "currency");

    @Override
    public String getEntityKey() {
        return Entity;
    }
}
