/*
 * Starts a realtime background job from a form view; the job builds one carry-over voucher from a
 * list of balance carry-over contexts and submits it. dispatch turns the task parameter into a
 * JSON string under PARAM_KEY and names the nested task class. The scheduler runs that class,
 * which reads the parameter back, fills the carry-over thread caches and builds the voucher head
 * from the first context. A carry-over entry generator then appends the entries for each context,
 * and the voucher goes through the gl_voucher submit operation. The serialized operation result is
 * fed back as custom data under RESULT_KEY.
 */
package kd.fi.gl.formplugin.voucher.carryover;

import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IPeriodService;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.voucher.carryover.genentry.EntryGeneratorFactory;
import kd.fi.gl.voucher.carryover.genentry.EntryGeneratorType;
import kd.fi.gl.voucher.carryover.utils.CarryOverCacheManager;

public class CarryOverGenVchTaskDispatcher {

    /**
     * The job runs as the current user and in the current language. Job params form a map, so the
     * parameter travels only as its serialized string. The progress form cannot be moved to the
     * background, and closeCallBack is handed to the job form unchanged.
     */
    public static void dispatch(CarryOverGenVchTaskParam carryOverGenVchTaskParam, CloseCallBack closeCallBack, IFormView view) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("gl");
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setlName(new LocaleString(ResManager.loadKDString("余额结转", "BalanceCarryOverFormPlugin_8", GLApp.instance.formpluginModule(), new Object[0])));
        jobInfo.setTaskClassname(CarryOverGenVchTask.class.getName());
        // execute reads this exact key, so the parameter must survive the round trip through
        // toSerializedString and fromSerializedString.
        jobInfo.setParams(ImmutableMap.of(CarryOverGenVchTask.PARAM_KEY, carryOverGenVchTaskParam.toSerializedString()));
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCanBackground(false);
        jobFormInfo.setCloseCallBack(closeCallBack);
        JobForm.dispatch(jobFormInfo, view);
    }

    /**
     * The scheduler creates this task from the class name set in dispatch, and each instance gets
     * its own period service.
     */
    public static class CarryOverGenVchTask extends AbstractTask {
        private static final Log extLogger = ExtLogFactory.getLog(CarryOverGenVchTask.class, "[GenerateVoucherTask]");
        /**
         * PARAM_KEY links dispatch's job params to execute. RESULT_KEY names the custom data that
         * holds the serialized submit result.
         */
        public static final String PARAM_KEY = "carry_context";
        public static final String RESULT_KEY = "carry_result";
        private final IPeriodService periodService = BDGLServiceFactory.getService(IPeriodService.class);

        @Override
        public void execute(RequestContext context, Map<String, Object> params) throws KDException {
            feedbackProgress(20, ResManager.loadKDString("正在生成结转凭证。", "BalanceCarryOverFormPlugin_7", GLApp.instance.formpluginModule(), new Object[0]), null);

            String paramStr = (String) params.get(PARAM_KEY);
            CarryOverGenVchTaskParam carryOverGenVchTaskParam = CarryOverGenVchTaskParam.fromSerializedString(paramStr);
            List<BalanceCarryOverContext> contexts = carryOverGenVchTaskParam.getContexts();
            // Caches are primed before any entry is generated. Both this call and
            // constructVoucherHead read contexts.get(0), so an empty context list ends the task
            // with an exception here.
            initThreadCaches(carryOverGenVchTaskParam);

            VoucherInfo voucherInfo = new VoucherInfo();
            constructVoucherHead(voucherInfo, carryOverGenVchTaskParam);

            // 按结转上下文逐个生成凭证分录
            contexts.forEach(balanceCarryOverContext -> EntryGeneratorFactory.get(EntryGeneratorType.CarryOver)
                    .build(ImmutableMap.of("carryOverContext", balanceCarryOverContext))
                    .generateEntry(voucherInfo));
            voucherInfo.loadRefence();
            extLogger.info("voucherInfo = {}", voucherInfo);

            feedbackProgress(60, ResManager.loadKDString("正在提交“结转凭证”。", "BalanceCarryOverFormPlugin_9", GLApp.instance.formpluginModule(), new Object[0]), null);

            // 提交凭证
            OperateOption operateOption = OperateOption.create();
            // 传递结转上下文
            operateOption.setVariableValue("carry_info", SerializationUtils.toJsonString(contexts));
            // Only a single voucher is submitted. Its result is not inspected here; the whole
            // OperationResult is serialized and handed back through feedbackCustomdata.
            OperationResult result = OperationServiceHelper.executeOperate(
                    "submit",
                    "gl_voucher",
                    new DynamicObject[]{voucherInfo.toDynamicObject()},
                    operateOption);
            feedbackCustomdata(ImmutableMap.of(RESULT_KEY,
                    DataEntitySerializer.serializerToString(result, false, true)));
        }

        /**
         * Collects the distinct account master ids and assist group ids, plus the balance ids in
         * context order. These prime CarryOverCacheManager with default values, account matches,
         * assist values per group and amount info per balance. Account matching uses the first
         * context's org for every master id.
         */
        private void initThreadCaches(CarryOverGenVchTaskParam carryOverGenVchTaskParam) {
            List<BalanceCarryOverContext> contexts = carryOverGenVchTaskParam.getContexts();
            Set<Long> masterIds = BDUtil.extractToSet(contexts, BalanceCarryOverContext::getAccountMasterId);
            Set<Long> assgrpIds = BDUtil.extractToSet(contexts, BalanceCarryOverContext::getAssgrpId);
            List<Long> balances = BDUtil.extractToList(contexts, BalanceCarryOverContext::getBalanceId);
            CarryOverCacheManager.initDefaultVal(carryOverGenVchTaskParam.getDefaultVal());
            CarryOverCacheManager.initAccountMatchCollection(contexts.get(0).getOrgId(), masterIds);
            CarryOverCacheManager.initHgId2Assvals(assgrpIds);
            CarryOverCacheManager.initBalanceId2AmountInfo(balances);
        }

        /**
         * The first context serves as the sample, so book type, org and period come from it alone.
         * Description and voucher type come from the parameter, and status "A" and source type "c"
         * are fixed codes. The end date of the search period becomes both the business date and
         * the booked date, and that same period is set as the voucher period.
         */
        private void constructVoucherHead(VoucherInfo voucherInfo, CarryOverGenVchTaskParam carryOverGenVchTaskParam) {
            BalanceCarryOverContext sampleContext = carryOverGenVchTaskParam.getContexts().get(0);
            voucherInfo.setDesc(carryOverGenVchTaskParam.getDescription());
            voucherInfo.setCreator(RequestContext.get().getCurrUserId());
            voucherInfo.setSourceSys(AppHelper.getAppIdByFormId("gl_voucher"));
            voucherInfo.setStatus("A");
            voucherInfo.setBookType(sampleContext.getBookTypeId());
            voucherInfo.setVoucherType(carryOverGenVchTaskParam.getVoucherTypeId());
            voucherInfo.setSourceType("c");
            voucherInfo.setOrg(sampleContext.getOrgId());

            // 日期取查询期间的结束日期
            Date date = periodService.loadSingle(sampleContext.getSearchPeriodId()).getEndDate();
            voucherInfo.setBizDate(date);
            voucherInfo.setBookedDate(date);
            voucherInfo.setPeriod(sampleContext.getSearchPeriodId());
        }
    }


}
