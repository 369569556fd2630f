/*
 * Finds voucher entries that have more than one reciprocal flow row in t_gl_acccurrent whose
 * unEffective date is GLUtil.getEndDate(), and repairs each such entry by keeping its earliest row
 * and deleting the rest. queryCheckDataSet and repairByCondition both go through
 * getAcctDuplicateByCondition. That method first groups rows by voucher and entry to find
 * duplicated pairs, then returns the flow rows of those vouchers and entries. repairSelected maps
 * the chosen row ids back to voucher and entry ids and reloads their rows in creation order. Then,
 * in one new transaction, it reverses write-offs on the rows to be removed, deletes them and logs
 * the attempt.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 同一凭证分录存在多条核销流水时，保留最早的一条，删除其余的核销流水
 */
public class AcccurrentDuplicateUnit extends AbstractDataCheckAndRepairService {
	@Override
	public String repairSelected(String checkType, List<Long> selectedIds) {
		StringBuilder sb;
		// An empty selection returns a prompt without touching data; repairByCondition also passes
		// an empty list here when the check finds nothing.
		if (CollectionUtils.isEmpty(selectedIds)) {
			return ResManager.loadKDString("请选择需要修复的行", "ReciprocalDataCheckAndRepairPlugin_7",
					"fi-gl-common", new Object[0]);
		}
		String idStr = StringUtils.join(selectedIds.toArray(), ",");
		sb = new StringBuilder();
		// Only the voucher and entry ids of the selected rows are taken, and the rows to delete
		// are picked afresh below, so selecting any one row of a duplicated entry repairs that
		// whole entry.
		sb.append("select ").append(" distinct fvoucherid,fvchentryid  ")
				.append(" from t_gl_acccurrent acct  where 1=1");
		sb.append(" and acct.fid in ( ");
		sb.append(idStr);
		sb.append(" )");
		DataSet acctSet = DB.queryDataSet("AcccurrentDuplicateUnit_repairSelected", DBRoute.of("gl"), sb.toString());
		Set<Long> vchIds = new HashSet<>(16);
		Set<Long> vchentryIds = new HashSet<>(16);
		acctSet.forEach(row -> {
			vchIds.add(row.getLong("fvoucherid"));
			vchentryIds.add(row.getLong("fvchentryid"));
		});
		String vchIdsStr = StringUtils.join(vchIds.toArray(), ",");
		String vchentryIdsStr = StringUtils.join(vchentryIds.toArray(), ",");
		StringBuilder sqlSb = new StringBuilder(64);
		sqlSb.append("select ").append(" fid,fvchentryid,fstatus ")
				.append("from t_gl_acccurrent acct  where 1=1 ");
		// Vouchers and entries are filtered as two separate in-lists, and only rows whose
		// unEffective date equals GLUtil.getEndDate() are kept, the same date condition the check
		// uses.
		sqlSb.append(" and acct.fvoucherid in ( ").append(vchIdsStr).append(" )");
		sqlSb.append(" and acct.fvchentryid in ( ").append(vchentryIdsStr).append(" )");
		sqlSb.append(" and acct.funeffectivedate = ? ");
		sqlSb.append(" order by acct.fvchentryid , acct.fcreatetime ");
		// Rows come ordered by entry and then creation time, so the first row seen for each entry
		// is the earliest effective one and is kept.
		final DataSet duplicateSet = DB.queryDataSet("AcccurrentDuplicateUnit_repairSelected", DBRoute.of("gl"),
				sqlSb.toString(), new Object[]{GLUtil.getEndDate()});

		// existVchentryIdIds records each entry whose first row has been kept, delAcctIds gathers
		// every later row of that entry, and writeOffedIds holds the later rows whose status is
		// not "0".
		List<Long> existVchentryIdIds = new ArrayList<>(16);
		List<Long> delAcctIds = new ArrayList<>(16);
		List<Long> writeOffedIds = new ArrayList<>(16);
		for (Row row : duplicateSet) {
			Long acctId = row.getLong("fid");
			Long vchentryId = row.getLong("fvchentryid");
			String status = row.getString("fstatus");
			// Example: entry E with rows A (earliest, status "0"), B (status "1") and C (status
			// "0") keeps A, deletes B and C, and sends only B to be unwritten-off.
			if (!existVchentryIdIds.contains(vchentryId)) {
				existVchentryIdIds.add(vchentryId);
				continue;
			}
			delAcctIds.add(acctId);
			if (!"0".equals(status)) {
				writeOffedIds.add(acctId);
			}
		}
		// 本次保存的时间为记录的时间
		Date now = new Date();
		// 核销凭证 首先对核销凭证的还原 然后在删除核销流水数据
		String tableName = "";
		String logMessage = "";
		String status = "1";
		// Write-offs are reversed before the delete, inside the same new transaction. Any
		// exception marks the transaction for rollback, stores its message and status "0" for the
		// log, and is rethrown.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				ReciprocalDataRepairUtil.doUnWriteOffByAcctIds(writeOffedIds);
				// 删除核销流水
				QFilter delFilter = new QFilter("id", "in", delAcctIds);
				DeleteServiceHelper.delete("gl_acccurrent", new QFilter[]{delFilter});
			} catch (Exception ex) {
				txHandle.markRollback();
				logMessage = ex.getMessage();
				status = "0";
				throw ex;
			}
		} finally {
			// This finally block runs after the transaction handle has been closed, so a log entry
			// with status "1" or "0" is written whether the repair succeeds or fails.
			ReciprocalDataRepairUtil.reciDataRepairLog(checkType, now, tableName, logMessage, status);
		}
		// 返回提示信息（表示不需要跳转页面）
		return "";
	}

	@Override
	public String repairByCondition(ReportQueryParam param) {
		// Collects the id of every row the check returns, including the earliest row of each
		// entry; repairSelected reduces these ids back to voucher and entry ids, so the kept row
		// is decided there.
		final List<Long> accountErrorIds = new ArrayList<>(16);
		// The DataSet is closed as soon as its ids have been read.
		try (DataSet accountErrorDt = getAcctDuplicateByCondition(param)) {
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
		return getAcctDuplicateByCondition(param);
	}

	private DataSet getAcctDuplicateByCondition(ReportQueryParam param) {
		final FilterInfo filterInfo = param.getFilter();
		final Long orgId = filterInfo.getLong("org");
		final Long bookTypeId = filterInfo.getLong("booktype");
		final Long accountTableId = filterInfo.getLong("accounttable");
		// When an organisation is chosen, book type and account table are required as well; with
		// no organisation (null or 0), no organisation, book type or account table filter is
		// added.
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
		SqlBuilder qslSb = new SqlBuilder();
		qslSb.append("select ", new Object[0]).append(" fvoucherid,fvchentryid ", new Object[0]).append(" from t_gl_acccurrent acct where 1=1", new Object[0]);
		if (orgId != null && orgId != 0L) {
			qslSb.append(" and acct.forgid = ? ", new Object[]{orgId});
			qslSb.append(" and acct.fbooktypeid = ? ", new Object[]{bookTypeId});
			qslSb.append(" and acct.facctableid = ? ", new Object[]{accountTableId});
		}
		// 对于同一个分录 未生失效之前不允许多条数据
		qslSb.append(" and acct.fvchentryid != 0 and acct.funeffectivedate = ? group by acct.fvoucherid, acct.fvchentryid having (count(acct.fvchentryid)>1)", new Object[]{GLUtil.getEndDate()});
		// The grouped query yields one row per voucher and entry pair that has more than one row
		// with a non-zero entry id and an unEffective date of GLUtil.getEndDate().
		final DataSet acctIdSet = DB.queryDataSet("ErrorAccountUnit_queryCheckDataSet", DBRoute.of("gl"), qslSb);
		Set<Long> vchIds = new HashSet<>(16);
		Set<Long> vchentryIds = new HashSet<>(16);
		
		// 校验，控制查询数量
		final FilterInfo filter = param.getFilter();
		// When querynumber is present and positive, it caps how many duplicated pairs are read,
		// not how many rows are returned. For example, querynumber 2 with pairs (v1,e1), (v2,e2),
		// (v3,e3) collects vouchers v1, v2 and entries e1, e2 only.
		int pagenumber = 0;
		if (filter.containProp("querynumber")) {
			pagenumber = filter.getInt("querynumber");
		}
		if (pagenumber > 0) {
			int i = 0;
			for (Row row : acctIdSet) {
				if (i >= pagenumber) {
					break;
				}
				vchIds.add(row.getLong("fvoucherid"));
				vchentryIds.add(row.getLong("fvchentryid"));
				i++;
			}
		} else {
			acctIdSet.forEach(row -> {
				vchIds.add(row.getLong("fvoucherid"));
				vchentryIds.add(row.getLong("fvchentryid"));
			});
		}
		// An empty DataSet is returned when no duplicated pair is found, so the in-lists below are
		// never built empty.
		if(vchentryIds.isEmpty()) {
			return GLUtil.getEmptyDS(this.getClass());
		}
		String vchIdStr = StringUtils.join(vchIds.toArray(), ",");
		String idStr = StringUtils.join(vchentryIds.toArray(), ",");

		StringBuilder sb = new StringBuilder();
		// Selects the report columns for rows of the collected vouchers and entries. It applies no
		// unEffective-date condition, so rows of those entries carrying other dates are listed
		// too.
		sb.append("select ")
				.append(" acct.fid id, acct.forgid org, acct.fbooktypeid booktype, acct.fperiodid period, acct.facctableid accounttable, acct.faccountid account, acct.fassgrpid assgrp, acct.fcurrencyid currency,acct.famountfor amountfor, acct.famountbalfor amountbalfor, acct.flocalcurrencyid localcurrency, acct.famount amount, acct.famountbal amountbal, acct.fbizdate bizdate, acct.fexpiredate expiredate, acct.fbiznum biznum, acct.fdescription description, acct.fstatus status, acct.fvchentryid voucherentry, acct.fsourcetype sourcetype, acct.fvoucherid voucherid")
				.append(" from t_gl_acccurrent acct where 1=1");
		if (orgId != null && orgId != 0L) {
			sb.append(" and acct.forgid = ").append(orgId);
			sb.append(" and acct.fbooktypeid = ").append(bookTypeId);
			sb.append(" and acct.facctableid = ").append(accountTableId);
		}
		sb.append(" and acct.fvoucherid in  ( ").append(vchIdStr).append(" )");
		sb.append(" and acct.fvchentryid in ( ").append(idStr).append(" )");

		return DB.queryDataSet("ErrorAccountUnit_queryCheckDataSet",
				DBRoute.of("gl"), sb.toString());
	}

	@Override
	public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {
		// The column layout comes from the shared helper that AccountErrorUnit also uses.
		return ReciprocalDataRepairUtil.getAccurrentColums(columns);
	}
}
