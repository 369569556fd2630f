/*
 * Handles the save button and the follow-up dialogs of the cashflow item edit form
 * ("gl_cashflowitem"), and runs batch assist-dimension adding in the background while a progress
 * bar reports on it. click sends an edit either to a direct save or to a validate-only save plus a
 * child-organization validation. A new item may first go through a confirmation dialog, and its
 * save is guarded by a distributed lock keyed by the item number. confirmCallBack resumes saving
 * or starts a detail-workbook download, using download URLs that earlier steps left in the page
 * cache. executeAddingAssist hands a lock to a worker thread that writes finish and success flags,
 * results and errors into the page cache. onProgress polls those flags, shows the outcome and
 * clears the cache. The isShare field is set in click and read later in executeAddingAssist, so
 * click must run first.
 */
package kd.fi.gl.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.assign.OpLogHelper;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;
import kd.fi.bd.cashflow.CashflowRelationFactory;
import kd.fi.bd.cfversion.CashflowItemOptionVarManager;
import kd.fi.bd.cfversion.addassist.CfitemAddingAssistService;
import kd.fi.bd.cfversion.addassist.CfitemAddingAssistServiceImpl;
import kd.fi.bd.cfversion.addassist.CfitemAssistAddingContext;
import kd.fi.bd.enhance.treetask.CfitemContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.enums.CashFlowItemErrorCode;
import kd.fi.bd.lock.AssisstAddingLockHelper;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.util.BDUtil;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.CashflowItemCheckUtil;
import kd.fi.bd.util.CashflowItemVersionUtil;
import kd.fi.bd.util.POIUtils;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.CashflowItemOrgVo;
import kd.fi.gl.formplugin.cfext.CashflowVersionSaveExtension;
import kd.fi.gl.util.DateUtils;

/**
 * Implements the progress listener so the form's progress bar calls onProgress repeatedly once
 * bar.start() has been called in executeAddingAssist.
 */
public class CashflowItemVersionEdit extends AbstractFormPlugin implements ProgresssListener {

    private static final Log LOGGER = LogFactory.getLog(CashflowItemVersionEdit.class);
    public static final String BATCHADDINGASSIST = "batchAddingAssist";
    /**
     * Page-cache keys that all share the BATCHADDINGASSIST prefix. The worker thread in
     * executeAddingAssist writes them and onProgress reads them, so both sides must use these same
     * constants.
     */
    public static final String IS_FINISH = BATCHADDINGASSIST + "isFinish";
    public static final String IS_SUCCESS = BATCHADDINGASSIST + "isSuccess";
    public static final String TOTAL_COUNT = BATCHADDINGASSIST + "totalCount";
    public static final String ACCOUNTNUMBER = BATCHADDINGASSIST + "accountNumber";
    public static final String TASKEXECUTIONRESULTS = BATCHADDINGASSIST + "taskExecutionResults";
    public static final String ERROR_INFO = BATCHADDINGASSIST + "errorInfo";
    /**
     * Key of the progress bar control. registerListener attaches the listener to it, and
     * executeAddingAssist and onProgress start and stop it.
     */
    public static final String PROGRESSBARAP = "progressbarap";
    /**
     * Distributed cache that holds the finished-task count under pageId + "finishedCount". This
     * class only writes the initial "0" and removes the entry; onProgress reads whatever value the
     * key currently holds.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.addingassit);
    /**
     * Whether the item uses the shared control strategy. It is assigned only in the edit branch of
     * click, stays false otherwise, and decides how executeAddingAssist counts the total for the
     * progress text.
     */
    private Boolean isShare = false;
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("save");

        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        bar.addProgressListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String operationKey = ((Control) evt.getSource()).getKey();
        if ("save".equalsIgnoreCase(operationKey)) {
            DynamicObject cashflowItem = this.getModel().getDataEntity(true);
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (OperationStatus.EDIT.equals(status) && Long.parseLong(String.valueOf(getModel().getDataEntity().getPkValue())) != 0L) {
                // Versioning is signalled by the mere presence of the "isPersonalizeData" custom
                // parameter, whatever its value.
                boolean isVersioning = this.getView().getFormShowParameter().getCustomParam("isPersonalizeData") != null;
                boolean isLeafOrg = BDUtil.isLeafOrg(cashflowItem.getLong("useorg_id"));
                boolean isLeafItem = cashflowItem.getBoolean("isleaf");
                // Loads the stored copy of the item so its assist entries can be compared with the
                // edited ones; a non-empty difference means dimensions are being added.
                DynamicObject dbItem = BusinessDataServiceHelper.loadSingle(Long.valueOf(cashflowItem.getLong("id")), "gl_cashflowitem");
                List<AssistEntryVO> addingAssistList = CashflowItemVersionUtil.getAddingAssistList(cashflowItem, dbItem);
                boolean isAddAssistGrp = !CollectionUtils.isEmpty(addingAssistList);
                isShare = CashflowItemVersionUtil.isShareCtrlStrategy(cashflowItem);
                // Saves directly when the item is a leaf on a leaf organization or is not
                // personalized, when not versioning, or when no assist group is added. Example: a
                // versioned edit of a non-leaf item that adds one assist type fails all three
                // tests and takes the validate-then-save branch.
                if ((isLeafItem && (isLeafOrg || !CashflowItemVersionUtil.isPersonalized(cashflowItem.getLong("id")))) ||
                        !isVersioning || !isAddAssistGrp) {
                    // Reloads the stored item and recomputes the added-group flag with the local
                    // comparison. isSupervisor is passed as false, so executeSaveop takes its
                    // direct-save path and never the batch-adding path here.
                    DynamicObject dbDyo = BusinessDataServiceHelper.loadSingle(getModel().getDataEntity().getPkValue(), "gl_cashflowitem");
                    DynamicObject dyn = this.getModel().getDataEntity(true);
                    boolean isAddAssgrp = isAddAssgrp(dyn, dbDyo);
                    executeSaveop(isAddAssgrp, false);
                } else {
                    // Runs "save" with the only-validate, batch-adding and version variables set.
                    // Any validation message is shown and stops the flow before the
                    // cross-organization validation.
                    OperateOption option = OperateOption.create();
                    CashflowItemOptionVarManager.setBatchaddingAssist(option, true);
                    CashflowItemOptionVarManager.setIsVersion(option, true);
                    CashflowItemOptionVarManager.setIsOnlyValidate(option, true);
                    OperationResult operationResult = OperationServiceHelper.executeOperate("save", "gl_cashflowitem", new DynamicObject[]{cashflowItem}, option);
                    String validateMsg = BDUtil.buildOperationResultFailedMsg(operationResult, true);
                    if (StringUtils.isNotEmpty(validateMsg)) {
                        this.getView().showTipNotification(validateMsg);
                        return;
                    }
                    // Validates adding all assist entries, not just the new ones, across child
                    // organizations. A true result saves at once with batch adding. A false result
                    // has already shown a dialog, and the flow continues in confirmCallBack under
                    // "before_save_confirm".
                    boolean isValidateSuccess = dealChildOrgAndAccAddingAssistValidate(cashflowItem, CashflowItemVersionUtil.getAllAssistList(cashflowItem));
                    if (isValidateSuccess) {
                        executeSaveop(true, true);
                    }
                }
            } else {
                // New-item branch. isFirstAddLeaf and needAssignFirstLeaf together decide whether
                // auto-assignment of the first child must be confirmed first.
                boolean isversionaddleaf = this.isFirstAddLeaf();
                boolean assign = this.needAssignFirstLeaf();
                boolean isParentExistsBiz = false;
                DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
                // Checks for existing business on the parent's master id in the current use
                // organization, only for a brand-new item with a parent; in all other cases the
                // flag stays false.
                if (Objects.nonNull(parent) && OperationStatus.ADDNEW.equals(status)) {
                    long useOrgId = (long) this.getModel().getValue("useorg_id");
                    isParentExistsBiz = CashflowItemCheckUtil.existsBizOnOrg(parent.getLong("masterid"), useOrgId, null);
                }
                boolean enableVersion = CashflowItemVersionUtil.isEnableVersion();
                // When the parent is still a leaf and is assigned to this use organization, asks
                // for confirmation. The message names an effective month only when the parent has
                // business and versioning is enabled.
                if (isversionaddleaf && assign) {
                    ConfirmCallBackListener confirm = new ConfirmCallBackListener("version_add_leaf_save_confirm", this);
                    String showConfirmMsg = null;
                    if (isParentExistsBiz && enableVersion) {
                        // The month shown is this item's own start date formatted as yyyy-MM, for
                        // example 2024-03 style output.
                        Date stardate = (Date) getModel().getValue("startdate");
                        String date = DateUtils.formatString(stardate, "yyyy-MM");
                        showConfirmMsg = String.format(ResManager.loadKDString("已做账现金流量项目新增的第一个下级项目会自动分配给下级组织，且从“%1$s”开始生效，确认保存？", "CashflowItemVersionEdit_20", "fi-gl-formplugin"), date);
                    } else {
                        showConfirmMsg = ResManager.loadKDString("现金流量项目新增的第一个下级项目会自动分配给下级组织，请确认是否保存？", "CashflowItemVersionEdit_6", "fi-gl-formplugin");
                    }
                    this.getView().showConfirm(showConfirmMsg, MessageBoxOptions.OKCancel, confirm);
                } else if (OperationStatus.ADDNEW.equals(status) && isParentExistsBiz && Objects.nonNull(parent) && !parent.getBoolean("isleaf")) {
                    ConfirmCallBackListener confirm = new ConfirmCallBackListener("version_add_second_leaf_save_confirm", this);
                    Date stardate = parent.getDate("startdate");
                    String date = DateUtils.formatString(stardate, "yyyy-MM");
                    this.getView().showConfirm(String.format(ResManager.loadKDString("原上级现金流量项目已做账，此现金流量项目从“%1$s”开始生效，请确认是否保存？", "CashflowItemVersionEdit_19", "fi-bd-formplugin"), date), MessageBoxOptions.OKCancel, confirm);
                } else {
                        // tryLock does not wait. A second form saving an item with the same number
                        // gets a tip instead of a duplicate save, and try-with-resources releases
                        // the lock after executeSaveop returns.
                        String key = this.getLockKey();
                        try (final DLock lock = DLock.create(key).fastMode()) {
                            if (lock.tryLock()) {
                                executeSaveop(false, false);
                            } else {
                                this.getView().showTipNotification(ResManager.loadKDString("正在保存相同编码的现金流量项目，请稍后再试。", "CashflowItemVersionEdit_7", "fi-gl-formplugin"));
                            }
                        }

                }
            }
        }
    }

    /**
     * True only when a parent exists, its ctrlstrategy is not "5", and the cashflow relation
     * reports the parent as assigned to this item's use organization.
     */
    private boolean needAssignFirstLeaf() {
        DynamicObject oldObj = getModel().getDataEntity();
        DynamicObject parent = oldObj.getDynamicObject("parent");
        if (parent != null && !"5".equals(parent.getString("ctrlstrategy"))) {
            return CashflowRelationFactory.get().isAssigned(parent.getLong("id"), oldObj.getLong("useorg_id"));
        }
        return false;
    }

    /**
     * Reports whether the form's assist entry has any asstypeid that the stored copy lacks. Rows
     * with an empty asstypeid are skipped, and removed types do not count. Example: stored {A,B}
     * and form {A,C} gives true, while form {A} gives false.
     */
    private boolean isAddAssgrp(DynamicObject dyo, DynamicObject dyoDb) {
        DynamicObjectCollection entry = dyo.getDynamicObjectCollection("assistentry");
        DynamicObjectCollection entryDb = dyoDb.getDynamicObjectCollection("assistentry");
        List<Long> entryDbItemIds = BDUtil.getKeyFieldIdsInEntry(entryDb, "asstypeid");
        for (DynamicObject erow : entry) {
            DynamicObject item = erow.getDynamicObject("asstypeid");
            if (item != null && !entryDbItemIds.contains(item.getLong("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 添加辅助 校验
     * @param cashflowItem
     * @param addingAssistList
     * @return
     */
    private boolean dealChildOrgAndAccAddingAssistValidate(DynamicObject cashflowItem, List<AssistEntryVO> addingAssistList) {
        boolean hasFailedResult = false;

        long useorgId  = cashflowItem.getLong("useorg_id");
        Date versionDate = cashflowItem.getDate("startdate");
        long itemId = cashflowItem.getLong("id");
        String cfNumber = cashflowItem.getString("number");

        try {
            CfitemAddingAssistService addingAssistService = new CfitemAddingAssistServiceImpl();
            CfitemAssistAddingContext assistAddingContext = new CfitemAssistAddingContext(itemId, useorgId, versionDate, addingAssistList, addingAssistService);

            List<TaskExecutionResult<CashflowItemOrgVo>> taskExecutionResults = CashflowVersionSaveExtension.executeValidateAssistOp(assistAddingContext);
            // Only the plain failed status triggers the dialog; results that are only fast_failed
            // still count as success here.
            hasFailedResult = taskExecutionResults.stream().anyMatch(x -> TaskExecutionResult.Status.failed == x.getStatus());
            if (!hasFailedResult){
                return true;
            }
            // Organization ids are collected through a set of result data so the name lookup is
            // done once for all results.
            Set<CashflowItemOrgVo> resultSet = taskExecutionResults.stream().map(x -> x.getData())
                    .collect(Collectors.toSet());
            List<Long> orgIdList = resultSet.stream().map(x -> x.getOrgId()).collect(Collectors.toList());
            Map<Long, String> orgIdNameMap = AccountVersionUtil.getOrgNameByIds(orgIdList);
            // Names are filled on every result before filtering, so the workbook and the messages
            // below both see them.
            for (TaskExecutionResult<CashflowItemOrgVo> result : taskExecutionResults) {
                CashflowItemOrgVo data = result.getData();
                data.setOrgName(orgIdNameMap.get(data.getOrgId()));
            }

            // Results whose message code is "S001" are dropped before the workbook is built and
            // before counting, so they appear in neither the file nor the totals.
            taskExecutionResults = taskExecutionResults.stream().filter(x -> !"S001".equals(x.getMsgCode()))
                    .collect(Collectors.toList());
            String url = POIUtils.getDownloadUrl(POIUtils.fillCashflowItemResultWorkbook(taskExecutionResults),
                     POIUtils.generateFileName(String.format(ResManager.loadKDString("现金流量项目“%s”校验明细", "CashflowItemVersionEdit_4", "fi-gl-formplugin"), cfNumber)));
            this.getPageCache().put("beforeDownloadUrl", url);

            StringBuilder resultDetail = new StringBuilder();
            //失败结果明细
            int failedCount = 0;
            // The failure count and detail text include both failed and fast_failed. Each failure
            // line gives the organization name, item number and failure message.
            List<TaskExecutionResult<CashflowItemOrgVo>> failedResultList = taskExecutionResults.stream().filter(x -> TaskExecutionResult.Status.failed == x.getStatus() || TaskExecutionResult.Status.fast_failed == x.getStatus()).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(failedResultList)) {
                failedCount = failedResultList.size();
                failedResultList.forEach(x -> resultDetail.append(String.format(ResManager.loadKDString("组织“%1$s”的现金流量项目“%2$s”：", "CashflowItemVersionEdit_5", "fi-gl-formplugin"),
                        x.getData().getOrgName(), x.getData().getItemNumber())).append(x.getFailedMsg()).append("\r\n"));
            }

            //成功结果明细
            int successCount = 0;
            List<TaskExecutionResult<CashflowItemOrgVo>> successResultList = taskExecutionResults.stream().filter(x -> TaskExecutionResult.Status.success == x.getStatus()).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(successResultList)) {
                successCount = successResultList.size();
            }

            //结果汇总
            StringBuilder resultSummary = new StringBuilder(String.format(ResManager.loadKDString("当前已校验%1$s个组织，%2$s个组织校验成功，%3$s个组织校验失败。", "CashflowItemVersionEdit_21", "fi-gl-formplugin"),
                    successCount + failedCount, successCount, failedCount));

            //弹出校验结果
            MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
            ConfirmTypes confirmTypes = ConfirmTypes.Save;
            // The callback id "before_save_confirm" ties this dialog to confirmCallBack. The
            // custom button labels are download detail, cancel and continue save.
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("before_save_confirm", this);
            Map<Integer, String> btnNameMaps = new HashMap<>(8);
            btnNameMaps.put(6, ResManager.loadKDString("下载明细", "CashflowItemVersionEdit_1", "fi-gl-formplugin"));
            btnNameMaps.put(2, ResManager.loadKDString("取消", "CashflowItemVersionEdit_2", "fi-gl-formplugin"));
            btnNameMaps.put(7, ResManager.loadKDString("继续保存", "CashflowItemVersionEdit_3", "fi-gl-formplugin"));
            this.getView().showConfirm(resultSummary.toString(), resultDetail.toString(), options, confirmTypes, callBackListener, btnNameMaps);

        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }
        // Reached only after the dialog is shown, so the caller does not save yet.
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        switch (e.getCallBackId()) {
            case "before_save_confirm":
                // Yes starts a download of the validation workbook and does not save; the user has
                // to click save again to go on.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    IClientViewProxy proxy =  this.getView().getService(IClientViewProxy.class);
                    proxy.addAction("download", this.getPageCache().get("beforeDownloadUrl"));
                } else if(MessageBoxResult.No.equals(e.getResult())) {
                    // No means continue save, which runs the batch-adding save with isAddAssgrp
                    // and isSupervisor both true.
                    this.executeSaveop(true, true);
                }
                break;
            case "after_save_confirm":
                // After batch adding, Yes downloads the result workbook stored by
                // dealAssistAddingResult; other results do nothing.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    IClientViewProxy proxy =  this.getView().getService(IClientViewProxy.class);
                    proxy.addAction("download", this.getPageCache().get("afterDownloadUrl"));
                }
                break;
            case "version_add_leaf_save_confirm":
                // On confirmation, runs the same lock-guarded save as the plain new-item branch of
                // click.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                        String key = this.getLockKey();
                        try (final DLock lock = DLock.create(key).fastMode()) {
                            if (lock.tryLock()) {
                                executeSaveop(false, false);
                            } else {
                                this.getView().showTipNotification(ResManager.loadKDString("正在保存相同编码的现金流量项目，请稍后再试。", "CashflowItemVersionEdit_7", "fi-gl-formplugin"));
                            }
                        }

                }
                break;
            case "version_add_second_leaf_save_confirm":
                // Same lock-guarded save for the case of a second child under a parent that has
                // business.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                        String key = this.getLockKey();
                        try (final DLock lock = DLock.create(key).fastMode()) {
                            if (lock.tryLock()) {
                                executeSaveop(false, false);
                            } else {
                                this.getView().showTipNotification(ResManager.loadKDString("正在保存相同编码的现金流量项目，请稍后再试。", "CashflowItemVersionEdit_7", "fi-gl-formplugin"));
                            }
                        }

                }
                break;
        }
    }

    /**
     * True when the parent is still a leaf, meaning this item would become its first child.
     */
    private boolean isFirstAddLeaf() {
        DynamicObject oldObj = this.getModel().getDataEntity();
        if (Objects.nonNull(oldObj.getDynamicObject("parent")) && oldObj.getDynamicObject("parent").getBoolean("isleaf")) {
            return true;
        }
        return false;
    }

    /**
     * The lock key depends only on the item number, so saves of different items with the same
     * number block each other.
     */
    private String getLockKey() {
        String key = "fi/bd/savecfitem/" + this.getModel().getValue("number");
        return key;
    }

    /**
     * setPersonalOp can veto the save. The version variable is set when versioning, or when adding
     * the first leaf with versioning enabled, or without versioning when the parent's org_id
     * differs from the item's use organization. The flags then choose between batch adding and a
     * direct save.
     */
    private void executeSaveop(boolean isAddAssgrp, boolean isSupervisor) {

        boolean isVersioning = this.getView().getFormShowParameter().getCustomParam("isPersonalizeData") != null;
        OperateOption op = OperateOption.create();
        if (!setPersonalOp(op)) {
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject cashflowItem = model.getDataEntity(true);
        if (isVersioning) {
            CashflowItemOptionVarManager.setIsVersion(op, true);
        } else if (this.isFirstAddLeaf()) {
            boolean enableVersion = CashflowItemVersionUtil.isEnableVersion();
            if (enableVersion) {
                CashflowItemOptionVarManager.setIsVersion(op, true);
            } else {
                // The parent cannot be null here because isFirstAddLeaf already required a
                // non-null parent.
                DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
                if (parent.getLong("org_id") != cashflowItem.getLong("useorg_id")) {
                    CashflowItemOptionVarManager.setIsVersion(op, true);
                }
            }
        }
        // 新增维度且已确认时，异步为下级组织批量添加维度
        if (isAddAssgrp && isSupervisor) {
            long useOrgId  = cashflowItem.getLong("useorg_id");
            Date versionDate = cashflowItem.getDate("startdate");
            long accountId = cashflowItem.getLong("id");
            // Collects every assist entry on the item, not only the newly added ones, for the
            // adding context.
            List<AssistEntryVO> addingAssistList = CashflowItemVersionUtil.getAllAssistList(cashflowItem);
            CfitemAddingAssistService addingAssistService = new CfitemAddingAssistServiceImpl();
            CfitemAssistAddingContext opContext = new CfitemAssistAddingContext(accountId, useOrgId, versionDate, addingAssistList, addingAssistService);
            String accLongNum = cashflowItem.getString("longnumber");
            // The lock is taken on the first segment of the long number, so one adding run blocks
            // the whole branch. Example: "1001_01_02" locks on "1001".
            String firstAccNum = accLongNum.split("_")[0];
            Optional<DLockInfo> workingLockInfo = AssisstAddingLockHelper.getWorkingLockInfo(firstAccNum);
            // If another adding run holds that lock, its description (which names the user) is
            // shown and nothing is saved.
            if (workingLockInfo.isPresent()) {
                this.getView().showTipNotification(workingLockInfo.get().getDesc());
            } else {
                executeAddingAssist(opContext, firstAccNum, useOrgId, cashflowItem, op);
            }
        } else {
            OperationResult rs = OperationServiceHelper.executeOperate("save", "gl_cashflowitem", new DynamicObject[]{cashflowItem}, op);
            // A null result shows nothing and leaves the form open.
            if (rs != null) {
                // On success the log entry is written, the parent view is notified, the model is
                // marked clean so closing raises no unsaved-changes prompt, and the form closes.
                if (rs.isSuccess()) {
                    String[] descParams = new String[0];
                    addSaveOperateLog(new MultiLangEnumBridge("“保存”成功。", "CashflowItemVersionEdit_8", "fi-gl-formplugin"),
                            descParams);
                    this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("“保存”成功。", "CashflowItemVersionEdit_8", "fi-gl-formplugin"));
                    this.getModel().setDataChanged(false);
                    this.getView().close();
                } else {
                    String[] descParams = new String[0];
                    addSaveOperateLog(new MultiLangEnumBridge("“保存”失败。", "CashflowItemVersionEdit_16", "fi-gl-formplugin"),
                            descParams);
                    StringBuilder mes = new StringBuilder();
                    // Collects every validation error message; any such message keeps the form
                    // open.
                    for (ValidateResult vr : rs.getValidateResult().getValidateErrors()) {
                        for (OperateErrorInfo orinfo : vr.getAllErrorInfo()) {
                            mes.append(orinfo.getMessage()).append("\n");
                        }
                    }
                    boolean isCloseCurrView = true;
                    if (mes.length() > 0) {
                        isCloseCurrView = false;
                    }
                    // Other error messages are appended. The form closes, with the message shown
                    // on the parent, only when there were no validation errors and every error
                    // carries the AUTO_ASSIGN code. Example: a single AUTO_ASSIGN error shows on
                    // the parent and the form closes.
                    if (!CollectionUtils.isEmpty(rs.getAllErrorInfo())) {
                        mes.append(rs.getAllErrorInfo().stream().map(x -> x.getMessage()).collect(Collectors.joining("\n")));
                        if (isCloseCurrView && rs.getAllErrorInfo().stream().anyMatch(x -> null == x.getErrorCode() || !x.getErrorCode().equals(CashFlowItemErrorCode.AUTO_ASSIGN.getValue()))) {
                            isCloseCurrView = false;
                        }
                    }
                    if (isCloseCurrView) {
                        this.getView().getParentView().showTipNotification(mes.toString());
                        this.getView().close();
                    } else {
                        this.getView().showTipNotification(mes.toString());
                        // When the form stays open, the assist entry grid is refreshed along with
                        // the tip.
                        this.getView().updateView("assistentry");
                    }
                }
            }
        }
    }

    /**
     * Writes a "cashflowSave" operation log for the model's use organization. The description can
     * take format parameters such as an error text.
     */
    private void addSaveOperateLog(MultiLangEnumBridge opDescBridge,String... params){
        long useorgId = Long.parseLong(String.valueOf(this.getModel().getValue("useorg_id")));
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("保存", "CashflowItemVersionEdit_17", "fi-gl-formplugin");
        new OpLogHelper().addOperateLog(this.getView(), useorgId, "","cashflowSave", opNameBridge ,opDescBridge, params);
    }

    /**
     * desc is what another user sees while this lock is held. The callback runs while holding the
     * lock, builds the task tree, sets up progress state and hands the actual work to a worker
     * thread, which must release the lock itself.
     */
    private void executeAddingAssist(CfitemAssistAddingContext opContext, String firstAccNum, long useOrgId,
                                     DynamicObject cashflowItem, OperateOption op) {
        String desc = String.format(
                ResManager.loadKDString("当前现金流量项目正在被用户“%s”进行添加维度操作，请稍后再试。",
                        "CashflowItemVersionEdit_9", "fi-bd-formplugin",
                        new Object[0]),
                RequestContext.get().getUserName());
        AssisstAddingLockHelper.assistAddingWithLock(firstAccNum, desc, lock -> {
            Optional<String> errorMsg = Optional.empty();
            if (errorMsg.isPresent()) { // 获取锁报错
                this.getView().showMessage(ResManager
                        .loadKDString("执行失败。", "FormpluginResource_1", "fi-bd-formplugin", new Object[0]),
                        errorMsg.get(), MessageTypes.Default);
            } else {
                long reInitTick = System.currentTimeMillis();
                // The context and its root task are built only after the lock is held,
                // initRootTask after initContext; the time taken is logged.
                opContext.initContext();
                opContext.initRootTask();

                LOGGER.info(String.format("assist_adding_context re_initialization cost: %s", System.currentTimeMillis() - reInitTick));

                DependBiTreeNode<CfitemContext> rootTaskNode = opContext.getRootTask();
                // 根节点总共多少案例需要添加维度
                int totalCount = rootTaskNode.collect(BiTreeNode::getId).size();
                if (isShare) {
                    totalCount = opContext.getAllCreateOrgCfitemIdSet().size();
                }
                // The page id is read on the form thread because the finished-count key and the
                // worker's ThreadCache entry are both built from it.
                String pageId = this.getView().getPageId();
                // 后台任务进程数存到缓存来查看进度
                String finishedCountCacheKey = pageId + "finishedCount";
                // 任务进程数清零
                cache.put(finishedCountCacheKey,"0");
                // 启动进度条，设置一些缓存数据的初始值
                this.getPageCache().put(IS_FINISH, "false");
                // TOTAL_COUNT and IS_FINISH must be in place before bar.start(), because
                // onProgress reads them on its first call.
                this.getPageCache().put(TOTAL_COUNT, String.valueOf(totalCount));
                ProgressBar bar = this.getControl(PROGRESSBARAP);
                bar.start();
                LOGGER.info("预计版本化现金流量项目数量 1074 :" +isShare);
                this.getView().showLoading(
                        new LocaleString(String.format(ResManager.loadKDString("预计版本化现金流量项目数量：%1$s，已完成：%2$s，进度：%3$s%%",
                                "CashflowItemVersionEdit_10", "fi-gl-formplugin", new Object[0]),
                                totalCount, 0, 0)));

                // The request id is captured here and set on the worker thread so the background
                // work runs under the same request id.
                String requestId = RequestContext.get().getRequestId();

                ThreadService.execute(() -> {
                    try {
                        RequestContext.getOrCreate().setRequestId(requestId);
                        ThreadCache.put("viewPageId", pageId);
                        // The root node's status decides what follows. skip means the item itself
                        // still has to be saved here; any other status ends with a results dialog.
                        DependBiTreeNode<CfitemContext> taskRootNode = CashflowVersionSaveExtension.executeAddAssistOp(opContext);
                        String number = cashflowItem.getString("number");
                        this.getPageCache().put(ACCOUNTNUMBER, number);
                        TaskExecutionResult<CashflowItemOrgVo> rootTaskResult = taskRootNode.getData().getExecutionResult();
                        if (TaskExecutionResult.Status.skip == rootTaskResult.getStatus()) {
                            boolean isLeafOrg = BDUtil.isLeafOrg(useOrgId);
                            boolean isLeaf = cashflowItem.getBoolean("isleaf");
                            // The batch-adding variable is true unless both the use organization
                            // and the item are leaves.
                            CashflowItemOptionVarManager.setBatchaddingAssist(op, !isLeafOrg || !isLeaf);
                            OperationResult rs = OperationServiceHelper.executeOperate("save", "gl_cashflowitem",
                                    new DynamicObject[] { cashflowItem }, op);
                            // A failed save marks the root result failed with the save message,
                            // serializes all results to JSON in the page cache, and flags the run
                            // as finished without success so onProgress shows the details dialog.
                            if (!rs.isSuccess()) {
                                String failedMsg = BDUtil.buildOperationResultFailedMsg(rs, false);
                                rootTaskResult.setStatus(TaskExecutionResult.Status.failed);
                                rootTaskResult.setFailedMsg(failedMsg);
                                List<TaskExecutionResult<CashflowItemOrgVo>> taskExecutionResults = CashflowVersionSaveExtension
                                        .collectResults(taskRootNode, false);
                                this.getPageCache().put(TASKEXECUTIONRESULTS,
                                        SerializationUtils.toJsonString(taskExecutionResults));
                                this.getPageCache().put(IS_SUCCESS, "false");
                                this.getPageCache().put(IS_FINISH, "true");
                            } else {
                                // 存储最后一个项目成功信息
                                this.getPageCache().put(IS_SUCCESS, "true");
                                this.getPageCache().put(IS_FINISH, "true");
                                rootTaskResult.setStatus(TaskExecutionResult.Status.success);
                                rootTaskResult.setFailedMsg(ResManager.loadKDString("执行成功。",
                                        "AccountviewEdit_26",
                                        "fi-bd-formplugin", new Object[0]));
                                this.getView().getParentView().showSuccessNotification(
                                        ResManager.loadKDString("保存成功。", "AccountviewEdit_15",
                                                "fi-bd-formplugin", new Object[0]));
                                this.getView().getParentView().invokeOperation("refresh");
                                this.getModel().setDataChanged(false);
                                this.getView().close();
                            }
                        } else {
                            // A non-skip root always reports as not successful, so onProgress
                            // rebuilds the results from this JSON and shows the summary dialog.
                            List<TaskExecutionResult<CashflowItemOrgVo>> taskExecutionResults = CashflowVersionSaveExtension.collectResults(taskRootNode, false);
                            this.getPageCache().put(TASKEXECUTIONRESULTS, SerializationUtils.toJsonString(taskExecutionResults));
                            this.getPageCache().put(IS_SUCCESS, "false");
                            this.getPageCache().put(IS_FINISH, "true");
                        }
                    }catch (Exception e) {
                        // 保存错误信息
                        this.getPageCache().put(ERROR_INFO, e.getMessage());
                        this.getPageCache().put(IS_SUCCESS, "false");
                        this.getPageCache().put(IS_FINISH, "true");
                        LOGGER.error(e.getMessage(), e);
                        return;
                    }finally {
                        // Releases, from the worker thread, the lock that assistAddingWithLock
                        // acquired, so the next adding run on this branch can start.
                        lock.unlock();
                    }
                }, TaskType.FIBD_CASHFLOWITEM_ADDING_ASSIST_TASK);
                // Logged right after the task is submitted, not after it completes.
                LOGGER.info("async thread for adding assist done");
            }
        });
    }
    // 进度条
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        int totalCount = StringUtils.isEmpty(this.getPageCache().get(TOTAL_COUNT)) ? 0 : Integer.parseInt(this.getPageCache().get(TOTAL_COUNT));
        String finishedCountCacheKey = this.getView().getPageId() + "finishedCount";
        int finishedCount = StringUtils.isEmpty(cache.get(finishedCountCacheKey)) ? 0 : Integer.parseInt(cache.get(finishedCountCacheKey));
        boolean isFinish = Boolean.parseBoolean(this.getPageCache().get(IS_FINISH));
        boolean isSuccess = Boolean.parseBoolean(this.getPageCache().get(IS_SUCCESS));
        ProgressBar bar = this.getControl("progressbarap");
        if (isFinish) {
            bar.stop();
            if (isSuccess) {
                // 出现成功提示
                String[] descParams = new String[0];
                addSaveOperateLog(new MultiLangEnumBridge("“保存”成功。", "CashflowItemVersionEdit_8", "fi-gl-formplugin"), descParams);

                // The success path repeats the log entry and notification, marks the model clean,
                // hides the loading mask and closes the form.
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AccountviewEdit_15", "fi-bd-formplugin", new Object[0]));
                this.getView().getParentView().invokeOperation("refresh");

                this.getModel().setDataChanged(false);
                this.getView().hideLoading();
                this.getView().close();
            } else {
                String errorInfo = this.getPageCache().get(ERROR_INFO);
                // 如果执行过程出现错误，提示错误，否则存失败明细和失败率
                if (StringUtils.isNotEmpty(errorInfo)) {
                    addSaveOperateLog(new MultiLangEnumBridge("保存失败，失败信息：%1$s", "CashflowItemVersionEdit_18", "fi-gl-formplugin"), errorInfo);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("系统异常:%s", "AccountviewEdit_28", "fi-bd-formplugin", new Object[0]), errorInfo));
                } else {
                    String accountNumber = this.getPageCache().get(ACCOUNTNUMBER);
                    if (StringUtils.isNotBlank(this.getPageCache().get(TASKEXECUTIONRESULTS))) {
                        List<TaskExecutionResult<CashflowItemOrgVo>> taskExecutionResults = SerializationUtils
                                .fromJsonStringToList(this.getPageCache().get(TASKEXECUTIONRESULTS), TaskExecutionResult.class);
                        dealAssistAddingResult(accountNumber, taskExecutionResults);
                    }
                }
                this.getView().hideLoading();
            }
            // Clears the progress keys on both success and failure so a later run starts from
            // fresh values.
            this.cleanPageCache(finishedCountCacheKey);
        } else {// 动态显示添加维度进度信息
            // A zero total returns early, which also avoids dividing by zero below.
            if (totalCount == 0) {
                return;
            }
            // Integer percentage. Example: 37 finished of 120 gives 3700 / 120 = 30. At 100 the
            // previous loading text stays until IS_FINISH turns true.
            int progress = finishedCount * 100 / totalCount;
            LOGGER.info("预计版本化现金流量项目数量 309 :" +isShare);

            if (progress < 100) {
                this.getView().showLoading(new LocaleString(String.format(
                        ResManager.loadKDString(
                                "预计版本化现金流量项目数量：%1$s，已完成：%2$s，进度：%3$s%%",
                                "CashflowItemVersionEdit_10", "fi-gl-formplugin",
                                new Object[0]),
                        totalCount, finishedCount, progress)));
            }
        }
    }

    /**
     * Rebuilds result data after the JSON round trip, fills organization names, counts results,
     * builds the result workbook stored as "afterDownloadUrl", logs a save-failed entry with the
     * detail text, and shows a Yes/No dialog handled as "after_save_confirm".
     */
    private void dealAssistAddingResult(String accountNumber, List<TaskExecutionResult<CashflowItemOrgVo>> taskExecutionResults) {
        // 返回的对象TaskExecutionResult<CashflowItemOrgVo>,被重新反序列化成了TaskExecutionResult<Map>，需要重新封装下
        taskExecutionResults.stream().forEach(x -> {
            Map<String, Object> dataMap = (Map<String, Object>) x.getData();
            // String.valueOf accepts whichever numeric type the JSON parser produced for orgId
            // before it is parsed to long.
            CashflowItemOrgVo flowItemOrgVo = new CashflowItemOrgVo((String) dataMap.get("itemNumber"), Long.parseLong(String.valueOf(dataMap.get("orgId"))));
            x.setData(flowItemOrgVo);
        });

        Set<CashflowItemOrgVo> resultSet = taskExecutionResults.stream().map(x -> x.getData())
                .collect(Collectors.toSet());
        List<Long> orgIdList = resultSet.stream().map(x -> x.getOrgId()).collect(Collectors.toList());
        Map<Long, String> orgIdNameMap = AccountVersionUtil.getOrgNameByIds(orgIdList);
        for (TaskExecutionResult<CashflowItemOrgVo> result : taskExecutionResults) {
            CashflowItemOrgVo data = result.getData();
            data.setOrgName(orgIdNameMap.get(data.getOrgId()));
        }

        StringBuilder resultDetail = new StringBuilder();
        //成功结果明细
        int successCount = 0;
        // Unlike the validation method, counts here are taken before the "S001" filter, so those
        // results do count toward the totals.
        List<TaskExecutionResult<CashflowItemOrgVo>> successResultList = taskExecutionResults.stream().filter(x -> TaskExecutionResult.Status.success == x.getStatus()).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(successResultList)){
            successCount = successResultList.size();
        }

        //失败结果明细
        int failedCount = 0;
        List<TaskExecutionResult<CashflowItemOrgVo>> failedResultList = taskExecutionResults.stream().filter(x -> TaskExecutionResult.Status.failed == x.getStatus() || TaskExecutionResult.Status.fast_failed == x.getStatus()).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(failedResultList)) {
            failedCount = failedResultList.size();
            failedResultList.forEach(x->resultDetail
                    .append(String.format(ResManager.loadKDString("组织（%1$s）现金流量项目（%2$s）：", "CashflowItemVersionEdit_11", "fi-bd-formplugin", new Object[0]), x.getData().getOrgName(), x.getData().getItemNumber()))
                    .append(x.getFailedMsg()).append("\r\n"));
        }
        // Only the workbook leaves out results with message code "S001"; the counts above are not
        // affected.
        taskExecutionResults = taskExecutionResults.stream().filter(x -> !"S001".equals(x.getMsgCode()))
                .collect(Collectors.toList());
        // 动态生成下载链接
        String url = POIUtils.getDownloadUrl(POIUtils.fillCashflowItemResultWorkbook(taskExecutionResults),
                POIUtils.generateFileName(String.format(ResManager.loadKDString("现金流量%s保存明细", "CashflowItemVersionEdit_12", "fi-bd-formplugin", new Object[0]), accountNumber)));
        this.getPageCache().put("afterDownloadUrl", url);

        //结果汇总
        StringBuilder resultSummary = new StringBuilder(String.format(ResManager.loadKDString("上级组织添加核算维度，下级现金流量项目及下级组织同一现金流量项目会自动添加该维度。当前已操作%1$s个组织，%2$s个组织添加该维度成功，%3$s个组织添加核算维度失败。",
                "CashflowItemVersionEdit_13", "fi-gl-formplugin", new Object[0]), successCount + failedCount, successCount, failedCount));

        //弹出校验结果
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        ConfirmTypes confirmTypes = ConfirmTypes.Default;
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("after_save_confirm", this);
        Map<Integer, String> btnNameMaps = new HashMap<>(8);
        btnNameMaps.put(6, ResManager.loadKDString("下载明细", "AccountviewEdit_19", "fi-bd-formplugin", new Object[0]));
        btnNameMaps.put(7, ResManager.loadKDString("取消", "AccountviewEdit_18", "fi-bd-formplugin",
                new Object[0]));
        // The log entry uses the failure detail text, which is empty when nothing failed.
        addSaveOperateLog(new MultiLangEnumBridge("保存失败，失败信息：%1$s", "CashflowItemVersionEdit_18", "fi-gl-formplugin"), resultDetail.toString());

        this.getView().showConfirm(resultSummary.toString(), resultDetail.toString(), options, confirmTypes, callBackListener, btnNameMaps);
    }

    // 使用缓存后清除缓存
    private void cleanPageCache(String finishedCountCacheKey) {
        // Removes the finished count from the distributed cache and the progress, result and error
        // keys from the page cache; the download URLs and ACCOUNTNUMBER are not among them.
        cache.remove(finishedCountCacheKey);
        this.getPageCache().remove(IS_FINISH);
        this.getPageCache().remove(IS_SUCCESS);
        this.getPageCache().remove(TOTAL_COUNT);
        this.getPageCache().remove(TASKEXECUTIONRESULTS);
        this.getPageCache().remove(ERROR_INFO);
    }

    /**
     * Sets the use organization from the "useorgId" custom parameter or, failing that, from the
     * model. It refuses the save when the creating organization differs from the use organization
     * unless isPersonalizeData is true, and passes useOrgID and a "1"/"0" personalization flag to
     * the operation. Example: createorg 100 with use org "200" and no flag is rejected, while the
     * same with the flag true is allowed.
     */
    private boolean setPersonalOp(OperateOption op) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Object isPersonalizeData = view.getFormShowParameter().getCustomParam("isPersonalizeData");
        String useOrgID = (String) view.getFormShowParameter().getCustomParam("useorgId");
        if (useOrgID != null) { //设置 userorg
            model.setValue("useorg", useOrgID);
        }
        DynamicObject createorg = (DynamicObject) model.getValue("createorg");
        // 未传入使用组织时取模型中的使用组织
        if (null == useOrgID && null != model.getValue("useOrg")) {
            useOrgID = (((DynamicObject) model.getValue("useOrg")).getPkValue()).toString();
        }

        LOGGER.info("useOrg:{},createOrg:{}", useOrgID, createorg == null ? null : createorg.getPkValue());

        if (null != createorg) {
            String createorgId = String.valueOf(createorg.getPkValue());
            // The two ids are compared as strings, so a use organization that could not be
            // resolved (null) never matches a creating organization.
            if (!createorgId.equals(useOrgID) && (null == isPersonalizeData || !(Boolean) isPersonalizeData)) {
                this.getView().showTipNotification(ResManager.loadKDString("不能修改非本组织创建的数据。", "AccountviewEdit_16", "fi-bd-formplugin", new Object[0]));
                return false;
            }
        }

        op.setVariableValue("useOrgID", useOrgID);
        if (null != isPersonalizeData && (Boolean) isPersonalizeData) {
            op.setVariableValue("isPersonalizeData", "1");
        } else {
            op.setVariableValue("isPersonalizeData", "0");
        }
        return true;
    }
}
