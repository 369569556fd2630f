/*
 * Finds reciprocal flow rows in t_gl_acccurrent whose account differs from the master id of the
 * account on their voucher entry, and repairs each by setting its account to that master id. Only
 * rows whose fid equals their fmasterid are considered. queryCheckDataSet and repairByCondition
 * share getAccountErrorByCondition. repairSelected re-runs the same comparison on the chosen ids
 * and reverses write-offs on rows whose status is not "0". It then loads the gl_acccurrent
 * entities, rewrites their account and saves them in one new transaction, writing a log entry
 * afterwards.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

public class AccountErrorUnit extends AbstractDataCheckAndRepairService {
	@Override
	public String repairSelected(String checkType, List<Long> selectedIds) {
		StringBuilder sb;
		if (CollectionUtils.isEmpty(selectedIds)) {
			return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7",
					"fi-gl-common", new Object[0]);
		}
		String idStr = StringUtils.join(selectedIds.toArray(), ",");
		sb = new StringBuilder();
		// Re-applies the mismatch test to the selected ids, so rows already repaired no longer
		// load. Because of the left joins, a missing entry or account gives NULL, which fails the
		// != test, so such rows are never loaded either.
		sb.append("select ").append("acct.fid id,ve.fentryid entry,acc.fmasterid masterid,acct.fstatus status")
				.append(" from t_gl_acccurrent acct left join t_gl_voucherentry ve on acct.fvchentryid = ve.fentryid left join t_bd_account acc on ve.faccountid = acc.fid where 1=1")
				.append(" and acct.faccountid != acc.fmasterid and acct.fid = acct.fmasterid");
		sb.append(" and acct.fid in ( ");
		sb.append(idStr);
		sb.append(" )");
		DataSet acctSet = DB.queryDataSet("AccountErrorUnit_repairSelected", DBRoute.of("gl"), sb.toString());
		List<Long> acctIds = new ArrayList<>(16);
		List<Long> writeOffedIds = new ArrayList<>(16);
		// Maps each voucher entry id to the master id of its account; rows sharing an entry read
		// the same account, so a later put stores the same value.
		Map<Long, Long> vchEntryAndMasterIdMap = new HashMap<>(16);
		for (Row row : acctSet) {
			Long acctId = row.getLong("id");
			acctIds.add(acctId);
			if (!"0".equals(row.getString("status"))) {
				writeOffedIds.add(acctId);
			}
			vchEntryAndMasterIdMap.put(row.getLong("entry"), row.getLong("masterid"));
		}
		// 校验加载行数是否与选择行数一致，防止出现数据已经修复，前端却点击修复引起后台全表数据的更新问题
		if (selectedIds.size() != acctIds.size()) {
			// Example: three rows are selected and one was fixed in the meantime, so two load;
			// this prompt is returned and nothing is changed.
			return ResManager.loadKDString("选择的数据有误，请刷新后重新选择。", "ReciprocalDataCheckAndRepair_0",
					"fi-gl-common", new Object[0]);
		}
		// 本次保存的时间为记录的时间
		Date now = new Date();
		// 首先对核销凭证的还原 然后更新核销流水的科目
		String tableName = "";
		String logMessage = "";
		String status = "1";
		// Write-offs are reversed first, then the account is rewritten, all in one new
		// transaction. Any exception marks it for rollback, stores its message and status "0" for
		// the log, and is rethrown.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				//先找到对应的核销分录把核销关系进行恢复
				ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(writeOffedIds);
				// 在进行对核销流水数据的还原
				DynamicObject[] accts = BusinessDataServiceHelper.load(acctIds.toArray(),
						EntityMetadataCache.getDataEntityType("gl_acccurrent"));
				for (DynamicObject dynamicObject : accts) {
					// The lookup uses the entity's voucherentry field; a row whose entry is not in
					// the map keeps its current account.
					Long account = vchEntryAndMasterIdMap.get(dynamicObject.getLong("voucherentry"));
					if (account != null) {
						dynamicObject.set("account", account);
					}
				}
				// 更新数据
				SaveServiceHelper.update(accts);
			} catch (Exception ex) {
				txHandle.markRollback();
				logMessage = ex.getMessage();
				status = "0";
				throw ex;
			}
		} finally {
			// Runs after the transaction handle has been closed, so the log is written on success
			// and on failure alike.
			ReciprocalDataRepairUtil.reciDataRepairLog(checkType, now, tableName, logMessage, status);
		}
		// 返回提示信息（表示不需要跳转页面）
		return "";
	}

	@Override
	public String repairByCondition(ReportQueryParam param) {
		final List<Long> accountErrorIds = new ArrayList<>(16);
		// Passes every row the check finds; repairSelected repeats the mismatch test, so the count
		// check matches unless data changes in between.
		try (DataSet accountErrorDt = getAccountErrorByCondition(param)) {
			for (Row row : accountErrorDt) {
				accountErrorIds.add(row.getLong("id"));
			}
		}
		// 获取修复类型
		final String checkType = (String) param.getFilter().getValue("checktype");
		return repairSelected(checkType, accountErrorIds);
	}

	@Override
	public DataSet queryCheckDataSet(ReportQueryParam param) {
		return getAccountErrorByCondition(param);
	}

	private DataSet getAccountErrorByCondition(ReportQueryParam param) {
		final FilterInfo filterInfo = param.getFilter();
		final Long orgId = filterInfo.getLong("org");
		final Long bookTypeId = filterInfo.getLong("booktype");
		final Long accountTableId = filterInfo.getLong("accounttable");
		// With an organisation chosen, book type and account table must also be chosen; otherwise
		// no organisation, book type or account table filter is added.
		if (orgId != null && orgId != 0L) {
			if (bookTypeId == null || bookTypeId == 0L) {
				throw new KDBizException(
						ResManager.loadKDString(
								"请选择账簿类型。", "ReciprocalDataCheckAndRepairPlugin_4",
								"fi-gl-common", new Object[0]));
			}
			if (accountTableId == null || accountTableId == 0L) {
				throw new KDBizException(
						ResManager.loadKDString(
								"请选择科目表", "ReciprocalDataCheckAndRepairPlugin_8",
								"fi-gl-common", new Object[0]));
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("select ")
				.append(" acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate, acct.fbiznum biznum, acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherentry, acct.fsourcetype sourcetype, acct.fvoucherid voucherid")
				.append(" from t_gl_acccurrent acct left join t_gl_voucherentry ve on acct.fvoucherid = ve.fid and acct.fvchentryid = ve.fentryid left join t_bd_account acc on ve.faccountid = acc.fid where 1=1");
		if (orgId != null && orgId != 0L) {
			sb.append(" and acct.forgid = ").append(orgId);
			sb.append(" and acct.fbooktypeid = ").append(bookTypeId);
			sb.append(" and acct.facctableid = ").append(accountTableId);
		}
		// Rows are compared only where fid equals fmasterid, the same restriction repairSelected
		// applies.
		sb.append(" and acct.faccountid != acc.fmasterid and acct.fid = acct.fmasterid");
		return DB.queryDataSet("ErrorAccountUnit_queryCheckDataSet",
				DBRoute.of("gl"), sb.toString());
	}

	@Override
	public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
		// The column layout comes from the shared helper that AcccurrentDuplicateUnit also uses.
		return ReciprocalDataRepairUtil.getAccurrentColums(columns);
	}
}
