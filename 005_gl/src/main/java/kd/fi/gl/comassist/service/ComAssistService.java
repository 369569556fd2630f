/*
 * Static helpers that point a common-assist (accounting dimension) field at its value-source
 * entity and build the QFilters that limit which rows of that entity can be picked.
 * modifyCommonAssistProp rewrites a property's caption and target entity and stores a filter from
 * generateQFilter under the f7filter custom property; F7Listener later reads that property back
 * and adds the filter to an F7 selection. generateQFilterWithDataPerm and generateBackQueryQFilter
 * combine the user's data-permission rule with assistant-data, base-data and leaf conditions.
 * getDataPermFilter and getDataPermIds keep their results in ThreadCache, keyed by value source
 * and organization list, so repeated calls in one thread reuse one permission lookup or query.
 */
package kd.fi.gl.comassist.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ControlContext;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.AssistantDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.model.schema.basedata.AssistantDataDetailSchema;
import kd.fi.bd.util.OrgFilterUtils;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.enums.ControlVisible;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.PermissonType;

/**
 * desc: 此类作为通用服务, 各表的动态字段改变, 有可能需要调用此类来实现。
 * 此类成员方法,应能被不同实体定义方案复用,例如 基础资料、动态字段方案定义
 *
 */
public class ComAssistService {

    /**
     * The info calls in generateQFilterWithDataPerm use this logger to record the filter list
     * after each step; modifyListField logs clone errors through a separate LogFactory logger.
     */
    private static Log logFactory = ExtLogFactory.getLog(ComAssistService.class);

    /**
     * 某些情景，需要根据是否叶子节点来filter数据
     */
    private static final String ISLEAF = "isleaf";


    /**
     * @param commonAssist  通用核算
     * @param entityType     本表Type
     * @param view           物件主View
     * @param controlContext 控件Context
     * @return 转成 筛选控件
     *
     * 核算维度筛选控件设置默认值：当前用户对应的组织数据权限
     */
    public static CommonFilterColumn mapToCommonFilterColumn(CommonAssist commonAssist, MainEntityType entityType, ListView view, ControlContext controlContext) {
        CommonBaseDataFilterColumn filterColumn = new CommonBaseDataFilterColumn();
        filterColumn.setCaption(commonAssist.getLocaleName());
        filterColumn.setEntityType(entityType);
        // The filter targets the name of the assist field, e.g. key comassist1 gives
        // comassist1.name; no row filter is set here, only the listener below supplies one.
        filterColumn.setFieldName(commonAssist.key + ".name");
        filterColumn.setView(view);
        filterColumn.setContext(controlContext);
        filterColumn.setMulti(true);

        // 过滤条件，默认设置为页面缓存中的使用组织对应的数据权限
        filterColumn.addSetFilterListeners(evt -> {
            // Runs when the column asks for its filter: the organizations come from the page cache
            // entry alluseorg, read as a JSON array of longs, so that entry must be filled before
            // the filter is used.
            IFormView listView = ((CommonBaseDataFilterColumn) evt.getSource()).getView();
            List<Long> allUseOrg = JSON.parseArray(listView.getPageCache().get("alluseorg"), Long.class);
            generateQFilterWithDataPerm(commonAssist, allUseOrg).forEach(evt::addCustomQFilter);
        });
        // Called last, after the caption, entity, field, view, context and listener are all set.
        filterColumn.initProperties();
        return filterColumn;
    }

    // 归集方法，获取相关数据的权限和过滤条件
    public static List<QFilter> generateQFilterWithDataPerm(CommonAssist commonAssist, List<Long> permOrgs) {
        logFactory.info("commonAssist: " + commonAssist.valueSource + "; permOrgs: " + permOrgs);
        // Filters are added in a fixed order: permission rule, assistant group and assistant data
        // conditions, base-data filter, then a leaf or organization condition.
        List<QFilter> res = new LinkedList<>();
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(commonAssist.valueSource);
        // When there is no permission rule the build still goes on, unlike
        // generateBackQueryQFilter, which stops and returns an empty list.
        getDataPermFilter(commonAssist, permOrgs).ifPresent(res::add);

        logFactory.info("generateQFilterWithDataPerm getDataPermFilter: " + res + "; commonAssist: " + commonAssist.valueSource + "; permOrgs: " + permOrgs);

        // For assistant sources, rows are limited to the assist's assistType group and to the
        // assistant data visible to permOrgs.
        if (commonAssist.isAssistantSource()) {
            res.add(AssistantDataDetailSchema.INSTANCE.group.toFilter(commonAssist.assistType));
            res.add(AssistantDataServiceHelper.getAssistantDataFilter(commonAssist.assistType, permOrgs));
        }

        res.add(BaseDataServiceHelper.getBaseDataFilter(commonAssist.valueSource, permOrgs, true));

        logFactory.info("generateQFilterWithDataPerm getBaseDataFilter: " + res + "; commonAssist: " + commonAssist.valueSource + "; permOrgs: " + permOrgs);

        // The leaf step runs only when the entity declares isleaf with a non-empty alias.
        if (isExistDataBaseField(mainType, ISLEAF)) {
            //*情景特殊
            switch (commonAssist.valueSource) {
                //组织有自己的过场器
                case "bos_org":
                // Organization entities get the OrgFilterUtils filter instead of isleaf, e.g.
                // bos_adminorg adds an org filter and no isleaf condition.
                case "bos_adminorg":
                    //虽然没有权限过滤，但默认也设置过滤条件
                    res.add(OrgFilterUtils.getOrgFilterByEntityId(commonAssist.valueSource, Boolean.TRUE));

                    logFactory.info("generateQFilterWithDataPerm getOrgFilterByEntityId: " + res + "; commonAssist: " + commonAssist.valueSource + "; permOrgs: " + permOrgs);

                    break;
                default:
                    // Other entities keep only leaf rows; the value is compared as the string 1.
                    res.add(new QFilter(ISLEAF, "=", "1"));    // 增加isleaf = 1 的条件
                    break;
            }
        }

        logFactory.info("generateQFilterWithDataPerm switch process: " + res + "; commonAssist: " + commonAssist.valueSource + "; permOrgs: " + permOrgs);

        return res;
    }

    private static boolean isExistDataBaseField(MainEntityType mainType, String fieldName) {
        // A field declared with an empty alias counts as absent here.
        return mainType.getAllFields().containsKey(fieldName) && StringUtils.isNotEmpty(mainType.getAllFields().get(fieldName).getAlias());
    }

    /**
     * @param commonAssist 核算项类型
     * @param permOrgs     权限组织, 多个组织时按上级组织取权限
     * @return 数据权限Filter
     */
    @SuppressWarnings("unchecked")
    public static Optional<QFilter> getDataPermFilter(CommonAssist commonAssist, List<Long> permOrgs) {
        // The key uses permOrgs.toString(), so [1, 2] and [2, 1] are cached apart; the Optional
        // itself is cached, so an empty result is also reused for the rest of the thread.
        return (Optional<QFilter>) ThreadCache.get("CommonAssistTable#permFilters#" + commonAssist.valueSource + ":" + permOrgs.toString(), () -> {
            // 合并过滤条件
            List<Long> orgs = permOrgs.size() <= 1 ? permOrgs : Collections.singletonList(CommonAssistUtil.getPermParentOrg(permOrgs));

            PermissionService service = ServiceFactory.getService(PermissionService.class);
            // Asks for the current user's view-permission rule on the value-source entity within
            // that entity's app; a null answer becomes Optional.empty, which callers read as no
            // permission filter.
            QFilter permFilter = service.getDataRuleWithoutDim(ContextUtil.getUserId(),
                    EntityMetadataCache.getDataEntityType(commonAssist.valueSource).getAppId(),
                    commonAssist.valueSource,
                    PermissonType.VIEW.getPermId(), // 这里应该是物件视图权限
                    orgs);
            return Optional.ofNullable(permFilter);
        });
    }


    @SuppressWarnings("unchecked")
    public static Optional<List<Long>> getDataPermIds(CommonAssist commonAssist, List<Long> permOrgs, String pkField) {
        // Cached under its own permids prefix with the same key shape; the query runs only when
        // getDataPermFilter returns a rule, otherwise the cached result is empty.
        Optional<Tuple<List<Long>, List<Long>>> idAndMids = (Optional<Tuple<List<Long>, List<Long>>>) ThreadCache.get("CommonAssistTable#permids#" + commonAssist.valueSource + ":" + permOrgs.toString(), () -> {
            boolean hasMidProp = CommonAssistUtil.hasMasteridProp(commonAssist.valueSource);
            return getDataPermFilter(commonAssist, permOrgs).map(f -> {
                // Both lists start with 0L, so they are never empty: a rule matching no rows
                // yields ids [0].
                List<Long> ids = Lists.newArrayList(0L);
                List<Long> mids = Lists.newArrayList(0L);
                DataSet rowDS = QueryServiceHelper.queryDataSet("ComAssistTableService#getComAssistFilters",
                        commonAssist.valueSource,
                        hasMidProp ? "id, masterid" : "id",
                        f.toArray(), null, -1);
                // Columns are read by position: 0 is id, 1 is masterid when that column was
                // selected.
                rowDS.forEachRemaining(row -> {
                    ids.add(row.getLong(0));
                    if (hasMidProp) {
                        mids.add(row.getLong(1));
                    }
                });
                return hasMidProp ? new Tuple<>(ids, mids) : new Tuple<>(ids, null);
            });
        });
        // pkField id always gets ids; any other pkField gets master ids when the entity has
        // masterid, else ids, e.g. pkField masterid on an entity without masterid returns ids.
        return idAndMids.map(t -> (!pkField.equals("id") && t.item2 != null) ? t.item2 : t.item1);
    }


    /**
     * @param commonAssist 核算项类型
     * @param permOrgs     需要反查的数据权限
     * @return 反查用的过滤条件, 无数据权限时为空
     */
    public static List<QFilter> generateBackQueryQFilter(CommonAssist commonAssist, List<Long> permOrgs) {
        List<QFilter> res = new LinkedList<>();
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(commonAssist.valueSource);
        // The same filter chain as generateQFilterWithDataPerm, except that it is built only when
        // a permission rule exists.
        getDataPermFilter(commonAssist, permOrgs).ifPresent(res::add);

        // 此时描述没有权限, 返回空。
        if (res.isEmpty()) {
            // An empty list, not null, is how callers learn that no permission rule applies.
            return res;
        }
        if (commonAssist.isAssistantSource()) {
            res.add(AssistantDataDetailSchema.INSTANCE.group.toFilter(commonAssist.assistType));
            res.add(AssistantDataServiceHelper.getAssistantDataFilter(commonAssist.assistType, permOrgs));
        }
        res.add(BaseDataServiceHelper.getBaseDataFilter(commonAssist.valueSource, permOrgs, true));

        if (isExistDataBaseField(mainType, ISLEAF)) {
            //*情景特殊
            switch (commonAssist.valueSource) {
                //组织有自己的过场器
                case "bos_org":
                case "bos_adminorg":
                    // Organization entities take the org filter; other entities with a stored
                    // isleaf take isleaf = 1, as in generateQFilterWithDataPerm.
                    res.add(OrgFilterUtils.getOrgFilterByEntityId(commonAssist.valueSource, Boolean.TRUE));
                    break;
                default:
                    res.add(new QFilter(ISLEAF, "=", "1"));    // 增加isleaf = 1 的条件
                    break;
            }
        }
        return res;
    }

    /**
     * 变更字典类型转型
     * 动态对象字典         类型转型成baseData
     * 动态对象基础资料     属性名称进行替换
     *
     * @param commonAssist 关联核算维度信息
     * @param field        对应转换的实体
     */
    public static void modifyListField(CommonAssist commonAssist, ListField field) {
        //要做的事情有三件
        //静态字段维度更新成动态
        field.setEntityName(commonAssist.valueSource);
        //显示可见
        field.setVisible(true);
        try {
            // Changes go onto a clone that is then set back on the field; if cloning fails, the
            // field keeps its old property while entity name and visibility are already changed.
            DynamicProperty newSrcProp = (DynamicProperty) field.getSrcFieldProp().clone();
            modifyCommonAssistProp(commonAssist, newSrcProp);
            field.setSrcFieldProp(newSrcProp);
        } catch (CloneNotSupportedException e) {
            // The failure is only logged, so callers continue with the unchanged property.
            LogFactory.getLog(ComAssistService.class).error("clone failed.", e);
        }
    }

    public static void modifyCommonAssistField(CommonAssist commonAssist, BasedataEdit comAssistEdit) {
        comAssistEdit.setCaption(commonAssist.getLocaleName());
    }


    public static void modifyListColumn(CommonAssist commonAssist, IListColumn column) {
        // 设置多语言
        column.setCaption(commonAssist.getLocaleName());
        // Column visibility takes the show value of ControlVisible rather than a boolean.
        column.setVisible(ControlVisible.show.value);
    }

    public static void modifyCommonAssistProp(CommonAssist commonAssist, IDataEntityProperty property) {
        // Single base-data properties are retitled and retargeted to the value-source entity type
        // and id.
        if (property instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) property;
            //把字段改成多语言
            basedataProp.setDisplayName(commonAssist.getLocaleName());
            //把entity类型改变成目标类型
            basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(commonAssist.valueSource));
            basedataProp.setBaseEntityId(commonAssist.valueSource);

            // 多选基础资料的子属性不设置f7filter, 由外层属性设置
            if (!"fbasedataid".equals(basedataProp.getName())) {
                // The fbasedataid item inside a multi-select property gets no f7filter of its own;
                // the outer MulBasedataProp stores it instead.
                basedataProp.setCustomProperty(F7_FILTER, generateQFilter(commonAssist, basedataProp.getComplexType()));
            }
        } else if (property instanceof MulBasedataProp) {
            MulBasedataProp mulBasedataProp = (MulBasedataProp) property;
            //把字段改成多语言
            mulBasedataProp.setDisplayName(commonAssist.getLocaleName());
            mulBasedataProp.setBaseEntityId(commonAssist.valueSource);

            // The recursive call updates the item's complex type first, so the next line builds
            // the filter from the new entity type.
            BasedataProp comAssistProp = (BasedataProp) mulBasedataProp.getItemType().getProperties().get("fbasedataid");
            modifyCommonAssistProp(commonAssist, comAssistProp);
            mulBasedataProp.setCustomProperty(F7_FILTER, generateQFilter(commonAssist, comAssistProp.getComplexType()));
        }
    }

    public static final String F7_FILTER = "f7filter";

    public static QFilter generateQFilter(CommonAssist commonAssist, IDataEntityType complexType) {
        // Passing 0L means no organization, so the assistant data filter is skipped and only the
        // group condition applies to assistant sources.
        return generateQFilter(commonAssist, complexType, 0L);
    }

    public static QFilter generateQFilter(CommonAssist commonAssist, IDataEntityType complexType, Long orgId) {
        QFilterBuilder qFilterBuilder = new QFilterBuilder();
        if (commonAssist.isAssistantSource()) {
            qFilterBuilder.add(AssistantDataDetailSchema.INSTANCE.group.toFilter(commonAssist.assistType));
            // Both null and 0 skip the organization-scoped assistant data filter.
            if (orgId != null && orgId != 0L) {
                qFilterBuilder.add(AssistantDataServiceHelper.getAssistantDataFilter(commonAssist.assistType, orgId));
            }
        }
        //*情景特殊
        switch (commonAssist.valueSource) {
            //组织有自己的过场器
            case "bos_org":
            case "bos_adminorg":
                qFilterBuilder.add(OrgFilterUtils.getOrgFilterByEntityId(commonAssist.valueSource, true));
                break;
            default:
                // In this branch complexType must be a BasedataEntityType; isleaf is found through
                // findProperty, with no alias check, and compared with true.
                if (((BasedataEntityType) complexType).findProperty(ISLEAF) != null) {
                    qFilterBuilder.addEqual(ISLEAF, Boolean.valueOf(true));
                }
                break;
        }
        QFilter qFilter = qFilterBuilder.buildSingleFilter();
        // When the builder yields null, 1=1 is returned so callers always get a filter object.
        return qFilter == null ? QFilter.of("1=1") : qFilter;
    }

    /**
     * One shared listener for all assist controls; it reads the f7filter stored by
     * modifyCommonAssistProp and adds nothing when the property has none.
     */
    public static final BeforeF7SelectListener F7Listener = evt -> {
        BasedataEdit control = (BasedataEdit) evt.getSource();
        DynamicProperty property = (DynamicProperty) control.getProperty();
        QFilter qFilter;
        if ((qFilter = (QFilter) property.getCustomProperty(F7_FILTER)) != null) {
            evt.addCustomQFilter(qFilter);
        }
    };

}
