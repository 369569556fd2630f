/*
 * Drives the assist-item entry ("entryentity") of a general-ledger report filter form. In each row
 * the user picks an assist type (fieldname), values or free text, a display type (showtype), a
 * level (asstlevel) and a group standard. Field changes reset the dependent values in that row,
 * and setVisibleAssistEntry then recomputes which columns are enabled and visible. getEntityType,
 * getEntityId and loadOtherEntryFilter re-point the groupstandard base-data property at "<entity
 * id>groupstandard" when the row's entity is in the inherited grpEntity collection. Before each
 * query, the first qualifying selected row is serialized into the custom parameters under
 * CACHE_KEY; the page-cache flag "firstHyperQuery" decides whether a loaded scheme or the linked
 * query's flex filters fill the entry.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.AssistShowType;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.vo.AssistTreeStyleVO;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

@SdkDeprecated
public class AssistLevelFilterPlugin extends AssistTxtFilterPlugin {
    /**
     * Key under which beforeQuery stores the tree-style JSON in the query's custom parameters; the
     * value is an empty string when no row qualifies.
     */
    private final static String CACHE_KEY = "AssistRptTxtFilterPlugin_param";

    private static Log logger = LogFactory.getLog(AssistLevelFilterPlugin.class);

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // 禁用辅助层次控件
        this.getView().setEnable(false, new String[] { "asstlevel" });
    }

    @Override
    public void setTreeReportList(TreeReportListEvent evt) {
        // The inherited tree-list handling runs only for the gl_rpt_assistbalance form; on any
        // other report form the event is left untouched.
        if ("gl_rpt_assistbalance".equals(this.getView().getFormShowParameter().getFormId())){
            super.setTreeReportList(evt);
        }
    }

    @Override
    protected void setVisibleAssistEntry() {
        // For each row, groupstandard is enabled when the base-data value source number is in
        // grpEntity, and asstlevel only when showtype is "3". Each column is then shown if at
        // least one row enabled it, e.g. three rows with only row 1 at showtype "3" make asstlevel
        // visible, while rows 0 and 2 get level 0 and are disabled.
        super.setVisibleAssistEntry();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        //根据辅助项设置套用标准和层级字段的可用与可见
        int size = model.getEntryRowCount("entryentity");
        boolean isMulTree = false;
        boolean isLevel = false;
        for (int i = 0; i < size; i++) {
            DynamicObject fieldNameDyn = (DynamicObject)model.getValue("fieldname", i);
            if (fieldNameDyn == null) {
                // A row with no assist type has nothing to standardize or level, so both of its
                // fields are locked.
                view.setEnable(false, i, new String[] { "groupstandard", "asstlevel" });
                continue;
            }
            //判断当前辅助资料的类型
            boolean isBase = "1".equals(fieldNameDyn.getString("valuetype"));
            if (isBase) {
                // A value type of "1" is expected to carry a valuesource here; the number, not the
                // id, is compared with grpEntity in this method.
                DynamicObject valueSource = fieldNameDyn.getDynamicObject("valuesource");
                String sourceNumber = valueSource.getString("number");
                //只有辅助项的值是集团资料才启用套用标准
                if (grpEntity.contains(sourceNumber)) {
                    isMulTree = true;
                    view.setEnable(true, i, new String[] { "groupstandard" });
                }
            }
            if ("3".equals(model.getValue("showtype", i))) {
                isLevel = true;
                view.setEnable(true, i, new String[] { "asstlevel" });
            }else {
                //清空该行的层级值
                model.setValue("asstlevel", 0, i);
                view.setEnable(false, i, new String[] { "asstlevel" });
            }
        }
        // Visibility is decided once for the whole column after all rows are checked; enabling
        // stays per row.
        view.setVisible(isMulTree, new String[] { "groupstandard"});
        view.setVisible(isLevel, new String[] { "asstlevel"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        IReportView view = this.getView();
        // Only the first change in the change set is read, and its row index is the row that gets
        // reset.
        ChangeData data = e.getChangeSet()[0];
        String propertyName = e.getProperty().getName();
        Object newValue = data.getNewValue();
        int seq = data.getRowIndex();
        switch (propertyName) {
            case "fieldname":
                // 辅助项发生变化，需要重置该行的相关值
                model.setValue("value", null, seq);
                model.setValue("textinput", null, seq);
                if (newValue == null) {
                    model.setValue("groupstandard", null, seq);
                    model.setValue("showtype", "1", seq);
                    model.setValue("asstlevel", 0, seq);
                    // No row index is passed here, so these columns are disabled for every row,
                    // not only for seq.
                    view.setEnable(false, new String[] { "asstlevel","textinput","showtype" });
                }else{
                    model.setValue("groupstandard", null, seq);
                    // Besides returning the entity id, getEntityId may write a default group
                    // standard into this row, so the null set just above can be refilled.
                    String entityId = getEntityId(seq);
                    // Free text is allowed only when the assist type maps to no entity, i.e. it is
                    // neither base data nor assist data.
                    view.setEnable(entityId == null, seq, new String[] { "textinput" });
                    if(isGroupOrTreeEntity(entityId)){
                        view.setEnable(true, seq, new String[] { "showtype" });
                    } else {
                        model.setValue("showtype", "1", seq); // 非结构性资料，不能设置显示类型
                        view.setEnable(false, seq, new String[] { "showtype" });
                    }
                    setVisibleAssistEntry();
                }
                break;
            case "showtype":
                // Only one row may hold showtype "2" or "3"; clearAsstLevel resets every other row
                // to "1".
                if("2".equals(newValue) || "3".equals(newValue)){
                    // 如果选择的是明细或具体层级，则将其它行的显示类型重置为1
                    clearAsstLevel(seq);
                }
                setVisibleAssistEntry();
                break;
            default:
                break;
        }
    }

    /**
     * Despite its name, sets showtype to "1" on every row except indexRow, e.g. with 4 rows and
     * indexRow 2, rows 0, 1 and 3 are reset.
     */
    private void clearAsstLevel(int indexRow) {
        IDataModel model = this.getModel();
        int count = model.getEntryRowCount("entryentity");
        for (int i = 0; i < count; i++){
            if(indexRow != i)
                model.setValue("showtype", "1", i);
        }
    }

    /**
     * Organization entities that count as structured without the tree-property check.
     */
    private final static List<String> specialEntity = new ArrayList<>(2);
    static {
        specialEntity.add("bos_org");
        specialEntity.add("bos_adminorg");
    }
    /**
     * 判断实体是否结构化
     */
    private boolean isGroupOrTreeEntity(String entityId) {
        // A null id (a text-type row) is never structured; otherwise the checks run in order:
        // group entity, special entity, then tree metadata.
        if(entityId == null) return false;
        // 集团资料
        if(grpEntity.contains(entityId)){
            return true;
        }
        // 组织结构性特殊实体，如bos_org、bos_adminorg
        if(specialEntity.contains(entityId)){
            return true;
        }
        return isTreeEntity(entityId);
    }
    /**
     * 判断实体是否树形结构
     */
    private boolean isTreeEntity(String entityId) {
        // An entity counts as a tree only when its metadata declares parent, isleaf and level,
        // each with a non-blank alias.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicProperty parent = mainEntityType.getProperty("parent");
        DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
        DynamicProperty level = mainEntityType.getProperty("level");
        return isExist(parent) && isExist(isleaf) && isExist(level);
    }
    private boolean isExist(DynamicProperty property) {
        // A property without a mapped alias counts as absent.
        return property != null && !StringUtils.isBlank(property.getAlias());
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Builds the entity type the form uses so that the groupstandard field of the current row
        // points at the standard entity for that row's group base data; a clone failure is logged
        // and rethrown as KDBizException.
        super.getEntityType(e);
        MainEntityType type = null;
        try {
            // A type already supplied by an earlier handler is reused; otherwise the original is
            // cloned before it is modified.
            type = e.getNewEntityType() == null ? (MainEntityType)e.getOriginalEntityType().clone()
                    : e.getNewEntityType();
        } catch (CloneNotSupportedException ex) {
            logger.error(ex.getMessage(),ex);
            throw new KDBizException(ex, BosErrorCode.systemError, new Object[0]);
        }
        EntryProp entry = (EntryProp)type.getProperty("entryentity");
        IDataModel model = this.getModel();
        // Only the current row decides the groupstandard target here, and the property is shared
        // by the entry's row type.
        int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject fieldNameDyn = (DynamicObject)model.getValue("fieldname", rowIndex);
        if (fieldNameDyn == null) {
            return;
        }
        // 如果是基础资料的话，需要特殊处理，只有基础资料才能设置套用标准
        String valuetype = fieldNameDyn.getString("valuetype");
        if ("1".equals(valuetype)) {
            DynamicObject valuesource = fieldNameDyn.getDynamicObject("valuesource");
            String entityNumber = valuesource.getString("id");
            if (grpEntity.contains(entityNumber)) {
                // The standard entity id is derived by suffixing: a value source id X gives X +
                // "groupstandard".
                String formId = entityNumber + "groupstandard";
                BasedataProp prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType()
                        .getProperty("groupstandard");
                prop.setBaseEntityId(formId);
                prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
            }
        }
        e.setNewEntityType(type);
    }

    private String getEntityId(int index){
        // Resolves a row's entity id: base data gives the value source id, assist data gives
        // "bos_assistantdata_detail", anything else gives null. For group entities it also
        // re-points groupstandard and writes a default standard into the row.
        MainEntityType type = this.getModel().getDataEntityType();
        EntryProp entry = (EntryProp)type.getProperty("entryentity");
        IDataModel model = this.getModel();
        DynamicObject fieldNameDyn = (DynamicObject)model.getValue("fieldname", index);
        if (fieldNameDyn == null) {
            return null;
        }
        String valuetype = fieldNameDyn.getString("valuetype");
        String entityNumber = null;
        if (AssistValueType.isBaseData(valuetype)) {
            DynamicObject valuesource = fieldNameDyn.getDynamicObject("valuesource");
            entityNumber = valuesource.getString("id");
            if (grpEntity.contains(entityNumber)) {
                String formId = entityNumber + "groupstandard";
                BasedataProp prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType()
                        .getProperty("groupstandard");
                prop.setBaseEntityId(formId);
                prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
                QFilter fispreset = new QFilter("ispreset", "=", '1');
                QFilter fstatus = new QFilter("status", "=", 'C');
                // The default standard is the one flagged ispreset '1' with status 'C'; queryOne
                // returns at most one record.
                DynamicObject defaultSet = QueryServiceHelper.queryOne(formId, "id",
                        new QFilter[] { fispreset, fstatus });
                // With no such standard the row gets id 0, and getAssistTreeStyleInfo later skips
                // group rows whose groupstandard_id is 0.
                long defaultId = defaultSet == null ? 0L : defaultSet.getLong("id");
                model.setValue("groupstandard", defaultId, index);
            }
        } else if (AssistValueType.isAssistData(valuetype)) {
            entityNumber = "bos_assistantdata_detail";
        }
        return entityNumber;
    }

    @Override
    protected String[] getFields() {
        // The row fields that loadOtherEntryFilter copies from a saved scheme; groupstandard is
        // handled separately there because its target entity must be set first.
        return new String[] { "groupstandard", "showtype", "asstlevel", "textinput" };
    }

    @Override
    @SdkDeprecated
    public void beforeQuery(ReportQueryParam queryParam) {
        // A value is always written under CACHE_KEY, so the query side finds either JSON or an
        // empty string.
        super.beforeQuery(queryParam);
        Optional<AssistTreeStyleVO> styleVO = getAssistTreeStyleInfo();
        Map<String, Object> customParam = queryParam.getCustomParam();
        customParam.put(CACHE_KEY, styleVO.isPresent() ? SerializationUtils.toJsonString(styleVO.get()) : "");
    }

    /**
     * Walks the selected rows in selection order and returns the first that qualifies. A row
     * qualifies when its show type is FollowLevel, or SpecificLevel with a non-zero level, and it
     * has an assist type that is base data with a value source or assist data with an assistant
     * type. Group entities also need a non-zero standard. For example, selection [2, 0], where row
     * 2 is SpecificLevel at level 0 and row 0 is FollowLevel non-group base data, yields a VO
     * built from row 0.
     */
    public Optional<AssistTreeStyleVO> getAssistTreeStyleInfo() {
        IDataModel model = this.getModel();
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        for (int idx = 0; idx < selectRows.length; idx++) {
            int i = selectRows[idx];
            // showtype is stored as a numeric string and is converted through its integer value.
            AssistShowType showType = AssistShowType.valueOf(Integer.parseInt((String)model.getValue("showtype", i)));
            int assistLevel = (int)model.getValue("asstlevel",i);
            boolean isShowUp = showType == AssistShowType.FollowLevel ||
                    (showType == AssistShowType.SpecificLevel && assistLevel != 0);
            if (isShowUp) {
                DynamicObject assisType = (DynamicObject)model.getValue("fieldname", i);
                if (assisType != null) {
                    String entityId;
                    String valuetype = assisType.getString("valuetype");
                    if (AssistValueType.isBaseData(valuetype)) {
                        DynamicObject valuesource = assisType.getDynamicObject("valuesource");
                        if (valuesource == null) { continue; }
                        entityId = valuesource.getString("id");
                    }
                    else {
                        if (AssistValueType.isAssistData(valuetype)) {
                            DynamicObject valuesource = assisType.getDynamicObject("assistanttype");
                            if (valuesource == null) { continue; }
                            entityId = "bos_assistantdata_detail";
                        }
                        else {
                            continue;
                        }
                    }
                    AssistTreeStyleVO styleVO = new AssistTreeStyleVO();
                    if (grpEntity.contains(entityId)) {
                        Long value = (Long)model.getValue("groupstandard_id", i);
                        // A group entity without a chosen standard (id 0) cannot be laid out as a
                        // tree, so the row is skipped.
                        if (value == 0L) { continue; }
                        styleVO.setCategory(value);
                    }
                    styleVO.setShowType(showType.getValue());
                    styleVO.setEntityId(entityId);
                    // The assist prop is the assist type's flexfield; the level is copied even for
                    // FollowLevel rows.
                    styleVO.setAssistProp(assisType.getString("flexfield"));
                    styleVO.setSpecificLevel(assistLevel);
                    return Optional.of(styleVO);
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        // Fills the entry from a saved scheme when there is no report query parameter or a linked
        // query has already been applied. Otherwise it rebuilds the entry from the linked query's
        // flex filter items and sets the page-cache flag, so later loads take the scheme branch.
        // Either way every row ends up selected.
        IDataModel model = this.getModel();
        MainEntityType type = model.getDataEntityType();
        EntryProp entryProp = (EntryProp)type.getProperty("entryentity");
        ReportQueryParam queryParam = ((ReportShowParameter)this.getView().getFormShowParameter()).getReportQueryParam();
        String firstHyperQuery = this.getPageCache().get("firstHyperQuery");
        if ((queryParam == null) || (Objects.equals(firstHyperQuery, "true"))) {
            DynamicObjectCollection entryEntity = scheme.getDynamicObjectCollection("entryentity");
            int count = model.getEntryRowCount("entryentity");
            // Rows beyond the scheme's entries are removed, so no stale conditions stay behind.
            model.deleteEntryRows("entryentity", IntStream.range(entryEntity.size(), count).toArray());
            String[] fields = getFields();
            for (int i = 0; i < entryEntity.size(); i++) {
                // Rows are appended one at a time while the scheme is longer than the grid, so
                // index i always exists when it is written.
                if (i >= count) {
                    model.createNewEntryRow("entryentity");
                }
                DynamicObject dyn = entryEntity.get(i);
                for (String field : fields) {
                    if (field.equals("groupstandard")) {
                        // The target entity comes from the row's fieldname as it already stands in
                        // the model.
                        DynamicObject fieldNameDyn = (DynamicObject)model.getValue("fieldname", i);
                        DynamicObject valuesource;
                        if ((fieldNameDyn != null) && ((valuesource = fieldNameDyn.getDynamicObject("valuesource")) != null) &&
                                (grpEntity.contains(valuesource.getString("id")))) {
                            String formId = valuesource.getString("id") + "groupstandard";
                            BasedataProp prop = (BasedataProp)entryProp.getDynamicCollectionItemPropertyType()
                                    .getProperty("groupstandard");
                            prop.setBaseEntityId(formId);
                            prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
                            // The scheme holds the standard by id under "groupstandard_id".
                            Object val = dyn.get(field + "_id");
                            model.setValue("groupstandard", val, i);
                        }else{
                            model.setValue("groupstandard", null, i);
                        }
                    } else {
                        Object val = dyn.get(field);
                        model.setValue(field, val, i);
                    }
                }
            }
        } else {
            // 首次联查时，根据查询参数中的弹性域过滤项重建分录
            FilterInfo filter = queryParam.getFilter();
            List<FilterItemInfo> flexFilterItems = filter.getFlexFilterItems();
            // Non-empty flex property names are collected so that the matching assist types load
            // in a single cached query.
            Set<String> flexFields = new HashSet(flexFilterItems.size());
            for (FilterItemInfo item : flexFilterItems) {
                String flex = item.getPropName();
                if (!StringUtils.isEmpty(flex)) {
                    flexFields.add(flex);
                }
            }
            Map<Object, DynamicObject> asstTypeMap = BusinessDataServiceHelper.loadFromCache("bd_asstacttype",
                    new QFilter[] { new QFilter("flexfield", "in", flexFields) });
            // Keyed by flexfield, so each filter item finds its assist type directly; for
            // duplicate flexfields the last one read wins.
            Map<String, DynamicObject> flexFieldAndAssMap = new HashMap(asstTypeMap.size());
            for (DynamicObject assType : asstTypeMap.values()) {
                flexFieldAndAssMap.put(assType.getString("flexfield"), assType);
            }
            // The entry is emptied completely before the rebuild, so only rows from the filter
            // items remain.
            model.deleteEntryData("entryentity");
            for (FilterItemInfo item : flexFilterItems) {
                Set<?> pkSet;
                String flex = item.getPropName();
                if (StringUtils.isEmpty(flex)) {
                    continue;
                }
                DynamicObject asstType = flexFieldAndAssMap.get(flex);
                if (asstType == null) {
                    continue;
                }
                String entityNumber = null;
                String valueType = asstType.getString("valuetype");
                // Assist data maps to the shared detail entity and base data to its value source;
                // any other type keeps entityNumber null and falls through to text input.
                if (AssistValueType.isAssistData(valueType)) {
                    entityNumber = "bos_assistantdata_detail";
                } else if (AssistValueType.isBaseData(valueType)) {
                    DynamicObject valueSource = asstType.getDynamicObject("valuesource");
                    if (valueSource == null) {
                        continue;
                    }
                    entityNumber = valueSource.getString("id");
                }
                int rowIndex = model.createNewEntryRow("entryentity");
                model.setValue("fieldname", asstType.getPkValue(), rowIndex);
                if (entityNumber != null) {
                    // The multi-select value field and its inner fbasedataid property are pointed
                    // at the row's entity so the filter's primary keys resolve against it.
                    MulBasedataProp prop = (MulBasedataProp)entryProp.getDynamicCollectionItemPropertyType()
                            .getProperty("value");
                    prop.setBaseEntityId(entityNumber);
                    BasedataProp baseProp = (BasedataProp)prop.getItemType().getProperties().get("fbasedataid");
                    baseProp.setBaseEntityId(entityNumber);
                    baseProp.setComplexType(EntityMetadataCache.getDataEntityType(entityNumber));

                    // Only Set values are treated as key lists; any other value leaves the row's
                    // value empty.
                    if ((item.getValue() instanceof Set)) {
                        pkSet = (Set)item.getValue();
                        model.setValue("value", pkSet.toArray(new Object[0]), rowIndex);
                    }
                }else{
                    // Rows without an entity carry the filter value as plain text.
                    model.setValue("textinput", item.getValue(), rowIndex);
                }
            }
            // Marks the linked query as applied, so the next load copies from the scheme instead.
            this.getPageCache().put("firstHyperQuery", "true");
        }
        // 默认全选
        int count = model.getEntryRowCount("entryentity");
        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        int[] rows = IntStream.range(0, count).toArray();
        entryGrid.selectRows(rows, 0);
    }

}
