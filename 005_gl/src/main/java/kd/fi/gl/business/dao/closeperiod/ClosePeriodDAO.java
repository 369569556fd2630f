/*
 * Finds the account books used for period-close control, returned as a map keyed by organisation
 * number. The public method removes duplicate org numbers, splits them into chunks no larger than
 * the IN threshold, and queries each chunk through the cached account-book loader. It then merges
 * all chunk results into one map.
 */
package kd.fi.gl.business.dao.closeperiod;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.business.vo.closeperiod.ClosePeriodBookVO;

/**
 * 关账控制数据访问层
 * 
 *
 */
public class ClosePeriodDAO {

	/**
	 * 查询关账账簿
	 * 
	 * @param orgNumbers
	 * @param bookTypeNumber
	 * @param periodTypeId
	 * @return key:组织编码
	 */
	public static Map<String, ClosePeriodBookVO> queryClosePeriodBooks(List<String> orgNumbers, String bookTypeNumber,
			Long periodTypeId) {
		List<ClosePeriodBookVO> result = new ArrayList<>(orgNumbers.size());
		List<String> distinct = orgNumbers.stream().distinct().collect(Collectors.toList());
		// The chunk size falls back to 1000 when the configured threshold is zero or negative; for
		// example, 2500 distinct numbers at that size become queries of 1000, 1000 and 500.
		int splitSize = HugeInConfig.inThreshold() > 0 ? HugeInConfig.inThreshold() : 1000;
		Lists.partition(distinct, splitSize).stream().map(x -> doQueryClosePeriodBooks(x, bookTypeNumber, periodTypeId))
				.forEach(result::addAll);
		// If two books share an org number, the one later in the merged list replaces the earlier
		// one.
		return result.stream().collect(Collectors.toMap(ClosePeriodBookVO::getOrgNumber, x -> x, (o, n) -> n));
	}

	/**
	 * Keeps only books that are business units, have finished initialisation and match the book
	 * type number and period type; each match becomes a VO holding only org id, org number and
	 * book type id.
	 */
	private static List<ClosePeriodBookVO> doQueryClosePeriodBooks(List<String> orgNumbers, String bookTypeNumber,
			Long periodTypeId) {
		QFilter filter = new QFilter("org.number", "in", orgNumbers).and("bookstype.number", "=", bookTypeNumber)
				.and("periodtype", "=", periodTypeId).and("isbizunit", "=", true).and("isendinit", "=", true);
		Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("gl_accountbook",
				"org.id,org.number,bookstype.id", filter.toArray());
		return loadFromCache.values().stream().map(x -> {
			ClosePeriodBookVO closePeriodBookVO = new ClosePeriodBookVO();
			closePeriodBookVO.setOrgId(x.getLong("org.id"));
			closePeriodBookVO.setOrgNumber(x.getString("org.number"));
			closePeriodBookVO.setBookTypeId(x.getLong("bookstype.id"));
			return closePeriodBookVO;
		}).collect(Collectors.toList());
	}

}
