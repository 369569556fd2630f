package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.vo.ReportFieldSettingVo;

/**
 * The extra voucher fields a report shows or filters on, as set on the form gl_report_field_seting
 * for the report's form id.
 */
public class ReportFieldSettingUtil {

    private static final String SETTING_ENTITY = "gl_report_field_seting";

    /**
     * These type codes are stored on each ReportFieldSettingVo and used to split display from
     * filter fields.
     */
    private static final String TYPE_DISPLAY = "1";

    private static final String TYPE_FILTER = "2";

    /**
     * All configured fields of the report: the display fields, then the filter fields. The form
     * opens on new data filled from these configs, so each save stores a new record of the form
     * id; the latest (the highest id) holds the settings.
     */
    public static List<ReportFieldSettingVo> getConfigs(String formId) {
        List<ReportFieldSettingVo> configs = new ArrayList<>(16);
        // Newest first and at most one record, so only the latest save is read.
        DynamicObject[] settings = BusinessDataServiceHelper.load(SETTING_ENTITY,
                "formid,displayentryentity.displaycombofield,displayentryentity.displaytextfield,"
                        + "displayentryentity.displayissys,filterentryentity.filtercombofield,"
                        + "filterentryentity.filtertextfield,filterentryentity.filterissys",
                new QFilter[]{new QFilter("formid", "=", formId)}, "id desc", 1);
        // A report with no saved settings gets an empty list.
        if (settings.length == 0) {
            return configs;
        }
        DynamicObject setting = settings[0];
        for (DynamicObject row : setting.getDynamicObjectCollection("displayentryentity")) {
            configs.add(new ReportFieldSettingVo(row.getString("displaycombofield"), row.getString("displaytextfield"),
                    row.getString("displayissys"), TYPE_DISPLAY));
        }
        for (DynamicObject row : setting.getDynamicObjectCollection("filterentryentity")) {
            configs.add(new ReportFieldSettingVo(row.getString("filtercombofield"), row.getString("filtertextfield"),
                    row.getString("filterissys"), TYPE_FILTER));
        }
        return configs;
    }

    public static List<ReportFieldSettingVo> getDisplayFieldConfigList(String formId) {
        return getConfigs(formId).stream().filter(vo -> TYPE_DISPLAY.equals(vo.getType())).collect(Collectors.toList());
    }

    /**
     * As getDisplayFieldConfigList, read once a request.
     */
    @SuppressWarnings("unchecked")
    public static List<ReportFieldSettingVo> getDisplayFieldConfigListWithCache(String formId) {
        // The key holds the form id, so each report's list is cached apart.
        return (List<ReportFieldSettingVo>) ThreadCache.get(
                "ReportFieldSettingUtil_display_" + formId,
                () -> getDisplayFieldConfigList(formId));
    }

    /**
     * The keys of the display fields.
     */
    public static List<String> getDisplayFieldConfigs(String formId) {
        // Each call reads the settings again; use the cached variant in loops.
        return getDisplayFieldConfigList(formId).stream().map(ReportFieldSettingVo::getField).collect(Collectors.toList());
    }

    /**
     * The keys of the filter fields.
     */
    public static List<String> getFilterFieldConfigs(String formId) {
        // Reads the settings again, like getDisplayFieldConfigs.
        return getConfigs(formId).stream().filter(vo -> TYPE_FILTER.equals(vo.getType()))
                .map(ReportFieldSettingVo::getField).collect(Collectors.toList());
    }

    /**
     * A text column for each display field, captioned with the voucher field's name.
     */
    public static List<ReportColumn> createCustomColumns(String formId) {
        MainEntityType voucherType = EntityMetadataCache.getDataEntityType("gl_voucher");
        List<ReportColumn> columns = new ArrayList<>(8);
        for (ReportFieldSettingVo vo : getDisplayFieldConfigList(formId)) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(vo.getField());
            // Every column is text, whatever the voucher field's type.
            column.setFieldType("text");
            IDataEntityProperty property = voucherType.getAllFields().get(vo.getField());
            // A key that is not a voucher field shows the key itself as the caption.
            column.setCaption(property == null ? new LocaleString(vo.getField()) : property.getDisplayName());
            columns.add(column);
        }
        return columns;
    }
}
