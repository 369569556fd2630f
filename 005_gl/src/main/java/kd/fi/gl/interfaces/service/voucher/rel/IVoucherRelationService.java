package kd.fi.gl.interfaces.service.voucher.rel;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Finds the bills and vouchers related to a voucher.
 */
public interface IVoucherRelationService {

    // 获取单据追查的单据，结构为： 单据类型 -> 单据id集合
    Map<String, Set<Long>> findDAPRelatedBills(Long vId);

    // 批量获取追查的单据，结构为： 单据类型 -> 凭证id -> 单据id集合
    Map<String, Map<Long, Set<Long>>> findDAPRelatedVouchers(Collection<Long> vId);

    // 获取botp的来源单据
    // 输入：
    // 单据类型 -> 单据id集合
    // 返回：
    // 单据类型 -> 单据id集合
    Map<String, Set<Long>> findBOTPSourceBills(Map<String, Set<Long>> vBills);

    // 获取botp的目标单据
    // 输入：
    // 单据类型 -> 单据id集合
    // 返回：
    // 单据类型 -> 单据id集合
    Map<String, Set<Long>> findBOTPTargetBills(Map<String, Set<Long>> srcBills);
}
