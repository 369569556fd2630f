// Stand-in for the platform type kd.bos.mvc.report.ReportPropUtil: not the real platform, only what the general ledger calls.
package kd.bos.mvc.report;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportColumn;

public class ReportPropUtil {
    /** The row type of a report's rows: the given item type, or a new type with one property a column. */
    public static DynamicObjectType createReportType(DynamicObjectType itemType, List<? extends AbstractReportColumn> columns) {
        if (itemType != null) {
            return itemType;
        }
        DynamicObjectType type = new DynamicObjectType("report");
        if (columns != null) {
            for (AbstractReportColumn c : columns) {
                if (c.getFieldKey() != null && type.getProperty(c.getFieldKey()) == null) {
                    type.registerProperty(c.getFieldKey(), Object.class, null, true);
                }
            }
        }
        return type;
    }
}
