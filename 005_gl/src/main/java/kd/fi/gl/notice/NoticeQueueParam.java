/*
 * Carries the voucher id set and action from delivery to dispatch, and is serialized to JSON for
 * the queue path.
 */
package kd.fi.gl.notice;

import java.io.Serializable;
import java.util.Set;

public class NoticeQueueParam implements Serializable{

	private static final long serialVersionUID = -1L;

	// 总账凭证集合
	private Set<Long> voucherIdSet;

	// 凭证附带操作
	private NoticeAction noticeAction;

	/**
	 * Leaves both fields null until they are populated.
	 */
	public NoticeQueueParam() {

	}

	public NoticeQueueParam(Set<Long> voucherIdSet, NoticeAction noticeAction) {
		this.voucherIdSet = voucherIdSet;
		this.noticeAction = noticeAction;
	}

	public Set<Long> getVoucherIdSet() {
		return voucherIdSet;
	}

	public NoticeAction getNoticeAction() {
		return noticeAction;
	}
}
