/*
 * A list page for finding and adjusting gaps in voucher numbering for one organisation, book type
 * and period at a time. The current selection is kept in the page cache under curOrg, curBooktype
 * and curPeriod. That selection feeds the list filter, the F7 lookups and every adjustment action,
 * and it is rewritten when the org filter, the book type field or the period field changes. The
 * selectable combinations come from the JSON custom parameter orgBookTypePeriodList, which is
 * parsed again on each use. Automatic adjustment runs as a background job and manual adjustment
 * opens a modal form; both report back through closedCallBack, which updates the cache flags and
 * refreshes the list.
 */
package kd.fi.gl.formplugin.finalprocess.breakpoint;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.closeperiod.breakpoint.BreakPointCommonUtil;
import kd.fi.gl.closeperiod.breakpoint.OrgBooktypePeriod;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLBreakPointUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherNumCheckUtil;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.util.voucher.VoucherNumberUtils;

/**
 * Listens to toolbar clicks and list events. The cache keys curOrg, curBooktype and curPeriod must
 * hold numeric ids before any F7 lookup or adjustment runs, because those paths call
 * Long.parseLong on them.
 */
public class VchBreakPointList extends AbstractListPlugin implements ClickListener {
    /**
     * Added to a toolbar item key to build the confirm callback id, and removed again by splitting
     * on "_". Example: "btnconfirm" becomes "btnconfirm_confirmType", and split("_")[0] gives back
     * "btnconfirm". Item keys routed this way must therefore contain no underscore.
     */
    private static final String CONFIRM_SUFFIX = "_confirmType";
    /**
     * Action id for the close callback of the adjustment job form; closedCallBack matches on it to
     * read the job result.
     */
    public static final String ADJUST_CALL_BACK = "VchBreakPointAdjustmentCallBack";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both lookups are narrowed by the cached org and book type, so each F7 list depends on
        // what afterCreateNewData or the org filter last stored.
        BasedataEdit booksType = this.getControl("bookstype");
        booksType.addBeforeF7SelectListener(select -> this.setBookTypeF7SelectFilter(select));
        BasedataEdit period = this.getControl("period");
        period.addBeforeF7SelectListener(select -> this.setPeriodF7SelectFilter(select));
    }

    /**
     * 核算账簿只显示当前组织核算体系中的账簿
     */
    private void setBookTypeF7SelectFilter(BeforeF7SelectEvent select) {
        IPageCache pageCache = this.getPageCache();
        String curOrg = pageCache.get("curOrg");
        // Collects every book type in the accounting system of the cached org; Long.parseLong
        // fails if curOrg is null or empty.
        Set<Long> allBookByOrg = AccSysUtil.getAllBookTypeFromAccSys(Long.parseLong(curOrg));
        ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
        ListFilterParameter filterParam = showParam.getListFilterParameter();
        // Only book types from that set can be picked; an empty set shows an empty lookup.
        filterParam.getQFilters().add(new QFilter("id","in",allBookByOrg));

    }

    /**
     * 开放期间：设置期间过滤
     */
    private void setPeriodF7SelectFilter(BeforeF7SelectEvent select) {
        IPageCache pageCache = this.getPageCache();
        String curorg = pageCache.get("curOrg");
        String curBooktype = pageCache.get("curBooktype");
        ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
        ListFilterParameter filterParam = showParam.getListFilterParameter();
        // The current period of the cached org and book type is the lower bound for the periods
        // offered.
        long curentPeriod = BreakPointCommonUtil.getCurentPeriod(Long.parseLong(curorg), Long.parseLong(curBooktype));
        // A zero period means no current period was found, so the filter 1!=1 matches nothing and
        // the lookup shows no rows.
        if(curentPeriod==0){
            filterParam.getQFilters().add(QFilter.of("1!=1", new Object[0]));
            return;
        }

        long start = curentPeriod;
        // Only periodtype is loaded, which is enough to restrict the lookup to the same kind of
        // period as the current one.
        DynamicObject currPeriodDyo = BusinessDataServiceHelper.loadSingleFromCache(curentPeriod, "bd_period", "periodtype");
        long periodtype = currPeriodDyo.getLong("periodtype.id");
        QFilter qtype = new QFilter("periodtype", "=", periodtype);
        QFilter qids = new QFilter("id", ">=", start);
        List<Long> openPeriods = GLUtil.getOpenPeriod(Long.parseLong(curorg), Long.parseLong(curBooktype));
        // The id filter becomes (id >= current) OR (id in open periods). Example: current 105 and
        // open [101] offer 101 and every period from 105 on that has the same period type.
        if (!CollectionUtils.isEmpty(openPeriods)) {
            qids.or(new QFilter("id", "in", openPeriods));
        }
        // The period-type filter and the widened id filter are added as separate entries of the
        // lookup's filter list.
        filterParam.getQFilters().add(qtype);
        filterParam.getQFilters().add(qids);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Seeds the cache and the two fields from the first checked entry before the list is first
        // queried.
        initOrgBookTypePeriod();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filteCol =  args.getFilterContainerInitEvent().getCommonFilterColumns();
        for(FilterColumn filterColumn:filteCol){
            // The cast runs before the name check, so every common filter column here must be a
            // CommonFilterColumn.
            CommonFilterColumn commFilter = ((CommonFilterColumn)filterColumn);
            if(!filterColumn.getFieldName().equals("org.name")) {
                continue;
            }
            // The org choices are the orgs of all entries passed in orgBookTypePeriodList.
            List<Long> orgIds = getOrgIdsChecked();
            List<ComboItem> comboItems = BreakPointCommonUtil.getOrgComboItems(orgIds);
            commFilter.setComboItems(comboItems);
            // With no org choices, or no cached org, the default is "0" instead of a real org id.
            if (comboItems.isEmpty()) {
                commFilter.setDefaultValue("0");
                continue;
            }
            String curOrg = this.getPageCache().get("curOrg");
            if(StringUtils.isEmpty(curOrg)) {
                commFilter.setDefaultValue("0");
                continue;
            }
            commFilter.setDefaultValue(curOrg);
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Only custom filters are inspected; a search that carries no customfilter entry leaves
        // the cached selection as it is.
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customfilterList = filterValues.get("customfilter");
        if(customfilterList==null){
            return;
        }
        for(Map<String, List<Object>> filed: customfilterList){
            String filedName = filed.get("FieldName").get(0).toString();
            // The search reports the org as org.id. Only the first value is used, so a multi-value
            // org search switches the page to its first org.
            if("org.id".equals(filedName)){
                String selectedOrg = filed.get("Value").get(0).toString();
                selectOrg(selectedOrg);
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds filters built from the cache to the list query. Empty cache values add no filter,
        // which happens after selectOrg picks an org that has no entry.
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        String booktype = this.getPageCache().get("curBooktype");
        String period = this.getPageCache().get("curPeriod");
        String orgId = this.getPageCache().get("curOrg");
        if(StringUtils.isNotEmpty(orgId)){
           CodeRuleInfo codeRuleInfo = VoucherNumberUtils.getCodeRuleInfo(Long.parseLong(orgId), "B");
            // When the org's code rule for "B" is only for submit, the list is limited to the bill
            // statuses B, C and D.
            if(codeRuleInfo!=null && VoucherNumberUtils.isOnlyForSubmit(codeRuleInfo)){
                qFilters.add(new QFilter("billstatus", "in",new String[]{"B", "C", "D"}));
            }

        }
        if(!StringUtils.isEmpty(booktype)){
            qFilters.add(new QFilter("booktype", "=", Long.parseLong(booktype)));
        }
        if(!StringUtils.isEmpty(period)){
            qFilters.add(new QFilter("period", "=", Long.parseLong(period)));
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Replaces the default provider so that voucher rows and breakpoint log data are read
        // together.
        args.setListDataProvider(new VoucherListAndBreakPointLogProvider(this.getView()));
    }

    /**
     * 查询组织时，只允许选已选的组织
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        List<Long> orgIds = getOrgIdsChecked();
        // Limits the org F7 in the filter panel to the orgs that were passed in; an empty list
        // gives an empty in-filter.
        args.addCustomQFilter(new QFilter("id", "in", orgIds));
    }

    /**
     * 监听按钮事件，按钮事件有调整、手工调整和断号检查
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The four automatic adjustment keys share one path. Each asks for confirmation first,
        // because automatic adjustment renumbers every voucher of the period, and encodes the
        // clicked key in the callback id so the ordering rule can be recovered later.
        switch (evt.getItemKey()) {
            case "btnconfirm":
            case "dateconfirm":
            case "submitterconfirm":
            case "bizdateconfirm":
                getView().showConfirm(ResManager.loadKDString("自动调整是对本期所有凭证重新排号，是否确定调整？", "VchBreakPointList_9", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(evt.getItemKey() + CONFIRM_SUFFIX, this));
                break;
            case "btnmanual":
                doManualAdjustOperation();
                break;
            case "baritemap":
                doVoucherBrokenCheck();
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only callback ids with the suffix and a Yes answer start the automatic adjustment;
        // Cancel does nothing.
        if (callBackId.endsWith(CONFIRM_SUFFIX)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                String[] split = callBackId.split("_");
                doAutoAdjustOperation(split[0]);
            }
        }
    }

    /**
     * 断号自动调整
     */
    private void doAutoAdjustOperation(String itemKey) {
        // Checks run in this order: permission, the adjusted flag in the cache, an empty list,
        // then whether a gap exists. Only when all of them pass is the job dispatched.
        String curorg = this.getPageCache().get("curOrg");
        String curBooktype = this.getView().getPageCache().get("curBooktype");
        String curperiod = this.getView().getPageCache().get("curPeriod");
        // gl_voucherbreakpoint\断号调整\自动调整
        int permission = PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(), Long.parseLong(curorg), "gl", "gl_voucherbreakpoint", "0KVV7K8G7=01");
        if (permission == 0) { //无权限
            this.getView().showErrorNotification(ResManager.loadKDString("无“断号调整”的”自动调整“权限，请联系管理员。", "VchBreakPointList_0", "fi-gl-formplugin", new Object[0]));
            return;
        } else {
            // The key is org+period, for example "100+205+isAdjust", so the book type is not part
            // of it. The flag is set after a successful job and removed after a successful manual
            // adjustment, which blocks a second automatic run on this page until then.
            String isAdjust = getPageCache().get(String.format("%s+%s+isAdjust", curorg, curperiod));
            if (isAdjust != null && "success".equals(isAdjust)) {
                this.getView().showTipNotification(ResManager.loadKDString("该期间已自动调整断号。", "VchBreakPointList_1", "fi-gl-formplugin", new Object[0]));
                return;
            }
        }
        BillList billList = (BillList) this.getControl("billlistap");
        // Uses every row of the current list, not the selection, to decide whether the period has
        // any data.
        if (billList.getCurrentListAllRowCollection().isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("当期无数据，无须调整。", "VchBreakPointList_2", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // Maps the clicked item key to the ordering rule. The result must be a numeric string,
        // because it is parsed with Integer.parseInt for the gap check and also passed to the job
        // as a string.
        String bookeddateorder = BreakPointAdjustmentType.parseType(itemKey);
        boolean isInterno;
        String orgName = BreakPointCommonUtil.getOrgName(curorg);
        // True means a numbering gap exists in the period; without a gap no job is started.
        isInterno = isInterno(curorg, curBooktype, curperiod, Integer.parseInt(bookeddateorder), orgName);
        if (!isInterno){
            this.getView().showMessage(String.format(ResManager.loadKDString("%s当前期间不存在断号。", "VchBreakPointList_3", "fi-gl-formplugin", new Object[0]), orgName));
            return;
        }

        asyncDispatch(curorg, curBooktype, curperiod, bookeddateorder);

    }

    /**
     * 异步调度任务【进入调度管理界面】
     * @param orgId  组织id
     * @param bookTypeId 核算账簿id
     * @param periodId 期间
     * @param orderType  排号规则
     */
    private void asyncDispatch(String orgId, String bookTypeId, String periodId, String orderType) {
        // Runs the adjustment as a realtime job in the current language and user, with a fresh
        // random id. The job reports its result only through the form's close callback.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("gl");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("断号调整", "VchBreakPointList_10", GLApp.instance.formpluginModule(), new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(BreakPointAdjustmentTask.class.getName());
        jobInfo.setRunByUserId(RequestContext.getOrCreate().getCurrUserId());
        BreakPointAdjustmentTaskParam param = new BreakPointAdjustmentTaskParam();
        param.setOrgId(orgId);
        param.setBookTypeId(bookTypeId);
        param.setPeriodId(periodId);
        param.setOrderType(orderType);
        // Org, book type, period and ordering rule travel to BreakPointAdjustmentTask in the job
        // parameters; closedCallBack reads orgId, bookTypeId and periodId back from the task
        // result.
        jobInfo.setParams(param.toParamMap());
        //调度窗口
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // The progress form can be sent to the background and stopped by the user; a closed form
        // still returns to closedCallBack under ADJUST_CALL_BACK.
        jobFormInfo.setCanBackground(true);
        // 启用停止按钮
        jobFormInfo.setCanStop(true);
        // 设置任务完成回调
        CloseCallBack closeCallBack = new CloseCallBack(this, VchBreakPointList.ADJUST_CALL_BACK);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setClickClassName(BreakPointAdjustmentClick.class.getName());
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * 提示是否“调整”成功
     */
    private void checkOperationResult(OperationResult result, String curorg, String curBooktype, String curperiod) {
        // Stores "success" or the failure message under org+period+result, then reads it back to
        // choose the outcome.
        if (result.isSuccess()) {
            getPageCache().put(String.format("%s+%s+result", curorg, curperiod), "success");
        } else {
            getPageCache().put(String.format("%s+%s+result", curorg, curperiod), result.getMessage());
        }
        String opResult = getPageCache().get(String.format("%s+%s+result", curorg, curperiod));
        if ("success".equals(opResult)) {
            // On success the isAdjust flag blocks a repeat automatic adjustment for the same org
            // and period, and the list is refreshed to show the new numbers.
            getPageCache().put(String.format("%s+%s+isAdjust", curorg, curperiod), "success");
            this.getView().showSuccessNotification(ResManager.loadKDString("“调整”成功。", "VchBreakPointList_4", "fi-gl-formplugin", new Object[0]));
            updateList();
        } else {
            this.getView().showMessage(ResManager.loadKDString("“调整”失败。", "VchBreakPointList_7", "fi-gl-formplugin", new Object[0]), opResult, MessageTypes.Default);
        }
    }

    /**
     * 手工调整
     */
    private void doManualAdjustOperation() {
        // Manual adjustment checks its own permission and then works on the selected rows only;
        // the adjusted flag is not consulted here.
        String curorg = this.getPageCache().get("curOrg");
        String curBooktype = this.getPageCache().get("curBooktype");
        String curperiod = this.getPageCache().get("curPeriod");
        //gl_voucherbreakpoint\断号调整\人工调整
        int permission = PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(), Long.parseLong(curorg), "gl", "gl_voucherbreakpoint", "0KWFI5FXP6GK");
        if (permission == 0) { //无权限
            this.getView().showErrorNotification(ResManager.loadKDString("无“断号调整”的”人工调整“权限，请联系管理员。", "VchBreakPointList_8", "fi-gl-formplugin", new Object[0]));
            return;
        }

        BillList billList =  (BillList) this.getControl("billlistap");
        ListSelectedRowCollection listSelect = billList.getSelectedRows();
        // Zero selected rows and more than 10000 rows each stop with a message; anything from 1 to
        // 10000 opens the manual form.
        if (listSelect.isEmpty()) {
            this.getView().showMessage(ResManager.loadKDString("请选择需要人工调整的数据。", "VchBreakPointList_6", "fi-gl-formplugin", new Object[0]));
        } else if (listSelect.size() > 10000) {
            this.getView().showMessage(ResManager.loadKDString("人工调整不支持超过10000条以上的数据。", "VchBreakPointList_5", "fi-gl-formplugin", new Object[0]));
        } else if ( !listSelect.isEmpty() && listSelect.size() <= 10000) {
            Object[] ids = listSelect.getPrimaryKeyValues();
            showManualForm(curorg, curBooktype, curperiod, ids);
        }
    }

    private void doVoucherBrokenCheck() {
        // Hands this plugin to VoucherNumCheckUtil, which runs the gap check. Results shown
        // through break_check_callback are handled in closedCallBack.
        VoucherNumCheckUtil voucherNumCheckUtil = new VoucherNumCheckUtil(this);
        voucherNumCheckUtil.beforeCheckBreakPoint();
    }
    private void showManualForm(String curorg, String curBooktype, String curperiod, Object[] ids) {
        // The selected voucher ids are added under voucherids to the current form's custom
        // parameter map, and that map is copied into a new HashMap together with the org, book
        // type and period under orgCol, booktype and periodCol.
        FormShowParameter currFormShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = currFormShowParameter.getCustomParams();
        FormShowParameter show = new FormShowParameter();
        // The action id btnmanual lets closedCallBack react when the modal form returns.
        CloseCallBack closeCallBack = new CloseCallBack(this, "btnmanual");
        show.setCloseCallBack(closeCallBack);
        show.setFormId("gl_manualbreakpoint");
        show.getOpenStyle().setShowType(ShowType.Modal);
        customParams.put("voucherids",ids);
        Map<String, Object> params = new HashMap<>();
        params.putAll(customParams);
        params.put("orgCol",curorg);
        params.put("booktype",curBooktype);
        params.put("periodCol",curperiod);
        show.setCustomParams(params);
        this.getView().showForm(show);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // Routes on the action id set when each child form was opened; unknown ids are ignored.
        switch (closedCallBackEvent.getActionId()) {
            case "btnmanual":
                String manualflag = String.valueOf(returnData);
                // Only the return value "manualflag" counts as a completed manual adjustment. It
                // clears the org+period adjusted flag, so automatic adjustment is allowed again,
                // and then refreshes the list.
                if (manualflag != null && "manualflag".equals(manualflag)) {
                    String curorg = this.getPageCache().get("curOrg");
                    String curperiod = this.getView().getPageCache().get("curPeriod");
                    getPageCache().remove(String.format("%s+%s+isAdjust", curorg, curperiod));
                    updateList();
                }
                break;
            case "break_check_callback":
                // A null return, for example when the check form is closed without a result, shows
                // nothing.
                if(returnData == null) {
                    return;
                }
                Object[] resultData = VchBreakCheckDispatcher.getTaskInfo(returnData);
                VoucherNumCheckUtil.showBrokenNumber(this, this.getView(), resultData);
                break;
            case ADJUST_CALL_BACK:
                // The org, book type and period come from the task's own parameters, not from the
                // cache, so the result is recorded for the selection that started the job even if
                // the page changed since then. A missing key becomes the string "null".
                if (returnData != null) {
                    TaskResult taskResult = TaskResult.fromClosedCallBackEvent(closedCallBackEvent);
                    OperationResult result = taskResult.getOperationResult();
                    Map<String, Object> customParam = taskResult.getCustomParam();
                    Object orgId = customParam.get("orgId");
                    Object bookTypeId = customParam.get("bookTypeId");
                    Object periodId = customParam.get("periodId");
                    checkOperationResult(result, String.valueOf(orgId), String.valueOf(bookTypeId), String.valueOf(periodId));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 将第一个已选组织、核算账簿、期间初始化到页面
     */
    private void initOrgBookTypePeriod() {
        // Does nothing when no entries are passed in or none is checked, which leaves the cache
        // empty.
        List<OrgBooktypePeriod> orgBookTypePeriodList = getCheckedOrgBooktypePeriods();
        if (CollectionUtils.isEmpty(orgBookTypePeriodList)) {
            return;
        }

        OrgBooktypePeriod defaultOrgBooktypePeriod = getDefaultOne(orgBookTypePeriodList);
        if (null == defaultOrgBooktypePeriod) {
            return;
        }

        updatePageValue(defaultOrgBooktypePeriod);
    }

    /**
     * 默认取第一个已勾选的
     * @param orgBookTypePeriodList 组织、核算账簿、期间
     * @return OrgBooktypePeriod
     */
    private OrgBooktypePeriod getDefaultOne(List<OrgBooktypePeriod> orgBookTypePeriodList) {
        // Returns the first entry with isChecked set, in list order; null when none is checked.
        for (OrgBooktypePeriod orgBooktypePeriod  : orgBookTypePeriodList) {
            if (orgBooktypePeriod.isChecked()) {
                return orgBooktypePeriod;
            }
        }

        return null;
    }

    /**
     * 切换页面的值
     */
    private void updatePageValue(OrgBooktypePeriod orgBooktypePeriod) {
        // Rewrites the cache for the given entry and sets the two fields. The period comes from
        // BreakPointCommonUtil.getCurentPeriod, not from the entry's own book-to-period map.
        IPageCache pageCache = getPageCache();
        Long bookTypeId = orgBooktypePeriod.getBooktypeId();

        IDataModel model = null;
        // 缓存的核算账簿与要设置的值不相同时，更新核算账簿字段
        if(!Objects.equals(String.valueOf(bookTypeId), pageCache.get("curBooktype"))) {
            getModel().setValue("bookstype", bookTypeId);
        }

        pageCache.put("curOrg", String.valueOf(orgBooktypePeriod.getOrgId()));
        pageCache.put("curBooktype", String.valueOf(bookTypeId));
        // A zero period id is still cached and written to the field as "0".
        long periodid = BreakPointCommonUtil.getCurentPeriod(orgBooktypePeriod.getOrgId(), bookTypeId);
        pageCache.put("curPeriod", String.valueOf(periodid));
        model = getModel();
        model.setValue("period", String.valueOf(periodid));
    }

    /**
     * 第一张页面所有选择的组织
     * @return 组织
     */
    private List<Long> getOrgIdsChecked() {
        // Returns the org id of every passed entry, whether or not isChecked is set. Order and
        // duplicates are kept as they appear in the JSON.
        List<OrgBooktypePeriod> orgBookTypePeriodList = getCheckedOrgBooktypePeriods();
        if (CollectionUtils.isEmpty(orgBookTypePeriodList)) {
            return Collections.emptyList();
        }

        List<Long> checkOrgIds = orgBookTypePeriodList.stream().map(OrgBooktypePeriod::getOrgId).collect(Collectors.toList());
        return checkOrgIds;
    }

    private List<OrgBooktypePeriod> getCheckedOrgBooktypePeriods() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The list arrives as a JSON string in the form's custom parameters and is parsed with
        // fastjson on each call, so it is never held in plugin state. A missing or empty string
        // gives an empty list.
        String orgBookTypePeriodListStr = (String) formShowParameter.getCustomParam("orgBookTypePeriodList");
        if (StringUtils.isEmpty(orgBookTypePeriodListStr)) {
            return Collections.emptyList();
        }

        List<OrgBooktypePeriod> orgBookTypePeriodList = JSON.parseArray(orgBookTypePeriodListStr, OrgBooktypePeriod.class);

        return orgBookTypePeriodList;
    }

    /**
     * 选择组织
     * @param selectedOrg  选中的组织
     */
    private void selectOrg(String selectedOrg) {
        String curOrg = getPageCache().get("curOrg");
        // Selecting the org that is already cached changes nothing.
        if(selectedOrg.equals(curOrg)) {
            return;
        }

        OrgBooktypePeriod selectedOrgBooktypePeriod = getSelectedOrgBooktypePeriod(selectedOrg);
        if (null != selectedOrgBooktypePeriod) {
            updatePageValue(selectedOrgBooktypePeriod);
        } else {
            // With no entry for the org, the book type and period are cached as empty strings, so
            // setFilter adds no book type or period filter. The fields themselves keep their old
            // values.
            String booktypeId = "";
            String periodId = "";
            getPageCache().put("curOrg", selectedOrg);
            getPageCache().put("curBooktype", booktypeId);
            getPageCache().put("curPeriod", periodId);
        }
    }

    private OrgBooktypePeriod getSelectedOrgBooktypePeriod(String org) {
        List<OrgBooktypePeriod> orgBooktypePeriodList = getCheckedOrgBooktypePeriods();
        if (CollectionUtils.isEmpty(orgBooktypePeriodList)) {
            return null;
        }

        for (OrgBooktypePeriod orgBooktypePeriod : orgBooktypePeriodList) {
            // Compares the org id as a string with the value from the filter; the first matching
            // entry wins.
            if (Objects.equals(org, String.valueOf(orgBooktypePeriod.getOrgId()))) {
                return orgBooktypePeriod;
            }
        }

        return null;
    }

    /**
     * 检查当前期间是否存在断号
     */
    private boolean isInterno(String orgid, String booksTypeId, String periodId, int dateorder, String orgName) {
        boolean result =  false ;
        // Requires a code rule for the org, since coderule.getId() is read further down.
        CodeRuleInfo coderule = BreakPointCommonUtil.getCodeRuleInfo(orgid);
        DynamicObjectCollection ruleEntry = GLBreakPointUtil.getCodeRuleEntry(coderule);
        List<HashMap<String, String>> codeRuleEntryAttributes = GLBreakPointUtil.getAttributeFromCodeRuleEntry(ruleEntry);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("orgId",orgid);
        paramMap.put("booktype",booksTypeId);
        paramMap.put("period",periodId);
        paramMap.put("orgName",orgName);
        // The condition flag tells the consistency check whether the code rule numbers only on
        // submit.
        paramMap.put("condition", VoucherNumberUtils.isOnlyForSubmit(coderule));
        // checkConsistent compares the stored numbers with the code rule entry attributes under
        // the given ordering. A first element equal to "0" is what makes this method return true,
        // meaning a gap exists.
        String[] consistent = GLBreakPointUtil.checkConsistent(coderule.getId(), codeRuleEntryAttributes, paramMap, dateorder, coderule.getIsNonBreak());
        if ("0".equals(consistent[0])) {
            result = true;
        }
        return result;
    }

    /**
     * 如果期间或者核算账簿的值发生改变，需更新缓存，更新列表
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String keyName = e.getProperty().getName();
        // Only the first change in the change set is used; changes to other fields are ignored.
        switch (keyName) {
            case "period":
                updateCache("curPeriod",e.getChangeSet()[0]);
                break;
            case "bookstype":
                updateCache("curBooktype",e.getChangeSet()[0]);
                break;
            default:
        }
    }
    private void updateCache(String cacheKey,ChangeData changeData) {
        // A non-null value is cached by its primary key, and the list is refreshed once the
        // dependent period has been adjusted.
        DynamicObject newValue = (DynamicObject)changeData.getNewValue();
        if(null !=newValue){
            this.getPageCache().put(cacheKey, String.valueOf(newValue.getPkValue()));
            // A book type change also moves the period. If the cached org's entry has an empty
            // book-to-period map, the book's current period is read from gl_accountbook, or 0 when
            // no book matches. Otherwise the mapped period is used. Example: with the map {10 ->
            // 205}, choosing book type 10 sets period 205, while choosing 11 leaves the period
            // unchanged.
            if ("curBooktype".equals(cacheKey)) {
                String curOrg = this.getPageCache().get("curOrg");
                OrgBooktypePeriod curOrgBooktypePeriod = getSelectedOrgBooktypePeriod(curOrg);
                if (curOrgBooktypePeriod != null) {
                    Map<Long, Long> bookPeriod = curOrgBooktypePeriod.getBookTypePeriod();
                    // 账簿未勾选期间时取账簿的当前期间
                    if(bookPeriod.isEmpty()) {
                        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook"
                            , "curperiod", QFilterBuilder.create("org", "=", Long.parseLong(curOrg))
                        .add("bookstype", "=", newValue.getLong("id")).toArray(new QFilter[0]));
                        Long curPeriod =  book == null ? 0 : book.getLong("curperiod");
                        this.getModel().setValue("period", curPeriod);
                    } else {
                        Optional<Long> optional = bookPeriod.keySet().stream().filter(o -> o.equals(newValue.getLong("id"))).findFirst();
                        optional.ifPresent(l -> this.getModel().setValue("period", bookPeriod.get(l)));
                    }
                }
            }
            updateList();
        } else {
            // Clearing a field is not accepted: the old value is written back to the cleared field.
            DynamicObject oldValue = (DynamicObject)changeData.getOldValue();
            if (oldValue != null) {
                // The cache key decides which field gets the old primary key written back.
                this.getModel().setValue("curBooktype".equals(cacheKey) ? "bookstype" : "period", oldValue.getPkValue());
            }
        }
    }




    private void  updateList(){
        BillList  billList =  (BillList) this.getControl("billlistap");
        // Clearing the selection before the refresh means no selected rows carry over into a later
        // manual adjustment after the org, book type or period changes.
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 点击超链接显示凭证
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link action is cancelled and the voucher is opened through VoucherUtil,
        // using the row's main org. The row's primary key must be a Long for the cast to succeed.
        args.setCancel(true);
        HyperLinkClickEvent evt = args.getHyperLinkClickEvent();
        BillList  billList = (  BillList  )evt.getSource();

        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Object selectId = currentSelectedRowInfo.getPrimaryKeyValue();
        long mainOrgId = currentSelectedRowInfo.getMainOrgId();
        VoucherUtil.hyperVoucher(mainOrgId, (Long) selectId, this.getView());
    }
}
