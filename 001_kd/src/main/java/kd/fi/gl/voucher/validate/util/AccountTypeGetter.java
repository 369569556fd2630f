package kd.fi.gl.voucher.validate.util;

/**
 * 凭证校验上下文中的科目类型取数器，一次校验一个实例
 */
public class AccountTypeGetter {
}
