/*
 * Blocks closing a period while the ledger book has cash flow set to start at or before that
 * period but has not ended cash-flow initialization. The book is looked up by org and book type. A
 * missing book throws KDBizException instead of returning a failed result. One message is always
 * returned, whether the check passes or fails.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.constant.GLField;

public class InitializeCashFlowCloseChecker  implements IClosePeriodCheckPlugin {

	@Override
	public CheckResult execute(CheckContext context) throws Throwable {
		// 返回值
		CheckResult result = new CheckResult();
		
		// 期间
		long periodId = context.getPeriodId();
		
		// 组织
		Long orgId = context.getOrgId();
		
		// 账簿类型
		Long bookTypeId = Long.valueOf(context.getSubBizAppId());
			
		// 账簿
		DynamicObject glAccountBook = ClosePeriodUtils.getAccountBook(orgId, bookTypeId, "cashinitperiod,isendinitcashflow");
	
		// 账簿为空抛异常
		if( glAccountBook == null ) {
			// Thrown rather than returned, so the caller gets an exception instead of a
			// CheckResult.
			throw new KDBizException(String.format(
					ResManager.loadKDString("组织ID“%1$s”与账簿类型ID“%2$s”对应的账簿不存在。", "InitializeCashFlowCloseChecker_0", "fi-gl-common"), 
					String.valueOf(context.getOrgId()),String.valueOf(Long.valueOf(context.getSubBizAppId()))));
		}
		
		String msg =  ResManager.loadKDString("现金流量无需执行结束初始化。", "InitializeCashFlowCloseChecker_1", "fi-gl-common");
		
		// 默认可关闭
		result.setIsSuccess(true);
		// 是否启用现金流量
		// 在启用现金流量，但未执行结束初始化的情况，需要提示不能关闭
		
		long cashFlowInitPeriodId = glAccountBook.getLong(GLField.id_("cashinitperiod")); 
		
		// A zero start period counts as cash flow not enabled, so the check passes. Period ids are
		// compared as numbers: with start 100, closing 101 and not ended, the check fails; with
		// start 102, it passes.
		if( ! glAccountBook.getBoolean("isendinitcashflow") &&
				cashFlowInitPeriodId != 0 && 
				cashFlowInitPeriodId <= periodId)  {			
			
			result.setIsSuccess(false);
			msg = ResManager.loadKDString("现金流量需要执行结束初始化。", "InitializeCashFlowCloseChecker_4", "fi-gl-common");
		}
		
		// 提示信息
		List<String> msgs = new ArrayList<String>(1);
		msgs.add(msg);
		
		// The message list always holds exactly one entry.
		result.setMessages(msgs);
		
		return result;
	}
	
}
