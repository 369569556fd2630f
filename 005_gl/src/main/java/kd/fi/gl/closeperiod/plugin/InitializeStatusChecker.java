/*
 * Allows closing only when the gl_endinit record for the context's org and book type has isendinit
 * set to true. A missing record counts as not initialized, so the check fails. Exactly one message
 * is returned either way.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>校验组织、账簿类型对应的总账是否已结束初始化，已结束初始化才可关闭。</p>
 *
 */
public class InitializeStatusChecker  implements IClosePeriodCheckPlugin {

	/**
	 * The subbiz app id is parsed as the book type id, so a non-numeric value throws
	 * NumberFormatException before any query runs.
	 */
	@Override
	public CheckResult execute(CheckContext context) throws Throwable {
		
		// 返回值
		CheckResult result = new CheckResult();
		
		// 查询条件
		QFilter[] qf = new QFilter[] {
				new QFilter("org", QCP.equals, context.getOrgId()),				// 组织
				new QFilter("bookstype", QCP.equals, Long.valueOf(context.getSubBizAppId()))	// 账簿类型
		};
		
		// 查询字段
		String property = "isendinit";
		
		// 查询基础信息
		DynamicObject one = QueryServiceHelper.queryOne("gl_endinit", property, qf);
		
		// 是否执行期初结束标识
		String msg;
		
		// queryOne returns one matching row or null; both a null row and a false flag lead to
		// failure.
		if (one != null && one.getBoolean("isendinit")) {
			//  存在已结束初始化信息，可关闭
			msg = ResManager.loadKDString("初始化已完成。", "InitializeStatusChecker_0", "fi-gl-common");
			
			result.setIsSuccess(true);
		} else {
			//  未结束初始化，不可关闭
			msg = ResManager.loadKDString("未完成初始化", "InitializeStatusChecker_1", "fi-gl-common");

			result.setIsSuccess(false);
		}
		
		// 提示信息
		List<String> msgs = new ArrayList<String>(1);
		msgs.add(msg);
		
		// The single message is set on success as well as on failure.
		result.setMessages(msgs);
		
		return result;
	}
}
