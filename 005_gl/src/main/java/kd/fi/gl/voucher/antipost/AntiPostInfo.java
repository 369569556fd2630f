/*
 * Decides whether reverse posting is supported and whether the current user should be shown or
 * sent a notice about it. getAntiPostInfo reads the key/value rows of gl_antipost_info once and
 * fixes two flags, tenantNew and strategyNew. The instance methods combine those flags with a bill
 * parameter and, for notices, with finished records of the current user in
 * gl_user_operation_record. Each notice call runs that record query again.
 */
package kd.fi.gl.voucher.antipost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.constant.voucher.RecordType;
import kd.fi.gl.util.voucher.UnSupportAntiPostUtil;

public class AntiPostInfo {
    private final boolean tenantNew;
    private final boolean strategyNew;

    private AntiPostInfo(boolean tenantNew, boolean strategyNew) {
        this.tenantNew = tenantNew;
        this.strategyNew = strategyNew;
    }

    public static AntiPostInfo getAntiPostInfo() {
        Map<String, String> infoMap = new HashMap<>(8);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(UnSupportAntiPostUtil.class.getName(), "gl_antipost_info", "key, value", null, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                infoMap.put(row.getString("key"), row.getString("value"));
            }
        }
        // Missing keys default to "0" and only the exact string "1" counts as true; an empty table
        // gives false and false, which makes isSupportAntiPost true whatever the parameter says.
        boolean tenantNew = "1".equals(infoMap.getOrDefault("fistenantnew", "0"));
        boolean strategyNew = "1".equals(infoMap.getOrDefault("fstrategymodel", "0"));
        return new AntiPostInfo(tenantNew, strategyNew);
    }

    public boolean isShowNoticeToUser(boolean isList) {
        // Both notice methods require that reverse posting be unsupported. Show also covers new
        // tenants whatever strategyNew is, while send needs an old tenant with strategyNew on.
        // Example: tenantNew true, strategyNew false and the parameter off gives show true (when
        // no finished matching record exists) but send false.
        return (!isSupportAntiPost() && tenantNew // 高版本历史租户，旧版本新租户
                || !isSupportAntiPost() && !tenantNew && strategyNew) // 旧版本老租户，开关打开，且无修改过反过账参数控制的不通知至（判断user_operation_record记录即可）
                && (isList
                ? isNotExistsIgnoreRecord(RecordType.SHOW_LIST_NOTICE)
                : isNotExistsIgnoreRecord(RecordType.SHOW_NOTICE));
    }

    public boolean isSendNoticeToUser() { // 旧版本老租户，开关打开，且无修改过反过账参数或在页面通知过用户不通知至（判断user_operation_record记录即可）
        return !isSupportAntiPost() && !tenantNew && strategyNew && isNotExistsIgnoreRecord(RecordType.SEND_NOTICE);
    }

    public boolean isSupportAntiPost() {
        // The parameter counts as off when it is unset; otherwise support comes only from an old
        // tenant with the strategy model off.
        return BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.antipost.enable", false)
                || !tenantNew && !strategyNew;
        // !tenantNew && !strategyNew : 前高版本老租户
    }

    private boolean isNotExistsIgnoreRecord(RecordType recordType) {
        List<QFilter> filterList = new ArrayList<>(8);
        // Filters by the current user and by finished records only, so one user's record never
        // changes another user's result.
        filterList.add(new QFilter("user", "=", RequestContext.getOrCreate().getCurrUserId()));
        filterList.add(new QFilter("recordtype", "=", recordType.getValue()));
        filterList.add(new QFilter("isfinish", "=", true));
        return !QueryServiceHelper.exists("gl_user_operation_record", filterList.toArray(new QFilter[0]));
    }
}
