/*
 * Abstract base for change logs that records the operation behind a change: its date, its name and
 * its source id. Each getter carries a SimplePropertyAttribute with the property names opdate,
 * opname and sourceid, so subclasses inherit these three fields as simple data-entity properties.
 */
package kd.fi.gl.balcal.log;

import java.util.Date;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.fi.gl.interfaces.service.bal.log.ISimpleDataEntity;

public abstract class ChangeSourceLog implements ISimpleDataEntity {
    private Date opDate;
    private String opName;
    private String sourceId;

    @SimplePropertyAttribute(name = "opdate")
    public Date getOpDate() {
        return opDate;
    }

    public void setOpDate(Date opDate) {
        this.opDate = opDate;
    }

    @SimplePropertyAttribute(name = "opname")
    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    @SimplePropertyAttribute(name = "sourceid")
    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
