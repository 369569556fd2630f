// Stand-in for the platform type kd.bos.entity.datamodel.events.PackageDataEvent: not the real platform, only what the general ledger calls.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends java.util.EventObject {
    private DynamicObject rowData;
    private Object formatValue;

    public DynamicObject getRowData() { return rowData; }
    public Object getFormatValue() { return formatValue; }
    public void setFormatValue(Object formatValue) { this.formatValue = formatValue; }

    private static final long serialVersionUID = 1L;

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }
}
