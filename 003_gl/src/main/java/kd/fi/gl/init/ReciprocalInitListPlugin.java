/*
 * Drives the list page for reciprocal-account opening balances (gl_initacccurrent).
 * filterContainerInit resolves an accounting org, book type and account table, caches them in the
 * page cache, and initData fills the toolbar fields (account, currency, init period, assist group)
 * and caches the serialized book. Each toolbar change reaches setFilter, which narrows the list by
 * account master id, assist ids and currency, resets the toolbar buttons and redraws the
 * comparison panel. Import and delete-all actions go through a confirm dialog whose callback id is
 * the action key. Ending or reversing init opens a modal form after permission and book checks.
 */
package kd.fi.gl.init;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.AssgrpDetailF7Handler;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

/**
 * gl_initacccurrent-往来科目初始化界面插件
 **/
public class ReciprocalInitListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    /**
     * Key used both as the custom parameter handed to the end-init form and as the page cache
     * entry that closedCallBack reads to pick the "end" or "anti" wording of its success message.
     */
    private static final String NEED_END_INIT = "needEndInit";

    /**
     * Toolbar keys for reversing and ending init. "endinit" is also the close-callback action id
     * and the control whose enable state handleToolbarByAccount toggles.
     */
    private static final String ANTIENDINIT = "antiendinit";
    private static final String ENDINIT = "endinit";

    /**
     * Key of the container panel that getBalanceToCompare either hides or fills with the
     * gl_reci_initdiff form.
     */
    private static final String DIFFDISPLAY = "diffdisplay";
    /**
     * IMPORTBAL imports for the single toolbar account, and IMPORTBALALL for every account from
     * getAllAccount. Both keys double as confirm callback ids, so confirmCallBack can route the
     * "Yes" answer back to the right import.
     */
    private static final String IMPORTBAL = "importbal";
    private static final String IMPORTBALALL = "importbalall";

    /**
     * EXPORTDATAALL is a toolbar key and also the page cache key whose value makes the next
     * setFilter drop all custom filters and select every row. DELETEALL is an operation key; its
     * successful run only opens a confirm, and deleteAllReciInit does the deleting.
     */
    private static final String EXPORTDATAALL = "exportdataall";
    private static final String DELETEALL = "deleteall";
    private static final String EXPORTLIST = "exportlist";

    /**
     * Wires F7 handling. account, endinitperiod and currency go to this class's beforeF7Select,
     * while the flexible assgrp field gets its own listener that delegates to
     * AssgrpDetailF7Handler.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Each name must be a BasedataEdit control, because addBeforeF7Select casts it.
        addBeforeF7Select("account", "endinitperiod", "currency");

        addItemClickListeners(IMPORTBAL, EXPORTDATAALL, DELETEALL);
        FlexEdit flex = getControl("assgrp");
        flex.registerBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                // A new handler is built on every F7 click, so it sees the model as it is at that
                // moment rather than at registration.
                AssgrpDetailF7Handler handler = new AssgrpDetailF7Handler(getModel());
                handler.handleAssgrpDetail(e);
            }
        });
    }

    /**
     * After a search, checks the book type chosen in the custom filter against the types available
     * to the selected org. If it is missing, the value list is rewritten in place to the org's
     * first type, which is also cached as booktype, or to "" when the org has none. Example: the
     * org offers types [11, 12] and the filter holds 13, so the value list becomes ["11"] and
     * bookTypeId becomes 11. initData is reached only when both the book type id and the account
     * table id end up non-zero.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filValues = args.getFilterValues();
        List<Map<String, List<Object>>> customFils = filValues.get("customfilter");
        // With no custom filter entries there is nothing to validate.
        if (customFils == null || customFils.size() == 0) {
            return;
        }
        //核算组织
        boolean isClear = true;
        // Without an org in the filter, the org's list of valid book types cannot be built, so the
        // check is skipped.
        Long orgIds = GLUtil.getCustomFilterId(getView(),"org.id");
        if (null == orgIds) {
            return;
        }
        //账簿类型
        List<ComboItem> comboItems = AccSysUtil.getBookTypeComboByOrg(orgIds);
        Long bookTypeId = 0L;
        //科目表
        Long accountTableId = 0L;
        for (Map<String, List<Object>> map : customFils) {
            // Each entry holds its field name as the first element of "FieldName" and its selected
            // values under "Value".
            String fieldName = (String) map.get("FieldName").get(0);
            List<Object> val = map.get("Value");
            if ("booktype.id".equals(fieldName)) {
                //账簿类型
                if (Objects.isNull(val) || val.isEmpty() || val.get(0).equals(""))
                    break;
                // Only the first selected value is compared, as text, against each combo item's
                // value.
                for (ComboItem ci : comboItems) {
                    if (ci.getValue().equals(val.get(0).toString())) {
                        isClear = false;
                        break;
                    }
                }
                // isClear stays true only when no combo item matched.
                if (isClear) {
                    // The list is changed in place, so the corrected value is what the search goes
                    // on to apply.
                    val.clear();
                    if (comboItems.size() > 0) {
                        String value = comboItems.get(0).getValue();
                        val.add(value);
                        setPageCache("booktype", value);
                        bookTypeId = Long.parseLong(value);
                    }
                    else
                        val.add("");
                }
                continue;
            }
        }
        if (!bookTypeId.equals(0L) && !accountTableId.equals(0L)) {
            initData(orgIds, bookTypeId, accountTableId);
        }
    }

    /**
     * ENDINIT and ANTIENDINIT open the init-period form in the matching direction. The two import
     * keys first check for existing init rows; if any exist they ask for confirmation, otherwise
     * they import at once. EXPORTDATAALL sets the export-all flag and invokes exportlist.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case ENDINIT:
                showEndInitForm(true);
                break;
            case ANTIENDINIT:
                showEndInitForm(false);
                break;
            case IMPORTBAL:
                if (checkHasInitData(key)) {
                    showConfirm(key);
                } else {
                    importBalance();
                }
                break;
            case IMPORTBALALL:
                if (checkHasInitData(key)) {
                    showConfirm(key);
                } else {
                    importBalanceAll();
                }
                break;
            case EXPORTDATAALL:
                // This check repeats the case label. Control then falls through to default, which
                // only leaves the switch.
                if (EXPORTDATAALL.equals(key)) {
                    keyExportDataAllCache(true, EXPORTDATAALL);
                    getView().invokeOperation(EXPORTLIST);
                }
            default:
                break;
        }
        // Every other key clears the flag, so a stale export-all request cannot widen a later list
        // refresh.
        if (!EXPORTDATAALL.equals(key)) {
            keyExportDataAllCache(true, null);
        }
    }

    /**
     * 删除全部初始化核算维度数据
     */
    private void deleteAllReciInit() {
        DynamicObject[] loadData = getInitAllAccount();
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "gl_initacccurrent", loadData, OperateOption.create());
        if (operationResult.getBillCount() == 1) {
            if (operationResult.getSuccessPkIds().size() == 1) {
                operationResult.setMessage(ResManager.loadKDString("删除成功。", "ReciprocalInitListPlugin_27", "fi-gl-formplugin", new Object[0]));
            } else {
                operationResult.setMessage(ResManager.loadKDString("删除失败。", "ReciprocalInitListPlugin_28", "fi-gl-formplugin", new Object[0]));
            }
        }
        if (operationResult.getBillCount() > 0) {
            getView().showOperationResult(operationResult);
        }
        getView().invokeOperation("refresh");
    }

    /**
     * Every operation except exportlist clears the export-all flag, so only the exportlist started
     * from EXPORTDATAALL sees it in setFilter. modify is stopped with an exception unless exactly
     * one row is selected.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (!EXPORTLIST.equals(operateKey)) {
            keyExportDataAllCache(true, null);
        }
        switch (operateKey) {
            case "modify":
                ListSelectedRowCollection data = args.getListSelectedData();
                if (data.size() != 1)
                    throw new KDBizException(ResManager.loadKDString("请选择单条数据。", "ReciprocalInitListPlugin_1", "fi-gl-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }

    /**
     * The deleteall operation acts as a gate. Only after it succeeds is the user warned that init
     * records already written off will be automatically un-written-off, and the rows are deleted
     * in confirmCallBack only on "Yes".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null && operationResult.isSuccess() && DELETEALL.equals(operateKey)) {
            getView().showConfirm(ResManager.loadKDString("已发生核销的初始化记录会自动反核销，确认全部删除？", "ReciprocalInitListPlugin_0", "fi-gl-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DELETEALL, this));
        }
    }

    /**
     * Warns that importing assist-dimension balances deletes the account's existing reciprocal
     * init data. The operation key is the callback id, so confirmCallBack knows which import to
     * run.
     */
    private void showConfirm(String operateKey) {
        getView().showConfirm(
                ResManager.loadKDString("导入核算维度余额将删除科目下原有往来初始化数据，是否继续？", "ReciprocalInitListPlugin_2", "fi-gl-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
    }

    /**
     * Decides whether the import needs a confirm. For IMPORTBAL only the toolbar account is
     * tested, and the result is false when no account is set. For IMPORTBALALL the accounts from
     * getAllAccount are tested in turn, returning true at the first one with matching rows. The
     * toolbar assist group and currency narrow each test.
     */
    private boolean checkHasInitData(String opKey) {
        boolean existInit = false;
        IDataModel model = getModel();
        AccountBookInfo accountBookInfo = getAccountBookCache();
        Set<Long> assIdSet = handleMainAssgrp(model);
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (IMPORTBAL.equals(opKey)) {
            DynamicObject account = (DynamicObject) model.getValue("account");
            if (account == null)
                return false;
            existInit = existReciInitData(account, assIdSet, currency, accountBookInfo);
        } else {
            // Accounts that already ended init are excluded by getAllAccount, so their rows never
            // trigger the confirm here.
            DynamicObject[] dyAccounts = getAllAccount();
            for (DynamicObject account : dyAccounts) {
                existInit = existReciInitData(account, assIdSet, currency, accountBookInfo);
                if (existInit) {
                    return existInit;
                }
            }
        }
        return existInit;
    }

    /**
     * Only a "Yes" answer acts; the callback id picks the single-account import, the all-account
     * import, or the delete-all.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String result = e.getResultValue();
        String callBackId = e.getCallBackId();
        if ("Yes".equals(result)) {
            switch (callBackId) {
                case IMPORTBAL:
                    importBalance();
                    break;
                case IMPORTBALALL:
                    importBalanceAll();
                    break;
                case DELETEALL:
                    deleteAllReciInit();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 初始化操作
     *
     * @param needEndInit true-结束初始化，false-反初始化
     */
    private void showEndInitForm(boolean needEndInit) {
        String orgId = getPageCache("org");
        if (!Objects.isNull(orgId) && !"".equals(orgId)) {
            if (needEndInit) {
                String appId = getView().getFormShowParameter().getAppId();
                // Each direction checks its own permission item on the org dimension; a return of
                // 0 means the user lacks it.
                if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG", Long.parseLong(orgId),
                        appId, "gl_initacccurrent", "4730fc9f000005ae") == 0) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("无“结束初始化”的权限，请联系管理员。", "ReciprocalInitEndInitPlugin_12", "fi-gl-formplugin",
                                    new Object[0]));
                    return;
                }
            } else {
                String appId = getView().getFormShowParameter().getAppId();
                if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG", Long.parseLong(orgId),
                        appId, "gl_initacccurrent", "4730fc9f000006ae") == 0) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("无“反初始化”的权限，请联系管理员。", "ReciprocalInitEndInitPlugin_13", "fi-gl-formplugin",
                                    new Object[0]));
                    return;
                }
            }
            FormShowParameter param = new FormShowParameter();
            param.setFormId("gl_reciprocal_endinit");

            param.setCaption(ResManager.loadKDString("往来科目初始化期间", "ReciprocalInitListPlugin_4", "fi-gl-formplugin", new Object[0]));

            // The form receives the direction, the cached account table (0 if none), the book id,
            // and the toolbar account id or null.
            param.setCustomParam(NEED_END_INIT, needEndInit);
            Long accountTableId = getAccountTableId();
            param.setCustomParam("accounttable", accountTableId);
            AccountBookInfo accountBookInfo = getAccountBookCache();
            if (accountBookInfo == null) {
                getView().showTipNotification(ResManager.loadKDString("请创建组织对应账簿。", "ReciprocalInitListPlugin_5", "fi-gl-formplugin", new Object[0]));
                return;
            }
            // 反初始化时检查是否为科目表版本化
            if (!needEndInit && BalanceTransferUtils.isAccountTableVersion(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId())
                    && !accountTableId.equals(accountBookInfo.getAccountTableId())) {
                getView().showTipNotification(ResManager.loadKDString("账簿已进行科目表版本化，无法反初始化。", "ReciprocalInitListPlugin_6", "fi-gl-formplugin", new Object[0]));
                return;
            }
            // Reloads the book by id so the enable flag below reflects stored data rather than the
            // cached copy. A null result means the reloaded book has a zero org or type.
            accountBookInfo = updateAccountBookInfoCache(accountBookInfo);
            if (accountBookInfo == null) {
                getView().showTipNotification(ResManager.loadKDString("请创建组织对应账簿。", "ReciprocalInitListPlugin_5", "fi-gl-formplugin", new Object[0]));
                return;
            }
            String enable = accountBookInfo.getEnable();
            // An enable value of "0" blocks the operation.
            if ("0".equals(enable)) {
                getView().showTipNotification(ResManager.loadKDString("账簿已禁用，无法进行此操作。", "ReciprocalInitListPlugin_7", "fi-gl-formplugin", new Object[0]));
                return;
            }
            Long bookId = accountBookInfo.getId();
            param.setCustomParam("book", bookId);
            DynamicObject curAccount = (DynamicObject) getModel().getValue("account");
            if (curAccount != null) {
                param.setCustomParam("account", curAccount.getLong("id"));
            } else {
                param.setCustomParam("account", null);
            }
            // 取第一个往来核算科目
            DynamicObjectCollection accountColl = getAccheckAccount(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), accountTableId, true);
            DynamicObject account = accountColl.size() > 0 ? accountColl.get(0) : null;
            // 结束初始化时，没有可结束的科目，直接返回提示
            if (account == null && needEndInit) {
                getView().showTipNotification(ResManager.loadKDString("没有需要结束初始化的往来核算的科目。", "ReciprocalInitListPlugin_8", "fi-gl-formplugin", new Object[0]));
                return;
            }
            // 初始化时检查科目
            List<QFilter> acctQFilters = new ArrayList<QFilter>(6);
            acctQFilters.addAll(ReciprocalUtils.getAccAccountFilter(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), accountTableId));
            acctQFilters.add(new QFilter("enable", "=", "1"));
            // Enabled account views that match the reciprocal account filter, with id renamed to
            // acct so it can be joined on.
            DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "id acct", acctQFilters.toArray(new QFilter[0]), null);
            //当前账簿可初始化的科目数据
            DataSet endInitSet = ReciprocalInitUtils.queryIsEndInitReciprocalInit(needEndInit,
                    accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), accountTableId);
            // The inner join keeps only accounts present in both sets. Its distinct id count
            // decides whether anything can be processed.
            DataSet ds = endInitSet.join(dSet, JoinType.INNER).on("id", "acct")
                    .select(new String[]{"id", "endinitperiod"})
                    .finish();
            try (ds) {
                if (ds != null) {
                    // Counting runs on a copy of the joined set, and the set is closed when the
                    // try block exits.
                    int count = ds.copy().count("id", true);
                    if (count == 0) {
                        // The word filled into %s is "end" or "anti", matching the direction.
                        String msg = needEndInit ? ResManager.loadKDString("结束", "ReciprocalInitListPlugin_30", "fi-gl-formplugin",
                                new Object[0]) : ResManager.loadKDString("反", "ReciprocalInitListPlugin_31", "fi-gl-formplugin", new Object[0]);
                        getView().showTipNotification(ResManager.loadKDString("需要“%s”初始化的“往来核算科目”不存在。", "ReciprocalInitListPlugin_11",
                                "fi-gl-formplugin", msg));
                        return;
                    }
                }
            }
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCloseCallBack(new CloseCallBack(this, "endinit"));
            // Stored as the text "true" or "false", which closedCallBack compares against "true".
            setPageCache(NEED_END_INIT, needEndInit);
            getView().showForm(param);
        } else {
            throw new KDBizException(ResManager.loadKDString("请维护账簿信息。", "ReciprocalInitListPlugin_21", "fi-gl-formplugin", new Object[0]));
        }

    }

    /**
     * Reads the table id that filterContainerInit cached, or returns 0 when none is cached.
     * Callers compare it with the book's table id, and a mismatch there disables the end-init and
     * editing buttons.
     */
    private Long getAccountTableId() {
        String strAcctTbl = getPageCache("accounttable");
        Long accountTableId = 0L;
        if (!StringUtils.isEmpty(strAcctTbl)) {
            accountTableId = Long.parseLong(strAcctTbl);
        }
        return accountTableId;
    }

    /**
     * When the end-init form closes with return data "success", shows "%s初始化成功" filled with end or
     * anti according to the cached direction. Whatever the return data, toolbar state is then
     * recomputed for the current account.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "endinit":
                DynamicObject account = (DynamicObject) getModel().getValue("account");
                if ("success".equals(closedCallBackEvent.getReturnData())) {
                    String needEndInit = getPageCache(NEED_END_INIT);
                    String msg = "true".equals(needEndInit) ?
                            ResManager.loadKDString("结束", "ReciprocalInitListPlugin_9", "fi-gl-formplugin", new Object[0]) :
                            ResManager.loadKDString("反", "ReciprocalInitListPlugin_10", "fi-gl-formplugin", new Object[0]);
                    getView().showSuccessNotification(ResManager
                            .loadKDString("%s初始化成功。", "ReciprocalInitListPlugin_13", "fi-gl-formplugin", msg));
                }
                handleToolbarByAccount(account);
                break;
            default:
                break;
        }
    }

    /**
     * 获取对比数据
     */
    private void getBalanceToCompare() {
        IDataModel model = getModel();
        DynamicObject account = (DynamicObject) model.getValue("account");

        Long[] currencyIds = getCurrencyIds(model);
        // Passing false makes a missing period return null instead of throwing, so an empty field
        // just hides the panel.
        Long periodId = getPeriodId(model, false);

        boolean hideFlexPanel = account == null
                || currencyIds == null
                || periodId == null;
        getView().setVisible(!hideFlexPanel, DIFFDISPLAY);
        if (hideFlexPanel)
            return;

        Map<String, Object> customParams = new HashMap<>();
        DynamicObject assgrp = (DynamicObject) model.getValue("assgrp");
        if (assgrp != null && assgrp.getLong("id") != 0L) {
            String assgrpValue = assgrp.getString("value");
            customParams.put("assgrp", assgrpValue);
        }
        customParams.put("account", account.getLong("id"));
        customParams.put("currency", currencyIds[0].toString());
        customParams.put("period", periodId.toString());
        AccountBookInfo accountBookInfo = getAccountBookCache();
        if (accountBookInfo != null)
            customParams.put("book", accountBookInfo.getId());
        showInContainerView(DIFFDISPLAY, "gl_reci_initdiff", customParams);
    }

    /**
     * 以容器的方式显示
     */
    private void showInContainerView(String tab, String form, Map<String, Object> customParams) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(tab);
        formShowParameter.setFormId(form);
        formShowParameter.setCustomParams(customParams);
        getView().showForm(formShowParameter);
    }

    /**
     * Imports for the toolbar account only. A missing account shows a tip, and a missing init
     * period throws. The permission check parses the cached org id, so filterContainerInit must
     * already have stored it.
     */
    private void importBalance() {
        DynamicObject account = (DynamicObject) getModel().getValue("account");
        if (account == null) {
            getView().showTipNotification(ResManager.loadKDString("请填入科目。", "ReciprocalInitListPlugin_3", "fi-gl-formplugin", new Object[0]));
            return;
        }
        Long periodId = (Long) getModel().getValue(GLField.id_("endinitperiod"));
        if (periodId == null) {
            throw new KDBizException(ResManager.loadKDString("请填入初始化期间。", "ReciprocalInitListPlugin_16", "fi-gl-formplugin", new Object[0]));
        }
        String appId = getView().getFormShowParameter().getAppId();
        if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG", Long.parseLong(getPageCache("org")),
                appId, "gl_initacccurrent", "4730fc9f000003ae") == 0) {
            getView().showErrorNotification(
                    ResManager.loadKDString("无“导入核算维度余额”的权限，请联系管理员。", "ReciprocalInitListPlugin_25", "fi-gl-formplugin",
                            new Object[0]));
            return;
        }
        DynamicObject[] accounts = new DynamicObject[]{account};
        importBalance(accounts);
    }

    /**
     * Imports for every reciprocal account of the cached table that has not ended init. A missing
     * period or missing cached org throws. Here the user id for the permission check comes from
     * RequestContext.getUserId parsed as a long.
     */
    private void importBalanceAll() {
        Long periodId = (Long) getModel().getValue(GLField.id_("endinitperiod"));
        if (periodId == null) {
            throw new KDBizException(ResManager.loadKDString("请填入初始化期间。", "ReciprocalInitListPlugin_16", "fi-gl-formplugin", new Object[0]));
        }
        String appId = getView().getFormShowParameter().getAppId();
        String orgID = getPageCache("org");
        if (Objects.isNull(orgID)) {
            throw new KDBizException(ResManager.loadKDString("请填入核算组织。", "ReciprocalInitListPlugin_29", "fi-gl-formplugin", new Object[0]));
        }
        if (PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "DIM_ORG", Long.parseLong(orgID),
                appId, "gl_initacccurrent", "4730fc9f000003ae") == 0) {
            getView().showErrorNotification(
                    ResManager.loadKDString("无“导入全部核算维度”的权限，请联系管理员。", "ReciprocalInitListPlugin_26", "fi-gl-formplugin",
                            new Object[0]));
            return;
        }
        DynamicObject[] accounts = getAllAccount();
        importBalance(accounts);
    }

    /**
     * Refreshes the book first, then builds one new unsaved gl_initacccurrent object per account,
     * all sharing the toolbar currency and assist group. It runs the importbal operation on them,
     * with org and book type passed as operation variables from the page cache. A failed
     * validation shows the full result, otherwise a success notice appears. Either way the list is
     * refreshed and its selection cleared.
     */
    private void importBalance(DynamicObject[] accounts) {
        AccountBookInfo accountBookCache = getAccountBookCache();
        if (accountBookCache == null) {
            getView().showTipNotification(ResManager.loadKDString("请创建组织对应账簿。", "ReciprocalInitListPlugin_5", "fi-gl-formplugin", new Object[0]));
            return;
        }
        accountBookCache = updateAccountBookInfoCache(accountBookCache);
        if (accountBookCache == null) {
            getView().showTipNotification(ResManager.loadKDString("请创建组织对应账簿。", "ReciprocalInitListPlugin_5", "fi-gl-formplugin", new Object[0]));
            return;
        }
        IDataModel model = getModel();
        List<DynamicObject> dynamicObjects = new ArrayList<>(8);
        DynamicObject assgrp = (DynamicObject) model.getValue("assgrp");
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        for (DynamicObject account : accounts) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gl_initacccurrent");
            dynamicObject.set("account", account);
            dynamicObject.set("currency", currency);
            dynamicObject.set("assgrp", assgrp);
            dynamicObjects.add(dynamicObject);
        }
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("org", getPageCache("org"));
        // The variable name is "bookstype", as spelled, while its value comes from the "booktype"
        // cache entry.
        operateOption.setVariableValue("bookstype", getPageCache("booktype"));
        OperationResult operationResult = OperationServiceHelper.executeOperate("importbal", "gl_initacccurrent", dynamicObjects.toArray(new DynamicObject[0]), operateOption);
        ValidateResultCollection validateResult = operationResult.getValidateResult();
        if (!validateResult.isSuccess()) {
            getView().showOperationResult(operationResult);
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("导入核算维度余额成功。", "ReciprocalInitListPlugin_15", "fi-gl-formplugin", new Object[0]));
        }
        updateReciprocalList();
    }


    /**
     * 单一核算维度下是否有初始化数据
     */
    private boolean existReciInitData(DynamicObject account, Set<Long> assIdSet, DynamicObject currency, AccountBookInfo accountBookInfo) {
        List<QFilter> filter = genExistInitFilter(account, assIdSet, currency, accountBookInfo);

        boolean existInit = QueryServiceHelper.exists("gl_initacccurrent", filter.toArray(new QFilter[0]));
        return existInit;
    }

    /**
     * Builds org and book type filters from the book, plus an account filter on masterid so that
     * rows under any version of the account match. Assist ids and currency are ANDed onto the
     * account filter only when present. A null assIdSet adds no assist restriction, while a
     * non-null set adds an "in" clause even when it is empty.
     */
    public List<QFilter> genExistInitFilter(DynamicObject account, Set<Long> assIdSet, DynamicObject currency, AccountBookInfo accountBookInfo) {
        List<QFilter> filter = new ArrayList<>();
        QFilter orgFilter = new QFilter("org", "=", accountBookInfo.getOrgId());
        QFilter bookTypeFilter = new QFilter("booktype", "=", accountBookInfo.getBookTypeId());
        QFilter acctFilter = new QFilter("account.masterid", "=", account.get("masterid"));
        if (assIdSet != null) {
            acctFilter.and(new QFilter("assgrp", "in", assIdSet));
        }
        if (currency != null) {
            acctFilter.and(new QFilter("currency", "=", currency.get("id")));
        }
        filter.add(orgFilter);
        filter.add(bookTypeFilter);
        filter.add(acctFilter);

        return filter;
    }

    /**
     * 获取币别
     *
     * @param model 当前界面IDataModel
     * @return 币别Id
     */
    private Long[] getCurrencyIds(IDataModel model) {
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        Long[] currencyIds = null;
        if (currency != null) {
            currencyIds = new Long[]{currency.getLong("id")};
        }
        return currencyIds;
    }

    /**
     * 获取期间
     *
     * @param model      当前界面IDataModel
     * @param isShowTip  需要提示信息
     * @return 期间id
     */
    private Long getPeriodId(IDataModel model, boolean isShowTip) {
        Long periodId = (Long) model.getValue(GLField.id_("endinitperiod"));
        if (periodId == null) {
            if (isShowTip)
                throw new KDBizException(ResManager.loadKDString("请填入初始化期间。", "ReciprocalInitListPlugin_16", "fi-gl-formplugin", new Object[0]));
            else
                return null;
        }
        return periodId;
    }


    /**
     * The casts assume every named field is a basedata edit. Each one is registered to this
     * plugin's beforeF7Select.
     */
    private void addBeforeF7Select(String... fieldNames) {
        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = fieldNames[i];
            BasedataEdit baseEdit = (BasedataEdit) this.getControl(fieldName);
            baseEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 往来科目初始化，过滤掉无权限的核算组织
     *
     * @param args SetFilterEvent的数据
     */
    public void filterColumnSetFilter(SetFilterEvent args) {
        if ("org.name".equals(args.getFieldName())) {
            //核算组织-控件参数带的过滤条件
            FilterColumn column = (FilterColumn) args.getSource();
            String entityId = column.getEntityType().getName();
            // 按查看权限过滤核算组织
            QFilter filter = AccSysUtil.getAccountingOrgFilter(entityId, false, PermissonType.VIEW);
            args.getQFilters().add(filter);
        }
    }

    /**
     * 解析控件上定义的过滤条件列数据
     *
     * @param args FilterContainerInitArgs
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Long orgId = GLUtil.getCustomFilterId(getView(),"org.id");
        Long bookTypeId = GLUtil.getCustomFilterId(getView(),"booktype.id");
        Long acctTblId = GLUtil.getCustomFilterId(getView(),"accounttable.id");

        // An explicit iterator is used because columns are removed while iterating.
        List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        Iterator<FilterColumn> listFilterIter = listFilterColumns.iterator();
        // 获取核算组织的默认值[用户业务权限]
        while (listFilterIter.hasNext()) {
            FilterColumn filterColumn = listFilterIter.next();
            CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                /*核算组织*/
                case "org.name":
                    FormShowParameter showParameter = getView().getFormShowParameter();
                    String imicOrgId = (String) showParameter.getCustomParam("imicdimension_bos_org");
                    if (StringUtils.isNotEmpty(imicOrgId)) {
                        orgId = Long.parseLong(imicOrgId);
                    } else if (orgId == null) {
                        // 核算组织的默认值[用户业务权限][筛选有配置过启用账簿的组织]
                        Set<Long> comboOrgIds = AccSysUtil.getAllOrgIdByComboItems(commFilter.getComboItems());
                        // With no permitted orgs in the combo, orgId stays null and the org column
                        // gets no default.
                        if (comboOrgIds.size() > 0) {
                            // 先获取业务默认核算组织，若业务默认核算组织属于有权限的核算组织，则作为页面默认值
                            long bussOrg = AccSysUtil
                                    .getDefaultOrgId("gl_initacccurrent", false, PermissonType.VIEW);
                            if (comboOrgIds.contains(bussOrg)) {
                                orgId = bussOrg;
                            } else {
                                // 否则取列表第一条核算组织
                                orgId = new ArrayList<>(comboOrgIds).get(0);
                            }
                        }
                    }
                    if (orgId != null) {
                        commFilter.setDefaultValue(orgId.toString());
                        setPageCache("org", orgId);
                    }
                    break;

                /*账簿类型*/
                case "booktype.name":
                    // Uses orgId as resolved so far, which includes the org case's result only if
                    // the org column came earlier in the list.
                    Long defaultOrg = orgId;
                    if (defaultOrg == null) {
                        getView().showTipNotification(ResManager.loadKDString("无有权限的核算组织。",
                                "ReciprocalInitListPlugin_17", "fi-gl-formplugin", new Object[0]));
                        return;
                    }
                    // 获取账簿类型，是根据组织过滤的
                    List<ComboItem> bookTypeCombos = AccSysUtil.getBookTypeComboByOrg(defaultOrg);
                    commFilter.setComboItems(bookTypeCombos);
                    if (!bookTypeCombos.isEmpty()) {
                        if (bookTypeId != null) {
                            boolean isMatch = false;
                            for (ComboItem comboItem : bookTypeCombos) {
                                // Combo values are id strings, so each is parsed to compare with
                                // the cached id.
                                if (bookTypeId.equals(Long.parseLong(comboItem.getValue()))) {
                                    isMatch = true;
                                    break;
                                }
                            }
                            if (!isMatch) {
                                bookTypeId = Long.parseLong(bookTypeCombos.get(0).getValue());
                            }
                        } else {
                            bookTypeId = Long.parseLong(bookTypeCombos.get(0).getValue());
                        }
                    }
                    // 全局范围内只有一种账簿类型就不显示了
                    if (AccSysUtil.getAllBookTypeCount() == 1) {
                        listFilterIter.remove();
                    }
                    if (bookTypeId == null) {
                        getView().showTipNotification(ResManager.loadKDString("该核算组织下无有权限的账簿。", "ReciprocalInitListPlugin_18",
                                "fi-gl-formplugin", new Object[0]));
                        return;
                    }
                    // The column default and the page cache both receive the resolved type, so
                    // later toolbar actions use it.
                    setPageCache("booktype", bookTypeId);
                    commFilter.setDefaultValue(bookTypeId.toString());
                    break;

                /*科目表*/
                case "accounttable.name":
                    List<ComboItem> accTblComboItems = getAccountTableItems(orgId, bookTypeId);
                    commFilter.setComboItems(accTblComboItems);
                    // A lone table is hidden from the panel, but its id is still chosen as the
                    // default and cached.
                    if (accTblComboItems.size() == 1) {
                        listFilterIter.remove();
                    }
                    // 默认选中
                    if (!accTblComboItems.isEmpty()) {
                        if (acctTblId != null) {
                            boolean isMatch = false;
                            for (ComboItem comboItem : accTblComboItems) {
                                if (acctTblId.equals(Long.parseLong(comboItem.getValue()))) {
                                    isMatch = true;
                                    break;
                                }
                            }
                            if (!isMatch) {
                                acctTblId = Long.parseLong(accTblComboItems.get(0).getValue());
                            }
                        } else {
                            acctTblId = Long.parseLong(accTblComboItems.get(0).getValue());
                        }
                    }
                    if (acctTblId == null) {
                        getView().showTipNotification(ResManager.loadKDString("该组织的账簿类型下无可用的科目表。",
                                "ReciprocalInitListPlugin_19", "fi-gl-formplugin", new Object[0]));
                        return;
                    }
                    commFilter.setDefaultValue(acctTblId.toString());
                    setPageCache("accounttable", acctTblId);
                    break;

                default:
                    break;
            }
        }
        // Reached only when no case returned early, with the resolved ids possibly still null if
        // their columns were absent.
        initData(orgId, bookTypeId, acctTblId);
    }

    /**
     * Builds one combo item per account table usable by the org and book type, labelled with the
     * table name and valued with its id as text.
     */
    private List<ComboItem> getAccountTableItems(Long orgId, Long bookTypeId) {
        Set<Long> accountTblIds = BalanceTransferUtils.queryAccountTableIds(orgId, bookTypeId);
        List<ComboItem> accTblComboItems = new ArrayList<>(accountTblIds.size());
        DataSet tableSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accounttable", "id,name",
                new QFilter("id", "in", accountTblIds).toArray(), null);
        try (tableSet) {
            for (Row row : tableSet) {
                ComboItem com = new ComboItem(new LocaleString(row.getString("name")), String.valueOf(row.getLong("id")));
                accTblComboItems.add(com);
            }
        }
        return accTblComboItems;
    }

    /**
     * 过滤所涉及用到过滤条件的F7过滤字段
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        // 核算组织
        if (field.startsWith("org.")) {
            List<Long> pkSet = AccSysUtil.getAcctOrgPkList("gl_initacccurrent", false, PermissonType.VIEW);
            args.getQfilters().add(new QFilter("id", "in", pkSet));
        } else if (field.startsWith("booktype.")) {
            // 账簿类型-账簿类型过滤根据核算组织
            List<Long> orgIds = GLUtil.getCustomFilterIds(getView(), "org.id");
            List<Long> ids = AccSysUtil.getBookTypeIdList(orgIds);
            if (null != ids) {
                args.addCustomQFilter(new QFilter("id", "in", ids));
            }
        }
    }

    /**
     * Narrows toolbar F7 lists. account is limited to the reciprocal accounts of the cached book
     * and table, and acct_filter is flagged. endinitperiod is limited to the book's period type.
     * For an account whose currency mode is descurrency, currency is limited to the base currency
     * plus the account's currency entries. Other currency modes leave the currency F7 unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 单据下的F7
        String key = e.getProperty().getName();
        // The cast assumes these F7s open as list forms; a null parameter skips filtering.
        ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
        if (list != null) {
            // 过滤条件
            List<QFilter> lstFilters = list.getListFilterParameter().getQFilters();
            switch (key) {
                case "account":
                    // 科目
                    // 通过账簿过滤科目
                    AccountBookInfo bookInfo = getAccountBookCache();
                    if (bookInfo == null) {
                        break;
                    }
                    //过滤时需要将科目表过滤进去
                    Long accountTableId = getAccountTableId();
                    lstFilters.addAll(ReciprocalUtils.getAccAccountFilter(bookInfo.getOrgId(), bookInfo.getBookTypeId(), accountTableId));
                    list.setCustomParam("acct_filter", true);
                    break;
                case "endinitperiod":
                    // 初始化期间
                    AccountBookInfo accountBookInfo = getAccountBookCache();
                    // 期间类型
                    if (accountBookInfo != null) {
                        lstFilters
                                .add(new QFilter("periodtype", "=", accountBookInfo.getPeriodTypeId()));
                    }
                    break;
                case "currency":
                    DynamicObject account = (DynamicObject) getModel().getValue("account");
                    if (account != null) {
                        // 外币核算币别只能选中外币币别和基础币别
                        List<Long> ids = new ArrayList<Long>();
                        AccountBookInfo accountBookInfo1 = getAccountBookCache();
                        if (accountBookInfo1 != null) {
                            Long currencyId = accountBookInfo1.getBaseCurrencyId();
                            ids.add(currencyId);
                        }
                        // Example: base currency 7 and account entries 5 and 9 give an allowed set
                        // of {7, 5, 9}.
                        if ("descurrency".equals(account.get("acctcurrency"))) {
                            DynamicObjectCollection coll = (DynamicObjectCollection) account.get("currencyentry");
                            for (DynamicObject dyn : coll) {
                                Long acctCur = dyn.getLong("currency_id");
                                ids.add(acctCur);
                            }
                            QFilter filter = new QFilter("id", "in", ids);
                            lstFilters.add(filter);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only new and edit openings are customised; other statuses pass through unchanged.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        switch (e.getParameter().getBillStatus()) {
            case ADDNEW:
                openAddNew(e);
                break;
            case EDIT:
                openEdit(e);
                break;
            default:
                break;
        }
    }

    /**
     * Opens an existing row as a modal dialog with a fixed caption and hands over the serialized
     * book. Throws when no book is cached.
     */
    private void openEdit(BeforeShowBillFormEvent e) {
        AccountBookInfo bookInfo = getAccountBookCache();
        if (bookInfo == null) {
            throw new KDBizException(ResManager.loadKDString("请维护账簿信息。", "ReciprocalInitListPlugin_21", "fi-gl-formplugin", new Object[0]));
        }
        BillShowParameter showParam = e.getParameter();
        showParam.setCaption(ResManager.loadKDString("往来余额初始化", "ReciprocalInitListPlugin_20", "fi-gl-formplugin", new Object[0]));
        OpenStyle openStyle = showParam.getOpenStyle();
        // 以模态对话框显示
        openStyle.setShowType(ShowType.Modal);
        showParam.setOpenStyle(openStyle);
        showParam.setCustomParam("book", GLUtil.toSerializedString(bookInfo));
    }

    /**
     * Opens a new row as a modal dialog, seeded from the toolbar. It requires a book, an account
     * and a currency, and throws otherwise. It passes the account id, the cached table, number
     * plus full name as acctName, the currency id, the assgrp id and the serialized book. The date
     * is one day before the init period's begin date when a period is set.
     */
    private void openAddNew(BeforeShowBillFormEvent e) {
        AccountBookInfo bookInfo = getAccountBookCache();
        if (bookInfo == null) {
            throw new KDBizException(ResManager.loadKDString("请维护账簿信息。", "ReciprocalInitListPlugin_21", "fi-gl-formplugin", new Object[0]));
        }
        BillShowParameter showParam = e.getParameter();
        IDataModel model = getModel();
        DynamicObject account = (DynamicObject) model.getValue("account");
        if (account == null) {
            throw new KDBizException(ResManager.loadKDString("“科目”不能为空。", "ReciprocalInitListPlugin_22", "fi-gl-formplugin", new Object[0]));
        }
        // 科目id
        Long acctId = account.getLong("id");
        showParam.setCustomParam("account", acctId);
        //存入科目表，单据界面加载时需要,放入当前核算的科目表
        Long accountTableId = getAccountTableId();
        showParam.setCustomParam("accounttable", accountTableId);
        // 科目编码+名称
        String acctName = account.getString("number") + account.getString("fullname");
        showParam.setCustomParam("acctName", acctName);
        // 币别
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency == null) {
            throw new KDBizException(ResManager.loadKDString("请选择“币种”。", "ReciprocalInitListPlugin_23", "fi-gl-formplugin", new Object[0]));
        }
        // 单据日期取初始化期间期初前一天的日期
        DynamicObject endInitPeriod = (DynamicObject) model.getValue("endinitperiod");
        if (endInitPeriod != null) {
            Date date = endInitPeriod.getDate("begindate");
            // Subtracts 86,400,000 ms, exactly 24 hours, which fits in int arithmetic. A begin
            // date at midnight becomes midnight of the previous day.
            date = new Date(date.getTime() - 24 * 60 * 60 * 1000);
            showParam.setCustomParam("date", date);
        }
        Long currencyId = currency.getLong("id");
        showParam.setCustomParam("currency", currencyId);

        // 获取辅助核算组合
        Long assgrpId = (Long) model.getValue(GLField.id_("assgrp"));
        showParam.setCustomParam("assgrp", assgrpId);
        showParam.setCaption(ResManager.loadKDString("往来余额初始化--%s", "ReciprocalInitListPlugin_24", "fi-gl-formplugin", acctName));
        OpenStyle openStyle = showParam.getOpenStyle();
        // 以模态对话框显示
        openStyle.setShowType(ShowType.Modal);
        showParam.setOpenStyle(openStyle);
        showParam.getPkId();
        showParam.setCustomParam("book", GLUtil.toSerializedString(bookInfo));
    }

    /**
     * Adjusts the currency when the account changes. A cleared account is put back to its old
     * value between beginInit and endInit. For a nocurrency account, currency is set to the book's
     * base currency and locked. For a descurrency account, the base currency is picked if it is
     * among the account's entries, else the first entry, and currency is unlocked. Any other mode
     * just unlocks it. Every property change then clears the export flag and refreshes the list.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty prop = e.getProperty();
        String key = prop.getName();
        // Only the first entry of the change set is read.
        Object value = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case "account":
                if (value == null) {
                    IDataModel model = getModel();
                    model.beginInit();
                    model.setValue(key, e.getChangeSet()[0].getOldValue());
                    model.endInit();
                    break;
                }
                DynamicObject acct = (DynamicObject) value;
                if ("nocurrency".equals(acct.get("acctcurrency"))) {
                    // 不核算外币币别，基础币别默认为核算币别，且不可更改
                    AccountBookInfo accountBookInfo = getAccountBookCache();
                    if (accountBookInfo != null) {
                        IDataModel model = getModel();
                        model.setValue("currency", accountBookInfo.getBaseCurrencyId());
                    }
                    getView().setEnable(Boolean.valueOf(false), new String[]{"currency"});
                } else if ("descurrency".equals(acct.get("acctcurrency"))) {
                    // 外币核算币别可以手动选择币别，或者通过当前账簿拿到基础币别
                    AccountBookInfo accountBookInfo = getAccountBookCache();
                    Long currencyId = null;
                    if (accountBookInfo != null) {
                        currencyId = accountBookInfo.getBaseCurrencyId();
                    }
                    // 存在币别分录，设置币别为可录入
                    DynamicObjectCollection coll = (DynamicObjectCollection) acct.get("currencyentry");
                    // Assumes the account has at least one currency entry. Example: entries 5 and
                    // 9 with base 9 give 9, while with base 7 they give 5.
                    DynamicObject descurrencyDyn = coll.get(0);
                    Long acctCur = descurrencyDyn.getLong("currency_id");
                    for (DynamicObject dyn : coll) {
                        Long currency_id = dyn.getLong("currency_id");
                        if (currency_id.equals(currencyId)) {
                            acctCur = currencyId;
                            break;
                        }
                    }
                    IDataModel model = getModel();
                    model.setValue("currency", acctCur);
                    getView().setEnable(Boolean.valueOf(true), new String[]{"currency"});
                } else {
                    getView().setEnable(Boolean.valueOf(true), new String[]{"currency"});
                }
                break;
            default:
                break;
        }
        keyExportDataAllCache(true, null);
        updateReciprocalList();
    }

    /**
     * Sets toolbar enable state for the account. Editing and import buttons are disabled when the
     * account already ended init for the book's org and type, or when the cached table differs
     * from the book's table. ENDINIT starts enabled and is disabled on a table mismatch, a
     * disabled book, no reciprocal account, or an empty join of end-init candidates with
     * reciprocal accounts.
     */
    private void handleToolbarByAccount(DynamicObject account) {
        // Matching on masterid treats every version of the account as the same account.
        QFilter filter = new QFilter("account.masterid", "=", account.get("masterid"));
        filter.and(new QFilter("isendinit", "=", true));
        AccountBookInfo accountBookInfo = getAccountBookCache();
        if (null == accountBookInfo) {
            // 没有找到合适的账簿，往来余额初始化的所有操作都不可用
            getView().showTipNotification(ResManager.loadKDString("请创建组织对应账簿。", "ReciprocalInitListPlugin_5", "fi-gl-formplugin", new Object[0]));
            getView().setEnable(Boolean.valueOf(false), new String[]{ENDINIT});
            return;
        }
        if (accountBookInfo != null) {
            filter.and(new QFilter("booktype", "=", accountBookInfo.getBookTypeId()));
            filter.and(new QFilter("org", "=", accountBookInfo.getOrgId()));
        }
        // An init-state row flagged isendinit means the account's balances are closed for editing.
        boolean isEndInit = QueryServiceHelper.exists("gl_reci_init_state", filter.toArray());

        Long accountTableId = getAccountTableId();
        // 选取的科目表和所属账簿中的科目表不一致时不允许进行,结束初始化操作
        if (!accountTableId.equals(accountBookInfo.getAccountTableId())) {
            isEndInit = true;
        }

        getView().setEnable(!isEndInit, "new", "import", IMPORTBAL, "delete", "modify", DELETEALL, IMPORTBALALL);
        getView().setEnable(Boolean.valueOf(true), new String[]{ENDINIT});
        if (!accountTableId.equals(accountBookInfo.getAccountTableId())) {
            getView().setEnable(Boolean.valueOf(false), new String[]{ENDINIT});
        }
        // Reloads the book so the enable check reads stored data.
        accountBookInfo = updateAccountBookInfoCache(accountBookInfo);
        if (accountBookInfo == null) {
            getView().showTipNotification(ResManager.loadKDString("请创建组织对应账簿。", "ReciprocalInitListPlugin_5", "fi-gl-formplugin", new Object[0]));
            return;
        }
        String enable = accountBookInfo.getEnable();
        if ("0".equals(enable)) {
            getView().setEnable(Boolean.valueOf(false), new String[]{ENDINIT});
            return;
        }
        DynamicObjectCollection accountColl = getAccheckAccount(accountBookInfo.getOrgId(),
                accountBookInfo.getBookTypeId(), accountTableId, true);
        DynamicObject accountOne = accountColl.size() > 0 ? accountColl.get(0) : null;
        if (null == accountOne) {
            // 当前组织的第一张科目表中没有往来科目时，不允许“结束初始化”
            getView().setEnable(Boolean.valueOf(false), new String[]{ENDINIT});
            return;
        }
        // Unlike showEndInitForm, this set applies no enable filter to the accounts.
        DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview", "id acct",
                ReciprocalUtils.getAccAccountFilter(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), accountTableId).toArray(
                        new QFilter[0]), null);
        //当前账簿可初始化的科目数据
        DataSet endInitSet = ReciprocalInitUtils.queryIsEndInitReciprocalInit( true,
                accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), accountTableId);
        DataSet ds = endInitSet.join(dSet, JoinType.INNER).on("id", "acct")
                .select(new String[]{"id", "endinitperiod"})
                .finish();
        try (ds) {
            if (ds == null)
                return;
            // Any remaining candidate leaves ENDINIT enabled; only an empty result disables it.
            int count = ds.copy().count("id", true);
            if (count != 0)
                return;
            getView().setEnable(Boolean.valueOf(false), new String[]{ENDINIT});
        }
    }

    /**
     * Runs on every list refresh. It filters by the account's master id, resets toolbar state and
     * re-reads the account's init period, then adds assist id and currency filters. When the
     * export-all flag is set, every custom filter is cleared and all grid rows are selected, so
     * exportlist covers the whole list. It finally redraws the comparison panel.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        IDataModel model = getModel();
        DynamicObject account = (DynamicObject) model.getValue("account");
        if (account != null) {
            Object acctId = account.get("masterid");
            e.addCustomQFilter(new QFilter("account.masterid", "=", acctId));
            // 未结束初始化,更改核算维度后页面按钮根据是否有生成初始化数据重新设置状态
            handleToolbarByAccount(account);
            AccountBookInfo bookInfo = getAccountBookCache();
            if (null != bookInfo) {
                // 若科目变化则根据核算组织/账簿类型/科目查询科目的初始化期间
                setEndInitPeriodByAcct(bookInfo, model, acctId);
                getView().updateView("endinitperiod");
            }
        } else {
            // 科目为空时直接不允许结束初始化
            getView().setEnable(Boolean.valueOf(false), new String[]{ENDINIT});
        }
        // 选择的辅助核算组合的主对象id，而不是entryid
        Set<Long> assIdSet = handleMainAssgrp(model);
        if (assIdSet != null) {
            e.addCustomQFilter(new QFilter("assgrp", "in", assIdSet));
        }

        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency != null) {
            e.addCustomQFilter(new QFilter("currency", "=", currency.get("id")));
        }
        String string = keyExportDataAllCache(false, null);
        if (EXPORTDATAALL.equals(string)) {
            // Clearing runs after the account, assist and currency filters were added, so all of
            // them are dropped for the export.
            e.getCustomQFilters().clear();
            BillList billList = getControl("billlistap");
            AbstractGrid.GridState entryState = billList.getEntryState();
            entryState.setSelectAllRows(true);
        }
        // 刷新对比数据
        getBalanceToCompare();
    }

    /**
     * 根据工具栏的核算维度给过滤条件(必须是分录id的主对象id集合，而不是entry_id的集合)
     */
    private Set<Long> handleMainAssgrp(IDataModel model) {
        DynamicObject assgrp = (DynamicObject) model.getValue("assgrp");
        Set<Long> assIdSet = null;
        if (assgrp != null && assgrp.getLong("id") != 0L) {
            assIdSet = new HashSet<>();
            String assgrpValue = assgrp.getString("value");
            Map<String, Object> assistMap = JSON.parseObject(assgrpValue);
            // 查询满足辅助核算数据
            DataSet assistDs = queryAssistSet(assistMap);
            if (assistDs != null) {
                try (assistDs) {
                    for (Row row : assistDs) {
                        Long assId = row.getLong("assistId");
                        assIdSet.add(assId);
                    }
                }
            }
        }
        return assIdSet;
    }

    /**
     * 根据辅助核算项目查询核算项目数据
     */
    private DataSet queryAssistSet(Map<String, Object> assistMap) {
        DataSet ds = null;
        String selectFields = "hg assistId";
        for (Map.Entry<String, Object> flexfield : assistMap.entrySet()) {
            Object value = flexfield.getValue();
            if (value == null || StringUtils.isEmpty(value.toString()) || "0".equals(value.toString()))
                continue;
            Long assval = Long.valueOf(value.toString());
            QFilter filter = new QFilter("asstype", "=", flexfield.getKey()).and("assval", "=", assval);
            // 基础资料核算项目数据
            DataSet bdDs = QueryServiceHelper.queryDataSet(this.getClass().getName() + "queryAssistSet",
                    "gl_assist_bd", selectFields, filter.toArray(), null);
            // 多个核算项目取交集
            if (ds == null) {
                ds = bdDs;
            } else {
                ds = ds.join(bdDs, JoinType.INNER).on("assistId", "assistId").select(new String[]{"assistId"})
                        .finish();
            }
        }
        return ds;
    }

    /**
     * 同步更新列表界面的数据
     */
    private void updateReciprocalList() {
        // Reloads the bill list and clears its selection, so rows picked before an import or
        // change are not acted on again.
        BillList billList = getControl("billlistap");
        billList.refresh();
        // 清除选择状态
        billList.clearSelection();
    }

    /**
     * Values are stored through String.valueOf, so numbers and booleans come back as text that
     * callers parse.
     */
    private void setPageCache(String key, Object value) {
        getPageCache().put(key, String.valueOf(value));
    }

    private String getPageCache(String key) {
        return getPageCache().get(key);
    }

    /**
     * Deserializes the book cached by initData or updateAccountBookInfoCache. Throws a business
     * exception when none is cached instead of returning null.
     */
    private AccountBookInfo getAccountBookCache() {
        String book = getPageCache("book");
        if (book != null) {
            return (AccountBookInfo) GLUtil.fromSerializedString(book);
        }
        throw new KDBizException(ResManager.loadKDString("请维护账簿信息。", "ReciprocalInitListPlugin_21", "fi-gl-formplugin", new Object[0]));
    }

    /**
     * 根据核算组织、账簿类型、科目表设置界面默认值
     *
     * @param orgId   核算组织id
     * @param bookTypeId  账簿类型id
     * @param accountTableId 科目表id
     */
    private void initData(Long orgId, Long bookTypeId, Long accountTableId) {
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        IDataModel model = getModel();
        model.setValue("org", orgId);
        model.setValue("booktype", bookTypeId);
        if (bookInfo != null) {
            setPageCache("book", GLUtil.toSerializedString(bookInfo));
            IFormView view = getView();

            // 取第一个往来核算科目
            DynamicObjectCollection accountColl = getAccheckAccount(orgId, bookTypeId, accountTableId, true);
            DynamicObject account = accountColl.size() > 0 ? accountColl.get(0) : null;
            if (account != null) {
                Object acctId = account.get("id");
                model.setValue("account", acctId);
                view.setEnable(true, "account");
                view.setEnable(true, "assgrp");
            } else {
                model.beginInit();
                model.setValue("account", null);
                model.setValue("assgrp", null);
                model.endInit();
                view.setEnable(false, "account");
                view.setEnable(false, "assgrp");
                getView().updateView("account");
                getView().updateView("assgrp");
            }
            model.setValue("endinitperiod", bookInfo.getCurPeriodId());
            model.setValue("currency", bookInfo.getBaseCurrencyId());
        }
    }


    /**
     * Rebuilds the book from its id so its fields reflect stored data. Returns null without
     * touching the cache when the rebuilt org or type id is 0, and otherwise replaces the cached
     * copy.
     */
    private AccountBookInfo updateAccountBookInfoCache(AccountBookInfo accountBookInfo) {
        accountBookInfo = new AccountBookInfo(accountBookInfo.getId());
        if (accountBookInfo.getOrgId() == 0 || accountBookInfo.getBookTypeId() == 0)
            return null;
        getPageCache().put("book", GLUtil.toSerializedString(accountBookInfo));
        return accountBookInfo;
    }

    /**
     * Looks up the account's init-state row for the book's org and type. A non-zero endinitperiod
     * there becomes the toolbar period. A row with a null or zero period leaves the field
     * unchanged, and no row at all resets it to the book's current period.
     */
    private void setEndInitPeriodByAcct(AccountBookInfo bookInfo, IDataModel model, Object acctId) {
        List<QFilter> filter = new ArrayList<>();
        filter.add(new QFilter("org", "=", bookInfo.getOrgId()));
        filter.add(new QFilter("booktype", "=", bookInfo.getBookTypeId()));
        filter.add(new QFilter("account.masterid", "=", acctId));
        DynamicObject initState = QueryServiceHelper.queryOne("gl_reci_init_state", "endinitperiod",
                filter.toArray(new QFilter[0]));
        if (initState != null) {
            Long endInitPeriodId = initState.getLong("endinitperiod");
            if (endInitPeriodId != null && endInitPeriodId != 0) {
                model.setValue("endinitperiod", endInitPeriodId);
            }

        } else {
            model.setValue("endinitperiod", bookInfo.getCurPeriodId());
        }
    }

    /**
     * 根据科目表查询往来核算科目
     * @param orgId    核算组织ID
     * @param bookTypeId   账簿类型ID
     * @param accountTableId  科目表ID
     * @param isFirst   是否只取第一个科目
     */
    private DynamicObjectCollection getAccheckAccount(Long orgId, Long bookTypeId,
            Long accountTableId, boolean isFirst) {
        List<QFilter> qFilters = ReciprocalUtils.getAccAccountFilter(orgId, bookTypeId, accountTableId);
        DynamicObjectCollection accountColl;
        if (isFirst) {
            DynamicObject account = QueryServiceHelper.queryOne("bd_accountview", "id",
                    qFilters.toArray(new QFilter[0]));
            accountColl = new DynamicObjectCollection();
            if (account != null) {
                accountColl.add(0, account);
            }
        } else {
            accountColl = QueryServiceHelper.query("bd_accountview", "id", qFilters.toArray(new QFilter[0]));
        }
        return accountColl;
    }

    /**
     * Stores the export-all flag when isSet is true and returns null; when isSet is false it
     * returns the stored value unchanged.
     */
    private String keyExportDataAllCache(boolean isSet, String value) {
        if (isSet) {
            getPageCache().put(EXPORTDATAALL, value);
            return null;
        }
        return getPageCache().get(EXPORTDATAALL);
    }

    /**
     * Loads id and reciprocalrecord of every init row for the model's org and book type, except
     * rows under accounts that already ended init. Returns an empty array rather than null.
     */
    private DynamicObject[] getInitAllAccount() {
        QFilter qfOrg = new QFilter("org", "=", getModel().getValue("org_id"));
        QFilter qfBooktype = new QFilter("booktype", "=", getModel().getValue("booktype_id"));
        QFilter qfEndInitAcct = new QFilter("account.masterid", "not in", endInitAccount());
        DynamicObject[] dyAccounts = BusinessDataServiceHelper.load("gl_initacccurrent",
                "id,reciprocalrecord", new QFilter[]{qfOrg, qfBooktype, qfEndInitAcct});
        return dyAccounts == null ? new DynamicObject[]{} : dyAccounts;
    }

    /**
     * Lists reciprocal accounts of the cached table for the book's org whose master ids have not
     * ended init. Returns an empty array rather than null.
     */
    private DynamicObject[] getAllAccount() {
        AccountBookInfo bookInfo = getAccountBookCache();
        if (bookInfo == null) {
            return new DynamicObject[]{};
        }
        // 只需要初始化往来核算的科目
        Long accountTableId = getAccountTableId();
        List<QFilter> lstFilters = new ArrayList<>();
        lstFilters.add(new QFilter("masterid", "not in", endInitAccount()));
        ReciprocalInitUtils.addReciprocalAccountF7Filter(lstFilters, bookInfo.getOrgId(), accountTableId, true);
        DynamicObject[] dyAccounts = BusinessDataServiceHelper.load("bd_accountview", "id", lstFilters.toArray(new QFilter[0]));
        return dyAccounts == null ? new DynamicObject[]{} : dyAccounts;
    }

    /**
     * Collects the master ids of accounts flagged as ended init for the org and book type
     * currently in the model.
     */
    private Set<Long> endInitAccount() {
        QFilter filter = new QFilter("org", "=", getModel().getValue("org_id"));
        filter.and(new QFilter("booktype", "=", getModel().getValue("booktype_id")));
        filter.and(new QFilter("isendinit", "=", true));
        return QueryServiceHelper
                .query("gl_reci_init_state", "account.masterid", filter.toArray()).stream()
                .map(v -> v.getLong("account.masterid"))
                .collect(Collectors.toSet());
    }
}
