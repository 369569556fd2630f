// Stand-in for the platform type kd.bos.entity.report.ReportColumn: not the real platform, only what the general ledger calls.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.FmtField;

public class ReportColumn extends AbstractReportColumn {
    private String fieldType = "text";
    private String entityId;
    private String displayProp;
    private String currencyField;
    private String measureUnitField;
    private String dateIndex;
    private boolean hyperlink;
    private int scale = -1;
    private boolean zeroShow;
    private IDataEntityProperty fieldProperty;
    private String dataField;

    public String getFieldType() { return fieldType; }
    public void setFieldType(String fieldType) { this.fieldType = fieldType; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getDisplayProp() { return displayProp; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }
    public String getCurrencyField() { return currencyField; }
    public void setCurrencyField(String currencyField) { this.currencyField = currencyField; }
    public String getMeasureUnitField() { return measureUnitField; }
    public void setMeasureUnitField(String measureUnitField) { this.measureUnitField = measureUnitField; }
    public String getDateIndex() { return dateIndex; }
    public void setDateIndex(String dateIndex) { this.dateIndex = dateIndex; }
    public boolean isHyperlink() { return hyperlink; }
    public void setHyperlink(boolean hyperlink) { this.hyperlink = hyperlink; }
    public int getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
    public boolean isZeroShow() { return zeroShow; }
    public void setZeroShow(boolean zeroShow) { this.zeroShow = zeroShow; }
    public IDataEntityProperty getFieldProperty() { return fieldProperty; }
    public void setFieldProperty(IDataEntityProperty fieldProperty) { this.fieldProperty = fieldProperty; }
    /** Stand-in only: the query's field a designed base-data column shows, where its metadata binds it to another field. */
    public String getDataField() { return dataField; }
    public void setDataField(String dataField) { this.dataField = dataField; }

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_BASEDATA = "basedata";
    public static final String TYPE_AMOUNT = "amount";
    public static final String TYPE_DECIMAL = "decimal";
    public static final String TYPE_INTEGER = "integer";
    public static final String TYPE_DATE = "date";

    public void setHide(Boolean hide) { setHide(hide != null && hide); }
    public void setHyperlink(Boolean hyperlink) { this.hyperlink = hyperlink != null && hyperlink; }

    public static ReportColumn createBaseDataColumn(String fieldKey, String entityId) {
        ReportColumn col = new ReportColumn();
        col.setFieldKey(fieldKey);
        col.setFieldType(TYPE_BASEDATA);
        col.setEntityId(entityId);
        return col;
    }

    public static ReportColumn createBaseDataPropColumn(String fieldKey, String refBaseDataField, String displayProp) {
        ReportColumn col = new ReportColumn();
        col.setFieldKey(fieldKey);
        col.setFieldType("basedataprop");
        col.setEntityId(refBaseDataField);
        col.setDisplayProp(displayProp);
        return col;
    }

    public static NumberFormatProvider initNumberFormatProvider(DynamicObjectCollection rows, List<ReportColumn> columns) {
        List<FmtField> fields = new ArrayList<>();
        for (ReportColumn c : columns) {
            if (c.getCurrencyField() != null && !c.getCurrencyField().isEmpty()) {
                fields.add(new FmtField(c.getFieldProperty(), c.getFieldKey(), c.getCurrencyField()));
            }
        }
        return new NumberFormatProvider(fields, rows);
    }
}
