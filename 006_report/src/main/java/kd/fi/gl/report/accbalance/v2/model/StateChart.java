/*
 * Copies a MulOrgQPRpt query's options into final booleans when constructed, some derived by
 * combining several settings. Report code then reads one fixed set of switches. Later changes to
 * the query object are not seen here.
 */
package kd.fi.gl.report.accbalance.v2.model;

import kd.fi.gl.report.CurType;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.accbalance.v2.AccBalQueryUtil;

/**
 * 状态量表
 *
 */
public class StateChart {
	private final boolean showOrg;
	private final boolean showOrgTree;
	private final boolean showLeafAccount;
	private final boolean showCurrency;
	private final boolean queryCurrency;
	private final boolean foreignCurr;// 是否外币
	private final boolean showRptCurr;// 是否显示报告币金额
	private final boolean showQty;
	private final boolean showAssist;
	private final boolean showComAssist;
	private final boolean queryAssgrp;
	private final boolean showByDc;
	private final boolean queryLocalCurrency;// 是否查询本位币
	private final boolean queryMulLocalCur;// 是否显示多本位币
	private final boolean hideUnused;// 隐藏不满足条件的科目
	private final boolean fillNoDataAccount;
	private final boolean singleLocalCrr;//是否单一本位币

	public StateChart(MulOrgQPRpt qpRpt) {
		this.showOrgTree = qpRpt.isShowOrgTree();
		// Showing the organisation tree forces showOrg on even when plain organisation display is
		// off.
		this.showOrg = qpRpt.isShowOrg() || showOrgTree;
		this.showCurrency = qpRpt.isShowCurrency();
		this.queryCurrency = qpRpt.isQueryCurrency();
		this.foreignCurr = qpRpt.getCurType() == CurType.FOREIGN;
		this.showQty = qpRpt.isShowQty();
		this.showAssist = qpRpt.isShowAssist();
		this.showComAssist = qpRpt.isShowComassist();
		this.showLeafAccount = qpRpt.isShowLeafAccount();
		// True only when assists are shown and AccBalQueryUtil.needCollectWithDetail also agrees.
		this.queryAssgrp = qpRpt.isShowAssist() && AccBalQueryUtil.needCollectWithDetail(qpRpt);
		this.showByDc = qpRpt.isShowDataByDC();
		this.showRptCurr = qpRpt.isShowRpt();
		this.queryLocalCurrency = qpRpt.getCurLocal() > 0L;
		String localeCurType = qpRpt.getLocaleCurType();
		// A null type gives false; any value other than "LocalCurrency" gives true.
		this.queryMulLocalCur = localeCurType != null && !"LocalCurrency".equals(localeCurType);// 是否显示多本位币
		// Showing leaf accounts alone is enough to turn hideUnused on.
		this.hideUnused = qpRpt.isHideUnused() || qpRpt.isShowLeafAccount();
		// Reads hideUnused through isHideUnused, so that field must be assigned first; the
		// zero-filter checks then each block filling.
		this.fillNoDataAccount = !isHideUnused() && !qpRpt.isNoZeroYearBal() && !qpRpt.isNoZeroBalance()
				&& !qpRpt.isNoZeroAmount();
		// Example: org currency map {A:1, B:1} has one distinct value, so true; {A:1, B:2} gives
		// false unless currencies are synchronised. An empty map counts 0 and also gives true.
		this.singleLocalCrr = qpRpt.isSynCurrency() || qpRpt.getOrgCurMap().values().stream().distinct().count() <=1;
	}

	public boolean isShowOrg() {
		return showOrg;
	}

	public boolean isShowOrgTree() {
		return showOrgTree;
	}

	public boolean isShowCurrency() {
		return showCurrency;
	}

	public boolean isShowQty() {
		return showQty;
	}

	public boolean isShowAssist() {
		return showAssist;
	}

	public boolean isShowComAssist() {
		return showComAssist;
	}

	public boolean isShowLeafAccount() {
		return showLeafAccount;
	}

	public boolean isQueryCurrency() {
		return queryCurrency;
	}

	public boolean isQueryAssgrp() {
		return queryAssgrp;
	}

	public boolean isShowByDc() {
		return showByDc;
	}

	public boolean isForeignCurr() {
		return foreignCurr;
	}

	public boolean isShowRptCurr() {
		return showRptCurr;
	}

	public boolean isQueryLocalCurrency() {
		return queryLocalCurrency;
	}

	public boolean isQueryMulLocalCur() {
		return queryMulLocalCur;
	}

	public final boolean isHideUnused() {
		return hideUnused;
	}

	public boolean isFillNoDataAccount() {
		return fillNoDataAccount;
	}
	public boolean isSingleLocalCrr() {
		return singleLocalCrr;
	}
}
