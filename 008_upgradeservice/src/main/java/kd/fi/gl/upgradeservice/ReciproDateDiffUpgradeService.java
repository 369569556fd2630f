/*
 * Scans every book's reciprocal detail rows to find the largest gap between the business date and
 * the booked date. It stores that gap in t_gl_sysstatus under the number "maxdiffday". The rows of
 * each book, keyed by organization and book type, are read into a single MaxDiffdays accumulator,
 * and one row is inserted at the end. Any exception yields a failed UpgradeResult.
 */
package kd.fi.gl.upgradeservice;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.gl.business.service.reciprocal.MaxDiffdays;
import kd.fi.gl.util.BalanceCheckHelper;
import kd.fi.gl.util.GLUtil;

public class ReciproDateDiffUpgradeService implements IUpgradeService {
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName) {
		UpgradeResult upgradeResult = new UpgradeResult();
		try {
			// 查询所有账簿orgid，booktypeid
			DynamicObjectCollection allBooks = BalanceCheckHelper.getAllBooks(null);

			// Each book feeds this one accumulator, so the stored value is the maximum over all
			// books, not a value per book.
			MaxDiffdays maxDiffdays = new MaxDiffdays();
			for (DynamicObject book : allBooks) {
				long org = book.getLong("org");
				long bt = book.getLong("bookstype");

				SqlBuilder sb = new SqlBuilder();
				sb.append("select fbookeddate,fbizdate from t_gl_acccurrent where ");
				// The org and book type are bound as parameters through SqlBuilder, not
				// concatenated into the SQL.
				sb.append(" forgid = ?", new Object[] { org });
				sb.append(" and fbooktypeid = ?", new Object[] { bt });
				// 查询所有明细核算，bookeddate,bizdate
				try (DataSet dataSet = DB.queryDataSet(ReciproDateDiffUpgradeService.class.getSimpleName(),
						DBRoute.of("fi"), sb)) {
					for (Row row : dataSet) {
						maxDiffdays.calMax(row.getDate("fbizdate"), row.getDate("fbookeddate"));
					}
				}
			}
			// 写入系统状态maxdiffday
			Long id = DB.genLongId("t_gl_sysstatus");
			String insert = "insert into t_gl_sysstatus(fid,fnumber,fvalue,fdesc) values(?,?,?,?)";
			DB.execute(DBRoute.of("gl"), insert, new Object[] { id, "maxdiffday", maxDiffdays.getMaxDay(),
					"the max of (fbookeddate-fbizdate)" });
			upgradeResult.setSuccess(true);
		} catch (Exception ex) {
			upgradeResult.setErrorInfo(GLUtil.printError(ex));
			upgradeResult.setSuccess(false);
		}
		return upgradeResult;
	}
}
