package kd.fi.gl.notice;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The send-side and receive-side notice of one voucher entry; either may be missing (null).
 */
public class NoticeTuple {

    /**
     * Null when the entry has no send notice.
     */
    private DynamicObject sendNotice;

    /**
     * Null when the entry has no receive notice.
     */
    private DynamicObject receiveNotice;

    public DynamicObject getSendNotice() {
        return sendNotice;
    }

    public void setSendNotice(DynamicObject sendNotice) {
        this.sendNotice = sendNotice;
    }

    public DynamicObject getReceiveNotice() {
        return receiveNotice;
    }

    public void setReceiveNotice(DynamicObject receiveNotice) {
        this.receiveNotice = receiveNotice;
    }
}
