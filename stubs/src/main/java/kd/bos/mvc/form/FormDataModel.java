// Stand-in for the platform type kd.bos.mvc.form.FormDataModel: not the real platform, only what the general ledger calls.
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

/** The data model of a form view (the plain model, plus the current-row helpers form plug-ins call). */
public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel() {
    }

    public FormDataModel(String entityName) {
        super(entityName);
    }

    public FormDataModel(MainEntityType entityType) {
        super(entityType);
    }

    public FormDataModel(DynamicObject dataEntity) {
        super(dataEntity);
    }

    public DynamicObject getEntryCurrentRow(String entryKey) {
        return getEntryRowEntity(entryKey, getEntryCurrentRowIndex(entryKey));
    }

    public DynamicObject getEntryEntity(String entryKey, int row) {
        return getEntryRowEntity(entryKey, row);
    }
}
