// Stand-in for the platform type kd.bos.mvc.report.ReportPropUtil: not the real platform, only what the general ledger calls.
package kd.bos.mvc.report;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;

public class ReportPropUtil {
    /**
     * The row type of a report's rows: one property a column (a base-data column's refers to its entity), apart from
     * the list's item type (the report form's own fields), which holds no columns.
     */
    public static DynamicObjectType createReportType(DynamicObjectType itemType, List<? extends AbstractReportColumn> columns) {
        DynamicObjectType type = new DynamicObjectType(itemType == null ? "report" : itemType.getName());
        if (columns != null) {
            for (AbstractReportColumn c : columns) {
                if (c.getFieldKey() == null || type.getProperty(c.getFieldKey()) != null) {
                    continue;
                }
                String entity = c instanceof ReportColumn && "basedata".equals(((ReportColumn) c).getFieldType()) ? ((ReportColumn) c).getEntityId() : null;
                if (entity == null) {
                    type.registerProperty(c.getFieldKey(), Object.class, null, true);
                } else {
                    BasedataProp p = new BasedataProp();
                    p.setName(c.getFieldKey());
                    p.setBaseEntityId(entity);
                    p.setComplexType(EntityMetadataCache.getDataEntityType(entity));
                    type.addProperty(p);
                }
            }
        }
        return type;
    }
}
