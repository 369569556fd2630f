/*
 * Checks the filter of a report built on book date, expiry date and reciprocal (write-off) schemes
 * before a query runs, and tells the assist-dimension logic which check items an account uses. The
 * checks run in a fixed order, and the first one that fails shows a tip and returns false. The
 * order is: the selected flex dimensions are copied from the entry grid into the filter, their
 * count is checked against a system parameter, both dates are required, and scheme coverage of the
 * accounts is checked. Only when every check passes are the query parameters set and the query
 * allowed.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.reciprocal.ReciprocalScheme;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GlFormUtil;

/**
 * <p>账龄分析表过滤插件：查询前校验核算维度、日期及核销方案</p>
 */
public class AgingScheduleAssistPlugin extends AssistRptFilterPlugin {
    private static final String BOOKEDDATE = "bookeddate";
    private static final String EXPIREDATE = "expiredate";
    private static final String ACCOUNT = "account";


    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // The selected flex items must be copied into the filter first, because the limit check
        // below counts them.
        GlFormUtil.setSelectedFlexItems(getModel(), (EntryGrid) getControl("entryentity"), filterInfo);
        int assistFilterLimit = BillParamService.getIntersectionReportAssistFilterLimit();
        // The query is refused when more dimension combinations are chosen than the limit from
        // BillParamService allows, for example 6 against a limit of 5.
        if (queryParam.getFilter().getFlexFilterItems().size() > assistFilterLimit) {
            getView().showTipNotification(String.format(ResManager.loadKDString("“核算维度”类型组合最多“%s”个，请前往“公共设置-系统参数-应用-总账”修改自定义参数。（参数名称：rpt_intersection_assistlimit）", "SubsiDiaryTreeFormRpt_21", "fi-gl-formplugin", new Object[0]), assistFilterLimit));
            return false;
        }
        Date bookedate = filterInfo.getDate(BOOKEDDATE);
        if (bookedate == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择记账日期。", "AgingScheduleReportPlugin_3", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        if (filterInfo.getDate(EXPIREDATE) == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择截止日期。", "AgingScheduleReportPlugin_4", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        //检查所选会计科目存在核销方案
        boolean selectAcctQuery = false;
        List<Long> accountIds = new ArrayList<>();
        Map<Long, String> acctAndNumberMap = new HashMap<>(8);
        // When accounts are picked, each one's master id is kept for the coverage check, and its
        // number is kept for the message.
        FilterItemInfo itemInfo = filterInfo.getFilterItem(ACCOUNT);
        if (itemInfo != null) {
            @SuppressWarnings("unchecked")
            List<DynamicObject> value = (List<DynamicObject>) itemInfo.getValue();
            if (value != null) {
                selectAcctQuery = true;
                for (DynamicObject dyn : value) {
                    long acctMId = dyn.getLong("masterid");
                    accountIds.add(acctMId);
                    acctAndNumberMap.put(acctMId, dyn.getString("number"));
                }
            }
        }
        List<ReciprocalScheme> reciprocalSchemes = ReciprocalUtils.loadRcpSchemes(filterInfo);
        // 已存在方案的会计科目
        Set<Long> existSchemeAcctIds = new HashSet<>(8);
        // Every account listed by any loaded scheme counts as covered.
        reciprocalSchemes.forEach((x) -> existSchemeAcctIds.addAll(x.getAccountList()));
        // 移除待校验列表中已经存在方案的科目
        accountIds.removeAll(existSchemeAcctIds);
        if (selectAcctQuery) {
            if (!accountIds.isEmpty()) {
                StringBuilder infoBuilder = new StringBuilder();
                // Uncovered account numbers are joined with a full-width comma that is not placed
                // after the last index, and ids without a known number are skipped.
                for (int i = 0; i < accountIds.size(); i++) {
                    String number = acctAndNumberMap.get(accountIds.get(i));
                    if (null != number) {
                        infoBuilder.append(number);
                        if (i != accountIds.size() - 1) {
                            infoBuilder.append("，");
                        }
                    }
                }
                // 当前选择的会计科目“XXX”不存在核销方案，请先前往往来核销方案列表进行设置。
                this.getView().showTipNotification(String.format(ResManager.loadKDString("当前选择的会计科目“%1$s”不存在核销方案，请先前往往来核销方案列表进行设置。", "AgingScheduleReportPlugin_15", "fi-gl-formplugin", new Object[0]), infoBuilder));
                return false;
            }
        } else {
            // Without selected accounts, at least one usable scheme must exist.
            if (reciprocalSchemes.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("没有可以使用的核销方案，请前往“往来核销方案列表”进行设置。", "AgingScheduleReportPlugin_5", "fi-gl-formplugin", new Object[0]));
                return false;
            }
        }
        // Query parameters are set only after every check has passed.
        beforeQuerySetParam(queryParam);
        return true;
    }

    @Override
    protected Set<Long> getAssistByAcc(long accId) {
        // The LinkedHashSet keeps the query order and drops duplicate assist items.
        Set<Long> result = new LinkedHashSet<>();
        QFilter accFilter = new QFilter("id", "=", accId);
        // The check item entries of bd_accountview are read for the given account id, and only
        // entries with enaccheck set contribute their assist item id.
        DynamicObjectCollection cols = QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem assist,checkitementry.enaccheck enaccheck", new QFilter[]{accFilter});
        for (DynamicObject col : cols) {
            if (col.getBoolean("enaccheck")) {
                result.add(col.getLong("assist"));
            }
        }
        return result;
    }
}
