/*
 * Runs four balance checks over all books and saves each failure under the "balancecheck" result
 * key. Current-period account balances are checked through BalanceCheckHelper.checkBalPeriod and
 * cash-flow items through checkCfitemFlow, with messages collected into a StringBuilder.
 * checkYearBal then walks gl_balance rows, sorted by account key and period, to test year-to-date
 * accumulation and begin-equals-previous-end continuity. Each of the three check methods loads the
 * books again on its own. Only the two StringBuilder checks read the stop flag inside their loops.
 */
package kd.fi.gl.checktools;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.ai.FIDataCheckTask;
import kd.bos.ext.fi.util.FIDataCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.util.BalanceCheckHelper;

/**
 * 检查时点数据、年初数和初期末数不对
 */
public class BalanceCheckTask implements FIDataCheckTask{
	private static final Log logger = LogFactory.getLog("kd.fi.gl.checktools.BalanceCheckTask");
	@Override
	public boolean execute() {
		//开始检查
		if(FIDataCheckUtil.isStop()){
			// A stop requested before starting returns false without saving a result.
			return false;
		}
		//这两个租户不做检查
		String tenantId = RequestContext.get().getTenantId();
		if(tenantId.equals("agilepre")||tenantId.equals("pretest")){
			return true;
		}
		boolean checkResult = true;
		StringBuilder bal = new StringBuilder();
		// The check appends messages to bal. A non-empty builder afterwards means at least one
		// mismatch.
		this.checkBalCurPeriod(bal);
		if(bal.length()>0){
			FIDataCheckUtil.saveResult("balancecheck", "gl", false, 
					ResManager.loadKDString("科目余额出现本期余额数据不对。", "BalanceCheckTask_0","fi-gl-common",new Object[0]), 
					BalanceCheckTask.class.getName());
			checkResult = false;
			logger.info("balanceerrinfo:{}",bal.toString());
		}
		
		StringBuilder cf = new StringBuilder();
		this.checkCfBalCurPeriod(cf);
		if(cf.length()>0){
			FIDataCheckUtil.saveResult("balancecheck", "gl", false, 
					ResManager.loadKDString("现金流量出现本期余额数据不对。", "BalanceCheckTask_1","fi-gl-common",new Object[0]), 
					BalanceCheckTask.class.getName());
			checkResult = false;
			logger.info("cferrinfo:{}",cf.toString());
		}
		
		//本年累计不对
		Tuple<List<Long>, List<Long>> tuple = this.checkYearBal();
		List<Long> yearList = tuple.item1;
		if(!yearList.isEmpty()){
			FIDataCheckUtil.saveResult("balancecheck", "gl", false, 
					ResManager.loadKDString("科目本年累计数据不对。", "BalanceCheckTask_2","fi-gl-common",new Object[0]), 
					BalanceCheckTask.class.getName());
			checkResult = false;
			logger.info("balerryearinfo:{}",yearList.toString());
		}
		
		//期初期末不对
		List<Long> endList = tuple.item2;
		if(!endList.isEmpty()){
			FIDataCheckUtil.saveResult("balancecheck", "gl", false, 
					ResManager.loadKDString("科目期初期末数据不对。", "BalanceCheckTask_3","fi-gl-common",new Object[0]), 
					BalanceCheckTask.class.getName());
			checkResult = false;
			// Begin/end errors are logged under the same label as year-to-date errors, so only the
			// list contents tell them apart.
			logger.info("balerryearinfo:{}",endList.toString());
		}
    	
		return checkResult;
	}
	
	/**
	 * Collects cash-flow mismatches for each book's current period in its base currency. Each
	 * message is appended as "cf-id:<msg>;". On an exception nothing is appended, so the caller
	 * sees a pass.
	 */
	protected void checkCfBalCurPeriod(StringBuilder sb){
		try{
			//获取所有账簿
			DynamicObjectCollection col = BalanceCheckHelper.getAllBooks(null);
			//定义结果
			List<String> err = new ArrayList<>(100);
			for(DynamicObject book:col){
				//判断是否进行中断
				if(FIDataCheckUtil.isStop()){
					break;
				}
				long org = book.getLong("org");
				long bt = book.getLong("bookstype");
				long curPeriod = book.getLong("curperiod");
				long baseCurrencyId = book.getLong("basecurrency");
				// Messages are buffered in err and written to sb only after the loop, so a stop
				// keeps the messages already gathered.
				err.addAll(BalanceCheckHelper.checkCfitemFlow(org, bt, baseCurrencyId, curPeriod));
			}
			//返回错误结果
			if(!err.isEmpty()){
				err.stream().forEach(msg->{
					sb.append("cf-id:").append(msg).append(";");
				});
			}
			return ;
		}catch (Exception e) {
			logger.error("###### gl-acct-balance execute error!" + e.getMessage());
		}
	}


	/**
	 * 检查所有账簿当前期间的科目余额，错误信息追加到sb
	 */
	protected void checkBalCurPeriod(StringBuilder sb) {
		try{
			//获取所有的账簿
			DynamicObjectCollection col = BalanceCheckHelper.getAllBooks(null);
			//定义结果
			List<String> err = new ArrayList<>(100);
			for(DynamicObject book:col){
				//判断是否进行中断
				if(FIDataCheckUtil.isStop()){
					break;
				}
				long org = book.getLong("org");
				long bt = book.getLong("bookstype");
				long curPeriod = book.getLong("curperiod");
				//组织+账簿类型用同一个期间->同一个账簿类型,就一个期间
				err.addAll(BalanceCheckHelper.checkBalPeriod(org, bt, curPeriod, curPeriod));
			}
			//返回错误结果
			if(!err.isEmpty()){
				err.stream().forEach(msg->{
					// Messages are appended back to back with no separator.
					sb.append(msg);
				});
			}
			return ;
		}catch (Exception e) {
			logger.error("###### gl-acct-balance execute error!" + e.getMessage());
		}
	}
	
	/**
	 * 检查本年累计和期初期末数对不对
	 * @return item1 本年累计不对的余额id，item2 期初期末不对的余额id
	 */
	public Tuple<List<Long>, List<Long>> checkYearBal(){
		//账簿
		DynamicObjectCollection books = BalanceCheckHelper.getAllBooks(null);
		// The columns cover the key fields used by buildAcctKey, plus period, id and the amounts
		// compared below.
		String sel = "id,org,booktype,comassist1,comassist2,period,endperiod,accounttable,account,assgrp,currency,measureunit,"
				+ "beginlocal,debitlocal,creditlocal,yeardebitlocal,yearcreditlocal,endlocal";
		// Sorting by the key fields and then by period keeps all rows of one balance line together
		// in period order, which the sequential comparison relies on.
		String orderBy = "org,booktype,comassist1,comassist2,account,assgrp,currency,measureunit,period";
		//返回的内容
		List<Long> yearIds = new ArrayList<>(10);
		List<Long> endIds = new ArrayList<>(10);
		for(DynamicObject obj : books){
			long orgId = obj.getLong("org");
			long btId = obj.getLong("bookstype");
			long curperiod = obj.getLong("curperiod");
			QFilter forg = new QFilter("org", "=",orgId);
			QFilter fbt = new QFilter("booktype", "=",btId);
			// Only rows whose endperiod reaches the book's current period are read.
			QFilter fperiodid = new QFilter("endperiod", ">=",curperiod);
			try(DataSet ds = QueryServiceHelper
					.queryDataSet("checkallbal", "gl_balance", sel, new QFilter[] { forg, fbt, fperiodid}, null)
					.orderBy(orderBy.split(","))) {
				String key = "";
				String lastKey = "";
				boolean check = false;
				BigDecimal yearDL = BigDecimal.ZERO;
				BigDecimal yearCL = BigDecimal.ZERO;
				BigDecimal preEndBal = BigDecimal.ZERO;
				long prePid = 0;
				
				for(Row row:ds){
					key = buildAcctKey(row);
					long period = row.getLong("period");
					// The first row of each key is never checked. It only seeds the running
					// values, so its begin balance is not compared with the previous key's end.
					if(!key.equals(lastKey)){
						check = false;//重置
					}else{//如果是一个科目的
						lastKey = key;
						// Once a row of a key fails, the remaining rows of that key are skipped,
						// so each key reports at most one id.
						if(check){
							//同一年检查过了
							continue;
						}else if(prePid/10000 == period/10000){
							//年内累计额计算
							if(row.getBigDecimal("debitlocal").add(yearDL).compareTo(row.getBigDecimal("yeardebitlocal"))!=0
									|| row.getBigDecimal("creditlocal").add(yearCL).compareTo(row.getBigDecimal("yearcreditlocal"))!=0){
								yearIds.add(row.getLong("id"));
								check = true;
								continue;
							}
						}else if(prePid/10000!=period/10000){
							//年内累计额
							if(row.getBigDecimal("debitlocal").compareTo(row.getBigDecimal("yeardebitlocal"))!=0
									|| row.getBigDecimal("creditlocal").compareTo(row.getBigDecimal("yearcreditlocal"))!=0){
								yearIds.add(row.getLong("id"));
								check = true;
								continue;
							}
						}
						// The begin balance must equal the previous period's end. A previous
						// endlocal of 1200 requires a beginlocal of 1200.
						if(preEndBal.compareTo(row.getBigDecimal("beginlocal"))!=0){
							//期初期末对不对
							endIds.add(row.getLong("id"));
							check = true;
							continue;
						}
					}
					//目前指向下一条，记录一些信息
					yearDL = row.getBigDecimal("yeardebitlocal");
					yearCL = row.getBigDecimal("yearcreditlocal");
					prePid = row.getLong("period");
					preEndBal = row.getBigDecimal("endlocal");
					lastKey = key;
				}
			}
		}
		
		Tuple<List<Long>, List<Long>> tuple = new Tuple<>();
		tuple.item1 = yearIds;
		tuple.item2 = endIds;
		return tuple;
	}


	/**
	 * The period is left out, so every period of one balance line shares this key. The fields are
	 * the same set used in orderBy, which keeps matching rows next to each other.
	 */
	private String buildAcctKey(Row row) {
		return String.join("-", row.getString("org"),row.getString("booktype"),row.getString("account"),row.getString("comassist1"),row.getString("comassist2"),
				row.getString("assgrp"),row.getString("currency"),row.getString("measureunit"));
	}
}
