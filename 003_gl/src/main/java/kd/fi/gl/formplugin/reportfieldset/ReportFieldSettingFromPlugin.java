/*
 * Runs a dialog that edits the display and filter field settings of the report named by the
 * caller's "form_id" parameter. After data binding, it loads the saved configurations and rebuilds
 * two grids, one of display fields and one of filter fields, whose combo lists come from
 * gl_voucher metadata. Choosing a field in either grid's combo writes a default expression into
 * that row's text column and marks the row as not system-defined. The toolbar items add rows or
 * remove the current row, but rows whose system flag is "1" are kept.
 */
package kd.fi.gl.formplugin.reportfieldset;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.gl.util.ReportFieldSettingUtil;
import kd.fi.gl.vo.ReportFieldSettingVo;

public class ReportFieldSettingFromPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";

    private static final String DISPLAY_ENTRY_ENTITY = "displayentryentity";

    private static final String FILTER_ENTRY_ENTITY = "filterentryentity";

    private static final String TYPE_DISPLAY = "1"; //类型 1.显示
    private static final String TYPE_FILTER = "2"; //类型 2.过滤

    /**
     * Field keys left out of the display combo: getComboItems treats this array as an exclusion
     * set.
     */
    private static final String[] DISPLAY_FIELD = new String[]{"bookeddate", "period", "currency", "localrate", "measureunit",
                                                                "entrydc", "bizdate", "vouchertype", "billno", "edescription",
                                                                "debitori", "creditori", "debitlocal", "creditlocal", "quantity",
                                                                "assgrp", "account", "org", "price", "sourcebill",
                                                                "booktype", "book", "maincfassgrp", "descassgrp", "descflexes", "ebizdate"};

    /**
     * Field keys left out of the filter combo, handled the same way as DISPLAY_FIELD.
     */
    private static final String[] FILTER_FIELD = new String[]{"account", "period",  "booktype", "org", "maincfassgrp", "descassgrp", "descflexes", "ebizdate"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(BTN_OK);
        // itemClick handles these two toolbars: "addnewbtn"/"removebtn" act on the display grid
        // and "addnewbtn1"/"removebtn1" act on the filter grid.
        this.addItemClickListeners("advcontoolbarap","advcontoolbarap1");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The report id comes from the show parameters. When it is empty, the tips label, the
        // combos and both grids are left untouched.
        String formId = (String) this.getView().getFormShowParameter().getCustomParam("form_id");
        //来源单据form_id为空则不需要处理
        if (StringUtils.isEmpty(formId)) {
            return;
        }

        Label tips = this.getControl("tips");
        tips.setText(ResManager.loadKDString("温馨提示：设置过滤字段保存后请退出菜单重新打开。","ReportFieldSettingFromPlugin_0",
                "fi-gl-formplugin",new Object[0]));

        ComboEdit dispalyComboEdit = this.getControl("displaycombofield");
        ComboEdit filterComboEdit = this.getControl("filtercombofield");
        // Each combo gets the gl_voucher fields minus its own exclusion array.
        dispalyComboEdit.setComboItems(getComboItems(DISPLAY_FIELD));
        filterComboEdit.setComboItems(getComboItems(FILTER_FIELD));

        this.getModel().setValue("formid", formId);
        List<ReportFieldSettingVo> list = ReportFieldSettingUtil.getConfigs(formId);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        TableValueSetter displaysetter = new TableValueSetter();
        TableValueSetter filtersetter = new TableValueSetter();

        // Each saved setting goes to the grid named by its type. Settings of any other type are
        // dropped. The three addField calls for one setting describe one new row.
        for (int i = 0; i < list.size(); i++) {
            ReportFieldSettingVo vo = list.get(i);
                if (TYPE_DISPLAY.equals(vo.getType())) {
                    displaysetter.addField("displaycombofield", new Object[]{vo.getField()});
                    displaysetter.addField("displaytextfield", new Object[]{vo.getFieldMark()});
                    displaysetter.addField("displayissys", new Object[]{vo.getIsSys()});
                }else if (TYPE_FILTER.equals(vo.getType())){
                    filtersetter.addField("filtercombofield", new Object[]{vo.getField()});
                    filtersetter.addField("filtertextfield", new Object[]{vo.getFieldMark()});
                    filtersetter.addField("filterissys", new Object[]{vo.getIsSys()});
                }
        }

        // The rows are created inside beginInit/endInit so their combo values do not fire
        // propertyChanged. Otherwise the saved text values would be overwritten with defaults and
        // the system flag reset to "0".
        model.beginInit();
        // Existing rows are cleared first, so binding again does not duplicate the saved settings.
        model.deleteEntryData(DISPLAY_ENTRY_ENTITY);
        model.batchCreateNewEntryRow(DISPLAY_ENTRY_ENTITY, displaysetter);
        model.deleteEntryData(FILTER_ENTRY_ENTITY);
        model.batchCreateNewEntryRow(FILTER_ENTRY_ENTITY, filtersetter);
        model.endInit();
        // The grids are refreshed explicitly because their rows were created in init mode.
        this.getView().updateView(DISPLAY_ENTRY_ENTITY);
        this.getView().updateView(FILTER_ENTRY_ENTITY);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is used.
        final ChangeData data = e.getChangeSet()[0];
        final String propertyName = e.getProperty().getName();
        final Object newValue = data.getNewValue();
        final MainEntityType voucherEntity = EntityMetadataCache.getDataEntityType("gl_voucher");

        // A cleared combo (null) leaves the text and flag columns as they were.
        if (newValue == null) {
            return;
        }

        // A one-element array lets the lambdas below replace the result. It defaults to the raw
        // field key.
        final String[] setValue = new String[]{newValue.toString()};

        switch (propertyName) {
            case "displaycombofield":
                // For a chosen key "f": a base-data field on "entries" gives "entries.f.name", any
                // other "entries" field gives "entries.f", a base-data field on the gl_voucher
                // header gives "f.name", and any other header field stays "f". If two fields share
                // the key, the later match wins.
                voucherEntity.getAllEntities().entrySet().forEach(entityEntry -> {
                    if ("entries".equals(entityEntry.getKey())) {
                        entityEntry.getValue().getFields().entrySet().forEach(fieldEntry -> {
                            if (fieldEntry.getKey().equals(newValue)) {
                                if (fieldEntry.getValue() instanceof BasedataProp) {
                                    setValue[0] = "entries." + newValue + ".name";
                                } else {
                                    setValue[0] = "entries." + newValue;
                                }
                            }
                        });
                    } else if ("gl_voucher".equals(entityEntry.getKey())) {
                        entityEntry.getValue().getFields().entrySet().forEach(fieldEntry -> {
                            if (fieldEntry.getKey().equals(newValue)) {
                                if (fieldEntry.getValue() instanceof BasedataProp) {
                                    setValue[0] = newValue + ".name";
                                }
                            }
                        });
                    }
                });

                this.getModel().setValue("displaytextfield", setValue[0]);
                // "0" marks the row as user-added, which lets removebtn delete it.
                this.getModel().setValue("displayissys","0");
                break;
            case "filtercombofield":


                // Filter expressions search the fields of every entity, with no "entries." prefix.
                // A base-data key "f" becomes "f.number", and any other key stays "f".
                voucherEntity.getAllFields().entrySet().forEach(fieldEntry -> {
                    if (fieldEntry.getKey().equals(newValue)) {
                        if (fieldEntry.getValue() instanceof BasedataProp) {
                                setValue[0] = newValue + ".number";
                        }
                    }
                });
                this.getModel().setValue("filtertextfield", setValue[0]);
                this.getModel().setValue("filterissys","0");
                break;
            default:
                break;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        IDataModel model = this.getModel();
        switch (key) {
            case "addnewbtn":
                model.createNewEntryRow(DISPLAY_ENTRY_ENTITY);
                break;
            case "removebtn":
                // -1 means no row is selected, so nothing is removed.
                int rowIndex = model.getEntryCurrentRowIndex(DISPLAY_ENTRY_ENTITY);
                if (rowIndex == -1) {
                    return;
                }

                DynamicObject dynamicObject = model.getEntryRowEntity(DISPLAY_ENTRY_ENTITY, rowIndex);
                //如果是系统内设置的不允许删除
                if (dynamicObject != null && !TYPE_DISPLAY.equals(dynamicObject.get("displayissys"))) {
                    model.deleteEntryRow(DISPLAY_ENTRY_ENTITY,rowIndex);
                }
                break;
            case "addnewbtn1":
                model.createNewEntryRow(FILTER_ENTRY_ENTITY);
                break;
            case "removebtn1":
                // The filter grid applies the same current-row and system-row checks as the display
                // grid.
                int rowIndexFilter = model.getEntryCurrentRowIndex(FILTER_ENTRY_ENTITY);
                if (rowIndexFilter == -1) {
                    return;
                }

                DynamicObject filterObject = model.getEntryRowEntity(FILTER_ENTRY_ENTITY, rowIndexFilter);
                //如果是系统内设置的不允许删除
                if (filterObject != null && !TYPE_DISPLAY.equals(filterObject.get("filterissys"))) {
                    model.deleteEntryRow(FILTER_ENTRY_ENTITY,rowIndexFilter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds combo items from the fields of the gl_voucher header and the "entries" entity. A
     * field is kept when it has a non-empty alias, is not in finalFields, and its key does not
     * contain "comassist". Each item shows the field's display name and stores its property name.
     * A key present on both entities yields two items.
     */
    private List<ComboItem> getComboItems(String[] finalFields) {
        final Set<String> ignoreFields = Sets.newHashSet(finalFields);
        final MainEntityType voucherEntity = EntityMetadataCache.getDataEntityType("gl_voucher");
        // 64 is only the starting capacity; the list grows as needed.
        final List<ComboItem> items = new ArrayList(64);

        voucherEntity.getAllEntities().entrySet().forEach(entityEntry -> {

            if ("entries".equals(entityEntry.getKey()) || "gl_voucher".equals(entityEntry.getKey())) {
                entityEntry.getValue().getFields().entrySet().forEach(fieldEntry -> {
                    final IDataEntityProperty dataEntityProperty = fieldEntry.getValue();
                    final String key = fieldEntry.getKey();
                    // 有别名=需要输出 && 不在过滤集合中=需要输出
                    //公共辅助项不支持取值
                    if (StringUtils.isNotEmpty(dataEntityProperty.getAlias()) && !ignoreFields.contains(key) && !key.contains("comassist")) {
                        items.add(new ComboItem(dataEntityProperty.getDisplayName(), dataEntityProperty.getName()));
                    }
                });
            }


        });

        return items;
    }


}
