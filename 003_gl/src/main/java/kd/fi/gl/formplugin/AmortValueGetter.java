/*
 * Reads planning values from a data model: the plantype and targetrowid fields of a given entry
 * row, and the detailentry collection, all taken straight from the wrapped IDataModel.
 */
package kd.fi.gl.formplugin;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 摊销计划值获取器
 *
 */
public class AmortValueGetter {
    private final IDataModel model;

    protected AmortValueGetter(IDataModel model) {
        this.model = model;
    }

    protected String getPlanType(int rowIndex) {
        return (String) model.getValue("plantype", rowIndex);
    }

    protected String getTargetRowId(int rowIndex) {
        return (String) model.getValue("targetrowid", rowIndex);
    }

    protected DynamicObjectCollection getDetailEntry() {
        return model.getEntryEntity("detailentry");
    }
}
