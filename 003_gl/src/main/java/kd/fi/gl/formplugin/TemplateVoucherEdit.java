/*
 * Drives the edit form for a template voucher. It wires pickers and listeners on the voucher entry
 * grid and fills org, book, local currency and voucher type from the voucher category. As the user
 * edits, it keeps each row's debit, credit, original amount, rate, currency and quantity fields in
 * step. Field edits arrive in propertyChanged, which dispatches by key to helpers that write back
 * into the same IDataModel, so one edit can cascade into further change events. Cash-flow work
 * goes to services from the lazily built VoucherEditView. The page cache carries the creator id,
 * show flags and the per-row preset map between events.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.form.BindingContext;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.enums.CashFlowItemType;
import kd.fi.bd.helper.CashFlowItemHelper;
import kd.fi.bd.util.filter.QFilterBuilder;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.enums.ApplyType;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.VoucherEditCashFlowCalculator;
import kd.fi.gl.formplugin.voucher.VoucherEditCashFlowPanelManager;
import kd.fi.gl.formplugin.voucher.VoucherEditCashFlowStatusManager;
import kd.fi.gl.formplugin.voucher.TemplateVoucherEditValueGetter;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.service.tmpl.TmplVchCashFlowFormService;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLFabulousOperation;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.VoucherUtil;

/**
 * <p>
 * 模板凭证-编辑界面
 * </p>
 */
public class TemplateVoucherEdit extends AbstractComAssistBillPlugin
        implements ClickListener, RowClickEventListener, EntryGridBindDataListener {
    /**
     * Built on first use by getVoucherEditView from the current view, model and page cache; every
     * getService call in this class resolves through this one instance.
     */
    private VoucherEditView voucherEditView;
    /**
     * Toolbar item key that beforeItemClick checks so it can stamp the logged-in user as creator
     * before a submit goes ahead.
     */
    private static final String BAR_SUBMIT = "bar_submit"; //提交标识
    /**
     * Registered as a click target in initialize, but click only acts on the like picture, so a
     * click here gets only the base class handling.
     */
    private static final String GROUP = "group_id"; //凭证类别字段
    /**
     * Image control whose click calls doFabulous; its URL is switched to the praised icon by
     * initHeartCount and doFabulous.
     */
    private static final String HEARTPHOTO = "heartphoto";//点赞图片
    /**
     * Label that shows the count returned by GLFabulousOperation.getFabulousOne for the template's
     * creator.
     */
    private static final String HEARTCOUNT = "heartcount";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    /**
     * Model field holding the creator user; its primary key is also copied into the page cache
     * under this same key, which is where initUserInfo reads it back from.
     */
    public static final String CREATOR = "creator";
    public static final String CREATIME = "createtime";
    /**
     * Key of the voucher entry grid; nearly every row-level read and write in this class passes a
     * row index into this entry.
     */
    private static final String ENTRY_VOUCHER = "voucherentity";
    /**
     * Compared in click; a source with this key never triggers a like.
     */
    private static final String KEY_DEAL_ATTACH_FLEX = "dealattachflex";
    /**
     * Value stored for cache flags such as showCashFlow, isShowMain and isShowSupp; readers only
     * test whether the key is present, never what it holds.
     */
    private static final String STR_TRUE = "true";
    private static final String KEY_BOOK = "book";
    private static final String KEY_ACCOUNT = "account";
    /**
     * Combined debit and credit amount fields used in electronic mode in place of debitlocal and
     * creditlocal; setDefaultLocalcomb keeps only one of the pair filled on a row.
     */
    private static final String KEY_DR_LOC_COMB = "debitlocalcomb";
    private static final String KEY_CR_LOC_COMB = "creditlocalcomb";
    /**
     * Row amount in the original currency; dealLink multiplies it by localrate to produce the
     * local debit or credit.
     */
    private static final String KEY_AMOUNTFOR = "amountfor";
    private static final String KEY_ASSGRP = "assgrp";
    private static final String KEY_CURRENCY = "currency";
    /**
     * Measure unit, quantity and price work together: when quantity or price changes and the other
     * is non-zero, amountfor is set to their product.
     */
    private static final String KEY_UNIT = "measureunit";
    private static final String KEY_QUANTITY = "quantity";
    private static final String KEY_PRICE = "price";
    /**
     * Local debit and credit amounts; each change feeds the cash and P&L running totals through
     * collectTotalAmt and may preset cash-flow items.
     */
    private static final String KEY_DRLOC = "debitlocal";
    private static final String KEY_CRLOC = "creditlocal";
    /**
     * Header field choosing manual or electronic entry; initApplytype uses it to swap which pair
     * of amount columns is visible.
     */
    private static final String APPLYTYPE = "applytype";
    /**
     * Created around the current model on the first call to getValueGetter and kept for later
     * calls.
     */
    private TemplateVoucherEditValueGetter valueGetter;

    private TemplateVoucherEditValueGetter getValueGetter() {
        if (null == this.valueGetter) {
            this.valueGetter = new TemplateVoucherEditValueGetter(this.getModel());
        }

        return this.valueGetter;
    }

    /**
     * 关闭界面将dataChanged设为最初状态：false，防止第一次关闭提示弹窗
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }

    /**
     * 初始化
     */
    @Override
    public void initialize() {
        // Listeners are added after the base initialisation so the base class has set up its own
        // handlers first.
        super.initialize();
        addItemClickListeners("toolbarap");
        // Click listeners for the group, like picture and apply type controls; click itself only
        // reacts to the like picture.
        addClickListeners(GROUP, HEARTPHOTO,APPLYTYPE);

        //注册表体数据监听器
        EntryGrid entryGrid = this.getControl(ENTRY_VOUCHER);
        // Lets entryGridBindData replace the platform's row binding for the voucher entry with
        // values rebuilt after setAccountingType.
        entryGrid.addDataBindListener(this);
        // A KDBizException raised while wiring these pickers is shown in a confirm box with
        // callback id closeCurrentPage. confirmCallBack closes the view when that box returns
        // Cancel.
        try {
            //凭证类别和科目的查询监听
            groupAddBeforeF7SelectListener();
            accountAddBeforeF7SelectListener();
        } catch (KDBizException kdBizException) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("closeCurrentPage", this);
            this.getView().showConfirm(kdBizException.getMessage(), MessageBoxOptions.OK, confirmCallBacks);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after the model is bound to the view. The org and book type ids are read through
        // GLField.id_ on keys the base class supplies, and both must be present, because casting a
        // null Object to long throws a NullPointerException.
        super.afterBindData(e);

        IDataModel model = getModel();
        long orgId = (long) model.getValue(GLField.id_(this.getOrgKey()));
        long bookTypeId = (long) model.getValue(GLField.id_(this.getBookTypeKey()));

        // When a common-assist table exists for this org and book type, each of its assist
        // controls found on the view is made optional; keys with no matching control are skipped
        // by the Optional chain.
        ComAssistTable.get(orgId, bookTypeId).ifPresent(commonAssistTable ->
                commonAssistTable.getCommonAssists().forEach(commonAssist ->
                        Optional.ofNullable(this.getView().getControl(commonAssist.key)).map(BasedataEdit.class::cast)
                                .ifPresent(commonAssistEdit -> commonAssistEdit.setMustInput(false))
                ));
        getService(TmplVchCashFlowFormService.class)
                .initDCOnBindData();
    }

    /**
     * 注册监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Row clicks on the voucher entry reach entryRowClick, which refreshes the cash-flow panel
        // and copies the description down from the row above.
        super.registerListener(e);

        //表体点击行监听
        EntryGrid entryGrid = this.getView().getControl(ENTRY_VOUCHER);
        entryGrid.addRowClickListener(this);
        //币种
        BasedataEdit currency = this.getControl(KEY_CURRENCY);
        // Before the currency picker opens, the row's account decides what may be chosen. No
        // account, or an account with acctcurrency nocurrency, stops the picker with a message. An
        // account with descurrency limits the list to the ids in its currencyentry plus the local
        // currency. Any other setting leaves the list unfiltered.
        currency.addBeforeF7SelectListener(evt -> {
            DynamicObject account = (DynamicObject) this.getModel().getValue(KEY_ACCOUNT, evt.getRow());// 科目
            if (account != null) {
                if ("nocurrency".equals(account.get("acctcurrency"))) {// 不核算币种
                    throw new KDBizException(ResManager.loadKDString("本科目不参与币种核算。", "TemplateVoucherEdit_0", "fi-gl-formplugin", new Object[0]));
                }

                if ("descurrency".equals(account.get("acctcurrency"))) {// 指定币种
                    List<Long> lstCurId = new ArrayList<>();
                    DynamicObjectCollection curEntry = (DynamicObjectCollection) account.get("currencyentry");
                    for (DynamicObject cur : curEntry) {
                        Long curId = cur.getLong("currency_id");
                        lstCurId.add(curId);
                    }

                    // Depends on localcur having been filled by initBook. The local currency is
                    // always added, so it stays selectable even when the account's own list omits
                    // it.
                    DynamicObject curLoc = (DynamicObject) this.getModel().getValue("localcur");// 本位币
                    long curLocId = curLoc.getLong("id");
                    lstCurId.add(curLocId);

                    //开始过滤
                    QFilter filter = new QFilter("id", "in", lstCurId);
                    ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
                }
            } else {
                throw new KDBizException(
                        ResManager.loadKDString("请选择科目。", "TemplateVoucherEdit_1", "fi-gl-formplugin", new Object[0]));
            }
        });
        //数量单位
		BasedataEdit unit = this.getView().getControl(KEY_UNIT);
		// Restricts units to the account's measure unit group; with no account, or a group id of
		// 0, the unit list opens unfiltered.
		unit.addBeforeF7SelectListener(evt ->
        {
			DynamicObject accout = (DynamicObject) this.getModel().getValue(KEY_ACCOUNT, evt.getRow());// 科目
			if (null != accout) {
				Long groupId = accout.getLong("measureunitgroup_id");// 计量单位组Id
				if (0 != groupId) {
					QFilter filter = new QFilter("group.id", "=", groupId);
					((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().setFilter(filter);
				}
			}
		});
        // Adds the latest-version filter for main cash-flow items to the picker's existing filters
        // instead of replacing them.
        BasedataEdit maincf = this.getView().getControl("maincf");
        maincf.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            QFilterBuilder latestVersionFilter = CashFlowItemHelper.buildLatestVersionFilter(CashFlowItemType.MAIN);
            filters.addAll(latestVersionFilter.getFilters());
        });
        BasedataEdit suppcf = this.getView().getControl("suppcf");
        suppcf.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // Only leaf items whose isprefit flag is false are offered as supplementary cash-flow
            // items.
            QFilter filter = new QFilter("isleaf","=","1")
                    .and(new QFilter("isprefit","=",false));
            filters.add(filter);
        });
    }

    /**
     * 申请类型的处理
     */
    private void initApplytype() {
        // The manual type shows the plain debitlocal and creditlocal columns. Any other value,
        // including null, shows the combined columns instead and also hides the currency column.
        String applytype = (String) this.getModel().getValue(APPLYTYPE);

        if (ApplyType.MANUAL.getType().equals(applytype)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"debitlocalcomb"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"creditlocalcomb"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"debitlocal"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"creditlocal"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"debitlocalcomb"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"creditlocalcomb"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"debitlocal"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"creditlocal"});
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_CURRENCY});
        }
    }

    /**
     * 处理账簿类型
     */
    private void initBooksType() {
        //从父界面获取账簿类型
        String bookstype = this.getPageCacheBookstype();
        // A blank or missing value from the parent view falls back to the book type whose
        // accounttype is the main book. A non-blank value must parse as a long, or Long.valueOf
        // throws.
        if (null == bookstype || bookstype.trim().length() == 0) {
            //初始化账簿类型,默认主账簿类型
            DynamicObject accounttype = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbookstype", new QFilter[]{new QFilter("accounttype", "=", AccountBooksType.MAIN_BOOK.getValue())});
            this.getModel().setValue("bookstype", accounttype.getLong("id"));
        } else {
            this.getModel().setValue("bookstype", Long.valueOf(bookstype));
        }

    }

    /**
     * 账簿类型
     * @return
     */
    private String getPageCacheBookstype() {
        // Reads bookstype from the parent view's page cache; without a parent view the result is
        // null, which initBooksType treats like a blank value.
        IFormView parentView = getView().getParentView();
        if (null == parentView) {
            return null;
        } else {
            IPageCache pageCache = parentView.getService(IPageCache.class);
            return pageCache.get("bookstype");
        }
    }

    /**
     * 新增事件
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // A new voucher starts with the currency, rate, quantity, unit, original amount and
            // assist columns hidden. Later account changes reveal them according to each row's
            // account settings.
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_CURRENCY});
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_PRICE, "localrate", KEY_QUANTITY, KEY_UNIT, KEY_AMOUNTFOR, KEY_ASSGRP});
            // Clears the cached cash and P&L account counts that isOnlySupp reads, so a new
            // voucher does not inherit counts from earlier use of this page.
            this.getPageCache().remove("cashAcctCount");
            this.getPageCache().remove("plAcctCount");
            //获取申请类型参数
            Object applyType = this.getView().getFormShowParameter().getCustomParam("applytype");
            // Only an explicit manual custom param selects manual mode; any other value, or no
            // param, selects electronic.
            String applyTypeValue = ApplyType.MANUAL.getType().equals(applyType) ? ApplyType.MANUAL.getType() : ApplyType.ELECTRONIC.getType();
            // The steps that follow run in a fixed order: initApplytype, then initBooksType, then
            // initOrgAndBooks. The book type has to be set first, because initBook throws when
            // bookstype_id is empty or zero.
            this.getModel().setValue(APPLYTYPE, applyTypeValue);
            //设置applytype初始值
            this.initApplytype();
            //初始化账簿类型
            this.initBooksType();
            //初始化核算组织和账簿信息
            this.initOrgAndBooks();
            //确定创建人
            DynamicObject creator = (DynamicObject) this.getModel().getValue(CREATOR);
            // Caches the creator's primary key as a string; initUserInfo parses it back with
            // Long.parseLong to load the user and fill the labels.
            this.getPageCache().put(CREATOR, creator.getPkValue().toString());
            // initUserInfo also refreshes the like count, so the creator must already be cached at
            // this point.
            initUserInfo();
            getService(TmplVchCashFlowFormService.class)
                    .initDCOnCreateNewData();
        } catch (KDBizException kdBizException) {
            // A KDBizException from any setup step, such as a missing org or book, is shown with
            // callback id closeCurrentPage instead of propagating out of the event.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("closeCurrentPage", this);
            this.getView().showConfirm(kdBizException.getMessage(), MessageBoxOptions.OK, confirmCallBacks);
        }

    }

    /**
     * 复制事件
     *
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        // A copy keeps the source org and book type, so only initBook is rerun to refresh the
        // book, local currency and default voucher type; the org is not derived again.
        super.afterCopyData(e);
        try {
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_CURRENCY});
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_PRICE, "localrate", KEY_QUANTITY, KEY_UNIT, KEY_AMOUNTFOR, KEY_ASSGRP});
            this.getPageCache().remove("cashAcctCount");
            this.getPageCache().remove("plAcctCount");
            //设置applytype初始值
            this.initApplytype();
            //初始化账簿
            this.initBook();
            //确定创建人
            DynamicObject creator = (DynamicObject) this.getModel().getValue(CREATOR);
            this.getPageCache().put(CREATOR, creator.getPkValue().toString());
            initUserInfo();
            // initAmountFor restores amountfor for each row and reveals the assist and currency
            // columns that the copied rows need. setVisiblePQMA then shows the quantity columns if
            // any row's account uses quantities.
            initAmountFor();
            setVisiblePQMA("isqty");
            getService(TmplVchCashFlowFormService.class).initDCOnCopyData();
        } catch (KDBizException kdBizException) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("closeCurrentPage", this);
            this.getView().showConfirm(kdBizException.getMessage(), MessageBoxOptions.OK, confirmCallBacks);
        }

    }

    /**
     * 参考查看事件
     *
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        this.getView().setVisible(Boolean.FALSE, KEY_CURRENCY);
        this.getView().setVisible(Boolean.FALSE, KEY_PRICE, KEY_QUANTITY, KEY_UNIT, KEY_AMOUNTFOR, KEY_ASSGRP);
        //确定创建人
        DynamicObject creator = (DynamicObject) this.getModel().getValue(CREATOR);
        // Caches the creator id for initUserInfo, as in the new and copy handlers.
        this.getPageCache().put(CREATOR, creator.getPkValue().toString());
        //填充数据
        initUserInfo();
        //填入点赞数
        initHeartCount();
        initApplytype();
        // initBook runs before initAmountFor, so localcur is set by the time currency visibility
        // is compared against it.
        this.initBook();
        initAmountFor();
        setVisiblePQMA("isqty");
        setVisiblePQMA("isassist");
    }

    /**
     * 表体刷新事件 实现科目核算类型的填充
     *
     * @param e
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        //设置核算类型
        setAccountingType(e.getRows());

        //覆盖平台的bindData，设置行绑定值
        EntryGrid entryGrid = this.getControl(ENTRY_VOUCHER);
        // Each row is rebound from its data entity through the grid's own getRowBindValue. The
        // accountingtype values written by setAccountingType just above therefore reach the client
        // in this same bind.
        List<List<Object>> rows = e.getRows().stream().map(x -> {
            BindingContext bindCtx = new BindingContext(x.getDataEntity().getDataEntityType(),
                    x.getDataEntity(), x.getRowIndex());
            return entryGrid.getRowBindValue(bindCtx);
        }).collect(Collectors.toList());
        // Putting the rebuilt list under rows in the event data takes the place of the platform's
        // default row values.
        e.getData().put("rows", rows);
        //绑定行数据
        getModel().updateEntryCache(getModel().getEntryEntity(ENTRY_VOUCHER));
    }


    /**
     * In a non-budget book the accountingtype column is only disabled, and rows keep their stored
     * values. Otherwise each bound row's accountingtype is derived from its account by
     * AccountUtils.parseAccountingType, written to the row entity directly rather than through the
     * model.
     */
    private void setAccountingType(List<RowDataEntity> rowDataEntities) {
        if (!getVoucherEditView().getValueGetter().isBudget()) {
            this.getView().setEnable(Boolean.FALSE, "accountingtype");
            return;
        }
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            DynamicObject rowDyn = rowDataEntity.getDataEntity();
            rowDyn.set("accountingtype", AccountUtils.parseAccountingType(rowDyn.getDynamicObject(KEY_ACCOUNT)));
        }
    }

    /**
     * 设置凭证类别字段过滤条件
     */
    private void groupAddBeforeF7SelectListener() {
        // With no org selected the category picker opens unfiltered; otherwise only categories of
        // that org are listed.
        BasedataEdit acctorgF7 = this.getView().getControl("group");
        acctorgF7.addBeforeF7SelectListener(e ->
        {
            DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
            List<QFilter> qFilters = new ArrayList<>();
            if (null == orgObj) {
                return;
            }
            qFilters.add(new QFilter("org", "=", orgObj.getPkValue()));

            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        });
    }

    /**
     * 设置表体科目字段过滤条件
     */
    private void accountAddBeforeF7SelectListener() {
        BasedataEdit acctorgF7 = this.getView().getControl(KEY_ACCOUNT);
        // A missing book stops the picker with a message. Filters on the book's account table and
        // ismanual true are built, plus the non-budget account filter outside budget books. They
        // are applied only when an org is selected; with a null org the picker opens without these
        // filters.
        acctorgF7.addBeforeF7SelectListener(e ->
        {
            DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
            DynamicObject book = (DynamicObject) this.getModel().getValue(KEY_BOOK);
            if (null == book) {
            	throw new KDBizException(ResManager.loadKDString("未找到相应的账簿。",
            			"TemplateVoucherEdit_2", "fi-gl-formplugin", new Object[0]));
            }
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("accounttable", "=", book.get("accounttable.id")));
            qFilters.add(new QFilter("ismanual", "=", true));
            if (null == orgObj) {
                return;
            }
            if (!getVoucherEditView().getValueGetter().isBudget()) {
                qFilters.add(AccountType.buildNonBudgetFilter());
            }
            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        });
    }

    /**
     * 字段改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changes with a blank key, or made while no entry row is current, are dropped here. That
        // includes header fields such as group and applytype.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key == null || key.trim().length() == 0) return;
        // index is the current entry row; some cases below use data[0].getRowIndex() instead,
        // which is the row the change came from.
        int index = this.getModel().getEntryCurrentRowIndex(ENTRY_VOUCHER);
        if (index == -1) return;

        IDataModel model = this.getModel();
        IPageCache cache = this.getPageCache();
        ChangeData[] data = e.getChangeSet();
        switch (key) {
            case "group": {//凭证类别字段改变时设置对应的组织和账簿
                // Changing the category derives the org from it again, then reloads the book,
                // local currency and voucher type. initBook throws when the new org has no book of
                // the current book type.
                initOrg();
                this.initBook();
                break;
            }
            case KEY_ACCOUNT: {//科目变化时
                // Order matters here. The cash-flow calculator sees the old and new account first,
                // then the panel is refreshed. The currency is reset to local before changedAcct
                // checks isEqLocalCur. Column visibility is then recomputed over all rows,
                // defaults and presets are applied, and accountingtype is written for the changed
                // row.
                this.getService(VoucherEditCashFlowCalculator.class).handleAccountChanged(
                        (DynamicObject) data[0].getOldValue(), (DynamicObject) data[0].getNewValue(),
                        data[0].getRowIndex());
                this.getService(VoucherEditCashFlowPanelManager.class).updatePanelIfCurrentRow(index);
                this.initCurrency(data);
                changedAcct(data);
                this.setVisiblePQMA("isqty");
                this.setVisiblePQMA("isassist");
                this.accountChangSetDefaultLocalcomb(data);
                model.setValue("accountingtype", AccountUtils
                		.parseAccountingType((DynamicObject) data[0].getNewValue()), data[0].getRowIndex());
                break;
            }
            case APPLYTYPE: {//申请类型
                initApplytype();
                break;
            }
            case "entrydc": {//方向字段变化
                // Replays the current amountfor as a change from zero, so dealLink moves the
                // original and local amounts to the new side. For example, with amountfor 100 and
                // rate 2, switching to direction 1 sets debitori to 100, clears creditori and sets
                // debitlocal to 200.
                changedAmountfor(new ChangeData[]{new ChangeData(data[0].getRowIndex(), data[0].getDataEntity(), BigDecimal.ZERO, model.getValue(KEY_AMOUNTFOR, data[0].getRowIndex()))});
                this.changeEntryDCSetDefaultLocalcomb(data);
                break;
            }
            case KEY_CURRENCY: {//币种
                changedCurrency(data);
                break;
            }
            case "maincf": {//主现金流量项目变化
                // While the showCashFlow cache flag is present, this case and the other cash-flow
                // cases below return without writing anything back to the row.
                if (cache.get("showCashFlow") != null) {
                    return;
                }
                // updateMainCFRef runs before the row's maincfitem is replaced, so it can still
                // compare the old and new items; the new item is then stored on the current row.
                updateMainCFRef(data, index);
                model.setValue("maincfitem", data[0].getNewValue(), index);
                saveCashFlow("maincfitem", data[0].getNewValue());
                TemplateVoucherEditPropertyChangeManager.propertyChanged(e, this.getView(), this.getModel(), this.getPageCache(), ENTRY_VOUCHER);
                break;
            }
            case "maincfamt": {//主现金流量金额变化
                if (cache.get("showCashFlow") != null) {
                    return;
                }
                // Copies the panel amount to the row's maincfamount, whose own change is handled
                // by the maincfamount case and adjusts cashunused. The supplementary amount
                // follows the main amount only when a supplementary item is chosen.
                model.setValue("maincfamount", data[0].getNewValue(), index);
                if (model.getValue("suppcf") != null) {//只有填写了补充资料
                    updateSuppFromMain((BigDecimal) data[0].getNewValue(), index);
                }
                this.getView().updateView("suppcfamt");
                break;
            }
            case "maincfamount": {
                if (cache.get("showCashFlow") != null) {
                    return;
                }
                // The change in maincfamount is folded into cashunused by changeCFUnused, with the
                // sign depending on the main item's direction.
                changeCFUnused(data, "cashunused", index);
                break;
            }
            case "suppcf": {//补充资料项目变化
                if (cache.get("showCashFlow") != null) {
                    return;
                }
                // When the adjustment flag is cached, supplementary panel edits are not copied to
                // the row's stored item or amount.
                if (cache.get("adjustment") == null) {
                    updateSuppCFRef(data, index);
                    model.setValue("suppcfitem", data[0].getNewValue(), index);
                }
                break;
            }
            case "suppcfamt": {
                if (cache.get("showCashFlow") != null) {
                    return;
                }
                if (cache.get("adjustment") == null) {
                    model.setValue("suppcfamount", data[0].getNewValue(), index);
                }
                break;
            }
            case "suppcfamount": {
                if (cache.get("showCashFlow") != null) {
                    return;
                }
                changeCFUnused(data, "plunused", index);
                break;
            }
            case "quantity": {//数量
                // amountfor follows quantity times price only when the price is non-zero; for
                // example, quantity 3 and price 2.5 give 7.5. The value is written without a row
                // index, so it relies on the current entry row.
                BigDecimal price = (BigDecimal) model.getValue(KEY_PRICE, index);
                if (null != price && price.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal qty = (BigDecimal) model.getValue(KEY_QUANTITY, index);
                    model.setValue("amountfor", qty.multiply(price));
                }
                break;
            }
            case KEY_PRICE: {//单价变化
                // Mirror of the quantity case: a non-zero quantity makes a price change recompute
                // amountfor as their product.
                BigDecimal qty = (BigDecimal) model.getValue(KEY_QUANTITY, index);
                if (null != qty && qty.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal price = (BigDecimal) model.getValue(KEY_PRICE, index);
                    model.setValue("amountfor", qty.multiply(price));
                }
                break;
            }
            case KEY_DRLOC: { //借方金额
                // Factor 1 adds debit changes to the running totals. Then the original amounts are
                // synced, a non-zero amount may preset cash-flow items, and the row's cash-flow
                // and supplementary amounts are recomputed.
                collectTotalAmt(data, BigDecimal.ONE);
                this.changedDr(data);
                BigDecimal drValue = (BigDecimal) data[0].getNewValue();
                if (drValue.signum() != 0) {
                    this.presetCashFlowItem(index, key);
                }
                this.getService(VoucherEditCashFlowCalculator.class).calculateAndSetCashFlowAmount(index);
                this.getService(VoucherEditCashFlowCalculator.class).calculateAndSetSuppAmount(index);
                break;
            }
            case KEY_CRLOC: {//贷方金额
                // Credit changes enter the totals with factor -1. For example, raising creditlocal
                // from 0 to 50 on a cash account lowers both cashtotal and cashunused by 50.
                collectTotalAmt(data, BigDecimal.ONE.negate());
                this.changedCr(data);
                BigDecimal crValue = (BigDecimal) data[0].getNewValue();
                if (crValue.signum() != 0) {
                    this.presetCashFlowItem(index, key);
                }
                this.getService(VoucherEditCashFlowCalculator.class).calculateAndSetCashFlowAmount(index);
                this.getService(VoucherEditCashFlowCalculator.class).calculateAndSetSuppAmount(index);
                break;
            }
            case KEY_AMOUNTFOR: {//原币金额变化
                this.changedAmountfor(data);
                break;
            }
            case "localrate": {//汇率
                changedRate(data);
                break;
            }
            case "mcfassgrp": {
                // Skipped during the first load or while the panel is being filled; otherwise the
                // panel's assist group is copied to the row's maincfassgrp.
                if (isIgnore()) {
                    return;
                }
                this.saveCashFlow("maincfassgrp", data[0].getNewValue());
                break;
            }
            case "cfdc": {//方向变化
                this.getService(TmplVchCashFlowFormService.class)
                        .onDCChanged(e);
                break;
            }
            default: {
                // Any other key that starts with $$ is handed to VoucherUtil.setAssgrpByRelation
                // together with its alias and new value.
                if (key.startsWith("$$")) {
                    VoucherUtil.setAssgrpByRelation(this, e.getProperty().getAlias(), e.getChangeSet()[0].getNewValue(), key, this.getModel());
                }
                break;
            }
        }
    }

    /**
     * True when either the firstLoad or the showCashFlow key is present in the page cache.
     */
    private boolean isIgnore() {
        if (this.getPageCache().get("firstLoad") == null && this.getPageCache().get("showCashFlow") == null) {
            return false;
        }
        return true;
    }

    /**
     * Writes to the current entry row rather than to a row index taken from the change data.
     */
    private void saveCashFlow(String id, Object from) {
        int index = this.getModel().getEntryCurrentRowIndex(ENTRY_VOUCHER);
        this.getModel().setValue(id, from, index);
    }

    /**
     * Acts only on a non-null new account. It resets the combined amount defaults for the row's
     * current direction, fills quantity defaults, and presets cash-flow items when the row already
     * carries an amount.
     */
    private void accountChangSetDefaultLocalcomb(ChangeData[] data) {
        DynamicObject account = (DynamicObject) data[0].getNewValue();
        int rowInt = data[0].getRowIndex();
        String entrydc = (String) this.getModel().getValue("entrydc", rowInt);
        if (account != null) {
            setDefaultLocalcomb(entrydc, rowInt);
            setDefaultPQM(account, rowInt);
            this.presetAcoountChanged(account, rowInt);
        }
    }

    /**
     * Applies setDefaultLocalcomb to the changed row using the direction value carried in the
     * change data.
     */
    private void changeEntryDCSetDefaultLocalcomb(ChangeData[] data) {
        String entrydc = (String) data[0].getNewValue();
        int rowInt = data[0].getRowIndex();
        setDefaultLocalcomb(entrydc, rowInt);
    }

    /**
     * A null direction does nothing. In electronic mode, direction 1 clears creditlocalcomb and
     * sets debitlocalcomb to 0 if it is empty, and any other direction does the reverse. For
     * example, a row moving to direction 2 ends with debitlocalcomb null and creditlocalcomb
     * either unchanged or 0.
     */
    private void setDefaultLocalcomb(String entrydc, int rowInt) {
        String applytype = (String) this.getModel().getValue(APPLYTYPE);
        if (entrydc != null) {
            if (ApplyType.ELECTRONIC.getType().equals(applytype)) {
                if ("1".equals(entrydc)) {//方向变为借方字段，设置组合字段的默认值
                    String debitlocalcomb = (String) this.getModel().getValue(KEY_DR_LOC_COMB, rowInt);
                    this.getModel().setValue(KEY_CR_LOC_COMB, null, rowInt);
                    if (null == debitlocalcomb) {
                        this.getModel().setValue(KEY_DR_LOC_COMB, "0", rowInt);
                    }
                } else {
                    String creditlocalcomb = (String) this.getModel().getValue(KEY_CR_LOC_COMB, rowInt);
                    this.getModel().setValue(KEY_DR_LOC_COMB, null, rowInt);
                    if (null == creditlocalcomb) {
                        this.getModel().setValue(KEY_CR_LOC_COMB, "0", rowInt);
                    }
                }
            } else {
                if ("1".equals(entrydc)) {
                    // In manual mode the amount moves to the new side. The value is moved as it is,
                    // so an empty amount stays empty.
                    Object debitlocal = this.getModel().getValue(KEY_CRLOC, rowInt);
                    // The old side is cleared before the new side is set, and each write is
                    // handled by its own amount case. For example, with 100 as credit on a cash
                    // account, cashtotal rises by 100 when the credit is cleared and by another
                    // 100 when the debit is set.
                    this.getModel().setValue(KEY_CRLOC, null, rowInt);
                    this.getModel().setValue(KEY_DRLOC, debitlocal, rowInt);
                } else {
                    Object creditlocal = this.getModel().getValue(KEY_DRLOC, rowInt);
                    this.getModel().setValue(KEY_DRLOC, null, rowInt);
                    this.getModel().setValue(KEY_CRLOC, creditlocal, rowInt);
                }
            }
        }
    }

    /**
     * 科目变化激发事件
     *
     * @param data
     */
    private void changedAcct(ChangeData[] data) {
        // When the row had a previous account, the unit is cleared and quantity and price are
        // reset to 0, so values from the old account do not carry over. A currency-enabled account
        // then enables the currency cell and shows the original amount, rate and currency columns
        // with the layout-1 widths.
        DynamicObject account = (DynamicObject) data[0].getNewValue();
        int rowInt = data[0].getRowIndex();
        if (data[0].getOldValue() != null) {
            IDataModel model = getModel();
            model.setValue(KEY_UNIT, null, rowInt);
            model.setValue(KEY_QUANTITY, Integer.valueOf(0), rowInt);
            model.setValue(KEY_PRICE, Integer.valueOf(0), rowInt);
        }
        if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
            // 科目启用币种核算
            this.getView().setEnable(Boolean.valueOf(true), rowInt, new String[]{KEY_CURRENCY});
            // In the account case, initCurrency has already set the row currency to local before
            // this check, so the rate cell is usually locked right after an account change.
            if (this.isEqLocalCur(rowInt)) {
                this.getView().setEnable(Boolean.valueOf(false), rowInt, new String[]{"localrate"});
            }
            this.visibleAndWidth(true, this.ratioOriRateCurr(1), new String[]{"oriamount", "localrate", KEY_CURRENCY});
        } else {
            this.getView().setEnable(Boolean.valueOf(false), rowInt, new String[]{KEY_CURRENCY, "localrate"});
        }
    }

    /**
     * 初始化原币金额字段
     *
     * @return void
     */
    private void initAmountFor() {
        // For each row, amountfor takes debitori unless it is zero, and creditori otherwise; for
        // example, debitori 0 and creditori 80 give 80. Assist and currency columns are shown when
        // any row needs them. amountfor is hidden only when every row's currency equals the local
        // currency.
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY_VOUCHER);
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject dyn = entity.get(i);
            //初始化原币金额
            if (dyn.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) == 0) {
                //借方为空，取贷方
                this.getModel().setValue(KEY_AMOUNTFOR, dyn.getBigDecimal("creditori"), i);
            } else {
                this.getModel().setValue(KEY_AMOUNTFOR, dyn.getBigDecimal("debitori"), i);
            }
            DynamicObject account = dyn.getDynamicObject(KEY_ACCOUNT);
            DynamicObject assgrp = dyn.getDynamicObject(KEY_ASSGRP);
            if (assgrp != null) {
                //辅助核算
                this.getView().setVisible(Boolean.TRUE, new String[]{KEY_ASSGRP});
            }
            if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
                //币种核算
                this.getView().setVisible(Boolean.TRUE, new String[]{KEY_CURRENCY});
                this.getView().setVisible(Boolean.TRUE, new String[]{"localrate"});
                if (isAllCurrOriEqeLoc()) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{KEY_AMOUNTFOR});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{KEY_AMOUNTFOR});
                }
                this.getView().setEnable(Boolean.valueOf(true), i, new String[]{KEY_CURRENCY});
            } else {
                this.getView().setEnable(Boolean.valueOf(false), i, new String[]{KEY_CURRENCY, "localrate"});
                if (isAllNoCurrency()) {
                    // The columns are hidden only when no row has a currency-enabled account, and
                    // the grid widths switch to layout 2, which gives assgrp the freed space.
                    this.visibleAndWidth(false, this.ratioOriRateCurr(2), new String[]{KEY_AMOUNTFOR, "localrate", KEY_CURRENCY});
                }
            }

        }
    }

    /**
     * Applies the width map to the grid columns through the w property before toggling the listed
     * field keys; an empty map only changes visibility.
     */
    private void visibleAndWidth(boolean value, Map<String, LocaleString> mapFields, String... keys) {
        EntryGrid entryGrid = this.getControl(ENTRY_VOUCHER);
        for (Map.Entry<String, LocaleString> entry : mapFields.entrySet()) {
            entryGrid.setColumnProperty(entry.getKey(), "w", entry.getValue());
        }

        this.getView().setVisible(value, keys);
    }

    /**
     * 本币和币种是否相等
     *
     * @param rowInt
     * @return
     */
    private boolean isCur_LEquCur(int rowInt) {
        // A row with no currency counts as local. Otherwise the ids are compared, and a missing
        // localcur makes the result false.
        DynamicObject curLoc = (DynamicObject) this.getModel().getValue("localcur");
        DynamicObject curreny = (DynamicObject) this.getModel().getValue(KEY_CURRENCY, rowInt);
        if (curreny == null) {
            return true;
        }
        if (curLoc != null && curreny != null && (curLoc.getLong("id") == curreny.getLong("id"))) {
            return true;
        }
        return false;
    }

    /**
     * 是否所有科目都不启用币种核算
     *
     * @return
     */
    private boolean isAllNoCurrency() {
        // Returns true for an empty entry, or when every row has either no account or an account
        // whose acctcurrency is nocurrency.
        DynamicObjectCollection entyDyns = this.getModel().getEntryEntity(ENTRY_VOUCHER);
        for (int i = 0; i < entyDyns.size(); i++) {
            DynamicObject dyn = entyDyns.get(i);
            DynamicObject account = dyn.getDynamicObject(KEY_ACCOUNT);
            if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {//有一个科目启用了币种
                return false;
            }
        }
        return true;
    }

    /**
     * 所有科目币种是否都等于本位币
     *
     * @return
     */
    private boolean isAllCurrOriEqeLoc() {
        // Rows without a currency are skipped, and when localcur is null no row can differ, so the
        // result is true.
        DynamicObjectCollection entyDyns = this.getModel().getEntryEntity(ENTRY_VOUCHER);
        for (int i = 0; i < entyDyns.size(); i++) {
            DynamicObject dyn = entyDyns.get(i);
            DynamicObject curr = dyn.getDynamicObject(KEY_CURRENCY);
            DynamicObject currLoc = (DynamicObject) this.getModel().getValue("localcur");
            if (curr != null && currLoc != null && currLoc.getLong("id") != curr.getLong("id")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Layout 1 gives assgrp 18% and totals 92%; layout 2 gives assgrp 24% and totals 98%. Any
     * other selector returns an empty map, which leaves the widths untouched.
     */
    private Map<String, LocaleString> ratioOriRateCurr(int select) {
        Map<String, LocaleString> map = new HashMap();
        if (1 == select) {
            map.put("edescription", new LocaleString("24%"));
            map.put(KEY_ACCOUNT, new LocaleString("20%"));
            map.put(KEY_ASSGRP, new LocaleString("18%"));
            map.put(KEY_DRLOC, new LocaleString("15%"));
            map.put(KEY_CRLOC, new LocaleString("15%"));
        } else {
            if (2 == select) {
                map.put("edescription", new LocaleString("24%"));
                map.put(KEY_ACCOUNT, new LocaleString("20%"));
                map.put(KEY_ASSGRP, new LocaleString("24%"));
                map.put(KEY_DRLOC, new LocaleString("15%"));
                map.put(KEY_CRLOC, new LocaleString("15%"));
            }
        }

        return map;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only the closeCurrentPage callback with a Cancel result closes the view; other callbacks
        // are left to the base class.
        super.confirmCallBack(e);
        if ((e.getCallBackId()).equals("closeCurrentPage") && (MessageBoxResult.Cancel).equals(e.getResult())) {
            getView().close();
        }
    }

    private void initBook() {
        // Loads books for the current org and bookstype_id that have isbizunit true, and takes the
        // first. It throws when the org is null, when bookstype_id is null or 0, or when no book
        // matches. The chosen book supplies localcur from its base currency and, when one is set,
        // the default voucher type.
        IDataModel model = this.getModel();

        DynamicObject org = (DynamicObject) model.getValue("org");// 核算组织
        Long orgId = 0L;

        DynamicObject group = (DynamicObject) model.getValue("group");// 凭证类别
        if (null == org) {// 核算组织为空

            // The message is built from the category's name and number, so a category must be
            // selected whenever the org is missing.
            throw new KDBizException(String.format(ResManager.loadKDString("当前模式凭证类别“%1$s”,编码“%2$s”不存在核算组织。",
            		"TemplateVoucherEdit_3", "fi-gl-formplugin", new Object[0]), group.getString("name"), group.getString("number")));

        } else {
            orgId = org.getLong("id");

            Long bookStypeId = (Long) model.getValue("bookstype_id");// 账簿类型
            if (null != bookStypeId && 0 != bookStypeId) {
                QFilter f1 = new QFilter("bookstype", "=", bookStypeId);
                QFilter f2 = new QFilter("org", "=", orgId);
                QFilter f3 = new QFilter("isbizunit", "=", true);
                DynamicObject[] books = BusinessDataServiceHelper.load("gl_accountbook",
                        "id,accounttable,periodtype.id,bookstype,curperiod,basecurrency,defaultvouchertype",
                        new QFilter[]{f1, f2, f3});
                if (books.length == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("当前核算组织“%1$s”，编码“%2$s”，未设置账簿信息。",
                            "TemplateVoucherEdit_7", "fi-gl-formplugin", new Object[0]), org.getString("name"), org.getString("number")));
                }

                // When several books match, the first one in load order is used.
                model.setValue("book", books[0].getLong("id"));
                DynamicObject book = (DynamicObject) model.getValue("book");

                // 本位币
                Long locCurId = book.getLong("basecurrency.id");
                // The local currency record is loaded from cache only to obtain its id for
                // localcur.
                DynamicObject locCur = BusinessDataServiceHelper.loadSingleFromCache(locCurId, "bd_currency",
                        "id,isshowsign,sign,priceprecision,amtprecision");
                model.setValue("localcur", Long.valueOf(locCur.getLong("id")));

                /* 默认凭证字 */
                DynamicObject vt = book.getDynamicObject("defaultvouchertype");
                if (vt != null) {
                    model.setValue("vouchertype", vt.getLong("id"));
                }
            } else {
                throw new KDBizException(ResManager.loadKDString("当前账簿类型为空，请先选择账簿类型。",
                        "TemplateVoucherEdit_6", "fi-gl-formplugin", new Object[0]));
            }
        }
    }

    private void initOrg() {
        // org is taken from the selected category's org_id, or from the login org when no category
        // is selected.
        IDataModel model = this.getModel();

        DynamicObject group = (DynamicObject) model.getValue("group");// 凭证类别
        Long orgId = 0L;
        if (null != group) {
            orgId = group.getLong("org_id");
        } else {
            orgId = RequestContext.get().getOrgId();// 登录组织id
        }
        this.getModel().setValue("org", orgId);
    }

	/**
	 * 初始化制单人信息
	 *
	 */
	protected void initUserInfo() {
        // 取创建人Id
        String userId = this.getPageCache().get(CREATOR);
        // 根据userId找到相应创建人
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(userId), "bos_user");
        ((Label) this.getControl("creatorstrv")).setText(user.getLocaleString("name").getLocaleValue());
        ((Label) this.getControl("orgv")).setText(getDptNameByUserid(Long.parseLong(userId)));// 部门同人员，用于与原型保持一致
        ((Label) this.getControl("telv")).setText(user.getString("phone"));
        // Refreshes the like label and picture after the creator labels. The creator cache entry
        // must already hold a numeric id, since Long.parseLong rejects null and non-numeric text.
        initHeartCount();
    }

    /**
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Only the like picture triggers doFabulous. Clicks on the group and apply type controls
        // registered in initialize get just the base class handling.
        super.click(evt);
        Control btn = (Control) evt.getSource();
        String btnKey = btn.getKey();
        if (!KEY_DEAL_ATTACH_FLEX.equals(btnKey) && HEARTPHOTO.equals(btnKey)) {
            doFabulous();
        }
    }

    /**
     * 菜单事件
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        // On bar_submit, the logged-in user replaces the creator in the model and on the creator
        // label before the submit runs. A user that cannot be loaded causes an error box and a
        // KDBizException with GLErrorCode.common.
        super.beforeItemClick(evt);
        String key = evt.getItemKey();// 事件绑定标识

        if (BAR_SUBMIT.equals(key)) {// 提交
            // 当前用户
            String userId = RequestContext.get().getUserId();
            // 根据userId找到相应创建人
            DynamicObject creator = this.getUserInfoById(userId);
            if (null == creator) {
                //无法加载凭证制单人
                getView().showErrMessage(
                        ResManager.loadKDString("错误",
                                "TemplateVoucherEdit_9", "fi-gl-formplugin", new Object[0]),
                        ResManager.loadKDString("无法加载凭证制单人。", "TemplateVoucherEdit_10", "fi-gl-formplugin", new Object[0]));
                //用于在单据状态中给出提示
                throw new KDBizException(GLErrorCode.common, ResManager.loadKDString("无法加载凭证制单人。",
                        "TemplateVoucherEdit_10", "fi-gl-formplugin", new Object[0]));
            }
            // 名字
            String creatorStr = creator.getString("name");
            // The creator is set from the string user id taken from the request context.
            this.getModel().setValue(CREATOR, userId);
            ((Label) this.getControl("creatorstrv")).setText(creatorStr);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // For Submit only, duplicates are looked for within the selected org, excluding this
        // record's own id, so saving an existing template again does not clash with itself.
        super.beforeDoOperation(args);

        Object source = args.getSource();
        /* Submit提交的同步校验 */
        if (source instanceof Submit) {
            IDataModel model = this.getModel();
            // id, org and name must all be present, because they are unboxed or dereferenced
            // without null checks.
            long id = (Long) model.getValue("id");
            String number = (String) model.getValue(NUMBER);// 编码
            DynamicObject org = (DynamicObject) model.getValue("org");// 组织
            String name = ((OrmLocaleValue) model.getValue(NAME)).getLocaleValue();// 名称
            int numberResult = checkOrgAndNumber(org.getLong("id"), number, id);
            int nameResult = checkOrgAndName(org.getLong("id"), name, id);
            // The checks return 1 for a number clash and 3 for a name clash, so every sum is
            // distinct: 0 means none, 1 number only, 3 name only and 4 both. For example, a clash
            // on both gives 1 + 3 = 4.
            int checkResult = nameResult + numberResult;
            if (checkResult == 1) {
                args.setCancel(true);
                this.getView().showTipNotification(
                		ResManager.loadKDString("该组织下的“编码”已存在，请修改。",
                				"TemplateVoucherEdit_11", "fi-gl-formplugin", new Object[0]));
                return;
            } else if (checkResult == 3) {
                // 提示该组织下名称已存在
                args.setCancel(true);
                this.getView().showTipNotification(
                		ResManager.loadKDString("该组织下的“名称”已存在，请修改。",
                				"TemplateVoucherEdit_12", "fi-gl-formplugin", new Object[0]));
                return;
            } else if (checkResult == 4) {// 编码和名称均冲突
                args.setCancel(true);
                this.getView().showTipNotification(
                		ResManager.loadKDString("该组织下的“编码”和“名称”已存在，请修改。",
                				"TemplateVoucherEdit_13", "fi-gl-formplugin", new Object[0]));
                return;
            }
        }
    }

    /**
     * 该组织下编码是否已存在
     *
     * @param org    组织
     * @param number 编码
     * @param id     排除自己
     * @return 1:该组织下编码存在， 0:不存在
     */
    private int checkOrgAndNumber(long org, String number, long id) {
        // 是否同一组织下相同编号
        QFilter orgFilter = new QFilter("org", "=", org);
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter idFilter = new QFilter("id", "!=", id);

        // 结果
        return QueryServiceHelper.exists("gl_templatevoucher", new QFilter[]{orgFilter, numberFilter, idFilter}) ? 1 : 0;
    }

    /**
     * Returns 3 rather than 1 so that beforeDoOperation can tell the two kinds of clash apart from
     * their sum.
     */
    private int checkOrgAndName(long org, String name, long id) {
        // 是否同一组织下相同名称
        QFilter orgFilter = new QFilter("org", "=", org);
        QFilter nameFilter = new QFilter("name", "=", name);
        QFilter idFilter = new QFilter("id", "!=", id);

        // 结果
        return QueryServiceHelper.exists("gl_templatevoucher", new QFilter[]{orgFilter, nameFilter, idFilter}) ? 3 : 0;
    }

    /**
     * Loads bos_user from cache by its numeric id; userId must parse as a long. beforeItemClick
     * treats a null result as an error.
     */
    private DynamicObject getUserInfoById(String userId) {
        // 用户实体类型
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bos_user");
        // 查询用户信息
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(userId), type);
        return user;
    }

    /**
     * 获取部门名称
     */
    private String getDptNameByUserid(Long userId) {
        // Reads the dptName entry from the map built by GlFormUtil.getDptNameByUserId; a missing
        // entry gives null.
        Map<String, Object> result = GlFormUtil.getDptNameByUserId(userId);
        return (String) result.get("dptName");
    }

    /**
     * 点赞数
     */
    private void initHeartCount() {
        // 实体数据
        DynamicObject user = (DynamicObject) this.getModel().getValue(CREATOR);
        // Without a creator the label and picture are left unchanged. Otherwise the count comes
        // from getFabulousOne for the creator, and the picture switches to the praised icon when
        // isThumbUp returns false for the creator and this template number.
        if (user == null) {// 未选取人员信息，直接返回
            return;
        }
        long userid = user.getLong("id");
        String number = (String) this.getModel().getValue(NUMBER);

        int count = GLFabulousOperation.getFabulousOne(userid, null, false, true);
        ((Label) this.getControl(HEARTCOUNT)).setText(String.format("%d", count));
        if (!GLFabulousOperation.isThumbUp(userid, number)) {// 点赞图
            ((Image) this.getControl(HEARTPHOTO)).setUrl("/icons/pc/state/praised.png");
        }
    }

    /**
     * 点赞操作
     */
    private void doFabulous() {
        // A like is recorded only when isCanThumbUp allows it for the creator and template number.
        // The count and icon are then refreshed; a refused like changes nothing on screen.
        DynamicObject user = (DynamicObject) this.getModel().getValue(CREATOR);
        if (user == null) {// 未选取人员信息，直接返回
            return;
        }
        long userid = user.getLong("id");
        String number = (String) this.getModel().getValue(NUMBER);
        if (GLFabulousOperation.isCanThumbUp(userid, number)) {
            GLFabulousOperation.createFabulous(userid, number);
            int count = GLFabulousOperation.getFabulousOne(userid, null, false, true);
            ((Label) this.getControl(HEARTCOUNT)).setText(String.format("%d", count));
            ((Image) this.getControl(HEARTPHOTO)).setUrl("/icons/pc/state/praised.png");
        }

    }

    /**
     * 表体事件
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control ce = (Control) evt.getSource();
        String entryname = ce.getKey();
        if (ENTRY_VOUCHER.endsWith(entryname)) {
            // 点击行时的系统操作不应改变dataChanged，执行完后恢复原来的状态
            boolean old = getModel().getDataChanged();
            // The cash-flow totals are initialised before the panel for the clicked row is
            // updated. Both calls sit between saving and restoring dataChanged.
            this.getService(VoucherEditCashFlowCalculator.class)
                    .ensureInitCashFlowTotal();
            this.getService(VoucherEditCashFlowPanelManager.class)
                    .updatePanelIfCurrentRow(evt.getRow());

            getModel().setDataChanged(old);
            // copyDesc runs after dataChanged has been restored, so a copied description does mark
            // the form as changed.
            copyDesc(evt);
        }
    }

    /**
     * 描述
     *
     * @param evt
     */
    private void copyDesc(RowClickEvent evt) {
        // Fills an empty description on the clicked row from the row above. The first row, a row
        // that already has text, or a blank previous description are left alone. For example,
        // clicking row 2 while row 1 reads X sets row 2 to X.
        IDataModel model = this.getModel();
        int curIndex = evt.getRow();
        if (curIndex == 0) {//第一行，不复制
            return;
        }
        String desc = (String) model.getValue("edescription", curIndex);
        if (!StringUtils.isBlank(desc)) {//有内容，不复制
            return;
        }
        String preDesc = (String) model.getValue("edescription", curIndex - 1);
        if (StringUtils.isBlank(preDesc)) {
            return;
        }
        model.setValue("edescription", preDesc, curIndex);
    }

    /**
     * 根据科目是否启用了数量或者辅助字段确定最上面字段的显示隐藏与否
     *
     * @param flag 数量/辅助
     */
    private void setVisiblePQMA(String flag) {
        // Shows the column group when at least one row's account has the given boolean flag set.
        // isqty controls price, quantity and unit, and isassist controls assgrp; any other flag
        // only runs the scan.
        boolean isShow = false;
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRY_VOUCHER);
        for (DynamicObject item : collection) {
            if (item.getDynamicObject(KEY_ACCOUNT) != null && item.getDynamicObject(KEY_ACCOUNT).getBoolean(flag)) {
                isShow = true;
                break;
            }
        }
        if (flag.equals("isqty")) {
            this.getView().setVisible(isShow, new String[]{KEY_PRICE, KEY_QUANTITY, KEY_UNIT});
        } else if (flag.equals("isassist")) {
            this.getView().setVisible(isShow, new String[]{KEY_ASSGRP});
        }
    }

    /**
     * 根据科目启用了数量金额核算
     *
     * @param account 科目
     */
    private void setDefaultPQM(DynamicObject account, int rowInt) {
        // For quantity accounts the unit defaults to the account's measure unit, and price and
        // quantity are cleared. Other accounts keep the values changedAcct left in place.
        if (account.getBoolean("isqty")) {
            this.getModel().setValue(KEY_UNIT, account.get("measureunit.id"), rowInt);
            this.getModel().setValue(KEY_PRICE, null, rowInt);
            this.getModel().setValue(KEY_QUANTITY, null, rowInt);
        }
    }

    private void changedCurrency(ChangeData[] data) {
        // The rate cell is enabled only when the row currency differs from local. A foreign
        // currency fetches the rate from the book's exchange table and shows amountfor. Local
        // currency, or no currency, forces rate 1 and hides amountfor only when every row is in
        // local currency.
        int index = data[0].getRowIndex();
        boolean curLEquCur = isCur_LEquCur(index);
        this.getView().setEnable(Boolean.valueOf(!curLEquCur), index, new String[]{"localrate"});
        if (!curLEquCur) {
            BigDecimal rateBig = getRateTable(index);//直接获取取汇率表
            this.getModel().setValue("localrate", rateBig, index);
            this.getView().setVisible(Boolean.TRUE, new String[]{KEY_AMOUNTFOR});
        } else {
            //本位币=原位币
            this.getModel().setValue("localrate", new BigDecimal("1"), index);
            if (isAllCurrOriEqeLoc()) {
                //隐藏原币核算
                this.getView().setVisible(Boolean.FALSE, new String[]{KEY_AMOUNTFOR});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{KEY_AMOUNTFOR});
            }
        }
    }

    /**
     * 凭证编辑界面根据日期校准汇率
     *
     * @param index 单据体索引
     */
    private BigDecimal getRateTable(int index) {
        // Without a book it warns and returns 0, which dealLink treats as no rate, so the amounts
        // are not recalculated. A missing rate table, currency or local currency is passed as id
        // 0, and the rate is looked up for the header bizdate.
        DynamicObject book = (DynamicObject) this.getModel().getValue(KEY_BOOK);
        if (book == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写核算组织所在核算体系中的账簿。", "TemplateVoucherEdit_14", "fi-gl-formplugin", new Object[0]));
            return new BigDecimal("0");
        }
        DynamicObject exrateTable = book.getDynamicObject("exratetable");
        DynamicObject oriCur = (DynamicObject) this.getModel().getValue(KEY_CURRENCY, index);
        DynamicObject curLoc = (DynamicObject) this.getModel().getValue("localcur");
        BigDecimal rate = BaseDataServiceHelper.getExchangeRate(exrateTable == null ? 0L : exrateTable.getLong("id"), 
        		oriCur == null ? 0L : oriCur.getLong("id"),
                curLoc == null ? 0L : curLoc.getLong("id"), (Date) this.getModel().getValue("bizdate"));
        return rate;
    }

    private void hideCashFlow(boolean hideMain, boolean hideSupp) {
        if (hideMain) {
            this.getPageCache().remove("isShowMain");
            this.getView().setVisible(false, "maincf", "maincfamt", "cashtotal", "cashunused", "mcfassgrp");
            this.getModel().setValue("maincf", null);
            this.getModel().setValue("maincfamt", 0);
        }
        if (hideSupp) {
            this.getPageCache().remove("isShowSupp");
            this.getView().setVisible(false, "suppcf", "suppcfamt", "pltotal", "plunused");
            this.getModel().setValue("suppcf", null);
            this.getModel().setValue("suppcfamt", 0);
        }
    }

    private void showCashFlow(boolean showMain, boolean showSupp) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        cache.put("showCashFlow", STR_TRUE);
        if (showMain) {
            cache.put("isShowMain", STR_TRUE);
        } else {
            cache.remove("isShowMain");
        }
        if (showSupp) {
            cache.put("isShowSupp", STR_TRUE);
        } else {
            cache.remove("isShowSupp");
        }
        int index = model.getEntryCurrentRowIndex(ENTRY_VOUCHER);
        if (showMain) {
            view.setVisible(true, "maincf", "maincfamt", "cashtotal", "cashunused", "mcfassgrp");
            Object mainCfItem = this.getModel().getValue("maincfitem", index);
            if (null == mainCfItem) {
                this.getView().setEnable(Boolean.FALSE, "maincfamt");
            } else {
                this.getView().setEnable(Boolean.TRUE, "maincfamt");
            }
            model.setValue("maincf", model.getValue("maincfitem", index));
            model.setValue("mcfassgrp", model.getValue("maincfassgrp"), index);
            model.setValue("maincfamt", model.getValue("maincfamount", index));
        } else {
            this.getView().setEnable(Boolean.FALSE, "maincfamt");
        }
        if (showSupp) {
            if (isOnlySupp()) {//纯补充分录
                view.setVisible(true, "suppcf", "suppcfamt", "pltotal", "plunused");
            } else {
                view.setVisible(true, "suppcf", "suppcfamt");
                view.setVisible(false, "pltotal", "plunused");
            }
            if (!showMain) {
                view.setVisible(true, "suppcfamt");
            }
            model.setValue("suppcf", model.getValue("suppcfitem", index));
            model.setValue("suppcfamt", model.getValue("suppcfamount", index));
        }
        cache.remove("showCashFlow");
    }

    private boolean isOnlySupp() {
        // True only when the cached cash-account count is missing or 0 and the P&L count is
        // present and not 0. For example, cashAcctCount 0 with plAcctCount 2 gives true, while no
        // cached counts at all gives false.
        String cashAcctCount = this.getPageCache().get("cashAcctCount");
        String plAcctCount = this.getPageCache().get("plAcctCount");
        if ((cashAcctCount != null && !"0".equals(cashAcctCount)) || (plAcctCount == null || "0".equals(plAcctCount))) {
            return false;
        }
        return true;
    }

    private void updateMainCFRef(ChangeData[] data, int index) {
        // localSet comes from the cash-flow status service and flips the sign of amounts seeded
        // below.
        boolean localSet = getService(VoucherEditCashFlowStatusManager.class).isLocalSet();
        IDataModel model = this.getModel();
        DynamicObject newV = (DynamicObject) data[0].getNewValue();
        DynamicObject oldV = (DynamicObject) data[0].getOldValue();
        // Clearing the main item clears its amount, switches the panel to show only the
        // supplementary part, and clears and disables the supplementary item.
        if (newV == null) {
            model.setValue("maincfamt", null, index);
            this.getService(VoucherEditCashFlowPanelManager.class).showCashFlow(false, true, index);
            model.setValue("suppcf", null, index);
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"suppcf"});
        } else {
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"suppcf", "maincfamt"});
            DynamicObject suppCF = (DynamicObject) model.getValue("suppcf");
            BigDecimal suppcfAmt = BigDecimal.ZERO;
            // A first choice of main item seeds maincfamt from the row: credit minus debit, times
            // a sign that flips once for direction o and once more under localSet. For example,
            // credit 0, debit 100, direction o and no localSet give (0 - 100) * -1 = 100.
            if (oldV == null) {
                BigDecimal cof = BigDecimal.ONE;
                if ("o".equals(newV.getString("direction"))) {
                    cof = cof.negate();
                }
                if (localSet) {
                    cof = cof.negate();
                }
                BigDecimal crLoc = (BigDecimal) model.getValue(KEY_CRLOC, index);
                BigDecimal drLoc = (BigDecimal) model.getValue(KEY_DRLOC, index);
                BigDecimal maincfAmt = crLoc.subtract(drLoc).multiply(cof);
                DynamicObject acct = (DynamicObject) model.getValue(KEY_ACCOUNT, index);
                // For P&L accounts, an item with isdealactivity hides the supplementary part, and
                // otherwise a chosen supplementary item gets debit minus credit. For non-cash
                // accounts, or under localSet, the test is reversed: an item without
                // isdealactivity hides it, and one with it gets credit plus debit. Cash accounts
                // without localSet take neither branch.
                if (GLUtil.isPLAcct(acct)) {

                    if (newV.getBoolean("isdealactivity")) {
                        this.getService(VoucherEditCashFlowPanelManager.class).hideCashFlow(false, true, index);
                    } else {
                        if (suppCF != null) {
                            suppcfAmt = drLoc.subtract(crLoc);
                        }
                    }
                } else if (!GLUtil.isCashAcct(acct) || localSet) {
                    if (!newV.getBoolean("isdealactivity")) {
                        this.getService(VoucherEditCashFlowPanelManager.class).hideCashFlow(false, true, index);
                    } else {
                        if (suppCF != null) {
                            suppcfAmt = crLoc.add(drLoc);
                        }
                    }
                }

                model.setValue("maincfamt", maincfAmt);
                // The supplementary amount is written only when non-zero, so a zero result leaves
                // any existing value in place.
                if (suppcfAmt.signum() != 0) {
                    model.setValue("suppcfamt", suppcfAmt);
                }
            } else {
                // When the item's direction changes, cashunused moves by twice the panel amount
                // and the amount is negated; for direction i the move uses the negated amount. For
                // example, maincfamt 30 switching to direction i lowers cashunused by 60 and sets
                // maincfamt to -30.
                if (!oldV.getString("direction").equals(newV.getString("direction"))) {
                    BigDecimal oldMainCFAmt = (BigDecimal) model.getValue("maincfamt");
                    if ("i".equals(newV.getString("direction"))) {
                        oldMainCFAmt = oldMainCFAmt.negate();
                    }
                    BigDecimal oldUsed = (BigDecimal) model.getValue("cashunused");
                    oldUsed = oldUsed.add(BigDecimal.valueOf(2).multiply(oldMainCFAmt));
                    model.setValue("cashunused", oldUsed);
                    model.setValue("maincfamt", ((BigDecimal) model.getValue("maincfamt")).negate());
                }
                // The supplementary item is then cleared and hidden, or shown, by the same
                // isdealactivity rules as on a first choice.
                DynamicObject acct = (DynamicObject) model.getValue(KEY_ACCOUNT, index);
                if (GLUtil.isPLAcct(acct)) {
                    if (newV.getBoolean("isdealactivity")) {
                        model.setValue("suppcf", null, index);
                        this.getService(VoucherEditCashFlowPanelManager.class).hideCashFlow(false, true, index);
                    } else {
                        this.getService(VoucherEditCashFlowPanelManager.class).showCashFlow(false, true, index);
                    }
                } else {
                    if (!GLUtil.isCashAcct(acct) || localSet) {
                        if (!newV.getBoolean("isdealactivity")) {
                            model.setValue("suppcf", null, index);
                            this.getService(VoucherEditCashFlowPanelManager.class).hideCashFlow(false, true, index);
                        } else {
                            this.getService(VoucherEditCashFlowPanelManager.class).showCashFlow(false, true, index);
                        }
                    }
                }
            }
        }
        // The assist group field is shown only for an item with isassist, and it is always
        // cleared, so each item change starts with an empty assist group.
        Boolean isassist = this.checkIsassist(newV);
        this.getView().setVisible(isassist, new String[]{"mcfassgrp"});
        this.getModel().setValue("mcfassgrp", null);
    }

    private Boolean checkIsassist(DynamicObject mainCF) {
        return null != mainCF && mainCF.getBoolean("isassist");
    }

    private void updateSuppFromMain(BigDecimal newValue, int index) {
        this.getService(VoucherEditCashFlowCalculator.class).updateSuppFromMain(newValue, index);
    }

    /**
     * 填入未分配金额
     *
     * @param data
     * @param key
     */
    private void changeCFUnused(ChangeData[] data, String key, int index) {
        // Applies the change in amount to the named unused total. plunused loses the change, and
        // so does cashunused unless the main item's direction is o, in which case it gains it. For
        // example, maincfamount going from 20 to 50 under direction o raises cashunused by 30. A
        // zero change writes nothing, and a null old value or total counts as zero.
        BigDecimal newValue = (BigDecimal) data[0].getNewValue();
        BigDecimal oldValue = (BigDecimal) data[0].getOldValue();
        oldValue = oldValue == null ? BigDecimal.ZERO : oldValue;
        BigDecimal balance = newValue.subtract(oldValue);
        if (balance.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        IDataModel model = this.getModel();
        BigDecimal value = (BigDecimal) model.getValue(key);
        if (value == null) {
            value = BigDecimal.ZERO;
        }
        switch (key) {
            case "cashunused": {
                // The panel's item is used when set, and otherwise the row's stored maincfitem
                // decides the direction.
                DynamicObject maincf = (DynamicObject) model.getValue("maincf");
                if (maincf == null) {
                    maincf = (DynamicObject) model.getValue("maincfitem", index);
                }
                if (maincf != null) {
                    if ("o".equals(maincf.getString("direction"))) {
                        value = value.subtract(balance.negate());
                    } else {
                        value = value.subtract(balance);
                    }
                } else {
                    value = value.subtract(balance);
                }
                break;
            }
            case "plunused":
                value = value.subtract(balance);
                break;
        }
        model.setValue(key, value);
    }

    private void updateSuppCFRef(ChangeData[] data, int index) {
        // Clearing the item zeroes suppcfamt. On a first choice, when a main item is set and the
        // entry is not supplementary-only, the calculator derives the amount from maincfamt.
        // Otherwise the amount is the row's credit, or minus its debit when the credit is zero,
        // negated again under localSet; for example, credit 0 and debit 40 give -40. Replacing an
        // existing item follows the same split without the isOnlySupp test.
        IDataModel model = this.getModel();
        boolean localSet = getService(VoucherEditCashFlowStatusManager.class).isLocalSet();
        BigDecimal resultAmt;
        if (data[0].getNewValue() == null) {
            model.setValue("suppcfamt", 0, index);
        } else if (data[0].getOldValue() == null) {
            if (!isOnlySupp() && model.getValue("maincf") != null) {
                resultAmt = (BigDecimal) model.getValue("maincfamt");
                this.getService(VoucherEditCashFlowCalculator.class).updateSuppFromMain(resultAmt, index);
            } else {
                resultAmt = (BigDecimal) model.getValue(KEY_CRLOC, index);
                if (resultAmt.abs().compareTo(BigDecimal.ZERO) == 0) {
                    resultAmt = ((BigDecimal) model.getValue(KEY_DRLOC, index)).negate();
                }
                if (localSet) {
                    resultAmt = resultAmt.negate();
                }
                this.getModel().setValue("suppcfamt", resultAmt);
            }
        } else if (model.getValue("maincf") != null) {
            resultAmt = (BigDecimal) model.getValue("maincfamt");
            this.getService(VoucherEditCashFlowCalculator.class).updateSuppFromMain(resultAmt, index);
        } else {
            resultAmt = (BigDecimal) model.getValue(KEY_CRLOC, index);
            if (resultAmt.abs().compareTo(BigDecimal.ZERO) == 0) {
                resultAmt = ((BigDecimal) model.getValue(KEY_DRLOC, index)).negate();
            }
            if (localSet) {
                resultAmt = resultAmt.negate();
            }
            this.getModel().setValue("suppcfamt", resultAmt);
        }
    }

    private void collectTotalAmt(ChangeData[] data, BigDecimal factor) {
        // Keeps the running totals in step with one row edit. The change in amount times factor is
        // added to both the total and the unused amount of the cash pair and, separately, of the
        // P&L pair. Rows without an account and zero changes leave them alone, and nulls count as
        // zero. For example, a debit going from 20 to 70 on a cash account adds 50 to cashtotal
        // and cashunused.
        IDataModel model = this.getModel();
        int index = data[0].getRowIndex();
        DynamicObject account = (DynamicObject) model.getValue(KEY_ACCOUNT, index);
        if (account == null) {
            return;
        }
        BigDecimal oldValue = (BigDecimal) data[0].getOldValue();
        if (oldValue == null) {
            oldValue = BigDecimal.ZERO;
        }
        BigDecimal newValue = (BigDecimal) data[0].getNewValue();
        if (newValue == null) {
            newValue = BigDecimal.ZERO;
        }
        BigDecimal diff = newValue.subtract(oldValue).multiply(factor);
        if (diff.signum() == 0) {
            return;
        }
        if (GLUtil.isCashAcct(account)) {
            BigDecimal cashTotal = (BigDecimal) model.getValue("cashtotal");
            cashTotal = cashTotal.add(diff);
            BigDecimal cashunused = (BigDecimal) model.getValue("cashunused");
            cashunused = cashunused.add(diff);
            model.setValue("cashtotal", cashTotal);
            model.setValue("cashunused", cashunused);
        }
        if (GLUtil.isPLAcct(account)) {
            BigDecimal pltotal = (BigDecimal) model.getValue("pltotal");
            pltotal = pltotal.add(diff);
            BigDecimal plunused = (BigDecimal) model.getValue("plunused");
            plunused = plunused.add(diff);
            model.setValue("pltotal", pltotal);
            model.setValue("plunused", plunused);
        }

    }

    /**
     * 本币和币种是否相等
     *
     * @param rowInt
     * @return
     */
    private boolean isEqLocalCur(int rowInt) {
        // Same rule as isCur_LEquCur: a missing row currency counts as local, and otherwise the
        // ids decide.
        DynamicObject curLoc = (DynamicObject) this.getModel().getValue("localcur");
        DynamicObject curreny = (DynamicObject) this.getModel().getValue(KEY_CURRENCY, rowInt);
        if (curreny == null) {
            return true;
        }
        if (curLoc != null && curreny != null && (curLoc.getLong("id") == curreny.getLong("id"))) {
            return true;
        }
        return false;
    }

    /**
     * 科目变化时初始化币种为记账本位币
     *
     * @param data
     */
    private void initCurrency(ChangeData[] data) {
        // Sets the changed row's currency to local whenever a new account is chosen, which sets
        // the rate through the currency case; an empty change set or a cleared account leaves it.
        // localcur must be set, since its id is read without a null check.
        if (data == null || data.length <= 0) {
            return;
        }
        DynamicObject account = (DynamicObject) data[0].getNewValue();
        if (account == null) {
            return;
        }
        DynamicObject curLoc = (DynamicObject) this.getModel().getValue("localcur");
        long curLocId = curLoc.getLong("id");
        this.getModel().setValue(KEY_CURRENCY, curLocId, data[0].getRowIndex());
    }

    /**
     * The tree_parent_id custom param may arrive as a Map or as JSON text. Its value entry is
     * parsed as the template category id, whose org becomes the default org, falling back to the
     * login org when the category is not found. When no map results, org and book are left unset.
     */
    @SuppressWarnings("rawtypes")
    private void initOrgAndBooks() {

        // 区分不同组织 凭证类别选择级别时，凭证类别组织的区分，否则识别组织与登录组织一致
        Object groupObj = this.getView().getFormShowParameter().getCustomParam("tree_parent_id");
        Map<String, String> groupMap = (groupObj instanceof Map) ? (Map<String, String>) groupObj
                : SerializationUtils.fromJsonString(String.valueOf(groupObj), Map.class);
        if (groupMap != null) {
            long groupId = Long.parseLong(groupMap.get("value"));// 模版凭证类别Id
            DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, "gl_templatevouchergroup");
            long orgId = 0L;
            if (null != group) {
                orgId = group.getLong("org_id");
            } else {
                orgId = RequestContext.get().getOrgId();// 登录组织id
            }
            this.getModel().setValue("org", orgId);// 默认核算组织
            // initBook runs immediately, so bookstype_id must already have been set by
            // initBooksType.
            this.initBook();

        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // For each deleted row the calculator is told first, and the panel's main item is cleared
        // when the row has an account and a main item is selected.
        for (int index : e.getRowIndexs()) {
            this.getService(VoucherEditCashFlowCalculator.class)
                    .handleDeleteRow(index);
            IDataModel model = this.getModel();
            if (model.getValue(KEY_ACCOUNT, index) != null && model.getValue("maincf") != null) {
                model.setValue("maincf", null);

            }
            // The row's entry is dropped from the cached preset map, so a later row that reuses
            // this index is preset again from scratch.
            String presetMap = this.getPageCache().get("presetmap");
            if (presetMap == null) {
                return;
            }
            Map<String, String> map = SerializationUtils.fromJsonString(presetMap, Map.class);
            map.remove(String.valueOf(index));
            this.getPageCache().put("presetmap", SerializationUtils.toJsonString(map));
        }
    }

    /**
     * 现金流量项目预置
     *
     * @param index
     * @param amtfield
     */
    private void presetCashFlowItem(int index, String amtfield) {
        // Acts only while a main or supplementary show flag is cached and the row has an account,
        // and only once per row, account and amount field as recorded in presetmap. Each show flag
        // that is used is removed, so its preset is applied a single time.
        IPageCache cache = this.getPageCache();
        if (cache.get("isShowMain") == null && cache.get("isShowSupp") == null) {
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject account = (DynamicObject) model.getValue(KEY_ACCOUNT, index);
        if (account == null) {
            return;
        }
        if (!firstPreset(String.valueOf(index), account.getString("id"), amtfield)) {
            return;
        }
        long orgId = ((DynamicObject) model.getValue("org")).getLong("id");
        DynamicObject assgrp = (DynamicObject) model.getValue(KEY_ASSGRP, index);
        long assgrpId = assgrp == null ? 0 : assgrp.getLong("id");

        Map<String, Long> presetCash = PresetCashItemUtil.getCashFlowItemIds(account, assgrpId, amtfield, orgId);
        // The util is called with the row's assist group id, or 0 when there is none. Both ids are
        // unboxed, so its map must contain mainitem and suppitem.
        long mainItemId = presetCash.get("mainitem");
        long suppItem = presetCash.get("suppitem");
        if (cache.get("isShowMain") != null) {
            model.setValue("maincf", mainItemId);
            cache.remove("isShowMain");
        }
        if (cache.get("isShowSupp") != null) {
            model.setValue("suppcf", suppItem);
            cache.remove("isShowSupp");
        }
        cachePresetInfo(String.valueOf(index), account.getString("id"), amtfield);
    }

    /**
     * 此行是否是第一次预置
     *
     * @param index
     * @param accountId
     * @param amtField
     * @return
     */
    private Boolean firstPreset(String index, String accountId, String amtField) {
        // presetmap maps a row index to accountId:amountField, and the result is false only when
        // this index holds the same account and the same field. For example, a stored
        // 101:debitlocal blocks a second debit preset for account 101 on that row, while
        // creditlocal or another account is allowed.
        String presetMap = this.getPageCache().get("presetmap");
        if (presetMap == null) {
            return true;
        } else {
            Map<String, String> map = SerializationUtils.fromJsonString(presetMap, Map.class);
            if (map.get(index) == null) {
                return true;
            } else {
                String[] parts = map.get(index).split(":");
                if (parts[0].equals(accountId)) {
                    if (amtField.equals(parts[1])) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Overwrites the entry for the row index, so only the latest account and field are kept for
     * each row, and stores the whole map back as JSON.
     */
    private void cachePresetInfo(String index, String accountId, String amtField) {
        String str = this.getPageCache().get("presetmap");
        Map<String, String> map = null;
        if (str != null) {
            map = SerializationUtils.fromJsonString(str, Map.class);
            map.put(index, accountId + ":" + amtField);
        } else {
            map = new HashMap();
            map.put(index, accountId + ":" + amtField);
        }
        this.getPageCache().put("presetmap", SerializationUtils.toJsonString(map));
    }

    /**
     * After an account change, presets use debitlocal when it is non-zero, and otherwise
     * creditlocal when that is non-zero; a row with neither amount is skipped.
     */
    private void presetAcoountChanged(DynamicObject account, int index) {
        BigDecimal dr = (BigDecimal) this.getModel().getValue(KEY_DRLOC, index);
        BigDecimal cr = (BigDecimal) this.getModel().getValue(KEY_CRLOC, index);
        if ((dr != null && dr.signum() != 0) || (cr != null && cr.signum() != 0)) {
            String amtField = (dr != null && dr.signum() != 0) ? KEY_DRLOC : KEY_CRLOC;
            this.presetCashFlowItem(index, amtField);
        }

    }

    /**
     * <p>
     * 借方金额字段变化事件
     * </p>
     *
     * @param data
     */
    private void changedDr(ChangeData[] data) {
        // A non-zero debit copies the current amountfor into debitori and zeroes creditori. When
        // the row is in local currency, debitori and amountfor are then set to the debit itself,
        // provided it is non-zero or the credit is empty or zero. A cleared debit stops before
        // that step. For example, setting a local row's debit to 60 makes debitori and amountfor
        // 60.
        BigDecimal drLoc = (BigDecimal) data[0].getNewValue();
        int index = data[0].getRowIndex();

        if (drLoc != null && drLoc.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal drOri = (BigDecimal) this.getModel().getValue(KEY_AMOUNTFOR, index);
            this.getModel().setValue("debitori", drOri, index);
            this.getModel().setValue("creditori", BigDecimal.ZERO, index);
        }

        if (isCur_LEquCur(index)) {
            BigDecimal crLoc = (BigDecimal) this.getModel().getValue(KEY_CRLOC, index);
            if (drLoc != null && drLoc.compareTo(BigDecimal.ZERO) != 0 || crLoc == null
                    || crLoc.compareTo(BigDecimal.ZERO) == 0) {

                if (drLoc == null) {
                    //删除本币借方金额
                    return;
                }
                // Setting amountfor raises its own change; dealLink then writes debitlocal as
                // amountfor times the row's localrate, which at rate 1 is the same 60.
                this.getModel().setValue("debitori", drLoc, index);
                //原币金额 = 改变值
                this.getModel().setValue(KEY_AMOUNTFOR, drLoc, index);
            }
        }
    }

    private void changedCr(ChangeData[] data) {
        // Mirror of changedDr for the credit side. For example, setting a local row's credit to 25
        // makes creditori 25, zeroes debitori and sets amountfor to 25.
        BigDecimal crLoc = (BigDecimal) data[0].getNewValue();
        int index = data[0].getRowIndex();
        if (crLoc != null && crLoc.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal crOri = (BigDecimal) this.getModel().getValue(KEY_AMOUNTFOR, index); // 获取原币金额值
            this.getModel().setValue("creditori", crOri, index);
            this.getModel().setValue("debitori", BigDecimal.ZERO, index);
        }

        if (isCur_LEquCur(index)) {
            BigDecimal drLoc = (BigDecimal) this.getModel().getValue(KEY_DRLOC, index);
            if (crLoc != null && crLoc.compareTo(BigDecimal.ZERO) != 0 || drLoc == null
                    || drLoc.compareTo(BigDecimal.ZERO) == 0) {

                if (crLoc == null) {
                    //删除本币贷方金额
                    return;
                }
                this.getModel().setValue("creditori", crLoc, index);
                this.getModel().setValue(KEY_AMOUNTFOR, crLoc, index);
            }
        }
    }

    private void changedAmountfor(ChangeData[] data) {
        // Pairs the new original amount with the row's current rate and direction and passes them
        // on to dealLink.
        int index = data[0].getRowIndex();
        String entrydc = (String) this.getModel().getValue("entrydc", index);// 原币字段变化
        BigDecimal amountfor = (BigDecimal) data[0].getNewValue();
        BigDecimal rate = (BigDecimal) this.getModel().getValue("localrate", index);
        this.dealLink(index, entrydc, amountfor, rate);
    }

    private void changedRate(ChangeData[] data) {
        // Pairs the new rate with the row's current amountfor and direction, so a rate edit
        // recomputes the local amount.
        int index = data[0].getRowIndex();
        String entrydc = (String) this.getModel().getValue("entrydc", index);
        BigDecimal amountfor = (BigDecimal) this.getModel().getValue(KEY_AMOUNTFOR, index);// 汇率字段变化
        BigDecimal rate = (BigDecimal) data[0].getNewValue();
        this.dealLink(index, entrydc, amountfor, rate);
    }

    /**
     * 原币金额、汇率和本币金额的关联逻辑
     *
     * @param index
     * @param entrydc
     * @param amountfor 原币金额
     * @param rate      汇率
     */
    private void dealLink(int index, String entrydc, BigDecimal amountfor, BigDecimal rate) {
        // A zero rate leaves the row untouched. Direction 1 writes amountfor to debitori, clears
        // creditori and sets debitlocal to amountfor times rate; any other direction does the same
        // on the credit side. For example, amountfor 50 at rate 6.5 on direction 1 gives
        // debitlocal 325. Both amountfor and rate must be non-null.
        if (rate.equals(BigDecimal.ZERO)) {
            return;
        }
        if ("1".equals(entrydc)) {
            this.getModel().setValue("debitori", amountfor, index);
            this.getModel().setValue("creditori", null, index);
            this.getModel().setValue(KEY_DRLOC, amountfor.multiply(rate), index);

        } else {
            this.getModel().setValue("creditori", amountfor, index);
            this.getModel().setValue("debitori", null, index);
            this.getModel().setValue(KEY_CRLOC, amountfor.multiply(rate), index);
        }
    }

    private VoucherEditView getVoucherEditView() {
        // Created on first use from the current view, model and page cache, then reused for every
        // later call.
        if (null == voucherEditView) {
            voucherEditView = new VoucherEditView(this.getView(), this.getModel(), this.getPageCache());
        }
        return voucherEditView;
    }

    /**
     * Every service lookup in this class, including the cash-flow calculator, panel manager and
     * status manager, goes through the shared VoucherEditView.
     */
    public <T> T getService(Class<T> clazz) {
        return getVoucherEditView().getService(clazz);
    }
}
