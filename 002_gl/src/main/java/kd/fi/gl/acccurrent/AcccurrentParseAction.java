/*
 * Turns a reclassification request into the compiled aging-query structure. parseParam logs the
 * input when debug tracing is on, then builds a BCMAcccurrentContext holding the default org, main
 * book type, currency, year, period and common assist items. It then wraps each formula entry in
 * an AcccurrentFormula and registers it under its org, book type and booked date before the
 * context compiles the result. getContext must run before any formula is added, because empty org
 * or book type fields in a formula fall back to the defaults it stores.
 */
package kd.fi.gl.acccurrent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acccurrent.constant.AcccurrentFormula;
import kd.fi.gl.acccurrent.constant.AcccurrentParamField;
import kd.fi.gl.acccurrent.constant.BCMAcccurrentContext;
import kd.fi.gl.acct.AcctUtil;
import kd.fi.gl.acct.action.AcctBalParseAction;
import kd.fi.gl.acct.param.ReClassParam;
import kd.fi.gl.exception.BOSException;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.ReClassUtils;

public class AcccurrentParseAction {
    private static final String BD_ACCOUNTBOOKSTYPE = "bd_accountbookstype";
    private static final Log log = LogFactory.getLog(AcctBalParseAction.class);

    public Map<String, Map<String, Object>> parseParam(ReClassParam reClassParam) {
        try {
            if (DebugTrace.enable()) {
                printLog(reClassParam);
            }
            BCMAcccurrentContext context = getContext(reClassParam);
            Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
            // Each formula is added inside its own try, so one malformed entry (bad date,
            // non-numeric aging days, wrong cast) is logged and dropped while the others still
            // reach the compiled result.
            for (Entry<String, Object> entry : paramMap.entrySet()) {
                try {
                    addFormulaToContext(entry, context);
                } catch (Exception e) {
                    log.info(ResManager.loadKDString("重分类取数公式异常信息：", "AcccurrentParseAction_3", "fi-gl-mservice")
                            + GLUtil.printError(e));
                }
            }
            return context.complie();
        } catch (Exception e) {
            log.info(ResManager.loadKDString("重分类取数异常信息：", "AcccurrentParseAction_4", "fi-gl-mservice")
                    + GLUtil.printError(e));
            throw new BOSException(e);
        }
    }

    private BCMAcccurrentContext getContext(ReClassParam reClassParam) {
        String defaultOrgNumber = reClassParam.getOrgNumber();
        Map<String, Long> mainBookTypeMap = getMainBookType();
        String mainBookTypeNumber = "";
        if (!mainBookTypeMap.isEmpty()) {
            // The default book type is the first key the number-to-id map yields; the id values
            // are not used here.
            mainBookTypeNumber = mainBookTypeMap.keySet().iterator().next();
        }
        // Checked before the common parameters, so a missing main book type is reported even when
        // commMap is also empty.
        if (StringUtils.isBlank(mainBookTypeNumber)) {
            throw new KDBizException(ResManager.loadKDString("取数参数的组织取不到主账簿类型。", "AcccurrentParseAction_1", "fi-gl-mservice"));
        }
        Map<String, Object> commMap = reClassParam.getCommParamMap();
        if (commMap == null || commMap.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("取数参数为空", "AcccurrentParseAction_0", "fi-gl-mservice"));
        }
        // The default currency comes only from the "currency" key of the common parameters and is
        // null when that key is absent.
        String defaultCurNumber = (String) commMap.get("currency");
        BCMAcccurrentContext context = new BCMAcccurrentContext();
        context.setDefaultOrgNumber(defaultOrgNumber);
        context.setDefaultBookTypeNumber(mainBookTypeNumber);
        context.setDefaultCurNumber(defaultCurNumber);
        context.setDefaultFy(reClassParam.getFy());
        context.setDefaultPeriod(reClassParam.getPeriod());
        // Without a common-assist string the context keeps the map it starts with; formulas
        // lacking their own index-11 value inherit whatever map this leaves.
        if (StringUtils.isNotBlank(reClassParam.getComAssistStr())) {
            context.setComAssistMap(AcctUtil.parseComAssistStr(reClassParam.getComAssistStr()));
        }
        return context;
    }

    private void addFormulaToContext(Entry<String, Object> entry, BCMAcccurrentContext context) {
        @SuppressWarnings("unchecked")
        List<Object> paramFields = (List<Object>) entry.getValue();
        String tmpOrgNumber = (String) paramFields.get(AcccurrentParamField.IDX_ORG);
        if (StringUtils.isEmpty(tmpOrgNumber)) {
            tmpOrgNumber = context.getDefaultOrgNumber();
        }
        String tmpBookTypeNumber = (String) paramFields.get(AcccurrentParamField.IDX_BOOK_TYPE);
        if (StringUtils.isEmpty(tmpBookTypeNumber)) {
            tmpBookTypeNumber = context.getDefaultBookTypeNumber();
        }
        // A blank booked date leaves null, which is passed to the context unchanged.
        Date bookedDate = null;
        try {
            Object strDate = paramFields.get(AcccurrentParamField.IDX_BOOKED_DATE);
            if (!StringUtils.isBlank(strDate)) {
                // Dates use the yyyy-MM-dd pattern; a value that does not match throws
                // ParseException, which is wrapped in BOSException and then caught by the
                // per-entry handler in parseParam.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                bookedDate = simpleDateFormat.parse((String) strDate);
            }
            AcccurrentFormula formula = new AcccurrentFormula(entry, context.getComAssistMap());
            context.addFormula(tmpOrgNumber, tmpBookTypeNumber, bookedDate, formula);
        } catch (ParseException e) {
            throw new BOSException(e);
        }
    }

    /**
     * Collects every book type whose accounttype equals "1" as number-to-id pairs; the filter
     * holds only that condition, so the org in the request does not affect the result.
     */
    private Map<String, Long> getMainBookType() {
        Map<String, Long> numberToIdMap = new HashMap<>();
        QFilter ftype = new QFilter("accounttype", "=", "1");
        List<QFilter> filters = new ArrayList<>();
        filters.add(ftype);
        DataSet bookTypeSet = ReClassUtils.queryDataSet(BD_ACCOUNTBOOKSTYPE, "id,number", filters);
        for (Row row : bookTypeSet) {
            long bookTypeId = row.getLong("id");
            String bookTypeNumber = row.getString("number");
            numberToIdMap.put(bookTypeNumber, bookTypeId);
        }
        return numberToIdMap;
    }

    private void printLog(ReClassParam reClassParam) {
        logInfo(ResManager.loadKDString("打印入参。（报表参数：%1$s；组织编码：%2$s；期间：%3$s）", "AcccurrentParseAction_2", "fi-gl-mservice",
                new Object[] {reClassParam.getAcctReClass(), reClassParam.getOrgNumber(), reClassParam.getPeriod()}));
        Map<String, Object> paramMap = reClassParam.getAcctFormulaMap();
        int logIndex = 1;
        int logCount = 1;
        StringBuilder logBuilder = new StringBuilder();
        // Maps with more than 1000 entries are logged whole in a single line instead of in chunks.
        if (paramMap.size() > 1000) {
            logInfo(paramMap.toString());
            return;
        }
        // Because logCount starts at 1, the first chunk flushes on the 101st entry; after a flush
        // it resets to 0, so later chunks hold 102 entries. With 150 entries, entries 1 to 101 are
        // logged as "1：" and the remaining 49 as "2：".
        for (Entry<String, Object> entry : paramMap.entrySet()) {
            if (logCount > 100) {
                logBuilder.append(entry);
                logInfo(logIndex + "：" + logBuilder);
                logBuilder = new StringBuilder();
                logIndex++;
                logCount = 0;
            } else {
                logBuilder.append(entry);
                logCount++;
            }
        }
        // When no chunk was flushed, the remainder is logged without an index prefix.
        if (logIndex == 1) {
            logInfo(logBuilder.toString());
        } else {
            logInfo(logIndex + "：" + logBuilder);
        }
    }

    /**
     * Every line carries the same prefix so the traced input can be found together in the log.
     */
    private void logInfo(String msg) {
        log.info("ACCTAGE重分类公式：" + msg);
    }
}
