package kd.fi.gl.voucher;

/**
 * 删除凭证：关联关系、摊销、调汇日志由删除操作插件处理，此处只做通用的事务前检查
 */
public class DeleteVoucherService extends AbstractVoucherService {
}
