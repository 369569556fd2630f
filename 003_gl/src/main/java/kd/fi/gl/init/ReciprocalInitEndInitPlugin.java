/*
 * Shows the reciprocal accounts of one account book in an entry grid, each with its end-init
 * period, and runs the "endinit" or "antiendinit" operation on the rows the user selects.
 * afterCreateNewData fills the grid, and afterBindData preselects the row whose account matches
 * the "account" parameter. Clicking OK starts a background task that submits the rows to the
 * gl_initacccurrent operation in batches. The task talks to the UI only through flags in the page
 * cache and a finished count in a distributed cache. onProgress polls these until the finish flag
 * is set, then either closes the dialog with "success" or rebuilds the grid and shows the merged
 * operation result.
 */
package kd.fi.gl.init;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.ext.fi.entity.property.AccountProp;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.bd.model.schema.property.BaseDataProp;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;

/**
 *  往来初始化-结束初始化
 */
public class ReciprocalInitEndInitPlugin extends AbstractFormPlugin implements ProgresssListener  {
    public static final String BATCHENDINIT = "batchEndInit";
    /**
     * Page-cache keys written by the background task and read by onProgress: the finish flag, the
     * success flag and the number of selected rows.
     */
    public static final String IS_FINISH = "batchEndInitisFinish";
    public static final String IS_SUCCESS = "batchEndInitisSuccess";
    public static final String TOTAL_COUNT = "batchEndInittotalCount";

    /**
     * Holds the finished-row count under finishedCountKey(). The same key is also passed to each
     * operation as the "finishedCountKey" variable.
     */
    private DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.reciEndInit);
    private static final String ENDINITPERIOD = "endinitperiod";
    private static final String ANTIENDINIT = "antiendinit";
    private static final String ENDINIT = "endinit";
    private static final String BTNOK = "btnok";
    private static final String ENTRYENTITY = "entryentity";
    public static final String PROGRESSBARAP = "progressbarap";
    private static final Log logger = LogFactory.getLog(ReciprocalInitEndInitPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        FormShowParameter param = this.getView().getFormShowParameter();
        // The "book" and "accounttable" custom parameters must be Long values, or these casts
        // throw.
        Long bookId = (Long) param.getCustomParam("book");
        model.setValue("book",bookId);
        Long acctTblId=(Long) param.getCustomParam("accounttable");
        model.setValue("accounttable",acctTblId);

        AccountBookInfo accountBookInfo = new AccountBookInfo(bookId);

        // Serialized book info that click later reads back through getAccountBookCache;
        // updateAccountBookInfoCache replaces it before each run.
        this.getPageCache().put("book", GLUtil.toSerializedString(accountBookInfo));
        Long accountTableId =(Long) param.getCustomParam("accounttable");
        refreshEntryEntity(param, accountBookInfo,accountTableId);
    }

    /**
     * Builds grid rows from an inner join of the init-state rows (id, endinitperiod) with the
     * book's accounts from bd_accountview, matching id to acct. An account therefore appears only
     * if it exists in both sets. The "needEndInit" custom parameter must be present, because it is
     * unboxed below.
     */
    private void refreshEntryEntity(FormShowParameter param, AccountBookInfo accountBookInfo,Long accountTblId) {

        IFormView view = this.getView();
        Boolean needEndInit = (Boolean) param.getCustomParam("needEndInit");

        IDataModel model = this.getModel();
        // The bulk value sets run between beginInit and endInit, and endInit sits in the finally
        // block so the model always leaves init mode even if a query throws.
        model.beginInit();
        DataSet dSet=QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_accountview",  "id acct",
                ReciprocalUtils.getAccAccountFilter(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(),accountTblId).toArray(new QFilter[0]), null);
        DataSet endInitSet=ReciprocalInitUtils.queryIsEndInitReciprocalInit(needEndInit, accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(),accountTblId);
        try(DataSet ds=endInitSet.join(dSet, JoinType.INNER).on("id","acct").select(new String[]{"id",ENDINITPERIOD}).finish()) {
            //组装分录data
            if (ds != null) {
                // Clearing first lets onProgress call this method again after a failed run without
                // duplicating rows.
                model.deleteEntryData(ENTRYENTITY);//清空所有分录
                Map<Long, DynamicObject> acctIds = new HashMap<>(32);
                Map<Long, DynamicObject> periodIds = new HashMap<>(32);
                Map<Long, Long> acctToPeriod = new HashMap<>(32);
                //put the current period
                periodIds.put(accountBookInfo.getCurPeriodId(),null);
                //收集科目及其结束初始化期间
                for (Row row : ds) {
                    Long acctId =row.getLong("id");
                    Long endInitPeriodId =row.getLong(ENDINITPERIOD);
                    acctIds.put(acctId, null);
                    periodIds.put(endInitPeriodId, null);
                    // Keyed by account id: if one account comes back in several rows, the last
                    // row's period wins and only one grid row is made.
                    acctToPeriod.put(acctId, endInitPeriodId);
                }
                // 查询科目以及期间
                setDynamicObjectById("bd_accountview", "id,name,fullname,number,longnumber,masterid", acctIds);
                setDynamicObjectById("bd_period", "id,name,number,periodyear", periodIds);
                // One grid row per distinct account. For example, 5 joined rows covering 4
                // accounts give count 4.
                int count = acctToPeriod.size();

                if (count != 0) {
                    this.getModel().batchCreateNewEntryRow(ENTRYENTITY, count);
                    int index = 0;
                    for (Map.Entry<Long, Long> entry : acctToPeriod.entrySet()){
                        // If the account could not be loaded, the row's account stays empty
                        // instead of receiving null.
                        if (Objects.nonNull(acctIds.get(entry.getKey()))) {
                            model.setValue("account", acctIds.get(entry.getKey()), index);
                        }
                        //结束初始化时期间可编辑,默认为当前期间
                        if(needEndInit) {
                            view.setEnable(needEndInit, index, new String[]{"period"});
                            model.setValue("period", periodIds.get(accountBookInfo.getCurPeriodId()), index);
                        }

                        Long endInitPeriodId = entry.getValue();
                        //已有结束初始化期间时使用该期间
                        if (endInitPeriodId != null) {
                            model.setValue("period", periodIds.get(endInitPeriodId), index);
                        }

                        index++;
                    }
                }
            }
        } finally {
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Loads the entities whose ids are the map's keys, with only the listed properties, and stores
     * each result back under its own id.
     */
    private void setDynamicObjectById(String entityName, String selectProperties, Map<Long, DynamicObject> dynIdMap) {
        QFilter filter = new QFilter("id", "in", dynIdMap.keySet());
        DynamicObject[] dyns = BusinessDataServiceHelper.load(entityName, selectProperties, filter.toArray());
        for (DynamicObject dyn : dyns) {
            dynIdMap.put(dyn.getLong("id"), dyn);
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter param = this.getView().getFormShowParameter();
        Object oAcct = param.getCustomParam("account");
        // A missing "account" parameter becomes 0, which is compared against each row's account
        // id.
        Long acct = oAcct != null ? Long.valueOf(oAcct.toString()) : Long.valueOf(0L);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); ++i) {
            DynamicObject dyObj = entryEntity.get(i);
            // Only the first row whose account id equals the parameter is selected; the loop then
            // stops.
            if (acct.equals(dyObj.get("account.id"))) {
                entryGrid.selectRows(i);
                break;
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
        ProgressBar bar = (ProgressBar) getView().getControl(PROGRESSBARAP);
        // Registers this plugin so the progress bar's polling reaches onProgress.
        bar.addProgressListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        if (BTNOK.equals(key)) {
            EntryGrid entry = (EntryGrid) this.getView().getControl(ENTRYENTITY);
            int[] selectedIndex = entry.getSelectRows();
            if (selectedIndex.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择数据。", "ReciprocalInitEndInitPlugin_0", "fi-gl-formplugin", new Object[0]));
            } else {
                FormShowParameter param = this.getView().getFormShowParameter();
                Boolean needEndInit=(Boolean) param.getCustomParam("needEndInit");
                // Reads the book info that afterCreateNewData serialized into the page cache.
                AccountBookInfo accountBookInfo = getAccountBookCache();
                if (null == accountBookInfo) {
                    getView().showErrorNotification(ResManager.loadKDString("“账簿”不存在。", "ReciprocalInitEndInitPlugin_11", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                // The flags and the shared count are reset before the bar starts, so the first
                // poll cannot see results from an earlier run.
                getPageCache().put(IS_FINISH, "false");
                getPageCache().put(IS_SUCCESS, "false");
                cache.put(finishedCountKey(), "0");
                ((ProgressBar) getControl(PROGRESSBARAP)).start();
                getPageCache().put(TOTAL_COUNT, String.valueOf(selectedIndex.length));
                // Runs off the UI thread. The selected indexes and the mode are captured here, and
                // all results travel back only through the caches.
                ThreadService.execute(()-> {
                    try {
                        // Rebuilds the book info from its id so the run uses freshly loaded data,
                        // and re-caches it.
                        AccountBookInfo acctBook = updateAccountBookInfoCache(accountBookInfo);
                        if(needEndInit) {
                            handleEndInit(acctBook, selectedIndex);
                        }
                        else{
                            handleAntiEndInit(acctBook, selectedIndex);
                        }
                    } catch (Exception ex) {
                        logger.error(ex);
                        OperationResult failedResult = new OperationResult();
                        failedResult.setSuccess(false);
                        failedResult.setMessage(ex.getMessage());
                        this.getPageCache().put(IS_SUCCESS, "false");
                        this.getView().getPageCache().put("accountBookInfo", SerializationUtils.serializeToBase64(accountBookInfo));
                        this.getView().getPageCache().put("operationResultAll", SerializationUtils.serializeToBase64(failedResult));
                        this.getPageCache().put(IS_FINISH, "true");
                    }
                }, TaskType.GL_ACCOUNT_CURRENT_END_INIT);
            }
        }
    }

    /**
     * 批量执行结束初始化操作
     */
    public void handleEndInit(AccountBookInfo accountBookInfo,int[] selectedIndex) {
        executeOperate(accountBookInfo,selectedIndex,ENDINIT);
    }

    /**
     * 执行反结束初始化操作
     */
    private void handleAntiEndInit(AccountBookInfo accountBookInfo,int[] selectedIndex) {
        executeOperate(accountBookInfo,selectedIndex,ANTIENDINIT);
    }

    /**
     * Turns each selected row into a gl_initacccurrent instance and executes the operation in
     * batches of 10. A batch is sent whenever the list reaches 10 or the last row is reached. For
     * example, 23 rows are sent at j = 9, 19 and 22 as batches of 10, 10 and 3, and the finished
     * count becomes 10, 20 and 23. The overall result then becomes the success flag, the stored
     * result data, and finally the finish flag.
     */
    private void executeOperate(AccountBookInfo accountBookInfo,int[] selectedIndex,String operationKey){

        int size = selectedIndex.length;

        if (ENDINIT.equals(operationKey)) {
            this.getView().showLoading(new LocaleString(String.format(ResManager.loadKDString(
                            "结束初始化往来科目：%1$s，已完成：%2$s，进度：%3$s%%。",
                            "ReciprocalInitEndInitPlugin_14", "fi-gl-formplugin", new Object[0]), size, 0, 0)));
        } else {
            this.getView().showLoading(new LocaleString(String.format(ResManager.loadKDString(
                            "反结束初始化往来科目：%1$s，已完成：%2$s，进度：%3$s%%。",
                            "ReciprocalInitEndInitPlugin_15", "fi-gl-formplugin", new Object[0]), size, 0, 0)));
        }
        IDataModel model = this.getModel();

        DynamicObject myClass = BusinessDataServiceHelper.newDynamicObject("gl_initacccurrent");
        IDataEntityType dataEntityType = myClass.getDataEntityType();

        // A minimal entity type that registers only a primary key "id", "account" and "period", so
        // each instance carries just the data the operation receives here.
        MainEntityType mainEntityType = new MainEntityType();
        mainEntityType.setName("gl_initacccurrent");
        mainEntityType.setDisplayName(dataEntityType.getDisplayName());

        LongProp pkProp = new LongProp();
        pkProp.setPrimaryKey(true);
        pkProp.setName("id");
        mainEntityType.registerSimpleProperty(pkProp);
        mainEntityType.registerProperty("account", AccountProp.class, null, false);
        mainEntityType.registerProperty("period", BaseDataProp.class, null, false);

        List<DynamicObject> reciprocalInitStates = new ArrayList<>(size);

        OperationResult operationResultAll = new OperationResult();
        int finishSize = 0;
        int batchSize = 10;
        for (int j = 0; j < size; j++) {
            // After row j, finishSize equals j + 1, which is the value published to the shared
            // count after each batch.
            finishSize = finishSize + 1;
            DynamicObject rowEntity = model.getEntryRowEntity(ENTRYENTITY, selectedIndex[j]);
            DynamicObject reciprocalInitState = mainEntityType.createInstance();
            DynamicObject dynAcct = rowEntity.getDynamicObject("account");
            // The primary key is the account id, so the operation's success pk ids are account
            // ids. onProgress relies on this to look up account numbers.
            reciprocalInitState.set("id", dynAcct.getLong("id"));
            reciprocalInitState.set("account", dynAcct);
            reciprocalInitState.set("period", rowEntity.getDynamicObject("period"));
            reciprocalInitStates.add(reciprocalInitState);
            if (reciprocalInitStates.size() % batchSize == 0 || j == size - 1) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("org", String.valueOf(accountBookInfo.getOrgId()));
                operateOption.setVariableValue("bookstype", String.valueOf(accountBookInfo.getBookTypeId()));
                operateOption.setVariableValue("finishedCountKey", finishedCountKey());
                OperationResult operationResult = OperationServiceHelper.executeOperate(operationKey,
                        "gl_initacccurrent", reciprocalInitStates.toArray(new DynamicObject[0]), operateOption);
                // Once any batch reports failure, the overall success flag stays false, while each
                // batch's details are still merged in.
                if(operationResultAll.isSuccess()){
                    operationResultAll.setSuccess(operationResult.isSuccess());
                }
                operationResultAll.mergeOperateResult(operationResult);
                // The list is cleared after each submit so that the next batch holds only new
                // rows.
                reciprocalInitStates.clear();
                cache.put(finishedCountKey(), String.valueOf(finishSize));
            }
        }
        if(operationResultAll.isSuccess()) {
            this.getPageCache().put(IS_SUCCESS, "true");
        }
        else{
            this.getPageCache().put(IS_SUCCESS, "false");
            this.getView().getPageCache().put("accountBookInfo", SerializationUtils.serializeToBase64(accountBookInfo));
            this.getView().getPageCache().put("operationResultAll", SerializationUtils.serializeToBase64(operationResultAll));
        }
        this.getPageCache().put(IS_FINISH, "true"); // last: the progress poll reads the result once it sees this
    }

    /**
     * Prefixing the page id keeps the counts of different open dialogs apart in the shared
     * distributed cache.
     */
    private String finishedCountKey() {
        return getView().getPageId() + "finishedCount";
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Missing or empty cache values count as 0, which prevents parseInt from failing before
        // the task has written them.
        int totalCount = StringUtils.isEmpty(getPageCache().get(TOTAL_COUNT)) ? 0 : Integer.parseInt(getPageCache().get(TOTAL_COUNT));
        int finishedCount = StringUtils.isEmpty(cache.get(finishedCountKey())) ? 0 : Integer.parseInt(cache.get(finishedCountKey()));
        boolean isFinish = Boolean.parseBoolean(getPageCache().get(IS_FINISH));
        boolean isSuccess = Boolean.parseBoolean(getPageCache().get(IS_SUCCESS));
        ProgressBar bar = (ProgressBar) getControl(PROGRESSBARAP);
        if (isFinish) {
            bar.stop();
                if(isSuccess){
                    this.getView().hideLoading();
                    // On success the parent receives "success" and the dialog closes.
                    this.getView().returnDataToParent("success");
                    this.getView().close();

                }
                else{
                    // On failure the grid is rebuilt from the cached book, because some accounts
                    // may have changed state, and the merged result is shown.
                    this.getView().hideLoading(Boolean.TRUE);
                    try {
                        FormShowParameter param = this.getView().getFormShowParameter();
                        Long accountTableId = (Long) param.getCustomParam("accounttable");
                        AccountBookInfo accountBookInfo = (AccountBookInfo) SerializationUtils.deSerializeFromBase64(getView().getPageCache().get("accountBookInfo"));
                        OperationResult  operationResultAll = (OperationResult) SerializationUtils.deSerializeFromBase64(getView().getPageCache().get("operationResultAll"));
                        refreshEntryEntity(param, accountBookInfo, accountTableId);

                        // Success pk ids are account ids (see executeOperate), so each one is
                        // mapped to its account number and set as the result's bill number.
                        List<Object> successPkIds = operationResultAll.getSuccessPkIds();
                        if(!successPkIds.isEmpty()){
                            Map<Long,String> acctIdNumMap = new HashMap<>(successPkIds.size());
                            //查询编码信息
                            DataSet acctDt=QueryServiceHelper.queryDataSet(this.getClass().getName(),
                                    "bd_accountview",  "id, number",
                                    new QFilter[]{new QFilter("id", "in", successPkIds)}, null);
                            acctDt.forEach( row -> {
                                        String s = acctIdNumMap.put(row.getLong("id"),row.getString("number"));
                            }
                            );
                            Map<Object,String> billNos =new HashMap<>(successPkIds.size());
                            for(Object successPkId : successPkIds) {
                                billNos.put(successPkId, acctIdNumMap.get(successPkId));
                            }
                            operationResultAll.setBillNos(billNos);
                        }

                        getView().showOperationResult(operationResultAll);
                    } catch (Exception e) {
                        logger.error(e);
                        this.getView().close();
                    }
                }
        } else {
            if (totalCount != 0) {
                // Integer percentage, for example 10 of 23 finished gives 43. At 100 no message is
                // shown, and the poll waits for the finish flag instead.
                int progress = finishedCount * 100 / totalCount;
                if (progress < 100) {
                    this.getView().showLoading(new LocaleString(String.format(ResManager.loadKDString("结束初始化往来科目:%1$s,已完成:%2$s,进度:%3$s%%", "AccountviewEdit_27", "fi-bd-formplugin", new Object[0]),
                                    totalCount, finishedCount, progress)));
                }
            }
        }
    }

    private AccountBookInfo updateAccountBookInfoCache(AccountBookInfo accountBookInfo) {
        // Builds a new instance from the id of the one passed in, so the book data is loaded again
        // rather than reused.
        accountBookInfo = new AccountBookInfo(accountBookInfo.getId());
        this.getPageCache().put("book", GLUtil.toSerializedString(accountBookInfo));
        return accountBookInfo;
    }

    private AccountBookInfo getAccountBookCache() {
        // Returns null when nothing has been cached under "book". click treats that as a missing
        // book.
        String book = this.getPageCache().get("book");
        if (book != null) {
            return (AccountBookInfo) GLUtil.fromSerializedString(book);
        } else {
            return null;
        }
    }
}
