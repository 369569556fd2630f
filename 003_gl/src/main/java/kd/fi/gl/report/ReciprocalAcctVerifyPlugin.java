/*
 * Validates the reciprocal-account report filter before a query runs. It checks each required
 * field in a fixed order, shows one tip for the first failure and returns false, so the user only
 * ever sees one message at a time. The order matters: cheap field checks come first, a database
 * check on finished initialization runs only once a start period is set, and the period range and
 * currency are checked after that.
 */
package kd.fi.gl.report;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReciprocalAcctVerifyPlugin extends GLRptTemplatePlugin {

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		// 过滤方案的条件优先来验证
		if (getFilterOrg(filterInfo).size() == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择核算组织。", "ReciprocalAcctVerifyPlugin_0", "fi-gl-formplugin"));
			return false;
		}
		// A virtual-org query with exactly one accounting org selected also needs an org view.
		if (filterInfo.getBoolean("issupvir") && filterInfo.getLong("orgview") == 0
				&& (getFilterOrg(filterInfo)).size() == 1) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择组织视图。", "ReciprocalAcctVerifyPlugin_1", "fi-gl-formplugin"));
			return false;
		}

		if (filterInfo.getLong("booktype") == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择账簿类型。", "ReciprocalAcctVerifyPlugin_2", "fi-gl-formplugin"));
			return false;
		}
		if (filterInfo.getLong("accounttable") == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择“科目表”。", "ReciprocalAcctVerifyPlugin_3", "fi-gl-formplugin"));
			return false;
		}
		if (filterInfo.getLong("periodtype") == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择期间类型。", "ReciprocalAcctVerifyPlugin_4", "fi-gl-formplugin"));
			return false;
		}
		// With no start period, the missing-initialization message takes priority over the generic
		// one, but only when the form model holds both org and book type.
		if (filterInfo.getLong("startperiod") == 0) {
			IFormView view = getView();
			IDataModel model = getModel();
			DynamicObject org = (DynamicObject) model.getValue("org");
			DynamicObject booktype = (DynamicObject) model.getValue("booktype");

			if (org != null && booktype != null) {
				// The page cache key is built from the two primary keys, e.g. org 100 and book
				// type 2 give "100+2+init"; a missing entry means reciprocal initialization has
				// not been ended for that pair.
				if (getPageCache().get(String.format("%s+%s+init", org.getPkValue(), booktype.getPkValue())) == null) {
					view.showTipNotification(ResManager.loadKDString("请结束往来初始化，再来查询往来账。",
							"ReciprocalAcctVerifyPlugin_5", "fi-gl-formplugin"));
					return false;
				}
			}

			view.showTipNotification(
					ResManager.loadKDString("请选择开始期间。", "ReciprocalAcctVerifyPlugin_6", "fi-gl-formplugin"));
			return false;
		}
		// ======= 往来初始化-期初
		/*数据校验 校验期间内是否结束初始化 如果结束，才能查询*/
		Set<Long> initAcctIds = new HashSet<>(32);
		// Collects account ids (aliased as id) whose initialization state row for the filter's org
		// and book type has isendinit "1"; the query must return at least one such account or the
		// report is refused.
		try (DataSet initState = QueryServiceHelper.queryDataSet("fi.gl.ReciprocalAcctQueryRpt.initstate",
				"gl_reci_init_state", "endinitperiod,account id",
				new QFilter[] { new QFilter("org", QCP.equals, filterInfo.getLong("org")),
						new QFilter("booktype", QCP.equals, filterInfo.getLong("booktype")),
						new QFilter("isendinit", QCP.equals, "1") },
				null)) {
			for (Row row : initState) {
				initAcctIds.add(row.getLong("id"));
			}
		}
		if (initAcctIds.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("不存在已结束初始化的科目，请先结束初始化。",
					"ReciprocalAcctVerifyPlugin_7", "fi-gl-formplugin"));
			return false;
		}
		// ======= 往来初始化--期初
		if (filterInfo.getLong("endperiod") == 0) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择结束期间。", "ReciprocalAcctVerifyPlugin_8", "fi-gl-formplugin"));
			return false;
		}
		// Start and end periods are compared by their numeric ids.
		if (filterInfo.getLong("startperiod") > filterInfo.getLong("endperiod")) {
			getView().showTipNotification(ResManager.loadKDString("开始期间不能大于结束期间。",
					"ReciprocalAcctVerifyPlugin_9", "fi-gl-formplugin"));
			return false;
		}
		if (filterInfo.getString("currency") == null) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择“币种”。", "ReciprocalAcctVerifyPlugin_10", "fi-gl-formplugin"));
			return false;
		}

		return true;
	}

}
