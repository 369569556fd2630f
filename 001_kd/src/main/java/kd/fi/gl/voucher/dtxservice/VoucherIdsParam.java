/*
 * Serializable carrier for distributed-transaction calls. Its one field maps a bill type to a list
 * of bill-id-to-voucher maps and is set and read through plain accessors.
 */
package kd.fi.gl.voucher.dtxservice;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.ai.Voucher;

/**
 * 分布式事务中删除凭证时回写业务单据的参数：单据类型 ~ （单据id ~ 凭证）列表
 */
public class VoucherIdsParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, List<Map<Long, Voucher>>> billtypeAndVoucher;

    public Map<String, List<Map<Long, Voucher>>> getBilltypeAndVoucher() {
        return billtypeAndVoucher;
    }

    public void setBilltypeAndVoucher(Map<String, List<Map<Long, Voucher>>> billtypeAndVoucher) {
        this.billtypeAndVoucher = billtypeAndVoucher;
    }
}
