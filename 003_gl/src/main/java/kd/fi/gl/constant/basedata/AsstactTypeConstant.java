/*
 * Names properties of bd_asstacttype as property keys and loads dimension types through them.
 * loadEntity joins the requested keys into one select list and loads the objects that match the
 * filters. Each object is wrapped in a DynamicEntity, so callers read its values by the same keys.
 */
package kd.fi.gl.constant.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.constant.Constant;
import kd.fi.gl.finalprocess.info.scheme.DynamicEntity;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * Properties of the accounting dimension type bd_asstacttype.
 */
public class AsstactTypeConstant extends Constant {

    private static final String Entity = "bd_asstacttype";

    public static final PropertyKey Entity_ID = new PropertyKey(Entity, "id");

    public static final PropertyKey Entity_Name = new PropertyKey(Entity, "name");

    public static final PropertyKey Entity_Number = new PropertyKey(Entity, "number");

    /** the base-data type the values come from */
    public static final PropertyKey Entity_BaseDataType = new PropertyKey(Entity, "valuesource");

    /** the assistant-data group the values come from */
    public static final PropertyKey Entity_AssistantType = new PropertyKey(Entity, "assistanttype");

    public static final PropertyKey Entity_ValueType = new PropertyKey(Entity, "valuetype");

    @Override
    public String getEntityKey() {
        return Entity;
    }

    /**
     * Loads the dimension types that pass all filters, with the given properties.
     */
    public List<DynamicEntity> loadEntity(List<QFilter> filters, PropertyKey[] props) {
        // Only the properties in props are selected, joined into one field list by PropertyKey.
        String selectFields = PropertyKey.getSelectPropertyFields(props);
        // All filters are handed to load together. An empty filter list hands it an empty array.
        DynamicObject[] objects = BusinessDataServiceHelper.load(getEntityKey(), selectFields,
                filters.toArray(new QFilter[0]));
        // The list is sized to the loaded count and keeps the load order. No loaded objects gives
        // an empty list.
        List<DynamicEntity> entities = new ArrayList<>(objects.length);
        for (DynamicObject object : objects) {
            entities.add(new DynamicEntity(object));
        }
        return entities;
    }
}
