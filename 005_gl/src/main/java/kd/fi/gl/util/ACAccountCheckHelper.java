/*
 * Builds report columns for the flex filter items of a report filter and appends them to the
 * caller's list. For each item that has flex metadata, the value type and the display style decide
 * the column shape. Value type 3 gives a plain text column. Otherwise the display property gives a
 * name column, a number column, or a number column followed by a name column. Base data columns
 * (value type 1) point at the property's value source, and assistant data columns (value type 2)
 * point at bos_assistantdata_detail. Every column added here is visible, because each helper is
 * called with isHide false.
 */
package kd.fi.gl.util;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ACAccountCheckHelper {

    public static void createAccountancyTypeColumns(final List<AbstractReportColumn> reportColumns, final FilterInfo filterInfo) {
        for (final FilterItemInfo itemInfo : filterInfo.getFlexFilterItems()) {
            String displayProperty = "2";
            final FlexProperty flexProp = FlexEntityMetaUtils.getFlexProperty(itemInfo.getPropName());
            if (flexProp == null) {
                continue;
            }
            ReportColumn column = null;
            // Value type 3 stops here with a text column keyed by the property name, and its
            // display style is never read.
            if ("3".equals(flexProp.getValueType())) {
                column = new ReportColumn();
                column.setFieldType("text");
                column.setCaption(flexProp.getName());
                column.setFieldKey(itemInfo.getPropName());
                reportColumns.add(column);
            } else if (flexProp != null) {
                // A null display property gives a name column, the same as "2". Any other value
                // adds no column for this item.
                displayProperty = flexProp.getDisplayStyle().getDisplayProperty().getValue();
                if ("1".equals(displayProperty)) {

                    addNumberColumn(reportColumns, itemInfo, flexProp, Boolean.FALSE);
                } else if ("2".equals(displayProperty) || null == displayProperty) {

                    addNameColumn(reportColumns, itemInfo, flexProp, Boolean.FALSE);
                } else if ("3".equals(displayProperty)) {

                    addNameAndNumberColumn(reportColumns, itemInfo, flexProp, Boolean.FALSE);
                }


            }
        }
    }

    private static void addNameColumn(final List<AbstractReportColumn> reportColumns, final FilterItemInfo itemInfo, final FlexProperty flexProp, final Boolean isHide) {
        ReportColumn column = null;
        // A column is built only for value type 1 with a value source, or for value type 2 with an
        // assistant type. Any other case adds nothing.
        if ("1".equals(flexProp.getValueType()) && flexProp.getValueSource() != null) {
            column = ReportColumn.createBaseDataColumn(itemInfo.getPropName(), flexProp.getValueSource());
        } else if ("2".equals(flexProp.getValueType()) && flexProp.getAssistantType() != null) {
            column = ReportColumn.createBaseDataColumn(itemInfo.getPropName(), "bos_assistantdata_detail");
        }
        if (column != null) {
            column.setCaption(flexProp.getName());
            column.setHide(isHide);
            reportColumns.add(column);
        }
    }


    private static void addNumberColumn(final List<AbstractReportColumn> reportColumns, final FilterItemInfo itemInfo, final FlexProperty flexProp, final Boolean isHide) {
        ReportColumn column = null;
        if ("1".equals(flexProp.getValueType()) && flexProp.getValueSource() != null) {
            column = ReportColumn.createBaseDataColumn(itemInfo.getPropName(), flexProp.getValueSource());
            column.setDisplayProp("number");
        } else if ("2".equals(flexProp.getValueType()) && flexProp.getAssistantType() != null) {
            column = ReportColumn.createBaseDataColumn(itemInfo.getPropName(), "bos_assistantdata_detail");
            column.setDisplayProp("number");
        }
        if (column != null) {
            column.setCaption(flexProp.getName());
            column.setHide(isHide);
            reportColumns.add(column);
        }
    }


    private static void addNameAndNumberColumn(final List<AbstractReportColumn> reportColumns, final FilterItemInfo itemInfo, final FlexProperty flexProp, final Boolean isHide) {
        ReportColumn column = null;
        if ("1".equals(flexProp.getValueType()) && flexProp.getValueSource() != null) {
            // For base data, the number comes first as a text column keyed "<prop>.number" and
            // captioned with the localized "%s编码" pattern filled with the flex name.
            column = new ReportColumn();
            column.setFieldType("text");
            column.setFieldKey(itemInfo.getPropName() + ".number");
            column.setCaption(new LocaleString(String.format(ResManager.loadKDString("%s编码", "ACAccountCheckHelper_0", "fi-gl-common", new Object[0]), flexProp.getName())));
            column.setHide(isHide);
            reportColumns.add(column);

            // The variable is reused for the name column, which the shared block at the end
            // captions and adds, so the number column always comes before it.
            column = ReportColumn.createBaseDataColumn(itemInfo.getPropName(), flexProp.getValueSource());
        } else if ("2".equals(flexProp.getValueType()) && flexProp.getAssistantType() != null) {
            // Type 2 reads the number field from the metadata of the assistant data entity; the cast
            // assumes that entity is a base data entity.
            final BasedataEntityType entity = (BasedataEntityType) MetadataServiceHelper.getDataEntityType("bos_assistantdata_detail");
            // The number field name comes from the entity metadata and keys the column as
            // "<prop>.<numField>".
            final String numField = entity.getNumberProperty();

            column = ReportColumn.createBaseDataPropColumn(itemInfo.getPropName() + "." + numField, itemInfo.getPropName(), numField);
            column.setCaption(new LocaleString(String.format(ResManager.loadKDString("%s编码", "SubsiDiaryHelper_1", "fi-gl-common", new Object[0]), flexProp.getName())));
            column.setHide(isHide);
            reportColumns.add(column);

            column = ReportColumn.createBaseDataColumn(itemInfo.getPropName(), "bos_assistantdata_detail");
        }
        // Column is null only when neither branch matched, and in that case no number column was
        // added either.
        if (column != null) {
            column.setCaption(flexProp.getName());
            column.setHide(isHide);
            reportColumns.add(column);
        }
    }
}
