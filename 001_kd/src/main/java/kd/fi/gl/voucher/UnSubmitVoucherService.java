package kd.fi.gl.voucher;

/**
 * 撤销提交凭证：只做通用的事务前检查（操作键 unsubmit）
 */
public class UnSubmitVoucherService extends AbstractVoucherService {
}
