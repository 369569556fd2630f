/*
 * Parses a batch of floating acctage formulas into result maps keyed by formula. parseParam logs
 * the input and rejects oversized formula maps. It then either splits the formulas into batches or
 * feeds them all into one BCMAcccurrentFloatContext. getContext seeds each context with defaults:
 * organisation, main book type, currency, year, period, reference parameters and the common
 * assistant filter. addFormulaToContext resolves each formula entry against those defaults, and
 * complie on the context produces the results. A failure on one formula becomes an error result
 * under that formula's key; other failures are wrapped in KDBizException. Limits and the batching
 * switch are read through BillParamUtil under one application parameter key.
 */
package kd.fi.gl.acccurrentfloat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.acccurrentfloat.constant.AcccurrentFloatParam;
import kd.fi.gl.acccurrentfloat.constant.AcccurrentFormula;
import kd.fi.gl.acccurrentfloat.constant.BCMAcccurrentFloatContext;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.action.AcctBalParseAction;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReClassUtils;

/**
 * acccurrent()取数公式解析入口类
 */
public class AcccurrentFloatParseAction {
	
	/**
	 * Entity queried by getMainBookType to find the main book type.
	 */
	private static final String BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";
	private static final Log log = LogFactory.getLog(AcctBalParseAction.class);
	
	public Map<String, Map<String, Object>> parseParam(AcccurrentFloatParam floatParam) {
		try {
			printLog(floatParam);
			Map<String, Object> paramMap = floatParam.getAcctFormulaMap();
			// The count limit is checked before any batching or query, so an oversized request
			// fails without touching the database.
			checkFormulaSizeLimit(paramMap);
			// 是否分批解析公式的开关
			boolean isBatch = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.acctage.float.formula.batch", true);
			if (isBatch) {
				return batchParse(floatParam);
			}
			BCMAcccurrentFloatContext context = getContext(floatParam);
			// Without batching, every formula goes into a single context and is compiled in one
			// call.
			for(Map.Entry<String, Object> entry : paramMap.entrySet()){
				try {
					addFormulaToContext(entry, context);
				} catch (Exception e) {
					log.error("\u91cd\u5206\u7c7b\u53d6\u6570\u516c\u5f0f\u5f02\u5e38\u4fe1\u606f\uff1a"+e.getMessage(), e);
					context.addErrorRst(entry.getKey(), e.getMessage());
				}
			}
			return context.complie();
		} catch(Exception e) {
			log.error("\u91cd\u5206\u7c7b\u53d6\u6570\u5f02\u5e38\u4fe1\u606f\uff1a"+e.getMessage(), e);
			throw new KDBizException(e, new ErrorCode("error", e.getMessage()), new Object[0]);
		}
	}
	
	// 按照开关设置对公式参数进行分批，每次只处理固定个数公式
	private Map<String, Map<String, Object>> batchParse(AcccurrentFloatParam floatParam) throws Exception {
		Map<String, Object> paramMap = floatParam.getAcctFormulaMap();
		// The batch size falls back to 100. For example, 250 formulas run as batches of 100, 100
		// and 50, and each batch gets a fresh context from getContext.
		int batchSize = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.acctage.float.formula.batch.size", 100);

		Map<String, Map<String, Object>> resultMap = new HashMap<>(128);
		Map<String, Object> singleParamMap = new HashMap<>(128);

		for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
			singleParamMap.put(entry.getKey(), entry.getValue());

			// 达到单批次处理数量后，进行处理
			if (singleParamMap.size() == batchSize) {
				resultMap.putAll(singleParse(floatParam, singleParamMap));
				// The batch map is reused, so it is cleared only after singleParse has returned.
				singleParamMap.clear();
				// Checking after each batch stops the run as soon as the running total passes the
				// limit, without waiting for the remaining batches.
				checkResultMapSize(resultMap);
			}
		}
		// 处理最后一批
		if (!singleParamMap.isEmpty()) {
			resultMap.putAll(singleParse(floatParam, singleParamMap));
			checkResultMapSize(resultMap);
		}

		return resultMap;
	}

	private void checkResultMapSize(Map<String, Map<String, Object>> resultMap) {
		// Counts the inner entries summed over all formula results, not the number of formulas.
		// For example, results of 150,000 and 60,000 entries total 210,000, which exceeds the
		// fallback limit of 200,000.
		int size = resultMap.entrySet().stream().mapToInt(x -> x.getValue().size()).sum();
		int limitSize = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.acct.function.result.size", 20_0000);
		if (size > limitSize) {
			throw new KDBizException(String.format(ResManager.loadKDString("\u516c\u5f0f\u67e5\u8be2\u7684\u7ed3\u679c\u6570\u91cf\u8d85\u51fa\u9650\u5236\u201c%1$d\u201d\u6761\uff0c\u8bf7\u8c03\u5c0f\u516c\u5f0f\u91cf\u3002", 
					"AcccurrentParseAction_6", "fi-gl-mservice", new Object[0]), limitSize));
		}
	}

	private Map<String, Map<String, Object>> singleParse(AcccurrentFloatParam floatParam, Map<String, Object> singleParamMap) throws Exception {
		BCMAcccurrentFloatContext context = getContext(floatParam);

		for (Map.Entry<String, Object> entry : singleParamMap.entrySet()) {
			try {
				addFormulaToContext(entry, context);
			} catch (Exception e) {
				log.error("\u91cd\u5206\u7c7b\u53d6\u6570\u516c\u5f0f\u5f02\u5e38\u4fe1\u606f\uff1a" + e.getMessage(), e);
				context.addErrorRst(entry.getKey(), e.getMessage());
			}
		}

		return context.complie();
	}

    private void checkFormulaSizeLimit(Map<String, Object> fomulaMap) {
        int formulaSize = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.acctage.float.formula.size", 500);
        // A null formula map passes this check. The limit falls back to 500 formulas.
        if (fomulaMap != null && fomulaMap.size() > formulaSize) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("\u53d6\u6570\u53c2\u6570\u7684\u6d6e\u52a8\u516c\u5f0f\u6570\u91cf\u8d85\u51fa\u9650\u5236\u201c%1$d\u201d\u6761", "AcccurrentParseAction_5", "fi-gl-mservice", new Object[] {}),
                    formulaSize));
        }
    }
	  	
	private BCMAcccurrentFloatContext getContext(AcccurrentFloatParam floatParam) {
		String defaultOrgNumber = floatParam.getComOrgNumber();
		Map<String, Long> mainBookTypeMap = getMainBookType();
		String mainBookTypeNumber = "";
		if(!mainBookTypeMap.isEmpty()){
			// The number comes from the first key in HashMap iteration order, so when several book
			// types match, which one is chosen is not fixed.
			mainBookTypeNumber = mainBookTypeMap.keySet().iterator().next();
		}
		// A blank number means no book type with accounttype "1" was found.
		if(StringUtils.isBlank(mainBookTypeNumber)){
			throw new KDBizException(ResManager.loadKDString("\u53d6\u6570\u53c2\u6570\u7684\u7ec4\u7ec7\u53d6\u4e0d\u5230\u4e3b\u8d26\u7c3f\u7c7b\u578b\u3002", "AcccurrentParseAction_1", "fi-gl-mservice", new Object[0]));
		}
		Map<String, Object> commMap = floatParam.getCommParamMap();
		if(commMap == null || commMap.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("\u53d6\u6570\u53c2\u6570\u4e3a\u7a7a", "AcccurrentParseAction_0", "fi-gl-mservice", new Object[0]));
		}
		// Currency is read from the "currency" key of the common parameters and may be null.
		String defaultCurNumber = (String) commMap.get("currency");
		
		BCMAcccurrentFloatContext context = new BCMAcccurrentFloatContext();  
		context.setDefaultOrgNumber(defaultOrgNumber);
		context.setDefaultBookTypeNumber(mainBookTypeNumber);
		context.setDefaultCurNumber(defaultCurNumber);
		context.setDefaultFy(floatParam.getComYear());
		context.setDefaultPeriod(floatParam.getComPeriod());
		context.setRefParamMap(floatParam.getRefParamMap());
		if(StringUtils.isNotBlank(floatParam.getComAssistStr())) {
			context.setComAssistMap(AcctUtil.parseComAssistStr(floatParam.getComAssistStr()));
		}
		return context;
	}

	private void addFormulaToContext(Map.Entry<String, Object> entry, BCMAcccurrentFloatContext context){

		// The entry value is cast to a list. Index 0 holds the organisation number, index 1 the
		// book type number and index 8 an optional booked date as yyyy-MM-dd. An empty
		// organisation or book type falls back to the context defaults.
		List<Object> paramFields = (List<Object>) entry.getValue();

		String tmpOrgNumber = (String) paramFields.get(0);
		if(StringUtils.isEmpty(tmpOrgNumber)){
			tmpOrgNumber = context.getDefaultOrgNumber();
		}
		String tmpBookTypeNumber = (String) paramFields.get(1);
		if(StringUtils.isEmpty(tmpBookTypeNumber)){
			tmpBookTypeNumber = context.getDefaultBookTypeNumber();
		}
		
		Date bookedDate = null;
		try {
			Object strDate = paramFields.get(8);
			if(!StringUtils.isBlank(strDate)){
				// A SimpleDateFormat is created per call because instances of that class are not
				// thread-safe.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				bookedDate = simpleDateFormat.parse((String)strDate);
			}
			AcccurrentFormula formula = new AcccurrentFormula(entry, context.getComAssistMap());
			context.addFormula(tmpOrgNumber,tmpBookTypeNumber,bookedDate,formula);
		} catch (ParseException e) {
			context.addErrorRst(entry.getKey(), GLUtil.printError(e));
		}
	}
	
	private Map<String, Long> getMainBookType()
	{
		Map<String, Long> numberToIdMap = new HashMap<String, Long>();//账簿类型编码转为账簿类型id
		QFilter ftype = new QFilter("accounttype", "=", "1");
		List<QFilter> filters = new ArrayList<>();
		filters.add(ftype);
		DataSet bookTypeSet = ReClassUtils.queryDataSet(BD_ACCOUNTBOOKSTYPE,"id,number", filters);
		// If two book types share a number, the later row overwrites the earlier one.
		for(Row row : bookTypeSet){
			long bookTypeId = row.getLong("id");
			String bookTypeNumber = row .getString("number");
			numberToIdMap.put(bookTypeNumber, bookTypeId);
		}
		return numberToIdMap;
	}
	
    private void printLog(AcccurrentFloatParam floatParam) {
        logInfo(ResManager.loadKDString("\u6253\u5370\u5165\u53c2\u3002\uff08\u62a5\u8868\u53c2\u6570\uff1a%1$s\uff1b\u7ec4\u7ec7\u7f16\u7801\uff1a%2$s\uff1b\u671f\u95f4\uff1a%3$s\uff09", "AcccurrentParseAction_2", "fi-gl-mservice",
            new Object[] {floatParam.getComAcctReClass(), floatParam.getComOrgNumber(), floatParam.getComPeriod()}));
        Map<String, Object> paramMap = floatParam.getAcctFormulaMap();
        int logIndex = 1;
        int logCount = 1;
        StringBuilder logBuilder = new StringBuilder();
        // More than 1000 formulas are logged as one message rather than in chunks.
        if (paramMap.size() > 1000) {
            logInfo(paramMap.toString());
            return;
        }
        // Entries are logged in numbered chunks. Tracing the counters, the first chunk holds 101
        // entries and each later chunk holds 102.
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            if (logCount > 100) {
                logBuilder.append(entry);
                logInfo(logIndex + "\uff1a" + logBuilder);
                logBuilder = new StringBuilder();
                logIndex++;
                logCount = 0;
                continue;
            } else {
                logBuilder.append(entry);
            }
            logCount++;
        }
        // If no chunk was flushed, the whole text is logged without an index; otherwise the
        // remainder is logged with the next index.
        if (logIndex == 1) {
            logInfo(logBuilder.toString());
        } else {
            logInfo(logIndex + "\uff1a" + logBuilder);
        }
    }

    private void logInfo(String msg) {
        log.info("ACCTAGE\u6d6e\u52a8\u516c\u5f0f\uff1a" + msg);
    }
}
