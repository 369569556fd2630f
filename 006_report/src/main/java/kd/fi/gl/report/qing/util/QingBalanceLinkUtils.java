/*
 * Links rows of an account-balance analytic view to the general ledger and subsidiary ledger
 * reports. addIdField gives each row a key joining its org, account, assgrp, currency and
 * measureunit values with "-", and getLinkageInfo names that key as the primary key of both
 * targets. When rows are clicked, fireLinkageInfo splits their keys back into id sets per
 * dimension. It then builds the chosen report's show parameter and either opens it or hands it to
 * the client as JSON.
 */
package kd.fi.gl.report.qing.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.gl.report.NavToAssRpt;
import kd.fi.gl.report.NavToSubLedgerRpt;
import kd.fi.gl.util.AccountUtils;

public class QingBalanceLinkUtils {
    public static final String UNIQUE_ID = "AccBalQingDataProvider_id";
    /**
     * The order here fixes each value's position in the row key, and convertToMap reads the
     * positions back in the same order.
     */
    private static final List<String> UNIQUE_KEYS = ImmutableList.of("org", "account", "assgrp", "currency", "measureunit");

    /**
     * Builds one entry for each of the two target reports, in a fixed order. Each form key is a
     * JSON object with the app id, form id, system and the given ctrKey.
     */
    public static List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey) {
        List<QingLinkageInfo> result = new ArrayList<>(2);
        String[] linkReport = new String[]{"gl_rpt_subledger", "gl_rpt_subsidiaryledger"};
        for (String reportId : linkReport) {
            QingLinkageInfo info = new QingLinkageInfo();
            Map<String, String> formKey = new LinkedHashMap<>(4);
            formKey.put("AppId", AppMetadataCache.getAppInfo("gl").getId());
            formKey.put("FormId", reportId);
            formKey.put("System", "IERP");
            formKey.put("CtrKey", ctrKey);
            info.setFormKey(JSONObject.toJSONString(formKey));
            info.setFormDisplayName(EntityMetadataCache.getDataEntityType(reportId).getDisplayName().toString());
            info.setFormPrimaryKey(UNIQUE_ID);
            result.add(info);
        }
        return result;
    }

    public static void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId, ReportQueryParam queryParam, IFormView view) {
        DebugTraceHelper.logInfo("AccBalQingDataProvider#fireLinkageInfo is invoked, linkids:{}", ids);
        // Read as a boolean below, so any value other than "true", including a missing one, makes
        // the method return the parameter to the client instead of opening the form.
        String isMethodInvoke = view.getPageCache().get("fireQingLinkageByMethodInvoke");
        FilterInfo filterInfo = queryParam.getFilter();
        Multimap<String, Long> multimap = convertToMap(ids);
        // The org segment is empty when the data set had no org column, and then the orgs come
        // from the report filter.
        boolean isSingleLeafQuery = CollectionUtils.isEmpty(multimap.get("org"));
        List<Long> linkageOrgs = isSingleLeafQuery ? filterInfo.getDynamicObjectCollection("orgs").stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList()) : new ArrayList<>(multimap.get("org"));
        Collection<Long> accountIds = multimap.get("account");
        Collection<Long> assgrpIds = multimap.get("assgrp");
        // HashMultimap keeps distinct values, so two rows in the same currency count as one. Rows
        // in two currencies give 0, which passes no single currency.
        Long currencyId = multimap.get("currency").size() == 1 ? multimap.get("currency").iterator().next() : 0L;
        ReportShowParameter param = null;
        switch (formId) {
            case "gl_rpt_subsidiaryledger":
                // Only assgrp ids other than 0 count as rows with accounting dimensions, so a
                // selection with none of them stops here with a tip.
                if (CollectionUtils.isEmpty(assgrpIds) || assgrpIds.stream().allMatch(assgrpId -> assgrpId == 0L)) {
                    view.showTipNotification(ResManager.loadKDString("数据行不存在核算维度，无法联查辅助明细账。", "QingBalanceLinkUtils_0", "fi-gl-report", new Object[0]));
                    return;
                }
                String mulcur = filterInfo.getString("mulcur");
                // A currency mode other than LocalCurrency (or none) is refused once more than one
                // org is linked.
                if (!Objects.isNull(mulcur) && !Objects.equals(mulcur, "LocalCurrency") && linkageOrgs.size() > 1) {
                    view.showTipNotification(ResManager.loadKDString("暂不支持“多本位币”联查多组织辅助明细账。", "QingBalanceLinkUtils_1", "fi-gl-report", new Object[0]));
                    return;
                }
                // 修改联查科目账号
                boolean showOrg = queryParam.getFilter().getBoolean("showorg");
                // With orgs shown and exactly one org, each account is swapped for the first of
                // its leaf accounts. Only leaf accounts valid on the end period's end date and
                // flagged isassist count.
                if (showOrg && linkageOrgs.size() == 1) {
                    Date endDate = queryParam.getFilter().getDynamicObject("endperiod").getDate("enddate");
                    List<QFilter> accountFilterList = new ArrayList<>(8);
                    accountFilterList.add(new QFilter("startdate", "<=", endDate));
                    accountFilterList.add(new QFilter("enddate", ">=", endDate));
                    accountFilterList.add(new QFilter("isassist", "=", "1"));
                    Map<Long, Set<Long>> leafAcctIdMap = AccountUtils.getLeafAcctIdById(linkageOrgs.get(0).longValue(), filterInfo.getLong("accounttable"), accountIds, accountFilterList);
                    if (!kd.bos.orm.util.CollectionUtils.isEmpty(leafAcctIdMap)) {
                        accountIds = accountIds.stream().map(id -> leafAcctIdMap.get(id).iterator().next()).collect(Collectors.toList());
                    }
                }
                // One org uses the subsidiary ledger key; several orgs use the multi-org auxiliary
                // key.
                param = (new NavToAssRpt.Builder(queryParam, view)).orgIds(linkageOrgs).accountIds(accountIds).currencyId(currencyId).assgrpIds(assgrpIds).navKey(linkageOrgs.size() == 1 ? "gl_rpt_subsidiaryledger" : "t_rpt_aux_subledger").build().initShowParameter();
                if (Boolean.parseBoolean(isMethodInvoke)) {
                    view.showForm(param);
                } else {
                    view.setClientReturnData(ReportShowParameter.toJsonString(param));
                }
                break;
            case "gl_rpt_subledger":
                // The general ledger link takes no assgrp ids, only orgs, accounts and the
                // currency.
                param = (new NavToSubLedgerRpt.SLBuilder(queryParam, view)).orgIds(linkageOrgs).accountIds(accountIds).currencyId(currencyId).build().initShowParameter();
                if (Boolean.parseBoolean(isMethodInvoke)) {
                    view.showForm(param);
                } else {
                    view.setClientReturnData(ReportShowParameter.toJsonString(param));
                }
        }
    }

    /**
     * The key column can be split again by convertToMap.
     */
    public static DataSet addIdField(DataSet dataSet) {
        Set<String> fieldNames = ImmutableSet.copyOf(dataSet.getRowMeta().getFieldNames());
        String expr = buildIdExpr(fieldNames);
        return dataSet.addField(expr, UNIQUE_ID);
    }

    /**
     * With only org, account and currency present, the expression yields keys such as "1-2--3-",
     * so every key keeps five segments.
     */
    private static String buildIdExpr(Set<String> fieldNames) {
        StringJoiner joiner = new StringJoiner(" + '-' + ");
        for (String uniqueKey : UNIQUE_KEYS) {
            joiner.add(castToStringExprOrEmpty(uniqueKey, fieldNames));
        }
        return joiner.toString();
    }

    private static String castToStringExprOrEmpty(String field, Set<String> fieldNames) {
        // A missing column adds an empty string, so its segment stays empty rather than being
        // dropped.
        return fieldNames.contains(field) ? String.format("CAST(%s AS STRING)", field) : "''";
    }

    private static Multimap<String, Long> convertToMap(List<String> ids) {
        return ids.stream().collect(Collector.of(HashMultimap::create, (map, id) -> {
            // The limit keeps trailing empty segments. With a plain split, "1-2--3-" would give
            // four elements and reading the fifth would throw.
            String[] idArray = id.split("-", Integer.MAX_VALUE);
            for (int i = 0; i < UNIQUE_KEYS.size(); ++i) {
                // Empty segments are skipped, so absent columns add no entry and the multimap
                // lookup for that key is empty.
                if (StringUtils.isNotEmpty(idArray[i])) {
                    map.put(UNIQUE_KEYS.get(i), Long.parseLong(idArray[i]));
                }
            }
        }, (m1, m2) -> {
            // Only used when the stream is split, merging two partial multimaps.
            m1.putAll(m2);
            return m1;
        }));
    }
}
