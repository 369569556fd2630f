/*
 * Base class for notice senders. send delegates to excuteSend, which subclasses implement and
 * which returns the number of notices actually sent; getBatchSaveSize reads a parameter and falls
 * back to 1000.
 */
package kd.fi.gl.notice;

import java.util.List;

import kd.fi.bd.util.BillParamUtil;

public abstract class AbstractNoticeSender implements INoticeSender {
    
    /**
     * 默认一次保存1000条记录
     */
    public int getBatchSaveSize() {
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "kd.fi.gl.notice.batchsize", 1000);
    }
    
    @Override
    public int send(List<Long> voucherIds) {
        try {
            return excuteSend(voucherIds);
        } catch (Exception e) {
            throw e;
        } 
    }

    /**
     * 要求不能抛出异常，返回真正发送的条数，通知单错误等信息直接记入其ErrorInfo字段
     * @param voucherIds
     */
    public abstract int excuteSend(List<Long> voucherIds);
}
