/*
 * Declares one call: the parameter string in, a success flag out.
 */
package kd.fi.gl.service.updatevoucher;

/**
 * 凭证科目、核算维度替换服务
 */
public interface UpdateVoucherService {
    boolean updateVoucher(String accParamStr);
}
