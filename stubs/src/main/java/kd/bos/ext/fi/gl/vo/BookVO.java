// Stand-in for the platform type kd.bos.ext.fi.gl.vo.BookVO: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.gl.vo;

import java.util.*;
import java.math.BigDecimal;

public class BookVO implements java.io.Serializable {
    private long id;
    private long orgId;
    private long bookTypeId;
    private long curPeriodId;
    private long startPeriodId;
    private boolean endInit;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getCurPeriodId() {
        return curPeriodId;
    }

    public void setCurPeriodId(long curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    public long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public boolean isEndInit() {
        return endInit;
    }

    public void setEndInit(boolean endInit) {
        this.endInit = endInit;
    }

}
