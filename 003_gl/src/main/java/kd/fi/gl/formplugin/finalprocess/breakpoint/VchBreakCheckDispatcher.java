/*
 * Starts the voucher break check as a realtime background job in the gl app and decodes its
 * result. dispatch stores the serialized parameters in the job params under PARAM_KEY, names
 * VchBreakCheckTask as the task and VchBreakCheckClick as the click handler, and shows the job
 * form on the given view. Depending on the parameters, the task runs either the period-close check
 * or the normal number check, and feeds back an array under RESULT_KEY. getTaskInfo takes the
 * close callback's return data and pulls that array back out.
 */
package kd.fi.gl.formplugin.finalprocess.breakpoint;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLClosePeriodUtil;
import kd.fi.gl.util.VoucherNumCheckUtil;

public class VchBreakCheckDispatcher {

    public static void dispatch(VchBreakCheckTaskParam param, CloseCallBack closeCallBack, IFormView view) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("gl");
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setlName(new LocaleString(ResManager.loadKDString("断号检查", "VchBreakPointList_11",
                GLApp.instance.formpluginModule())));
        jobInfo.setTaskClassname(VchBreakCheckTask.class.getName());
        // The job params hold only one JSON string, which VchBreakCheckTask.execute reads back by
        // the same key.
        jobInfo.setParams(ImmutableMap.of(VchBreakCheckTask.PARAM_KEY, param.toSerializedString()));
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // The user may send the job to the background but cannot stop it.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setClickClassName(VchBreakCheckClick.class.getName());
        JobForm.dispatch(jobFormInfo, view);
    }

    /**
     * Optional.of is used here, so a null returnData throws NullPointerException rather than
     * KDBizException.
     */
    public static Object[] getTaskInfo(Object returnData) {
        Object vchBreakCheckData = Optional.of(returnData)
                .map(data -> (Map<String, String>) data)
                .map(data -> SerializationUtils.fromJsonString(data.get("taskinfo"), TaskInfo.class))
                .map(info -> (Map<String, Object>) SerializationUtils.fromJsonString(info.getData(), Map.class))
                .map(data -> data.get(VchBreakCheckTask.RESULT_KEY))
                .orElseThrow(() -> new KDBizException("parse customData error:" + returnData));
        // After JSON parsing, the array fed back by the task arrives as a list. Any other shape
        // throws the system-error exception.
        if (vchBreakCheckData instanceof ArrayList<?>) {
            List<?> ary = (ArrayList<?>) vchBreakCheckData;
            return ary.toArray();
        } else {
            throw new KDBizException(ResManager.loadKDString("系统内部异常。", "VchBreakPointList_13", "fi-gl-formplugin"));
        }
    }

    public static class VchBreakCheckTask extends AbstractTask {
        public static final String PARAM_KEY = "break_check_param";
        public static final String RESULT_KEY = "break_check_result";

        @Override
        public void execute(RequestContext context, Map<String, Object> params) throws KDException {
            feedbackProgress(30,
                    ResManager.loadKDString("正在执行“断号检查”。",
                            "VchBreakPointList_12", GLApp.instance.formpluginModule()),
                    null);
            String paramStr = (String) params.get(PARAM_KEY);
            VchBreakCheckTaskParam param = VchBreakCheckTaskParam.fromSerializedString(paramStr);
            Object[] result;
            // isClosePeriod picks the inputs. When true, the per-org params and book type are
            // used; when false, the org ids, book type and current period.
            if (param.isClosePeriod()) {
                result = GLClosePeriodUtil.checkVoucherNumber(param.getVchBreakCheckOrgParams(), param.getBookTypeId());
            } else {
                // The period is passed as a string via toString, so a null currentPeriod throws
                // NullPointerException here.
                result = VoucherNumCheckUtil.checkVoucherNumber(param.getOrgIds(), param.getBookTypeId(),
                        param.getCurrentPeriod().toString());
            }
            feedbackCustomdata(ImmutableMap.of(RESULT_KEY, result));
        }
    }
}
