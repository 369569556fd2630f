/*
 * Handles the root-organization reset event for the general ledger and returns a check report. It
 * parses the event variables as JSON, copies the subscription id and change record id into the
 * report, and searches the synchronised views for the one with view id 10. When that view supplies
 * both an old and a new root id, it saves a change record, updates base data and then org views
 * through the two helpers, and stores the outcome on the record. Exceptions during the update are
 * logged and turned into a "W" report instead of being rethrown.
 */
package kd.fi.gl.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Objects;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.event.AbstractOrgChangeEventServicePlugin;
import kd.bos.org.model.OrgChangeCheckDetail;
import kd.bos.org.model.OrgChangeCheckReport;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.gl.acct.action.AcctBalParseAction;
import kd.fi.gl.business.service.orgrootchange.BaseDataServiceHelper;
import kd.fi.gl.business.service.orgrootchange.OrgViewServiceHelper;

/**
 * 总账重置根组织、标记重置根组织成功/失败
 */

public class OrgRootChangeServicePlugin extends AbstractOrgChangeEventServicePlugin {

    private static final Log log = LogFactory.getLog(AcctBalParseAction.class);
    private static final Long ACCT_VIEW_ID = 10L;

    @Override
    protected OrgChangeCheckReport handleEventAndReturnCheckReport(KDBizEvent evt) {

        //校验状态
        OrgChangeCheckReport orgChangeCheckReport = new OrgChangeCheckReport();
        // The status stays "P" unless details are returned or the update throws, in which case it
        // becomes "W".
        orgChangeCheckReport.setCheckStatus("P");

        //获取参数
        String variableStr = evt.getVariables();
        JSONObject variables = SerializationUtils.fromJsonString(variableStr, JSONObject.class);

        Object subscriptionId = variables.get("subscription_id");
        if (Objects.nonNull(subscriptionId)) {
            // subscription_id may be absent, and then the report carries no event id.
            orgChangeCheckReport.setEventId(Long.valueOf(subscriptionId.toString()));
        }
        JSONObject operationParams = variables.getJSONObject("base_orgchange_resetroot");
        String changeRecordId = operationParams.getString("changerecordid");
        // The reset parameter block and its changerecordid are read without null checks, so the
        // event must carry them.
        orgChangeCheckReport.setChangeRecordId(Long.valueOf(changeRecordId));
        JSONArray synViewArray = operationParams.getJSONArray("synviews");
        // With no synchronised views, nothing is changed and the report says passed.
        if (CollectionUtils.isEmpty(synViewArray)) {
            orgChangeCheckReport.setCheckResult(ResManager.loadKDString("通过。", "OrgRootChangeServicePlugin_1", "fi-gl-mservice", new Object[0]));
            return orgChangeCheckReport;
        }
        long oldRootId = 0L;
        long newRootId = 0L;
        for (int i = 0; i < synViewArray.size(); i++) {
            JSONObject jsonObject = synViewArray.getJSONObject(i);
            // Only the first entry whose viewid equals 10 is used. A missing viewid yields null,
            // which never matches.
            if (Objects.equals(jsonObject.getLong("viewid"), ACCT_VIEW_ID)) {
                oldRootId = jsonObject.getLong("oldrootid");
                newRootId = jsonObject.getLong("newrootid");
                break;
            }
        }
        // If view 10 was not found, both ids stay 0 and the report is returned with status "P" and
        // no result text.
        if (oldRootId != 0L && newRootId != 0L) {
            BaseDataServiceHelper baseDataServiceHelper = new BaseDataServiceHelper();
            // The record is saved before the updates so that the catch block has a record to mark
            // as failed.
            DynamicObject record = baseDataServiceHelper.saveChangeRecord(oldRootId, newRootId);

            try {
                //处理主数据，获取变更的主数据
                List<OrgChangeCheckDetail> checkDetails = baseDataServiceHelper.changeRootOrgBdUp(oldRootId, newRootId);
                //处理视图，变更的视图数据
                OrgViewServiceHelper orgViewServiceHelper = new OrgViewServiceHelper();
                List<OrgChangeCheckDetail> viewCheckDetails = orgViewServiceHelper.changeRootOrgViewUp(oldRootId, newRootId);
                // The list returned by changeRootOrgBdUp must accept addAll, because view details
                // are appended to it.
                checkDetails.addAll(viewCheckDetails);

                //修改变更结果
                if (checkDetails.size() > 0) {
                    // Any detail turns the report into a warning and sets execution status "2" on
                    // the record; an empty list sets "1".
                    orgChangeCheckReport.setCheckStatus("W");
                    orgChangeCheckReport.setDetails(checkDetails);
                    record.set("executionstatus", "2");
                } else {
                    record.set("executionstatus", "1");
                }
                baseDataServiceHelper.saveChangeResult(record, checkDetails);
            } catch (Exception e) {
                log.error("总账重置根组织升级过程中出现失败。", e);
                orgChangeCheckReport.setCheckStatus("W");
                String result = ResManager.loadKDString("总账重置根组织失败，失败原因：%s", "OrgRootChangeServicePlugin_2",
                        "fi-gl-mservice", new Object[]{e.getMessage()});
                orgChangeCheckReport.setCheckResult(result);
                record.set("executionstatus", "2");
                // Only the first 200 characters of the failure text are stored on the record.
                record.set("result", StringUtils.substring(result,0,200));
                baseDataServiceHelper.saveChangeResult(record,null);
            }
        }
        return orgChangeCheckReport;
    }
}
