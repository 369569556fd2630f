package kd.fi.gl.constant.basedata;

import kd.fi.gl.constant.Constant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Properties of the assistant data bos_assistantdata_detail.
 */
public class AssistantDataDetailConstant extends Constant {

    /**
     * Every key below is bound to this entity, and getEntityKey returns the same name.
     */
    private static final String Entity = "bos_assistantdata_detail";

    public static final PropertyKey Entity_Number = new PropertyKey(Entity, "number");

    /** the assistant-data type (group) the value belongs to */
    public static final PropertyKey Entity_Group = new PropertyKey(Entity, "group");

    @Override
    public String getEntityKey() {
        return Entity;
    }
}
