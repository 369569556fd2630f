// Stand-in for the platform type kd.bos.workflow.engine.msg.info.MessageInfo: not the real platform, only what the general ledger calls.
package kd.bos.workflow.engine.msg.info;

import java.util.*;
import java.math.BigDecimal;
import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo implements java.io.Serializable {
    private String type;
    private String entityNumber;
    private long bizDataId;
    private String nestEntityNumber;
    private long nestBillId;
    private LocaleString messageTitle;
    private LocaleString messageContent;
    private List<Long> userIds = new ArrayList<>();
    private String senderName;
    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
    private long senderId;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getNestEntityNumber() {
        return nestEntityNumber;
    }

    public void setNestEntityNumber(String nestEntityNumber) {
        this.nestEntityNumber = nestEntityNumber;
    }

    public long getNestBillId() {
        return nestBillId;
    }

    public void setNestBillId(long nestBillId) {
        this.nestBillId = nestBillId;
    }

    public LocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(LocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public LocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(LocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

}
