/*
 * Queries general-ledger balances restricted by the assist (flex) dimensions of a report's
 * FilterInfo. The constructor builds two maps keyed by flex field, selected values and wrapped
 * flex properties, which later calls only read. balEntityType adds one assgrp_ reference property
 * per flex field to a clone of gl_balance metadata, and getCustomFlexPropFilterAndSelectFields
 * turns each field into a join-plus-value filter and extra select columns. queryWithORM feeds
 * these straight to the ORM; query hands them to the shared balance service along with orgs, book
 * type and periods.
 */
package kd.fi.gl.report.subsidiary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.vo.AssistFilterEntry;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.util.AssgrpUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.SubsiDiaryHelper;

public class AssistBalanceQuery {
    private static final Log logger = LogFactory.getLog(AssistBalanceQuery.class);

    /**
     * Holds what FlexUtils.batchGetFlexProperty returned for the filter's flex fields; its key set
     * decides which joins and select columns are built.
     */
    private final Map<String/*flexField*/, CustomFlexProperty> flexField2Property;

    /**
     * An empty or null set means all values, and a set holding 0L or "" means rows with no assist
     * value.
     */
    private final Map<String, Set<Object>> flexField2SelectedValues;

    private final FilterInfo filterInfo;

    public AssistBalanceQuery(FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
        // Collectors.toMap throws IllegalStateException on duplicate prop names and
        // NullPointerException on a null value; a non-Set value fails the cast.
        this.flexField2SelectedValues =
            filterInfo.getFlexFilterItems().stream().collect(Collectors.toMap(FilterItemInfo::getPropName, filterItemInfo -> (Set) filterItemInfo.getValue()));

        this.flexField2Property = FlexUtils.batchGetFlexProperty(flexField2SelectedValues.keySet().toArray(new String[0])).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> new CustomFlexProperty(entry.getValue())));
    }

    public Map<String, CustomFlexProperty> getCustomFlexProperties() {
        return flexField2Property;
    }

    public MainEntityType balEntityType() {
        MainEntityType balEntity;
        try {
            balEntity = (MainEntityType) EntityMetadataCache.getDataEntityType("gl_balance").clone();

            for (CustomFlexProperty flexProperty : this.flexField2Property.values()) {
                BasedataProp flexProp = getBasedataProp(flexProperty);
                balEntity.addProperty(flexProp);
            }


        } catch (CloneNotSupportedException e) {
            LogFactory.getLog(this.getClass()).error(e);
            logger.error(e.getMessage(), e);
            throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
        }
        return balEntity;
    }

    /**
     * Like balEntityType() but adds only the given field's property; a field outside the filter's
     * flex items leaves customFlexProperty null and getBasedataProp throws NullPointerException.
     */
    public MainEntityType balEntityType(String flexField) {
        MainEntityType balEntity;
        try {
            balEntity = (MainEntityType) EntityMetadataCache.getDataEntityType("gl_balance").clone();

            CustomFlexProperty customFlexProperty = flexField2Property.get(flexField);
            BasedataProp flexProp = getBasedataProp(customFlexProperty);
            balEntity.addProperty(flexProp);
        } catch (CloneNotSupportedException e) {
            LogFactory.getLog(this.getClass()).error(e);
            logger.error(e.getMessage(), e);
            throw new KDBizException(e, BosErrorCode.systemError, new Object[0]);
        }
        return balEntity;
    }

    /**
     * Builds a reference property named assgrp_<flexField> on the balance column fassgrpid, typed
     * by a clone of gl_assist_txt for manual-text assist types and gl_assist_bd otherwise, with
     * that type's id mapped to column fid.
     */
    private BasedataProp getBasedataProp(CustomFlexProperty flexProperty) throws CloneNotSupportedException {
        BasedataProp flexProp = new BasedataProp();
        flexProp.setAlias("fassgrpid");
        flexProp.setName(flexProperty.getCustomPropKey());

        String flexPropEntity = AssistValueType.isManualTxt(flexProperty.property.getValueType()) ? "gl_assist_txt" : "gl_assist_bd";

        DynamicObjectType clonedFlexType = (DynamicObjectType) EntityMetadataCache.getDataEntityType(flexPropEntity).clone();

        ((LongProp) clonedFlexType.getProperties().get("id")).setAlias("fid");
        flexProp.setComplexType(clonedFlexType);
        return flexProp;
    }

    /**
     * Queries through an ORM bound to the extended balance type; the assist filters always apply,
     * even with no assist columns selected, and precede balanceFilters.
     */
    public DataSet queryWithORM(List<QFilter> balanceFilters, String balanceSelect, String orderBy, int top, Distinctable distinctable, String... assistBDSelect) {
        ORM orm = ORM.create();
        orm.setDataEntityType("gl_balance", balEntityType());

        Tuple2<List<QFilter>, String> customFiltersAndSelectField = getCustomFlexPropFilterAndSelectFields(assistBDSelect);

        List<QFilter> filters = new ArrayList<>((Collection) customFiltersAndSelectField.t1);
        filters.addAll(balanceFilters);
        if (assistBDSelect.length > 0) {
            if (StringUtils.isEmpty(balanceSelect)) {
                // Drops the suffix's leading comma: for flex field fx and assistBDSelect
                // {"number"}, ", assgrp_fx.number number_fx" becomes " assgrp_fx.number
                // number_fx".
                balanceSelect = customFiltersAndSelectField.t2.substring(1);
            } else {
                balanceSelect = balanceSelect + customFiltersAndSelectField.t2;
            }
        }

        return orm.queryDataSet(
            this.getClass().getName() + "#assistBalanceQuery"
            , "gl_balance"
            , balanceSelect
            , filters.toArray(new QFilter[0])
            , orderBy
            , top
            , distinctable);
    }

    /**
     * Queries via BalanceQueryExecutor for the filter's org and child orgs, book type, account
     * table and period range, and mutates queryParam to carry the extended type, assist group ids
     * and filters.
     */
    public DataSet query(QueryParam queryParam, String balanceSelect, String... assistBDSelect) {
        long orgId = this.filterInfo.getLong("org");
        Set<Long> childOrgId = SubsiDiaryHelper.getChildOrgId(filterInfo);
        // The set from SubsiDiaryHelper gets the selected org added, so the org itself is always
        // queried.
        childOrgId.add(orgId);
        long bookTypeId = this.filterInfo.getLong("booktype");
        // Book type 0 means none chosen: the org's default book from the accounting system is
        // used, and without one the id stays 0.
        if (bookTypeId == 0L) {
            AccountBookInfo defaultBook = AccSysUtil.getDefaultBookFromAccSys((Long)this.filterInfo.getDynamicObject("org").getPkValue());
            if (defaultBook != null) {
                bookTypeId = defaultBook.getBookTypeId();
            }
        }
        queryParam.setBalEntityType(balEntityType());

        // 得到外层过滤器，并且添加查辅助项分录的过滤器
        List<QFilter> customF = queryParam.getCustomFilter();
        if (customF == null) {
            customF = new ArrayList<>(4);
        }

        Tuple2<List<QFilter>, String> customFiltersAndSelectField = getCustomFlexPropFilterAndSelectFields(assistBDSelect);


        Set<String> props = flexField2SelectedValues.keySet();
        Map<String, FlexProperty> propInfos = flexField2Property.entrySet().stream()
            .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue().property));
        // One entry per selected flex field with its values and FlexProperty, used to find
        // matching assist group ids before the query.
        List<AssistFilterEntry> assistFilterEntries = props.stream()
            .map(k -> new AssistFilterEntry(k, flexField2SelectedValues.get(k), propInfos.get(k)))
            .collect(Collectors.toList());


        Set<Long> assgrpIds = AssgrpUtil.queryAssgrpIds(assistFilterEntries);
        // When matching assistant group ids are found, they restrict the balance query; the
        // per-flex join filters are added when none are found or when assist fields are selected.
        if (CollectionUtils.isNotEmpty(assgrpIds)) {
            queryParam.setAssGrpIds(assgrpIds);
        }
        if (CollectionUtils.isEmpty(assgrpIds) || assistBDSelect.length > 0) {
            customF.addAll((Collection) customFiltersAndSelectField.t1);
        }

        queryParam.setCustomFilter(customF);
        if (assistBDSelect.length > 0) {
            balanceSelect = balanceSelect + customFiltersAndSelectField.t2;
        }

        return BalanceQueryExecutor.getInstance().getBalance(
            balanceSelect
            , childOrgId.toArray(new Long[0])
            , bookTypeId
            , this.filterInfo.getLong("accounttable")
            , this.filterInfo.getLong("startperiod")
            , this.filterInfo.getLong("endperiod")
            , queryParam);
    }

    /**
     * Per flex property, builds a join from assgrp_<flex> to its hg key limited to asstype equal
     * to the flex field, ANDed with a value condition, and appends one select column per requested
     * field; returns filters in t1 and the ", "-led select suffix in t2.
     */
    public Tuple2<List<QFilter>, String> getCustomFlexPropFilterAndSelectFields(String... assistBDSelectField) {
        StringBuilder customSelectField = new StringBuilder();

        // 辅助项查询
        List<QFilter> customFilters = this.flexField2Property.entrySet().stream().map(flexField2Property -> {
            String flexField = flexField2Property.getKey();
            CustomFlexProperty customProp = flexField2Property.getValue();

            Set<Object> flexValues = flexField2SelectedValues.get(flexField);
            // Each field adds ", assgrp_<flex>.<field> <field>_<flex>", or with alias <flex> alone
            // for a field marked by ofNoneDetailAlia.
            for (String field : assistBDSelectField) {
                customSelectField.append(", ")
                    .append(customProp.getInnerPropKey(field))
                    .append(" ")
                    .append(customProp.getInnerPropAlia(field));
            }

            // 如果没有值 或者查询所有
            boolean selectAllValues = flexValues == null || flexValues.size() <= 0;
            // This checks for 0L or "" in the filter's own set without changing it. When that
            // marker is present, only rows with a null assval match and any other selected values
            // are ignored.
            boolean selectEmptyValue = flexValues != null && (flexValues.contains(0L) || flexValues.contains(""));
            // LEFT keeps balance rows with no assist entry for this flex field, needed for the
            // all-values and empty-value cases; a value list uses INNER so only matching rows
            // remain.
            QFilter joinFilter = QFilter.join(
                customProp.getCustomPropKey(),
                customProp.getInnerHgKey(),
                new QFilter(customProp.getInnerAsstypeKey(), "=", flexField),
                selectAllValues || selectEmptyValue ? ORMHint.JoinHint.LEFT : ORMHint.JoinHint.INNER,
                false);

            // Worked cases: {5, 7} gives INNER with assval in (5, 7); an empty set gives LEFT with
            // 1=1; {0L, 5} gives LEFT with assval is null.
            QFilter flexValueFilter = selectAllValues ? QFilter.of("1=1") :
                selectEmptyValue ? QFilter.isNull(customProp.getInnerAssvalKey()) :
                    new QFilter(customProp.getInnerAssvalKey(), "in", flexValues);

            return joinFilter.and(flexValueFilter);
        }).collect(Collectors.toList());

        return new Tuple2<>(customFilters, customSelectField.toString());
    }


    /**
     * Wraps a FlexProperty and derives the dotted paths under assgrp_<flexField> that filters and
     * selects use on the extended balance type.
     */
    public static class CustomFlexProperty {
        public final FlexProperty property;

        public static final String CUSTOM_PROP_PREFIX = "assgrp_";

        /**
         * Marker appended to an inner field name to request the bare flex field as alias; it is
         * stripped before the name is used as a path.
         */
        private static final String Flag_NONE_DETAIL_ALIA = "@noneDetailAlia";

        public CustomFlexProperty(FlexProperty property) {
            this.property = property;
        }

        /**
         * assgrp_flexId
         */
        public String getCustomPropKey() {
            return CUSTOM_PROP_PREFIX + property.getFlexField();
        }

        /**
         * assgrp_flexId.hg
         */
        public String getInnerHgKey() {
            return getCustomPropKey() + ".hg";
        }

        /**
         * assgrp_flexId.assval
         */
        public String getInnerAssvalKey() {
            return getCustomPropKey() + ".assval";
        }

        /**
         * assgrp_flexId.asstype
         */
        public String getInnerAsstypeKey() {
            return getCustomPropKey() + ".asstype";
        }

        /**
         * assgrp_flexId.xxx
         */
        public String getInnerPropKey(String inner) {
            // Example: "name@noneDetailAlia" under flex field fx gives "assgrp_fx.name"; split
            // reads the marker as a regex, which has no special characters.
            if (inner.contains(Flag_NONE_DETAIL_ALIA)) {
                return getCustomPropKey() + "." + inner.split(Flag_NONE_DETAIL_ALIA)[0];
            }

            return getCustomPropKey() + "." + inner;
        }

        public static String ofNoneDetailAlia(String inner) {
            return inner + Flag_NONE_DETAIL_ALIA;
        }

        /**
         * For flex field fx, "name" gets alias "name_fx" and the marked form gets "fx".
         */
        public String getInnerPropAlia(String inner) {
            if (inner.contains(Flag_NONE_DETAIL_ALIA)) {
                return property.getFlexField();
            }
            return inner + "_" + property.getFlexField();
        }
    }
}
