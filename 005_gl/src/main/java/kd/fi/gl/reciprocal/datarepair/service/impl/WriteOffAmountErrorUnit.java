/*
 * Finds current-account records whose posted amount does not equal their balance plus the amounts
 * in the reciprocal log, and repairs them by passing their ids to NoReciprocalLogUnit.
 * queryCheckDataSet runs two SQL checks, one for records on the buyer side of log rows and one for
 * the write-off side, and unions their results. repairByCondition runs that query and hands the
 * collected ids to repairSelected. The report layout comes from the shared column helper.
 */
package kd.fi.gl.reciprocal.datarepair.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.fi.gl.reciprocal.datarepair.service.AbstractDataCheckAndRepairService;
import kd.fi.gl.reciprocal.datarepair.util.ReciprocalDataRepairUtil;

/**
 * 检查往来账挂账金额与核销金额加对冲日志金额不一致的记录
 */


public class WriteOffAmountErrorUnit extends AbstractDataCheckAndRepairService {


	@Override
	public String repairSelected(String checkType, List<Long> selectedIds) {

		// Repair is delegated, so what happens to the selected records is decided by
		// NoReciprocalLogUnit for the given check type.
		NoReciprocalLogUnit noReciprocalLogUnit = new NoReciprocalLogUnit();
		return noReciprocalLogUnit.repairSelected(checkType, selectedIds);
	}

	@Override
	public String repairByCondition(ReportQueryParam param) {

		List<Long> recordIds = new ArrayList<>(8);
		// The ids are collected first and the dataset is closed by try-with-resources before any
		// repair starts.
		try (DataSet noWriteOffSet = queryCheckDataSet(param)) {
			for (Row noWriteOffRow : noWriteOffSet) {
				recordIds.add(noWriteOffRow.getLong("id"));
			}
		}

		String checkType = (String) param.getFilter().getValue("checktype");

		return repairSelected(checkType, recordIds);
	}

	@Override
	public DataSet queryCheckDataSet(ReportQueryParam param) {

		FilterInfo filterInfo = param.getFilter();
		Long orgId = filterInfo.getLong("org");
		Long bookTypeId = filterInfo.getLong("booktype");
		Long accountTableId = filterInfo.getLong("accounttable");

		// The org filter is optional; without it the whole table is checked. When an org is given,
		// the SQL also filters on book type and account table, so both must be chosen.
		if (orgId != null && orgId != 0) {
			if (null == bookTypeId || bookTypeId == 0) {
				throw new KDBizException(ResManager.loadKDString("请选择账簿类型。", "ReciprocalDataCheckAndRepairPlugin_4", "fi-gl-common", new Object[0]));
			}
			if (null == accountTableId || accountTableId == 0) {
				throw new KDBizException(ResManager.loadKDString("请选择科目表",
						"ReciprocalDataCheckAndRepairPlugin_8", "fi-gl-common", new Object[0]));
			}
		}

		StringBuilder buyerentrySb = new StringBuilder();
		buyerentrySb.append("select ")
				.append(ReciprocalDataRepairUtil.DBACCURRENTFIELD)
				.append(" from t_gl_acccurrent acct ");
		// Log amounts are summed per buyer entry. A record with no log row gets a null sum, so the
		// != test is not true and the record is not returned. Example: amountfor 100, balance 30
		// and log sum 70 match and are skipped; with a log sum of 60 the record is returned.
		buyerentrySb.append("left join( select rin.fbuyerentryid, sum(rin.famountfor) famountfor ")
				.append(" from t_gl_reciprocal_log rin  group by rin.fbuyerentryid) tempbuyer on acct.fid = tempbuyer.fbuyerentryid")
				.append(" where acct.famountfor != acct.famountbalfor + tempbuyer.famountfor");
		if (orgId != null && orgId != 0) {
			buyerentrySb.append(" and acct.forgid = ").append(orgId);
			buyerentrySb.append(" and acct.fbooktypeid = ").append(bookTypeId);
			buyerentrySb.append(" and acct.facctableid = ").append(accountTableId);
		}
		DataSet buyerentrySet = DB.queryDataSet("WriteOffAmountErrorUnit_buyerentry_queryCheckDataSet", DBRoute.of("gl"), buyerentrySb.toString());


		StringBuilder writeoffentrySb = new StringBuilder();
		writeoffentrySb.append("select ")
				.append(ReciprocalDataRepairUtil.DBACCURRENTFIELD)
				.append(" from t_gl_acccurrent acct ");
		// The write-off-side sum is negated before the same comparison. Example: amountfor -100,
		// balance -40 and log amounts summing 60 give -60, and -40 + -60 = -100 matches.
		writeoffentrySb.append("left join(select rin.fwriteoffentryid, -1 * sum(rin.famountfor) famountfor")
				.append(" from t_gl_reciprocal_log rin  group by rin.fwriteoffentryid) tempbuyer on acct.fid = tempbuyer.fwriteoffentryid")
				.append(" where acct.famountfor != acct.FAMOUNTBALFOR + tempbuyer.famountfor");
		if (orgId != null && orgId != 0) {
			writeoffentrySb.append(" and acct.forgid = ").append(orgId);
			writeoffentrySb.append(" and acct.fbooktypeid = ").append(bookTypeId);
			writeoffentrySb.append(" and acct.facctableid = ").append(accountTableId);
		}
		DataSet writeoffentrySet = DB.queryDataSet("WriteOffAmountErrorUnit_writeoffentry_queryCheckDataSet", DBRoute.of("gl"), writeoffentrySb.toString());

		return buyerentrySet.union(writeoffentrySet);
	}

	@Override
	public List<AbstractReportColumn> getColums(List<AbstractReportColumn> columns) {

		return ReciprocalDataRepairUtil.getAccurrentColums(columns);
	}

}
