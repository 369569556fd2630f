/*
 * Persistable record of an operation that ties a source voucher to a target book, with who did it,
 * what was done and when. The class annotation maps it to table T_GL_VOUCHER_REF_TRACKER on the gl
 * route, and each getter's annotation maps one property to a column, with FID as primary key.
 */
package kd.fi.gl.business.vo.synbook;

import java.io.Serializable;
import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;

@DataEntityTypeAttribute(tableName = "T_GL_VOUCHER_REF_TRACKER",dbRouteKey = "gl")
public class VoucherRefTrackerVO implements Serializable {

    private static final long serialVersionUID = -1L;

    // 唯一标识
    private long id;

    // 操作人
    private String userName;

    // 操作类型
    private String opDesc;

    // 操作时间
    private Date opDate;

    // 源凭证id
    private long sourceVoucherId;

    // 目标账簿id
    private long targetBookId;


    /**
     * Leaves the ids at 0 and the other fields null until the setters fill them.
     */
    public VoucherRefTrackerVO() {

    }

    /**
     * Leaves id at 0; use setId or the six-argument constructor when a key is known.
     */
    public VoucherRefTrackerVO(String userName, String opDesc, Date opDate, long sourceVoucherId, long targetBookId) {
        this.userName = userName;
        this.opDesc = opDesc;
        this.opDate = opDate;
        this.sourceVoucherId = sourceVoucherId;
        this.targetBookId = targetBookId;
    }

    public VoucherRefTrackerVO(long id, String userName, String opDesc, Date opDate, long sourceVoucherId, long targetBookId) {
        // Delegates the five shared fields, then sets id.
        this(userName, opDesc, opDate, sourceVoucherId, targetBookId);
        this.id = id;
    }

    /**
     * Column mappings are declared on the getters only; the setters carry no annotations.
     */
    @SimplePropertyAttribute(alias = "FID", dbType = Types.BIGINT, isPrimaryKey = true)
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @SimplePropertyAttribute(alias = "FUSERNAME", dbType = Types.NVARCHAR)
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @SimplePropertyAttribute(alias = "FOPDESC", dbType = Types.NVARCHAR)
    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }

    /**
     * Mapped as TIMESTAMP, so both the date and the time of day are kept.
     */
    @SimplePropertyAttribute(alias = "FOPTIME", dbType = Types.TIMESTAMP)
    public Date getOpDate() {
        return opDate;
    }

    public void setOpDate(Date opDate) {
        this.opDate = opDate;
    }

    @SimplePropertyAttribute(alias = "FSOURCEVOUCHERID", dbType = Types.BIGINT)
    public long getSourceVoucherId() {
        return sourceVoucherId;
    }

    public void setSourceVoucherId(long sourceVoucherId) {
        this.sourceVoucherId = sourceVoucherId;
    }

    @SimplePropertyAttribute(alias = "FTARGETBOOKID", dbType = Types.BIGINT)
    public long getTargetBookId() {
        return targetBookId;
    }

    public void setTargetBookId(long targetBookId) {
        this.targetBookId = targetBookId;
    }
}
