package kd.fi.gl.interfaces.service.voucher;

import java.util.Collection;
import java.util.Set;

/**
 * 判断凭证状态的相关服务
 * */
public interface IVoucherStatusService {

    // 获取已经过账或被过账的凭证
    Set<Long> getCheckedVoucherIds(Collection<Long> vouchers);
}
