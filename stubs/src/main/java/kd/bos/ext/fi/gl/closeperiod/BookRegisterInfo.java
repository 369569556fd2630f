// Stand-in for the platform type kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.gl.closeperiod;

import java.util.*;
import java.math.BigDecimal;

public class BookRegisterInfo implements java.io.Serializable {
    private String bizApp;
    private String bookEntityId;
    private String orgFieldOnBookEntity;
    private String bookTypeFieldOnBookEntity;
    private String curPeriodFieldOnBookEntity = "curperiod";
    private String endInitFieldOnBookEntity = "isendinit";
    private String closeEntityOfCloseOp;
    private String orgFieldOnCloseEntity;
    private String bookTypeFieldOnCloseEntity;

    public String getBizApp() {
        return bizApp;
    }

    public void setBizApp(String bizApp) {
        this.bizApp = bizApp;
    }

    public String getBookEntityId() {
        return bookEntityId;
    }

    public void setBookEntityId(String bookEntityId) {
        this.bookEntityId = bookEntityId;
    }

    public String getOrgFieldOnBookEntity() {
        return orgFieldOnBookEntity;
    }

    public void setOrgFieldOnBookEntity(String orgFieldOnBookEntity) {
        this.orgFieldOnBookEntity = orgFieldOnBookEntity;
    }

    public String getBookTypeFieldOnBookEntity() {
        return bookTypeFieldOnBookEntity;
    }

    public void setBookTypeFieldOnBookEntity(String bookTypeFieldOnBookEntity) {
        this.bookTypeFieldOnBookEntity = bookTypeFieldOnBookEntity;
    }

    public String getCurPeriodFieldOnBookEntity() {
        return curPeriodFieldOnBookEntity;
    }

    public void setCurPeriodFieldOnBookEntity(String curPeriodFieldOnBookEntity) {
        this.curPeriodFieldOnBookEntity = curPeriodFieldOnBookEntity;
    }

    public String getEndInitFieldOnBookEntity() {
        return endInitFieldOnBookEntity;
    }

    public void setEndInitFieldOnBookEntity(String endInitFieldOnBookEntity) {
        this.endInitFieldOnBookEntity = endInitFieldOnBookEntity;
    }

    public String getCloseEntityOfCloseOp() {
        return closeEntityOfCloseOp;
    }

    public void setCloseEntityOfCloseOp(String closeEntityOfCloseOp) {
        this.closeEntityOfCloseOp = closeEntityOfCloseOp;
    }

    public String getOrgFieldOnCloseEntity() {
        return orgFieldOnCloseEntity;
    }

    public void setOrgFieldOnCloseEntity(String orgFieldOnCloseEntity) {
        this.orgFieldOnCloseEntity = orgFieldOnCloseEntity;
    }

    public String getBookTypeFieldOnCloseEntity() {
        return bookTypeFieldOnCloseEntity;
    }

    public void setBookTypeFieldOnCloseEntity(String bookTypeFieldOnCloseEntity) {
        this.bookTypeFieldOnCloseEntity = bookTypeFieldOnCloseEntity;
    }

}
