package kd.fi.gl.interfaces.service.voucher;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * Loads vouchers by id as a DataSet.
 */
public interface IVoucherQueryService {

	DataSet queryByIds(Set<Long> voucherIds, QFilter[] qFilters, String fields, String sFilter);

	/**
	 *
	 * @param voucherIds 凭证id
	 * @param qFilters 过滤条件
	 * @param fields 查询字段，通常是全字段
	 * @param sFilter sql中的sFilter，通常是 null
	 * @param shardingHintContext sharding 的时间和组织
	 * @return 凭证数据
	 */
	DataSet queryByIds(Set<Long> voucherIds, QFilter[] qFilters, String fields, String sFilter, ShardingHintContext shardingHintContext);
}
