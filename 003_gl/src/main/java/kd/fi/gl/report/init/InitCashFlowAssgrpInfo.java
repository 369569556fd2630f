/*
 * Backs a form for entering or adjusting one cash-flow initialization row (gl_initcashflow) for an
 * organization, book type, currency, cash-flow item, dimension group and any common-assist values.
 * Before the model is built, getEntityType stores the book's common-assist value sources in the
 * page cache, and getComassist later reads them back to size every comassist1..n loop. The form is
 * then filled from the caller's custom parameters. On OK the input is validated and a matching row
 * is looked up; an existing live row triggers an overwrite prompt. Otherwise a logically deleted
 * row is reused or a new one is created, saved, logged and the form closes.
 */
package kd.fi.gl.report.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.assign.OpLogHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IPeriodService;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.InitCashFlow;
import kd.fi.gl.util.CommonAssistUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin whose custom parameters "opkey", "org", "booktype", "currency", "cfitem", "rowData"
 * and "comassistN" carry the row being edited; "edit" in opkey switches on old-row cleanup and the
 * adjustment log text.
 */
public class InitCashFlowAssgrpInfo extends AbstractFormPlugin {

    private static final String KEY_BTNOK = "btnok";

    /**
     * Page-cache key under which afterCreateNewData writes the incoming cash-flow item id as text,
     * or an empty string when none was passed.
     */
    private static final String cfitem_cache = "cfitem_cache";

    /**
     * Page-cache key holding the dimension-group id the row had when the form opened;
     * saveAndDeleteOldIfPossible uses it to find the old row after the key changes.
     */
    private static final String assgrp_cahe = "assgrp_cahe";

    /**
     * Page-cache key for the comma-joined common-assist value sources; its entry count decides how
     * many comassistN fields are read, filled and filtered on.
     */
    private static final String comassist_cahe = "comassist_cahe";

    private static final Log logger = LogFactory.getLog(InitCashFlowAssgrpInfo.class);

    /**
     * Used only by the cash-flow item F7 filter to resolve the end date of the book's
     * cash-initialization period.
     */
    private IPeriodService periodService = BDGLServiceFactory.getService(IPeriodService.class);

    /**
     * Registers the OK click and two kinds of F7 filters; org and booktype are read from the model
     * here, so both must already hold values.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_BTNOK);

        BasedataEdit cfitem = this.getView().getControl("cfitem");
        // Limits the item picker to leaf, non-profit items whose direction is not "b" (unless type
        // is "3") and which are valid at the cash-init period end: startdate <= end date <
        // enddate.
        cfitem.addBeforeF7SelectListener(listener -> {
            ListShowParameter param = (ListShowParameter) listener.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            long cashinitPeriodId = this.getAccountBook().getCashinitPeriodId();
            Date periodEndDate = this.periodService.loadSingle(cashinitPeriodId).getEndDate();
            QFilterBuilder qFilterBuilder = new QFilterBuilder()
                .add("isleaf", QCP.equals, Boolean.TRUE)
                .add("isprefit", QCP.equals, false)
                .add(new QFilter("direction", QCP.not_equals, "b").or(new QFilter("type", QCP.equals, "3")))
                .add("startdate", QCP.less_equals, periodEndDate)
                .add("enddate", QCP.large_than, periodEndDate);
            filters.addAll(qFilterBuilder.getFilters());
        });

        long orgId = (long) this.getModel().getValue(GLField.id_("org"));
        long booktypeId = (long) this.getModel().getValue(GLField.id_("booktype"));
        int index = 0;
        BasedataEdit comAssistControl;
        // Walks comassist1, comassist2, … by pre-incrementing from 0, stopping at the first index
        // with no control on the form.
        while ((comAssistControl = (BasedataEdit) this.getControl(CommonAssistUtil.getComassistField(++index))) != null) {
            // Copies the loop counter into a final local, because the lambda cannot capture the
            // changing index.
            final int finalIndex = index;

            comAssistControl.addBeforeF7SelectListener(listener -> {
                // Adds data-permission filters for the one common assist whose key matches this
                // control's field; nothing is added when the book has no common-assist table.
                ComAssistTable.get(orgId, booktypeId).ifPresent(commonAssistTable -> {
                    commonAssistTable.getCommonAssists().forEach(commonAssist -> {
                        if (commonAssist.key.equals(CommonAssistUtil.getComassistField(finalIndex))) {
                            listener.getCustomQFilters().addAll(ComAssistService.generateQFilterWithDataPerm(commonAssist,
                                Collections.singletonList(orgId)));
                        }
                    });
                });
            });
        }
    }

    /**
     * Fills the model from the custom parameters; getEntityType has already run, so getComassist
     * returns the cached value sources here.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        FormShowParameter formParam = this.getView().getFormShowParameter();
        String opKey = (String) formParam.getCustomParam("opkey");
        model.setValue("org", formParam.getCustomParam("org"));
        model.setValue("booktype", formParam.getCustomParam("booktype"));
        model.setValue("currency", formParam.getCustomParam("currency"));
        Long cfitemId = (Long) formParam.getCustomParam("cfitem");
        model.setValue("cfitem", cfitemId);
        getPageCache().put(cfitem_cache, (cfitemId == null ? "" : cfitemId.toString()));
        List<String> comassistList = this.getComassist();
        // rowData is a JSON map of the edited grid row; when present, its assgrp and yearamount
        // seed the form.
        if (formParam.getCustomParam("rowData") != null) {
            Map<String, Object> rowData = SerializationUtils.fromJsonString(
                (String) formParam.getCustomParam("rowData"), Map.class);
            // The original dimension group is cached only when rowData carries one, so a new row
            // leaves the cache empty and later reads it as NON_ASSGRP.
            if (rowData.get("assgrp") != null) {
                Long assgrp = Long.valueOf(rowData.get("assgrp").toString());
                model.setValue("assgrp", assgrp);
                getPageCache().put(assgrp_cahe, assgrp.toString());
            } else if (validateAssgrp(false)) {
                this.getView().setVisible(false, "assgrp");
            }
            model.setValue("yearamount", rowData.get("yearamount"));
        }
        // Restores comassist1..n from custom parameters named the same way, one per cached value
        // source.
        for (int i = 1; i <= comassistList.size(); i++) {
            String comassist = "comassist" + i;
            model.setValue(comassist, formParam.getCustomParam(comassist));
        }
        // Runs after cfitem is set, so the dimension field shows only when the chosen item has at
        // least one assist entry.
        this.assgrpHandle(opKey);
    }

    /**
     * Shows the dimension-group field when the current item has any assist entry, required or not,
     * and hides it otherwise.
     */
    private void assgrpHandle(String opKey) {
        List<Tuple2<String, Boolean>> assgrps = getAssgrp();
        this.getView().setVisible(!CollectionUtils.isEmpty(assgrps), "assgrp");
    }

    /**
     * Runs before the data model is created, so org and booktype come from custom parameters
     * rather than the model; both must be present and numeric.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        long org1 = Long.parseLong(formShowParameter.getCustomParam("org").toString());
        long booktype = Long.parseLong(formShowParameter.getCustomParam("booktype").toString());
        List<String> comassistList = CommonAssistUtil.getComAssistValSource(org1, booktype);
        // An empty source list leaves the cache unset, and getComassist then yields an empty list
        // so every comassist loop is skipped.
        if (!CollectionUtils.isEmpty(comassistList)) {
            getPageCache().put(comassist_cahe, StringUtils.join(comassistList.toArray(), ","));
        }
        // Swaps in an entity type extended with the book's common-assist fields, so comassistN
        // properties exist in the model.
        ComAssistTable.get(org1, booktype).ifPresent(comAssistTable -> e.setNewEntityType((MainEntityType)
            ComAssistTableService.modifyEntityType(comAssistTable, e.getOriginalEntityType())));
        // Refreshes the model cache so it picks up the swapped entity type.
        this.getModel().updateCache();
    }

    /**
     * Captions each comassistN control with the entity name of its value source; blank sources
     * keep their default caption.
     */
    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        long orgId = (long) model.getValue(GLField.id_("org"));
        long booktypeId = (long) model.getValue(GLField.id_("booktype"));
        List<String> comassist = CommonAssistUtil.getComAssistValSource(orgId, booktypeId);
        for (int i = 0; i < comassist.size(); i++) {
            if (!StringUtil.isBlank(comassist.get(i))) {
                BasedataEdit baseProp = this.getView().getControl(CommonAssistUtil.getComassistField(i + 1));
                baseProp.setCaption(new LocaleString(
                    CommonAssistUtil.getComAssistEntityName(orgId, booktypeId, comassist.get(i))));
            }
        }

        // Lets the common-assist table adjust the comassist fields on the view, when the book has
        // such a table.
        ComAssistTable.get(orgId, booktypeId).ifPresent(commonAssistTable -> ComAssistTableService
            .modifyCommonAssistFields(commonAssistTable, this.getView()));
    }

    /**
     * On OK, every check runs and each failure shows its own tip, so several messages can appear
     * together.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (KEY_BTNOK.equals(key)) {

            Object cfitem = this.getModel().getValue("cfitem");
            List<String> comassists = this.getComassist();
            // Cleared by any missing common-assist value, a missing item, or a disabled item.
            boolean checkResult = true;
            for (int i = 0; i < comassists.size(); i++) {
                Object comassist = this.getModel().getValue("comassist" + (i + 1));
                if (comassist == null) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("请录入%1$s。", "InitCashFlowAssgrpInfo_4", "fi-gl-formplugin"),
                        EntityMetadataCache.getDataEntityType(comassists.get(i)).getDisplayName().getLocaleValue()));
                    checkResult = false;
                }
            }
            if (cfitem == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入现金流量项目。", "InitCashFlowAssgrpInfo_2", "fi-gl-formplugin"));
                checkResult = false;
            }
            if (!isEnable()) {
                this.getView().showTipNotification(ResManager.loadKDString("现金流量项目已禁用。", "InitCashFlowAssgrpInfo_3", "fi-gl-formplugin"));
                checkResult = false;
            }
            // validateAssgrp is evaluated before checkResult, so its required-dimension tip still
            // shows when earlier checks already failed.
            if (validateAssgrp(true) && checkResult) {
                updateAssgrpAndAmount();
            }
        }
    }

    /**
     * Returns an empty list when no item is chosen; otherwise one (flexfield, isrequire) pair per
     * assist entry of the item.
     */
    private List<Tuple2<String, Boolean>> getAssgrp() {
        List<Tuple2<String, Boolean>> assgrpLst = new ArrayList<>(0);
        DynamicObject cfitem = (DynamicObject) this.getModel().getValue("cfitem");
        if (cfitem != null) {
            long maincfId =  cfitem.getLong("id");
            assgrpLst = getMustInput_Maincf(maincfId);
        }
        return assgrpLst;
    }

    /**
     * Returns true when every required dimension's flexfield name occurs in the group's "value"
     * text, and false at the first one that does not; optional entries are skipped and an item
     * with no entries passes. isTip decides whether a tip is shown.
     */
    private boolean validateAssgrp(boolean isTip) {
        DynamicObject assgrpObj = (DynamicObject) this.getModel().getValue("assgrp");

        List<Tuple2<String, Boolean>> assgrpLst = getAssgrp();
        for (Tuple2<String, Boolean> assgrp : assgrpLst) {
            if (assgrp.t2) {
                // A null group yields an empty text, so any required entry fails the check.
                String value = Objects.nonNull(assgrpObj) ? assgrpObj.getString("value"):"";
                if(!Objects.isNull(assgrpObj) && value.contains(assgrp.t1)){
                    continue;
                }
                if(isTip){
                    this.getView().showTipNotification(ResManager.loadKDString("核算维度存在必录项。", "InitCashFlowAssgrpInfo_0", "fi-gl-formplugin"));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Only a cash-flow item change is handled; it re-evaluates whether the dimension-group field
     * is visible.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("cfitem".equals(propertyName)) {
            assgrpHandle("new");
        } else {
            return;
        }
    }

    /**
     * Loads the item from cache and maps each assist entry, in entry order, to its dimension
     * flexfield name and required flag; protected so subclasses can override it.
     */
    protected List<Tuple2<String, Boolean>> getMustInput_Maincf(long maincfId) {
        DynamicObject maincf = BusinessDataServiceHelper.loadSingleFromCache(maincfId, "gl_cashflowitem");
        DynamicObjectCollection assistenty = maincf.getDynamicObjectCollection("assistentry");
        List<Tuple2<String, Boolean>> assList = new ArrayList<>();
        for (DynamicObject obj : assistenty) {
            String flexField = obj.getString("asstypeid.flexfield");
            assList.add(new Tuple2(flexField, obj.getBoolean("isrequire")));
        }
        return assList;
    }

    /**
     * Looks up a row with the same key. A live row asks for confirmation and stops, leaving the
     * save to confirmCallBack. A row that is not live is reused, and otherwise a new one is
     * created.
     */
    private void updateAssgrpAndAmount() {
        IDataModel model = this.getModel();
        long assgrpId = this.getAssgrpId(model);
        DynamicObject repeatData = loadSingleByModel(model, assgrpId);
        DynamicObject dataToSave = null;
        // A row whose tabdelete matches neither list also reaches the else branch and is reused.
        if (repeatData != null) {
            if (isDataUnDeleted(repeatData)) {
                String msg = String.format(ResManager.loadKDString("现金流量项目“%s”已存在值，是否覆盖？",
                    "InitCashFlowAssgrpInfo_1", "fi-gl-formplugin"),
                    ((DynamicObject) model.getValue("cfitem")).get("name"));
                // Returns straight away; the "cover" callback id routes a Yes answer to
                // confirmCallBack, which reloads and saves.
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("cover", this));
                return;
            } else {
                // Reusing a logically deleted row keeps its id; fillData resets tabdelete to
                // UN_DELETE, so the row becomes live again.
                dataToSave = repeatData;
            }
        }
        if (dataToSave == null) {
            dataToSave = BusinessDataServiceHelper.newDynamicObject("gl_initcashflow");
        }
        this.fillData(dataToSave, model, assgrpId);
        this.saveAndDeleteOldIfPossible(dataToSave);

        //保存后记录操作日志
        String opkey = (String) this.getView().getFormShowParameter().getCustomParam("opkey");
        // The log description depends on opkey: "edit" records an adjustment, and any other value
        // records an addition.
        MultiLangEnumBridge opDescBridge = null;
        if("edit".equals(opkey)){
            opDescBridge = new MultiLangEnumBridge("现金流量初始化调整成功。", "InitCashFlowAssgrpInfo_5","fi-gl-formplugin");
        }else {
            opDescBridge = new MultiLangEnumBridge("现金流量初始化新增成功。", "InitCashFlowAssgrpInfo_6","fi-gl-formplugin");
        }
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("现金流量初始化", "InitCashFlowAssgrpInfo_7","fi-gl-formplugin");
        String[] descParams = new String[]{};
        new OpLogHelper().addOperateLog(
                this.getView(), (Long) model.getValue(InitCashFlow.id_("org")), "",
                "initCashFlow", //模板编码
                opNameBridge, //操作名称
                opDescBridge, //操作描述
                descParams
        );

        // Closes only after both the save and the log succeed.
        this.getView().close();
    }

    /**
     * 保存数据，并在需要的情况下删除老数据
     */
    private void saveAndDeleteOldIfPossible(final DynamicObject dataToSave) {
        // Saves the new row first; in edit mode with a changed key, the row under the old key is
        // then retired. dataToSave is saved again at the end in every case.
        SaveServiceHelper.save(new DynamicObject[] { dataToSave });

        Long cfItemId = (Long) this.getView().getFormShowParameter().getCustomParam("cfitem");
        String assgrpCacheVal = getPageCache().get(assgrp_cahe);
        // An empty cache means the row had no dimension group when opened, so the old key uses 0.
        final Long assgrpId = StringUtils.isBlank(assgrpCacheVal) ? NON_ASSGRP : Long.parseLong(assgrpCacheVal);
        String opkey = (String) this.getView().getFormShowParameter().getCustomParam("opkey");
        // Cleanup runs only when editing and isNeedDeleteOld reports that the item, group or a
        // common-assist value changed.
        if ("edit".equals(opkey) && isNeedDeleteOld(cfItemId, assgrpId, dataToSave)) {
            // 查找老核算维度的数据
            List<QFilter> qFilters = new ArrayList<>(6);
            FormShowParameter formParam = this.getView().getFormShowParameter();
            List<String> comassistList = this.getComassist();
            for (int i = 1; i <= comassistList.size(); i++) {
                String comassist = "comassist" + i;
                qFilters.add(new QFilter(comassist, QCP.equals, Long.parseLong(formParam.getCustomParam(comassist).toString())));
            }
            qFilters.add(new QFilter("org", QCP.equals, dataToSave.get(InitCashFlow.id_("org"))));
            qFilters.add(new QFilter("booktype", QCP.equals, dataToSave.get(InitCashFlow.id_("booktype"))));
            qFilters.add(new QFilter("cfitem", QCP.equals, dataToSave.get(InitCashFlow.id_("cfitem"))));
            qFilters.add(new QFilter("assgrp", QCP.equals, assgrpId));
            DynamicObject[] oldData = BusinessDataServiceHelper.load("gl_initcashflow", "id,yearamount,tabdelete",
                qFilters.toArray(new QFilter[0]));
            DynamicObject dataOfDeleted = null;
            DynamicObject dataOfUnDeleted = null;
            // If several rows match, the last deleted one and the last live one found are kept.
            for (DynamicObject data : oldData) {
                if (isDataDeleted(data)) {
                    dataOfDeleted = data;
                } else if (isDataUnDeleted(data)) {
                    dataOfUnDeleted = data;
                }
            }
            // With both kinds present, marking the live row deleted would duplicate the deleted
            // row's key, so the live row is removed physically and the deleted row's amount is set
            // to zero.
            if (dataOfDeleted != null && dataOfUnDeleted != null) {
                // 同时存在逻辑删除与逻辑未删除数据，物理删除逻辑未删除数据，清零逻辑删除数据的yearamount
                logger.warn("调整初始化数据核算维度时,老核算维度同时存在逻辑删除与逻辑未删除数据,避免唯一键冲突!物理删除逻辑未删除数据!yearAmount={}",
                    dataOfUnDeleted.getBigDecimal("yearamount"));
                DeleteServiceHelper.delete(dataToSave.getDataEntityType(), new Long[] { dataOfUnDeleted.getLong("id") });
                dataOfDeleted.set("yearamount", BigDecimal.ZERO);
                SaveServiceHelper.save(new DynamicObject[] { dataOfDeleted });
            } else {
                // Otherwise the single old row, preferring a deleted one, is flagged DELETED and
                // zeroed, so its amount no longer counts; if none is found nothing changes.
                DynamicObject dataToUpdateAmount = dataOfDeleted == null ? dataOfUnDeleted : dataOfDeleted;
                if (dataToUpdateAmount != null) {
                    dataToUpdateAmount.set("tabdelete", DELETED);
                    dataToUpdateAmount.set("yearamount", BigDecimal.ZERO);
                    SaveServiceHelper.save(new DynamicObject[] { dataToUpdateAmount });
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { dataToSave });
    }

    /**
     * Needs a cfitem custom parameter; without one it returns false. Otherwise it is true when the
     * item id, the group id or any non-empty original comassist value differs from dataToSave;
     * e.g. item 100 and group 0 that become item 100 and group 55 give true.
     */
    private boolean isNeedDeleteOld(Long cfItemId, Long assgrpId, DynamicObject dataToSave) {
        boolean comassistDelete = false;
        FormShowParameter formParam = this.getView().getFormShowParameter();
        List<String> comassistList = this.getComassist();
        for (int i = 1; i <= comassistList.size(); i++) {
            String comassist = "comassist" + i;
            Object oldValue = formParam.getCustomParam(comassist);
            // Original values that are empty are not compared, so a value newly set where none
            // existed does not by itself trigger cleanup.
            if (ObjectUtils.isNotEmpty(oldValue) && !oldValue.equals(dataToSave.get(InitCashFlow.id_(comassist)))) {
                comassistDelete = true;
            }
        }
        return cfItemId != null && (!cfItemId.equals(dataToSave.getLong("cfitem")) ||
            !assgrpId.equals(dataToSave.getLong("assgrp")) || comassistDelete);
    }

    /**
     * Copies the key fields, amount and common-assist values from the model into the row and
     * forces tabdelete to UN_DELETE.
     */
    private void fillData(DynamicObject dataToSave, IDataModel model, long assgrpId) {
        dataToSave.set("org", model.getValue(InitCashFlow.id_("org")));
        dataToSave.set("booktype", model.getValue(InitCashFlow.id_("booktype")));
        dataToSave.set("cfitem", model.getValue(InitCashFlow.id_("cfitem")));
        dataToSave.set("currency", model.getValue(InitCashFlow.id_("currency")));
        dataToSave.set("yearamount", model.getValue("yearamount"));
        dataToSave.set("assgrp", assgrpId);
        dataToSave.set("tabdelete", UN_DELETE);
        List<String> comassistList = this.getComassist();
        for (int i = 1; i <= comassistList.size(); i++) {
            String comassist = "comassist" + i;
            dataToSave.set(comassist, model.getValue(comassist));
        }
    }

    /**
     * Returns NON_ASSGRP when no item is chosen or the item has no assist entries; otherwise it
     * parses the model's assgrp id, which must then be set.
     */
    private long getAssgrpId(IDataModel model) {
        DynamicObject cfitem = (DynamicObject) model.getValue("cfitem");
        if (cfitem == null) {
            return NON_ASSGRP;
        }
        long maincfId = cfitem.getLong("id");
        DynamicObject mainCF = BusinessDataServiceHelper.loadSingleFromCache(maincfId, "gl_cashflowitem");
        return mainCF.getDynamicObjectCollection("assistentry").isEmpty() ? NON_ASSGRP
            : Long.parseLong(model.getValue(InitCashFlow.id_("assgrp")).toString());
    }

    /**
     * Columns loaded by loadSingleByModel; the comassistN columns are appended at call time.
     */
    private static final String SELECT_PROPERTIES = String.join(",", "id", "org", "booktype", "cfitem", "currency",
        "yearamount", "assgrp", "tabdelete");

    /**
     * tabdelete flag stored for a live row.
     */
    private static final String UN_DELETE = "0";

    private static final String DELETED = "1";

    /**
     * Group id used for rows with no dimension group, both when saving and when looking up old
     * rows.
     */
    private static final Long NON_ASSGRP = 0L;

    /**
     * Matches rows on the comassist values, org, book type, item and group. Returns the first live
     * row, or else the first row found (deleted or of unknown state), or null when nothing
     * matches.
     */
    private DynamicObject loadSingleByModel(IDataModel model, long assgrpId) {
        List<String> comassistFields = new ArrayList<>(2);
        List<QFilter> qFilters = new ArrayList<>(6);
        List<String> comassistList = this.getComassist();
        for (int i = 1; i <= comassistList.size(); i++) {
            String comassist = "comassist" + i;
            qFilters.add(new QFilter(comassist, QCP.equals, model.getValue(InitCashFlow.id_(comassist))));
            comassistFields.add(comassist);
        }
        qFilters.add(new QFilter("org", QCP.equals, model.getValue(InitCashFlow.id_("org"))));
        qFilters.add(new QFilter("booktype", QCP.equals, model.getValue(InitCashFlow.id_("booktype"))));
        qFilters.add(new QFilter("cfitem", QCP.equals, model.getValue(InitCashFlow.id_("cfitem"))));
        qFilters.add(new QFilter("assgrp", QCP.equals, assgrpId));
        DynamicObject[] data =
            BusinessDataServiceHelper.load("gl_initcashflow", SELECT_PROPERTIES + "," + StringUtils.join(comassistFields, ","),
                qFilters.toArray(new QFilter[0]));
        if (data.length == 0) {
            return null;
        }
        for (DynamicObject item : data) {
            if (isDataUnDeleted(item)) {
                return item;
            }
        }
        // Reaching here means no live row matched; more than one leftover row is only logged, and
        // the first is still returned.
        if (data.length > 1) {
            logger.warn("存在重复的已删除数据!id={}",
                (Object)Arrays.stream(data).map(item -> item.getString("id")).collect(Collectors.toSet()));
        }
        return data[0];
    }

    /**
     * A Yes on "cover" reloads the row so a concurrent delete is noticed; the form closes whatever
     * the answer.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult() == MessageBoxResult.Yes) {
            if ("cover".equals(e.getCallBackId())) {
                IDataModel model = this.getModel();
                long assgrpId = this.getAssgrpId(model);
                DynamicObject dataToSave = loadSingleByModel(model, assgrpId);
                // The row may have been removed or flagged deleted while the prompt was open; then
                // nothing is saved.
                if (dataToSave == null || isDataDeleted(dataToSave)) {
                    logger.error("初始化数据不存在或已经被删除!orgId={},bookTypeId={},cfItemId={}", model.getValue(InitCashFlow.id_("org")),
                        model.getValue(InitCashFlow.id_("booktype")), model.getValue(InitCashFlow.id_("cfitem")));
                    this.getView().close();
                    return;
                }
                fillData(dataToSave, model, assgrpId);
                this.saveAndDeleteOldIfPossible(dataToSave);
            }
        }
        // Also reached on No, which closes the form without saving.
        this.getView().close();
    }

    /**
     * tabdelete may read back as either "true"/"false" or "1"/"0", so both forms are accepted; any
     * other value, such as null, counts as neither deleted nor live.
     */
    private static final List<String> DELETED_VALUE = Arrays.asList("true", "1");

    private static final List<String> UN_DELETED_VALUE = Arrays.asList("false", "0");

    private boolean isDataDeleted(DynamicObject data) {
        return DELETED_VALUE.contains(data.getString("tabdelete"));
    }

    private boolean isDataUnDeleted(DynamicObject data) {
        return UN_DELETED_VALUE.contains(data.getString("tabdelete"));
    }

    /**
     * Queries the item's enable flag; an item id with no matching record, including a null id,
     * counts as enabled.
     */
    private boolean isEnable() {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("gl_cashflowitem", "enable",
            new QFilter[]{new QFilter("id", QCP.equals, this.getModel().getValue(InitCashFlow.id_("cfitem")))});
        if (dynamicObject != null) {
            return dynamicObject.getBoolean("enable");
        }
        return true;
    }

    /**
     * Splits the cached sources on commas; a blank or absent cache gives an empty list, so the
     * comassist loops do nothing.
     */
    private List<String> getComassist() {
        String s = getPageCache().get(comassist_cahe);
        return StringUtils.isNotBlank(s) ? Arrays.asList(s.split(",")) : new ArrayList<>();
    }

    /**
     * Resolves the account book from the model's org and book type; the F7 filter uses its
     * cash-init period.
     */
    private AccountBookInfo getAccountBook() {
        Long orgId = (Long)this.getModel().getValue(GLField.id_("org"));
        Long bookTypeId = (Long)this.getModel().getValue(GLField.id_("booktype"));
        return AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
    }
}
