/*
 * Fails the close check when intercompany reconciliation records for the period and book type
 * still match status 0 or 1 and bill status A or B, with the org on either side. Both the account
 * form and the cash-flow form are checked. For each form, getNoAlignedOrgSet collects the
 * counterpart orgs of the matching rows, getOrgNames resolves their names, and checkResult turns
 * each name into a message. toCheckResult runs the account form, then the cash-flow form, and
 * succeeds only if neither yields a message. It can also be called directly with an account table
 * id that is already known.
 */
package kd.fi.gl.closeperiod.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * 对账结果基础校验
 * <p>
 * 当前期间的内部交易表单，没有“不平”状态的数据
 */
public class VerifyResultCheckPlugin implements IClosePeriodCheckPlugin {

    private static final String[] ICT_SERVICE_PARAM = new String[]{"fi", "ict", "VerifyStatisticsService", "getVerifyStatistics"};
    public static final String RESULT = "result";
    public static final String DIFF_AMOUNT = "diff_amount";
    public static final String DIFF_COUNT = "diff_count";
    public static final String ACCOUNT = "account";
    public static final String CASH_FLOW = "cash_flow";


    private static final String FORM_ICT_RELACCTRECORD = "ict_relacctrecord";
    private static final String FORM_ICT_RELCFRECORD = "ict_relcfrecord";
    private static final String FIELD_ORG = "org";
    private static final String FIELD_OPORG = "oporg";
    private static final String FIELD_BOOKTYPE = "booktype";
    private static final String FIELD_PERIOD = "period";
    private static final String FIELD_ACCOUNTTABLE = "accounttable";
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_BILLSTATUS = "billstatus";

    @Override
    public CheckResult execute(CheckContext context) {
        Long orgId = context.getOrgId();
        Long periodId = context.getPeriodId();
        String bookTypeId = context.getSubBizAppId();
        // Account table in effect for this org, book type and period; only the account form is
        // filtered by it.
        long curPeriodAccountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, Long.parseLong(bookTypeId), periodId);
        return toCheckResult(orgId, periodId, bookTypeId, curPeriodAccountTableId);
    }

    public CheckResult toCheckResult(Long orgId, Long periodId, String bookTypeId, long curPeriodAccountTableId) {
        String typeMsg = ResManager.loadKDString("科目", "VerifyResultCheckPlugin_0", "fi-gl-common");

        // The list returned here is mutable, so the cash-flow messages are appended to it.
        List<String> errMsgList = checkResult(FORM_ICT_RELACCTRECORD, orgId, periodId, bookTypeId, curPeriodAccountTableId, typeMsg);

        typeMsg = ResManager.loadKDString("现金流量", "VerifyResultCheckPlugin_1", "fi-gl-common");
        errMsgList.addAll(checkResult(FORM_ICT_RELCFRECORD, orgId, periodId, bookTypeId, curPeriodAccountTableId, typeMsg));

        CheckResult checkResult = new CheckResult();
        // Success is derived from the combined list, so a single flagged counterpart from either
        // form fails the check.
        checkResult.setIsSuccess(errMsgList.isEmpty());
        checkResult.setMessages(errMsgList);
        return checkResult;
    }



    public List<String> checkResult(String formKey, Long orgId, Long periodId, String bookTypeId, long curPeriodAccountTableId, String typeStr) {
        Set<Long> setOrgIds = getNoAlignedOrgSet(formKey,orgId, periodId, bookTypeId, curPeriodAccountTableId);
        Map<Long, String> orgNames = getOrgNames(setOrgIds);
        List<String> errMsgList = new ArrayList<>(orgNames.size());
        // One message per counterpart org that has a name in bos_org; ids not found there produce
        // no message.
        orgNames.forEach((k, v) -> errMsgList.add(String.format(ResManager.loadKDString("与%1$s组织内部交易%2$s类对账结果不平。", "VerifyResultCheckPlugin_2", "fi-gl-common", new Object[0]), v, typeStr)));
        return errMsgList;
    }

    private Set<Long> getNoAlignedOrgSet(String formKey,Long orgId, Long periodId, String bookTypeId, long curPeriodAccountTableId) {
        List<QFilter> filterList = new ArrayList<>(6);
        QFilter filterOrg = new QFilter(FIELD_ORG, "=", orgId);
        // Matches rows where the org is either the own side or the opposite side.
        filterOrg.or(FIELD_OPORG, "=", orgId);
        filterList.add(filterOrg);
        filterList.add(new QFilter(FIELD_BOOKTYPE, "=", Long.valueOf(bookTypeId)));
        filterList.add(new QFilter(FIELD_PERIOD, "=", periodId));
        filterList.add(new QFilter(FIELD_STATUS, "in", Arrays.asList("0", "1")));
        filterList.add(new QFilter(FIELD_BILLSTATUS, "in", new String[]{"A", "B"}));
        // Cash-flow records are not filtered by account table.
        if (FORM_ICT_RELACCTRECORD.equals(formKey)) {
            filterList.add(new QFilter(FIELD_ACCOUNTTABLE, "=", curPeriodAccountTableId));
        }
        // Only distinct org and opposite-org pairs are read.
        DataSet ds = ORM.create().queryDataSet(getClass().getName(),
                formKey, String.join(",", FIELD_ORG, FIELD_OPORG),
                filterList.toArray(new QFilter[0]), null, -1, WithDistinctable.get());

        Set<Long> setOrgIds = new HashSet<>(16);
        ds.forEach(v -> {
            setOrgIds.add(v.getLong(FIELD_ORG));
            setOrgIds.add(v.getLong(FIELD_OPORG));
        });
        // Both sides of each row are collected, then the own org is removed. For example, rows
        // (A,B) and (C,A) with orgId A give {B,C}.
        setOrgIds.remove(orgId);
        return setOrgIds;
    }





    private Map<Long, String> getOrgNames(Set<Long> orgIdSet) {
        QFBuilder qfBuilder = new QFBuilder("id", "in", orgIdSet);
        Map<Object, DynamicObject> orgDynObjMap = BusinessDataServiceHelper.loadFromCache("bos_org", "name", qfBuilder.toArray());
        // Ids come from a set, so toMap meets no duplicate keys.
        return orgDynObjMap.values().stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x.getString("name")));
    }
}
