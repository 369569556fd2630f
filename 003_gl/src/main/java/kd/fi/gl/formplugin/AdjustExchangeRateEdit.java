/*
 * Drives the edit form of a period-end exchange-rate adjustment scheme. Lifecycle hooks (create,
 * load, bind, copy, import) fill defaults, load the multi-currency combo from the enabled
 * local-currency configs of the selected org and book type, and show or hide controls. Lookup (F7)
 * listeners limit org, book type, currency, account, voucher type and target-currency choices to
 * that org and book type. Property changes clear or prune entry rows and fill exchange rates,
 * rounding each rate to a per-row scale kept in the page cache. Switching the book type runs
 * through a close callback and then a confirmation, which share the page-cache keys "oldBookId",
 * "newBookId" and "exchangeBook".
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.UserAvatarEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.AccountType;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.formplugin.finalprocess.FPAssgrpDescLengthConfig;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.GLFabulousOperation;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PeriodEndingSolveUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.ValidateUtils;

/**
 * 期末调汇方案编辑界面插件
 */
public class AdjustExchangeRateEdit extends AbstractBillPlugIn implements ClickListener {
    /**
     * Key of the avatar control that afterLoadData binds to the creator reference property.
     */
    private static final String KEY_USERAVATAR = "useravatarfield";
    private static final String KEY_CREATOR = "creator";
    private static final String BTN_VIEWRATE = "viewrate";
    /**
     * Voucher buttons: hidden on new and copied bills, which are not yet saved, and shown again
     * only after a save succeeds.
     */
    private static final String BTN_GENVOUCHER = "generatevoucher";
    private static final String BTN_QUERYVOUCHER = "queryvoucher";
    private static final String BTN_DELETEVOUCHER = "deletevoucher";

    @Override
    public void afterLoadData(EventObject e) {
        // Runs once the bill data is loaded. It rebuilds the assist-group summaries, fills the
        // multi-currency combo and sets the creator department and avatar.
        super.afterLoadData(e);

        //主表格处显示摘要
        IDataModel model = getModel();
        // Each account row's "assgrpdesc" text is rebuilt from its "assgrpentry" sub-rows, with
        // the length limits configured for this entity, so the grid shows a readable summary.
        DynamicObjectCollection coll = getModel().getEntryEntity("accountentry");
        for (DynamicObject row : coll) {
            DynamicObjectCollection assgrpEntry = row.getDynamicObjectCollection("assgrpentry");
            String desc = FPFormUtil.getDesc(assgrpEntry, FPAssgrpDescLengthConfig.fromProperty("gl_adjustexchangerate"));
            row.set("assgrpdesc", desc);
        }

        // These strings are used only as null checks; the ids are then read from the same
        // DynamicObjects.
        String org = null == model.getValue("org") ? null : model.getValue("org").toString();
        String bookstype = null == model.getValue("bookstype") ? null : model.getValue("bookstype").toString();
        if (org != null && bookstype != null) {
            long orgId = ((DynamicObject) model.getValue("org")).getLong("id");
            long bookstypeId = ((DynamicObject) model.getValue("bookstype")).getLong("id");
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookstypeId);
            if (book != null) {
                long accountTableId = book.getAccountTableId();
                // An account table id of 0 means the book has no chart of accounts. The early
                // return also skips setDptName and the avatar binding below.
                if (accountTableId == 0) {
                    getView().showMessage(ResManager.loadKDString("账簿没有设置科目表，请完善。", "AdjustExchangeRateEdit_0", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                initMulCurAdjustItem(orgId, bookstypeId);
            }
        }
        setDptName();

        UserAvatarEdit image = getControl(KEY_USERAVATAR);
        image.setRefBasedataProp(KEY_CREATOR);
    }

    /**
     * Fills the "mulcuradjust" combo with one item per enabled local-currency config, and hides
     * the combo when there are none. Each item's value is the config number; the field later
     * stores a comma-separated list of these numbers.
     */
    private void initMulCurAdjustItem(Long orgId, Long booksTypeId) {
        ComboEdit mulCurAdjustEdit = (ComboEdit) getView().getControl("mulcuradjust");
        Collection<LocalCurrencyConfigVO> configs = LocalCurrencyConfigService.queryEnableCurrencies(orgId, booksTypeId);
        getView().setVisible(CollectionUtils.isNotEmpty(configs),"mulcuradjust");
        List<ComboItem> mulCurAdjustItem = new ArrayList<>(configs.size());
        for (LocalCurrencyConfigVO enableCurrency : configs) {
            ComboItem comboItem = new ComboItem();
            ILocaleString name = enableCurrency.getName();
            // The caption needs a LocaleString, so any other ILocaleString is converted through
            // its map form.
            if (name instanceof LocaleString) {
                comboItem.setCaption((LocaleString) name);
            } else {
                comboItem.setCaption(LocaleString.fromMap(name));
            }
            comboItem.setValue(enableCurrency.getNumber());
            mulCurAdjustItem.add(comboItem);
        }
        mulCurAdjustEdit.setComboItems(mulCurAdjustItem);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turning off the data-change check means that closing the form never asks about unsaved
        // edits.
        super.beforeClosed(e);
        //关闭时不检查数据变更
        e.setCheckDataChange(Boolean.FALSE);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // A click on the assist-group summary opens the assist-dimension editor (see click and
        // showAssgrpEdit).
        addClickListeners("assgrpdesc");
        //对核算组织的参照设置过滤条件
        BasedataEdit orgEdit = getControl("org");
        if (orgEdit != null) {
            // Adds the accounting-org filter, checked against view permission on this entity, to
            // the org lookup list.
            orgEdit.addBeforeF7SelectListener(e -> {
                //核算组织必须是可以核算的核算组织的过滤条件
                QFilter filter = AccSysUtil.getAcctOrgFilter(getView().getEntityId(), false, PermissonType.VIEW);
                ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
                ListFilterParameter filterParam = showParam.getListFilterParameter();
                filterParam.getQFilters().add(filter);
            });
        }

        addItemClickListeners(BTN_VIEWRATE);
        BasedataEdit loccurrency = getControl("loccurrency");

        // Excludes source currencies that the currency entry already uses, plus the book's base
        // currency in some cases. Nothing is excluded in multi-currency mode (adjuststyle "2" with
        // a non-empty mulcuradjust), because there the same source currency may repeat with
        // different target currencies.
        loccurrency.addBeforeF7SelectListener(e -> {
            IDataModel model = getModel();
            Set<Object> currencyPks = new HashSet<>();
            if (StringUtils.isEmpty((String) getModel().getValue("mulcuradjust")) || !"2".equals(getModel().getValue("adjuststyle"))) {
                int locentryrow = model.getEntryRowCount("locentry");
                for (int i = 0; i < locentryrow; i++) {
                    DynamicObject currency = (DynamicObject) model.getValue("loccurrency", i);
                    if (currency != null) {
                        currencyPks.add(currency.getPkValue());
                    }
                }
                long orgId = (long) getModel().getValue("org_id");
                long booksType = (long) getModel().getValue("bookstype_id");
                // The base currency is excluded when the book has no enabled local currencies or
                // no local currency is chosen. Example: adjuststyle "1" with mulcuradjust "A" and
                // configs present leaves the base currency selectable.
                if (LocalCurrencyConfigService.queryEnableCurrencies(orgId, booksType).isEmpty() || StringUtils.isEmpty((String) getModel().getValue("mulcuradjust"))) {
                    AccountBookInfo bookInfo = new AccountBookInfo(orgId, booksType);
                    currencyPks.add(bookInfo.getBaseCurrencyId());
                }
            }

            if (!currencyPks.isEmpty()) {
                QFilter filter = new QFilter("id", "not in", currencyPks);
                ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
                ListFilterParameter filterParam = showParam.getListFilterParameter();
                filterParam.getQFilters().add(filter);
            }
        });
        BasedataEdit placcountid = getControl("placcountid");
        BasedataEdit lossaccount = getControl("lossaccount");
        // Gain and loss accounts must be leaf accounts that are not flagged for period-end
        // adjustment. The designated-account column below asks for flagged accounts but also
        // allows non-leaf accounts.
        placcountid.addBeforeF7SelectListener(e -> addAccountFilter(e, false, true));
        lossaccount.addBeforeF7SelectListener(e -> addAccountFilter(e, false, true));
        BasedataEdit accountid = getControl("accountid");
        accountid.addBeforeF7SelectListener(e -> addAccountFilter(e, true, false));

        BasedataEdit vouchertypeid = getControl("vouchertypeid");
        // Limits voucher types to base data visible to the current org.
        vouchertypeid.addBeforeF7SelectListener(e -> {
            long orgId = (long) getModel().getValue("org_id");

            List<QFilter> qFilters = new ArrayList<>();
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId);
            qFilters.add(qFilter);
            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        });

        BasedataEdit bookstype = getControl("bookstype");
        // checkBookstype may cancel the lookup when the org is empty or has no books. Otherwise
        // the list is narrowed to the book types of this org's books, and closing it goes to
        // closedCallBack with action "changeBook".
        bookstype.addBeforeF7SelectListener(e -> {
            //判断核算组织是否为空
            checkBookstype(e);
            ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
            //只允许选择本组织下的账簿对应的账簿类型。
            Object orgId = getModel().getValue("org_id");
            DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", "bookstype", new QFilter("org", "=", orgId).toArray());
            List<Object> booktypeIds = new ArrayList<>();
            for (DynamicObject b : books) {
                booktypeIds.add(b.get("bookstype"));
            }
            showParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", booktypeIds));
            showParam.setCloseCallBack(new CloseCallBack(this, "changeBook"));//选择后确认是否切换账簿
        });
        //设置辅助项支持多层次基础资料的过滤
        BasedataEdit ass = getControl("value");
        // The assist value field may hold multi-level base data, so a dedicated listener builds
        // its filter.
        ass.addBeforeF7SelectListener(new FlexBasedataBeforeF7SelectListener());
        BasedataEdit tarCurCtrl = getControl("tarcur");
        tarCurCtrl.addBeforeF7SelectListener(this::addTarCurFilter);
    }

    /**
     * Builds the allowed target currencies: the book's base currency plus the currencies of
     * enabled configs whose number is in mulcuradjust. It then removes the row's own source
     * currency and every target already paired with that source in any row. Example: base 1,
     * configs A→2 and B→3, mulcuradjust "A,B", source 2, and an existing pair (2,3): {1,2,3}
     * becomes {1,3} and then {1}.
     */
    private void addTarCurFilter(BeforeF7SelectEvent e) {
        checkBookstype(e);
        String value = (String) this.getModel().getValue("mulcuradjust");
        Set<Long> mulCurIds = new HashSet<>();
        long orgId = (long) getModel().getValue("org_id");
        long booksType = (long) getModel().getValue("bookstype_id");
        AccountBookInfo bookInfo = new AccountBookInfo(orgId, booksType);
        // 本位币可选择
        mulCurIds.add(bookInfo.getBaseCurrencyId());
        if (value != null) {
            Set<String> mulCurItems = new HashSet<>();
            Collections.addAll(mulCurItems, value.split(","));
            // Splitting strings such as ",A," yields blank parts; they are removed so they never
            // match a config number.
            mulCurItems.removeIf(StringUtils::isBlank);
            for (LocalCurrencyConfigVO config : LocalCurrencyConfigService.queryEnableCurrencies(orgId, booksType)) {
                if (mulCurItems.contains(config.getNumber())) {
                    mulCurIds.add(config.getCurrencyId(orgId, booksType));
                }
            }
        }
        int row = e.getRow();
        Long srcCurId = (Long) getModel().getValue(GLField.id_("loccurrency"), row);
        // 目标币别不能与源币别一致
        mulCurIds.remove(srcCurId);
        Map<Long, Set<Long>> curMap = getCurMap();
        // getCurMap covers every row, including the current one, so the row's present target also
        // drops out of its own choices.
        mulCurIds.removeAll(curMap.getOrDefault(srcCurId, new HashSet<>()));
        e.addCustomQFilter(new QFilter("id", "in", mulCurIds));
    }

    /**
     * Maps each source currency id in the currency entry to the set of target currency ids paired
     * with it across all rows.
     */
    private Map<Long, Set<Long>> getCurMap() {
        int entryRowCount = this.getModel().getEntryRowCount("locentry");
        Map<Long, Set<Long>> oriCurIds = new HashMap<>(entryRowCount);
        for (int i = 0; i < entryRowCount; i++) {
            Long locCurId = (Long) getModel().getValue(GLField.id_("loccurrency"), i);
            Set<Long> mulCur = oriCurIds.getOrDefault(locCurId, new HashSet<>());
            mulCur.add((Long) getModel().getValue(GLField.id_("tarcur"), i));
            oriCurIds.put(locCurId, mulCur);
        }
        return oriCurIds;
    }

    /**
     * Builds the account lookup filter. isChangeCurrency chooses accounts flagged ("1") or not
     * flagged ("0") for period-end adjustment, and the account type follows adjusttype. The
     * resulting list replaces the lookup's filters rather than adding to them.
     */
    private void addAccountFilter(BeforeF7SelectEvent e, Boolean isChangeCurrency, boolean onlyLeafAccount) {
        if (!checkBookstype(e)) {
            return;
        }
        long orgId = (long) getModel().getValue("org_id");
        long bookstype = (long) getModel().getValue("bookstype_id");
        // A zero book type throws a business exception here, which stops the lookup before any
        // book query.
        checkBook(bookstype);
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookstype);
        // The account table comes from the book's current period, so the accounts offered match
        // the table in force for that period.
        long accountTableId = AccSysUtil.getCurPeriodAccountTableId(orgId, bookstype, bookInfo.getCurPeriodId());

        QFilter customeFilter;
        String fieldChangeCurrency = "ischangecurrency";
        if (isChangeCurrency) {
            customeFilter = new QFilter(fieldChangeCurrency, "=", "1");
        } else {
            customeFilter = new QFilter(fieldChangeCurrency, "=", "0");
        }

        // 对编辑框进行过滤，过滤出该期末调汇方案对应的科目表的科目
        String source = ((BasedataEdit) e.getSource()).getKey();
        String lossAcc = (String) getModel().getValue("adjusttype");
        // The three registered callers all use one of these keys, so the financial/budget type
        // filter is added for each of them.
        if (source.equals("accountid") ||  source.equals("placcountid")
                || source.equals("lossaccount")) {
            setFinancialOrBudgeFilter(customeFilter, lossAcc);
        }

        QFBuilder accountFilter =
                AccountUtils.getAccountFilter(orgId, accountTableId, bookInfo.getCurPeriodId(), onlyLeafAccount, customeFilter);
        ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter filterParam = showParam.getListFilterParameter();
        filterParam.setQFilters(accountFilter.toList());
    }

    private void checkBook(long bookstype) {
        if (bookstype == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择账簿类型。", "TransPLProgramsEdit_4", "fi-gl-formplugin", new Object[0]));
        }
    }

    /**
     * Returns false and cancels the lookup when the org is empty, with a tip. It also cancels when
     * the resolved org has no books.
     */
    private boolean checkBookstype(BeforeF7SelectEvent e) {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org == null) {
            e.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("核算组织为空，请选择核算组织。",
                    "AdjustExchangeRateEdit_1", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        long orgId = 0L;
        long curOrgId = org.getLong("id");
        // Only a business-unit org is used for the book lookup; any other org is checked as id 0.
        if (org != null && (AccSysUtil.isBizUnit(curOrgId))) {
            orgId = curOrgId;
        }
        HashMap<String, Object> booktype = getAllBookByOrg(orgId);
        // getAllBookByOrg stores 0 under "bookstype" when no book exists, which parses to 0 here.
        // It also shows the no-book tip itself.
        if (Long.parseLong(booktype.get("bookstype").toString()) == 0) {
            e.setCancel(true);
            return false;
        }
        return true;
    }

    /**
     * 如果调汇类型为预算，则过滤出预算科目，否则过滤出财务科目。
     *
     * @param qFilter 追加条件的过滤器
     * @param acc     adjustType
     */
    private void setFinancialOrBudgeFilter(QFilter qFilter, String acc) {
        // Only "1" selects financial accounts; "2", null or any other value falls through to
        // budget accounts.
        if ("1".equals(acc)) {//财务类型
            qFilter.and(new QFilter("accounttype.accounttype", "in", AccountType.FINANCIAL_ACCOUNT));
        } else {//预算类型
            qFilter.and(new QFilter("accounttype.accounttype", "in", AccountType.BUDGET_ACCOUNT));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The view-rate button opens a fixed external web page in the browser; no data from the
        // form is passed to it.
        if (BTN_VIEWRATE.equals(key)) {
            String whpjUrl = "http://www.boc.cn/sourcedb/whpj/";
            getView().openUrl(whpjUrl);
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        //复制不允许传递凭证
        getView().setVisible(Boolean.FALSE, BTN_GENVOUCHER, BTN_QUERYVOUCHER, BTN_DELETEVOUCHER);
        // A copy keeps its target-currency column only in multi-currency mode: adjuststyle "2"
        // with a mulcuradjust that is neither blank nor ",,".
        Object mulCurChoose = getModel().getValue("mulcuradjust");
        Object adjustStyle = getModel().getValue("adjuststyle");
        if (!"2".equals(adjustStyle) || StringUtils.isBlank(mulCurChoose) || ",,".equals(mulCurChoose)) {
            getView().setVisible(Boolean.FALSE, "tarcur");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //新建单据不允许传递凭证
        getView().setVisible(Boolean.FALSE, BTN_GENVOUCHER, BTN_QUERYVOUCHER, BTN_DELETEVOUCHER);

        //获取凭证摘要默认值,凭证日期类型默认为期末日期
        final String voucherDescPrefix = ResManager.loadKDString("期末调汇", "AdjustExchangeRateEdit_3", "fi-gl-formplugin", new Object[]{});
        // New bills get a localized default voucher summary.
        getModel().setValue("voucherdesc", voucherDescPrefix);

        getModel().setValue("voucherdatetype", "1");
        // setDefaultVouchertype runs before the permission check because it sets the org that
        // "org_id" is read from.
        setDptName();
        //设置默认值
        setDefaultVouchertype();

        //核算组织权限控制
        long orgId = (long) getModel().getValue("org_id");
        List<Long> orgIds = AccSysUtil.getAcctOrgPkList(getView().getEntityId(), false, PermissonType.VIEW);
        // If the user may view some accounting orgs but not the defaulted one, the org is cleared.
        // If the user may view none, both panels are locked.
        if (orgIds != null && !orgIds.isEmpty()) {
            if (!orgIds.contains(orgId)) {
                getModel().setValue("org", null);
            }
        } else {
            getView().setEnable(Boolean.FALSE, "titlepanelflex", "contentpanelflex");
        }

        setVisibleWhileAdjustRateByAssignedDate();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Refreshes the like count, caches the current book type for the switch check, and
        // restores captions, panel visibility, the adjust type and the multi-currency combo.
        super.afterBindData(e);
        setDefaultHeart();
        IDataModel model = getModel();
        DynamicObject book = (DynamicObject) getModel().getValue("bookstype");
        if (book != null) {
            String bookId = book.getString("id");
            // The cached "oldBookId" holds a book-type id as a string; closedCallBack compares the
            // chosen book type against it.
            getPageCache().put("oldBookId", bookId);
        }

        setPlAccountTitle((Boolean) getModel().getValue("bypl"));

        setVisibleWhileAdjustRateByAssignedDate();
        if (getModel().getValue("adjusttype") == null) {
            // Older or imported bills may lack an adjust type, so it is derived from the gain/loss
            // account.
            setAdjustType();
        }
        long orgId = Long.parseLong(String.valueOf(model.getValue("org_id")));
        long bookTypeId = Long.parseLong(String.valueOf(model.getValue("bookstype_id")));
        setAdjustTypeVisible(orgId,bookTypeId);
        this.initMulCurAdjustItem(orgId,bookTypeId);
    }

    /**
     * The adjust-type field is shown only for a budget book, and hidden when no book exists for
     * the org and book type.
     */
    private void setAdjustTypeVisible(long orgId, long booksTypeId){
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId,booksTypeId);
        if (accountBookInfo == null){
            getView().setVisible(false,"adjusttype");
            return;
        }
        getView().setVisible(accountBookInfo.isBudget(),"adjusttype");
    }

    /**
     * 设置调汇类型
     */
    private void setAdjustType() {
        // Derives the adjust type from the gain/loss account: a budget-type account gives "2"; any
        // other account, or no account, gives "1".
        IDataModel model = this.getModel();
        Object plAccDyn = model.getValue("placcountid");
        if (plAccDyn == null) {
            model.setValue("adjusttype", "1");
            return;
        }

        Long value = ((DynamicObject) plAccDyn).getLong("id");
        DynamicObject dyn = QueryServiceHelper.queryOne("bd_accountview", "accounttype.accounttype", new QFilter[]{new QFilter("id", "=", value)});
        String accType = dyn.getString("accounttype.accounttype");
        if (AccountType.isBudGetType(accType)) {
            model.setValue("adjusttype", "2");
        } else {
            model.setValue("adjusttype", "1");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("changeBook".equals(actionId)) {
            String oldId = this.getPageCache().get("oldBookId");//未切换账簿之前的账簿id。
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            if (rows.size() == 0) {
                return;
            }
            // The selected key is a book-type id, like the cached old id. It is stored as a string
            // so that confirmCallBack can hand it on.
            long newId = (long) rows.get(0).getPrimaryKeyValue();//新的账簿id。
            this.getPageCache().put("newBookId", newId + "");
            // The switch is confirmed only when the chosen book type differs. Picking the current
            // one again opens no confirmation.
            if (!(newId + "").equals(oldId)) {
                this.getView().showConfirm(ResManager.loadKDString("账簿切换，将清除单据信息，是否确认切换？", "AdjustExchangeRateEdit_4", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("submit", this));
            }
        } else if ("assgrpdesc".equals(actionId)) {
            // The editor returns the row index it was opened for, so results go back to that row
            // even if the current row has since changed.
            Map<String, Object> returnParams = (Map<String, Object>) returnData;
            Object rowIndexObj = returnParams.get("index");
            if (rowIndexObj == null) {
                return;
            }
            int rowIndex = Integer.parseInt(rowIndexObj.toString());
            Object jsonVal = returnParams.get("json");

            // Nothing is written when the editor returns no serialized rows; in that case even the
            // returned summary text is ignored.
            if (StringUtils.isNotBlank(jsonVal)) {
                DynamicObjectCollection returnDyns = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(jsonVal.toString());
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("accountentry", rowIndex);

                String express = (String) returnParams.get("express");
                if (StringUtils.isNotBlank(express)) {
                    // The summary is cut to at most 50 characters; a 60-character text keeps its
                    // first 50.
                    express = express.length() <= 50 ? express : express.substring(0, 50);
                    rowEntity.set("assgrpdesc", express);
                }

                setSubEntryData(rowEntity, returnDyns);
                this.getView().updateView("accountentry");
            }
        }
    }

    /**
     * Replaces the row's assist sub-rows with the returned ones. Clearing first drops any
     * dimension the editor removed. Value type "3" copies the text value; every other type copies
     * the base-data ids into the multi-value "value" collection.
     */
    private void setSubEntryData(DynamicObject rowEntity, DynamicObjectCollection returnDyns) {
        DynamicObjectCollection subEntries = rowEntity.getDynamicObjectCollection("assgrpentry");
        subEntries.clear();

        for (DynamicObject returnRow : returnDyns) {
            DynamicObject newRow = subEntries.addNew();
            newRow.set("fieldname_id", returnRow.getLong("fieldname_id"));
            String valuetype = returnRow.getString("fieldname.valuetype");
            if ("3".equals(valuetype)) {
                newRow.set("txtval", returnRow.getString("txtval"));
            } else {
                DynamicObjectCollection newBaseDataVals = newRow.getDynamicObjectCollection("value");
                newBaseDataVals.clear();

                DynamicObjectCollection baseDataVals = returnRow.getDynamicObjectCollection("value");
                if (baseDataVals != null && !baseDataVals.isEmpty()) {
                    for (DynamicObject baseDataVal : baseDataVals) {
                        DynamicObject newBaseDataVal = newBaseDataVals.addNew();
                        newBaseDataVal.set("fbasedataid_id", baseDataVal.getLong("fbasedataid_id"));
                    }
                }
                newRow.set("value", newBaseDataVals);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // On Yes the "exchangeBook" flag is set before the switch. setDefaultVouchertype reads it
        // later to keep the context org instead of recomputing book defaults, then removes it.
        if (e.getResult() == MessageBoxResult.Yes) {
            IFormView formView = (IFormView) e.getSource();
            String bookid = this.getPageCache().get("newBookId");//新的账簿id
            this.getPageCache().put("exchangeBook", "true");
            // Both confirmations this plugin raises use the same callback, so only the Yes result
            // decides here, not which dialog asked.
            PeriodEndingSolveUtil.exchangeBook(formView, bookid, "bookstype");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The like image and the assist summary share this click handler and are told apart by
        // control key.
        String key = ((Control) evt.getSource()).getKey();
        if ("thumbimg".equals(key)) {
            doFabulous();
        } else if ("assgrpdesc".equals(key)) {
            this.showAssgrpEdit();
        }
    }

    /**
     * Opens the assist-dimension editor for the current account row. It returns without opening
     * when there is no current row or account, or when the account has no assist dimensions.
     */
    private void showAssgrpEdit() {
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("accountentry");
        if (rowIndex < 0) {
            return;
        }

        DynamicObject entryRowEntity = model.getEntryRowEntity("accountentry", rowIndex);
        if (entryRowEntity == null) {
            return;
        }

        DynamicObject accountDyn = entryRowEntity.getDynamicObject("accountid");
        if (accountDyn == null) {
            return;
        }

        if (!accountDyn.getBoolean("isassist")) {
            return;
        }

        String jsonVal = null;
        DynamicObjectCollection assgrpEntryVals = entryRowEntity.getDynamicObjectCollection("assgrpentry");
        if (assgrpEntryVals != null && !assgrpEntryVals.isEmpty()) {
            // Existing sub-rows go over as a Base64 string, the same form that closedCallBack
            // decodes on return.
            jsonVal = SerializationUtils.serializeToBase64(assgrpEntryVals);
        }

        Map<String, Object> customParams = new HashMap<>();
        if (StringUtils.isNotBlank(jsonVal)) {
            customParams.put("json", jsonVal);
        }
        customParams.put("index", rowIndex);

        Object orgId = model.getValue("org_id");
        Object bookstypeId = model.getValue("bookstype_id");
        customParams.put("orgId", orgId);
        customParams.put("accountId", accountDyn.getPkValue());
        // The editor gets the org, account and book type so it can offer that account's
        // dimensions; "donotquery" is passed as true.
        customParams.put("donotquery", true);
        customParams.put("bookstypeId", bookstypeId);

        FPFormUtil.showFinalProcessAssgrpEdit(this.getView(), new CloseCallBack(this, "assgrpdesc"), customParams);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Voucher buttons reappear once the scheme is saved, matching the hiding done on new and
        // copied bills.
        if ("save".equals(operateKey)
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            //调汇方案保存成功以后允许传递凭证
            getView().setVisible(Boolean.TRUE, BTN_GENVOUCHER, BTN_QUERYVOUCHER, BTN_DELETEVOUCHER);
        } else if (BTN_QUERYVOUCHER.equalsIgnoreCase(operateKey)
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // After a successful query-voucher operation, the vouchers are shown through the
            // shared period-end helper.
            FPFormUtil.queryVcouher(this.getView());
        }
    }

    /**
     * Adds a like for the creator on this entity when the helper allows it, then refreshes the
     * count and icon.
     */
    public void doFabulous() {
        Long creator = ((DynamicObject) getModel().getValue(KEY_CREATOR)).getLong("id");
        if (GLFabulousOperation.isCanThumbUp(creator, "gl_adjustexchangerate")) {
            GLFabulousOperation.createFabulous(creator, "gl_adjustexchangerate");
            setDefaultHeart();
        }
    }

    public void setDefaultHeart() {
        Long creator = ((DynamicObject) getModel().getValue(KEY_CREATOR)).getLong("id");
        Label heart = getControl("heart");
        // A creator id of 0 shows a zero count without querying.
        if (creator != 0L) {
            int heartQu = GLFabulousOperation.getFabulousOne(creator, null, false, true);
            heart.setText(String.valueOf(heartQu));
        } else {
            heart.setText(String.valueOf(0));
        }

        // The icon is switched to the praised image only when isThumbUp returns false for this
        // creator and entity.
        if (!GLFabulousOperation.isThumbUp(creator, "gl_adjustexchangerate")) {
            Image image = getControl("thumbimg");
            image.setUrl("/icons/pc/state/praised.png");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = getModel();
        String key = e.getProperty().getName();
        String org = null;
        String bookstype = null;
        long orgId = 0;
        long bookstypeId = 0;
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();

        // Clearing the summary text to "" also deletes the assist sub-rows so the two stay
        // consistent.
        if (key.equals("assgrpdesc") && changeData.getNewValue().equals("")) {
            this.getModel().deleteEntryData("assgrpentry");
        }

        if (key.equals("org")) {
            // When "org" itself changed, a cleared org leaves org as null.
            org = model.getValue("org") == null ? null : ((DynamicObject) model.getValue("org")).toString();
        } else {
            org = model.getValue("org") == null ? null : ((DynamicObject) model.getValue("org")).toString();
        }

        if (key.equals("bookstype")) {
            // A cleared book type ends the handler here, so none of the field reactions below run
            // for that change.
            if (null == model.getValue("bookstype")) {
                return;
            }
            bookstype = ((DynamicObject) model.getValue("bookstype")).toString();
        } else {
            bookstype = model.getValue("bookstype") == null ? null : ((DynamicObject) model.getValue("bookstype")).toString();
        }

        if (org != null && bookstype != null) {
            orgId = ((DynamicObject) model.getValue("org")).getLong("id");
            bookstypeId = ((DynamicObject) model.getValue("bookstype")).getLong("id");

            AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookstypeId);
            if (book != null) {
                long accountTableId = book.getAccountTableId();
                // Same no-chart check as afterLoadData. It returns before the field reactions
                // below.
                if (accountTableId == 0) {
                    getView().showMessage(ResManager.loadKDString("账簿没有设置科目表，请完善。", "AdjustExchangeRateEdit_0", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                if ("bookstype".equals(key)) {
                    setAdjustTypeVisible(orgId,bookstypeId);
                    // A new book type resets the adjust type to financial and asks whether to
                    // switch. The new id is cached for confirmCallBack.
                    getModel().setValue("adjusttype", "1");
                    //编辑后切换账簿,清除单据
                    if (changeData.getNewValue() != null) {
                        this.getPageCache().put("newBookId", ((DynamicObject) changeData.getNewValue()).getPkValue() + "");
                        this.getView().showConfirm(ResManager.loadKDString("账簿切换，将清除单据信息，是否确认切换？",
                                "AdjustExchangeRateEdit_4", "fi-gl-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                                new ConfirmCallBackListener("submit", this));
                    }
                }
            }
        }
        //清空分录事件
        if (key.equals("setaccountgroup")) {
            clearAccountEntry();
        } else if (key.equals("setcuruencygroup")) {
            clearCuruencyEntry();
        } else if ("adjuststyle".equals(key)) {
            // Leaving multi-currency style prunes currency rows that only multi-currency mode
            // allows. The rate-by-date panel is then updated for the new style.
            if (!"2".equals(changeData.getNewValue())) {
                removeDuplicationCur(this.getModel(), "adjuststyle");
            }
            setVisibleWhileAdjustRateByAssignedDate();
        } else if ("loccurrency".equals(key)) {
            // Rates are filled from the rate table only in style "2"; other styles leave the rate
            // as entered.
            if ("2".equals(model.getValue("adjuststyle"))) {
                fillRate(rowIndex);
            }
        } else if ("rate".equals(key)) {
            Object newValue = changeData.getNewValue();
            if (newValue instanceof BigDecimal) {
                BigDecimal newDecimalVal = (BigDecimal) newValue;
                // A typed rate is rounded HALF_UP to the row's cached scale. Example: scale 6
                // turns 6.1234567 into 6.123457.
                setScale(rowIndex, newDecimalVal, model);
            }
        } else if ("bypl".equals(key)) {
            Boolean newValue = (Boolean) changeData.getNewValue();
            setPlAccountTitle(newValue);
            //损失科目随收益科目设置或清空
             model.setValue("lossaccount",newValue?model.getValue("placcountid"):null);
        } else if ("accountid".equals(key)) {
            clearAssgrp(changeData.getRowIndex());
        } else if ("adjusttype".equals(key)) { //调汇类型
            String newValue = (String) changeData.getNewValue();
            // Accounts are cleared only when a set type is changed to another value, not when a
            // type is first set from blank.
            if (StringUtils.isNotBlank(changeData.getOldValue()) && StringUtils.isNotEmpty(newValue)) {
                clearAccount();
            }
        }
        switch (key) {
            case "mulcuradjust":
                String oldValue = String.valueOf(changeData.getOldValue());
                String newValue = String.valueOf(changeData.getNewValue() == null ? "" : changeData.getNewValue());
                // Removal is detected by string length only. Example: "A,B" to "A" prunes rows,
                // while "A" to "A,B" does not.
                if (StringUtils.isNotBlank(changeData.getOldValue()) && oldValue.length() > newValue.length()) {
                    removeDuplicationCur(this.getModel(), "mulcuradjust");
                }
                break;
            case "tarcur":
                if ("2".equals(model.getValue("adjuststyle"))) {
                    fillRate(rowIndex);
                }
                break;
        }
    }

    /**
     * Prunes currency rows after mulcuradjust or adjuststyle changes, then refreshes the grid.
     * numToIds maps each enabled config number to its currency id; Collectors.toMap throws if two
     * configs share a number.
     */
    private void removeDuplicationCur(IDataModel model, String field) {
        DynamicObjectCollection locEntryDyn = (DynamicObjectCollection)model.getValue("locentry");
        long orgId = (long) model.getValue("org_id");
        long booksType = (long) model.getValue("bookstype_id");
        AccountBookInfo bookInfo = new AccountBookInfo(orgId, booksType);
        String mulCurChoose = (String) model.getValue("mulcuradjust");
        boolean mulCurIsEmpty = StringUtils.isBlank(mulCurChoose);
        Map<String, Long> numToIds = LocalCurrencyConfigService.queryEnableCurrencies(orgId, booksType).stream()
                .collect(Collectors.toMap(LocalCurrencyConfigVO::getNumber, configVO -> configVO.getCurrencyId(orgId, booksType)));
        if ("mulcuradjust".equals(field)) {
            if ("2".equals(model.getValue("adjuststyle"))) {
                Set<Long> chooseTarId = new HashSet<>(numToIds.size());
                if (!mulCurIsEmpty) {
                    // A number with no enabled config maps to null and so matches no row's target
                    // currency.
                    chooseTarId.addAll(Arrays.stream(mulCurChoose.split(",")).map(numToIds::get).collect(Collectors.toSet()));
                }
                chooseTarId.add(bookInfo.getBaseCurrencyId());
                // In style "2" only rows whose target is a chosen local currency or the book's
                // base currency survive.
                locEntryDyn.removeIf(dynamicObject -> !chooseTarId.contains(dynamicObject.getLong(GLField.id_("tarcur"))));
            } else {
                // In other styles each source currency may appear once; the first row for it is
                // kept and later duplicates are removed.
                Set<Long> chooseLocId = new HashSet<>(locEntryDyn.size());
                Iterator<DynamicObject> iterator = locEntryDyn.iterator();
                while (iterator.hasNext()) {
                    DynamicObject next = iterator.next();
                    if (chooseLocId.contains(next.getLong(GLField.id_("loccurrency")))) {
                        iterator.remove();
                    } else {
                        chooseLocId.add(next.getLong(GLField.id_("loccurrency")));
                    }
                }
            }
            if (mulCurIsEmpty) {
                // With no local currency chosen, a row with the base currency as source is
                // dropped, matching the lookup that hides the base currency then.
                locEntryDyn.removeIf(dynamicObject -> bookInfo.getBaseCurrencyId() == dynamicObject.getLong(GLField.id_("loccurrency")));
            }
        } else {
            // For an adjuststyle change, the code records whether a base-currency source row
            // exists, then drops every row whose target is an enabled local currency. If local
            // currencies are chosen and such a row existed, a fresh base-currency row is added
            // back without a target.
            Optional<DynamicObject> first = locEntryDyn.stream()
                    .filter(dynamicObject -> bookInfo.getBaseCurrencyId() == dynamicObject.getLong(GLField.id_("loccurrency"))).findFirst();
            locEntryDyn.removeIf(dynamicObject -> numToIds.containsValue(dynamicObject.getLong(GLField.id_("tarcur"))));
            if (!mulCurIsEmpty && first.isPresent()) {
                DynamicObject newRow = locEntryDyn.addNew();
                newRow.set("loccurrency", BusinessDataServiceHelper.loadSingleFromCache(bookInfo.getBaseCurrencyId(), "bd_currency"));
            }
        }
        getView().updateView("locentry");
    }

    /**
     * 清空账簿相关的由该方案使用的数据
     */
    private void clearAccount() {
        // Called when the adjust type changes. Accounts chosen under the old financial/budget type
        // are cleared because the lookups then offer the other type.
        IDataModel model = this.getModel();
        this.clearAccountEntry();
        model.setValue("placcountid", null);
        model.setValue("lossaccount",null);
    }

    private void setVisibleWhileAdjustRateByAssignedDate() {
        // The assigned-date rate panel is visible only for adjust style "3".
        String adjustRateByAssignedDate = "3";
        boolean visible = false;

        IFormView v = this.getView();
        IDataModel m = this.getModel();
        visible = m.getValue("adjuststyle").equals(adjustRateByAssignedDate) ? true : visible;
        v.setVisible(visible, "asigneddateratepanel");
    }

    private void clearAssgrp(int rowIndex) {
        // A negative row index, which means no row was affected, is ignored.
        if (rowIndex<0){
            return;
        }
        IDataModel model = this.getModel();
        model.setValue("assgrpdesc", "", rowIndex);
        model.getEntryRowEntity("accountentry", rowIndex).getDynamicObjectCollection("assgrpentry").clear();
    }

    private void setPlAccountTitle(Boolean newValue) {
        BasedataEdit lossAccountEdit = getControl("lossaccount");
        // The loss account is required only when gain and loss are booked separately. The captions
        // then name the gain account and its dimensions instead of the combined gain/loss account.
        lossAccountEdit.setMustInput(newValue);

        BasedataEdit plAccountEdit = getControl("placcountid");
        FlexEdit assgrpEdit = getControl("assgrp");

        if (newValue) {
            plAccountEdit.setCaption(new LocaleString(ResManager.loadKDString("汇兑收益科目", "AdjustExchangeRateEdit_5", "fi-gl-formplugin", new Object[0])));
            assgrpEdit.setCaption(new LocaleString(ResManager.loadKDString("收益科目核算维度", "AdjustExchangeRateEdit_6", "fi-gl-formplugin", new Object[0])));
        } else {
            plAccountEdit.setCaption(new LocaleString(ResManager.loadKDString("汇兑损益科目", "AdjustExchangeRateEdit_7", "fi-gl-formplugin", new Object[0])));
            assgrpEdit.setCaption(new LocaleString(ResManager.loadKDString("损益科目核算维度", "AdjustExchangeRateEdit_8", "fi-gl-formplugin", new Object[0])));
        }
    }

    /**
     * Looks up the rate at the current period's end date and writes it to the row, caching its
     * scale under "rate-scale-<row>". Missing org, book type, book or period leaves the row
     * unchanged.
     */
    private void fillRate(int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        //    添加币别汇率的按期末日期查找的默认设置
        IDataModel model = getModel();
        long orgId = model.getValue("org") == null ? 0 : (long) model.getValue("org_id");
        long bookTypeId = model.getValue("bookstype") == null ? 0 : (long) model.getValue("bookstype_id");
        if (orgId == 0 || bookTypeId == 0) {
            return;
        }
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (accountBookInfo == null) {
            return;
        }

        DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter("id", "=", accountBookInfo.getCurPeriodId()).toArray());
        if (curPeriodDyn == null) {
            return;
        }
        long currencyId = (long) model.getValue("loccurrency_id", rowIndex);
        long tarCurId = (long) model.getValue(GLField.id_("tarcur"),rowIndex);
        long exRateTableId = accountBookInfo.getExrateTableId();
        long baseCurrencyId = accountBookInfo.getBaseCurrencyId();
        BigDecimal exchangeRate;
        boolean fillRate;
        Collection<LocalCurrencyConfigVO> vos = LocalCurrencyConfigService.queryEnableCurrencies(orgId, bookTypeId);
        Optional<LocalCurrencyConfigVO> config = vos.stream()
                .filter(configVO -> configVO.getCurrencyId(orgId, bookTypeId) == tarCurId).findFirst();
        // Without a local-currency choice or enabled configs, the rate converts the source
        // currency into the book's base currency and needs only a source currency.
        if (model.getValue("mulcuradjust") == null || vos.isEmpty()) {
            fillRate = currencyId != 0;
        } else {
            // Otherwise the target's config supplies the rate table and the destination currency,
            // and both currencies must be set. A target without a config, such as the book's base
            // currency, falls back to the book's table and base currency.
            exRateTableId = config.map(configVO -> configVO.getExRateTableId(orgId, bookTypeId)).orElse(exRateTableId);
            baseCurrencyId = config.map(configVO -> configVO.getCurrencyId(orgId, bookTypeId)).orElse(baseCurrencyId);
            fillRate = currencyId != 0 && tarCurId != 0;
        }
        if (fillRate) {
            exchangeRate = GLUtil.getExchangeRate(exRateTableId, currencyId, baseCurrencyId, curPeriodDyn.getDate("enddate"));
            model.setValue("rate", exchangeRate, rowIndex);
            // A missing rate caches scale 8. Otherwise the fetched rate's own scale is kept, so
            // 6.1234 caches 4.
            String scale = (exchangeRate == null) ? "8" : String.valueOf(exchangeRate.scale());
            getPageCache().put("rate-scale-" + rowIndex, scale);
        }
    }

    private void setScale(int rowIndex, BigDecimal newDecimalVal, IDataModel model) {
        if (rowIndex > -1) {
            // The scale comes from the cache, or is computed on a cache miss.
            newDecimalVal = newDecimalVal.setScale(getScaleFromCache(rowIndex), RoundingMode.HALF_UP);
            model.setValue("rate", newDecimalVal, rowIndex);
        }
    }

    /**
     * Returns the cached scale for the row. On a miss it asks the rate-precision helper using the
     * book's rate table and base currency at period end, and caches the answer. It falls back to 8
     * when org, book type, book or period is missing.
     */
    private int getScaleFromCache(int rowIndex) {
        IPageCache cache = getPageCache();
        // The cache key holds only the row index, so a cached scale belongs to a position, not to
        // a particular row.
        String scale = cache.get("rate-scale-" + rowIndex);
        if (StringUtils.isNotBlank(scale)) {
            return Integer.parseInt(scale);
        }

        IDataModel model = getModel();
        long orgId = model.getValue("org") == null ? 0 : (long) model.getValue("org_id");
        long bookTypeId = model.getValue("bookstype") == null ? 0 : (long) model.getValue("bookstype_id");
        if (orgId == 0 || bookTypeId == 0) {
            return 8;
        }

        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (accountBookInfo == null) {
            return 8;
        }

        long currencyId = (long) model.getValue("loccurrency_id", rowIndex);

        DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter("id", "=", accountBookInfo.getCurPeriodId()).toArray());
        if (curPeriodDyn == null) {
            return 8;
        }

        int scaleIntVal = GLUtil.getRatePrecision(accountBookInfo.getExrateTableId(), currencyId, accountBookInfo.getBaseCurrencyId(), curPeriodDyn.getDate("enddate"));
        cache.put("rate-scale-" + rowIndex, String.valueOf(scaleIntVal));
        return scaleIntVal;
    }

    private void clearAccountEntry() {
        // Deleting is skipped for an empty entry.
        if (getModel().getEntryRowCount("accountentry") == 0) {
            return;
        }
        getModel().deleteEntryData("accountentry");
    }

    private void clearCuruencyEntry() {
        if (getModel().getEntryRowCount("locentry") == 0) {
            return;
        }
        getModel().deleteEntryData("locentry");
    }

    /**
     * Sets the creator's department. Each user entry row overwrites the single "dpt" key, so the
     * last returned row decides: a regular row gives its department and a part-time row gives 0.
     */
    private void setDptName() {
        DynamicObject creator = (DynamicObject) getModel().getValue("creator");
        if (creator != null) {
            Long creatorId = creator.getLong("id");
            String selectField = "id,entryentity.dpt,entryentity.ispartjob,name";
            QFilter idFilter = new QFilter("id", "=", creatorId);
            HashMap<String, Long> userDpt = new HashMap<>();
            DynamicObjectCollection collection = QueryServiceHelper.query("gl.TransPLProgramEditPlugin.getDptNameByUserId", "bos_user", selectField, new QFilter[]{idFilter}, "");
            if (collection.size() == 0) {
                return;
            }
            for (DynamicObject userObj : collection) {
                boolean ispartjob = userObj.getBoolean("entryentity.ispartjob");
                Long dpt = 0L;
                if (!ispartjob) {
                    dpt = (Long) userObj.get("entryentity.dpt");
                    userDpt.put("dpt", dpt);
                } else {
                    userDpt.put("dpt", dpt);
                }
            }
            getModel().setValue("dptnames", userDpt.get("dpt"));
        }
    }

    /**
     * Resolves the org and, unless a book switch is in progress, fills book type, multi-book flag,
     * voucher type and rate table from the org's books.
     */
    private void setDefaultVouchertype() {
        IDataModel model = getModel();
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // 如果组织不是核算组织则以第一个有权限的核算组织为准
        long orgId;
        // With no org, or an org that is not a business unit, the first accounting org the user
        // may create in is used.
        if (org == null) {
            orgId = AccSysUtil.getAccountingOrg(getView().getEntityId(), false, PermissonType.NEW);
        } else {
            orgId = org.getLong("id");
            if (!AccSysUtil.isBizUnit(orgId)) {
                orgId = AccSysUtil.getAccountingOrg(getView().getEntityId(), false, PermissonType.NEW);
            }
        }
        model.setValue("org", orgId);

        String exchangeBook = this.getPageCache().get("exchangeBook");
        if (exchangeBook == null) {
            HashMap<String, Object> booktype = getAllBookByOrg(orgId);
            model.setValue("bookstype", booktype.get("bookstype"));
            model.setValue("ismultiplebook", booktype.get("ismultiplebook"));
            model.setValue("vouchertypeid", booktype.get("vouchertype"));
            model.setValue("exratetable", booktype.get("exratetable"));
        } else {
            // During a book switch the org comes from the model's context variable. The multi-book
            // flag is set to "1" and the switch flag is consumed.
            DynamicObject curOrg = (DynamicObject) getModel().getContextVariable("org");
            model.setValue("org", curOrg);
            model.setValue("ismultiplebook", "1");
            this.getPageCache().remove("exchangeBook");
        }
    }

    /**
     * Collects defaults from the org's books. With no book it shows a tip and returns book type 0
     * and flag "0". Otherwise the flag is "1" for two or more books, and a book type passed in the
     * custom parameters is preferred.
     */
    private HashMap<String, Object> getAllBookByOrg(Long orgId) {
        HashMap<String, Object> bookInfoMap = new HashMap<>();
        List<Long> bookIdLIst = AccSysUtil.getAllBookFromAccSys(orgId);
        if (bookIdLIst.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("该核算体系下没有账簿，请添加账簿后重试。",
                    "AdjustExchangeRateEdit_2", "fi-gl-formplugin", new Object[0]));
            bookInfoMap.put("bookstype", 0);
            bookInfoMap.put("ismultiplebook", "0");
        } else {
            bookInfoMap.put("ismultiplebook", bookIdLIst.size() > 1 ? "1" : "0");
            //优先使用自定义参数中携带的账簿类型id
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Object booktypeId = customParams.get("bookstype");

            Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache(bookIdLIst.toArray(), "gl_accountbook");
            DynamicObject mainBook = null;
            if (booktypeId != null) {
                for (Long id : bookIdLIst) {
                    long btypeid = books.get(id).getLong("bookstype_id");
                    if (btypeid == Long.parseLong(booktypeId.toString())) {
                        mainBook = books.get(id);
                        break;
                    }
                }
                // A requested book type that none of the org's books uses falls back to the first
                // book.
                if (mainBook == null) {
                    mainBook = books.get(bookIdLIst.get(0));
                }
            } else {
                mainBook = books.get(bookIdLIst.get(0));
            }
            bookInfoMap.put("bookstype", mainBook.getLong("bookstype.id"));
            // The voucher type key is left out when the book has no default voucher type, so the
            // caller then sets null.
            if (mainBook.getDynamicObject("defaultvouchertype") != null) {
                //凭证字取账簿的默认凭证字
                bookInfoMap.put("vouchertype", mainBook.getLong("defaultvouchertype.id"));
            }
            long exrateTableId = mainBook.getLong("exratetable.id");
            bookInfoMap.put("exratetable", exrateTableId);
        }
        return bookInfoMap;
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> data = e.getSourceData();
        if (data == null) {
            return;
        }
        Boolean bypl = data.get("bypl") == null ? Boolean.FALSE : (Boolean) data.get("bypl");
        String orgNum = (String) ((Map<?, ?>) data.get("org")).get("number");
        String bookTypeNum = (String) ((Map<?, ?>) data.get("bookstype")).get("number");
        long orgId = ValidateUtils.checkLegalOrg(orgNum);
        // An unknown book-type number gives 0, which finds no book and raises the error below.
        long bookTypeId = getBookTypeIdByNumber(bookTypeNum);
        // 校验账簿
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (bookInfo == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织“%1$s”账簿类型“%2$s”下没有可用的会计账簿。",
                    "AdjustExchangeRateEdit_15", "fi-gl-formplugin", new Object[0]), orgNum, bookTypeNum));
        }
        // 校验汇兑损益(收益)科目
        Map<String, Object> plAccount = (Map<String, Object>) data.get("placcountid");
        String placcountid = plAccount.get("number") == null ? "" : (String) plAccount.get("number");
        DynamicObject plAccountDyn = getAccount(bookInfo, placcountid);
        if (plAccountDyn == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码为：%1$s的汇兑损益(收益)科目没有可用会计科目。",
                    "AdjustExchangeRateEdit_9", "fi-gl-formplugin", new Object[0]), placcountid));
        }
        // Writing the id back binds the imported reference to the account found in this book's
        // chart rather than by number alone.
        plAccount.put("id", plAccountDyn.getLong("id"));

        boolean plIsBudget = AccountType.isBudGetType(plAccountDyn.getString("accounttype.accounttype"));
        Map<String, Object> lossAccount = (Map<String, Object>) data.get("lossaccount");
        DynamicObject lossAccountDyn = null;
        if (lossAccount != null) {
            // 校验汇兑损失科目
            String lossAccountId = lossAccount.get("number") == null ? "" : (String) lossAccount.get("number");
            lossAccountDyn = getAccount(bookInfo, lossAccountId);
            if (lossAccountDyn == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("编码为：%1$s的汇兑损失科目没有可用会计科目。",
                        "AdjustExchangeRateEdit_10", "fi-gl-formplugin", new Object[0]), lossAccountId));
            }
            lossAccount.put("id", lossAccountDyn.getLong("id"));
            // The loss account must match the gain account's budget or financial type only when
            // the two are booked separately.
            if (bypl && plIsBudget != AccountType.isBudGetType(lossAccountDyn.getString("accounttype.accounttype"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("汇兑损失科目%1$s的类型（预算会计科目/财务会计科目）与汇兑损益(收益)科目%2$s的类型必须一致。",
                        "AdjustExchangeRateEdit_11", "fi-gl-formplugin", new Object[0]), lossAccountId, placcountid));
            }
        }

        // 校验指定科目调汇
        String isSetAccount = (String) data.get("setaccountgroup");
        List<Object> accountEntryList = (List<Object>) data.getOrDefault("accountentry",new ArrayList<>());
        if ("2".equals(isSetAccount)) {
            if (accountEntryList != null && accountEntryList.size() > 0) {
                accountEntryList.forEach(accountEntry -> {
                    Map<String, Object> designatedAcc = (Map<String, Object>) ((Map<?, ?>) accountEntry).get("accountid");
                    if (designatedAcc == null) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("指定科目调汇时，必须录入指定科目。", "AdjustExchangeRateEdit_13", "fi-gl-formplugin", new Object[0])));
                    }
                    String accountNumber = (String) designatedAcc.get("number");
                    // 校验指定科目
                    DynamicObject accountDyn = getAccount(bookInfo, accountNumber);
                    // A designated number with no matching account is not rejected here. A matched
                    // account must have the gain account's type and be flagged for period-end
                    // adjustment.
                    if (accountDyn != null) {
                        designatedAcc.put("id", accountDyn.getLong("id"));
                        if (plIsBudget != AccountType.isBudGetType(accountDyn.getString("accounttype.accounttype"))) {
                            throw new KDBizException(String.format(ResManager.loadKDString("指定科目%1$s的类型（预算会计科目/财务会计科目）与汇兑损益(收益)科目%2$s的类型必须一致。",
                                    "AdjustExchangeRateEdit_12", "fi-gl-formplugin", new Object[0]), accountNumber, placcountid));
                        }
                        if (!accountDyn.getBoolean("ischangecurrency")) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("指定科目“%1$s”未勾选“期末调汇”。", "AdjustExchangeRateEdit_14", "fi-gl-formplugin", new Object[0]), accountNumber));
                        }
                    }
                });
            }
        } else {
            // Without designated accounts, imported account rows are dropped. A missing entry list
            // only clears the empty default list.
            accountEntryList.clear();
        }

        Collection<LocalCurrencyConfigVO> mulCurConfig = LocalCurrencyConfigService.queryEnableCurrencies(bookInfo.getOrgId(), bookInfo.getBookTypeId());
        String mulCurAdjust = (String) data.get("mulcuradjust");
        if (StringUtils.isNotBlank(mulCurAdjust)) {
            // Imported local-currency choices may be given by display name. Each config name is
            // replaced by its number, and the configs are narrowed to numbers found in the text;
            // toMap throws if two configs share a name.
            Map<String, String> collect = mulCurConfig.stream().collect(Collectors.toMap(configVO -> configVO.getName().getLocaleValue(), LocalCurrencyConfigVO::getNumber));
            for (Map.Entry<String, String> entry : collect.entrySet()) {
                mulCurAdjust = mulCurAdjust.replace(entry.getKey(), entry.getValue());
            }
            data.put("mulcuradjust", mulCurAdjust);
            String finalMulCurAdjust = mulCurAdjust;
            mulCurConfig = mulCurConfig.stream().filter(configVO -> finalMulCurAdjust.contains(configVO.getNumber())).collect(Collectors.toSet());
        }
        JSONArray locEntry = (JSONArray) data.get("locentry");
        String adjustStyle = (String) data.get("adjuststyle");
        // Target currencies are allowed only in style "2" with at least one chosen local currency.
        // The message names whichever of the two conditions fails, checking the missing local
        // currency first.
        if (mulCurConfig.isEmpty() || !"2".equals(adjustStyle)) {
            boolean validate = true;
            // If "locentry" is absent, there are no rows to check.
            if (locEntry != null && !locEntry.isEmpty()) {
                for (int i = 0; i < locEntry.size(); i++) {
                    if (locEntry.getJSONObject(i).getJSONObject("tarcur") != null) {
                        validate = false;
                        break;
                    }
                }
            }
            if (!validate) {
                String mes;
                if (mulCurConfig.isEmpty()) {
                    mes = ResManager.loadKDString("开启本位币", "AdjustExchangeRateEdit_18", "fi-gl-formplugin", new Object[0]);
                } else {
                    mes = ResManager.loadKDString("调汇方式为“按指定汇率”", "AdjustExchangeRateEdit_17", "fi-gl-formplugin", new Object[0]);
                }
                throw new KDBizException(String.format(
                        ResManager.loadKDString("方案编码“%1$s”，%2$s时才可以填写目标币币别。", "AdjustExchangeRateEdit_16", "fi-gl-formplugin", new Object[0]),
                        data.get("billno"), mes));
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        DynamicObjectCollection acctSetupEntries = getModel().getEntryEntity("accountentry");
        String isMultipleBook = AccSysUtil.getAllBookFromAccSys((long) getModel().getValue("org_id")).size() > 1 ? "1" : "0";
        getModel().setValue("ismultiplebook", isMultipleBook);
        parseAssistSetup(acctSetupEntries);
        if (getModel().getValue("adjusttype") == null) {
            setAdjustType();
        }
    }

    private void parseAssistSetup(DynamicObjectCollection acctSetupEntries) {
        acctSetupEntries.forEach(FPFormUtil::createAssistSetupAfterImport);
    }

    /**
     * Returns 0 when no book type has the given number.
     */
    private Long getBookTypeIdByNumber(String bookTypeNumber) {
        QFilter orgFilter = new QFilter("number", "=", bookTypeNumber);
        DynamicObject accountBooksType = QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter[]{orgFilter});
        return accountBooksType == null ? 0L : accountBooksType.getLong("id");
    }

    /**
     * Finds the account with this number in the book's org and account table, limited to the
     * version with the current end date. It returns id, account type and adjustment flag, or null.
     */
    private DynamicObject getAccount(AccountBookInfo bookInfo, String accountNumber) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("number","=",accountNumber));
        qFilters.add(new QFilter("enddate","=", AccountVersionUtil.getEndDate()));
        QFilter ctrlFilter = kd.fi.bd.util.AccountUtils.getAccountDataFilter(bookInfo.getOrgId(), bookInfo.getAccountTableId(), qFilters);
        return QueryServiceHelper.queryOne("bd_accountview", String.join(",", "id", "accounttype.accounttype","ischangecurrency"), ctrlFilter.toArray());
    }
}
