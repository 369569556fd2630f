/*
 * Builds and shows a report that opens from one row of a balance report. The builder collects the
 * row's orgs, accounts, dimension groups, currency and measure unit. initShowParameter fills in
 * the missing org, currency and dimension groups from the source filter or the row, and copies the
 * source report's period, book and display options. It then turns the dimension group ids into
 * flex filter items by reading their stored values. apply shows the result in a new main tab.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * Navigates from a balance report row to a dimension report (dimension balance, subsidiary ledger
 * or the multi-org dimension ledger): the target gets the source filter narrowed to the row's
 * orgs, accounts, currency, measure unit and dimension values.
 */
public class NavToAssRpt {

    /**
     * Used when the builder gets no navKey or a null navKey.
     */
    public static final String DEFAULT_NAV_KEY = "gl_rpt_assistbalance";

    private final ReportQueryParam param;
    private final IFormView view;
    private final List<Long> accIds = new ArrayList<>(16);
    /**
     * Linked sets drop duplicates and keep insertion order, so the "orgs" filter lists orgs in the
     * order they were added.
     */
    private final Set<Long> orgIds = new LinkedHashSet<>();
    private final Set<Long> assgrpIds = new LinkedHashSet<>();
    private final Long curId;
    private final Long measureunitId;
    private final String navKey;
    private final DynamicObject rowData;

    /**
     * The builder's collections are copied into this object's own collections, so later changes to
     * the builder do not reach it.
     */
    private NavToAssRpt(Builder builder) {
        this.param = builder.param;
        this.view = builder.view;
        this.accIds.addAll(builder.accIds);
        this.orgIds.addAll(builder.orgIds);
        this.assgrpIds.addAll(builder.assgrpIds);
        this.curId = builder.curId;
        this.measureunitId = builder.measureunitId;
        this.navKey = builder.navKey == null ? DEFAULT_NAV_KEY : builder.navKey;
        this.rowData = builder.rowData;
    }

    /**
     * initShowParameter fills orgIds and assgrpIds in place, so calling it again sees those filled
     * sets and skips the fallbacks.
     */
    public void apply() {
        view.showForm(initShowParameter());
    }

    public ReportShowParameter initShowParameter() {
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId(navKey);
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        FilterInfo info = param.getFilter();
        // With no org given, the source filter's single org is used; 0 means none and adds
        // nothing.
        if (orgIds.isEmpty()) {
            long org = info.getLong("org");
            if (org != 0) {
                orgIds.add(org);
            }
        }
        Long currency = curId;
        // A null or 0 currency falls back to the row's curfor_id, when the row has that property.
        if ((currency == null || currency == 0L) && rowData != null && rowData.containsProperty("curfor_id")) {
            currency = rowData.getLong("curfor_id");
        }
        if (assgrpIds.isEmpty() && rowData != null && rowData.containsProperty("assgrp_id")) {
            assgrpIds.add(rowData.getLong("assgrp_id"));
        }
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("orgview", info.getLong("orgview"));
        // "org" is set only when exactly one org remains; with several, it is null and "orgs"
        // carries them all.
        filter.addFilterItem("org", orgIds.size() == 1 ? orgIds.iterator().next() : null);
        filter.addFilterItem("orgs", new ArrayList<>(orgIds));
        filter.addFilterItem("booktype", info.getLong("booktype"));
        filter.addFilterItem("periodtype", info.getLong("periodtype"));
        filter.addFilterItem("startperiod", info.getLong("startperiod"));
        filter.addFilterItem("endperiod", info.getLong("endperiod"));
        filter.addFilterItem("accounttable", info.getLong("accounttable"));
        filter.addFilterItem("account", new ArrayList<>(accIds));
        filter.addFilterItem("accountlevel", info.getString("accountlevel"));
        // With no currency from the builder or the row, the source filter's currency text is
        // passed on unchanged.
        filter.addFilterItem("currency", currency == null || currency == 0L ? info.getString("currency")
                : String.valueOf(currency));
        filter.addFilterItem("currencyrpt", info.getLong("currencyrpt"));
        filter.addFilterItem("mulcur", info.getString("mulcur"));
        // Copied only when the source filter has the property, so the target keeps its own default
        // otherwise.
        if (info.containProp("issubstractpl")) {
            filter.addFilterItem("issubstractpl", info.getBoolean("issubstractpl"));
        }
        filter.addFilterItem("showqty", info.getBoolean("showqty"));
        filter.addFilterItem("measureunits", measureunitId);
        filter.addFilterItem("showrpt", info.getBoolean("showrpt"));
        filter.addFilterItem("balancezero", info.getBoolean("balancezero"));
        filter.addFilterItem("nodisplayforzero", info.getBoolean("nodisplayforzero"));
        filter.addFilterItem("yearbalzero", info.getBoolean("yearbalzero"));
        filter.setFlexFilterItems(buildFlexItems());
        CommonAssistUtil.addComassitHyperParam(param, filter);
        // Passed as text so the target report can read the account table before its filter is
        // processed.
        report.setCustomParam("accounttable", String.valueOf(info.getLong("accounttable")));
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        report.setQueryParam(queryParam);
        return report;
    }

    /**
     * One filter item for each dimension of the row's dimension groups, holding the groups'
     * values of that dimension.
     */
    private List<FilterItemInfo> buildFlexItems() {
        // Works on a copy with 0 and null removed, so assgrpIds itself is left unchanged; if no
        // real id remains, no query is made.
        Set<Long> ids = new HashSet<>(assgrpIds);
        ids.remove(0L);
        ids.remove(null);
        List<FilterItemInfo> items = new ArrayList<>(8);
        if (ids.isEmpty()) {
            return items;
        }
        // Linked, so dimensions appear in the order they are first seen across the queried groups.
        Map<String, Set<Object>> values = new LinkedHashMap<>(8);
        for (DynamicObject assgrp : QueryServiceHelper.query("gl_assist", "id,assvals",
                new QFilter[] {new QFilter("id", "in", ids)})) {
            String json = assgrp.getString("assvals");
            // Groups with no stored values add no filter items.
            if (json == null || json.isEmpty()) {
                continue;
            }
            JSONObject valueJson = JSONObject.parseObject(json);
            for (String flexField : valueJson.keySet()) {
                // Values are merged per dimension: groups {"a":5} and {"a":7,"b":9} give items a
                // with {5, 7} and b with {9}.
                values.computeIfAbsent(flexField, k -> new LinkedHashSet<>(4)).add(valueJson.get(flexField));
            }
        }
        values.forEach((flexField, vals) -> items.add(new FilterItemInfo(flexField, vals)));
        return items;
    }

    /**
     * Only param and view are required; every other value is optional and may be left unset.
     */
    public static class Builder {
        private final ReportQueryParam param;
        private final IFormView view;
        private final List<Long> accIds = new ArrayList<>(16);
        private final Set<Long> orgIds = new LinkedHashSet<>();
        private final Set<Long> assgrpIds = new LinkedHashSet<>();
        private Long curId;
        private Long measureunitId;
        private String navKey;
        private DynamicObject rowData;

        public Builder(ReportQueryParam param, IFormView view) {
            this.param = param;
            this.view = view;
        }

        public Builder accountId(Long accId) {
            accIds.add(accId);
            return this;
        }

        public Builder accountIds(Collection<Long> ids) {
            accIds.addAll(ids);
            return this;
        }

        public Builder orgId(Long orgId) {
            orgIds.add(orgId);
            return this;
        }

        public Builder orgIds(Collection<Long> ids) {
            orgIds.addAll(ids);
            return this;
        }

        /**
         * A null group id is ignored here and in assgrpIds, but orgId and accountId add whatever
         * they are given.
         */
        public Builder assgrpId(Long assgrpId) {
            if (assgrpId != null) {
                assgrpIds.add(assgrpId);
            }
            return this;
        }

        public Builder assgrpIds(Collection<Long> ids) {
            if (ids != null) {
                assgrpIds.addAll(ids);
            }
            return this;
        }

        public Builder currencyId(Long curId) {
            this.curId = curId;
            return this;
        }

        public Builder measureunitId(Long measureunitId) {
            this.measureunitId = measureunitId;
            return this;
        }

        public Builder navKey(String navKey) {
            this.navKey = navKey;
            return this;
        }

        public Builder rowData(DynamicObject rowData) {
            this.rowData = rowData;
            return this;
        }

        /**
         * Each call creates a new object with its own copies of the collections collected so far.
         */
        public NavToAssRpt build() {
            return new NavToAssRpt(this);
        }
    }
}
