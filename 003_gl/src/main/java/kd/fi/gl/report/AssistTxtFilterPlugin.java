package kd.fi.gl.report;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.fi.gl.enums.basedata.AssistValueType;

/**
 * Assist report filter whose dimension rows may be of the manual-text kind: such rows are filtered
 * by the text typed in "textinput" instead of picked values, and the text column is shown only when
 * a row needs it.
 */
public class AssistTxtFilterPlugin extends AssistRptFilterPlugin {

    protected static final String ENTRY_ENTITY = "entryentity";
    protected static final String FIELD_NAME = "fieldname";
    protected static final String TEXT_INPUT = "textinput";
    protected static final String VALUE = "value";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Which column shows depends on the rows, so it is worked out again for new data.
        setVisibleAssistEntry();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (FIELD_NAME.equals(e.getProperty().getName())) {
            // A new dimension on the row makes its typed text meaningless.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (rowIndex >= 0) {
                this.getModel().setValue(TEXT_INPUT, null, rowIndex);
            }
            setVisibleAssistEntry();
        }
    }

    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        // A loaded scheme can bring manual-text rows, so the columns are set again to match.
        super.loadOtherEntryFilter(scheme);
        setVisibleAssistEntry();
    }

    /**
     * The dimension-row fields, besides the dimension and its values, that a saved filter scheme
     * carries back into the rows.
     */
    protected String[] getFields() {
        return new String[] {TEXT_INPUT};
    }

    /**
     * Manual-text rows edit "textinput" and lock "value"; the other rows edit "value".
     */
    protected void setVisibleAssistEntry() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int size = model.getEntryRowCount(ENTRY_ENTITY);
        // Enablement is set per row but visibility per column, so the text column shows if any row
        // is manual-text.
        boolean isManualAssist = false;
        for (int i = 0; i < size; i++) {
            DynamicObject fieldNameDyn = (DynamicObject) model.getValue(FIELD_NAME, i);
            // A row without a dimension keeps its current enablement.
            if (fieldNameDyn == null) {
                continue;
            }
            if (AssistValueType.isManualTxt(fieldNameDyn.getString("valuetype"))) {
                isManualAssist = true;
                view.setEnable(true, i, TEXT_INPUT);
                view.setEnable(false, i, VALUE);
            } else {
                view.setEnable(true, i, VALUE);
            }
        }
        view.setVisible(isManualAssist, TEXT_INPUT);
    }
}
