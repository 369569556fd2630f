/*
 * Writes tracking records for account notices that have none yet. The ids are collected from an
 * anti-join and handed to DapBuildVoucherCommonUtil in chunks as "audit" insert-writes. All of
 * this runs in a new transaction that is marked for rollback if anything throws.
 */
package kd.fi.gl.upgradeservice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.util.GLUtil;

public class NoticeWhiteBillDataUpgradeService implements IUpgradeService {

	/**
	 * Flushing happens only when the list grows beyond this value, so each full chunk holds SIZE +
	 * 1 ids, which is 2000.
	 */
	private static final int SIZE = 1999;

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// requiresNew gives this upgrade its own transaction. On an exception, markRollback undoes
		// any chunks already written, and the result is then reported as failed.
		try (TXHandle ignore = TX.requiresNew()) {
			UpgradeResult upgradeResult = new UpgradeResult();
			try {
				upgradeWhiteBillData();
				upgradeResult.setSuccess(true);
			} catch (Exception ex) {
				ignore.markRollback();
				upgradeResult.setErrorInfo(GLUtil.printError(ex));
				upgradeResult.setSuccess(false);
			}
			return upgradeResult;
		}
	}

	/**
	 * 为尚未生成跟踪记录的往来通知单补写跟踪数据
	 */
	private static void upgradeWhiteBillData() {
		// The left join keeps only the notices whose id appears as fsourcebillid on no tracker
		// row.
		String queryNoticeSql = "select a.fid from t_gl_acnotice a left join t_ai_daptracker b on a.fid=b.fsourcebillid where b.fid is null";
		DataSet dataSet = DB.queryDataSet("upgradeWhiteBillData", DBRoute.of("gl"), queryNoticeSql);
		List<Long> ids = new ArrayList<>(SIZE);
		for (Row row : dataSet) {
			ids.add(row.getLong("fid"));
			// For example, 4500 ids give chunks of 2000 and 2000 inside the loop, and the final
			// 500 are written after it.
			if (ids.size() > SIZE) {
				DapBuildVoucherCommonUtil.executeWriteBillDBOperation("gl_acnotice", "audit", ids,
					DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
				ids.clear();
			}
		}
		if (!ids.isEmpty()) {
			DapBuildVoucherCommonUtil.executeWriteBillDBOperation("gl_acnotice", "audit", ids,
				DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
		}
	}
}
