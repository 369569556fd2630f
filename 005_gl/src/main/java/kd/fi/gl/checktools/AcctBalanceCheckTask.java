/*
 * Runs two general-ledger consistency checks over every book and records any failure under the
 * "acctbalancecheck" result key. The first check compares, for each book, each row of
 * t_gl_acctbalance with the grouped sums of t_gl_balance for the book's start period, matched on
 * the same dimensions. The second check passes the same book collection to
 * BalanceCheckHelper.checkBeginBal. The stop flag is read before any work and before each book,
 * and a stop inside the loop keeps the mismatches already found.
 */
package kd.fi.gl.checktools;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.util.BalanceCheckHelper;

/**
 * 试算平衡
 *
 */
public class AcctBalanceCheckTask implements FIDataCheckTask {

	private static final Log logger = LogFactory.getLog("kd.fi.gl.checktools.AcctBalanceCheckTask");
	/**
	 * Both detail and summary queries in checkBalIsEquals run on this route.
	 */
	private static final DBRoute GL = DBRoute.of("gl");

	@Override
	public boolean execute() {
		//开始检查
		if(FIDataCheckUtil.isStop()){
			// A stop requested before anything starts counts as a failed run, and no result is
			// saved.
			return false;
		}
		boolean checkResult = true;
		String err;
		//这两个租户不做检查
		String tenantId = RequestContext.get().getTenantId();
    	// These two tenants pass without any query or saved result.
    	if(tenantId.equals("agilepre")||tenantId.equals("pretest")){
    		return true;
    	}
		// One book collection feeds both checks, so both see the same set of books.
		DynamicObjectCollection books = BalanceCheckHelper.getAllBooks(null);
		//1.检查本期发生
		err = checkBalIsEquals(books);//list里面 orgid - bookstypeid
		if(err.length()>0){
			//检查不通过
			FIDataCheckUtil.saveResult("acctbalancecheck", "gl", false,
					ResManager.loadKDString("明细表和汇总表本期发生数据不对。", "AcctBalanceCheckTask_0","fi-gl-common",new Object[0]),
					AcctBalanceCheckTask.class.getName());
			// The second check still runs after a first failure, so one call can save two failing
			// results.
			checkResult = false;
			logger.info("balanceerrinfo:{}",err);
		}

		//2.检查汇总表期初数
		List<String> errList = BalanceCheckHelper.checkBeginBal(books);
		// An empty list joins to "", which counts as a pass.
		err = errList.stream().collect(Collectors.joining(","));
		if(err.length()>0){
			//检查不通过
			FIDataCheckUtil.saveResult("acctbalancecheck", "gl", false,
					ResManager.loadKDString("“汇总表”期初数不对。", "AcctBalanceCheckTask_1","fi-gl-common",new Object[0]),
					AcctBalanceCheckTask.class.getName());
			checkResult = false;
			logger.info("balanceerrinfo:{}",err);
		}

		return checkResult;
	}

	/**
	 * 检查明细表和汇总表本期发生数据
	 * @param books
	 * @return
	 */
	protected String checkBalIsEquals(DynamicObjectCollection books) {
		// Any exception escaping the per-book loop is logged and yields "", so execute treats it
		// like a pass.
		try {
			//for each book,check acct balance
			//结果
			List<String> err = new ArrayList<>(100);

			//定义结果
			final String ACCT_BALANCE_SQL =
					"select fcomassist1id,fcomassist2id,faccounttableid,faccountid,fcurrencyid,fmeasureunitid,fperiodid," +
							"fdebitlocal,fcreditlocal from t_gl_acctbalance " +
							"where forgid=? and FBOOKTYPEID=? and fperiodid=?";
			// The x prefix keeps the detail sums apart from the summary columns after the join, so
			// the filter can compare them.
			final String DETAIL_BALANCE_SQL =
					"select fcomassist1id,fcomassist2id,faccounttableid,faccountid,fcurrencyid,fmeasureunitid,fperiodid," +
							"fdebitlocal xdebitlocal,fcreditlocal xcreditlocal " +
							" from t_gl_balance where forgid=? and fbooktypeid=? and fperiodid=? ";

			for(DynamicObject book : books) {
				//	判断是否进行中断
				if(FIDataCheckUtil.isStop()){
					break;
				}

				long org = book.getLong("org");
				long bt = book.getLong("bookstype");
				// Both queries are bound to the book's start period, not its current period.
				long startPeriod = book.getLong("startperiod");

				try(DataSet acctBalanceDS = DB.queryDataSet(AcctBalanceCheckTask.class.getName(),
						GL,
						ACCT_BALANCE_SQL,
						new Object[] {org,bt,startPeriod});
					DataSet balanceDS = DB.queryDataSet(AcctBalanceCheckTask.class.getName(),
							GL,
							DETAIL_BALANCE_SQL,
							new Object[] {org,bt,startPeriod})){
					// A book with no summary rows is skipped, even if it has detail rows.
					if(!acctBalanceDS.hasNext()){
						continue;
					}

					//汇总明细表的数据
					GroupbyDataSet balanceGrpDS = balanceDS.groupBy(new String[] {"fcomassist1id",
							"fcomassist2id",
							"faccounttableid",
							"faccountid",
							"fcurrencyid",
							"fmeasureunitid","fperiodid"});
					// Summing inside each dimension group collapses all detail rows of one key
					// into one total per side.
					for(String sumField:new String[]{"xdebitlocal","xcreditlocal"}){
						balanceGrpDS.sum(sumField);
					}
					// The projection keeps the seven join keys and the two summed columns.
					DataSet detailBalanceDS = balanceGrpDS.finish().select(new String[] {"fcomassist1id",
							"fcomassist2id",
							"faccounttableid",
							"faccountid",
							"fcurrencyid",
							"fmeasureunitid","fperiodid",
							"xdebitlocal","xcreditlocal"});

					//用汇总的明细表和汇总表比较，整理出不相同的数据

					DataSet targetDS = acctBalanceDS.join(detailBalanceDS,JoinType.LEFT).on("fcomassist1id","fcomassist1id")
							.on("fcomassist2id","fcomassist2id")
							.on("faccounttableid","faccounttableid")
							.on("faccountid","faccountid")
							.on("fcurrencyid","fcurrencyid")
							.on("fmeasureunitid","fmeasureunitid")
							.on("fperiodid","fperiodid")
							.select(new String[] {"faccountid","fdebitlocal","fcreditlocal"},
									new String[] {"xdebitlocal","xcreditlocal"})
							.finish().filter(" fdebitlocal <> xdebitlocal or fcreditlocal<> xcreditlocal");
					// One entry per book, however many rows differ. For example, org 100 with book
					// type 2 adds "100-2".
					if(targetDS.hasNext()) {
						err.add(org+"-"+bt);
					}
				}catch (Exception e) {
					// A failure on one book is logged and the loop moves on, leaving that book
					// unflagged.
					logger.error("ACCT BALANCE check failed on :" + e.getMessage(),e);
				}
			}

			if(!err.isEmpty()){
				return err.stream().collect(Collectors.joining(","));
			}

			return "";

		}catch (Exception e) {
			logger.error("###### gl-acct-balance execute error!" + e.getMessage());
			return "";
		}
	}
}
