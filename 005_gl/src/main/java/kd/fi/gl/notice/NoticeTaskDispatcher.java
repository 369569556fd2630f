/*
 * Turns a queue param into work on the two notice entities, "gl_acnotice" and "gl_cfnotice". Send
 * actions hand the ids to NoticeSendExecutor, and delete actions remove notices by voucher id
 * through NoticeUtils. NoticeMessenger calls this directly when only one voucher is involved.
 */
package kd.fi.gl.notice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NoticeTaskDispatcher {

    /**
     * 会计通知单操作任务分发器
     */
    public static void dispatch(NoticeQueueParam param) {

        Set<Long> voucherIdSet = param.getVoucherIdSet(); 
        NoticeAction noticeAction = param.getNoticeAction();

        // The set is copied to a list because the executor and the delete helpers take a List. A
        // null set would throw here, and a null action would throw at the switch.
        List<Long> voucherPks = new ArrayList<>(voucherIdSet);

        switch (noticeAction) {
            
            case SEND_AC:
                sendAC(voucherPks);
                break;
                
            case SEND_CF:
                sendCF(voucherPks);
                break;
                
            case SEND_ALL:
                sendAll(voucherPks);
                break;
                
            case DELETE_ALL:
                deleteAll(voucherPks);
                break;
                
            default:
                break;
        }
    }

    private static void sendAC(List<Long> vouchers) {
        NoticeSendExecutor.getInstance().excute("gl_acnotice", vouchers);
    }
    
    private static void sendCF(List<Long> vouchers) {
        NoticeSendExecutor.getInstance().excute("gl_cfnotice", vouchers);
    }
    
    private static void sendAll(List<Long> vouchers) {
        
        // These run in sequence: excute blocks until the AC batches finish, so CF sending starts
        // only afterwards.
        sendAC(vouchers);
        
        sendCF(vouchers);
    }
    
    private static void deleteAC(List<Long> vouchers) {
        NoticeUtils.deleteNoticeByVoucherIds("gl_acnotice", vouchers);
    }
    
    private static void deleteCF(List<Long> vouchers) {
        NoticeUtils.deleteNoticeByVoucherIds("gl_cfnotice", vouchers);
    }
    
    private static void deleteAll(List<Long> vouchers) {
        
        deleteAC(vouchers);
        
        deleteCF(vouchers);        
    }
}
