/*
 * Serves a ledger maintenance form whose toolbar buttons check and repair general-ledger data:
 * account and cash-flow balances, opening balances, assist-dimension groups on cash-flow entries,
 * voucher counts and zero-balance carryover. itemClick maps each button key to a routine. Check
 * routines read the selected orgs and periods from the model, call balance or voucher helpers, and
 * write one text line per finding into a result grid. Fix routines write to the database and then
 * recalculate. beforeDoOperation limits form operations to one org unless a business parameter
 * allows more, and passes the org list and a type code on. The voucher cash-flow check can run on
 * a background thread and reports progress through page-cache entries that onProgress polls.
 */
package kd.fi.gl.formplugin.flex;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.balance.ICalculator;
import kd.fi.gl.balcal.ZeroBalanceCarryover;
import kd.fi.gl.balcal.acctpullupbalupdate.AcctBalUpdateProcess;
import kd.fi.gl.formplugin.voucher.count.VoucherCountFixService;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import kd.fi.gl.service.GLThreadService;
import kd.fi.gl.tools.AssistDuplicateRepairTool;
import kd.fi.gl.tools.DuplicateAssistIdFinder;
import kd.fi.gl.util.BalanceCheckHelper;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.CheckCashAccHasCF;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherEntryInitProducer;
import kd.fi.gl.util.threads.Consumer;
import kd.fi.gl.util.voucher.check.VoucherCheckExecutor;
import kd.fi.gl.util.voucher.check.VoucherCheckType;

/**
 * Acts both as the form's plugin and as the progress listener for the cash-flow check bar. It
 * holds only static constants, so every action reads its inputs from the model or the page cache
 * when it runs.
 */
public class CheckFlexDataFormplugin extends AbstractFormPlugin implements ProgresssListener {

    private static final Log LOG = LogFactory.getLog(CheckFlexDataFormplugin.class);
    /**
     * Main result grid used by most checks; each row holds one finding as text in its "assvals"
     * field.
     */
    private static final String entryKey = "entryentity";
    /**
     * Multi-select org field; each selected row is read through its "fbasedataid" reference to get
     * the org id.
     */
    private static final String ORGS = "orgs";

    /**
     * Progress bar for the voucher cash-flow check; initialize registers this plugin as its
     * listener.
     */
    private static final String PROGRESSBARAP = "progressbarapcashflow";
    /**
     * Page-cache key carrying the check's percent as a string. The check stores 5 at start, then
     * 30, 60, 80 and finally 100 on success, or 101 when it stops for missing input.
     */
    private static final String PROGRESS = "progress2";
    /**
     * Page-cache key carrying the message that onProgress shows once the percent reaches 100 or
     * more.
     */
    private static final String INFO = "info";

    /**
     * Parameters are new group id, entry id, cash-flow item id and old group id. Matching on the
     * old item and group means an entry is changed only if it still holds the values that were
     * read.
     */
    private static final String updateVoucherSql = "update t_gl_voucherentry set fmaincfassgrpid = ? where fentryid = ? and fmaincfitemid = ? and fmaincfassgrpid =?";
    /**
     * Thirteen placeholders, filled in column order by getLogParam; the INSERT and the voucher
     * UPDATE above are always executed as a pair of batches.
     */
    private static final String insertCashLogSql = "INSERT INTO t_gl_cashflow_log(FID,FCREATETIME,FVOUCHERID,FORGID,FBOOKTYPEID,FPERIODID,FCFITEMID,FCURRENCYID,FASSGRPID,FAMOUNT,FCOUNT,FOPERATION,FCALCULATED) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Wires the form controls: clicks on the check-voucher button, item clicks on both toolbars, a
     * filter on the org lookup, and a VoucherCheckExecutor built from this page's id as listener
     * of the voucher check progress bar.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("checkvoucher");
        this.addItemClickListeners("toolbarap", "advcontoolbarap", "checkvoucher");
        MulBasedataEdit orgs = this.getControl(ORGS);
        // Limits the org lookup to orgs that own an account book. It adds an id-in filter, built
        // from the org of every book returned by getAllBooks(null), to the list's own filter list.
        orgs.addBeforeF7SelectListener(evt -> {
            // 从业务核算主体中选择核算主体
            List<QFilter> filter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            DynamicObjectCollection col = BalanceCheckHelper.getAllBooks(null);
            Set<Long> orgids = col.stream().map(x -> x.getLong("org")).collect(Collectors.toSet());
            filter.add(new QFilter("id", "in", orgids));
        });
        ProgressBar progressBar = getControl("progressbarap");
        progressBar.addProgressListener(new VoucherCheckExecutor(getView().getPageId()));
    }

    /**
     * Registers this plugin on the cash-flow check bar, so onProgress is called while that bar
     * runs.
     */
    @Override
    public void initialize() {
        // 进度条初始化
        ProgressBar bar = this.getControl(PROGRESSBARAP);
        bar.addProgressListener(this);
    }

    /**
     * Dispatches toolbar items by key to the check and repair routines; "fixcf" and unknown keys
     * do nothing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void itemClick(ItemClickEvent evt) {
        // The org ids computed here are used only by the voucher-count fix and the cash-flow
        // assist check. Other routines read the orgs again themselves, some through getSelOrg and
        // some through getSelectOrg.
        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue(ORGS);
        // Starts as an empty set, so CollectionUtils.isNotEmpty is false when no org is selected.
        Set<Long> orgIds = new HashSet<>(1);
        if (orgs != null && !orgs.isEmpty()) {
            orgIds = orgs.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id"))
                         .collect(Collectors.toSet());
        }
        String key = evt.getItemKey();
        switch (key) {
            case "checkcf":
                checkCfitemFlow();
                break;
            case "checkbalall": // 科目余额表与期初表
                checkAllBal();
                break;
            case "checkcfall": // 现金流量与流量汇总表、当前期间现金流量与流量截止当前期间余额表
                checkAllCf();
                break;
            case "checkacctinitbal": // 科目期初校验,期初是否与期初计量对应
                checkAcctInitBal();
                break;
            case "checkbalper": // 科目余额表、现金流量余额表所有期间数据校验
                checkbalperiod();
                break;
            case "fixerracctbal": // fix 科目余额表数据
                fixAcctErrbal();
                break;
            case "fixerrcfbal": // FIX 错误现金流量
                fixCfErrbal();
                break;
            case "initvouchereorg":
                // 版本升级时异步设置凭证分录冗余字段
                int threadParallelism = 5;
                // Producer and consumer share this bounded queue and the abort flag. With
                // parallelism 5 the queue holds at most 5 * 8 = 40 pending tasks, and the fair
                // flag gives waiting threads access in arrival order.
                BlockingQueue<Callable> taskQueue = new ArrayBlockingQueue<>(threadParallelism * 8, true);
                AtomicBoolean isAbort = new AtomicBoolean(false);
                String taskIdentifier = "reinitVoucherEntryOrgAndPeriod " + RequestContext.getOrCreate()
                                                                                          .getRequestId();
                VoucherEntryInitProducer producer =
                        new VoucherEntryInitProducer(taskQueue, taskIdentifier, isAbort);
                Consumer consumer = new Consumer(taskQueue, taskIdentifier, threadParallelism, producer,
                        isAbort);
                // The producer needs its consumer reference before either task is handed to
                // ThreadService.
                producer.setConsumer(consumer);
                ThreadService.execute(producer, TaskType.GL_UPDATE_ENTRY_REDUNDANT_PRODUCER, null,
                        OperationContext.get());
                ThreadService.execute(consumer, TaskType.GL_UPDATE_ENTRY_REDUNDANT_CONSUMER, null,
                        OperationContext.get());
                // Blocks this request until the consumer's finish latch opens. An interrupt is
                // logged and rethrown as a system error, and the updated-entry count is logged
                // only after a normal finish.
                try {
                    consumer.getFinishLatch().await();
                } catch (InterruptedException e) {
                    LOG.error("failed to upgrade on " + e.getMessage(), e);
                    throw new KDBizException(e, BosErrorCode.systemError);
                }
                LOG.info(taskIdentifier + " upgrade done, total update voucher entry count: "
                        + consumer.getTotalHandleItemCnt());
                break;
            case "checkcashflowassgrp":
                checkErrorCashflowAssgrp(false);
                break;
            case "fixcashflowassgrp":
                checkErrorCashflowAssgrp(true);
                break;
            case "checkcashacchasmaincf":
                checkCashAccHasMainCF(false);
                break;
            case "fixcashacchasmaincf":
                checkCashAccHasMainCF(true);
                break;
            case "fixduplicateassistid":
                try {
                    // On success the number of replaced assist ids is shown. On any failure the
                    // user sees only the request trace id, while the full exception goes to the
                    // log.
                    int totalReplaceCount = AssistDuplicateRepairTool.work(new DuplicateAssistIdFinder());
                    String msg = "repair " + totalReplaceCount + " count success. ";
                    LOG.error(msg);
                    getView().showTipNotification(msg);
                } catch (Exception e) {
                    LOG.error("failed repair on " + e.getMessage(), e);
                    String msg = "repair failed, traceid:" + RequestContext.getOrCreate().getTraceId();
                    getView().showErrMessage(msg, "Repair Assist");
                }
                break;
            case "addassistuniqueindex":
                // Adds the unique index on assist data through the repair tool, then shows a fixed
                // tip.
                AssistDuplicateRepairTool.fixUniqueIndex();
                getView().showTipNotification("add index success");
                break;
            case "fixvouchercount":
                // 修复凭证数量
                if (CollectionUtils.isNotEmpty(orgIds)) {
                    // periods stays null when no period is selected, and that null is what
                    // fixVoucherCount receives in that case.
                    List<Long> periods = null;
                    // 校验指定期间，默认全部写账。
                    DynamicObjectCollection periodColl = (DynamicObjectCollection) this.getModel()
                            .getValue("periods");
                    if (!periodColl.isEmpty()) {
                        periods = (List) periodColl.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id"))
                                                   .collect(Collectors.toList());
                    }
                    // The service's boolean result chooses between a "finish" success notice and
                    // an "error" notice.
                    boolean result = new VoucherCountFixService().fixVoucherCount(orgIds, periods);
                    if (result) {
                        getView().showSuccessNotification("finish");
                    } else {
                        getView().showErrorNotification("error");
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择“组织”。", "CheckFlexDataFormplugin_0",
                            "fi-gl-formplugin", new Object[0]));
                }
                break;
            case "checkcfassgrp":
                // 检查凭证核算维度
                if (CollectionUtils.isNotEmpty(orgIds)) {
                    // Runs the cash-flow assist check only when orgs are selected; otherwise shows
                    // the same "select org" tip as the voucher-count fix.
                    checkCfAssgrp(orgIds);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择“组织”。", "CheckFlexDataFormplugin_0",
                            "fi-gl-formplugin", new Object[0]));
                }
                break;
            case "fixvouchercfassgrp":
                fixVoucherCfAssgrp();
                break;
            case "checkvouchercashflow":
                IFormView view = this.getView();
                Boolean openprogress = (boolean) view.getModel().getValue("openprogress");
                // With "openprogress" ticked, the cache is seeded at 5 percent, the bar starts and
                // the check runs on a GL thread with the captured view, so onProgress can report
                // its steps. Otherwise the check runs inside this request and the bar is never
                // started.
                if (openprogress) {
                    this.getPageCache().put(PROGRESS, "5");
                    ProgressBar progressBar = this.getControl(PROGRESSBARAP);
                    progressBar.setPercent(5);
                    progressBar.start();
                    GLThreadService.submit(CheckFlexDataFormplugin.class.getName(),
                            () -> checkVoucherCashflow(view));
                } else {
                    checkVoucherCashflow(view);
                }
                break;
            case "transferzero": // 0余额的结转
                transfter();
                break;
            case "recalacctbal":
                // Recalculates account balances book by book for the selected orgs.
                recalAcctBal();
                break;
            case "fixcf":
            default:
                break;
        }
    }

    /**
     * Checks opening balances of the selected orgs' books, or of every book when no org is
     * selected, and lists each message returned by checkBeginBal.
     */
    private void checkAcctInitBal() {
        Set<Long> selOrg = getSelOrg();
        DynamicObjectCollection books = null;
        if (selOrg != null && !selOrg.isEmpty()) {
            books = BalanceCheckHelper.getAllBooks(new QFilter("org", "in", selOrg));
        } else {
            books = BalanceCheckHelper.getAllBooks(null);
        }
        List<String> list = BalanceCheckHelper.checkBeginBal(books);
        createEntryData(list);

    }

    /**
     * Runs AcctBalUpdateProcess for each book in turn, using the same book selection as
     * checkAcctInitBal. The tip appears only after every book has finished.
     */
    protected void recalAcctBal() {
        Set<Long> selOrg = getSelOrg();
        DynamicObjectCollection books = null;
        if (selOrg != null && !selOrg.isEmpty()) {
            books = BalanceCheckHelper.getAllBooks(new QFilter("org", "in", selOrg));
        } else {
            books = BalanceCheckHelper.getAllBooks(null);
        }
        for (DynamicObject book : books) {
            long org = book.getLong("org");
            long booktype = book.getLong("bookstype");
            AcctBalUpdateProcess process = new AcctBalUpdateProcess(org, booktype);
            process.update();
        }
        getView().showTipNotification("fix acctbalance finish.");
    }

    /**
     * Carries over zero balances for each selected book at a year-end period derived from the
     * book's current period.
     */
    private void transfter() {
        Set<Long> selOrg = getSelOrg();
        DynamicObjectCollection books = null;
        if (selOrg != null && !selOrg.isEmpty()) {
            books = BalanceCheckHelper.getAllBooks(new QFilter("org", "in", selOrg));
        } else {
            books = BalanceCheckHelper.getAllBooks(null);
        }
        for (DynamicObject book : books) {
            long org = book.getLong("org");
            long booktype = book.getLong("bookstype");
            long curperiod = book.getLong("curperiod");
            // If the current period is the last one of its year, it is used. Otherwise the last
            // period of the previous year is used, found by taking that year's first period and
            // asking for its year's maximum. For example, a current period in mid-year yields the
            // final period of the year before.
            Long yearMaxPeriod = GLUtil.getCurYearMaxPeriod(curperiod);
            long transferPeriod = -1l;
            if (yearMaxPeriod.longValue() == curperiod) {
                // 当前期即为年度截止期
                transferPeriod = curperiod;
            } else {
                DynamicObject previousYearMinPeriod = GLUtil.getPreviousYearMinPeriod(curperiod);
                long maxPeriod = GLUtil.getCurYearMaxPeriod(previousYearMinPeriod.getLong("id"));
                transferPeriod = maxPeriod;
            }
            // A non-positive period means no year-end period was found, so the book is skipped.
            if (transferPeriod <= 0)
                continue;
            // The book's start period and true are passed on unchanged to the carryover.
            ZeroBalanceCarryover.carryoverBal(org, booktype, transferPeriod, book.getLong("startperiod"), true);
        }

    }

    /**
     * Runs before every operation on this form, not only the recalculation ones.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOp = (FormOperate) args.getSource();
        String operateKey = formOp.getOperateKey();
        DynamicObjectCollection col = (DynamicObjectCollection) getModel().getValue(ORGS);
        // Unless the boolean business parameter "fi.gl.recal.all" is on (default false), the
        // operation is cancelled with a tip whenever zero or several orgs are selected.
        if (!BillParamUtil.getBooleanValue("83bfebc8000017ac", "fi.gl.recal.all", false)) {
            if (col.isEmpty() || col.size() > 1) {
                getView().showTipNotification("Do you know what you do now? only one org support!");
                args.setCancel(true);
                return;
            }
        }
        // Fix operations receive the selected org ids joined by commas, for example "100,200",
        // plus type "1" for account balances or "2" for cash-flow balances.
        if (operateKey.equals("fixallacct")) {
            String orgId = col.stream().map(x -> x.getDynamicObject("fbasedataid").getString("id"))
                              .collect(Collectors.joining(","));
            formOp.getOption().setVariableValue("org", orgId);
            formOp.getOption().setVariableValue("type", "1");
        }
        if (operateKey.equals("fixallcf")) {
            String orgId = col.stream().map(x -> x.getDynamicObject("fbasedataid").getString("id"))
                              .collect(Collectors.joining(","));
            formOp.getOption().setVariableValue("org", orgId);
            formOp.getOption().setVariableValue("type", "2");
        }
        // Recalculate-all operations get no org list, only a type code of 1, 2 or 3 and the
        // recalall flag "1".
        if (operateKey.equals("recalallacctbal")) {
            formOp.getOption().setVariableValue("type", "1");
            formOp.getOption().setVariableValue("recalall", "1");
        }
        if (operateKey.equals("recalallcfbal")) {
            formOp.getOption().setVariableValue("type", "2");
            formOp.getOption().setVariableValue("recalall", "1");
        }
        if (operateKey.equals("recalallbal")) {
            formOp.getOption().setVariableValue("type", "3");
            formOp.getOption().setVariableValue("recalall", "1");
        }
    }

    /**
     * Calls the same helper as checkAllCf with its flag set to true; the returned list is not used
     * here.
     */
    private void fixCfErrbal() {
        DynamicObjectCollection col = getBizOrg();
        BalanceCheckHelper.getCfBalErrData(col, true);
        getView().showSuccessNotification("fix finish");
    }

    /**
     * Account-balance counterpart of fixCfErrbal, using getAcctBalErrData with the flag set to
     * true.
     */
    private void fixAcctErrbal() {
        DynamicObjectCollection col = getBizOrg();
        BalanceCheckHelper.getAcctBalErrData(col, true);
        getView().showSuccessNotification("fix finish");
    }

    /**
     * Checks account and cash-flow balances per period for each book of the selected orgs and
     * lists every message.
     */
    private void checkbalperiod() {
        DynamicObjectCollection col = getBizOrg();
        List<String> err = new ArrayList<>(100);
        DynamicObject selperiod = (DynamicObject) getModel().getValue("selperiod");
        // 0 stands for no period chosen. Each book is then checked from its current period up to
        // the largest period found in its balance table.
        long selPid = selperiod != null ? selperiod.getLong("id") : 0;
        for (DynamicObject obj : col) {
            long orgId = obj.getLong("org");
            long btId = obj.getLong("bookstype");
            long startPid = 0;
            long endPid = 0;
            if (selPid != 0) {
                startPid = selPid;
                endPid = selPid;
            } else {
                // 从当前期间到余额表最大期间
                startPid = obj.getLong("curperiod");
                endPid = BalanceCheckHelper.getMaxBalPeriodId(orgId, btId, obj.getLong("curperiod"));
            }
            err.addAll(BalanceCheckHelper.checkBalPeriod(orgId, btId, startPid, endPid));
        }
        createEntryData(err);
    }

    /**
     * Passes the selected org ids, which are null when none are selected, to getBizBook and
     * returns the books it finds.
     */
    private DynamicObjectCollection getBizOrg() {
        Set<Long> orgIds = getSelOrg();
        DynamicObjectCollection col = BalanceCheckHelper.getBizBook(orgIds);
        return col;
    }

    /**
     * Returns null rather than an empty set when no org is selected, which is why callers test
     * both cases.
     */
    private Set<Long> getSelOrg() {
        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue(ORGS);
        Set<Long> orgIds = null;
        if (orgs != null && !orgs.isEmpty()) {
            orgIds = orgs.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        }
        return orgIds;
    }

    /**
     * Turns each account-balance error key into a ready-to-run select statement on t_gl_balance.
     */
    private void checkAllBal() {
        DynamicObjectCollection col = getBizOrg();
        List<String> err = BalanceCheckHelper.getAcctBalErrData(col, false);
        // 变成对应SQL
        List<String> newErr = new ArrayList<>(err.size());
        for (String e : err) {
            // The key is split on "-" into seven parts, read in order as org, book type, account,
            // two common assists, assist group and currency. For example, "1-2-3-0-0-5-6" gives
            // forgid=1 and so on up to fcurrencyid=6.
            String[] e1 = e.split("-");
            String sql = String.format(
                    "select * from t_gl_balance where forgid=%s and fbooktypeid=%s and faccountid=%s and fcomassist1id=%s and fcomassist2id=%s and fassgrpid=%s and fcurrencyid=%s;",
                    e1[0], e1[1], e1[2], e1[3], e1[4], e1[5], e1[6]);
            newErr.add(sql);
        }
        createEntryData(newErr);
    }

    /**
     * Replaces the main grid with one row per message and always ends with a "check finish"
     * notice.
     */
    private void createEntryData(List<String> err) {
        IDataModel m = getModel();
        // The grid is emptied even when there are no messages, so no earlier result remains in the
        // model.
        m.deleteEntryData(entryKey);
        if (!err.isEmpty()) {
            // Rows are created between beginInit and endInit, and the grid is refreshed on the
            // view only when rows were added.
            m.beginInit();
            for (String e : err) {
                int i = m.createNewEntryRow(entryKey);
                m.setValue("assvals", e, i);
            }
            m.endInit();
            getView().updateView(entryKey);
        }
        getView().showSuccessNotification("check finish");
    }

    /**
     * Same as checkAllBal, but for cash-flow balances. Each key has four parts (org, book type,
     * cash-flow item and assist group), which are placed into a select on t_gl_cashflow.
     */
    private void checkAllCf() {
        DynamicObjectCollection col = getBizOrg();
        List<String> err = BalanceCheckHelper.getCfBalErrData(col, false);
        // 变成对应SQL
        List<String> newErr = new ArrayList<>(err.size());
        for (String e : err) {
            String[] e1 = e.split("-");
            String sql = String.format(
                    "select * from t_gl_cashflow where forgid=%s and fbooktypeid=%s and fcfitemid=%s and fassgrpid=%s;",
                    e1[0], e1[1], e1[2], e1[3]);
            newErr.add(sql);
        }
        createEntryData(newErr);
    }

    /**
     * Checks cash-flow item flow for every book of the selected orgs, from period 0 up to the
     * book's current period.
     */
    private void checkCfitemFlow() {
        DynamicObjectCollection orgs = getBizOrg();
        List<String> err = new ArrayList<>(100);
        for (DynamicObject obj : orgs) {
            long orgId = obj.getLong("org");
            long btId = obj.getLong("bookstype");
            err.addAll(BalanceCheckHelper.checkCfitemFlow(orgId, btId, 0, obj.getLong("curperiod")));
        }
        createEntryData(err);
    }

    /**
     * Unlike getSelOrg, never returns null. With no selection it falls back to the org of every
     * account book whose isbizunit is 1, and the set removes duplicates.
     */
    private Set<Long> getSelectOrg() {

        Set<Long> ids = new HashSet<>(1);
        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue(ORGS);
        if (orgs != null && !orgs.isEmpty()) {
            ids = orgs.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        } else {
            try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_accountbook", "org",
                            new QFilter[]{new QFilter("isbizunit", "=", "1")}, null)) {
                for (Row row : ds) {
                    ids.add(row.getLong("org"));
                }
            }
        }
        return ids;
    }

    /**
     * Finds assist groups that reference a non-master base-data id. In repair mode (isDeal) it
     * fixes them; otherwise it lists the cash-flow balance rows that use them.
     */
    private void checkErrorCashflowAssgrp(boolean isDeal) {
        Set<Long> orgs = getSelectOrg();
        Map<Long, Long> errorHg2RightHg = getErrorCashflowHg();
        IDataModel m = getModel();
        // With no wrong groups, the grid is cleared and the check is reported finished, in both
        // modes.
        if (errorHg2RightHg.size() == 0) {
            m.deleteEntryData(entryKey);
            getView().showSuccessNotification("check finish");
            return;
        }
        if (isDeal) {
            // Repair mode leaves the grid untouched and only reports completion.
            dealErrorCashflowHg(orgs, errorHg2RightHg);
            getView().showSuccessNotification("deal finish");
        } else {
            List<String> errorStr = checkErrorCashflowHg(orgs, errorHg2RightHg);
            m.beginInit();
            // Both the model's entry data and the collection fetched before it are cleared before
            // the new rows are written.
            DynamicObjectCollection col = m.getEntryEntity(entryKey);
            m.deleteEntryData(entryKey);
            col.clear();
            for (String erv : errorStr) {
                int i = m.createNewEntryRow(entryKey);
                m.setValue("assvals", erv, i);
            }
            m.endInit();
            getView().updateView(entryKey);
            getView().showSuccessNotification("check finish");
        }
    }

    /**
     * Builds a map from each wrong assist-group id to the id of a group holding the corrected
     * values.
     */
    private Map<Long, Long> getErrorCashflowHg() {
        Map<Long, Long> errorHgId2rightHgId = new HashMap<>(16);
        Map<String, String> flexfield2BaseName = new HashMap<>(16);
        // Step 1 maps each flexfield of base-data valued assist types (valuetype 1) to the entity
        // holding its values; bos_adminorg values are looked up as bos_org.
        try (DataSet ds = QueryServiceHelper.queryDataSet("checkCashflowAssgrp", "bd_asstacttype",
                "valuesource,flexfield", new QFilter[]{new QFilter("valuetype", "=", "1")}, "")) {
            for (Row row : ds) {
                String valueSource = row.getString("valuesource");
                if ("bos_adminorg".equals(valueSource)) {
                    valueSource = "bos_org";
                }
                flexfield2BaseName.put(row.getString("flexfield"), valueSource);
            }
        }
        // Without any such assist type there is nothing to check, and the empty map makes callers
        // stop early.
        if (flexfield2BaseName.size() == 0) {
            return errorHgId2rightHgId;
        }
        Map<String, Set<Long>> entryName2baseIds = new HashMap<>(16);
        // baseName +id 得到 Id
        Map<String, Set<Long>> baseId2groupIds = new HashMap<>(16);
        Map<String, Long> id2MasetrId = new HashMap<>(16);
        Set<Long> errorGroupIds = new HashSet<>(16);
        // Step 2 reads every assist value of those types. It records, per entity, the set of
        // referenced ids, and per "entity+id" key, the set of assist groups (hg) that use that
        // value.
        try (DataSet ds = QueryServiceHelper.queryDataSet("checkCashflowAssgrp", "gl_assist_bd",
                "asstype,assval,hg",
                new QFilter[]{new QFilter("asstype", "in", flexfield2BaseName.keySet())}, "")) {
            for (Row row : ds) {
                // compute creates each set on first use, so an id or group seen on several rows is
                // stored once.
                entryName2baseIds.compute(flexfield2BaseName.get(row.getString("asstype")), (k, v) -> {
                    if (v == null) {
                        v = new HashSet<>(16);
                    }
                    v.add(row.getLong("assval"));
                    return v;
                });
                baseId2groupIds.compute(getKey(flexfield2BaseName.get(row.getString("asstype")), row.get("assval")),
                        (k, v) -> {
                            if (v == null) {
                                v = new HashSet<>(16);
                            }
                            v.add(row.getLong("hg"));
                            return v;
                        });
            }
        }
        // Step 3: for each entity, checkError collects the ids whose masterid differs from the id,
        // their master ids, and the groups that use them.
        for (Map.Entry<String, Set<Long>> entry : entryName2baseIds.entrySet()) {
            Set<Long> baseIds = entry.getValue();
            if (baseIds == null) {
                continue;
            }
            String baseEntryName = entry.getKey();
            checkError(baseIds, baseEntryName, id2MasetrId, errorGroupIds, baseId2groupIds);
        }
        // Step 4 rebuilds each flagged group's values with master ids in place of flagged ids and
        // saves them. For example, group 10 holding {f1: 501}, where bos_org 501 has masterid 500,
        // becomes {f1: 500}; if the save returns 20, the map gains 10 -> 20.
        try (DataSet ds = QueryServiceHelper.queryDataSet("checkCashflowAssgrp", "gl_assist", "id,assvals",
                new QFilter[]{new QFilter("id", "in", errorGroupIds)}, "")) {
            for (Row row : ds) {
                String valuesJson = row.getString("assvals");
                Map<String, Object> errorValues = null;
                Map<String, Object> rightValues = new HashMap<>(16);
                try {
                    errorValues = (Map<String, Object>) JSONUtils.cast(valuesJson, Map.class);
                } catch (IOException e) {
                    // An unparsable assvals value stops the whole check, with the raw JSON text in
                    // the message.
                    throw new KDBizException("assgrp error: " + valuesJson);
                }
                if (errorValues != null) {
                    for (Map.Entry<String, Object> entry : errorValues.entrySet()) {
                        Object newValue = null;
                        String baseName = flexfield2BaseName.get(entry.getKey());
                        if (baseName != null) {
                            newValue = id2MasetrId.get(getKey(flexfield2BaseName.get(entry.getKey()), entry.getValue()));
                        }
                        // Values of non-base-data fields, and ids without a master mapping, are
                        // copied unchanged.
                        rightValues.put(entry.getKey(), (newValue == null) ? entry.getValue() : newValue);
                    }
                    // The id returned by FlexUtils.saveFlexData for the corrected values becomes
                    // the right group id.
                    errorHgId2rightHgId.put(row.getLong("id"), FlexUtils.saveFlexData(rightValues));
                }
            }
        }
        return errorHgId2rightHgId;

    }

    /**
     * Joins two values with "+", for example "bos_org+501", or "100+2" for org 100 and book type
     * 2. Keys are plain text, so a lookup matches only when both sides render the id in the same
     * decimal form.
     */
    private String getKey(Object flexfield, Object basId) {
        StringBuilder sb = new StringBuilder(3);
        sb.append(flexfield);
        sb.append("+");
        sb.append(basId);
        return sb.toString();
    }

    /**
     * Records, for one base-data entity, each id among baseIds whose masterid differs from it,
     * together with the assist groups that use that id.
     */
    private void checkError(Set<Long> baseIds, String baseEntryName, Map<String, Long> id2MasetrId,
                            Set<Long> errorGroupIds, Map<String, Set<Long>> baseId2groupIds) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntryName);
        IDataEntityProperty masterid = dataEntityType.getProperty("masterid");
        // Entities without a masterid property, or whose masterid has no column alias, are
        // skipped.
        if (masterid == null || !StringUtils.isNotEmpty(masterid.getAlias())) {
            return;
        }
        // The second filter compares the id column with the masterid column rather than with a
        // literal value.
        try (DataSet ds = QueryServiceHelper.queryDataSet("checkCashflowAssgrp", baseEntryName, "id,masterid",
                new QFilter[]{new QFilter("id", "in", baseIds),
                        new QFilter("id", "!=", "masterid", true)},
                "")) {
            for (Row row : ds) {
                String key = getKey(baseEntryName, row.getLong("id"));
                id2MasetrId.put(key, row.getLong("masterid"));
                // Looks up the groups under the same "entity+id" text that step 2 stored for this
                // value.
                errorGroupIds.addAll(baseId2groupIds.get(key));
            }
        }

    }

    private void dealErrorCashflowHg(Set<Long> orgs, Map<Long, Long> errorHgId2rightHgId) {
        // Collects, for the selected orgs, every distinct org, book type and period that has
        // vouchers, then repairs each org separately.
        SqlBuilder voucherSql = new SqlBuilder();
        voucherSql.appendIn(
                "select distinct forgid,fbooktypeid,fperiodid from t_gl_voucher where forgid ", orgs.toArray());
        Map<String, List<Long>> orgBooktype2Periods = new HashMap<>();
        Map<Long, Set<Long>> org2BookType = new HashMap<>();
        // Sorting by org, book type and period keeps each period list ascending, which sets the
        // order of the later recalculation.
        try (DataSet ds = DB.queryDataSet("checkCashflowAssgrp", DBRoute.of("fi"), voucherSql)
                            .orderBy(new String[]{"forgid", "fbooktypeid", "fperiodid"})) {
            for (Row row : ds) {
                orgBooktype2Periods.compute(getKey(row.getLong("forgid"), row.getLong("fbooktypeid")), (k, v) -> {
                    if (v == null) {
                        v = new ArrayList<>(16);
                    }
                    v.add(row.getLong("fperiodid"));
                    return v;
                });
                org2BookType.compute(row.getLong("forgid"), (k, v) -> {
                    if (v == null) {
                        v = new HashSet<>(16);
                    }
                    v.add(row.getLong("fbooktypeid"));
                    return v;
                });
            }
        }
        // Orgs without vouchers get a null book-type set, which dealErrorCashflowHgSingleOrg
        // treats as nothing to do.
        for (Long org : orgs) {
            dealErrorCashflowHgSingleOrg(org, orgBooktype2Periods, org2BookType.get(org), errorHgId2rightHgId);
        }
    }

    /**
     * For one org, rewrites wrong group ids on voucher entries in all its voucher periods, deletes
     * the org's cash-flow balance rows that carry wrong ids, then recalculates cash flow period by
     * period.
     */
    private void dealErrorCashflowHgSingleOrg(Long org, Map<String, List<Long>> periodIds, Set<Long> booktype,
                                              Map<Long, Long> errorHgId2rightHgId) {
        if (booktype == null) {
            return;
        }
        List<Long> periodList = new ArrayList<>(16);
        for (Long bookType : booktype) {
            // Periods of all the org's book types are merged into one list, because the entry
            // update filters by org and period only.
            periodList.addAll(periodIds.get(getKey(org, bookType)));
        }
        // Both statements run in a new transaction. Any failure marks it for rollback, is logged,
        // and is rethrown as a system error.
        try (TXHandle handler = TX.requiresNew()) {
            try {
                SqlBuilder voucherSql = new SqlBuilder();
                // With three periods, the statement reads "... fperiodid in (?,?,?)" followed by
                // the group condition.
                voucherSql.append(getSql(
                        "update t_gl_voucherentry set fmaincfassgrpid = ? where forgid = ? and fperiodid in (",
                        periodList.size()));
                voucherSql.append("and fmaincfassgrpid = ?");
                // Each wrong-to-right mapping becomes one parameter row: right id, org, the
                // periods, wrong id. With three periods that is six values.
                List<Object[]> params = new ArrayList<>(errorHgId2rightHgId.size());
                for (Map.Entry<Long, Long> entry : errorHgId2rightHgId.entrySet()) {
                    List<Long> paramList = new ArrayList<>(periodList.size() + 3);
                    paramList.add(entry.getValue());
                    paramList.add(org);
                    paramList.addAll(periodList);
                    paramList.add(entry.getKey());
                    params.add(paramList.toArray());
                }
                if (params.size() != 0) {
                    DB.executeBatch(DBRoute.of("fi"), voucherSql.toString(), params);
                }
                SqlBuilder cashflowSql = new SqlBuilder();
                // The delete is built on every call but executed only when there are wrong ids.
                cashflowSql.append("delete from t_gl_cashflow where forgid = ", new Object[]{org});
                cashflowSql.appendIn("and fassgrpid ", errorHgId2rightHgId.keySet().toArray());
                if (errorHgId2rightHgId.size() != 0) {
                    DB.execute(DBRoute.of("fi"), cashflowSql);
                }
            } catch (Exception e1) {
                handler.markRollback();
                LOG.error(e1.getMessage(), e1);
                throw new KDBizException(e1, BosErrorCode.systemError);
            }
            // Without mappings nothing was changed, so recalculation is skipped.
            if (errorHgId2rightHgId.size() == 0) {
                return;
            }

            // Each book type is recalculated under the CashflowCal lock for this org and book
            // type, over every voucher period in ascending order. This still happens inside the
            // transaction handle's block.
            for (Long bookType : booktype) {
                Lock.tryLock(org, bookType, LockKey.CashflowCal, () -> {
                    ICalculator calculator = CalculatorFactory.createCashflowCalculator();
                    for (Long period : periodIds.get(getKey(org, bookType))) {
                        calculator.reCalculate(org, bookType, period);
                    }
                });
            }
        }

    }

    /**
     * Lists, sorted by org, item, group and period, every cash-flow balance row of the orgs that
     * uses a wrong group id. Each line is text of the form "org-1-orgNumber-...-yearamount-...".
     */
    private List<String> checkErrorCashflowHg(Set<Long> orgs, Map<Long, Long> errorHgId2rightHgId) {
        List<String> errorMsg = new ArrayList<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("checkCashflowAssgrp", "gl_cashflow",
                "org,org.number,cfitem,cfitem.number,assgrp,period,endperiod,amount,yearamount",
                new QFilter[]{new QFilter("org", "in", orgs),
                        new QFilter("assgrp", "in", errorHgId2rightHgId.keySet())},
                "org,cfitem,assgrp,period")) {
            for (Row row : ds) {
                StringBuilder sb = new StringBuilder(16);
                sb.append("org-");
                sb.append(row.getLong("org"));
                sb.append("-orgNumber-");
                sb.append(row.getString("org.number"));
                sb.append("-cfitem-");
                sb.append(row.getLong("cfitem"));
                sb.append("-cfitemNumber-");
                sb.append(row.getString("cfitem.number"));
                sb.append("-assgrp-");
                sb.append(row.getLong("assgrp"));
                sb.append("-period-");
                sb.append(row.getLong("period"));
                sb.append("-endperiod-");
                sb.append(row.getLong("endperiod"));
                sb.append("-amount-");
                sb.append(row.getBigDecimal("amount"));
                sb.append("-yearamount-");
                sb.append(row.getBigDecimal("yearamount"));
                errorMsg.add(sb.toString());
            }
        }
        return errorMsg;
    }

    /**
     * Appends one "?" per list element, comma-separated, then closes the bracket. Size 3 gives
     * "?,?,?)", and size 0 gives only ")".
     */
    private String getSql(String sql, int size) {
        StringBuilder sb = new StringBuilder(sql);
        for (int i = 0; i < size; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Fills the voucher check type combo with one item per VoucherCheckType and selects all of
     * them. For three types with values 1, 2 and 3, the field value is "1,2,3".
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        List<ComboItem> items = new ArrayList<>(5);
        StringJoiner values = new StringJoiner(",");
        for (VoucherCheckType checkType : VoucherCheckType.values()) {
            String value = String.valueOf(checkType.getValue());
            items.add(new ComboItem(new LocaleString(checkType.getDescription()), value));
            values.add(value);
        }
        ComboEdit checkTypeComboEdit = this.getControl("voucherchecktype");
        checkTypeComboEdit.setComboItems(items);
        this.getModel().setValue("voucherchecktype", values.toString());
    }

    /**
     * Starts the voucher check for this page, then starts its progress bar, whose listener
     * registerListener built from the same page id.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "checkvoucher":
                new VoucherCheckExecutor(getView().getPageId()).execute();
                ProgressBar progressBar = getControl("progressbarap");
                progressBar.start();
                break;
            default:
                break;
        }
    }

    /**
     * Requires at least one org and one period; a null result from the helper is reported with the
     * same tip.
     */
    private void checkCashAccHasMainCF(boolean isdeal) {
        DynamicObjectCollection orgColl = (DynamicObjectCollection) this.getModel().getValue(ORGS);
        DynamicObjectCollection periodColl = (DynamicObjectCollection) this.getModel().getValue("periods");
        if (orgColl.isEmpty() || periodColl.isEmpty()) {
            getView().showTipNotification("org and period not null");
            return;
        }
        List<Long> orgids = new ArrayList<>(orgColl.size());
        List<Long> periods = new ArrayList<>(16);
        for (DynamicObject org : orgColl) {
            orgids.add(org.getDynamicObject("fbasedataid").getLong("id"));
        }
        for (DynamicObject period : periodColl) {
            periods.add(period.getDynamicObject("fbasedataid").getLong("id"));
        }
        List<String> errorVoucheers = CheckCashAccHasCF.checkCashAccHasCF(orgids, periods, isdeal);
        if (errorVoucheers == null) {
            getView().showTipNotification("org and period not null");
            return;
        }
        // In check mode the returned strings replace the main grid. In deal mode the first
        // returned string is shown as the processed count.
        if (!isdeal) {
            IDataModel m = getModel();
            m.beginInit();
            DynamicObjectCollection col = m.getEntryEntity(entryKey);
            m.deleteEntryData(entryKey);
            col.clear();
            for (String erv : errorVoucheers) {
                int i = m.createNewEntryRow(entryKey);
                m.setValue("assvals", erv, i);
            }
            m.endInit();
            getView().updateView(entryKey);
            getView().showSuccessNotification("check finish");
        } else {
            getView().showSuccessNotification("deal success size : " + errorVoucheers.get(0));
        }
    }

    /**
     * Checks the cash-flow assist dimensions of voucher entries for the selected orgs. Findings go
     * to the second grid, "entryentity1", as an id and a message.
     */
    private void checkCfAssgrp(Set<Long> orgs) {
        IDataModel m = getModel();
        // Rows from both steps are written inside one beginInit/endInit pair, after the second
        // grid and its collection have been cleared.
        m.beginInit();
        DynamicObjectCollection col = m.getEntryEntity("entryentity1");
        m.deleteEntryData("entryentity1");
        col.clear();

        // 检查凭证中现金流量项目和核算维度是否匹配，仅检查“凭证提交”阶段现金流量项目以及核算维度值
        // 1.查询不带核算维度的现金流项目，查出这些现金流量项目之后，若存在凭证提交的现金流量带有核算维度，则提示错误
        List<Object> noAssistCashflowItem = QueryServiceHelper.queryPrimaryKeys(this.getClass().getName(),
                "gl_cashflowitem", new QFilter[]{new QFilter("isassist", "=", "0")}, null, -1);
        // Step 1 keeps entries whose main cash-flow item has fisassist '0' but whose main
        // cash-flow group is non-zero. It is limited to the items found above and to the selected
        // orgs.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(
                "select distinct a.fentryid, a.forgid  from t_gl_voucherentry a inner join t_gl_cashflowitem b on a.fmaincfitemid = b.fid where b.fisassist = '0' and a.fmaincfassgrpid <> 0 ");
        sqlBuilder.appendIn("and a.fmaincfitemid ", noAssistCashflowItem.toArray());
        sqlBuilder.appendIn("and a.forgid ", orgs.toArray());
        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlBuilder);

        for (Row row : dataSet) {
            int i = m.createNewEntryRow("entryentity1");
            // The voucherid column receives the entry id (fentryid), not the voucher id.
            m.setValue("voucherid", row.getLong("fentryid"), i);
            m.setValue("errortype", ResManager.loadKDString("主表项目不带核算维度，但凭证提交的现金流量带有核算维度。", "CheckFlexDataFormplugin_1", "fi-gl-formplugin", new Object[]{i}));
        }

        // 2.查询科目设置有核算维度的现金流量项目，并以此项目为基础查询具体带哪些值，若凭证中现金流量和对应核算维度不匹配，则提示错误
        QFilter assistFilter = new QFilter("isassist", "=", "1");
        // Only required assist rows of assist-enabled items are read, so each item maps to the set
        // of flexfields it must carry.
        QFilter isRequireFilter = new QFilter("assistentry.isrequire", "=", "1");
        // a.查询现金流量与具体带核算维度的视图
        DynamicObjectCollection cashflowItem = QueryServiceHelper.query("gl_cashflowitem",
                "id, assistentry.asstypeid.flexfield flexfield, assistentry.isrequire isrequire",
                new QFilter[]{assistFilter, isRequireFilter});
        // 组装结构<现金流量项目id,核算辅助项对应的flexfiled>
        Map<Long, Set<String>> cashflowItemAssistMap = new HashMap<>(cashflowItem.size());
        // An item with several required assist types appears on several rows, and each row adds
        // one flexfield to that item's set.
        for (DynamicObject dyn : cashflowItem) {
            Long itemId = dyn.getLong("id");
            String flexfield = dyn.getString("flexfield");
            if (cashflowItemAssistMap.containsKey(itemId)) {
                cashflowItemAssistMap.get(itemId).add(flexfield);
            } else {
                Set<String> set = new HashSet<>();
                set.add(flexfield);
                cashflowItemAssistMap.put(itemId, set);
            }
        }

        // b.查询凭证，将凭证中带核算维度的现金流量拿出来与现金流量项目匹配，提示错误信息
        sqlBuilder = new SqlBuilder();
        // Step 2 reads, for entries of those items in the selected orgs, one row per flexfield of
        // their group. The left join yields a null flexfield when the group has no detail rows,
        // and ordering by entry id keeps each entry's rows together.
        sqlBuilder.append(
                "select a.fentryid ,a.fmaincfitemid , a.fmaincfassgrpid , c.fflexfield from t_gl_voucherentry a inner join t_gl_assist b on a.fmaincfassgrpid = b.fid left join t_gl_assist_bd c on b.fid = c.fid where ");
        sqlBuilder.appendIn("a.fmaincfitemid ", cashflowItemAssistMap.keySet().toArray());
        sqlBuilder.appendIn("and a.forgid ", orgs.toArray());
        sqlBuilder.append(" order by a.fentryid");
        dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlBuilder);

        // 此处由于一个凭证有多条同样问题时需要合并，
        // 解决思路：
        // 1.先将相同的entryId的值找出并放在一个Map中
        // 2.遍历Map，将Map中相同的entryId去除相同的核算维度值之后排除维度值全部相等的情况，这种情况说明凭证中核算维度和现金流量项目中的全部相等，不需提示错误
        Map<Long, Set<String>> entryFlexMap = new HashMap<>();
        // The map holds at most one entry at a time: its required fields minus those seen so far.
        // When the entry id changes and the remainder is non-empty, the finished entry is reported
        // before the map restarts. For example, an item requiring {f1, f2} with a group holding
        // only f1 leaves {f2} and is reported.
        for (Row row : dataSet) {
            Long entryId = row.getLong("fentryid"); // 凭证分录Id
            Long maincfitemid = row.getLong("fmaincfitemid"); // 现金流量项目id
            String flexfield = row.getString("fflexfield"); // 核算维度
            // flexSet is never null, because the query returns only items that are keys of
            // cashflowItemAssistMap.
            Set<String> flexSet = cashflowItemAssistMap.get(maincfitemid);

            // 第一次进循环entryFlexMap有可能为空，entryFlexMap的value是entryId下面所有出现过的核算维度
            if (entryFlexMap.isEmpty()) {
                setMap(entryId, flexSet, flexfield, entryFlexMap);
            } else {
                Set<String> entrytSet = entryFlexMap.get(entryId);
                // 等于null证明在map中没有当前entryId
                if (entrytSet != null) {
                    // A null or empty flexfield, as produced by the left join, removes nothing.
                    if (kd.bos.ext.fi.util.StringUtils.isNotEmpty(flexfield)) {
                        entrytSet.remove(flexfield);
                    }
                    entryFlexMap.put(entryId, entrytSet);
                } else {
                    // 当前entryId在Map中不存在，需要判断Map中的第一个entryId剩余的核算维度值，Map的value中若存在数据，则需要提示错误，因为Map中存在的数据均不相等
                    if (entryFlexMap.values().iterator().next().size() > 0) {
                        int i = m.createNewEntryRow("entryentity1");
                        m.setValue("voucherid", entryFlexMap.keySet().iterator().next(), i);
                        m.setValue("errortype", ResManager.loadKDString("主表项目核算维度必录，但凭证提交的现金流量核算维度为空。", "CheckFlexDataFormplugin_2", "fi-gl-formplugin", new Object[]{i}));
                        entryFlexMap.clear();
                        setMap(entryId, flexSet, flexfield, entryFlexMap);
                        // 1.虽然当前entryId没在Map中出现过，但是其核算维度是相等的说明已经不需要提示错误信息了，所以还需要进行一次判断并放入Map中
                    } else {
                        entryFlexMap.clear();
                        setMap(entryId, flexSet, flexfield, entryFlexMap);
                    }
                }
            }
        }
        // The last entry has no following id, so its remainder is checked after the loop.
        if (!entryFlexMap.isEmpty() && entryFlexMap.values().iterator().next().size() > 0) {
            int i = m.createNewEntryRow("entryentity1");
            m.setValue("voucherid", entryFlexMap.keySet().iterator().next(), i);
            m.setValue("errortype", ResManager.loadKDString("主表项目核算维度必录，但凭证提交的现金流量核算维度为空。", "CheckFlexDataFormplugin_2", "fi-gl-formplugin", new Object[]{i}));
        }
        m.endInit();
        getView().updateView("entryentity1");
        getView().showSuccessNotification("check finish");
    }

    private void setMap(Long entryId, Set<String> flexSet, String flexfield, Map<Long, Set<String>> entryFlexMap) {
        // Copies the required set before removing the first seen field, so cashflowItemAssistMap
        // stays unchanged for later entries.
        Set<String> entrytSet = new HashSet<>(flexSet);
        if (kd.bos.ext.fi.util.StringUtils.isNotEmpty(flexfield)) {
            entrytSet.remove(flexfield);
        }
        entryFlexMap.put(entryId, entrytSet);
    }

    /**
     * Removes every dimension that the entry's cash-flow item does not carry from the main
     * cash-flow assist group of voucher entries in the selected orgs and periods. Each change is
     * logged, and the affected balances are recalculated.
     */
    private void fixVoucherCfAssgrp() {
        DynamicObjectCollection orgColl = (DynamicObjectCollection) this.getModel().getValue(ORGS);
        DynamicObjectCollection periodColl = (DynamicObjectCollection) this.getModel().getValue("periods");
        if (orgColl.isEmpty() || periodColl.isEmpty()) {
            getView().showTipNotification("org and period not null");
            return;
        }
        List<Long> orgids = new ArrayList<>(orgColl.size());
        List<Long> periods = new ArrayList<>(16);
        for (DynamicObject org : orgColl) {
            orgids.add(org.getDynamicObject("fbasedataid").getLong("id"));
        }
        for (DynamicObject period : periodColl) {
            periods.add(period.getDynamicObject("fbasedataid").getLong("id"));
        }
        // Maps each assist-enabled cash-flow item to the flexfields of its assist types, one list
        // element per assist entry row.
        Map<Long, List<String>> cashflowAssgrp = new HashMap<>(16);
        DataSet cashflowMap = QueryServiceHelper.queryDataSet("CheckFlexDataFormplugin", "gl_cashflowitem",
                "id,assistentry.asstypeid.flexfield flexfield",
                new QFilter[]{new QFilter("isassist", "=", Boolean.TRUE)}, "id");
        try {
            for (Row row : cashflowMap) {
                long cashflowId = row.getLong("id");
                String flexfield = row.getString("flexfield");
                cashflowAssgrp.compute(cashflowId, (k, v) -> {
                    if (v == null) {
                        v = new ArrayList<>(8);
                    }
                    v.add(flexfield);
                    return v;
                });
            }
        } finally {
            if (cashflowMap != null) {
                cashflowMap.close();
            }
        }
        QFilter orgf = new QFilter("org", "in", orgids);
        QFilter periodf = new QFilter("period", "in", periods);
        // Only entries with both a main cash-flow item and a main cash-flow group are read.
        QFilter cfFilter = new QFilter("entries.maincfitem", ">", Long.valueOf(0l));
        QFilter cfass = new QFilter("entries.maincfassgrp", ">", Long.valueOf(0l));
        Set<String> orgBooktypes = new HashSet<>(16);
        Set<String> errormsg = new HashSet<>(16);
        List<Object[]> voucherUpdateParms = new ArrayList<>(16);
        List<Object[]> cashflowLogParams = new ArrayList<>(16);
        try (DataSet ds = VoucherQueryUtils.queryDataSet(
                "org,booktype,period,id,localcur,entries.maincfitem cf,entries.id entryid, "
                        + "entries.maincfitem.masterid cfmasterid,entries.maincfassgrp cfassgrp,entries.maincfassgrp.value assval,entries.maincfamount amount",
                new QFilter[]{orgf, periodf, cfFilter, cfass}, "org,booktype,period,id", -1)) {
            for (Row row : ds) {
                String assval = row.getString("assval");
                Map<String, Object> assMap = null;
                try {
                    // An unparsable group value is kept for the final message, and that entry is
                    // left alone.
                    assMap = (Map<String, Object>) JSONUtils.cast(assval, Map.class);
                } catch (IOException e) {
                    errormsg.add(assval);
                    continue;
                }
                Map<String, Object> assMapNew = new HashMap<>(assMap);
                long cfid = row.getLong("cf");
                List<String> assList = cashflowAssgrp.get(cfid);
                // An item with no assist types keeps no dimension, so its new group becomes 0.
                if (assList == null || assList.size() == 0) {
                    assMapNew = null;
                } else {
                    // The loop iterates the original map while removing keys from the copy, so no
                    // concurrent modification occurs.
                    for (Map.Entry<String, Object> entry : assMap.entrySet()) {
                        if (!assList.contains(entry.getKey())) {
                            assMapNew.remove(entry.getKey());
                        }
                    }
                }

                // An entry changes only when at least one key was dropped. Each change logs the
                // old group as a delete with count -1 and the new group as a submit with count 1,
                // and queues a conditional entry update. For example, {f1: 5, f2: 8} under an item
                // allowing only f1 becomes the id saved for {f1: 5}.
                if (assMapNew == null || assMap.size() > assMapNew.size()) {
                    orgBooktypes.add(row.getLong("org") + "-" + row.getLong("booktype"));
                    cashflowLogParams.add(getLogParam(row, true, row.getLong("cfassgrp")));
                    long assgrpId = assMapNew == null ? 0 : FlexUtils.saveFlexData(assMapNew);
                    cashflowLogParams.add(getLogParam(row, false, assgrpId));
                    voucherUpdateParms.add(
                            new Object[]{assgrpId, row.getLong("entryid"), row.getLong("cf"), row.getLong(
                                    "cfassgrp")});
                }
                // Each changed entry adds two log rows, so this flushes after 499 changed entries.
                // Logs are inserted, entries updated, and calBal recalculates the touched
                // org-booktype pairs before the buffers are cleared.
                if (cashflowLogParams.size() >= 998) {
                    DB.executeBatch(DBRoute.of("gl"), insertCashLogSql, cashflowLogParams);
                    DB.executeBatch(DBRoute.of("gl"), updateVoucherSql, voucherUpdateParms);
                    CashFlowItemHelper.calBal(orgBooktypes);
                    cashflowLogParams.clear();
                    voucherUpdateParms.clear();
                    orgBooktypes.clear();
                }
            }
        }

        // The remainder is flushed the same way after the loop.
        if (cashflowLogParams.size() > 0) {
            DB.executeBatch(DBRoute.of("gl"), insertCashLogSql, cashflowLogParams);
            DB.executeBatch(DBRoute.of("gl"), updateVoucherSql, voucherUpdateParms);
            CashFlowItemHelper.calBal(orgBooktypes);
        }
        // Parse failures are shown as a tip listing the raw group values; otherwise a success
        // notice appears.
        if (errormsg.size() > 0) {
            getView().showTipNotification(errormsg.toString());
        } else {
            getView().showSuccessNotification("success");
        }
    }

    /**
     * Builds one row for insertCashLogSql in its column order: new id, current time, voucher id,
     * org, book type, period, the item's master id as cash-flow item, local currency, the given
     * group id, the entry amount, count, operation, and false for calculated.
     */
    private Object[] getLogParam(Row voucher, boolean isDelete, Long assgrpid) {
        List<Object> params = new ArrayList<>(9);
        long id = DB.genLongId("gl_cashflow_log");
        params.add(id);
        params.add(new Date());
        params.add(voucher.getLong("id"));
        params.add(voucher.getLong("org"));
        params.add(voucher.getLong("booktype"));
        params.add(voucher.getLong("period"));
        params.add(voucher.getLong("cfmasterid"));
        params.add(voucher.getLong("localcur"));
        params.add(assgrpid);
        params.add(voucher.getBigDecimal("amount"));
        if (isDelete) {
            params.add(-1);
            params.add("delete");
        } else {
            params.add(1);
            params.add("submit");
        }
        params.add(false);
        return params.toArray();
    }

    /**
     * Checks, for the first selected org and period, that each voucher's cash flow matches its
     * profit and loss. The signed main amount of isdealactivity items, minus the supplementary
     * amount, must equal credit minus debit on entries whose account pltype is not "0". Inputs
     * come from the passed view, so the same code runs on either thread.
     */
    private void checkVoucherCashflow(IFormView view) {
        IDataModel model = view.getModel();
        IPageCache pagecache = view.getPageCache();
        DynamicObjectCollection orgColl = (DynamicObjectCollection) model.getValue(ORGS);
        DynamicObjectCollection periodColl = (DynamicObjectCollection) model.getValue("periods");
        List<Long> orgids = new ArrayList<>(orgColl.size());
        List<Long> periods = new ArrayList<>(16);
        for (DynamicObject org : orgColl) {
            orgids.add(org.getDynamicObject("fbasedataid").getLong("id"));
        }
        // A missing org or period ends the check at progress 101, which onProgress turns into a
        // tip showing the cached message.
        if (orgids.size() == 0) {
            getView().showTipNotification("org is null");
            pagecache.put(INFO, "org is null");
            pagecache.put(PROGRESS, "101");
            return;
        }
        // 只校验一个核算主体
        QFilter qFilter = new QFilter("org", "=", orgids.get(0));
        // The org filter above uses only the first selected org, and only the first period is
        // taken below.
        if (periodColl == null || periodColl.size() <= 0) {
            getView().showTipNotification("periods is null");
            pagecache.put(INFO, "periods is null");
            pagecache.put(PROGRESS, "101");
            return;
        }
        for (DynamicObject period : periodColl) {
            periods.add(period.getDynamicObject("fbasedataid").getLong("id"));
        }
        QFilter periodF = new QFilter("period", "=", periods.get(0));
        List<Long> booktypes = new ArrayList<>(1);
        // Book types come from the cached account books of that org, so every book type it owns is
        // included.
        Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache("gl_accountbook", "bookstype",
                new QFilter[]{new QFilter("org", "=", orgids.get(0))});
        for (Map.Entry<Object, DynamicObject> book : books.entrySet()) {
            booktypes.add(book.getValue().getLong("bookstype_id"));
        }
        QFilter bookTypeFilter = new QFilter("booktype", "in", booktypes);
        // An optional booked date restricts the check to vouchers booked on exactly that date.
        Date date = (Date) this.getModel().getValue("datefield");
        if (date != null) {
            periodF.and(new QFilter("bookeddate", "=", date));
        }
        // Vouchers with source type "1" are excluded.
        QFilter sourceFilter = new QFilter("sourcetype", "!=", "1");
        // One row per voucher entry, with header fields repeated; ordering by id brings the rows
        // of each voucher together.
        String field = "id,billno,org,period,sourcetype,"
                + "entries.account.pltype pltype,entries.debitlocal debit,entries.creditlocal credit,entries.maincfitem.isdealactivity isdealactivity,entries.maincfamount maincfamount,entries.maincfitem.direction direction,entries.suppcfamount suppcfamount";
        List<String> errorVouchers = new ArrayList<>(16);
        pagecache.put(PROGRESS, "30");
        try (DataSet ds = QueryServiceHelper.queryDataSet(CheckFlexDataFormplugin.class.getName(), "gl_voucher",
                field, new QFilter[]{qFilter, bookTypeFilter, periodF, sourceFilter},
                "id")) {
            pagecache.put(PROGRESS, "60");
            BigDecimal mainDealactivityAmount = BigDecimal.ZERO;
            BigDecimal suppAmount = BigDecimal.ZERO;
            BigDecimal netProfitsAmount = BigDecimal.ZERO;
            long voucherId = 0l;
            long orgid = 0l;
            long periodid = 0l;
            String vouchernumber = "";
            // Inside the loop the check only runs when the next id appears, so the last voucher in
            // the data set is compared after the loop ends.
            for (Row row : ds) {
                // A new id closes the previous voucher: its totals are compared and reset to zero,
                // and the new voucher's header values are taken. The very first row only takes
                // header values.
                if (voucherId != 0l && voucherId != row.getLong("id")) {
                    if (mainDealactivityAmount.subtract(suppAmount).compareTo(netProfitsAmount) != 0) {
                        errorVouchers.add(orgid + "-" + periodid + "-" + vouchernumber + "-" + voucherId);
                    }
                    mainDealactivityAmount = BigDecimal.ZERO;
                    suppAmount = BigDecimal.ZERO;
                    netProfitsAmount = BigDecimal.ZERO;
                    voucherId = row.getLong("id");
                    orgid = row.getLong("org");
                    periodid = row.getLong("period");
                    vouchernumber = row.getString("billno");
                } else if (voucherId == 0l) {
                    voucherId = row.getLong("id");
                    orgid = row.getLong("org");
                    periodid = row.getLong("period");
                    vouchernumber = row.getString("billno");
                }
                // Example: an inflow ("i") entry with main amount 100 and a P&L entry with credit
                // 100 and debit 0 give 100 - 0 = 100, so the voucher passes. With supplementary 30
                // the left side is 70, and the voucher is listed as "org-period-billno-id".
                if (row.getBoolean("isdealactivity")) {
                    BigDecimal rowMainAmount =
                            "i".equals(row.getString("direction")) ? row.getBigDecimal("maincfamount")
                                    : row.getBigDecimal("maincfamount").negate();
                    mainDealactivityAmount = mainDealactivityAmount.add(rowMainAmount);
                }
                suppAmount = suppAmount.add(row.getBigDecimal("suppcfamount"));
                // Entries whose account pltype is "0" do not count toward net profit.
                if (!"0".equals(row.getString("pltype"))) {
                    netProfitsAmount = netProfitsAmount.add(row.getBigDecimal("credit"))
                            .subtract(row.getBigDecimal("debit"));
                }
            }
            if (voucherId != 0l && mainDealactivityAmount.subtract(suppAmount).compareTo(netProfitsAmount) != 0) {
                errorVouchers.add(orgid + "-" + periodid + "-" + vouchernumber + "-" + voucherId);
            }
        }
        pagecache.put(PROGRESS, "80");
        // With debug tracing on, the filter values (first org, first book type, first period,
        // date) and the findings are logged.
        if (DebugTrace.enable()) {
            LOG.info("checkVoucherCashflow_filter {}",
                    orgids.get(0) + "-" + booktypes.get(0) + "-" + periods.get(0) + "-" + date);
            LOG.info("checkVoucherCashflow_errorvoucher {}", errorVouchers);
        }
        // Findings replace the contents of the main grid, one row per failing voucher.
        IDataModel m = getModel();
        m.beginInit();
        DynamicObjectCollection col = m.getEntryEntity(entryKey);
        m.deleteEntryData(entryKey);
        col.clear();
        for (String erv : errorVouchers) {
            int i = m.createNewEntryRow(entryKey);
            m.setValue("assvals", erv, i);
        }
        m.endInit();
        getView().updateView(entryKey);
        getView().showSuccessNotification("check finish");
        // The message and the 100 mark are cached for onProgress, which stops the bar and shows
        // the message.
        pagecache.put(INFO, "check finish");
        pagecache.put(PROGRESS, "100");
        model.updateCache();
        model.getDataEntity(true);
    }

    /**
     * Called while the cash-flow bar runs. It reports the cached percent, or 5 while none is
     * cached, and finishes the bar at 100 or more.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        int percent = this.getPageCache().get(PROGRESS) == null ? 5
                : Integer.parseInt(this.getPageCache().get(PROGRESS));
        progressEvent.setProgress(percent);
        if (percent >= 100) {
            ProgressBar progressBar = this.getControl(PROGRESSBARAP);
            progressBar.setPercent(percent);
            progressBar.stop();
            // Exactly 100 means the check finished, so a success notice shows the cached message.
            // 101 marks an early stop and shows it as a tip. The message is then removed from the
            // cache.
            if (percent == 100) {
                getView().showSuccessNotification(this.getPageCache().get(INFO));
            } else {
                getView().showTipNotification(this.getPageCache().get(INFO));
            }
            this.getPageCache().remove(INFO);
            // 更新视图不然看不到
            this.getView().updateView(entryKey);
        }
    }
}
