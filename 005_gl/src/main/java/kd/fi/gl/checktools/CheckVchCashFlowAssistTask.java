/*
 * Runs two cash-flow data checks and saves a failed result for the first one that finds a problem.
 * Because execute joins them with &&, checkCashFlowItemAcc runs only when checkAssist passes.
 */
package kd.fi.gl.checktools;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 现金流量核算维度及映射科目的数据检查
 */
public class CheckVchCashFlowAssistTask implements FIDataCheckTask {

	public boolean execute() {
		if (FIDataCheckUtil.isStop()) {
			return false;
		}
		// 检查未启用核算的主表项目是否在凭证中指定了核算维度，以及映射关系中的科目是否存在
		if (checkAssist() && checkCashFlowItemAcc()) {
			return true;
		}
		return false;
	}

	protected boolean checkAssist() {
		// Collects the ids of main cash-flow items with isassist "0". It then looks for voucher
		// entries that point at one of them but still carry a nonzero assist group id; any such
		// row fails the check.
		List<Object> noAssistCashflowItem = QueryServiceHelper.queryPrimaryKeys(getClass().getName(),"gl_cashflowitem", new QFilter[]{
				new QFilter("isassist", "=", "0")
		}, null, -1);
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select distinct a.fentryid, a.forgid  from t_gl_voucherentry a inner join t_gl_cashflowitem b on a.fmaincfitemid = b.fid " +
				"where b.fisassist = '0' and a.fmaincfassgrpid <> 0 ");
		sqlBuilder.appendIn("and a.fmaincfitemid ", noAssistCashflowItem.toArray());
		DataSet dataSet = DB.queryDataSet(getClass().getName(), DBRoute.of("fi"), sqlBuilder);
		if (!dataSet.isEmpty()) {
			FIDataCheckUtil.saveResult("cashflowAssistCheck", "gl", false, ResManager.loadKDString("数据问题：主表项目无核算维度，但凭证现金流量带核算维度。", "CheckVchCashFlowAssistTask_0", "fi-gl-formplugin", new Object[0]), "kd.fi.gl.task.CheckVchCashFlowAssistTask");
			return false;
		}
		return true;
	}

	protected boolean checkCashFlowItemAcc() {
		// 检查现金流量映射设置分录中的科目是否都存在
		DataSet dataSet = DB.queryDataSet(getClass().getName(),DBRoute.of("gl"), "select a.fid from t_gl_presetcfentry a left join t_bd_account b on a.faccountid = b.fid where b.fid is null");
		if (!dataSet.isEmpty()) {
			// 映射关系中的科目已不存在
			FIDataCheckUtil.saveResult("cashflowAssistCheck","gl", false, ResManager.loadKDString("数据问题：现金流量映射关系中科目不存在。", "CheckVchCashFlowAssistTask_2", "fi-gl-formplugin", new Object[0]), "kd.fi.gl.task.CheckVchCashFlowAssistTask");
			return false;
		}
		return true;
	}
}
