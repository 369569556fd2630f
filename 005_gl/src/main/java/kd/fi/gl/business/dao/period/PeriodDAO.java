/*
 * Resolves a period type, or a period within a type, from its number through the cached
 * single-object loader. Both methods return an empty Optional rather than null when no row
 * matches.
 */
package kd.fi.gl.business.dao.period;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 期间相关数据访问层
 * 
 *
 */
public class PeriodDAO {

	public static Optional<Long> getPeriodTypeIdByNumber(String number) {
		DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache("bd_period_type", "id",
				new QFilter("number", "=", number).toArray());
		return type == null ? Optional.empty() : Optional.of(type.getLong("id"));
	}

	/**
	 * The period-type id narrows the match, so a period with the same number under another type is
	 * not picked.
	 */
	public static Optional<Long> getPeriodIdByNumber(long periodTypeId, String number) {
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id",
				new QFilter("number", "=", number).and("periodtype", "=", periodTypeId).toArray());
		return period == null ? Optional.empty() : Optional.of(period.getLong("id"));
	}
}
