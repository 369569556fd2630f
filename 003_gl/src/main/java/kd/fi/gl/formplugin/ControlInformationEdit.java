/*
 * Drives the bill form that edits voucher control settings for one organization: an account table
 * plus six multi-select account lists that say which accounts a voucher must or must not carry on
 * the debit side, the credit side, either side, or both. On a new bill, afterCreateNewData fills
 * the model from the custom parameters passed by the opening form. It also calls setAccTableHide,
 * which runs getaccountTable, and that call stores a default account table in the page cache that
 * is then read back. initialize attaches F7 filters so that only tables and accounts valid for the
 * organization can be picked. propertyChanged clears the lists when the table changes and rejects
 * an account placed in two contradictory lists. A successful operation closes the form.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.util.GLUtil;

public class ControlInformationEdit extends AbstractBillPlugIn {

    /**
     * Property keys of the six multi-select account fields. They are also the case labels in
     * propertyChanged and the keys checked in checkAccountInput, so renaming one field means
     * changing both places.
     */
    private static final String DEBITMUSTRECORD = "debitmustrecord";
    private static final String CREDITMUSTRECORD = "creditmustrecord";
    private static final String DEBITNOTRECORD = "debitnotrecord";
    private static final String CREDITNOTRECORD = "creditnotrecord";
    private static final String DEBITORCREDITMUSTRECORD = "debitorcreditmustrecord";
    private static final String DEBITANDCREDITNOTRECORD = "debitandcreditnotrecord";
    /**
     * Each row of a multi-select field holds the chosen account under this sub-property; MASTERID
     * on that account is the value compared when looking for conflicts, and NAME is only used in
     * the tip text.
     */
    private static final String FBASEDATAID = "fbasedataid";
    private static final String MASTERID = "masterid";
    private static final String NAME = "name";
    private static final String ACCOUNTTABLE = "accounttable";
    private static final String ACCOUNTTABLE_ID = "accounttable_id";
    private static final String ORGID_ID = "orgid_id";
    private static final String BD_ACCOUNTVIEW = "bd_accountview";

    @Override
    public void initialize() {
        // The account table picker is limited to the IDs returned by getaccountTable for the
        // bill's organization. As a side effect, each opening of the picker also rewrites the
        // default table kept in the page cache.
        BasedataEdit accounttable = (BasedataEdit) this.getControl(ACCOUNTTABLE);
        accounttable.addBeforeF7SelectListener(e -> {
            // Reads the organization from the model at the moment the picker opens, so it follows
            // the bill's current org rather than the one the form was opened with.
            long orgId = (Long) this.getModel().getValue(ORGID_ID);
            List<Long> accountTables = getaccountTable(orgId);
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("id", QCP.in, accountTables));
            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        });

        // All six account lists share addAccountFilter, so they offer exactly the same candidate
        // accounts; only the conflict rules in checkAccountInput set them apart.
        MulBasedataEdit debitmustrecord = (MulBasedataEdit) this.getControl(DEBITMUSTRECORD);
        debitmustrecord.addBeforeF7SelectListener(this::addAccountFilter);

        MulBasedataEdit creditmustrecord = (MulBasedataEdit) this.getControl(CREDITMUSTRECORD);
        creditmustrecord.addBeforeF7SelectListener(this::addAccountFilter);

        MulBasedataEdit debitnotrecord = (MulBasedataEdit) this.getControl(DEBITNOTRECORD);
        debitnotrecord.addBeforeF7SelectListener(this::addAccountFilter);

        MulBasedataEdit creditnotrecord = (MulBasedataEdit) this.getControl(CREDITNOTRECORD);
        creditnotrecord.addBeforeF7SelectListener(this::addAccountFilter);

        MulBasedataEdit debitorcreditmustrecord = (MulBasedataEdit) this.getControl(DEBITORCREDITMUSTRECORD);
        debitorcreditmustrecord.addBeforeF7SelectListener(this::addAccountFilter);

        MulBasedataEdit debitandcreditnotrecord = (MulBasedataEdit) this.getControl(DEBITANDCREDITNOTRECORD);
        debitandcreditnotrecord.addBeforeF7SelectListener(this::addAccountFilter);
    }

    /**
     * Adds three filters to the account picker: the account table now chosen on the bill, the end
     * date equal to GLUtil.getEndDate(), and the base-data visibility filter of bd_accountview for
     * the organization. Each filter is added on top of whatever filters the picker already has.
     */
    private void addAccountFilter(BeforeF7SelectEvent e) {
        long orgId = (Long) this.getModel().getValue(ORGID_ID);
        Object accountTb = this.getModel().getValue(ACCOUNTTABLE_ID);
        long accountTableId;
        // With no table chosen, the filter compares accounttable_id with 0 instead of failing on a
        // null unbox.
        if (accountTb == null) {
            accountTableId = 0L;
        } else {
            accountTableId = (Long) accountTb;
        }
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("accounttable_id", QCP.equals, accountTableId));
        qFilters.add(new QFilter("enddate",QCP.equals, GLUtil.getEndDate()));
        qFilters.add(BaseDataServiceHelper.getBaseDataFilter(BD_ACCOUNTVIEW, orgId));
        ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter filterParam = showParam.getListFilterParameter();
        filterParam.getQFilters().addAll(qFilters);
    }

    /**
     * On loading an existing bill, only the visibility of the table field is recomputed; the saved
     * values come from the bound data.
     */
    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        this.setAccTableHide((Long) model.getValue(ORGID_ID));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        FormShowParameter form = this.getView().getFormShowParameter();
        // This must run before the accounttable value is set below, because setAccTableHide calls
        // getaccountTable, which puts defortAccountTable into the page cache that the next lines
        // read.
        this.setAccTableHide(Long.parseLong(form.getCustomParam("orgid").toString()));
        model.setValue("vouchertype", form.getCustomParam("vouchertype"));
        model.setValue("orgid", form.getCustomParam("orgid"));
        // 取默认科目表
        Object accountTable = form.getCustomParam("accounttable");
        // When the caller passed no table, the cached default is used: the first ID from
        // getaccountTable as a string, or "0" when that list was empty.
        model.setValue("accounttable", Objects.isNull(accountTable) ? this.getPageCache().get("defortAccountTable") : accountTable);
        // Each list parameter is expected in the form "[id,id,...]" and is turned into Long IDs by
        // jsonStringToObjs; a missing parameter yields an empty selection.
        model.setValue(DEBITMUSTRECORD, jsonStringToObjs(form.getCustomParam("debitmustrecord")));
        model.setValue(CREDITMUSTRECORD, jsonStringToObjs(form.getCustomParam("creditmustrecord")));
        model.setValue(DEBITNOTRECORD, jsonStringToObjs(form.getCustomParam("debitnotrecord")));
        model.setValue(CREDITNOTRECORD, jsonStringToObjs(form.getCustomParam("creditnotrecord")));
        model.setValue(DEBITORCREDITMUSTRECORD, jsonStringToObjs(form.getCustomParam("debitorcreditmustrecord")));
        model.setValue(DEBITANDCREDITNOTRECORD, jsonStringToObjs(form.getCustomParam("debitandcreditnotrecord")));

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            // Changing the table empties all six lists, since their accounts were picked under the
            // previous table's filter in addAccountFilter.
            case ACCOUNTTABLE:
                IDataModel model = this.getModel();
                model.setValue(DEBITMUSTRECORD, null);
                model.setValue(CREDITMUSTRECORD, null);
                model.setValue(DEBITNOTRECORD,null);
                model.setValue(CREDITNOTRECORD,null);
                model.setValue(DEBITORCREDITMUSTRECORD, null);
                model.setValue(DEBITANDCREDITNOTRECORD,null);
                break;
            case DEBITMUSTRECORD:
            case CREDITMUSTRECORD:
            case DEBITNOTRECORD:
            case CREDITNOTRECORD:
            case DEBITORCREDITMUSTRECORD:
            case DEBITANDCREDITNOTRECORD:
                // All six list keys share one handler; the handler works out from the key which
                // other lists to compare with.
                checkAccountInput(key,e);
                break;
        }
    }

    /**
     * Collects the master IDs of the list that just changed, then walks the lists that contradict
     * it. At the first shared master ID it shows a tip naming that account, clears the whole
     * changed list (not just the clashing entry) and returns. Pairs checked: debit-must against
     * debit-not and both-not; credit-must against credit-not and both-not; debit-not against
     * debit-must; credit-not against credit-must; either-must against both-not; both-not against
     * credit-must, debit-must and either-must. Example: debit-must holds masters 101 and 102 and
     * debit-not holds 102; editing debit-must shows the tip for the account of 102 and sets
     * debit-must to null.
     */
    private void checkAccountInput(String key, PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        // 借方必有+借方必无+借或贷必有+借和贷必无,科目不能重复，且一个科目只在一个条件下被设置,如选择会有对应的提示
        if(DEBITMUSTRECORD.equals(key)) {
            DynamicObjectCollection debitmustrecord = (DynamicObjectCollection) model.getValue(key);
            DynamicObjectCollection debitnotrecord = (DynamicObjectCollection) model.getValue(DEBITNOTRECORD);
            DynamicObjectCollection debitandcreditnotrecord = (DynamicObjectCollection) model.getValue(DEBITANDCREDITNOTRECORD);
            Set<Long> set = new HashSet<>();
            for(DynamicObject d : debitmustrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                set.add(dyAct.getLong(MASTERID));
            }
            // Lists are scanned in a fixed order, so when an account clashes with several lists,
            // the tip names the first list in that order.
            for(DynamicObject d : debitnotrecord) {
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String
                            .format(ResManager.loadKDString("科目“%s”在借方必无的配置中已存在。",
                                    "ControlInformationEdit_0", "fi-gl-formplugin"), name));
                    // Clearing the edited list rather than the older one keeps the earlier
                    // configuration and drops the newest input.
                    model.setValue(key, null);
                    return;
                }
            }
            for(DynamicObject d : debitandcreditnotrecord) {
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String
                            .format(ResManager.loadKDString("科目“%s”在借和贷必无的配置中已存在。",
                                    "ControlInformationEdit_1", "fi-gl-formplugin"), name));
                    model.setValue(key, null);
                    return;
                }
            }
        }else if(CREDITMUSTRECORD.equals(key)) {
            DynamicObjectCollection creditmustrecord = (DynamicObjectCollection) model.getValue(key);
            DynamicObjectCollection creditnotrecord = (DynamicObjectCollection) model.getValue(CREDITNOTRECORD);
            DynamicObjectCollection debitandcreditnotrecord = (DynamicObjectCollection) model.getValue(DEBITANDCREDITNOTRECORD);
            Set<Long> set = new HashSet<>();
            for(DynamicObject d : creditmustrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                set.add(dyAct.getLong(MASTERID));
            }
            for(DynamicObject d : creditnotrecord) {
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String
                            .format(ResManager.loadKDString("科目“%s”在贷方必无的配置中已存在。",
                                    "ControlInformationEdit_2", "fi-gl-formplugin"), name));
                    model.setValue(key, null);
                    return;
                }
            }
            for(DynamicObject d : debitandcreditnotrecord) {
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String
                            .format(ResManager.loadKDString("科目“%s”在借和贷必无的配置中已存在。",
                                    "ControlInformationEdit_1", "fi-gl-formplugin"), name));
                    model.setValue(key, null);
                    return;
                }
            }
        }else if (DEBITNOTRECORD.equals(key)) {
            DynamicObjectCollection debitnotrecord = (DynamicObjectCollection) model.getValue(key);
            DynamicObjectCollection debitmustrecord = (DynamicObjectCollection) model.getValue(DEBITMUSTRECORD);
            Set<Long> set = new HashSet<>();
            for(DynamicObject d : debitnotrecord) {
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                set.add(dyAct.getLong(MASTERID));
            }
            // Only debit-must is compared here; the both-not list is not checked from this side.
            for(DynamicObject d : debitmustrecord) {
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String
                            .format(ResManager.loadKDString("科目“%s”在借方必有的配置中已存在。",
                                    "ControlInformationEdit_3", "fi-gl-formplugin"), name));
                    model.setValue(key, null);
                    return;
                }
            }
        }else if (CREDITNOTRECORD.equals(key)) {
            DynamicObjectCollection creditnotrecord = (DynamicObjectCollection) model.getValue(key);
            DynamicObjectCollection creditmustrecord = (DynamicObjectCollection) model.getValue(CREDITMUSTRECORD);
            Set<Long> set = new HashSet<>();
            for(DynamicObject d : creditnotrecord) {
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                set.add(dyAct.getLong(MASTERID));
            }
            for(DynamicObject d : creditmustrecord) {
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String
                            .format(ResManager.loadKDString("科目“%s”在贷方必有的配置中已存在。",
                                    "ControlInformationEdit_4", "fi-gl-formplugin"), name));
                    model.setValue(key, null);
                    return;
                }
            }
        }else if (DEBITORCREDITMUSTRECORD.equals(key)) {
            DynamicObjectCollection debitorcreditmustrecord = (DynamicObjectCollection) model.getValue(key);
            DynamicObjectCollection debitandcreditnotrecord = (DynamicObjectCollection) model.getValue(DEBITANDCREDITNOTRECORD);
            Set<Long> set = new HashSet<>();
            for(DynamicObject d : debitorcreditmustrecord) {
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                set.add(dyAct.getLong(MASTERID));
            }
            for(DynamicObject d : debitandcreditnotrecord) {
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String
                            .format(ResManager.loadKDString("科目“%s”在借和贷必无的配置中已存在。",
                                    "ControlInformationEdit_1", "fi-gl-formplugin"), name));
                    model.setValue(key, null);
                    return;
                }
            }
        }else if (DEBITANDCREDITNOTRECORD.equals(key)) {
            DynamicObjectCollection debitandcreditnotrecord = (DynamicObjectCollection) model.getValue(key);
            DynamicObjectCollection debitorcreditmustrecord = (DynamicObjectCollection) model.getValue(DEBITORCREDITMUSTRECORD);
            DynamicObjectCollection debitmustrecord = (DynamicObjectCollection) model.getValue(DEBITMUSTRECORD);
            DynamicObjectCollection creditmustrecord = (DynamicObjectCollection) model.getValue(CREDITMUSTRECORD);
            Set<Long> set = new HashSet<>();
            // Both-not has the widest scan because a ban on both sides contradicts every list that
            // requires the account on the debit side, the credit side, or either side.
            for(DynamicObject d : debitandcreditnotrecord) {
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                set.add(dyAct.getLong(MASTERID));
            }
            for(DynamicObject d : creditmustrecord) {
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String
                            .format(ResManager.loadKDString("科目“%s”在贷方必有的配置中已存在。",
                                    "ControlInformationEdit_4", "fi-gl-formplugin"), name));
                    model.setValue(key, null);
                    return;
                }
            }
            for(DynamicObject d : debitmustrecord) {
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String
                            .format(ResManager.loadKDString("科目“%s”在借方必有的配置中已存在。",
                                    "ControlInformationEdit_3", "fi-gl-formplugin"), name));
                    model.setValue(key, null);
                    return;
                }
            }
            for(DynamicObject d : debitorcreditmustrecord) {
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String
                            .format(ResManager.loadKDString("科目“%s”在借或贷必有的配置中已存在。",
                                    "ControlInformationEdit_5", "fi-gl-formplugin"), name));
                    model.setValue(key, null);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Any successful operation, not only a save, shows the "保存成功" notification and closes the
        // form.
        boolean issuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
        if(issuccess) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                    "ControlInformationEdit_6", "fi-gl-formplugin"));
            this.getView().close();
        }
    }

    /**
     * Turns a bracketed list string into Long values by dropping the first and last characters and
     * splitting on commas. Example: "[5,7]" becomes "5,7" and then {5L, 7L}. Null or strings
     * shorter than three characters, such as "[]", give an empty array. Entries must carry no
     * spaces, since Long.parseLong rejects " 7" and the stream would throw.
     */
    public Object[] jsonStringToObjs(Object obj) {
        if ((obj == null) || (obj.toString().length() < 3)) {
            return new Object[0];
        }
        String str = obj.toString();
        return Arrays.stream(str.substring(1, str.length() - 1).split(",")).map(Long::parseLong).toArray();
    }

    /**
     * Hides the table field and the blankflex container when the organization has exactly one
     * distinct account table; zero or several distinct tables leave both visible. Example: two
     * books that both use table 7 give the set {7} of size 1, so the field is hidden.
     */
    public void setAccTableHide(Long org) {
        List<Long> list = this.getaccountTable(org);
        // The set removes duplicates because several books of one organization can point at the
        // same table.
        Set<Long> set = new HashSet<>(list.size());
        for (Long id : list) {
            set.add(id);
        }
        if (set == null || set.size() != 1) {
            getView().setVisible(true, ACCOUNTTABLE);
            getView().setVisible(true, "blankflex");
        } else {
            getView().setVisible(false, ACCOUNTTABLE);
            getView().setVisible(false, "blankflex");
        }
    }

    /**
     * 获取所有科目表
     */
    public List<Long> getaccountTable(Long orgId) {
        // Returns every account table when the organization appears as a non-leaf node in
        // bos_org_structure for view 10. Otherwise it returns the tables of the organization's
        // enabled books, ordered by book type, and that list may repeat IDs. The first entry
        // becomes the default cached in the page.
        List<Long> accountTables = new ArrayList<>();
        long defortAccountTable = 0L;
        List<QFilter> orgFilters = new ArrayList<>(3);
        orgFilters.add(new QFilter("org", QCP.equals, orgId));
        orgFilters.add(new QFilter("view", QCP.equals, 10L));
        orgFilters.add(new QFilter("isleaf", QCP.equals, false));
        boolean exists = QueryServiceHelper.exists("bos_org_structure", orgFilters.toArray(new QFilter[0]));
        if (exists) {
            // This branch applies no filter and no sort order, so the default table here is just
            // the first row the query returns.
            DynamicObjectCollection dyns = QueryServiceHelper.query("bd_accounttable", "id", new QFilter[0]);
            for (DynamicObject dyn : dyns) {
                accountTables.add(dyn.getLong("id"));
            }
        } else {
            List<Long> bookIds = getAllBookFromAccSys(orgId);
            // Books are re-read by ID with the same ordering, so the default table follows the
            // book type order.
            DynamicObjectCollection books =
                    QueryServiceHelper.query("gl_accountbook", "isbizunit,accounttable.id,bookstype.accounttype", new QFilter[]{new QFilter("id", QCP.in, bookIds)},
                            "bookstype.accounttype");
            for (DynamicObject book : books) {
                accountTables.add(book.getLong("accounttable.id"));
            }
        }
        //缓存默认科目表
        if (!accountTables.isEmpty()) {
            defortAccountTable = accountTables.get(0);
        }
        // The value is stored as a string; afterCreateNewData passes it to setValue as it is, and
        // "0" is stored when no table was found.
        this.getPageCache().put("defortAccountTable", String.valueOf(defortAccountTable));
        return accountTables;
    }

    /**
     * 获取所有启用的账簿
     */
    public static List<Long> getAllBookFromAccSys(long orgId) {
        // Results are kept in the thread cache under a per-organization key, so repeated calls in
        // one thread, from setAccTableHide and from each opening of the table picker, can reuse
        // the list instead of running the query again. Only books whose enable flag equals "1" are
        // returned, ordered by book type.
        return ThreadCache.get(ThreadCacheKey.getAllBookIdKey(orgId), () -> {
            QFilter h = new QFilter("org", QCP.equals, orgId);
            QFilter e = new QFilter("enable", QCP.equals, "1");
            DynamicObjectCollection coll = QueryServiceHelper.query("gl_accountbook", "id", new QFilter[]{h, e}, "bookstype.accounttype");
            List<Long> idList = new ArrayList<>();
            for (DynamicObject obj : coll) {
                idList.add(obj.getLong("id"));
            }
            return idList;
        });
    }

}
