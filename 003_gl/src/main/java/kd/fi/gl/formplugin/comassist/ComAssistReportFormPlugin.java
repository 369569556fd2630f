/*
 * Adds common assist fields to a report's filter form according to the selected account table. On
 * getEntityType it clones the original entity type once and writes the clone into the data model
 * by reflection. It then hands the event a version modified for the table found in the page cache
 * or in the form's custom parameter. Account table changes are handled in two places. A basedata
 * edit listener caches the chosen id and rebuilds the fields. propertyChanged clears every
 * comassistN value and resets the fields when the table is emptied. Saved schemes restore the
 * assist values and the showcomassist flag, and column creation hides comassist columns when that
 * flag is off.
 */
package kd.fi.gl.formplugin.comassist;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.exception.GLErrorCode;

public class ComAssistReportFormPlugin extends AbstractReportFormPlugin {
    /**
     *PageCache中缓存账簿ID的key
     */
    private static final String ACCOUNT_TABLE_CACHE_KEY = "cache_accounttableid";
    /**
     * Created on the first getEntityType call and reused on later ones; table changes are applied
     * starting from this instance rather than from the original type.
     */
    private MainEntityType newType;

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);

        //克隆获取entityType对象
        if (this.newType == null) {
            try {
                // A new type already set on the event is taken as is; otherwise the original is
                // cloned so that changes do not touch the original instance.
                this.newType = e.getNewEntityType() == null ? (MainEntityType)e.getOriginalEntityType().clone() : e.getNewEntityType();
                //向ViewModel设置新EntityType
                Field mainEntityType = AbstractFormDataModel.class.getDeclaredField("mainEntityType");
                mainEntityType.setAccessible(true);
                mainEntityType.set(this.getModel(), this.newType);
            } catch (CloneNotSupportedException cloneNotSupportedException) {
                throw new KDException(cloneNotSupportedException, BosErrorCode.systemError);
            } catch (NoSuchFieldException | IllegalAccessException noSuchFieldException) {
                throw new KDException(GLErrorCode.SYS_ERR, noSuchFieldException);
            }

            //设置克隆后EntityType里存值的集合清空，重新获取合并子实体字段属性
            this.newType.clearRefEntityTypeVer();
            this.newType.clearSubEntityTypecache();
        }

        //根据账簿获取通用辅助核算表
        Optional<ComAssistTable> comAssistTableOptional = getCommonAssistTable();
        if (comAssistTableOptional.isPresent()) {
            //在已设置账簿情况下，将新构建的MainEntityType设置为新的EntityType
            MainEntityType newEntityType = (MainEntityType)ComAssistTableService
                    .simpleModifyEntityType(comAssistTableOptional.get(), this.newType);
            //增加条件_对于高级过滤里的通用辅助核算管理里基础资料类型的字段，设置核算组织过滤（支持多核算组织）
            setUseOrgProp(newEntityType, comAssistTableOptional.get());
            e.setNewEntityType(newEntityType);
        } else {
            //在未设置账簿情况下，使用未加入通用辅助核算字段的EntityType
            e.setNewEntityType(this.newType);
        }
    }


    /**
     * Runs only when the type has a "useorg" field. Fields are matched to each common assist key
     * by prefix, so a key such as comassist1 also matches comassist10. Single basedata properties
     * get "useorg" as org property. Multi basedata properties get it both on themselves and on the
     * fbasedataid property of their item type.
     */
    public void setUseOrgProp(MainEntityType newEntityType, ComAssistTable comAssistTable) {
        Map<String, IDataEntityProperty> allFields = newEntityType.getAllFields();
        if (allFields.containsKey("useorg")) {
            comAssistTable.getCommonAssists().forEach(commonAssist -> {
                allFields.keySet().stream().filter(k -> k.startsWith(commonAssist.key)) //通用辅助核算字段
                        .forEach(comAssistKey ->
                                Optional.ofNullable(newEntityType.findProperty(comAssistKey))
                                        .ifPresent(prop -> {
                                            if (prop instanceof BasedataProp) {
                                                ((BasedataProp)prop).setOrgProp("useorg");
                                            } else if (prop instanceof MulBasedataProp) {
                                                ((MulBasedataProp)prop).setOrgProp("useorg");
                                                ((BasedataProp)((MulBasedataProp)prop).getItemType().getProperties().get("fbasedataid")).setOrgProp("useorg");
                                            }
                                        }));
            });
        }
    }

    /**
     * 获取通用辅助核算表，优先从PageCache拿，其次从页面参数拿（首次进入表单）
     * @return 若账簿已设置，返回通用辅助核算表实体，否则为空
     */
    private Optional<ComAssistTable> getCommonAssistTable() {
        // The page cache value wins; the "accounttable" custom parameter is read only when nothing
        // is cached, as on first open, and an id that is not numeric makes Long.parseLong throw.
        String accttableId = getPageCache().get(ACCOUNT_TABLE_CACHE_KEY) == null ?
                (String)getView().getFormShowParameter().getCustomParam("accounttable") : getPageCache().get(ACCOUNT_TABLE_CACHE_KEY);
        return Optional.ofNullable(accttableId)
                .map(Long::parseLong)
                .map(ComAssistTable::get);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //首次进入时按当前账簿处理通用辅助核算字段
        this.propertyAccounttableChange(this.getModel().getValue("accounttable"));
        //添加账簿变化监听器
        this.addAccountTableChangeListener();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //首次设置账簿变化事件监听
        this.addAccountTableChangeListener();
        //设置通用辅助核算F7基础资料控件的过滤监听
        getCommonAssistTable().ifPresent(
                comAssistTable -> this.registerF7Listener(comAssistTable, this.getView()));
    }

    /**
     * 设置F7基础资料控件的过滤监听
     * @param comAssistTable 通用辅助核算表
     * @param view 表单的IFormView
     */
    public void registerF7Listener(ComAssistTable comAssistTable, IFormView view) {
        // Each control found by a common assist key is cast to BasedataEdit, so every key must
        // name such a control for the cast to succeed.
        comAssistTable.getCommonAssists().stream()
                .map(commonAssist -> view.getControl(commonAssist.key))
                .map(BasedataEdit.class::cast)
                .forEach(comAssistEdit -> comAssistEdit.addBeforeF7SelectListener(ComAssistService.F7Listener));
    }

    /**
     * 账簿变化时，重新加载字段集合
     */
    private void addAccountTableChangeListener() {
        ((BasedataEdit)this.getView().getControl("accounttable")).addBasedataEditListener((evt) -> {
            // The selected row's primary key is cached first, so the getCommonAssistTable call
            // below reads the new table instead of the custom parameter.
            this.getView().getPageCache().put(ACCOUNT_TABLE_CACHE_KEY, ((DynamicObject)evt.getDataEntity()).getPkValue().toString());
            getCommonAssistTable().ifPresent(comAssistTable -> {
                this.modifyCommonAssistFields(comAssistTable, this.getView());

                //不存在通用辅助核算时取消勾选，并设置可见性
                if (Objects.nonNull(this.getModel().getProperty("showcomassist"))) {
                    if (!comAssistTable.existCommonAssists()) {
                        this.getModel().setValue("showcomassist", false);
                    }

                    this.setShowComAssistVisible(comAssistTable);
                }
            });
        });
    }

    protected void setShowComAssistVisible(ComAssistTable comAssistTable) {
        //只有通用辅助核算管理存在才可见
        this.getView().setVisible(comAssistTable.existCommonAssists(), "showcomassist");
    }

    /**
     * 子类可重写
     * 账簿变化时修改字段集合
     * @param comAssistTable 通用辅助核算表
     * @param view 表单的IFormView
     */
    protected void modifyCommonAssistFields(ComAssistTable comAssistTable, IFormView view) {
        ComAssistTableService.modifyCommonAssistFields(comAssistTable, view);
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        super.afterSetModelValue(scheme);
        //获取通用辅助核算表实体
        long acctTableID = scheme.getLong("accounttable.id");
        // The table is chosen by the account table id stored in the scheme, and each assist key
        // that has stored rows is set on the model.
        ComAssistTable comAssistTable = ComAssistTable.get(acctTableID);
        // The modified type is built from the model's current type only to test which assist
        // properties exist; it is not set on the model here.
        MainEntityType mainEntityType = (MainEntityType)ComAssistTableService
                .simpleModifyEntityType(comAssistTable, this.getModel().getDataEntityType());

        comAssistTable.getCommonAssists().forEach(commonAssist -> {
            DynamicObjectCollection comAssistDyos = scheme.getDynamicObjectCollection(commonAssist.key);
            if(CollectionUtils.isNotEmpty(comAssistDyos)){
                // Each row's fbasedataid holds the referenced basedata, so rows pointing to ids 7
                // and 9 produce the value [7, 9].
                Object[] comAssistIDs = comAssistDyos.stream().map(dyo -> ((DynamicObject)dyo.get("fbasedataid")).getPkValue()).toArray();

                //存在该字段才setValue
                if (mainEntityType.getProperty(commonAssist.key) != null) {
                    this.getModel().setValue(commonAssist.key, comAssistIDs);
                }
            }
        });

        //若有通用辅助核算字段，按方案设置是否勾选通用辅助核算
        if (!comAssistTable.getCommonAssists().isEmpty()
                && Objects.nonNull(this.getModel().getProperty("showcomassist"))) {
            this.getModel().setValue("showcomassist", scheme.get("showcomassist"));
        }
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        //存在通用辅助核算勾选项且未勾选时，隐藏报表中通用辅助核算的字段
        if(Objects.nonNull(this.getModel().getProperty("showcomassist"))) {
            // The flag is read from the query parameter's filter, not from the model; when it is
            // false, every ReportColumn whose field key starts with "comassist" is hidden.
            boolean showComAssist = this.getQueryParam().getFilter().getBoolean("showcomassist");
            if (!showComAssist) {
                event.getColumns().stream()
                        .filter(c -> c instanceof ReportColumn && ((ReportColumn)c).getFieldKey().startsWith("comassist"))
                        .forEach(c -> ((ReportColumn)c).setHide(true));
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is examined.
        ChangeData data = e.getChangeSet()[0];
        Object newValue = data.getNewValue();
        Object oldValue = data.getOldValue();
        //数据没有改变,直接返回
        if (newValue == oldValue) {
            return;
        }
        switch (propertyName) {
            case "orgs":
                //核算组织
                this.propertyOrgsChange();
                break;
            case "accounttable":
                this.propertyAccounttableChange(newValue);
                break;
        }
    }

    /**
     * 页面上的核算组织发生改变
     */
    private void propertyOrgsChange() {
        // Any organization change clears every comassistN value while leaving the fields in place.
        List<String> comassistList = getComassistFieldByPageCache();
        clearComAssist(comassistList);
    }

    /**
     * 账簿发生改变时处理：
     * 先清理所有已有的通用辅助核算值
     * 新账簿为空时，重置通用辅助核算字段并清空cache_accounttableid
     */
    private void propertyAccounttableChange(Object newValue) {
        List<String> comassistList = getComassistFieldByPageCache();
        clearComAssist(comassistList);

        // With a non-null table nothing more happens here; caching the id and rebuilding fields is
        // done by the listener added in addAccountTableChangeListener.
        if (newValue == null) {
            //模型上置空
            ComAssistTableService.modifyCommonAssistFields(null, this.getView());
            //PageCache上置空
            this.getView().getPageCache().put(ACCOUNT_TABLE_CACHE_KEY, null);
            return;
        }
    }

    private List<String> getComassistFieldByPageCache() {
        List<String> comassistList = new ArrayList<>(8);
        String comassistStr = getPageCache().get("comassist");
        // Keys are found once by probing comassist1, comassist2 and so on until a control is
        // missing, e.g. controls 1 to 3 give [comassist1, comassist2, comassist3]; an empty result
        // is not cached, so probing repeats on the next call.
        if (StringUtils.isBlank(comassistStr)) {
            for (int index = 1; getControl("comassist" + index) != null; index++) {
                comassistList.add("comassist" + index);
            }
            if (!comassistList.isEmpty()) {
                getPageCache().put("comassist",
                        SerializationUtils.toJsonString(comassistList));
            }
        } else {
            // Later calls reuse the JSON list cached on the first probe.
            comassistList = SerializationUtils.fromJsonString(
                    comassistStr, List.class);
        }
        return comassistList;
    }

    /**
     * 清空所有通用辅助核算的值
     */
    private void clearComAssist(List<String> comassistList) {
        for (String comassistField : comassistList) {
            this.getModel().setValue(comassistField, null);
        }
    }
}
