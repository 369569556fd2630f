/*
 * Drives the form for editing one reciprocal scheme. When a new record is created, it fills the
 * account table, use org and currency from the custom params set by whoever opened it. Clicking
 * the voucher filter field opens a modal filter form seeded with the current filter JSON, account
 * table and org. The description and JSON returned by that form are written back in an order that
 * keeps propertyChanged from wiping the JSON. The account picker is limited to leaf accounts with
 * accheck set, in the chosen org and account table, and save is refused when the number is empty
 * or the filter JSON is longer than 2000 characters.
 */
package kd.fi.gl.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.util.GLUtil;

public class ReciprocalSchemeEditPlugin extends AbstractFormPlugin {

    /**
     * Form id of the modal voucher filter form opened by showVoucherFilterForm.
     */
    private static final String GL_VOUCHER_FILTER = "gl_voucher_filter";

    private static final String ORG = "org";

    protected static final String ID = "id";
    protected static final String USEORG = "useorg";
    protected static final String VOUCHERFILTER = "voucherfilter";
    protected static final String VOUCHERFILTERJSON = "voucherfilterjson";
    protected static final String ACCOUNTTABLE = "accounttable";
    protected static final String SRCACCTABLE = "srcacctable";
    protected static final String RECIPROCALSCHEMEFIELD = "reciprocalschemefield";
    /**
     * Suffix added to a basedata field key to read or write its id directly, e.g. "useorg" + "_id"
     * gives "useorg_id".
     */
    protected static final String _ID = "_id";

    public ReciprocalSchemeEditPlugin() {
    }

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration, click() would never receive clicks on the voucher filter
        // control.
        this.addClickListeners(new String[]{VOUCHERFILTER});
    }

    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control) evt.getSource();
        if (VOUCHERFILTER.equals(ctlSource.getKey())) {
            showVoucherFilterForm();
        }
    }

    /**
     * Passes the stored JSON, account table id and org id so the filter form can show the
     * conditions already saved for this scheme. The result comes back through closedCallBack.
     */
    private void showVoucherFilterForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(GL_VOUCHER_FILTER);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String voucherfilter = (String) this.getModel().getValue(VOUCHERFILTERJSON);
        Long srcacctableid = (Long) this.getModel().getValue(ACCOUNTTABLE + _ID);
        showParameter.setCustomParam(VOUCHERFILTERJSON, voucherfilter);
        showParameter.setCustomParam(SRCACCTABLE, srcacctableid);
        Long orgId = (Long) this.getModel().getValue(USEORG + _ID);
        showParameter.setCustomParam(ORG, orgId);
        showParameter.setCustomParam(RECIPROCALSCHEMEFIELD, true);
        // The action id VOUCHERFILTER is what closedCallBack checks to recognise this form's
        // result.
        CloseCallBack closeCallBack = new CloseCallBack(this, VOUCHERFILTER);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();

        switch (propertyName) {
            case VOUCHERFILTER:
                // 置空时，清除过滤条件
                if (StringUtils.isEmpty(e.getChangeSet()[0].getNewValue() + "")) {
                    // Resets the JSON to an empty filterRow list so the stored conditions match
                    // the cleared description.
                    this.getModel().setValue(VOUCHERFILTERJSON, "{\"filterRow\":[]}");
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Null return data means the filter form was closed without returning anything, so the
        // model is left as it was.
        if (closedCallBackEvent.getReturnData() != null) {
            String actionId = closedCallBackEvent.getActionId();
            if (VOUCHERFILTER.equals(actionId)) {
                @SuppressWarnings("unchecked") Map<String, String> dataMap =
                        (Map<String, String>) closedCallBackEvent.getReturnData();
                // The returned map holds the readable description under VOUCHERFILTER and the
                // condition JSON under VOUCHERFILTERJSON.
                String desc = dataMap.get(VOUCHERFILTER);
                // Replaces each run of eight spaces with two, e.g. sixteen spaces become four.
                desc = desc.replaceAll("        ", "  ");
                // The JSON is set before the description because setting the description fires
                // propertyChanged. If the description were empty, that handler would overwrite the
                // JSON with the empty filterRow list.
                this.getModel().setValue(VOUCHERFILTERJSON, dataMap.get(VOUCHERFILTERJSON));
                this.getModel().setValue(VOUCHERFILTER, desc);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // On add-new, ReciprocalSchemeListPlugin.beforeShowBill sets the accounttable and org
        // custom params read here.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, Object> map = fsp.getCustomParams();
        // Without custom params, the new record keeps its defaults and no currency lookup runs.
        if (map == null || map.isEmpty()) {
            return;
        }
        // A missing key becomes 0. Each value is parsed from its string form, so both string and
        // numeric params work, e.g. the org passed as "100" becomes 100L.
        Long accountTableId = map.get(ACCOUNTTABLE) == null ? Long.valueOf(0) : Long.valueOf(map.get(ACCOUNTTABLE).toString());
        Long orgId = map.get(ORG) == null ? Long.valueOf(0) : Long.valueOf(map.get(ORG).toString());
        Long booksTypeId = map.get("accounttype") == null ? Long.valueOf(0) : Long.valueOf(map.get("accounttype").toString());
        // Both the basedata field and its _id field are set, so later code can read the account
        // table either way.
        this.getModel().setValue(ACCOUNTTABLE, accountTableId);
        this.getModel().setValue(ACCOUNTTABLE + _ID, accountTableId);
        this.getModel().setValue(USEORG + _ID, orgId);
        this.getModel().setValue(USEORG, orgId);
        this.getPageCache().put(ACCOUNTTABLE, accountTableId + "");
        // Looks up the account book for this org and books type and takes its base currency. If no
        // book matches, currency is left unset. When present, it is set as a one-element array.
        DynamicObject glBook =
                QueryServiceHelper.queryOne("gl_accountbook", "basecurrency", new QFilter[]{new QFilter(ORG, "=", orgId), new QFilter("bookstype", "=", booksTypeId)});
        if (glBook != null) {
            this.getModel().setValue("currency", new String[]{glBook.getString("basecurrency")});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The tip text is loaded from the resource key ReciprocalSchemeEditPlugin_2 each time data
        // is bound.
        Label tips = (Label) this.getControl("labelap2");
        tips.setText(ResManager.loadKDString("温馨提示：按业务日期先进先出模式下，仅支持按业务日期的顺序进行先进先出核销，不支持设置其他核销条件。如果需要设置个性化核销条件，请选择”按核销顺序核销”的模式。", "ReciprocalSchemeEditPlugin_2", "fi-gl-formplugin", new Object[0]));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit account = (BasedataEdit) this.getControl("account");
        account.addBeforeF7SelectListener(evt -> {

            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();

            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // (org,accountTable)
            DynamicObject org = ((DynamicObject) this.getModel().getValue(USEORG));
            // The account filter needs both the org id and the account table id, so the picker is
            // cancelled until both are chosen.
            if (org == null || this.getModel().getValue(ACCOUNTTABLE) == null) {
                evt.setCancel(true);
                return;
            }
            QFilter filter = AccountUtils.getAccountDataFilter(org.getLong(ID), ((DynamicObject) this.getModel().getValue(ACCOUNTTABLE)).getLong(ID));

            QFilter accounttableFilter = new QFilter("accounttable", "=", ((DynamicObject) this.getModel().getValue(ACCOUNTTABLE)).getLong("id"));
            QFilter isLeafQfFilter = new QFilter("isleaf", "=", "1");
            QFilter isAccheckFilter = new QFilter("accheck", "=", "1");
            // Keeps only accounts whose end date is on or after GLUtil.getEndDate().
            QFilter qdate = new QFilter("enddate", ">=", GLUtil.getEndDate());

            // These conditions are appended to the picker list's own filter list, so they are
            // added to any filters it already has.
            qFilters.add(qdate);
            qFilters.add(filter);
            qFilters.add(accounttableFilter);
            qFilters.add(isLeafQfFilter);
            qFilters.add(isAccheckFilter);

            sp.setCustomParam("acct_filter", true);

        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        // Only form operations are checked, and only the save key is validated. The first failing
        // check shows a tip and cancels the save.
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOp = (FormOperate) args.getSource();
            IDataModel model = getModel();
            String operateKey = formOp.getOperateKey();
            if ("save".equals(operateKey)) {
                String number = (String) model.getValue("number");
                String voucherfilterjson = (String) model.getValue(VOUCHERFILTERJSON);
                if (kd.bos.util.StringUtils.isEmpty(number)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入编码。", "ReciprocalSchemeEditPlugin_0", "fi-gl-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // Null or empty JSON passes. A JSON text of 2001 characters is rejected, while
                // exactly 2000 is allowed.
                if (kd.bos.util.StringUtils.isNotEmpty(voucherfilterjson) && voucherfilterjson.length() > 2000) {
                    this.getView().showTipNotification(ResManager.loadKDString("“凭证过滤”输入长度超出限定范围【0，2000】。", "ReciprocalSchemeEditPlugin_1", "fi-gl-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }


}
