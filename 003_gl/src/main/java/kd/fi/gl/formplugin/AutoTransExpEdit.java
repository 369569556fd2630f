/*
 * Edits one expression row of an automatic transfer scheme (自动转账) and hands it back to the form
 * that opened it. afterCreateNewData fills the model from the caller's custom parameters. It
 * either rebuilds a saved row from the serialized "value" string or copies the "comassist"
 * parameters. afterBindData then caches the base currency and applies changeAccount.
 * changeAccount, also run when the account changes, shows, locks or clears the assist group,
 * currency, unit and quantity fields to match the account. F7 listeners narrow the account,
 * currency and unit lists. The OK button checks that an account is chosen, returns the serialized
 * entity with its autoRowId, and closes the form.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.info.scheme.AutoTransScheme;
import kd.fi.gl.finalprocess.service.impl.AutoTransService;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;

/**
 * 自动转账-表达式
 **/
public class AutoTransExpEdit extends AbstractBillPlugIn implements ClickListener {

    /**
     * Model field and control keys used throughout this plugin; btnOk is the only click key
     * handled.
     */
    private static final String org = "org";
    private static final String autoRowKey = "autorowid";
    private static final String accountKey = "account";
    private static final String assgrpKey = "assgrp";
    private static final String currencyKey = "currency";
    private static final String unitKey = "unit";
    private static final String qtyKey = "qty";
    private static final String amountTypeKey = "amounttype";
    private static final String periodRange = "periodrange";
    private static final String btnOk = "okbtn";


    /**
     * Registers the OK click and three F7 filters; the currency and unit filters read the account
     * at selection time, so they follow later account changes.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(btnOk);
        IFormView formView = GLUtil.getSpecifiedUpperFormView(getView(), new AutoTransConstant());
        // The account F7 is restricted only when an enclosing auto-transfer form is found; its
        // scheme builds the account filters, with ismanual = true as the extra condition.
        if (formView != null) {
            QFilter customFilter = new QFilter("ismanual", "=", true);
            AutoTransScheme scheme = new AutoTransScheme(formView.getModel().getDataEntity());
          List<QFilter> filterList = new AutoTransService(scheme).getAccountFilterInVersion(customFilter).toList();
            GLUtil.registerListener((BasedataEdit)getView().getControl(accountKey), filterList, true);
        }
        // The currency list is filtered only when the chosen account's acctcurrency is
        // "descurrency"; otherwise the list is left as the platform shows it.
        BasedataEdit curEdit = (BasedataEdit) getControl(currencyKey);

        curEdit.addBeforeF7SelectListener(evt -> {
            // 选择科目的时候，如果是双币核算，币别选择该科目包含的币别
            DynamicObject accoutDyn = (DynamicObject) getModel().getValue(accountKey);
            if (accoutDyn != null) {
                List<Long> ids = new ArrayList<>();
                // 双币核算的币别
                if("descurrency".equals(accoutDyn.get("acctcurrency"))) {
                    DynamicObjectCollection coll = (DynamicObjectCollection) accoutDyn.get("currencyentry");
                    for (DynamicObject dyn : coll) {
                        Long acctCur = dyn.getLong("currency_id");
                        ids.add(acctCur);
                    }
                    QFilter filter = new QFilter("id", "in", ids);
                    ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
                }
            }
        });

        BasedataEdit unitEdit = (BasedataEdit) getControl(unitKey);
        // A measureunitgroup_id of 0 means the account has no unit group; setFilter then receives
        // null instead of a group condition.
        unitEdit.addBeforeF7SelectListener(evt -> {
            // 计量单位按科目的计量单位组过滤
            DynamicObject accoutDyn = (DynamicObject) getModel().getValue(accountKey);
            if (accoutDyn != null) {
                Long groupId = accoutDyn.getLong("measureunitgroup_id");
                QFilter filter = null;
                if (groupId != 0) {
                    filter = new QFilter("group.id", "=", groupId);
                }
                ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
            }
        });
    }

    /**
     * Header values come first, then enableKey, then either the restored row or the comassist
     * values; nothing happens when the caller passed no custom parameters.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Map<String, Object> customValue =  formShowParameter.getCustomParams();

        if (customValue == null)
            return;

        IDataModel model = this.getModel();

        Object accountTableId = customValue.get("accountTableId");
        if (accountTableId != null)
            this.getPageCache().put("accountTableId",  accountTableId.toString());

        Object orgVal = customValue.get(org);
        Object assgrpRowVal = customValue.get("autoRowId");
        Object baseCurrencyId = customValue.get("baseCurrency");

        model.setValue(org,  orgVal);
        model.setValue(autoRowKey,  assgrpRowVal);
        model.setValue(currencyKey, baseCurrencyId);

        // No account is set at this point unless the caller passed one under this key, so the
        // dependent fields normally start disabled and hidden.
        enableKey();

        if (customValue.get("value") != null ) {
            MainEntityType mainEntityType = model.getDataEntityType();
            DynamicObject dynamicObject = GlFormUtil.fromDynamicString((String)customValue.get("value"), mainEntityType);
            initDefault(dynamicObject);
        } else{
            // Without a saved row, each parameter whose key starts with "comassist" must hold a
            // fastjson JSON array; it is converted to a List and set as an array of ids.
            for(Map.Entry<String, Object> customValueEntry : customValue.entrySet()){
                String valueKey = customValueEntry.getKey();
                if(valueKey.startsWith("comassist")){
                    List valueIdList = com.alibaba.fastjson.JSONObject.toJavaObject((JSON) customValueEntry.getValue(), List.class);
                    model.setValue(valueKey, valueIdList.toArray());
                }
            }
        }
    }

    /**
     * baseCurrency is cached only here, and changeAccount reads it from the cache, so the currency
     * default for a "nocurrency" account depends on this step.
     */
    @Override
    public void afterBindData(EventObject eventobject) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        Map<String, Object> customValue =  formShowParameter.getCustomParams();

        if (customValue == null)
            return;

        Object accountTableId = customValue.get("accountTableId");

        Object baseCurrencyId = customValue.get("baseCurrency");

        if (accountTableId != null)
            this.getPageCache().put("accountTableId", accountTableId.toString());


        if (baseCurrencyId != null)
            this.getPageCache().put("baseCurrency", baseCurrencyId.toString());

        // Re-applies the account rules to the bound data; a null account returns early and keeps
        // the enableKey state.
        DynamicObject account = (DynamicObject) this.getModel().getValue("account");
        changeAccount(account);
    }

    /**
     * Copies a deserialized row into the model: org, account, assist group and unit by id,
     * currency as an object, qty and the two text fields as values.
     */
    private void initDefault(DynamicObject dyn) {
        IDataModel model = this.getModel();
        model.setValue(org, dyn.getLong("org_id"));
        model.setValue(accountKey, dyn.getLong("account_id"));
        model.setValue(assgrpKey, dyn.getLong("assgrp_id"));
        model.setValue(currencyKey, dyn.getDynamicObject(currencyKey));
        model.setValue(unitKey, dyn.getLong("unit_id"));
        model.setValue(qtyKey, dyn.getBigDecimal(qtyKey));
        model.setValue(amountTypeKey, dyn.getString(amountTypeKey));
        model.setValue(periodRange, dyn.getString(periodRange));

        //辅助核算字段
        List<String> allComAssistKeys = getModel().getDataEntityType().getAllFields().keySet().stream().filter(field -> field.startsWith("comassist"))
                .collect(Collectors.toList());
        // Only non-empty comassist collections are copied, so an empty saved collection leaves the
        // field's current value in place.
        for(String comAssistKey : allComAssistKeys){
            DynamicObjectCollection comAssistDys = dyn.getDynamicObjectCollection(comAssistKey);
            if (CollectionUtils.isNotEmpty(comAssistDys)) {
                model.setValue(comAssistKey,comAssistDys);
            }
        }
    }

    /**
     * Only locks fields when no account is set; re-enabling them is left to changeAccount.
     */
    private void enableKey() {
        if (getModel().getValue(accountKey) == null) {
            getView().setEnable(false, currencyKey, assgrpKey, unitKey, qtyKey);
            this.getView().setVisible(false, assgrpKey);
        }
    }

    /**
     * Only the first entry of the change set is read. A cleared account locks the dependent fields
     * again; any other account reapplies the rules.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();

        if (key == null)
            return;

        if (accountKey.equals(key)) {
            ChangeData[] data = e.getChangeSet();
            DynamicObject account = (DynamicObject) data[0].getNewValue();
            if (account == null) {
                enableKey();
                return;
            }
            changeAccount(account);
        }
    }

    /**
     * Three independent rules. isassist controls the assist group, acctcurrency "nocurrency"
     * forces and locks the currency, and isqty controls unit and qty. A field is cleared whenever
     * it is locked.
     */
    private void changeAccount(DynamicObject account) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        if (account == null)
            return;

        if (account.getBoolean("isassist")) {
            view.setVisible(true, assgrpKey);
            view.setEnable(true, assgrpKey);
        } else {
            model.setValue(assgrpKey, null);
            view.setVisible(false, assgrpKey);
            view.setEnable(false, assgrpKey);
        }

        if ("nocurrency".equals(account.getString("acctcurrency"))) {
            // For example, a cached "1001" sets currency 1001; a blank or missing cache entry sets
            // 0.
            String baseCurrencyStr = this.getPageCache().get("baseCurrency");

            long baseCurrencyId =0;
            if (!StringUtils.isBlank(baseCurrencyStr)) {
                baseCurrencyId = Long.parseLong(baseCurrencyStr);
            }

            model.setValue(currencyKey,  baseCurrencyId);
            view.setEnable(false, currencyKey);
        } else {
            view.setEnable(true, currencyKey);
        }
        if (account.getBoolean("isqty")) {
            view.setEnable(true, unitKey, qtyKey);
        } else {
            model.setValue(unitKey, null);
            model.setValue(qtyKey, null);
            view.setEnable(false, unitKey, qtyKey);
        }
    }

    /**
     * Fired for every registered click; only the OK button acts.
     */
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(btnOk)) {
            returnToData();
        }
    }

    private boolean checkMustFill() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // An account_id of 0 is treated as "no account chosen" and blocks the return.
        long accountId = (Long) model.getValue("account_id");
        if (accountId == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择会计科目。", "AutoTransExpEdit_0", "fi-gl-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * The whole data entity is serialized under "value" in the same form afterCreateNewData reads
     * back, and autoRowId lets the parent match the result to its row.
     */
    public void returnToData() {
        if (checkMustFill()) {
            Map<String, Object> para = new HashMap();

            para.put("value", GlFormUtil.toDynamicObjectJson(this.getModel().getDataEntity(true)));

            IFormView view = this.getView();

            para.put("autoRowId", this.getModel().getValue("autorowid"));

            view.returnDataToParent(para);
            view.close();
        }
    }

    /**
     * Turns off the unsaved-change check so closing after returnDataToParent does not prompt the
     * user.
     */
    public void beforeClosed(BeforeClosedEvent b) {
        super.beforeClosed(b);
        b.setCheckDataChange(false);
    }
}
