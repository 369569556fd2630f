/*
 * Serves formula-based ledger queries by routing a formula name, compared without case, to a query
 * executor or service and returning each answer as a string. The single ACCT path parses the JSON
 * parameter through AcctBalParseAction and runs inside AcctResultCheckUtil.executeAndCheckOlapRes.
 * When the OLAP result check switch is on, that path also reorders the result. Batch calls go to
 * float executors or to services looked up from AcctServiceFactory, a separate method checks for
 * assist values, and getFormulaDef reads the formula definition and catalog JSON from the
 * classpath.
 */
package kd.fi.gl.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.acccurrent.AcccurrentQueryExecutor;
import kd.fi.gl.acccurrentfloat.AcccurrentFloatQueryExecutor;
import kd.fi.gl.acct.action.AcctBalParseAction;
import kd.fi.gl.acct.param.ReClassParam;
import kd.fi.gl.acctfloat.AcctQueryExecutor;
import kd.fi.gl.acctv2.AcctResultCheckUtil;
import kd.fi.gl.acctv2.AcctServiceFactory;
import kd.fi.gl.acctv2.service.IFormulaQueryService;
import kd.fi.gl.business.service.olap.OlapConfigService;
import kd.fi.gl.exception.BOSException;

import org.apache.commons.io.IOUtils;

public class ReClassBalanceServiceImpl implements ReClassBalanceService{
    /**
     * Entries from this class are written under the logger name given here, not under the class
     * name, which matters when filtering logs.
     */
    private final Log log = LogFactory.getLog("BCMBalanceParamParseUtils");

    /**
     * The work in _getBalance is passed to executeAndCheckOlapRes as a supplier, so every caller
     * goes through that helper, including the ACCT branch of dipatchCal.
     */
    @Override
    public String getBalance(String formulaName, String acctStr) {
        return AcctResultCheckUtil.executeAndCheckOlapRes(() -> _getBalance(formulaName, acctStr));
    }

    /**
     * The formulaName argument is not read; the name checked here comes from the "formulaName" key
     * inside the JSON in acctStr. Rejected requests get localized message text back in place of a
     * JSON result, so callers cannot tell them apart by return type.
     */
    private String _getBalance(String formulaName, String acctStr) {
        String resultStr = null;
        try {
            Map<String, Map<String, Object>> result = new HashMap();
            long beforeTime = System.currentTimeMillis();
            log.info("总账重分类取数开始：" + beforeTime);
            log.info("总账重分类取数参数：" + acctStr);
            if (StringUtils.isBlank(acctStr)) {
                return ResManager.loadKDString("取数参数为空", "ReClassBalanceServiceImpl_0", "fi-gl-mservice");
            }
            ReClassParam param = new ReClassParam(acctStr);
            Map<String, Object> acctMap = JSONUtils.cast(acctStr, Map.class);
            if (!"ACCT".equalsIgnoreCase(acctMap.get("formulaName").toString())) {
                return String.format(ResManager.loadKDString("非ACCT取数参数，传输参数为%s。", "ReClassBalanceServiceImpl_1", "fi-gl-mservice"), acctMap.get("formulaName").toString());
            }
            AcctBalParseAction utils = new AcctBalParseAction();
            result = utils.parseParam(param);

            // When the switch is on, the parsed map is replaced by AcctResultCheckUtil's sorted
            // and fixed form before it is serialized.
            if(OlapConfigService.OLAP_RESULT_CHECK.getBoolean()){
                result = AcctResultCheckUtil.getSortedFixAcctResMap(result);
            }
            resultStr = JSONUtils.toString(result);
            long afterTime = System.currentTimeMillis();
            log.info("总账重分类取数结果：" + result.toString());
            log.info("总账重分类取数结束：" + afterTime + "花费时间：" + (afterTime - beforeTime));
        } catch (IOException e) {
            throw new BOSException(e);
        }

        return resultStr;
    }

    /**
     * Returns a JSON object that holds both resource texts under formula_catalog_list and
     * formula_def_list, or holds no keys if either resource is missing or empty. Each stream is
     * closed in its own finally block. An IOException while reading the definitions propagates
     * before the catalog is read.
     */
    @Override
    public String getFormulaDef() throws IOException {
        InputStream formula_def_list = null;
        String formula_def = "";

        InputStream formula_catalog_list = null;
        String formula_catalog = "";
        try {
            // Only the definition list has an en_US variant; every other current language reads
            // the default file, and the catalog is never localized.
            if(Lang.en_US.equals(Lang.get())){
                formula_def_list = this.getClass().getClassLoader()
                        .getResourceAsStream("resources/glformula/rpt_formulas_list.en_US.json");
            }else{
                formula_def_list = this.getClass().getClassLoader()
                        .getResourceAsStream("resources/glformula/rpt_formulas_list.json");
            }

            if(null != formula_def_list){
                formula_def = IOUtils.toString(formula_def_list);
            }
        } finally {
            if(null != formula_def_list){
                formula_def_list.close();
            }
        }

        try {
            formula_catalog_list = this.getClass().getClassLoader().
                    getResourceAsStream("resources/glformula/rpt_formulas_catalog_list.json");

            if (null != formula_catalog_list) {
                formula_catalog = IOUtils.toString(formula_catalog_list);
            }
        } finally {
            if (null != formula_catalog_list) {
                formula_catalog_list.close();
            }
        }

        Map<String,String> configMap = new HashMap<String, String>();
        if(StringUtils.isNotEmpty(formula_def) && StringUtils.isNotEmpty(formula_catalog)){
            configMap.put("formula_catalog_list",formula_catalog);
            configMap.put("formula_def_list",formula_def);
        }
        return  JSONUtils.toString(configMap);
    }

    /**
     * ACCT goes through getBalance and acctage goes to AcccurrentQueryExecutor. Any other name,
     * null included, goes to the cash flow service. Unlike dispatchBatchCal there is no
     * blank-parameter check here, so a blank ACCT parameter gets its message from _getBalance
     * instead.
     */
    @Override
    public String dipatchCal(String formulaName, String param) {

        long beforeTime = System.currentTimeMillis();
        log.info("acct dipatchCal begin time：" + beforeTime);
        log.info("acct dipatchCal param：" + param);
        String result="";
        if("ACCT".equalsIgnoreCase(formulaName)){
            result = this.getBalance(formulaName, param);
        }else if("acctage".equalsIgnoreCase(formulaName)){
            result = AcccurrentQueryExecutor.getInstance().getBalance(param);
        }
        else{
            CashflowServiceImpl cashflowService = new CashflowServiceImpl();
            result=cashflowService.getCashFlowAmountFromBCM(param);
        }

        long afterTime = System.currentTimeMillis();
        // The result body is logged only with debug tracing on, while the start time and cost are
        // always logged.
        if(DebugTrace.enable()){
            log.info("acct dipatchCal result：" + result);
        }
        log.info("acct dipatchCal end time：" + afterTime + " cost time：" + (afterTime - beforeTime));
        return result;
    }

    @Override
    public String dispatchBatchCal(String formulaName, String param) {
        long beforeTime = System.currentTimeMillis();
        log.info("acct dispatchBatchCal begin time：" + beforeTime);
        log.info("acct dispatchBatchCal param：" + param);
        // A blank parameter is answered with the same localized message as _getBalance, returned
        // as the result string.
        if(StringUtils.isBlank(param)){
            return ResManager.loadKDString("取数参数为空", "ReClassBalanceServiceImpl_0", "fi-gl-mservice");
        }
        String result="";
        if("ACCT".equalsIgnoreCase(formulaName)){
            // Switch read from BillParamUtil, false by default: true sends ACCT batches to the
            // IAcctFloatFormulaQueryService implementation, and false keeps AcctQueryExecutor.
            boolean isNewAcctFloat = BillParamUtil.getBooleanValue("83bfebc8000017ac", "kd.fi.gl.service.ReClassBalanceServiceImpl.dispatchBatchCal.newacctfloat", false);
            if(isNewAcctFloat){
                IFormulaQueryService acctFloatServiceV2 = (IFormulaQueryService) AcctServiceFactory.getService("IAcctFloatFormulaQueryService");
                result = acctFloatServiceV2.getBalance(param);
            }else{
                result = AcctQueryExecutor.getInstance().getBalance(param);
            }
        }else if("acctage".equalsIgnoreCase(formulaName)){
            result = AcccurrentFloatQueryExecutor.getInstance().getBalance(param);
        } else if("acctcf".equalsIgnoreCase(formulaName)){
            IFormulaQueryService acctCFFloatFormulaQueryService = (IFormulaQueryService)AcctServiceFactory.getService("IAcctCFFloatFormulaQueryService");
            result = acctCFFloatFormulaQueryService.getBalance(param);
        }

        // Names other than ACCT, acctage and acctcf fall through with an empty result string
        // rather than going to cash flow as in dipatchCal.
        long afterTime = System.currentTimeMillis();
        if(DebugTrace.enable()){
            log.info("acct dispatchBatchCal result：" + result);
        }
        log.info("acct dispatchBatchCal end time：" + afterTime + " cost time：" + (afterTime - beforeTime));
        return result;
    }

    /**
     * Uses the same three names as dispatchBatchCal: ACCT and acctage go to
     * BalanceExistAssistValueImpl and acctcf goes to CashflowServiceImpl, while an unknown name
     * returns an empty string. All logging here, timing included, happens only with debug tracing
     * on.
     */
    @Override
    public String checkExistAssistValueNumber(String formulaName, String param) {
        long beforeTime = System.currentTimeMillis();
        if(DebugTrace.enable()){
            log.info("acct checkExistAssistValueNumber begin time：" + beforeTime);
            log.info("acct checkExistAssistValueNumber param：" + param);
        }
        String result="";
        if("ACCT".equalsIgnoreCase(formulaName)){
            BalanceExistAssistValueImpl impl=new BalanceExistAssistValueImpl();
            result=impl.getBalanceExistAssistValueNumber(param);
        }else if("acctage".equalsIgnoreCase(formulaName)){
            BalanceExistAssistValueImpl impl=new BalanceExistAssistValueImpl();
            result=impl.getAcccurrentExistAssistValue(param);
        } else if("acctcf".equalsIgnoreCase(formulaName)){
            CashflowServiceImpl impl=new CashflowServiceImpl();
            result=impl.getCashFlowExistAssistValueNumber(param);
        }
        if(DebugTrace.enable()){
            long afterTime = System.currentTimeMillis();
            log.info("acct checkExistAssistValueNumber result：" + result);
            log.info("acct checkExistAssistValueNumber end time：" + afterTime + " cost time：" + (afterTime - beforeTime));
        }
        return result;
    }
}
