/*
 * Backs a dialog that saves the voucher open in the parent view as a new template voucher. The
 * caller passes header values and the entry rows as custom show parameters, and the dialog's check
 * boxes choose which header and entry fields are copied. On the save button the template is built
 * from those parameters, plus extension and extra-local-currency fields read straight from the
 * parent voucher's model. It is then submitted through the operation service. Success notifies the
 * parent and closes the dialog; failure shows the operation result in the dialog.
 */
package kd.fi.gl.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.business.service.voucher.mc.MulLocalConfig;
import kd.fi.gl.common.TemplateVoucherExtFieldMapper;
import kd.fi.gl.enums.ApplyType;
import kd.fi.gl.util.CommonAssistUtil;

public class OutputToTemplateVoucherPlugin extends AbstractBillPlugIn {

    /**
     * Field keys shared by the dialog model and the template voucher, so the number and name typed
     * in the dialog become the template's.
     */
    public static final String NUMBER = "number";
    public static final String NAME = "name";

    // 注册监听
    public void registerListener(EventObject e) {
        // 点击事件
        this.addClickListeners(new String[] { "btnsave" });
    }

    public void afterCreateNewData(EventObject e) {
        // 如果是新建页面，设置部分字段的初始值
        IDataModel model = this.getModel();
        // Every copy option starts switched on; only a ticked option is copied.
        model.setValue("vouchertype", Boolean.valueOf(true));
        model.setValue("description", Boolean.valueOf(true));
        model.setValue("attachment", Boolean.valueOf(true));
        model.setValue("edescription", Boolean.valueOf(true));
        model.setValue("account", Boolean.valueOf(true));
        model.setValue("assgrp", Boolean.valueOf(true));
        model.setValue("currency", Boolean.valueOf(true));
        model.setValue("e_amountfor", Boolean.valueOf(true));
        model.setValue("quantity", Boolean.valueOf(true));
        model.setValue("price", Boolean.valueOf(true));
        model.setValue("cashflow", Boolean.valueOf(true));
        // Runs after the defaults are set, so every new dialog also has its group picker limited.
        initGroup();
    }
    private void initGroup(){
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> datas = parameter.getCustomParams();
        BasedataEdit curperiod = (BasedataEdit)this.getControl("group");
        // Shows only groups whose org id equals the org custom parameter, so the template cannot
        // be put into another org's group.
        QFilter f=new QFilter("org.id","=",datas.get("org"));
        curperiod.setQFilter(f);
    }

    private DynamicObject createTemplateVoucher(Map<String, Object> datas, List<Map<String, Object>> entrys) {
        IDataModel model = this.getModel();
        IFormView parentView = this.getView().getParentView();
        // Without a parent voucher view or model there is nothing to read extension fields from,
        // so null is returned and no template is built.
        if (parentView == null) {
            return null;
        }
        IDataModel voucherModel = parentView.getModel();
        if (voucherModel == null) {
            return null;
        }


        // A new, unsaved template voucher; entries are appended to its voucherentity collection
        // below in the same order as entrys.
        DynamicObject templatevoucher = new DynamicObject(EntityMetadataCache.getDataEntityType("gl_templatevoucher"));
        DynamicObjectCollection templatevoucherentrys = templatevoucher.getDynamicObjectCollection("voucherentity");
        templatevoucher.set(NUMBER, model.getValue(NUMBER));
        templatevoucher.set(NAME, model.getValue(NAME));
        templatevoucher.set("creator", datas.get("creator"));
        templatevoucher.set("createtime", new Date());
        if (Boolean.TRUE.equals(model.getValue("vouchertype"))) {
            templatevoucher.set("vouchertype", datas.get("vouchertype"));
        }
        if (Boolean.TRUE.equals(model.getValue("description"))) {
            templatevoucher.set("description", datas.get("description"));
        }
        // The org parameter may arrive as any type; its string form is parsed as a long id, so it
        // must be numeric, and the org is then loaded from the cache.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(datas.get("org").toString())), "bos_org");
        templatevoucher.set("org", org);
        templatevoucher.set("book", datas.get("book"));
        templatevoucher.set("bookstype", datas.get("booktype"));
        templatevoucher.set("localcur", Long.valueOf(datas.get("localcur").toString()));
        // 设置为启用
        templatevoucher.set("enable", "1");
        // Templates exported here are always marked as manually applied.
        templatevoucher.set("applytype",  ApplyType.MANUAL.getType());
        templatevoucher.set("cfdc", datas.get("cfdc"));
        // 如果分组不为空，设置分组
        Object group = model.getValue("group");
        if (group != null) {
            templatevoucher.set("group", group);
        }

        // Extension fields that exist on both the voucher and the template are copied from the
        // parent voucher's model, not from the custom parameters.
        TemplateVoucherExtFieldMapper extFieldMapper = new TemplateVoucherExtFieldMapper();
        extFieldMapper.getSameHeadFields().forEach(k -> {
            // 设置拓展字段的值
            Object value = voucherModel.getValue(k);
            if (value instanceof DynamicObject) {
                // A base data value is reduced to its primary key, so the template stores an id.
                value = ((DynamicObject) value).getPkValue();
            }
            templatevoucher.set(k, value);
            IDataEntityProperty prop = extFieldMapper.getTemplateVoucherProp(k);
            // For a base data property the id is also written to its reference id field, so the
            // object field and the id field hold the same value.
            if(prop instanceof BasedataProp){
                templatevoucher.set(((BasedataProp) prop).getRefIdProp().getName(), value);
            }
        });

        long orgId = (long) voucherModel.getValue("org_id");
        long bookTypeId = (long) voucherModel.getValue("booktype_id");
        // Each extra local currency enabled for the voucher's org and book type adds one head
        // currency field and per-row debit and credit fields; with none enabled, both loops do
        // nothing.
        MulLocalConfig[] mulLocalConfigs = MulLocalConfig.enabledConfigs(orgId, bookTypeId);
        for (MulLocalConfig mulLocalConfig : mulLocalConfigs) {
            templatevoucher.set(mulLocalConfig.getCurrencyField(),
                    getValueFromVoucherModel(voucherModel, mulLocalConfig.getCurrencyField(), -1));
        }

        // 遍历所有需要拷贝的分录
        for (int i = 0; i < entrys.size(); i++) {
            Map<String, Object> entry = entrys.get(i);
            DynamicObject templatevoucherentry = new DynamicObject((templatevoucherentrys.getDynamicObjectType()));
            // Sequence numbers start at 1, so entry i gets seq i + 1.
            templatevoucherentry.set("seq", Integer.valueOf(i + 1));
            int index = 0;
            // Copies common assist fields numbered from 1 upward until the entry type lacks the
            // next number; if the type has fields 1 to 3, numbers 1, 2 and 3 are copied and the
            // loop stops at 4. A field is set only when the row map holds its key.
            while (templatevoucherentry.containsProperty(CommonAssistUtil.getComassistField(++index))) {
                if (entry.containsKey(CommonAssistUtil.getComassistField(index))) {
                    templatevoucherentry.set(CommonAssistUtil.getComassistField(index),
                            entry.get(CommonAssistUtil.getComassistField(index)));
                }
            }
            // 拷贝相同字段的值
            if (Boolean.TRUE.equals(model.getValue("edescription"))) {
                templatevoucherentry.set("edescription", entry.get("edescription"));
            }
            if (Boolean.TRUE.equals(model.getValue("account"))) {
                templatevoucherentry.set("account", entry.get("account"));
            }
            if (Boolean.TRUE.equals(model.getValue("assgrp"))) {
                templatevoucherentry.set("assgrp", entry.get("assgrp"));
            }
            // The main cash flow assist group, like measureunit below, is copied whatever the
            // check boxes say.
            templatevoucherentry.set("maincfassgrp", entry.get("maincfassgrp"));
            // 分录方向为空时默认取 1
            templatevoucherentry.set("entrydc", StringUtils.isBlank(entry.get("entrydc")) ? "1" : entry.get("entrydc"));
            if (Boolean.TRUE.equals(model.getValue("e_amountfor"))) {
                templatevoucherentry.set("debitori", entry.get("debitori"));
                templatevoucherentry.set("creditori", entry.get("creditori"));
                // The row map's oriamount becomes the template's amountfor.
                templatevoucherentry.set("amountfor", entry.get("oriamount"));
                templatevoucherentry.set("localrate", entry.get("localrate"));
                templatevoucherentry.set("debitlocal", entry.get("debitlocal"));
                templatevoucherentry.set("creditlocal", entry.get("creditlocal"));
            }
            if (Boolean.TRUE.equals(model.getValue("currency"))) {
                templatevoucherentry.set("currency", entry.get("currency"));
            }
            if (Boolean.TRUE.equals(model.getValue("quantity"))) {
                templatevoucherentry.set("quantity", entry.get("quantity"));
            }
            if (Boolean.TRUE.equals(model.getValue("price"))) {
                templatevoucherentry.set("price", entry.get("price"));
            }
            templatevoucherentry.set("measureunit", entry.get("measureunit"));
            if (Boolean.TRUE.equals(model.getValue("cashflow"))) {
                templatevoucherentry.set("maincfitem", entry.get("maincfitem"));
                templatevoucherentry.set("maincfamount", entry.get("maincfamount"));
                templatevoucherentry.set("suppcfitem", entry.get("suppcfitem"));
                templatevoucherentry.set("suppcfamount", entry.get("suppcfamount"));
            }
            // Held in an effectively final local because the lambda below cannot capture the
            // changing loop counter.
            int row = i;
            // 拷贝拓展字段的值
            extFieldMapper.getSameEntryFields().forEach(k -> {
                // Row i of the parameter list is matched with row i of the parent voucher's entry
                // grid, so both must list the entries in the same order.
                Object value = getValueFromVoucherModel(voucherModel, k, row);
                templatevoucherentry.set(k, value);
                IDataEntityProperty prop = extFieldMapper.getTemplateVoucherProp(k);
                if(prop instanceof BasedataProp){
                    templatevoucherentry.set(((BasedataProp) prop).getRefIdProp().getName(), value);
                }
            });

            for (MulLocalConfig mulLocalConfig : mulLocalConfigs) {
                templatevoucherentry.set(mulLocalConfig.getDebitField(),
                        getValueFromVoucherModel(voucherModel, mulLocalConfig.getDebitField(), i));
                templatevoucherentry.set(mulLocalConfig.getCreditField(),
                        getValueFromVoucherModel(voucherModel, mulLocalConfig.getCreditField(), i));
            }
            templatevoucherentrys.add(templatevoucherentry);
        }
        return templatevoucher;
    }

    private Object getValueFromVoucherModel(IDataModel voucherModel, String key, int rowIndex) {
        Object value;
        // A negative row index reads a head field, and any other index reads that row of an entry
        // field; a base data value comes back as its primary key.
        if (rowIndex < 0) {
            value = voucherModel.getValue(key);
        } else {
            value = voucherModel.getValue(key, rowIndex);
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        } else {
            return value;
        }
    }

    @SuppressWarnings("unchecked")
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        String btnKey = btn.getKey();
        if (btnKey.equals("btnsave")) {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Map<String, Object> datas = parameter.getCustomParams();
            // voucherEntry is expected to be a list holding one map per entry row, keyed by entry
            // field.
            List<Map<String, Object>> entrys = (List<Map<String, Object>>) (parameter.getCustomParam("voucherEntry"));
            DynamicObject templatevoucher = createTemplateVoucher(datas, entrys);
            // The single template is sent through the template voucher's submit operation.
            OperationResult operationResult =
                    invokeOperationService("gl_templatevoucher", "submit", new DynamicObject[] { templatevoucher });
            if (operationResult.isSuccess()) {
                // The notice goes to the parent view because this dialog is closed right after.
                this.getView().getParentView().showSuccessNotification(
                        ResManager.loadKDString("导出为模式凭证成功。", "OutputToTemplateVoucherPlugin_0", "fi-gl-formplugin"));
                this.getView().close();
            } else {
                getView().showOperationResult(operationResult);
            }
        }
    }

    private OperationResult invokeOperationService(String entityNumber, String operKey, DynamicObject[] dataEntities) {
        // The operation's type is looked up in the entity's metadata by operation key, and the
        // operation is then run under that type with default options.
        Map<String, Object> op = EntityMetadataCache.getProvider().getDataEntityOperate(entityNumber, operKey);
        String type = (String) op.get("type");
        return OperationServiceHelper.executeOperate(type, entityNumber, dataEntities, OperateOption.create());
    }
}
