/*
 * Runs the balance queries held in an account-map context and copies each formula's result into
 * the build context's shared result map. The entry point walks eight query-task maps in a fixed
 * order. Each task is executed, read out and then cleared before the next one starts. Results are
 * keyed by formula key, so a key seen again in a later task replaces the earlier entry.
 */
package kd.fi.gl.acct.handle;

import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acct.action.QueryTask;
import kd.fi.gl.acct.context.AcctKeyObject;
import kd.fi.gl.acct.context.AcctMapContext;
import kd.fi.gl.acct.context.AcctMapContextKey;
import kd.fi.gl.acct.context.AssistKeyObject;
import kd.fi.gl.acct.context.BuildAcctMapContext;
import kd.fi.gl.acct.param.FormulaParam;

/**
 * 批量执行取数
 */
public class LoopExcuteAcctMapBalanceQueryHandle {
	
	private static final Log log = LogFactory.getLog(LoopExcuteAcctMapBalanceQueryHandle.class);
	
	public static void handle(BuildAcctMapContext buildAcctMapContext, AcctMapContext contextValue) {
		// The eight maps are processed one after another on the calling thread; an empty map adds
		// nothing.
		query(buildAcctMapContext, contextValue.getPL_CU_RC());
		query(buildAcctMapContext, contextValue.getNPL_CU_RC());
		
		query(buildAcctMapContext, contextValue.getPL_NCU_RC());
		query(buildAcctMapContext, contextValue.getNPL_NCU_RC());
		
		query(buildAcctMapContext, contextValue.getPL_CU_NRC());
		query(buildAcctMapContext, contextValue.getNPL_CU_NRC());
		
		query(buildAcctMapContext, contextValue.getPL_NCU_NRC());
		query(buildAcctMapContext, contextValue.getNPL_NCU_NRC());
	}
	
	private static void query(BuildAcctMapContext buildAcctMapContext, Map<AcctMapContextKey, QueryTask> acctMapContextMap){
		for(Map.Entry<AcctMapContextKey, QueryTask> acctMapContextEntry : acctMapContextMap.entrySet()){
			QueryTask queryTask = acctMapContextEntry.getValue();
			// The task must run before its formulas are read, because the query fills in their
			// amounts and error messages.
			queryTask.execute();
			Map<String, Map<String,Object>> resultMap = buildAcctMapContext.getResultMap();
			Set<FormulaParam> resultFormulas = new HashSet<>();
			Table<AcctKeyObject, AssistKeyObject, Set<FormulaParam>> formulaParamsMap = queryTask.getMap();
			
			for(Table.Cell<AcctKeyObject, AssistKeyObject, Set<FormulaParam>> setCell : formulaParamsMap.cellSet()){
				Set<FormulaParam> logFormulas = setCell.getValue();
				resultFormulas.addAll(logFormulas);
			}
			
			resultFormulas = queryTask.getAllFormulas();
			
			for(FormulaParam formula : resultFormulas){
				Map<String,Object> acctValMap = new HashMap<>();
				// Each entry stores the amount under "v" in both cases, and "type" is 1 when the
				// formula has no error message and -1 otherwise.
				if(formula.getErrorMsg() == null){
					acctValMap.put("v", formula.getAmtResult());
					acctValMap.put("type", 1);
				}else{
					acctValMap.put("v", formula.getAmtResult());
					acctValMap.put("type", -1);
				}
				resultMap.put(formula.getKey(), acctValMap);
			}
			
			if(DebugTrace.enable()){
				log.info("acctdebug build result on {} formulas.", resultFormulas.size());
				log.info(ResManager.loadKDString("重分类分8Map取数结果：", "LoopExcuteAcctMapBalanceQueryHandle_0", "fi-gl-mservice") + resultMap.toString());
			}
			
			// Clearing happens only after the results have been copied out, releasing the task's
			// data before the next task runs.
			queryTask.clear();
		}
	}
	
}
