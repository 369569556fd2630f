/*
 * Declares a filter returning which given voucher ids are checked.
 */
package kd.fi.gl.service.voucher;

import java.util.Collection;
import java.util.Set;

/**
 * 凭证状态微服务
 */
public interface VoucherStatusMService {
    Set<Long> getCheckedVoucherIds(Collection<Long> voucherIds);
}
