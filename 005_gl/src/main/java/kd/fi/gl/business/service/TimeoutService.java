/*
 * Runs a caller's query under a database timeout and turns selected platform failures into
 * business exceptions whose localized messages tell the user to narrow the query or fix the
 * entity's table name.
 */
package kd.fi.gl.business.service;

import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.exception.XDBErrorCode;
import kd.bos.orm.query.ORMException;
import kd.bos.xdb.QueryTimeout;

/**
 * 超时服务类
 *
 */
public class TimeoutService {
	/**
	 * 带超时控制的查询方法
	 */
	public static <T> T query(Supplier<T> query, int timeoutSeconds) {
		// The timeout scope is closed when the block exits, whether the supplier returns or
		// throws, so it covers only this one query.
		try (QueryTimeout timeout = DB.timeout(timeoutSeconds)) {
			return query.get();
		}catch (KDException e) {
			if(e.getErrorCode()==BosErrorCode.sQLRWTimeOut) {
				// The new exception keeps the original error code, so callers can still branch on
				// it.
				throw new KDBizException(e.getErrorCode(),ResManager.loadKDString("查询超时，请缩小查询范围。", "TimeoutService_0", "fi-gl-common",new Object[0]));
			}else if(e.getErrorCode()==XDBErrorCode.exceedShardingTableQueryLimit) {
				throw new KDBizException(e.getErrorCode(),ResManager.loadKDString("查询数据所选范围大，请缩小查询范围。", "TimeoutService_1", "fi-gl-common",new Object[0]));
			}else if(e.getErrorCode()==ORMException.excessiveInParameters){
				throw new KDBizException(e.getErrorCode(),ResManager.loadKDString("查询数据所选范围大，请缩小查询范围。", "TimeoutService_1", "fi-gl-common",new Object[0]));
			}else if(e.getErrorCode()==BosErrorCode.tableNotDefined){
				throw new KDBizException(e.getErrorCode(),ResManager.loadKDString("没有维护实体属性中的表名，不能预览。", "TimeoutService_2", "fi-gl-common",new Object[0]));
			}
			// Any other error code is rethrown unchanged; exceptions that are not KDException are
			// not caught here at all.
			throw e;
		}

	}
}
