/*
 * Form plugin for editing a general-ledger account book (gl_accountbook). registerListener
 * attaches F7 list filters; the create, copy and bind hooks set which fields are visible, enabled
 * and required; propertyChanged keeps dependent fields in step. Before save, beforeDoOperation
 * checks for duplicate org and book-type pairs, duplicate related books, duplicate numbers, and
 * edits to a book that is initialized or referenced. Excel import of the related-book entry runs
 * in two steps: beforeImportData parses rows into ThreadCache maps and afterImportData rebuilds
 * the entry from them. The page-cache keys "mainView", "accountingsys" and "CURRENT_APP" are
 * written by one handler and read by a later one, so the writers must run first.
 */
package kd.fi.gl.formplugin.accountbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.metadata.edit.AccountEdit;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.util.AccountBookUtil;
import kd.fi.bd.util.MultiLangPunc;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.util.AccountBookHelper;

/**
 * <p>账簿编辑插件</p>
 */
public class GLAccountBook extends AbstractFormPlugin {
    /**
     * Written to only when cloning the entity type fails in getEntityType.
     */
    private static Log logger = LogFactory.getLog(GLAccountBook.class);

    /** 多核算组织字段标识 */
    private static final String MULTIPLECHOICEORG = "multiplechoiceorg";

    // 核算体系字段标识
    public static final String ACCOUNTING_SYS = "accountingsys";
    // 核算体系元数据标识
    public static final String ACCOUNTINGSYS_FORMID = "bd_accountingsys";

    /** 凭证类型元数据标识 */
    private static final String GL_VOUCHER_TYPE = "gl_vouchertype";

    // 非业务单元时禁用的字段
    private static final String[] BIZSTR = {"startperiod", "cashinitperiod"};
    // 已结束初始化或已有期初时禁用的字段
    private static final String[] REFSTR = {"org", "multiplechoiceorg", "bookstype", "accounttable", "basecurrency",
        "exratetable", "periodtype", "startperiod", "curperiod", "accountingsys"};
    // 账簿ID标识
    private static final String ID = "id";
    // 基础资料ID字段标识
    private static final String FBASEDATAID_ID = "fbasedataid_id";

    /**
     * Suffix shared by both import cache keys. With the two prefixes below, genCacheKey turns book
     * id 123 into "book_import_123_OTHER_APP_BOOK" and "book_updateimport_123_OTHER_APP_BOOK", so
     * imports of different books on one thread do not collide.
     */
    private static final String OTHER_APP_BOOK = "OTHER_APP_BOOK";
    /**
     * Prefix for the map of new related-book rows (app number to comma-separated book numbers)
     * built in beforeImportData.
     */
    private static final String BOOK_IMPORT_KEY = "book_import";
    /**
     * Prefix for the map of updated related-book rows (entry id to a tuple of app number and book
     * numbers).
     */
    private static final String BOOK_UPDATEIMPORT_KEY = "book_updateimport";

    /**
     * Hands the form a cloned entity type whose b_relatebook field is retyped to the book entity
     * registered for the current b_entry row's app. The change is made on the clone and passed
     * back through setNewEntityType.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType originalEntityType = e.getOriginalEntityType();
        MainEntityType mainEntityType;
        try {
            mainEntityType = (MainEntityType)originalEntityType.clone();
        } catch (CloneNotSupportedException exp) {
            logger.error(exp.getMessage(), exp);
            // A clone failure is logged first, then rethrown as a system-error business exception,
            // so the form does not open with unmodified metadata.
            throw new KDBizException(exp, BosErrorCode.systemError, new Object[0]);
        }
        // If the current row has no app, or its app has no registered book entity,
        // modifyRelatedBookFieldProp returns early and the clone stays identical to the original.
        modifyRelatedBookFieldProp(getModel().getEntryCurrentRowIndex("b_entry"), mainEntityType);
        e.setNewEntityType(mainEntityType);
    }

    /**
     * Each lambda registered here reads model values when the F7 opens, not when it is registered.
     * Filters therefore follow whatever the user has entered by then.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IDataModel model = this.getModel();
        BasedataEdit multiSelect = getControl(MULTIPLECHOICEORG);
        // 多核算组织F7过滤条件
        multiSelect.addBeforeF7SelectListener(evt -> {
            // 按核算体系主视图下的组织过滤,有权限限制时只保留有权限的组织
            Set<Object> orgInfos = getOrgInfo((DynamicObject)model.getValue(ACCOUNTING_SYS));
            // Null means the user holds permission on every org, so the main-view org set is used
            // as is. Otherwise it is narrowed to the intersection. For example, main view {1,2,3}
            // and permitted {2,5} give {2}.
            Set<Long> permissionOrgs = this.getPermissionOrg();
            if (permissionOrgs != null) {
                orgInfos.retainAll(permissionOrgs);
            }
            ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("id", "in", orgInfos));
        });
        // 核算体系F7过滤条件,核算体系视图为主视图
        BasedataEdit sysBase = getControl(ACCOUNTING_SYS);
        // Limits the accounting-system F7 to systems that have a view flagged as main view
        // (ismainview = 1), as collected by getMainViewId.
        sysBase.addBeforeF7SelectListener(evt -> {
            // 主视图对应的核算体系
            Set<Long> sys = this.getMainViewId();
            ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("id", "in", sys));
        });
        // 期间设置根据期间类型添加过滤条件
        BasedataEdit startPerBase = getControl("startperiod");
        // 开始期间过滤期间类型;
        startPerBase.addBeforeF7SelectListener(
            evt -> ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("periodtype", "=", model.getValue("periodtype_id"))));
        // Same period-type restriction as the start period, so current and start period come from
        // the same period scheme.
        BasedataEdit currPerBase = getControl("curperiod");
        // 当前期间过滤期间类型
        currPerBase
            .addBeforeF7SelectListener(evt -> ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter()
                .getQFilters().add(new QFilter("periodtype", "=", model.getValue("periodtype_id"))));

        BasedataEdit cashflowInitPerBase = getControl("cashinitperiod");
        // 过滤当前期间之后的期间
        cashflowInitPerBase.addBeforeF7SelectListener(evt -> {
            // When curperiod is empty no period-id limit is added. Otherwise only periods with
            // id >= the current period are offered.
            Long curPeriod = (Long)model.getValue("curperiod_id");
            // Capacity two matches the most filters this handler can add: period type, plus the
            // optional id lower bound.
            List<QFilter> filters = new ArrayList<>(2);
            filters.add(new QFilter("periodtype", "=", model.getValue("periodtype_id")));
            if (curPeriod != null) {
                QFilter periodFilter = new QFilter("id", ">=", curPeriod);
                filters.add(periodFilter);
            }
            ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters().addAll(filters);
        });

        BasedataEdit accountTableEdit = getControl("accounttable");
        // 账表按所选组织及其上级组织过滤
        accountTableEdit.addBeforeF7SelectListener(evt -> {
            // Reads the multi-org collection straight from the data entity. Each element is a
            // multi-basedata row whose fbasedataid_id holds the org id.
            DynamicObjectCollection orgs = (DynamicObjectCollection)getControl(MULTIPLECHOICEORG).getModel()
                .getDataEntity().get(MULTIPLECHOICEORG);
            List<Long> orgIds = new ArrayList<>();
            for (DynamicObject org : orgs) {
                orgIds.add((Long)org.get(FBASEDATAID_ID));
            }
            // Returns account tables owned by the selected orgs or by their ancestors. An empty
            // list adds no id restriction, so the F7 shows what its own default filters allow.
            List<Long> ids = getAccountTableF7Filter(orgIds);
            if (!ids.isEmpty()) {
                ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", ids));
            }
        });
        // 损益科目: 按账表和组织过滤, 科目类型为损益, 排除币种兑换损益科目
        AccountEdit profitAccount = getControl("yearprofitacct");
        // Builds the year-profit account F7 from up to four filters. The account-table filter
        // applies only when a table is chosen, and the org filter only when getOrgFilter finds a
        // positive parent org.
        profitAccount.addBeforeF7SelectListener(evt -> {
            List<QFilter> qFilters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter()
                .getQFilters();
            // 获取账表字段信息
            DynamicObject accountTable = (DynamicObject)this.getModel().getValue("accounttable");
            if (accountTable != null) {
                qFilters.add(new QFilter("accounttable", "=", accountTable.getPkValue()));
            }
            // 核算主体
            QFilter filter = getOrgFilter("bd_accountview");
            // getOrgFilter returns null when no common parent org can be determined. The F7 then
            // has no org restriction.
            if (filter != null) {
                qFilters.add(filter);
            }
            // 损益科目
            qFilters.add(new QFilter("accounttype.accounttype", "=", "2"));
            qFilters.add(new QFilter("ischangecurrency", "=", "0"));
        });
        // 默认凭证类型按组织过滤
        BasedataEdit defaultVoucherType = getControl("defaultvouchertype");
        // Restricts default voucher types to those assignable to the book's orgs, using the same
        // parent-org lookup as the profit account.
        defaultVoucherType.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            QFilter filter = getOrgFilter(GL_VOUCHER_TYPE);
            if (filter != null) {
                qFilters.add(filter);
            }
        });
        // 按当前行的关联应用修改关联业务账簿字段的基础资料
        this.modifyRelatedBookFieldProp(getModel().getEntryCurrentRowIndex("b_entry"),
            this.getModel().getDataEntityType());
        // 分录-关联应用账簿字段添加F7过滤
        MulBasedataEdit relateBizReal = getControl("b_relatebook");
        // b_relatebook goes through validateRelateBookRealF7: it is blocked until the row has an
        // app, and otherwise filtered by that app's registered book entity.
        relateBizReal.addBeforeF7SelectListener(evt -> this.validateRelateBookRealF7(evt));
        // 单据体 业务核算组织字段添加F7过滤
        MulBasedataEdit relateOrg = getControl("o_relateorg");
        // o_relateorg is blocked until the row has an app. Once allowed, only a custom
        // org-function parameter is passed to the list.
        relateOrg.addBeforeF7SelectListener(evt -> this.validateRelateOrgF7(evt));
        // bapp过滤
        BasedataEdit bapp = getControl("b_app");
        // Both app fields share setBappF7Filter. The entry key decides whether org-based or
        // book-based registered apps are offered.
        bapp.addBeforeF7SelectListener(evt -> setBappF7Filter(evt, "b_entry", "b_app"));
        BasedataEdit oapp = getControl("o_app");
        oapp.addBeforeF7SelectListener(evt -> setBappF7Filter(evt, "o_entry", "o_app"));
    }

    /**
     * Collects the ancestors of the selected orgs (the selected orgs included) and returns the ids
     * of all bd_accounttable rows owned by any of them. No selected org gives an empty list.
     */
    private List<Long> getAccountTableF7Filter(List<Long> orgIds) {
        List<Long> ids = new ArrayList<>(32);
        // 获取上级组织,包括本级
        List<Long> orgs = this.getAllSuperiorOrgIds(orgIds, true);
        // Skipping the query on an empty selection means the caller adds no id filter at all,
        // rather than an "in" filter over an empty org list.
        if (!orgIds.isEmpty()) {
            try (DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bd_accounttable", "id", new QFilter("org", "in", orgs).toArray(), null)) {
                for (Row row : dSet) {
                    ids.add(row.getLong("id"));
                }
            }
        }
        return ids;
    }

    /**
     * On a new book, the multi-org field stands in for the single org. Fields that depend on the
     * accounting system stay disabled until propertyChanged re-enables them.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(true, new String[] {MULTIPLECHOICEORG});
        // 新建时先禁用,选择核算体系后再启用
        getView().setEnable(false, new String[] {"accountbookinfo", "relevancebusiness", "org", "bookstype",
            "textfield3", MULTIPLECHOICEORG});
        // The single org field is hidden for new books. It becomes visible in afterBindData only
        // in EDIT status.
        getView().setVisible(false, new String[] {"org"});
    }

    /**
     * A copy starts as an uninitialized book: orgs, initialization flags, cash-flow start period,
     * local-currency settings and multi-currency fields are all reset. The user must pick orgs and
     * a book type again.
     */
    public void afterCopyData(EventObject e) {
        IDataModel model = getModel();
        BasedataEdit multiplechoiceorg = getControl(MULTIPLECHOICEORG);
        getView().setVisible(Boolean.TRUE, new String[] {MULTIPLECHOICEORG});
        getView().setVisible(Boolean.FALSE, new String[] {"org"});
        // 多核算组织必录
        multiplechoiceorg.setMustInput(Boolean.TRUE);
        // The copied org is cleared because a copy gets its orgs through multiplechoiceorg, which
        // is marked required above.
        model.setValue("org", null);

        // 复制单据时,清空初始化相关数据.
        model.setValue("isendinit", false);
        model.setValue("isendinitcashflow", false);
        model.setValue("cashinitperiod", null);
        // 复制时重置本位币设置
        model.setValue("localset", false);
        model.setValue("localsetdate", null);
        BasedataEdit bookstype = getControl("bookstype");
        bookstype.setMustInput(true);

        // 复制时，需要设置账簿启用多币种为false;并清空启用多币种关联的字段值
        model.setValue("enablemullocalcur", false);
        // The multi-currency flag is turned off first, then the currency and rate fields it
        // governs are emptied, so no values stay behind the hidden fields.
        cleanMulLocalCurrencyFieldsValue();
    }

    /**
     * Field locking here applies only in EDIT status. setRelateBookEntry, setEnableMulCurrency and
     * the multi-currency display run in every status.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())) {
            // 编辑时显示核算组织,隐藏多核算组织
            getView().setVisible(false, new String[] {MULTIPLECHOICEORG});
            getView().setVisible(true, new String[] {"org"});

            TextEdit edit = (TextEdit)getView().getControl("number");
            // 编码设为必录
            edit.setMustInput(true);
            // 判断账簿为新增，不设置多核算组织
            Object bookId = getModel().getValue(ID);
            // An id of 0 means the book has never been saved. Only saved books get their single
            // org mirrored into the multi-org field, and only they have the initialization-based
            // locks applied below.
            if (!Objects.equals(bookId, 0L)) {
                DynamicObjectCollection orgs = new DynamicObjectCollection();
                orgs.add((DynamicObject)model.getValue("org"));
                // The assignment sits inside beginInit/endInit so the model treats it as loading
                // data rather than a user edit.
                model.beginInit();
                model.setValue(MULTIPLECHOICEORG, orgs);
                model.endInit();
                // 根据核算体系查找,核算体系中对应的主视图的id字段
                QFilter[] qf = {new QFilter(ACCOUNTING_SYS, "=", model.getValue("accountingsys_id")),
                    new QFilter("ismainview", "=", "1")};
                // Looks up the main view of the book's accounting system, as getOrgInfo does. The
                // cached id is read later by judgeIsLeaf and by the multi-org start-period rule.
                DynamicObject mainSys = QueryServiceHelper.queryOne("bd_accountingsysviewsch", "id", qf);
                if (mainSys != null) {
                    getPageCache().put("mainView", mainSys.getString("id"));
                    // Status is EDIT here, so judgeIsLeaf keeps the periods when the org is a leaf
                    // in the main view, and clears startperiod and curperiod when it is not.
                    judgeIsLeaf(model, model.getValue("org_id"));
                }
                // isBiz is true when isbizunit is false. In that case the start period and
                // cash-flow start period are disabled.
                boolean isBiz = !(Boolean)model.getValue("isbizunit");
                if (isBiz) {
                    this.getView().setEnable(false, BIZSTR);
                }
                // 判断期初是否生成
                boolean isInitBalances = this.checkInitBalances(model);
                // For a saved book the current period can never be edited directly. It follows the
                // start period or later processing.
                getView().setEnable(false, new String[] {"curperiod"});
                if ((Boolean)model.getValue("isendinit") || isInitBalances) {
                    // Once initialization has ended, or opening balances or ended reciprocal
                    // initializations exist, every field in REFSTR is locked, including org,
                    // currency, periods and the accounting system.
                    getView().setEnable(false, REFSTR);
                }
                // 判断期初、账簿版本、凭证数据是否生成
                QFilter typeQF = new QFilter("booktype", "=", model.getValue("bookstype_id"));
                // Book versions and vouchers are looked up by book type and org together, the same
                // pair that identifies the book.
                QFilter orgQF = new QFilter("org", "=", model.getValue("org_id"));
                // The account table is locked if opening balances, a book version or any voucher
                // exists for this book type and org.
                boolean isBookVersioned = QueryServiceHelper.exists("gl_book_version", new QFilter[] {typeQF, orgQF});
                if (isInitBalances || isBookVersioned
                    || QueryServiceHelper.exists("gl_voucher", new QFilter[] {typeQF, orgQF})) {
                    getView().setEnable(false, new String[] {"accounttable"});
                }

                model.getValue("enable");
                // enable is compared with the string "1". Any other value, including null,
                // disables the content panel.
                if (!"1".equals(model.getValue("enable"))) {
                    // 未启用时禁用内容面板
                    getView().setEnable(false, new String[] {"conentpanel"});
                }
                // Book type, org, multi-org and accounting system identify the book, so they are
                // locked for every saved book whatever its data.
                getView().setEnable(false,
                    new String[] {"bookstype", "org", MULTIPLECHOICEORG, ACCOUNTING_SYS});
            }
            // The setValue calls above would otherwise mark the form dirty, and closing an
            // unchanged book would prompt for unsaved changes.
            model.setDataChanged(false);

            // 修改时，如果有业务数据了，启用多币种不允许修改;
            if (AccountBookUtil.isHaveBiz(Collections.singletonList((Long)model.getValue(ID)))) {
                // Once any business data exists for this book id, the multi-currency switch and
                // its currency and rate fields are locked.
                this.lockMulLocalCurrencyFields();
            }
        }

        // Retypes and reassigns the b_relatebook values of each row so they display against the
        // book entity registered for that row's app.
        setRelateBookEntry();
        setEnableMulCurrency();// 初始值，如果有币别，设置启用多币种的值
        // Runs after setEnableMulCurrency, so the currency and rate fields are shown whenever any
        // currency field already holds a value.
        showMulLocalCurrencyFields((Boolean)model.getValue("enablemullocalcur"));

    }

    private long getOrgId() {
        return (Long)getModel().getValue("org_id");
    }

    private long getBookTypeId() {
        return (Long)getModel().getValue("bookstype_id");
    }

    /**
     * True when a non-deleted opening balance exists for this book type and org, or when a
     * reciprocal initialization for the same org, book type and account table has an end-init mark
     * and matches this book type.
     */
    private boolean checkInitBalances(IDataModel model) {
        // 判断期初是否生成
        QFilter typeQF = new QFilter("booktype", "=", model.getValue("bookstype_id"));
        QFilter orgQF = new QFilter("org", "=", model.getValue("org_id"));
        QFilter delQF = new QFilter("isdeleted", "=", Boolean.FALSE);
        boolean isInit = QueryServiceHelper.exists("gl_initbalance", new QFilter[] {typeQF, orgQF, delQF});
        // 判断是否已结束往来期初
        AccountBookInfo bookInfo = new AccountBookInfo(Long.parseLong((model.getValue(ID) + "")));
        // AccountBookInfo is built from the book id; the model's id value is turned into a string
        // and parsed as a long. The org, book type and account table it returns feed the
        // reciprocal-init query.
        DataSet ds = ReciprocalInitUtils.queryAllEndInitReciprocalInit(bookInfo.getOrgId(), bookInfo.getBookTypeId(),
            bookInfo.getAccountTableId());
        Map<String, Object> booktypeIdMap = new HashMap<>(1);
        // 只取当前账簿类型
        booktypeIdMap.put("var", bookInfo.getBookTypeId());
        // Keeps only rows whose isendinit is set and whose booktype equals the parameter "var".
        // Any row left makes the method return true.
        ds = ds.filter("isendinit != null and booktype = var", booktypeIdMap);
        // The opening-balance check runs first, but the dataset is still built and filtered even
        // when that check already found data.
        return isInit || ds.hasNext();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // 操作失败后,不执行
        if (operationResult == null || !operationResult.isSuccess()) {
            // The form stays open with its data when the operation failed or returned no result.
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A successful save shows its notification on the parent view, because this form closes
        // right afterwards.
        if ("save".equals(operateKey)) {
            this.getView().getParentView()
                .showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "GLAccountBook_10", "fi-gl-formplugin", new Object[0]));
            this.getView().close();
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        // 切换核算体系时,需要弹框提示
        if ("accountingsys".equals(propertyName) && changeData[0].getOldValue() != null
            && changeData[0].getNewValue() != null) {
            // 记下原核算体系,取消时恢复
            getPageCache().put(ACCOUNTING_SYS,
                String.valueOf(((DynamicObject)changeData[0].getOldValue()).getPkValue()));
            // Asks for confirmation only when an existing accounting system is replaced by
            // another. A first choice (old value null) or a clearing (new value null) is not
            // prompted. The answer arrives in confirmCallBack under callback id "accountingsys".
            getView().showConfirm(
                ResManager.loadKDString("切换核算体系会清空数据。", "GLAccountBook_1", "fi-gl-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("accountingsys", this));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        // 核算体系字段变化
        if ("accountingsys".equals(propertyName)) {
            // Clearing the accounting system leaves the enabled state and the org value as they
            // are.
            Object value = changeData[0].getNewValue();
            if (value != null) {
                this.getView()
                    .setEnable(true,
                        new String[] {"accountbookinfo", "relevancebusiness", "number", "org", "bookstype",
                            MULTIPLECHOICEORG});
                // 多核算组织必录
                BasedataEdit multiplechoiceorg = getControl(MULTIPLECHOICEORG);
                multiplechoiceorg.setMustInput(Boolean.TRUE);
                BasedataEdit bookstype = getControl("bookstype");
                bookstype.setMustInput(true);
                // 重新选择核算体系时,重新获取可选的核算组织
                Set<Object> orgInfo = getOrgInfo((DynamicObject)getModel().getValue("accountingsys"));
                Set<Long> permissionOrg = getPermissionOrg();
                if (permissionOrg != null) {
                    orgInfo.retainAll(permissionOrg);
                }
                // 核算体系改变时,判断过滤后的核算组织数目,若只有一个直接选用,给予其值
                if (orgInfo.size() == 1) {
                    // Runs only when exactly one candidate remains. For example, main-view orgs
                    // {101,102} with permitted orgs {102} set org to 102. The loop just takes the
                    // single element.
                    long orgId = 0;
                    for (Object org : orgInfo) {
                        orgId = Long.parseLong(String.valueOf(org));
                    }

                    // Only the single org field is filled here. The multi-org field is left for
                    // the user.
                    getModel().setValue("org", orgId);

                }
            }
        }
        // 多核算组织字段变化
        if (MULTIPLECHOICEORG.equals(propertyName)) {
            // The new value is the whole multi-org collection after the change, not just the row
            // that was added.
            DynamicObjectCollection orgs = (DynamicObjectCollection)changeData[0].getNewValue();
            IDataModel model = getModel();
            // An empty selection changes nothing, so currency, rate table and number keep their
            // previous values.
            if (!orgs.isEmpty()) {
                if (orgs.size() == 1) {
                    // With one org, orgChange may fill currency defaults from the
                    // accounting-system base data and runs judgeIsLeaf to set period enablement
                    // and clearing.
                    orgChange(orgs.get(0).getDynamicObject("fbasedataid"));
                    getView().setEnable(Boolean.TRUE, new String[] {"number"});
                    // 根据所选组织带出本位币和汇率表
                    long selectOrgId =
                        orgs.get(0).getDynamicObject("fbasedataid").getLong("id");
                    // Runs after orgChange, so the org's own base accounting currency and rate
                    // table overwrite any defaults orgChange wrote.
                    this.setCurrencyANdExtrate(selectOrgId);
                } else {
                    // With several orgs one book record is built per org, so shared currency, rate
                    // table and number are cleared.
                    model.setValue("basecurrency", null);
                    model.setValue("exratetable", null);
                    // A single space is stored and the field disabled, so the number must be
                    // assigned per org rather than typed once.
                    model.setValue("number", " ");
                    // Period and related-business fields are enabled without a leaf check. The
                    // start period becomes required only when the main view is cached and at least
                    // one selected org is a leaf in it. For example, a non-leaf org plus a leaf
                    // org makes it required; no cached view makes it optional.
                    getView().setEnable(Boolean.TRUE, new String[] {"startperiod", "curperiod", "relevancebusiness"});
                    getView().setEnable(Boolean.FALSE, new String[] {"number"});
                    ((BasedataEdit)getControl("startperiod")).setMustInput(Optional
                        .ofNullable(this.getPageCache().get("mainView")).map(viewIdStr -> orgs.stream()
                            .anyMatch(org1 -> OrgServiceHelper.isLeaf((Long)org1.getDynamicObject(1).getPkValue(),
                                Long.parseLong(viewIdStr))))
                        .orElseGet(() -> Boolean.FALSE));
                }
            }
        }
        // 期间类型变化,开始期间和当前期间清空
        if ("periodtype".equals(propertyName)) {
            // 清空开始期间和当前期间
            getModel().setValue("startperiod", null);
            // Periods belong to one period type, so changing the type clears the start, current
            // and cash-flow start periods.
            getModel().setValue("curperiod", null);
            getModel().setValue("cashinitperiod", null);
        }
        // 开始期间变化
        if ("startperiod".equals(propertyName)) {
            // 重新加载开始期间时,当前期间一致
            Object value = changeData[0].getNewValue();
            // Choosing a start period copies it into the current period. Clearing the start period
            // leaves the current period as it was.
            if (value != null) {
                DynamicObject period = (DynamicObject)value;
                getModel().setValue("curperiod", period.getPkValue());
            }
        }
        // 核算主体字段变化,损益科目清空
        String viewStatus = this.getView().getFormShowParameter().getStatus().name();
        if ("org".equals(propertyName) && "EDIT".equalsIgnoreCase(viewStatus)) {
            getModel().setValue("yearprofitacct", null);
        }
        // 多核算组织字段变化,損益科目清空
        if (MULTIPLECHOICEORG.equals(propertyName) && "ADDNEW".equalsIgnoreCase(viewStatus)) {
            getModel().setValue("yearprofitacct", null);
        }
        // 账表字段变化,損益科目清空
        if ("accounttable".equals(propertyName)) {
            // The profit account F7 is filtered by account table, so any table change clears the
            // chosen account.
            getModel().setValue("yearprofitacct", null);
        }

        // 选中不同的关联应用,关联业务账簿清空
        if ("b_app".equals(propertyName)) {
            // Clears only the same row's related books, because they belong to the previously
            // chosen app's book entity.
            getModel().setValue("b_relatebook", null, changeData[0].getRowIndex());
        }
        if ("o_app".equals(propertyName)) {
            // Same reset for the org entry: the related orgs were chosen under the previous app.
            getModel().setValue("o_relateorg", null, changeData[0].getRowIndex());
        }

        if ("b_relatebook".equals(propertyName)) {}

        // 启用多币种关联的字段显示
        if ("enablemullocalcur".equals(propertyName)) {
            // The new value is cast to Boolean and unboxed, so the change value is expected to be
            // non-null.
            boolean enableMulLocalCurrency = (Boolean)changeData[0].getNewValue();
            if (!enableMulLocalCurrency) {
                this.cleanMulLocalCurrencyFieldsValue();
            }
            // Shows or hides the fields listed by AccountBookUtil.getCurAndExRateTableFields,
            // following the flag.
            this.showMulLocalCurrencyFields(enableMulLocalCurrency);

            // 若没启用多币种，清空启用多币种的字段值
            if (!enableMulLocalCurrency) {
                this.cleanMulLocalCurrencyFieldsValue();
            }
        }

    }

    /**
     * Caches the row's app number as CURRENT_APP, which addF7Filter reads. It then retypes
     * b_relatebook and its inner fbasedataid property to the book entity registered for that app.
     * CURRENT_APP is written even when the app has no registration, and in that case the
     * properties are not changed.
     */
    private void modifyRelatedBookFieldProp(int row, MainEntityType newMainType) {
        // A null app, such as an empty row, returns before anything is cached.
        DynamicObject bizApp = (DynamicObject)getModel().getValue("b_app", row);
        if (null == bizApp) {
            return;
        }
        this.getPageCache().put("CURRENT_APP", bizApp.getString("number"));
        // 根据关联业务单条分录 关联的关联应用去注册中心匹配
        BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(bizApp.getString("number"));
        // Apps without a registered book entity leave the field on its current base entity.
        if (null == bookRegisterInfo) {
            return;
        }
        String bookEntityId = bookRegisterInfo.getBookEntityId();
        EntryProp entry = (EntryProp)newMainType.getProperty("b_entry");
        // b_relatebook is a multi-basedata field inside the b_entry collection. Both the outer
        // property and the basedata property of its item rows must point to the same entity.
        MulBasedataProp prop = (MulBasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty("b_relatebook");
        // 将关联业务账簿字段的基础资料改为注册的账簿实体
        prop.setBaseEntityId(bookEntityId);
        // The item type's fbasedataid property is what resolves each selected book.
        BasedataProp baseProp = (BasedataProp)prop.getItemType().getProperties().get("fbasedataid");
        baseProp.setBaseEntityId(bookEntityId);
        // Setting the complex type lets the nested property read fields of the registered book
        // entity, not only its id.
        baseProp.setComplexType(EntityMetadataCache.getDataEntityType(bookEntityId));
    }

    /**
     * <p>设置本位币和汇率表</p>
     *
     * @param selectOrgId
     */
    private void setCurrencyANdExtrate(long selectOrgId) {
        // Sets base currency and exchange-rate table from the org's base accounting info.
        Object accountintSys = getModel().getValue(ACCOUNTING_SYS);
        // Nothing is set until an accounting system is chosen and the org id is non-zero.
        if (null != accountintSys && 0 != selectOrgId) {
            // 组织改变，默认的币种改变
            Map<String, Long> baseMap = BaseDataServiceHelper.getBaseAccountingInfo(selectOrgId);
            // A missing map key yields null, which clears the field.
            getModel().setValue("basecurrency", baseMap.get("baseCurrencyID"));
            getModel().setValue("exratetable", baseMap.get("exchangeRateTableID"));
        }
    }

    /**
     * <p>字段多核算组织字段F7过滤权限的组织ID</p>
     * 
     * @return the permitted org ids; null when every org is permitted
     */
    private Set<Long> getPermissionOrg() {
        // The user id string from the request context is parsed to a long for the permission
        // query.
        String userId = RequestContext.get().getUserId();
        // Permissions are checked against the "fibd" app and the gl_accountbook entity, using the
        // permission item id passed below.
        String appId = AppMetadataCache.getAppInfo("fibd").getId();
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(Long.parseLong(userId)), appId,
            "gl_accountbook", "47156aff000000ac");
        // Null is the signal callers use to skip narrowing; it is not an empty permission set.
        if (rs.hasAllOrgPerm()) {
            return null;
        }
        // Returned as a HashSet so callers can use it with retainAll.
        return new HashSet<>(rs.getHasPermOrgs());
    }

    /**
     * <p>切换核算组织时,设置本位币和汇率表</p>
     *
     * @param value: 核算组织
     */
    private void orgChange(Object value) {
        // Looks up default base currency and exchange-rate table for the org in
        // bd_accountingsys_base (baseacctorg match), then runs judgeIsLeaf. A null org does
        // nothing.
        if (value != null) {
            // 查询组织在核算体系中对应的默认值
            String select = "basecurrrency,exratetable";
            // The org's primary key is used both for the base-data lookup and for the leaf check.
            Object org = ((DynamicObject)value).getPkValue();
            // Selects "basecurrrency" exactly as spelled in the query, and the value is read back
            // with the same key below.
            DynamicObject base = QueryServiceHelper.queryOne("bd_accountingsys_base", select,
                new QFilter("baseacctorg", "=", org).toArray());
            // The model is needed in both branches, because judgeIsLeaf runs whether or not base
            // data was found.
            IDataModel model = getModel();
            // 查不到默认值时不设置
            if (base != null) {
                // 复制单据或未传复制参数时不设置
                if (Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("iscopy"))
                    || null == getView().getFormShowParameter().getCustomParam("iscopy")) {} else {
                    // Reached only when the iscopy parameter is present and not TRUE; with the
                    // parameter missing or TRUE, neither field is written here.
                    model.setValue("basecurrency", base.get("basecurrrency"));
                    model.setValue("exratetable", base.get("exratetable"));
                }
            }
            // Runs even when no base data row exists, so leaf-based enablement always follows an
            // org selection.
            judgeIsLeaf(model, org);
        }
    }

    /**
     * <p>当核算组织非末级组织，清空开始期间、当前期间</p>
     *
     * @param model
     */
    private void clearAtt(IDataModel model) {
        // Only start and current periods are cleared. The cash-flow start period is left alone.
        model.setValue("startperiod", null);
        model.setValue("curperiod", null);
    }

    /**
     * <p>判断核算组织是不是末级</p>
     *
     * @param model
     * @param org
     */
    private void judgeIsLeaf(IDataModel model, Object org) {
        // 找到缓存中的主视图id
        String viewId = this.getPageCache().get("mainView");
        // 默认为末级,有主视图时根据核算组织查询结果设置对应的值
        boolean isLeaf = true;
        // With no cached main view the org counts as a leaf, and with a view but no structure row
        // it also counts as a leaf. Only an explicit isleaf false makes it non-leaf.
        if (!StringUtils.isEmpty(viewId)) {
            QFilter[] qf = {new QFilter("view", "=", Long.parseLong(viewId)), new QFilter("org", "=", org)};
            DynamicObject leaf = QueryServiceHelper.queryOne("bos_org_structure", "isleaf", qf);
            isLeaf = leaf == null ? Boolean.TRUE : leaf.getBoolean("isleaf");
        }
        // isbizunit mirrors the leaf flag. afterBindData uses it to disable start and cash-flow
        // start periods.
        model.setValue("isbizunit", isLeaf);
        // Non-leaf orgs get period, related-business, voucher-type and profit-account fields
        // disabled, because these are set only on leaf books.
        this.getView().setEnable(isLeaf, new String[] {"startperiod", "curperiod", "relevancebusiness",
            "cashinitperiod", "advconap", "advconap1", "defaultvouchertype", "yearprofitacct"});
        BasedataEdit startperiod = getControl("startperiod");
        // Start period is required exactly when the org is a leaf.
        startperiod.setMustInput(isLeaf);
        // 根据状态判断是否需要清空
        FormShowParameter params = this.getView().getFormShowParameter();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object isCopy = customParams.get("iscopy");
        // Periods are kept only for a leaf org on a copy or in EDIT status. Every other case
        // clears them, for example a leaf org on a plain new book or any non-leaf org.
        if (isLeaf && (isCopy != null && (Boolean)isCopy || OperationStatus.EDIT.equals(params.getStatus()))) {
            // 复制情况，清除默认凭证类型；编辑情况,两者都不删除
            if (isCopy != null && (Boolean)isCopy) {
                // On a copy the default voucher type is dropped, since it was chosen for the
                // source book's org.
                model.setValue("defaultvouchertype", null);
            }
            // Returning here skips clearAtt, so the existing start and current periods survive.
            return;
        }
        // Reached for non-leaf orgs, and for leaf orgs outside copy and edit.
        this.clearAtt(model);
    }

    /**
     * <p>根据核算体系查询组织信息</p>
     *
     * @param accountingsys
     * @return
     */
    private Set<Object> getOrgInfo(DynamicObject accountingsys) {
        // Returns the org ids under the main view of the given accounting system and caches that
        // view's id as "mainView". The set is empty when no system is given or no main view
        // exists. Callers may narrow the returned set in place.
        Set<Object> org = new HashSet<>();
        // 未匹配核算体系信息时,返回一个空的set
        if (null == accountingsys) {
            // An empty set also means no org passes the multi-org F7's "id in" filter.
            return org;
        }
        // 根据核算体系查找,核算体系中对应的主视图的id字段
        QFilter[] qf = {new QFilter(ACCOUNTING_SYS, "=", accountingsys.getPkValue()),
            new QFilter("ismainview", "=", "1")};
        // At most one main-view row is read per accounting system.
        DynamicObject mainSys = QueryServiceHelper.queryOne("bd_accountingsysviewsch", "id", qf);
        if (mainSys != null) {
            // 缓存主视图id
            this.getPageCache().put("mainView", mainSys.getString("id"));
            // 找到主视图下,核算组织信息
            DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter("view", "=", mainSys.getLong("id")).toArray());
            // Collects every org of the view's structure, leaf or not. Leaf checks happen later in
            // judgeIsLeaf.
            for (DynamicObject dyo : orgs) {
                org.add(dyo.get("org"));
            }
        }
        return org;
    }

    /**
     * <p>查询主核算体系</p>
     *
     * @return
     */
    private Set<Long> getMainViewId() {
        // 取得所有主视图
        DynamicObjectCollection mainSys = QueryServiceHelper.query("bd_accountingsysviewsch", "id,accountingsys",
            new QFilter("ismainview", "=", "1").toArray());
        // A set, so a system with several main-view rows is listed once.
        Set<Long> sys = new HashSet<>();
        // 收集主视图对应的核算体系id
        for (DynamicObject main : mainSys) {
            // Collects the owning accounting-system id, not the view id, because the F7 filters
            // accounting systems.
            sys.add(main.getLong("accountingsys"));
        }
        // The set holds only systems that have at least one main view.
        return sys;
    }

    /**
     * Delegates to the base plugin with no book-specific handling.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * 保存前校验
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Checks run only for Save. Any failing check cancels the save, and later checks still run
        // unless an earlier one returned.
        super.beforeDoOperation(args);
        // Other operations on this form skip every check in this method.
        if (args.getSource() instanceof Save) {
            // 当前操作的账簿信息
            IDataModel model = getModel();
            // An id of 0 marks a book not yet saved. It also excludes nothing in the "id !="
            // filter below.
            Object id = model.getValue("id");
            // Book type is compared per org, because a book is identified by its org and book
            // type.
            Object bookstype = model.getValue("bookstype_id");
            // 查询多核算组织，并校验本账簿是否存在
            DynamicObjectCollection orgs = (DynamicObjectCollection)model.getValue(MULTIPLECHOICEORG);
            // 以顿号分隔，拼接出已添加本账簿的组织
            StringBuilder sb = new StringBuilder();
            // For each selected org, checks whether another book with the same org and book type
            // exists.
            for (DynamicObject org : orgs) {
                // Excluding the current id keeps an edited book from matching itself.
                QFilter[] qf = {new QFilter("id", "!=", id),
                    new QFilter("org", "=", ((DynamicObject)org.get("fbasedataid")).getPkValue()),
                    new QFilter("bookstype", "=", bookstype)};
                // One query per selected org, so the number of queries grows with the selection.
                if (QueryServiceHelper.exists("gl_accountbook", qf)) {
                    // The org name is read from its zh_CN value for the message.
                    String orgName = ((DynamicObject)org.get("fbasedataid")).get("name.zh_CN").toString();
                    sb.append(orgName);
                    // Names are separated by the Chinese enumeration comma; the trailing one is
                    // removed before display.
                    sb.append("、");
                }
            }
            // Duplicates stop the save only for a new book. For an existing book the names are
            // collected but no message or cancel follows.
            if (null != sb && sb.length() > 0) {
                // 新增账簿时提示并中止保存
                if ("0".equals(model.getValue("id").toString())) {
                    // Removes the trailing separator, so orgs X and Y give "X、Y", which is then
                    // wrapped with the prefix and suffix texts.
                    sb.deleteCharAt(sb.length() - 1);
                    // The prefix text is inserted at position 0, ahead of the names.
                    sb.insert(0, ResManager.loadKDString("核算组织 ：", "GLAccountBook_2", "fi-gl-formplugin", new Object[0]));
                    // The suffix text goes after the names, completing the message.
                    sb.append(ResManager.loadKDString(" 已创建过相同账簿类型的账簿，请重新选择。", "GLAccountBook_3", "fi-gl-formplugin",
                        new Object[0]));
                    // Shown as an OK-only confirm with callback id "gl_accountbook", which
                    // confirmCallBack does not handle, so closing it has no side effect.
                    getView()
                        .showConfirm(
                            ResManager.loadKDString(sb.toString(), "GLAccountBook_2", "GLAccountBook_4", new Object[0]),
                            MessageBoxOptions.OK, ConfirmTypes.Default,
                            new ConfirmCallBackListener("gl_accountbook", this));
                    // The duplicate-org check cancels here, but the related-book validation below
                    // still runs.
                    args.setCancel(true);
                }
            }
            // validate returns the concatenated messages for every app group that found
            // duplicates. An empty string means the entry passed.
            String validateMsg = this.validate();
            // A blank result lets the save go on to the number check.
            if (StringUtils.isNotBlank(validateMsg)) {
                // Related-book duplicates block the save whether the book is new or existing.
                args.setCancel(true);
                // The message is passed both as the resource text and as the format argument.
                this.getView().showTipNotification(
                    String.format(ResManager.loadKDString(validateMsg, "GLAccountBook_5", "fi-gl-formplugin", new Object[0]),
                        validateMsg));
            }
            // The number uniqueness and initialization checks run only if nothing above cancelled
            // the save. Existing books (id other than 0) then go through initBalanceHasData.
            if (!args.cancel) {
                // 编码校验
                QFilter[] idFilter = new QFilter[] {new QFilter("id", "=", id)};
                // A blank number skips the uniqueness check entirely.
                String number = (String)model.getValue("number");
                // The stored record is queried only when a number is present.
                if (StringUtils.isNotBlank(number)) {
                    // For a new book no record is found, so the uniqueness check always runs. For
                    // an unchanged number on an existing book it is skipped.
                    DynamicObject record = QueryServiceHelper.queryOne("gl_accountbook", "number", idFilter);
                    // 判断编码是否发生变化
                    if (record == null || !number.equals(record.getString("number"))) {
                        // 判断新编码是否已存在
                        QFilter[] numberFilter = {new QFilter("number", "=", number)};
                        // Any book with the new number, including one in another org, blocks the
                        // save.
                        DynamicObject accountBookRow =
                            QueryServiceHelper.queryOne("gl_accountbook", "id", numberFilter);
                        // A match means another book already uses this number.
                        if (accountBookRow != null) {
                            args.setCancel(true);
                            this.getView().showErrorNotification(ResManager.loadKDString("“编码”已存在。", "GLAccountBook_6",
                                "fi-gl-formplugin", new Object[0]));
                            // Returning here skips initBalanceHasData, since the save is already
                            // cancelled.
                            return;
                        }
                    }
                }

                // 新增账簿，不校验账簿编辑数据
                if (!id.equals(0L)) {
                    // update book
                    initBalanceHasData(idFilter, model, args);
                }

            }
        }
    }

    /**
     * <p>初始化余额数据更新限制</p>
     *
     * @param idFilter
     * @param model
     * @param args
     */
    private void initBalanceHasData(QFilter[] idFilter, IDataModel model, BeforeDoOperationEventArgs args) {
        // Loads the stored values of the book's key fields and compares them with the form. Two
        // groups of changes are blocked depending on the book's state.
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook",
            "isendinit, number, accountingsys, org, bookstype, accounttable, basecurrency, exratetable, "
                + "periodtype, startperiod, curperiod",
            idFilter);
        // The number is compared through the data entity; the other fields through their id
        // properties.
        DynamicObject obj = model.getDataEntity();
        // Compares the form's number with the stored number.
        boolean numberFlag = obj.get("number").equals(book.getString("number"));
        // Each flag compares a model id (a Long) with the stored long autoboxed; equal ids give
        // true.
        boolean accountingSysFlag = model.getValue("accountingsys_id").equals(book.getLong("accountingsys"));
        boolean orgFlag = model.getValue("org_id").equals(book.getLong("org"));
        boolean booksTypeFlag = model.getValue("bookstype_id").equals(book.getLong("bookstype"));
        // The account table is part of both change groups below.
        boolean accountTableFlag = model.getValue("accounttable_id").equals(book.getLong("accounttable"));

        // 本位币、汇率表
        boolean baseCurrencyFlag = model.getValue("basecurrency_id").equals(book.getLong("basecurrency"));
        boolean exrateTableFlag = model.getValue("exratetable_id").equals(book.getLong("exratetable"));

        // 期间类型、开始期间、当前期间
        boolean periodTypeFlag = model.getValue("periodtype_id").equals(book.getLong("periodtype"));
        boolean startPeriodFlag = model.getValue("startperiod_id").equals(book.getLong("startperiod"));
        // Compares the current period id with the stored one.
        boolean curPeriodFlag = model.getValue("curperiod_id").equals(book.getLong("curperiod"));
        // 任一业务属性与数据库中不一致，则视为业务属性更新
        // 已结束初始化、存在期初或凭证数据时，业务属性不可修改
        boolean businessIsUpdate =
            !(numberFlag && accountingSysFlag && orgFlag && booksTypeFlag && accountTableFlag && baseCurrencyFlag
                && exrateTableFlag && periodTypeFlag && startPeriodFlag && curPeriodFlag);
        // Loads the book with org and book type for the voucher and reference checks.
        DynamicObject dataObj =
            BusinessDataServiceHelper.loadSingle(model.getValue("id"), "gl_accountbook", "org,bookstype");
        // Any of the ten fields changed triggers this group: number, system, org, book type,
        // table, currency, rate table, period type, start and current period. For example,
        // changing only curperiod on a book with opening balances blocks the save here.
        if (businessIsUpdate && (book.getBoolean("isendinit") || checkInitBalances(model)
            || AccountBookHelper.checkVoucherRef(dataObj))) {
            // The tip names initialization, balance initialization and voucher data as the
            // blocking conditions.
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("已经结束初始化或存在余额初始化、凭证数据，不允许修改。", "GLAccountBook_11", "fi-gl-formplugin", new Object[0]));
            // Cancelling here stops the save before the reference check.
            args.setCancel(Boolean.TRUE);
            // Return prevents a second message from the reference check.
            return;
        }
        // 基础属性更新,账簿已被引用时.不允许修改基础资料
        boolean baseIsUpdate = !(numberFlag && accountingSysFlag && orgFlag && booksTypeFlag && accountTableFlag);
        // Only number, accounting system, org, book type or account table count here. A book
        // referenced elsewhere cannot change them even before initialization.
        if (baseIsUpdate && AccountBookHelper.checkAccountBookIsRefered(dataObj)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("该账簿已存在引用，不允许修改。", "GLAccountBook_12", "fi-gl-formplugin", new Object[0]));
            args.setCancel(Boolean.TRUE);
        }
    }

    /**
     * Checks the b_entry rows for related books that collide within one app and returns the
     * combined messages. The fa, ar and cal groups each use their own set across all rows, so a
     * collision between two rows of the same app is caught. Other apps are not checked.
     */
    private String validate() {
        // Messages from all three apps accumulate here.
        StringBuilder sb = new StringBuilder();
        // An empty or missing entry returns an empty string.
        DynamicObjectCollection bentry = this.getModel().getEntryEntity("b_entry");
        if (bentry != null && !bentry.isEmpty()) {
            // fa sets collect asset-book orgs seen so far.
            Set<Long> orgFa = new HashSet<>(16);
            // ar sets collect policy orgs.
            Set<Long> orgAr = new HashSet<>(16);
            // cal sets collect the book ids themselves.
            Set<Long> orgCal = new HashSet<>(16);
            // 按应用校验关联账簿是否重复
            for (DynamicObject row : bentry) {
                // Rows without related books have nothing to compare and are skipped.
                DynamicObjectCollection relateCols = row.getDynamicObjectCollection("b_relatebook");
                if (null == relateCols || relateCols.isEmpty()) {
                    continue;
                }
                // Book ids of the row, deduplicated before querying their orgs.
                Set<Long> ids =
                    relateCols.stream().map(r -> r.getLong(FBASEDATAID_ID)).collect(Collectors.toSet());
                // The app number is lower-cased, so "FA" and "fa" fall into the same group. A row
                // without an app maps to "" and is ignored.
                String bizApp =
                    Optional.ofNullable(row.getDynamicObject("b_app")).map(r -> r.getString("number"))
                        .orElse("").toLowerCase();
                switch (bizApp) {
                    case "fa":
                        this.appendValidateMsgFa(sb, orgFa, ids);
                        break;
                    case "ar":
                        this.appendValidateMsgAr(sb, orgAr, ids);
                        break;
                    case "cal":
                        this.appendValidateMsgCal(sb, orgCal, relateCols);
                        break;
                    default:
                        break;
                }
            }
            // Returns the messages whenever the entry had rows.
            return sb.toString();
        }
        return sb.toString();
    }

    /**
     * Returns the selected org plus every business org mapped to it as accounting org in
     * bd_accountingsys. The set is filled only when fewer than two orgs are selected; with none or
     * with two or more it is empty.
     */
    private Set<Object> getMultBaseOrg() {
        DynamicObjectCollection orgs = (DynamicObjectCollection)getControl(MULTIPLECHOICEORG).getModel().getDataEntity()
            .get(MULTIPLECHOICEORG);
        Set<Object> set = new HashSet<>();
        // The loop body runs at most once, for the single selected org.
        if (orgs.size() < 2) {
            for (DynamicObject o : orgs) {
                Object orgId = o.get(FBASEDATAID_ID);
                // Finds accounting-system entry rows whose business accounting org is the selected
                // org.
                DynamicObjectCollection bizorgs = QueryServiceHelper.query(ACCOUNTINGSYS_FORMID, "bizorgentry.bizorg",
                    new QFilter("bizorgentry.bizacctorg", "=", orgId).toArray());
                for (DynamicObject bizorg : bizorgs) {
                    // Each mapped business org id is added from the entry row.
                    set.add(bizorg.get("bizorgentry.bizorg"));
                }
                // The accounting org itself is included alongside its business orgs.
                set.add(orgId);
            }
        }
        return set;
    }

    /**
     * <p>切换核算体系-弹框处理</p>
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles only the "accountingsys" callback. Yes rebuilds the form around the new system;
        // any other answer restores the previous system from the page cache.
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        IDataModel model = getModel();
        // 确认时,重建数据并保留新选的核算体系
        if ("accountingsys".equals(key) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // The new system is read before createNewData wipes the model.
            Object accSys = model.getValue("accountingsys");
            // createNewData discards every entered value, which is what the warning promised.
            model.createNewData();
            getView().updateView();
            // Puts the chosen system back into the fresh data, so propertyChanged re-enables the
            // dependent fields.
            model.setValue("accountingsys", accSys);
        } else if ("accountingsys".equals(key)) {
            // 取消时,恢复原核算体系
            model.setValue("accountingsys", Long.valueOf(getPageCache().get(ACCOUNTING_SYS)));
        }
    }

    /**
     * 返回所有上级组织
     */
    public List<Long> getAllSuperiorOrgIds(List<Long> orgIds, boolean isIncludeCurOrg) {
        // 包含上级
        List<Long> ids = getAllSuperiorOrgIdsOrderByLevel(orgIds);
        // 非包含上级 需要从结果中排除传递进来的orgids
        for (Long o : orgIds) {
            // With isIncludeCurOrg true, each input org missing from the ancestors is appended, so
            // ancestors [1,2] and input [3] give [1,2,3]. With false, every occurrence of an input
            // org is removed.
            if (isIncludeCurOrg) {
                // 包含本级
                if (!ids.contains(o)) {
                    ids.add(o);
                }
            } else {
                // 不包含本级
                if (ids.contains(o)) {
                    for (Iterator<Long> it = ids.iterator(); it.hasNext();) {
                        long id = it.next();
                        // The long taken from the iterator is compared with the unboxed input id.
                        if (id == o) {
                            it.remove();
                        }
                    }
                }
            }
        }
        // The list is ordered ancestors first (by level), then any appended input orgs.
        return ids;
    }

    /**
     * 返回所有上级组织
     */
    private List<Long> getAllSuperiorOrgIdsOrderByLevel(List<Long> orgIds) {
        // Returns the ancestor org ids of one input org, ordered by level. Only the first
        // structure row found is used, so other orgs in the input add no ancestors.
        List<Long> ids = new ArrayList<>();
        // An empty input gives an empty list without querying.
        if (orgIds.isEmpty()) {
            return ids;
        }
        // The view filter by view number "10" is shared by both queries below.
        QFilter f2 = new QFilter("view.number", "=", "10");
        QFilter f3 = new QFilter("org", "in", orgIds);
        // Stays empty when no structure row matches, which leads to an empty result.
        String longNumber = "";
        try (DataSet ds = QueryServiceHelper.queryDataSet(GLAccountBook.class.getName(),
            "bos_org_structure", "longnumber", new QFilter[] {f2, f3}, null)) {
            // Only the first row is read.
            if (ds.hasNext()) {
                Row row = ds.next();
                // 长编码格式11!12!13
                longNumber = row.getString("longnumber");
            }
        }
        // A blank long number, or one that starts with the separator, yields no ancestors.
        if (StringUtils.isBlank(longNumber) || longNumber.indexOf("!") == 0) {
            return ids;
        }
        // 去掉长编码最后一级,得到上级组织编码
        String[] numbers = StringUtils.substringBeforeLast(longNumber, "!").split("!");
        // Following the code's own example, "11!12!13" loses its last segment and gives org
        // numbers ["11","12"], which are looked up in the same view.
        QFilter numberFilter = new QFilter("org.number", "in", numbers);
        // Ordering by level returns the ancestors from top down.
        try (DataSet ds1 = QueryServiceHelper.queryDataSet(GLAccountBook.class.getName(),
            "bos_org_structure", "org", new QFilter[] {f2, numberFilter}, "level")) {
            while (ds1.hasNext()) {
                Row row = ds1.next();
                ids.add(row.getLong("org"));
            }
            // The dataset is closed by try-with-resources after the ids are copied out.
            return ids;
        }
    }

    /**
     * <p>根据组织过滤 构建基础资料的F7的过滤</p>
     *
     * @param entity
     */
    private QFilter getOrgFilter(String entity) {
        // Builds an F7 filter for the given basedata entity from the parent org of all book orgs.
        // It returns null when no positive parent id is found.
        List<Long> orgIds = this.getAllAccountOrgIds();
        // 获取核算主体的上级组织id
        Long viewId = Long.valueOf("10");
        // A zero or null parent makes getBaseDataFilterBySingleOrg return null.
        Long parentOrgId = this.getParentOrgByChildren(orgIds, viewId);
        // 高级过滤条件
        return this.getBaseDataFilterBySingleOrg(parentOrgId, entity);
    }

    /**
     * <p>获取所有的账簿组织id</p>
     *
     * @return
     */
    private List<Long> getAllAccountOrgIds() {
        // Book orgs come from both the multi-org field and the single org field.
        DynamicObjectCollection orgs = (DynamicObjectCollection)getModel().getValue(MULTIPLECHOICEORG);
        // Non-Long ids in the multi-org rows are dropped by getMultiAccountOrgIds.
        List<Long> orgIds = this.getMultiAccountOrgIds(orgs);
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        // A book without an org keeps just the multi-org ids.
        if (null != org) {
            Long id = (Long)org.getPkValue();
            // 避免id重复
            if (!orgIds.contains(id)) {
                // The single org is appended only if the multi-org selection does not already
                // contain it.
                orgIds.add(id);
            }
        }
        return orgIds;
    }

    /**
     * <p>获取多核算组织id</p>
     *
     * @return
     */
    private List<Long> getMultiAccountOrgIds(DynamicObjectCollection orgs) {
        // Converts the multi-org rows to a list of org ids.
        List<Long> orgIds;
        // Null or empty collections give an empty list that callers can still add to.
        if (orgs == null || orgs.isEmpty()) {
            orgIds = new ArrayList<>(0);
        } else {
            orgIds = new ArrayList<>(orgs.size());
            for (DynamicObject dyo : orgs) {
                Object orgObj = dyo.get(FBASEDATAID_ID);
                // Entries whose fbasedataid_id is not a Long are skipped rather than cast.
                if (orgObj instanceof Long) {
                    orgIds.add((Long)orgObj);
                }
            }
        }
        return orgIds;
    }

    /**
     * <p>获取父级组织id,根据子组织</p>
     *
     * @return
     */
    private Long getParentOrgByChildren(List<Long> childrenOrgs, Long viewId) {
        // A non-positive or null view id returns 0, which downstream code treats as "no org
        // filter".
        if (viewId == null || viewId.compareTo(Long.valueOf(0)) <= 0) {
            return 0L;
        }
        // Resolves the common parent of the child orgs in the given view through AccSysUtil.
        return AccSysUtil.getParentOrgByChildre(childrenOrgs, viewId);
    }

    /**
     * <p>根据组织构建基础资料的过滤条件</p>
     *
     * @param orgId 组织id
     * @param entity 基础资料entity
     * @return 构建的过滤条件
     */
    private QFilter getBaseDataFilterBySingleOrg(Long orgId, String entity) {
        // Returning null here is what lets the F7 callers skip adding an org filter.
        if (orgId == null || orgId.compareTo(Long.valueOf(0)) <= 0) {
            return null;
        }
        // The filter comes from BaseDataServiceHelper for this entity and org.
        return BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
    }

    /**
     * 未选应用时提示选择应用；选择了应用时修改关联业务账簿字段并打开其F7
     * 
     * @param evt
     */
    private void validateRelateBookF7(BeforeF7SelectEvent evt) {
        // 是否有选择应用
        int rowIndex = evt.getRow();
        DynamicObject bizApp = (DynamicObject)getModel().getValue("b_app", rowIndex);
        if (bizApp == null) {
            evt.setCancel(true);
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择应用。", "GLAccountBook_13", "fi-gl-formplugin", new Object[0]));
            return;
        }

        // 不允许模糊查询直接录入,需打开列表选择
        String sourceMethod = evt.getSourceMethod();
        if ("getLookUpList".equals(sourceMethod)) {
            this.getView().showTipNotification(ResManager.loadKDString("请打开列表选择。", "AbstractCreditLimitEditPlugin_0",
                "tmc-fbp-formplugin", new Object[0]));
            getModel().setValue("b_relatebook", null, rowIndex);
            evt.setCancel(true);
            return;
        }
        if ("setItemByNumber".equals(sourceMethod)) {
            return;
        }
        // 动态修改 关联业务账簿字段对应的基础资料
        this.modifyRelatedBookFieldProp(rowIndex, getModel().getDataEntityType());
        evt.setCancel(true);
        BasedataEdit realF7 = (BasedataEdit)getControl("b_relatebook");
        realF7.click();
    }

    /**
     * 单据体-关联应用-账簿实体字段 对应的F7条件限制
     * 
     * @param evt
     */
    private void validateRelateBookRealF7(BeforeF7SelectEvent evt) {
        // 是否有选择应用
        int rowIndex = evt.getRow();
        // The F7 is cancelled when the row has no app yet, since the book entity to list depends
        // on the app.
        DynamicObject bizApp = (DynamicObject)getModel().getValue("b_app", rowIndex);
        if (bizApp == null) {
            evt.setCancel(true);
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择应用。", "GLAccountBook_13", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // 不允许模糊查询直接录入,需打开列表选择
        String sourceMethod = evt.getSourceMethod();
        // Typing a value for fuzzy lookup is refused: the typed value is cleared and the F7
        // cancelled, so related books can be picked only from the list.
        if ("getLookUpList".equals(sourceMethod)) {
            this.getView().showTipNotification(ResManager.loadKDString("请打开列表选择。", "AbstractCreditLimitEditPlugin_0",
                "tmc-fbp-formplugin", new Object[0]));
            getModel().setValue("b_relatebook", null, rowIndex);
            evt.setCancel(true);
            return;
        }
        // Assigning by number returns without adding filters, so the number is matched as the
        // field resolves it.
        if ("setItemByNumber".equals(sourceMethod)) {
            return;
        }

        // 业务属性关联的账簿字段，F7添加条件
        this.addF7Filter(evt);
    }

    /**
     * 单据体-业务核算组织-核算组织实体字段 对应的F7条件限制
     * 
     * @param evt
     */
    private void validateRelateOrgF7(BeforeF7SelectEvent evt) {
        // Only the org-function custom parameter is set; no QFilter is added to the list.
        int rowIndx = evt.getRow();
        // 是否有选择应用
        DynamicObject bizApp = (DynamicObject)getModel().getValue("o_app", rowIndx);
        if (bizApp == null) {
            evt.setCancel(true);
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择应用。", "GLAccountBook_13", "fi-gl-formplugin", new Object[0]));
            return;
        }

        ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
        // A null app number is treated as "" and falls to the default org function.
        String appNumber = Optional.ofNullable(bizApp.getString("number")).orElse("");
        // Only the app number "cas" selects the other org function.
        if ("cas".equals(appNumber)) {
            // CAS -- 现金组织
            param.setCustomParam("orgFuncId", "08");
        } else {
            // 默认业务核算组织
            param.setCustomParam("orgFuncId", "10");
        }
    }

    /**
     * Adds list filters for the book entity registered for CURRENT_APP, the app of the last row
     * processed by modifyRelatedBookFieldProp. Unregistered apps and unlisted entities get no
     * extra filter.
     */
    private void addF7Filter(BeforeF7SelectEvent evt) {
        List<QFilter> qFilters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        // CURRENT_APP is set by modifyRelatedBookFieldProp, which runs in getEntityType,
        // registerListener and setRelateBookEntry, so the page cache must already hold the right
        // app.
        BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(this.getPageCache().get("CURRENT_APP"));
        // Without a registration there is no entity to switch on, so the list keeps its defaults.
        if (null == bookRegisterInfo) {
            return;
        }
        // Switches on the registered book entity id, not on the app number.
        switch (bookRegisterInfo.getBookEntityId()) {
            case "fa_assetbook":
                this.addFaAssetBookFilter(evt, qFilters);
                break;
            case "cal_bd_costaccount":
                // Cost accounts and AR policies are limited to the selected org and its mapped
                // business orgs. With two or more selected orgs that set is empty.
                qFilters.add(new QFilter("calorg", "in", this.getMultBaseOrg()));
                break;
            case "ar_policy":
                qFilters.add(new QFilter("org", "in", this.getMultBaseOrg()));
                break;
            default:
                // Other registered entities get no extra filter.
                break;
        }
    }

    /**
     * Widens the asset-book list. Approved-only display is turned off, any status filter is
     * replaced by status B or C, any enable filter also accepts "0", and books are limited to the
     * org set from getMultBaseOrg.
     */
    private void addFaAssetBookFilter(BeforeF7SelectEvent evt, List<QFilter> qFilters) {
        ((ListShowParameter)evt.getFormShowParameter()).setShowApproved(false);
        ListIterator<QFilter> iterator = qFilters.listIterator();
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            if ("status".equals(next.getProperty())) {
                // remove then add on the ListIterator puts the new status filter in the place of
                // the old one, and the loop does not revisit it.
                iterator.remove();
                iterator.add(new QFilter("status", "in", new String[] {"B", "C"}));
            } else if ("enable".equals(next.getProperty())) {
                // The existing enable filter is combined with an or-condition in place, not
                // replaced.
                next.or(new QFilter("enable", "=", "0"));
            }
        }
        // The org limit is added after the loop, so it is not affected by the status or enable
        // rewrites.
        qFilters.add(new QFilter("org", "in", this.getMultBaseOrg()));
    }

    /**
     * <p>拼接FA账簿报错信息</p>
     *
     * @param sb
     * @param containIds
     * @param ids
     */
    private void appendValidateMsgFa(StringBuilder sb, Set<Long> containIds, Set<Long> ids) {
        // Reads the org of each selected asset book. Adding an org already present in containIds
        // means two related books share one asset org, and a single message is added.
        DynamicObjectCollection querys =
            QueryServiceHelper.query("fa_assetbook", "org", new QFilter("id", "in", ids).toArray());
        for (DynamicObject query : querys) {
            // Set.add returns false for an org already seen in this or an earlier fa row.
            if (!containIds.add(query.getLong("org"))) {
                sb.append(ResManager.loadKDString("同一会计账簿不允许同时关联同一个资产组织的两个账簿，请重新检查关联账簿设置。",
                    "GLAccountBook_7", "fi-gl-formplugin", new Object[0]));
                // break limits the message to once per row.
                break;
            }
        }
    }

    /**
     * <p>拼接AR账簿报错信息</p>
     * 
     * @param sb
     * @param containIds
     * @param ids
     */
    private void appendValidateMsgAr(StringBuilder sb, Set<Long> containIds, Set<Long> ids) {
        // Same check for AR policies: two policies of one org are rejected.
        DynamicObjectCollection policyquerys =
            QueryServiceHelper.query("ar_policy", "org", new QFilter("id", "in", ids).toArray());
        for (DynamicObject policyquery : policyquerys) {
            // A repeated org appends the AR duplicate message.
            if (!containIds.add(policyquery.getLong("org"))) {
                sb.append(ResManager.loadKDString("关联账簿重复【应收账簿组织重复】。", "GLAccountBook_8", "fi-gl-formplugin", new Object[0]));
                // As with fa, one message per row at most.
                break;
            }
        }
    }

    /**
     * <p>拼接CAL账簿校验报错信息</p>
     * <p>与其他应用不同，不需要查询数据库，直接校验所选账簿是否重复</p>
     *
     * @param sb
     * @param containIds
     * @param relateCols
     */
    private void appendValidateMsgCal(StringBuilder sb, Set<Long> containIds, DynamicObjectCollection relateCols) {
        // Compares cost-account ids directly, so the same cost account picked twice is rejected.
        for (DynamicObject costaccount : relateCols) {
            // Every duplicate appends its name, followed by a tab and line break, so several names
            // can appear.
            if (!containIds.add(costaccount.getLong(FBASEDATAID_ID))) {
                sb.append(costaccount.getDynamicObject("fbasedataid").get("name"));
                sb.append("\t\n");
            }
        }
    }

    /**
     * <p>根据单据体关联业务账簿回显</p>
     */
    private void setRelateBookEntry() {
        // 更新单据体对应的关联业务账簿F7
        DynamicObjectCollection relateBookEntry = this.getModel().getEntryEntity("b_entry");

        // No rows means nothing to retype or reassign.
        if (null == relateBookEntry || relateBookEntry.isEmpty()) {
            return;
        }
        // The live entity type is retyped row by row, so each assignment below resolves against
        // that row's registered book entity.
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        // Rows are handled in index order because the row index passes both to
        // modifyRelatedBookFieldProp and to setValue.
        for (int i = 0; i < relateBookEntry.size(); i++) {
            DynamicObject row = relateBookEntry.get(i);
            // The row's current related-book collection supplies the ids to reassign.
            DynamicObjectCollection relateBookCols = row.getDynamicObjectCollection("b_relatebook");
            // 取出已关联的业务账簿id
            Long[] ids = relateBookCols.stream().map(x -> x.getLong(FBASEDATAID_ID)).collect(Collectors.toList())
                .toArray(new Long[0]);
            // 先按本行应用修改关联业务账簿字段的基础资料
            this.modifyRelatedBookFieldProp(i, mainEntityType);
            // 重新赋值账簿ID
            this.getModel().setValue("b_relatebook", ids, i);
        }
        // 上面的赋值会改变dataChanged状态
        getModel().setDataChanged(false);
    }

    /**
     * Offers registered apps other than gl: for o_entry those whose books are org based, for
     * b_entry those that are not. Apps already chosen on other rows of the same entry are
     * excluded.
     */
    private void setBappF7Filter(BeforeF7SelectEvent evt, String entryEntity, String field) {
        List<QFilter> qFilters = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        // 查询所有已注册的业务账簿
        List<BookRegisterInfo> registerInfoList = BookRegisterService.queryAll();
        // The entry key is the only input that decides which half of the registered apps is
        // offered.
        boolean isOEntry = "o_entry".equals(entryEntity);
        // The stream is collected into a set, so an app registered more than once appears once.
        Set<String> appSet =
            registerInfoList.stream().filter(r -> !"gl".equals(r.getBizApp())).filter(r -> isOEntry
                ? BookRegisterService.isBookOnOrg(r.getBizApp()) : !BookRegisterService.isBookOnOrg(r.getBizApp()))
                .map(r -> r.getBizApp()).collect(Collectors.toSet());
        // The filter is on the app's number field.
        QFilter qFilter = new QFilter("number", "in", appSet);
        DynamicObjectCollection entry = this.getModel().getEntryEntity(entryEntity);
        // The row being edited is skipped, so its own current app stays selectable.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entryEntity);
        // With no rows there is nothing to exclude.
        if (null != entry && !entry.isEmpty()) {
            List<String> appIds = new ArrayList<>(entry.size());
            // 排除其他行已经选中的应用
            for (int i = 0; i < entry.size(); i++) {
                // For example, rows with apps fa, ar and none, editing the row with no app: fa and
                // ar are both excluded.
                if (i != rowIndex) {
                    DynamicObject appDyn = entry.get(i).getDynamicObject(field);
                    if (null != appDyn) {
                        // App ids are collected as strings for the "not in" filter.
                        appIds.add(appDyn.getString("id"));
                    }
                }
            }
            // and() adds the exclusion to the number filter, so both must hold.
            qFilter.and(new QFilter("id", "not in", appIds));
        }
        // A single combined filter is added to the list.
        qFilters.add(qFilter);
    }

    /**
     * Moves every b_entry row out of the import source into two ThreadCache maps, keyed by book
     * id, for afterImportData to apply. The source array is cleared, so the framework never
     * imports these rows itself.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        // The source data holds each field as parsed from the Excel sheet.
        Map<String, Object> sourceData = e.getSourceData();
        // b_entry arrives as a JSON array of row objects.
        JSONArray array = (JSONArray)sourceData.get("b_entry");
        // Without entry rows nothing is cached and the source is left as is.
        if (null == array || array.size() == 0) {
            return;
        }
        // 获取所有应用编码
        List<String> allAppNumList = (List<String>)ThreadCache.get("all_app_number",
            () -> BookRegisterService.queryAll().stream().map(BookRegisterInfo::getBizApp).collect(Collectors.toList()));
        // number to number 缓存新增的应用以及账簿编码
        Map<String, String> appMap = new HashMap<>();
        // ID to tuple(appNum, bookNum)
        Map<Long, Tuple<String, String>> updateMap = new HashMap<>();
        // Rows are read one by one, and the loop stops as soon as the org is non-leaf.
        Iterator<Object> iterator = array.iterator();
        // 判断是否是末级组织，非末级组织不处理关联账簿
        Map<String, String> accountingsys = (Map<String, String>)sourceData.get("accountingsys");
        // The main view is located by the accounting system's number, as imported values carry
        // numbers rather than ids.
        QFilter[] qf1 = {new QFilter("accountingsys.number", "=", accountingsys.get("number")),
            new QFilter("ismainview", "=", "1")};
        // Without a main view the org counts as a leaf and rows are processed.
        DynamicObject mainSys = QueryServiceHelper.queryOne("bd_accountingsysviewsch", "id", qf1);
        // Defaulting to true means rows are processed unless a main view says otherwise.
        boolean leaf = true;
        if (mainSys != null) {
            // The main view id is passed as a long to the leaf check.
            String viewIdStr = mainSys.getString("id");
            // 判断组织是末级
            long orgId = this.getOrgIdByNumber((String)((Map)sourceData.get("org")).get("number"));
            // getOrgIdByNumber throws when no org has the imported number. A non-leaf org skips
            // the loop entirely, yet the source rows are still cleared below.
            leaf = OrgServiceHelper.isLeaf(orgId, Long.parseLong(viewIdStr));
        }
        // The model's current entry is used to check the ids of rows meant as updates.
        DynamicObjectCollection cols = this.getModel().getEntryEntity("b_entry");
        // Maps existing entry ids to their rows.
        Map<Long, DynamicObject> bEntry =
            cols.stream().collect(Collectors.toMap(x -> x.getLong(ID), x -> x));
        // The leaf flag is fixed before the loop, so it acts as an all-or-nothing switch.
        while (iterator.hasNext() && leaf) {
            JSONObject json = (JSONObject)iterator.next();
            // Each row is expected to carry a b_app object.
            JSONObject bAppJson = (JSONObject)json.get("b_app");
            // 应用编码必须是已注册的业务应用
            String number = (String)bAppJson.get("number");
            // The whole import fails on the first app number not found among registered book apps.
            if (!allAppNumList.contains(number)) {
                throw new KDBizException(ResManager.loadKDString("EXCEL中包含不支持的应用编码，请检查。", "GLAccountBook_14", "fi-gl-formplugin",
                    new Object[0]));
            }
            // The related-book value holds a number string that may list several books.
            JSONObject bookObj = (JSONObject)json.get("b_relatebook");
            // Rows without a related-book number add nothing to either map.
            if (bookObj == null || bookObj.get("number") == null) {
                continue;
            }
            // 获取id,不存在抛出异常,id存在,必须为将要更新的应用
            Long id = json.getLong(ID);
            // A null or 0 id marks a new row. New rows are keyed by app number, so two new rows
            // for one app keep only the later book list.
            if (id == null || id == 0) {
                // 当前分录id不存在,说明为新增分录
                appMap.put(number, (String)bookObj.get("number"));
            } else {
                // A non-zero id must match a row already in the entry, or the import fails with
                // that id in the message.
                if (bEntry.containsKey(id)) {
                    // 更新行,根据分录id和应用确定唯一性
                    updateMap.put(id, new Tuple<>(number, (String)bookObj.get("number")));
                } else {
                    // The id is formatted into the localized message.
                    throw new KDBizException(String.format(ResManager.loadKDString("分录关联账簿单据体的内码在系统中不存在。（id：%s）",
                        "GLAccountBook_15", "fi-gl-formplugin", new Object[0]), id));
                }
            }
        }
        // 清空原sourceData 数组
        array.clear();
        // The book id is read after the rows are taken out, for the cache keys below.
        Object id = this.getModel().getValue("id");
        // The maps are cached even when empty; afterImportData skips its work when both are empty.
        ThreadCache.put(genCacheKey(id, BOOK_IMPORT_KEY), appMap);
        // The update map is cached under the companion key for the same book.
        ThreadCache.put(genCacheKey(id, BOOK_UPDATEIMPORT_KEY), updateMap);
    }

    /**
     * Builds the ThreadCache key from prefix, book id and the OTHER_APP_BOOK suffix.
     */
    private static String genCacheKey(Object id, String prefix) {
        // Order is prefix, id, suffix.
        return String.format("%1$s_%2$s_%3$s", prefix, id, OTHER_APP_BOOK);
    }

    /**
     * Rebuilds b_entry from the maps cached by beforeImportData. Updated rows get their app and
     * related books replaced, and each new app gets a new row. Book numbers are resolved through
     * getBooks, which throws if any number is unknown.
     */
    public void afterImportData(ImportDataEventArgs e) {
        // The same book id must be used as in beforeImportData, or the keys will not match.
        Object id = this.getModel().getValue("id");
        // Key for the new-row map.
        String addCacheKey = genCacheKey(id, BOOK_IMPORT_KEY);
        // Key for the update map.
        String updateCacheKey = genCacheKey(id, BOOK_UPDATEIMPORT_KEY);

        Map<String, String> appMap = (Map<String, String>)ThreadCache.get(addCacheKey);
        Map<Long, Tuple<String, String>> updateMap = (Map<Long, Tuple<String, String>>)ThreadCache.get(updateCacheKey);
        // Nothing to apply when both maps are missing or empty.
        if ((appMap == null || appMap.isEmpty()) && (updateMap == null || updateMap.isEmpty())) {
            return;
        }
        // 及时移除线程缓存
        ThreadCache.remove(addCacheKey);
        // Both keys are removed before the rows are applied, so a failure below does not leave
        // them for a later import on the same thread.
        ThreadCache.remove(updateCacheKey);

        // 一次查询所有
        Map<String, DynamicObject> appNum2IdMap = (Map<String, DynamicObject>)ThreadCache.get("book_apps_numbers",
            () -> Arrays
                .stream(BusinessDataServiceHelper.load("bos_devportal_bizapp", "number,id",
                    new QFilter[] {new QFilter("number", "in",
                        BookRegisterService.queryAll().stream().map(BookRegisterInfo::getBizApp)
                            .collect(Collectors.toList()))}))
                .collect(Collectors.toMap(x -> x.getString("number"), x -> x)));
        // Both update and insert work on the live entry collection.
        DynamicObjectCollection cols = this.getModel().getEntryEntity("b_entry");
        // The update map may be null while the new-row map is not.
        if (updateMap != null) {
            for (Map.Entry<Long, Tuple<String, String>> entry : updateMap.entrySet()) {
                // Each update id is matched against every row, a nested scan over updates and
                // rows.
                for (DynamicObject col : cols) {
                    long updateId = entry.getKey();
                    // Entry ids are compared as primitive longs.
                    if (col.getLong(ID) == updateId) {
                        // item1 of the tuple is the app number, item2 the book numbers.
                        String appNum = entry.getValue().item1;
                        // 获取新的应用,必然是从excel取得的有效应用
                        DynamicObject app = appNum2IdMap.get(appNum);
                        // The app object comes from the cached number-to-app map, which holds
                        // every registered book app loaded from bos_devportal_bizapp.
                        col.set("b_app", app);
                        // 当前应用对应的业务账簿身份
                        BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(appNum);
                        // Book numbers are comma separated; "B1,B2" becomes two lookups in the
                        // registered book entity.
                        String[] numbers = entry.getValue().item2.split(",");
                        Set<String> numberSet = new HashSet<>(8);
                        numberSet.addAll(Arrays.asList(numbers));
                        // Both the array and the set are passed: the array drives the query and
                        // the set is reduced to the numbers not found.
                        DataSet books = this.getBooks(bookRegisterInfo, numbers, numberSet);
                        // 单据体更新
                        DynamicObjectCollection subCols = col.getDynamicObjectCollection("b_relatebook");
                        // Existing related books are replaced, not merged.
                        subCols.clear();
                        // 打包为行,插入
                        for (Row bookId : books) {
                            // Each matched book becomes one sub-row holding only its id.
                            DynamicObject subRow = subCols.addNew();
                            subRow.set(FBASEDATAID_ID, bookId.getLong(ID));
                        }
                    }
                }
            }
        }
        // The new-row map may be null even when the update map is not.
        if (appMap != null) {
            for (Map.Entry<String, String> entry : appMap.entrySet()) {
                // One new entry row per app number.
                DynamicObject newRow = cols.addNew();
                // The app object comes from the same cached map used for updates.
                DynamicObject app = appNum2IdMap.get(entry.getKey());
                newRow.set("b_app", app);
                // 当前应用对应的业务账簿身份
                BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(entry.getKey());
                // The comma-split numbers are resolved the same way as for updates.
                String[] numbers = entry.getValue().split(",");
                Set<String> numberSet = new HashSet<>(8);
                numberSet.addAll(Arrays.asList(numbers));
                // Any unknown number throws here, before the new row's sub-rows are filled.
                DataSet books = this.getBooks(bookRegisterInfo, numbers, numberSet);
                // 单据体更新
                DynamicObjectCollection subCols = newRow.getDynamicObjectCollection("b_relatebook");
                // 打包为行,插入
                for (Row bookId : books) {
                    // Sub-rows are appended to the fresh row's empty collection.
                    DynamicObject subRow = subCols.addNew();
                    // Only the book id is set on each sub-row.
                    subRow.set(FBASEDATAID_ID, bookId.getLong(ID));
                }
            }
        }
    }

    /**
     * <p>关闭前忽略隐藏字段的修改</p>
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Before closing, clears the changed flag on the hidden b_relatebook sub-rows and turns on
        // setSkipNoField. Assignments to that field do not count as unsaved edits on their own.
        super.beforeClosed(e);
        // Must run before the framework's dirty check.
        this.setHideFieldNotDataChanged();
        e.setSkipNoField(true);
    }

    /**
     * <p>分录隐藏字段b_relatebook不影响dataChange</p>
     */
    private void setHideFieldNotDataChanged() {
        // 获取实体-对应的隐藏字段b_relatebook
        DynamicObject acctBook = getModel().getDataEntity(true);
        // The data entity is read with the true flag before clearing the flags row by row.
        DynamicObjectCollection bEntry = acctBook.getDynamicObjectCollection("b_entry");
        // Every b_entry row is visited.
        for (DynamicObject row : bEntry) {
            DynamicObjectCollection mulCols = row.getDynamicObjectCollection("b_relatebook");
            for (DynamicObject subRow : mulCols) {
                // Only the business-changed flag of each sub-row is reset. Their values stay.
                subRow.getDataEntityState().setBizChanged(false);
            }
        }
    }

    /**
     * <p>根据组织编码查询组织id</p>
     *
     * @param orgNumber: 组织编码
     * @return Long
     */
    private Long getOrgIdByNumber(String orgNumber) {
        // Resolves an org number from import data to its id.
        QFilter orgFilter = new QFilter("number", "=", orgNumber);
        // A missing org throws an IllegalStateException built from the "org" property's display
        // name.
        DynamicObject org = this.queryOneOrThrow("bos_org", "org", orgNumber, orgFilter);
        // Reads the id selected by queryOneOrThrow.
        return org.getLong("id");
    }

    /**
     * <p>根据基础资料编码查询</p>
     * <p>方便通过此方法处理异常,提示信息</p>
     *
     * @param entity the basedata entity.
     * @param prop the field that need map. e.g.organization.
     * @param number the 'number' that cannot be mapped id.
     * @param filters the filters.
     * @return DynamicObject
     */
    private DynamicObject queryOneOrThrow(String entity, String prop, String number, QFilter... filters) {
        // Queries only the id column. When no row matches, the exception supplier builds the
        // message from field and entity display names.
        return Optional.ofNullable(QueryServiceHelper.queryOne(entity, "id", filters))
            .orElseThrow(() -> throwNumberMissingException(prop, entity, number));
    }

    /**
     * <p>基础资料无法匹配数据库,抛出异常提示信息</p>
     *
     * @param prop the field that need map. e.g.organization.
     * @param entity the basedata entity.
     * @param missingNumber the 'number' that cannot be mapped id.
     * @return IllegalStateException
     */
    private IllegalStateException throwNumberMissingException(String prop, String entity, String missingNumber) {
        // Entity display name in the current locale.
        String entityName = EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
        // prop must be a property of this form's entity, since its display name is read from
        // there.
        String propName = this.getModel().getDataEntityType().getProperty(prop).getDisplayName().getLocaleValue();
        // The message takes field name, missing number and entity name as its three arguments.
        return new IllegalStateException(String.format(
            ResManager.loadKDString("%1$s：不存在启用的编码为%2$s的%3$s。", "ImportGLAccountBook_0", "fi-gl-formplugin", new Object[0]),
            propName, missingNumber, entityName));
    }

    /**
     * <p>根据注册信息,定位到正确的账簿加载</p>
     * 
     * @param bookRegisterInfo
     * @param numbers
     * @param numberSet
     * @return
     */
    private DataSet getBooks(BookRegisterInfo bookRegisterInfo, String[] numbers, Set<String> numberSet) {
        // 业务账簿批量查询,查询得到数据集和数据库中数据比较,得出未查询到的编码
        DataSet books = QueryServiceHelper.queryDataSet(GLAccountBook.class.getName(),
            bookRegisterInfo.getBookEntityId(), "id,number", new QFilter[] {new QFilter("number", "in", numbers)},
            null);
        // 储存表中所有number
        Set<String> dbNumberSet = new HashSet<>(8);
        // Reads a copy of the dataset, so the books dataset returned to the caller has not been
        // consumed.
        for (Row row : books.copy()) {
            dbNumberSet.add(row.getString("number"));
        }

        // 执行差值运算后剩余集合 包含未找到的编码
        numberSet.removeAll(dbNumberSet);
        // Any requested number not found in the book entity fails the whole import. For example,
        // requested {A,B} with only A stored gives one message for B.
        if (numberSet.size() > 0) {
            // One formatted message per missing number, joined.
            StringBuilder msg = new StringBuilder();
            // 格式化错误信息
            numberSet.stream().forEach(s -> msg.append(
                String.format(ResManager.loadKDString("引入失败，引入时找不到关联业务账簿编码为“%s”的关联业务账簿；", "GLAccountBook_16",
                    "fi-gl-formplugin", new Object[0]), s)));
            // Cuts the text at the last localized semicolon, which drops the trailing separator
            // after the final number.
            throw new KDBizException(msg.substring(0, msg.lastIndexOf(MultiLangPunc.semicolon())));
        }
        // The returned dataset holds the id and number of every book that was found.
        return books;
    }

    /**
     * <p>锁定多币别字段。</p>
     * <p>有业务数据时，锁定币别和汇率的字段</p>
     */
    private void lockMulLocalCurrencyFields() {
        // Disables the currency and rate fields plus the multi-currency switch, so neither can
        // change once business data exists.
        List<String> mulCurFieldList = AccountBookUtil.getCurAndExRateTableFields();
        // The switch is added to the list returned by AccountBookUtil before it is passed to
        // setEnable.
        mulCurFieldList.add("enablemullocalcur");
        // All listed fields are disabled in one call.
        getView().setEnable(false, mulCurFieldList.toArray(new String[0]));
    }

    /**
     * <p>清除多币种字段的值</p>
     * <p>当启用多币种字段值改变为false时，需将币别和汇率的字段值清空</p>
     * <p>复制时，需清除多币种字段值信息</p>
     */
    private void cleanMulLocalCurrencyFieldsValue() {
        // Sets every currency and rate field named by AccountBookUtil to null.
        IDataModel model = getModel();
        // The field list comes from AccountBookUtil.
        List<String> curAndExRateTableFields = AccountBookUtil.getCurAndExRateTableFields();
        for (String field : curAndExRateTableFields) {
            // Each field is cleared through the model, so propertyChanged fires per field.
            model.setValue(field, null);
        }
    }

    /**
     * <p>启用多币种关联的字段显示</p>
     * <p>启用多币展开所有字段，不启用不显示</p>
     *
     * @param enableMulLocalCurrency
     */
    private void showMulLocalCurrencyFields(boolean enableMulLocalCurrency) {
        // Shows the currency and rate fields when the flag is true and hides them when it is
        // false.
        List<String> curAndExRateTableFields = AccountBookUtil.getCurAndExRateTableFields();
        // Visibility is set for the whole list in one call.
        getView().setVisible(enableMulLocalCurrency, curAndExRateTableFields.toArray(new String[0]));
    }

    /**
     * <p>设置启用多币种的值</p>
     * <p>任一币别字段有值时，设置为true</p>
     *
     */
    private void setEnableMulCurrency() {
        // Sets enablemullocalcur to true when any currency field named by AccountBookUtil holds a
        // value. It never sets the flag to false.
        IDataModel model = this.getModel();
        // 实际的币别字段list
        List<String> currencyFieldList = AccountBookUtil.getCurFields();
        // Checks every currency field, not the exchange-rate fields.
        for (String currencyField : currencyFieldList) {
            if (Objects.nonNull(model.getValue(currencyField))) {
                // The flag may be set once per filled field; repeated setting leaves it true.
                model.setValue("enablemullocalcur", true);
            }
        }
    }
}
