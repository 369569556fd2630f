package kd.fi.gl.vo;

/**
 * One configured field of a report (form gl_report_field_seting): the field key, the voucher
 * property it shows or filters on (fieldMark), whether it is preset ("1") and its use: "1" a
 * display field, "2" a filter field.
 */
public class ReportFieldSettingVo {

    private String field;

    private String fieldMark;

    private String isSys;

    private String type;

    /**
     * Leaves every field null.
     */
    public ReportFieldSettingVo() {
    }

    /**
     * isSys and type have no setters and can be given only here. Compare them as text ("1", "2").
     */
    public ReportFieldSettingVo(String field, String fieldMark, String isSys, String type) {
        this.field = field;
        this.fieldMark = fieldMark;
        this.isSys = isSys;
        this.type = type;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFieldMark() {
        return fieldMark;
    }

    public void setFieldMark(String fieldMark) {
        this.fieldMark = fieldMark;
    }

    public String getIsSys() {
        return isSys;
    }

    public String getType() {
        return type;
    }
}
