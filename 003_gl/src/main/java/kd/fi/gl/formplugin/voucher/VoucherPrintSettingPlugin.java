/*
 * Drives a per-user print settings dialog for the bill form whose number arrives as the "formid"
 * custom parameter. On creation it fills the template dropdowns, builds one grid row per bill
 * type, and then restores two saved JSON settings: a common one with templates, printer, advanced
 * conditions and page options, and a custom one with only sumfilter and excludezero. On OK the
 * advanced conditions are checked, both settings are written back under keys made of the form id
 * plus a suffix, and the dialog closes. The filter editor opened from the advanced grid returns
 * its result through closedCallBack, which writes into the current advanced row.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedata.query.BillTypeQueryHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.print.ComplexSettingItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.bos.template.orgctrl.utils.ParamUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.gl.util.QFBuilder;

public class VoucherPrintSettingPlugin extends AbstractFormPlugin {
   /**
    * The key with this suffix holds a small JSON map with just sumfilter and excludezero, separate
    * from the common setting.
    */
   private static final String CONFIG_CUSTOM_SUFFIX = "_customprintsetting";
   private static final String Key_ADVGrid = "adventryentity";
   private static final String Key_BaseGrid = "baseentryentity";
   private static final String FormID_Formmeta = "bos_formmeta";
   /**
    * The key with this suffix holds the full JSON built by buildSettingData and read back by
    * initSetting.
    */
   private static final String CONFIG_COMMON_SUFFIX = "_printsetting";
   private static final String SUMFILTER = "sumfilter";
   private static final String EXCLUSEZERO = "excludezero";
   private static final String BILLFORMID = "billformid";
   private static final String BOS_MANAGEPRINTTPL = "bos_manageprinttpl";
   private static final String ENABLE = "enable";
   private static final String TYPE = "type";
   private static final String PRINTTPLID = "printtplid";
   private static final String PRINTTPLID_ID = "printtplid_id";
   /**
    * Used with "!=", so any enable value other than '0' counts as enabled when listing templates.
    */
   private static final char DISABLE = '0';
   /**
    * Management records of this type take the referenced template's name even when it is blank;
    * records of any other type with a blank name are looked up again in the form metadata.
    */
   private static final String NEW_TPL_TYPE = "B";

   public void initialize() {
      super.initialize();
      // filtername is a field here; clicking it opens the filter editor for the current advanced
      // row.
      this.addClickListeners(new String[]{"btnok", "btncancel", "btnreset", "filtername"});
      String formType = (String)this.getView().getFormShowParameter().getCustomParam("formtype");
      // When opened from a report view both tab pages are hidden.
      if ("IReportView".equals(formType)) {
         this.getView().setVisible(Boolean.valueOf(false), new String[]{"tabpageap", "tabpageap1"});
      }

   }

   public void propertyChanged(PropertyChangedArgs e) {
      String name = e.getProperty().getName();
      // Picking a different default template discards the summary filter; reset clears it as well.
      if (name.equals("defaulttemplate")) {
         this.getModel().setValue(SUMFILTER, (Object)null);
      }

   }

   public void afterCreateNewData(EventObject e) {
      super.afterCreateNewData(e);
      if (ConfigConstUtil.isNewTenantOfVersion(7)) {
         this.getView().setVisible(Boolean.valueOf(false), new String[]{"tabpageap"});
      }

      String formId = (String)this.getView().getFormShowParameter().getCustomParam("formid");
      // With no form id nothing is loaded: no combos, no grid rows and no saved settings.
      if (StringUtils.isBlank(formId)) {
         this.getView().showMessage(ResManager.loadKDString("单据标识为空。", "VoucherPrintSettingPlugin_0", "bos-form-business", new Object[0]));
      } else {
         Map<String, String> templates = this.getTemplates(formId);
         // A null or empty template map leaves the three combos without new items.
         if (templates != null && templates.size() > 0) {
            this.initDefaultCombo("defaulttemplate", templates, false);
            this.initDefaultCombo("templateid", templates, false);
            this.initDefaultCombo("filtertemplateid", templates, true);
         }

         Long userId = RequestContext.get().getCurrUserId();
         String key;
         String settingData;
         if (StringUtils.isNotBlank(formId)) {
            // The bill type rows must exist before initSetting runs, because saved per-bill-type
            // templates are only applied to rows whose billtypeid matches; saved pairs with no
            // matching row are dropped.
            this.initBaseGrid(formId);
            key = formId + CONFIG_COMMON_SUFFIX;
            settingData = UserConfigServiceHelper.getSetting(userId, key);
            if (StringUtils.isNotBlank(settingData)) {
               this.initSetting(settingData);
            }
         }

         // The custom setting is read whether or not a common setting exists.
         key = formId + CONFIG_CUSTOM_SUFFIX;
         settingData = UserConfigServiceHelper.getSetting(userId, key);
         if (StringUtils.isNotBlank(settingData)) {
            try {
               // Malformed JSON is swallowed, leaving sumfilter and excludezero as they were.
               Map<String, String> cusData = SerializationUtils.fromJsonString(settingData, Map.class);
               String sumFilter = cusData.get(SUMFILTER);
               String excludeZero = cusData.get(EXCLUSEZERO);
               // sumfilter is set even when absent (to null), while excludezero is only set when
               // present; for {"excludezero":"1"} sumfilter becomes null and excludezero gets "1".
               this.getModel().setValue(SUMFILTER, sumFilter);
               if (excludeZero != null) {
                  this.getModel().setValue(EXCLUSEZERO, excludeZero);
               }
            } catch (Exception e1) {
            }
         }

      }
   }

   public void click(EventObject evt) {
      Control control = (Control)evt.getSource();
      String controlKey = control.getKey();
      switch(controlKey) {
      case "btnok": {
         // validAdvSetting returns an empty string when every check passes; otherwise the message
         // is shown and the dialog stays open.
         String message = this.validAdvSetting();
         if (StringUtils.isEmpty(message)) {
            this.saveSetting();
         } else {
            this.getView().showErrorNotification(message);
         }
         break;
      }
      case "filtername":
         this.showFilterEditer();
         break;
      case "btncancel":
         this.getView().close();
         break;
      case "btnreset": {
         // Reset only changes the model: default template, each bill type row's template, all
         // advanced rows, sumfilter and excludezero are cleared, and nothing is stored until OK.
         this.getModel().setValue("defaulttemplate", "");
         int count = this.getModel().getEntryRowCount(Key_BaseGrid);

         for(int i = 0; i < count; ++i) {
            this.getModel().setValue("templateid", "", i);
         }

         this.getModel().deleteEntryData(Key_ADVGrid);
         this.getModel().setValue(SUMFILTER, (Object)null);
         this.getModel().setValue(EXCLUSEZERO, false);
         break;
      }
      default:
         break;
      }

   }

   public void closedCallBack(ClosedCallBackEvent evt) {
      super.closedCallBack(evt);
      // Only the filter editor's callback is handled; a null return leaves the row unchanged. The
      // result goes to the advanced grid's current row at close time.
      if ("filtername".equals(evt.getActionId())) {
         Map<String, Object> retData = (Map)evt.getReturnData();
         if (retData != null) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex(Key_ADVGrid);
            this.getModel().setValue("filtername", retData.get("name"), currentRowIndex);
            this.getModel().setValue("filtercondition", retData.get("condition"), currentRowIndex);
         }
      }

   }

   private void initBaseGrid(String formId) {
      // Creates one base row per bill type, with the name in the current locale and the bill
      // type's own default template when it names a template that has an enabled management
      // record.
      DynamicObjectCollection billtypeObjs = BillTypeQueryHelper.queryAllBillType(formId, "id,name,defprinttemplate");
      if (billtypeObjs != null && !billtypeObjs.isEmpty()) {
         this.getModel().batchCreateNewEntryRow(Key_BaseGrid, billtypeObjs.size());

         for(int i = 0; i < billtypeObjs.size(); ++i) {
            DynamicObject billtypeObj = billtypeObjs.get(i);
            Long id = (Long)billtypeObj.getPkValue();
            ILocaleString localeName = billtypeObj.getLocaleString("name");
            String name = localeName.getLocaleValue();
            String defprinttemplate = billtypeObj.getString("defprinttemplate");
            this.getModel().setValue("billtypename", name, i);
            this.getModel().setValue("billtypeid", id, i);
            if (StringUtils.isNotBlank(defprinttemplate)) {
               // The bill type stores a template number, while the combo values are metadata ids,
               // so the number is converted first.
               Object templateId = MetadataDao.getIdByNumber(defprinttemplate, MetaCategory.Form);
               if (this.isExistEnableTpl(templateId)) {
                  this.getModel().setValue("templateid", templateId, i);
               }
            }
         }

      }
   }

   private void initSetting(String settingData) {
      // Reads the JSON written by buildSettingData; each value is applied only if it passes its
      // own check, so unknown or disabled templates leave the fields set by initDefaultCombo or
      // initBaseGrid.
      Map<String, Object> jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
      Object defaultTemplate = jsonData.get("template");
      Object defaultTemplateId = jsonData.get("templateid");
      Object printerId = jsonData.get("printerid");
      // When no templateid is stored but a template number is, the number is resolved to its
      // metadata id and used instead.
      if (StringUtils.isBlank(defaultTemplateId) && StringUtils.isNotBlank(defaultTemplate)) {
         Object templateId = MetadataDao.getIdByNumber(defaultTemplate.toString(), MetaCategory.Form);
         defaultTemplateId = templateId;
      }

      if (this.isExistEnableTpl(defaultTemplateId)) {
         this.getModel().setValue("defaulttemplate", defaultTemplateId);
      }

      // The printer is restored unconditionally, so a missing printerid sets the field to null.
      this.getModel().setValue("defaultprinter", printerId);
      List<Map<String, Object>> baseEntity = (List)jsonData.get("basesetting");
      if (baseEntity != null && !baseEntity.isEmpty()) {
         // Each saved pair with both ids present is applied to every base row with the same
         // billtypeid, provided the template is still enabled.
         for(Map<String, Object> map : baseEntity) {
            String billtypeid = (String)map.get("billtypeid");
            String templateid = (String)map.get("templateid");
            if (billtypeid != null && templateid != null) {
               int entryRowCount = this.getModel().getEntryRowCount(Key_BaseGrid);

               for(int i = 0; i < entryRowCount; ++i) {
                  if (billtypeid.equals(this.getModel().getValue("billtypeid", i)) && this.isExistEnableTpl(templateid)) {
                     this.getModel().setValue("templateid", templateid, i);
                  }
               }
            }
         }
      }

      Object complexSetting = jsonData.get("complexsetting");
      // complexsetting may be stored either as a JSON string or as an already parsed structure;
      // the latter is serialized again so both paths parse into ComplexSettingItem.
      if (StringUtils.isNotBlank(complexSetting)) {
         List<ComplexSettingItem> objs;
         if (complexSetting instanceof String) {
            objs = SerializationUtils.fromJsonStringToList(complexSetting.toString(), ComplexSettingItem.class);
         } else {
            objs = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(complexSetting), ComplexSettingItem.class);
         }

         if (objs != null && objs.size() > 0) {
            // New rows are appended to the advanced grid, one per saved item, and filled by index.
            this.getModel().batchCreateNewEntryRow(Key_ADVGrid, objs.size());

            for(int i = 0; i < objs.size(); ++i) {
               ComplexSettingItem filterItem = objs.get(i);
               this.getModel().setValue("enable", filterItem.isEnable(), i);
               this.getModel().setValue("filtertype", filterItem.getFiltertype(), i);
               this.getModel().setValue("filtername", filterItem.getFiltername(), i);
               this.getModel().setValue("filtercondition", filterItem.getFiltercondition(), i);
               // All other condition fields are restored as saved; the template is kept only if
               // still enabled.
               if (this.isExistEnableTpl(filterItem.getFiltertemplateid())) {
                  this.getModel().setValue("filtertemplateid", filterItem.getFiltertemplateid(), i);
               }
            }
         }
      }

      Object hSavePage = jsonData.get("hSavePage");
      // The page flags are restored only when stored as booleans, the text options only when
      // non-blank.
      if (hSavePage instanceof Boolean) {
         this.getModel().setValue("hsavepage", hSavePage);
      }

      Object vSavePage = jsonData.get("vSavePage");
      if (vSavePage instanceof Boolean) {
         this.getModel().setValue("vsavepage", vSavePage);
      }

      Object pageNumType = jsonData.get("pageNumType");
      if (StringUtils.isNotBlank(pageNumType)) {
         this.getModel().setValue("pagenumtype", pageNumType);
      }

      Object pageSeparation = jsonData.get("pageSeparation");
      if (StringUtils.isNotBlank(pageSeparation)) {
         this.getModel().setValue("pageseparation", pageSeparation);
      }

      Object printPreviewType = jsonData.get("previewtype");
      if (StringUtils.isNotBlank(printPreviewType)) {
         this.getModel().setValue("previewtype", printPreviewType);
      }

      Object hideLocalPreview = jsonData.get("nlocalpreview");
      if (hideLocalPreview instanceof Boolean) {
         this.getModel().setValue("nlocalpreview", hideLocalPreview);
      }

   }

   private Map<String, String> getTemplates(String formNumber) {
      // With template org isolation the service returns only templates the user may use; otherwise
      // every enabled management record for the form is listed.
      return ParamUtils.isTemplateOrgIsolated() ? PrintTemplateServiceFactory.getService().getUserPermPrintTemplateMap(formNumber) : this.getNewTemplates(formNumber);
   }

   /**
    * Builds an ordered id-to-name map. Example: records A (type "B", name "V1"), C (type other,
    * blank name) and D (no template object) give {A:"V1"} plus C and D queued for the metadata
    * lookup below.
    */
   private Map<String, String> getNewTemplates(String formNumber) {
      QFBuilder qfBuilder = new QFBuilder();
      qfBuilder.add(BILLFORMID, "=", formNumber);
      qfBuilder.add(ENABLE, "!=", DISABLE);
      DynamicObject[] printTplDynObjArray = BusinessDataServiceHelper.load(BOS_MANAGEPRINTTPL, String.join(",", TYPE, PRINTTPLID), qfBuilder.toArray());
      Map<String, String> templateMap = new LinkedHashMap<>(printTplDynObjArray.length);
      List<Object> oldPrintMeatIdList = new ArrayList<>(printTplDynObjArray.length);

      for(DynamicObject printTplDynObj : printTplDynObjArray) {
         String type = printTplDynObj.getString(TYPE);
         DynamicObject printTplMetaDynObj = printTplDynObj.getDynamicObject(PRINTTPLID);
         Object printTplId = printTplDynObj.get(PRINTTPLID_ID);
         // No loaded template object means the name can only come from the form metadata.
         if (printTplMetaDynObj == null) {
            oldPrintMeatIdList.add(printTplId);
         } else {
            String name = printTplMetaDynObj.getString("name");
            if (!NEW_TPL_TYPE.equals(type)) {
               if (StringUtils.isBlank(name)) {
                  oldPrintMeatIdList.add(printTplId);
               } else {
                  templateMap.put(String.valueOf(printTplId), name);
               }
            } else {
               templateMap.put(String.valueOf(printTplId), name);
            }
         }
      }

      if (oldPrintMeatIdList.isEmpty()) {
         return templateMap;
      } else {
         // templates without a resolvable name are read from the form metadata instead
         qfBuilder.clear();
         // One "in" query fetches all queued ids; their names are appended after the others, so
         // they appear last in the combo.
         qfBuilder.add("id", "in", oldPrintMeatIdList);
         DynamicObject[] printTplMetaDynObjArray = BusinessDataServiceHelper.load(FormID_Formmeta, String.join(",", "id", "name"), qfBuilder.toArray(), (String)null);

         for(DynamicObject printTplMetaDynObj : printTplMetaDynObjArray) {
            templateMap.put(printTplMetaDynObj.getString("id"), printTplMetaDynObj.getString("name"));
         }

         return templateMap;
      }
   }

   /**
    * Replaces the combo's items with one item per map entry, value the template id and caption its
    * name, in map order.
    */
   private void initDefaultCombo(String controlKey, Map<String, String> templatesMap, boolean notEmpty) {
      ComboEdit defaultCombo = (ComboEdit)this.getView().getControl(controlKey);
      List<ComboItem> comboItems = new ArrayList<>(templatesMap.size());

      for(Map.Entry<String, String> entry : templatesMap.entrySet()) {
         ComboItem item = new ComboItem();
         item.setValue(entry.getKey());
         item.setCaption(new LocaleString(entry.getValue()));
         comboItems.add(item);
      }

      defaultCombo.setComboItems(comboItems);
      // For the default template combo the default record from the management tool is preselected;
      // initSetting runs later and may override it with the user's saved default.
      if ("defaulttemplate".equals(controlKey)) {
         String formId = (String)this.getView().getFormShowParameter().getCustomParam("formid");
         String defaulttpId = this.getDefaulttplInManangeTool(formId);
         if (StringUtils.isNotBlank(defaulttpId)) {
            this.getModel().setValue("defaulttemplate", defaulttpId);
         }
      }

   }

   protected void saveSetting() {
      String settingData = this.buildSettingData();
      String formId = (String)this.getView().getFormShowParameter().getCustomParam("formid");
      String userId = RequestContext.get().getUserId();
      String key = formId + CONFIG_COMMON_SUFFIX;
      // The common setting is written only while this boolean parameter is false, its default when
      // unset; a blank setting clears the stored key instead of writing it.
      boolean isEnhancedPrintEnable = BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.voucher.enhanced.print.enable", false);
      if (!isEnhancedPrintEnable) {
         if (StringUtils.isBlank(settingData)) {
            UserConfigServiceHelper.clearSetting(Long.parseLong(userId), key);
         } else {
            UserConfigServiceHelper.setSetting(Long.parseLong(userId), key, settingData);
         }
      }

      Map<String, String> cusData = new HashMap<>();
      String sumfilter = (String)this.getModel().getValue(SUMFILTER);
      // excludezero is stored as "1" or "0"; sumfilter may be stored as null.
      String excludezero = (Boolean)this.getModel().getValue(EXCLUSEZERO) ? "1" : "0";
      cusData.put(SUMFILTER, sumfilter);
      cusData.put(EXCLUSEZERO, excludezero);
      key = formId + CONFIG_CUSTOM_SUFFIX;
      // The custom setting is always written, whatever the parameter above says.
      UserConfigServiceHelper.setSetting(Long.parseLong(userId), key, SerializationUtils.toJsonString(cusData));
      this.getView().close();
   }

   private String buildSettingData() {
      // Key names mirror those read by initSetting; blank optional fields are left out so they
      // keep their defaults on the next load.
      Map<String, Object> data = new LinkedHashMap<>();
      String defaulttemplate = (String)this.getModel().getValue("defaulttemplate");
      if (StringUtils.isNotBlank(defaulttemplate)) {
         data.put("templateid", defaulttemplate);
      }

      Object printerObj = this.getModel().getValue("defaultprinter");
      if (printerObj != null) {
         // The printer is stored as the primary key of the selected printer object.
         data.put("printerid", ((DynamicObject)printerObj).getPkValue());
      }

      int entryRowCount = this.getModel().getEntryRowCount(Key_BaseGrid);
      List<Map<String, Object>> baseEntity = new ArrayList<>(entryRowCount);

      // Every base row is written, including rows whose template is blank.
      for(int i = 0; i < entryRowCount; ++i) {
         String billtypeid = (String)this.getModel().getValue("billtypeid", i);
         String templateid = (String)this.getModel().getValue("templateid", i);
         Map<String, Object> billtypeprint = new HashMap<>();
         billtypeprint.put("billtypeid", billtypeid);
         billtypeprint.put("templateid", templateid);
         baseEntity.add(billtypeprint);
      }

      if (!baseEntity.isEmpty()) {
         data.put("basesetting", baseEntity);
      }

      List<DynamicObject> objs = this.getModel().getEntryEntity(Key_ADVGrid);
      // complexsetting and previewtype are put without any check, unlike the fields around them.
      data.put("complexsetting", objs);
      Object hSavePage = this.getModel().getValue("hsavepage");
      if (StringUtils.isNotBlank(hSavePage)) {
         data.put("hSavePage", hSavePage);
      }

      Object vSavePage = this.getModel().getValue("vsavepage");
      if (StringUtils.isNotBlank(vSavePage)) {
         data.put("vSavePage", vSavePage);
      }

      Object pageNumType = this.getModel().getValue("pagenumtype");
      if (StringUtils.isNotBlank(pageNumType)) {
         data.put("pageNumType", pageNumType);
      }

      Object pageSeparation = this.getModel().getValue("pageseparation");
      if (StringUtils.isNotBlank(pageSeparation)) {
         data.put("pageSeparation", pageSeparation);
      }

      Object previewtype = this.getModel().getValue("previewtype");
      data.put("previewtype", previewtype);
      Object nlocalpreview = this.getModel().getValue("nlocalpreview");
      if (nlocalpreview instanceof Boolean) {
         data.put("nlocalpreview", nlocalpreview);
      }

      return data.isEmpty() ? "" : SerializationUtils.toJsonString(data);
   }

   private void showFilterEditer() {
      int currentRowIndex = this.getModel().getEntryCurrentRowIndex(Key_ADVGrid);
      Object name = this.getModel().getValue("filtername", currentRowIndex);
      Object condition = this.getModel().getValue("filtercondition", currentRowIndex);
      Object type = this.getModel().getValue("filtertype", currentRowIndex);
      // Rows of filter type 2, the type validAdvSetting allows only once, do not open the editor.
      if (Integer.parseInt(type.toString()) != 2) {
         String formId = (String)this.getView().getFormShowParameter().getCustomParam("formid");
         String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
         FormMetadata formMeta = (FormMetadata)MetadataDao.readMeta(id, MetaCategory.Form);
         String entityId = formMeta.getEntityId();
         // When the form's entity id differs from its own id, the editor receives the entity's
         // number so conditions are built on the entity's fields.
         if (!id.equals(entityId)) {
            formId = MetadataDao.getNumberById(entityId);
         }

         FormShowParameter showParameter = new FormShowParameter();
         showParameter.setFormId("bos_printfilterediter");
         showParameter.setCustomParam("formid", formId);
         showParameter.setCustomParam("name", name);
         showParameter.setCustomParam("condition", condition);
         showParameter.getOpenStyle().setShowType(ShowType.Modal);
         // The action id "filtername" routes the editor's result back to closedCallBack.
         CloseCallBack closeCallBack = new CloseCallBack(this, "filtername");
         showParameter.setCloseCallBack(closeCallBack);
         this.getView().showForm(showParameter);
      }

   }

   /**
    * Returns only the first failing rule: more than one type 2 row, or else any enabled row
    * without a template. Rows with types [2, 2] give the first message even if templates are also
    * missing.
    */
   private String validAdvSetting() {
      String message = "";
      DynamicObjectCollection objs = this.getModel().getEntryEntity(Key_ADVGrid);
      int filtertypecount = 0;
      boolean existTemplateid = true;

      for(DynamicObject obj : objs) {
         if (Integer.parseInt(obj.getString("filtertype")) == 2) {
            ++filtertypecount;
         }

         if (obj.getBoolean("enable") && StringUtils.isEmpty(obj.getString("filtertemplateid"))) {
            existTemplateid = false;
         }
      }

      if (filtertypecount > 1) {
         message = ResManager.loadKDString("仅允许添加一条类型为“其它”的条件。", "VoucherPrintSettingPlugin_1", "bos-form-business", new Object[0]);
      } else if (!existTemplateid) {
         message = ResManager.loadKDString("启用条件时，打印模板不能为空。", "VoucherPrintSettingPlugin_2", "bos-form-business", new Object[0]);
      }

      return message;
   }

   /**
    * Returns the primary key of the first cached default management record for the form that
    * references a template, in map iteration order, or null when there is none.
    */
   protected String getDefaulttplInManangeTool(String formId) {
      String tplId = null;
      QFilter[] qFilters = new QFilter[]{new QFilter(BILLFORMID, "=", formId), new QFilter("isdefault", "=", Boolean.TRUE)};
      Map<Object, DynamicObject> cacheDatas = BusinessDataServiceHelper.loadFromCache("bas_manageprinttpl", "printtplid.id", qFilters);
      if (!cacheDatas.isEmpty()) {
         Iterator iterator = cacheDatas.entrySet().iterator();

         DynamicObject printtplObj;
         // Entries with a null template reference are skipped; the loop ends on the first non-null
         // one or when entries run out.
         do {
            if (!iterator.hasNext()) {
               return tplId;
            }

            Map.Entry<Object, DynamicObject> cacheData = (Map.Entry)iterator.next();
            DynamicObject manageToolObj = cacheData.getValue();
            printtplObj = (DynamicObject)manageToolObj.get(PRINTTPLID);
         } while(printtplObj == null);

         tplId = (String)printtplObj.getPkValue();
      }

      return tplId;
   }

   /**
    * True only when a management record points at this template id with enable equal to "1"; every
    * restore and preset path uses this before setting a template.
    */
   private boolean isExistEnableTpl(Object tplId) {
      boolean isExist = false;
      QFilter[] qFilters = new QFilter[]{new QFilter(PRINTTPLID, "=", tplId), new QFilter(ENABLE, "=", "1")};
      isExist = QueryServiceHelper.exists("bas_manageprinttpl", qFilters);
      return isExist;
   }
}
