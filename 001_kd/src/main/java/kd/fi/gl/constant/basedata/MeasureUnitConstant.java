package kd.fi.gl.constant.basedata;

import kd.fi.gl.constant.Constant;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Properties of the measure unit base data bd_measureunits.
 */
public class MeasureUnitConstant extends Constant {

    /**
     * Entity key for every PropertyKey in this class, and the value getEntityKey returns.
     */
    private static final String Entity = "bd_measureunits";

    /** 数量精度 */
    public static final PropertyKey Entity_QTY_Scale = new PropertyKey(Entity, "precision");

    @Override
    public String getEntityKey() {
        return Entity;
    }
}
