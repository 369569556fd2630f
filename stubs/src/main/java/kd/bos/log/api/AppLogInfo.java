// Stand-in for the platform type kd.bos.log.api.AppLogInfo: not the real platform, only what the general ledger calls.
package kd.bos.log.api;

import java.util.*;
import java.math.BigDecimal;

public class AppLogInfo implements java.io.Serializable {
    private Long userID;
    private long orgID;
    private String bizAppID;
    private String bizObjID;
    private String opName;
    private String opDescription;
    private String clientType;
    private String clientIP;
    private Date opTime;
    private String keyWord;
    private String status;
    private String modifyBillNo;
    private String modifyContentTag;

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public long getOrgID() {
        return orgID;
    }

    public void setOrgID(long orgID) {
        this.orgID = orgID;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getModifyBillNo() {
        return modifyBillNo;
    }

    public void setModifyBillNo(String modifyBillNo) {
        this.modifyBillNo = modifyBillNo;
    }

    public String getModifyContentTag() {
        return modifyContentTag;
    }

    public void setModifyContentTag(String modifyContentTag) {
        this.modifyContentTag = modifyContentTag;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setOpName(String opKey, Object opName) {
        this.opName = opName == null ? opKey : String.valueOf(opName);
    }

    public void setOpDesc(Object opDesc, String... args) {
        String text = opDesc == null ? "" : String.valueOf(opDesc);
        this.opDescription = args == null || args.length == 0 ? text : String.format(text, (Object[]) args);
    }

    @Override
    public String toString() {
        return "AppLogInfo[" + bizAppID + "/" + bizObjID + " " + opName + " user=" + userID + " org=" + orgID + ": " + opDescription + "]";
    }
}
