/*
 * Builds the query parameters for one formula and runs them through a series of static steps that
 * share one BuildParamMapContext. Init, assist combination, leaf-account style mapping, formula
 * parameter creation, account parameter building and query preparation run in that order, because
 * each step reads what the earlier ones left in the context. After that, the group context held by
 * buildAcctMapContext is checked. The call fails if the thread build count is over its limit, and
 * it flushes the accumulated groups through balance queries once their size reaches the split
 * threshold.
 */
package kd.fi.gl.acct.action;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.acct.buildparam.BuildAcctParams;
import kd.fi.gl.acct.buildparam.BuildParamMapContext;
import kd.fi.gl.acct.buildparam.BuildQueryTask;
import kd.fi.gl.acct.buildparam.CombinationAssistMap;
import kd.fi.gl.acct.buildparam.CombinationLeafAcctToStyle;
import kd.fi.gl.acct.buildparam.InitAssistToAcctMapEntry;
import kd.fi.gl.acct.context.AcctMapContext;
import kd.fi.gl.acct.context.AssistAcctGroupMapContext;
import kd.fi.gl.acct.context.BuildAcctMapContext;
import kd.fi.gl.acct.handle.LoopExcuteAcctMapBalanceQueryHandle;
import kd.fi.gl.acct.param.FormulaParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;

public class BuildParamMap {
    /**
     * Read once when the class loads, from a bill parameter that falls back to 100000; it is the
     * group size at which accumulated groups are queried and cleared.
     */
    public static final int DEFAULT_SPLIT_SIZE = BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.default_split_size_acct", 100000);

    public void buildContext(BuildAcctMapContext buildAcctMapContext, Map<Long, Map<String, Set<Object>>> assistToAcctMap,
                             Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToRCAcctIdsMap, ReClassNumberIDParam numberIDParam,
                             String fetchType, long currencyId, long orgId, String formulaKey, long bookTypeId, long acctTableId, Long startPeriodId,
                             Long endPeriodId, int acctReClass, String contraAccount, Map<String, Set<Long>> comAssistIdMap){

        // A new context per call carries every input plus the intermediate maps that the static
        // action classes read and write.
        BuildParamMapContext ctx = new BuildParamMapContext();
        // 包含：组织id, 核算维度id, 科目id,币别Id, 数据日期开始，数据日期结束,
        ctx.init(buildAcctMapContext,assistToAcctMap,acctToAssistStyleMap,acctToRCAcctIdsMap,numberIDParam,fetchType,currencyId,orgId,formulaKey,bookTypeId,acctTableId,startPeriodId,endPeriodId, acctReClass, contraAccount, comAssistIdMap);

        // （1）初始化成计算格式编码维度核算项编码映射方法
        InitAssistToAcctMapEntry.action(ctx);
        // （2）组装公式组合辅助
        CombinationAssistMap.action(ctx);

        //（3）组装末级科目与核算维度类型映射
        CombinationLeafAcctToStyle.action(ctx);

        // 科目期初转换非跨公式增加选择单个借贷方向
        if(ctx.getDcSet().size() == 1) {
            // The direction is set only when exactly one debit/credit direction was collected;
            // with zero or several, formulaDc keeps whatever the context already holds.
            ctx.setFormulaDc(ctx.getDcSet().iterator().next());
        }
        // 创建调用服务所需要的参数
        FormulaParam formulaParam = new FormulaParam(ctx.getFormulaKey(),ctx.getFetchType(),ctx.getAcctReClass(),ctx.getFormulaDc(),ctx.getAllFlexs(),ctx.getLeafAcctToStyleMap(),
                ctx.getCurrencyId()==0L,ctx.getContraAccount(), ctx.getComAssistIdMap());
        // Created after the three combination steps because it reads their results (all flexes,
        // leaf style map); a currencyId of 0 passes true for the currency flag.
        ctx.setFormulaParam(formulaParam);
        BuildAcctParams.action(ctx);

        // 准备查询数据
        new BuildQueryTask(ctx).excute();

        // 拆分：分段查询数据
        AssistAcctGroupMapContext assistAcctGroupMapContext = buildAcctMapContext.getAssistAcctGroupMapContext();
        Map<Set<String>, AcctMapContext> groupMap = assistAcctGroupMapContext.getGroupMap();



        // Checked before any flushing, so an oversized build stops the task with a business
        // exception instead of running queries.
        if (assistAcctGroupMapContext.threadBuildCxtTimes() > assistAcctGroupMapContext.getDefualtThreadBuildCxtTimes()) {
            throw new KDBizException(ResManager.loadKDString("“单线程”占用内存太多，已停止执行任务，请拆分“公式”或者找对应“责任人”查看。", "BuildParamMap_0", "fi-gl-mservice", new Object[0]));
        }
        // Below the threshold, the groups stay in the shared context and carry over to later
        // calls; at or above it, each group is queried and then the context is cleared, so the
        // next round starts empty.
        if (assistAcctGroupMapContext.getSize() >= DEFAULT_SPLIT_SIZE){
            //1.构造AcctMapCxt
            //2.触发查询
            for (Map.Entry<Set<String>, AcctMapContext> setAcctMapContextEntry : groupMap.entrySet()) {
                AcctMapContext contextValue = setAcctMapContextEntry.getValue();
                LoopExcuteAcctMapBalanceQueryHandle.handle(buildAcctMapContext, contextValue);
            }
            assistAcctGroupMapContext.clear();
        }
    }
}
