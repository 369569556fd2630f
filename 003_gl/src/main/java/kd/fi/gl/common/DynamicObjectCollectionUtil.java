package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Helpers for the values of multi-select base-data fields.
 */
public class DynamicObjectCollectionUtil {

    /**
     * Each row of a multi-select value holds its selected base data under this key.
     */
    private static final String BASE_DATA = "fbasedataid";

    private DynamicObjectCollectionUtil() {
    }

    /**
     * The selected base data of a multi-select field, in order; empty rows are skipped.
     */
    public static List<DynamicObject> getMultiDynamicObjects(DynamicObjectCollection values) {
        // Never returns null: a null collection gives an empty list.
        List<DynamicObject> result = new ArrayList<>(values == null ? 0 : values.size());
        if (values == null) {
            return result;
        }
        for (DynamicObject row : values) {
            DynamicObject baseData = row.getDynamicObject(BASE_DATA);
            // Rows without base data are skipped, so the result can be shorter than the
            // collection.
            if (baseData != null) {
                result.add(baseData);
            }
        }
        return result;
    }
}
