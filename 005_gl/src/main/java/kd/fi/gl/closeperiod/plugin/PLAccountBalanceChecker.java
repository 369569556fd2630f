/*
 * Fails the close check when any balance row for the period has a non-zero ending local-currency
 * amount. Only accounts with account type code 4 that are usable by the org are checked. The
 * account table comes from the book found by org and book type. Balances cover a single period,
 * both start and end, read through BalanceQueryExecutor. One message is always returned.
 */
package kd.fi.gl.closeperiod.plugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * <p>损益类科目当期期末本位币余额为0</p>
 * 
 *
 */
public class PLAccountBalanceChecker implements IClosePeriodCheckPlugin {
	
	private static final String KEY_ACCOUNTTYPE_ACCOUNTTYPE = "accounttype.accounttype";

	@Override
	public CheckResult execute(CheckContext context) throws Throwable {
		
		// 获取科目表
		AccountBookInfo bookFromAccSys = AccSysUtil.getBookFromAccSys(context.getOrgId(),Long.parseLong(context.getSubBizAppId()));
		// Balances are read against this account table for the context's org and book type.
		long accountTableId = bookFromAccSys.getAccountTableId();
		
		// 先by科目类型 再by组织
		QFilter pl = new QFilter(KEY_ACCOUNTTYPE_ACCOUNTTYPE, "=" , "4");
		// Limits the accounts to those the org may use under base-data control of bd_accountview.
		QFilter org = BaseDataServiceHelper.getBaseDataIdInFilter("bd_accountview", context.getOrgId());
	
		QueryParam queryParam = new QueryParam();
		// Combines the account-type filter and the org filter with AND.
		queryParam.setAccountFilter(pl.and(org));
		queryParam.setSpecialAccount(true);
		
		// 期末本位币,币别,核算维度
 		String selector = "endlocal,currency,assgrp";

		// 查询余额
 		 DataSet plBalacne = 
 				 BalanceQueryExecutor.getInstance().getBalance(
 						selector, 
 						new Long[] {context.getOrgId()},
 						Long.parseLong(context.getSubBizAppId()) , 
 						accountTableId, 
 						context.getPeriodId(), 
 						context.getPeriodId(), 
 						queryParam);
		// 结账校验
		CheckResult checkResult = new CheckResult();

		checkResult.setIsSuccess(true);

		String msg =  ResManager.loadKDString("完成损益类科目结转。", "PLAccountBalanceChecker_0", "fi-gl-common");

		// 判断损益类科目余额是否都为0
		for (Row row : plBalacne) {
			// compareTo ignores scale, so 0.00 counts as zero. The first non-zero row stops the
			// loop, and an empty result set leaves the check successful.
			if (BigDecimal.ZERO.compareTo(row.getBigDecimal("endlocal")) != 0) {
				// 存在不为0则不能关闭
				checkResult.setIsSuccess(false);
				msg = ResManager.loadKDString("损益类科目余额不为0。", "PLAccountBalanceChecker_1", "fi-gl-common");
				break;
			}
		}

		// 提示信息
		List<String> msgs = new ArrayList<String>(1);
		msgs.add(msg);
		checkResult.setMessages(msgs);
		
		return checkResult;		
		
	}
}
