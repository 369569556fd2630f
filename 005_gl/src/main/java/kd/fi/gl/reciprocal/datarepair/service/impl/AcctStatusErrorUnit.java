/*
 * Finds reciprocal current-account rows (gl_acccurrent) whose status disagrees with their
 * balances, and resets them to an open state. queryCheckDataSet selects suspect rows with SQL.
 * repairByCondition feeds the ids of those rows into repairSelected. repairSelected re-checks each
 * row in memory with isStatusError, un-writes-off the rows it will touch, and rewrites their
 * balances and status in its own transaction. Every repair attempt, whether it succeeds or fails,
 * ends with one entry written through reciDataRepairLog.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

public class AcctStatusErrorUnit extends AbstractDataCheckAndRepairService {

	@Override
	public String repairSelected(String checkType, List<Long> recordIds) {
		if (CollectionUtils.isEmpty(recordIds)) {
			// An empty selection returns a user message instead of throwing, and nothing is
			// logged.
			return ResManager.loadKDString("请选择需要修复的行","ReciprocalDataCheckAndRepairPlugin_7", "fi-gl-common",
					new Object[0]);
		}

		List<QFilter> lstFilters = new ArrayList<>(16);
		lstFilters.add(new QFilter("id", "in", recordIds));

		DataSet reciprocalDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
				"gl_acccurrent", "id as acctid,voucherentry,status, amountfor,amount,amountbalfor,amountbal",
				lstFilters.toArray(new QFilter[0]), null);

		List<Long> vchEntryIds = new ArrayList<Long>(16);
		List<Long> writeOffedIds = new ArrayList<Long>(16);
		Map<Long, Tuple<BigDecimal, BigDecimal>> acctAndAmountMap = new HashMap<Long, Tuple<BigDecimal, BigDecimal>>(8);
		List<Long> repairIds = new ArrayList<Long>(16);
		// Rows are read again here, so a row that was corrected since the check query ran fails
		// isStatusError and is left alone.
		for (Row row : reciprocalDataSet.copy()) {
			Long voucherentry = row.getLong("voucherentry");
			Long acctid = row.getLong("acctid");
			BigDecimal amountfor = row.getBigDecimal("amountfor");
			BigDecimal amount = row.getBigDecimal("amount");
			// Only rows whose status still disagrees with their balances are repaired.
			if (!isStatusError(row.getString("status"), amountfor, row.getBigDecimal("amountbalfor"), amount,
					row.getBigDecimal("amountbal"))) {
				continue;
			}
			repairIds.add(acctid);
			// Keyed by row id: the row's own amounts become its new balances, so the repair
			// restores a fully open position rather than recomputing from vouchers.
			acctAndAmountMap.put(acctid, new Tuple<>(amountfor,amount));
			if (null != voucherentry) {
				vchEntryIds.add(voucherentry);
			}
			// Any status other than "0" counts as written off and must be un-written-off before
			// its balances are reset.
			if (!"0".equals(row.getString("status"))) {
				writeOffedIds.add(row.getLong("acctid"));
			}
		}


		// The log status defaults to "1" for success and becomes "0" in the catch block; tableName
		// stays empty for this check.
		Date now = new Date();
		String tableName = "";
		String logMessage = "";
		String status = "1";
		try {
			// requiresNew runs the un-write-off and the update in one transaction that is
			// independent of any caller transaction.
			try (TXHandle txHandle = TX.requiresNew()) {
				try{
					// Un-write-off runs before the load so the loaded objects already reflect its
					// changes and are not overwritten with older state.
					ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(writeOffedIds);

					DynamicObject[] accts = BusinessDataServiceHelper.load(repairIds.toArray(), EntityMetadataCache.getDataEntityType("gl_acccurrent"));
					for (DynamicObject dynamicObject : accts) {
						Tuple<BigDecimal,BigDecimal> amountAndAmountlocalTuple =  acctAndAmountMap.get(dynamicObject.getLong("id"));
						if(null!=amountAndAmountlocalTuple){
							dynamicObject.set("amountfor", amountAndAmountlocalTuple.item1);
							// Setting each balance equal to its amount with status "0" is exactly
							// the state isStatusError accepts for status "0".
							dynamicObject.set("amountbalfor", amountAndAmountlocalTuple.item1);
							dynamicObject.set("amount", amountAndAmountlocalTuple.item2);
							dynamicObject.set("amountbal", amountAndAmountlocalTuple.item2);
							dynamicObject.set("status", "0");
						}
					}
					SaveServiceHelper.update(accts);
				}catch (Exception ex){
					// The transaction is marked for rollback and the exception is rethrown; the
					// outer finally still logs it with status "0" and the message.
					txHandle.markRollback();
					logMessage = ex.getMessage();
					status = "0";
					throw ex;
				}
			}
		} finally {
			ReciprocalDataRepairUtil.reciDataRepairLog(checkType, now, tableName, logMessage,
					status);
		}
		return "";
	}

	/**
	 * 根据过滤条件修复数据
	 * @param param
	 * @return
	 */
	@Override
	public String repairByCondition(ReportQueryParam param) {
		List<Long> recordIds = new ArrayList<>(8);
		try (DataSet dataSet = queryCheckDataSet(param)) {
			for (Row row : dataSet) {
				recordIds.add(row.getLong("id"));
			}
		}
		// 当前检查方案的类型
		String checkType = (String) param.getFilter().getValue("checktype");
		return repairSelected(checkType, recordIds);
	}

	/**
	 * 取校验数据
	 * @param param
	 * @return
	 */
	@Override
	public DataSet queryCheckDataSet(ReportQueryParam param) {
		FilterInfo filterInfo = param.getFilter();
		Long orgId = filterInfo.getLong("org");
		Long bookTypeId = filterInfo.getLong("booktype");
		Long accountTableId = filterInfo.getLong("accounttable");
		// Book type and account table are required only when an organisation is chosen; with no
		// organisation the whole table is scanned.
		if(null!=orgId && 0!=orgId){
			if(null==bookTypeId || 0==bookTypeId){
				throw new KDBizException(ResManager.loadKDString("请选择账簿类型。","ReciprocalDataCheckAndRepairPlugin_4", "fi-gl-common", new Object[0]));
			}
			if(null==accountTableId || 0==accountTableId){
				throw new KDBizException(ResManager.loadKDString("请选择科目表","ReciprocalDataCheckAndRepairPlugin_8", "fi-gl-common",new Object[0]));
			}
		}

		DataSet resultDt = null;


		// The three status branches in the WHERE clause mirror isStatusError, so the rows listed
		// here are the same ones repairSelected accepts.
		StringBuilder sb = new StringBuilder();
		sb.append("select ")
		.append(" acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable,"
				+ " acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,"
				+ "acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, "
				+ "acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate, "
				+ "acct.fbiznum biznum, acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherentry, "
				+ "acct.fsourcetype sourcetype, acct.fvoucherid voucherid")
		.append(" from t_gl_acccurrent acct "
				+ "where ((acct.fstatus = '0' and (acct.famountfor != acct.famountbalfor or acct.famount != acct.famountbal))  "
				+ "or "
				+ "(acct.fstatus = '1' and (acct.famountfor = acct.famountbalfor and acct.famount = acct.famountbal)) "
				+ "or "
				+ "(acct.fstatus = '2' and acct.famountbalfor != 0 and acct.famountbal != 0))");

		if (null != orgId && 0 != orgId) {
			// These ids are Longs already checked for null, so appending them to the SQL text adds
			// only numbers.
			sb.append(" and acct.forgid = ").append(orgId);
			sb.append(" and acct.fbooktypeid = ").append(bookTypeId);
			sb.append(" and acct.facctableid = ").append(accountTableId);
		}

		resultDt= DB.queryDataSet("AcctStatusErrorUnit_queryCheckDataSet", DBRoute.of("gl"), sb.toString());

		return resultDt;
	}

	/**
	 * Null amounts count as no error. Status "0" with amountfor 100 and amountbalfor 40 is an
	 * error because an open row should have full balances. Status "1" with 100/100 and 700/700 is
	 * an error because nothing was written off. Status "2" with amountbalfor 5 and amountbal 0 is
	 * not an error, because both balances must be non-zero. Any other status returns false.
	 */
	private static boolean isStatusError(String status, BigDecimal amountfor, BigDecimal amountbalfor,
			BigDecimal amount, BigDecimal amountbal) {
		if (null == amountfor || null == amountbalfor || null == amount || null == amountbal) {
			return false;
		}
		// compareTo ignores scale, so 100.00 and 100 count as equal.
		boolean forEqual = amountfor.compareTo(amountbalfor) == 0;
		boolean localEqual = amount.compareTo(amountbal) == 0;
		if ("0".equals(status)) {
			return !forEqual || !localEqual;
		}
		if ("1".equals(status)) {
			return forEqual && localEqual;
		}
		if ("2".equals(status)) {
			return amountbalfor.signum() != 0 && amountbal.signum() != 0;
		}
		return false;
	}

	@Override
	public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
		return ReciprocalDataRepairUtil.getAccurrentColums(columns);
	}

}
