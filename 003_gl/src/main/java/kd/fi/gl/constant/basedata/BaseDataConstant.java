package kd.fi.gl.constant.basedata;

import kd.fi.gl.constant.Constant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Properties of a base-data type (the entity object a dimension takes its values from).
 */
public class BaseDataConstant extends Constant {

    /**
     * Only the number is read from a base-data type here. getEntityKey returns this name.
     */
    private static final String Entity = "bos_entityobject";

    public static final PropertyKey Entity_Number = new PropertyKey(Entity, "number");

    @Override
    public String getEntityKey() {
        return Entity;
    }
}
