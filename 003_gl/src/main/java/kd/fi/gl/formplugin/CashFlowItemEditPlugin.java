/*
 * Lets a user edit the cash-flow columns of voucher entries: the main item, its assist group, the
 * main amount, the supplementary item and the supplementary amount. After data binding it
 * classifies every entry account as cash, profit-and-loss or neither, skipping budget accounts. It
 * stores that summary and the local-set flag as strings in the page cache, then hides or enables
 * the columns row by row. propertyChanged reads both back from the cache, recomputes the amounts
 * of each changed row and re-applies that row's edit rules, so it relies on afterBindData having
 * filled the cache first. F7 listeners narrow which items can be picked, a successful save hands
 * TRUE back to the parent, and closing the form releases the voucher's modify lock.
 */
package kd.fi.gl.formplugin;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.gl.assistitem.CashFLowItemFlexValueGetter;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.formplugin.comassist.AbstractComAssistBillPlugin;
import kd.fi.gl.formplugin.voucher.VoucherEditView;
import kd.fi.gl.formplugin.voucher.service.VoucherEditDescAssgrpService;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;

/**
 * 编辑现金流量分录的插件
 */
public class CashFlowItemEditPlugin extends AbstractComAssistBillPlugin {

    private static final Log logger = LogFactory.getLog(CashFlowItemEditPlugin.class);

    /**
     * 当前支持的分录行数
     */
    private static final int COLLECTION_THRESHOLD = 800;

    /**
     * 缓存key：分录上下文
     */
    private static final String CACHE_KEY = "entryContext";

    /**
     * 缓存key：是否是本位币量分录
     */
    private static final String LOCAL_SET = "localSet";

    /**
     * Created on first use by getVoucherEditView and then reused for the life of this plugin
     * instance.
     */
    private VoucherEditView voucherEditView;

    /**
     * Builds the view helper from this form's view, model and page cache on the first call;
     * getService goes through here.
     */
    private VoucherEditView getVoucherEditView() {
        if (null == voucherEditView) {
            voucherEditView = new VoucherEditView(getView(), getModel(), getPageCache());
        }
        return voucherEditView;
    }

    /**
     * Runs before any data is bound, so the reminder panel is hidden whatever the entries contain.
     */
    @Override
    public void initialize() {
        //不显示现金流量提醒文本
        getView().setVisible(false, "notifyflexpanel");
    }

    /**
     * The order of steps matters: the local-set flag and the context must be in the page cache
     * before setFieldsEditable runs and before any propertyChanged call reads them.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //判空
        final DynamicObjectCollection entryCollection = getModel().getEntryEntity("entries");
        // With no entries nothing is cached, and a later field change then ends in the "page
        // parameter" tip in propertyChanged.
        if (CollectionUtils.isEmpty(entryCollection)) {
            return;
        }

        // Going over the threshold only writes a warning; every row is still processed below.
        if (entryCollection.size() > COLLECTION_THRESHOLD) {
            logger.warn(String.format("设置现金流量分录行数超过限制行数!actualSize=%s,collectionThreshold=%s", entryCollection.size(), COLLECTION_THRESHOLD));
        }

        //主单据对象
        final DynamicObject voucher = getModel().getDataEntity();

        //判断是否时本位币量分录
        final boolean localSet = CashflowLocalSetUtil.isLocalSet(voucher.getLong("org_id"), voucher.getDate("bookeddate"));
        // Stored as the text "true" or "false" and read back with Boolean.parseBoolean, so a
        // missing key reads as false.
        if (localSet) {
            getPageCache().put(LOCAL_SET, "true");
        } else {
            getPageCache().put(LOCAL_SET, "false");
        }

        //构造上下文
        final EntryContext entryContext = buildEntryContext(voucher, entryCollection);
        // The context is kept as a JSON string because the page cache holds strings;
        // propertyChanged rebuilds the object from it on each change.
        getPageCache().put(CACHE_KEY, SerializationUtils.toJsonString(entryContext));

        //设置前端显隐及编辑状态
        setFieldsVisible(entryContext);
        // Reads LOCAL_SET back from the page cache, which is why the flag is stored above first.
        setFieldsEditable(entryContext);

        //凭证调整时 不允许编辑
        if("c".equals(getModel().getValue("suppstatus"))) {
            // A suppstatus of "c" only shows a tip and disables the save button; the edit rules
            // set above are left as they are.
            getView().showTipNotification(ResManager.loadKDString("凭证已进行“补充资料调整”，不允许编辑凭证。",
                    "VoucherEdit_72", GLApp.instance.formpluginModule(), new Object[0]));
            getView().setEnable(Boolean.FALSE,"save");
        }

        //设置描述&核算组视图
        getService(VoucherEditDescAssgrpService.class).setDescAssgrpVisible();
    }

    /**
     * Both listeners append filters to the list the F7 dialog already carries, so earlier filters
     * still apply.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册主表项F7打开监听
        final BasedataEdit maincf = (BasedataEdit) getView().getControl("maincfitem");
        // The control may be absent from the layout, in which case no main-item filter is
        // registered.
        if(maincf != null) {
            // The main-item picker offers only leaf items with isprefit false and a direction
            // other than "b", whose validity covers the period's end date: enddate at or after it
            // and startdate at or before it.
            maincf.addBeforeF7SelectListener(evt -> {
                // 获取表单携带过来的参数
                ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                List<QFilter> filters = param.getListFilterParameter().getQFilters();
                //底层节点，并按isprefit及direction过滤
                QFilter filter = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", Boolean.FALSE)).and(new QFilter("direction", "!=", "b"));
                //当前日期在现金流量项目的有效期范围内
                final DynamicObject period = (DynamicObject) getModel().getValue("period");
                // Reads the period from the model at the moment the picker opens, so changing the
                // period changes the filter.
                filters.add(new QFilter("enddate", ">=", period.getDate("enddate")));
                filters.add(new QFilter("startdate", "<=", period.getDate("enddate")));
                //增加默认过滤条件
                filters.add(filter);
            });
        }
        //注册补充项F7打开监听
        BasedataEdit suppcf = (BasedataEdit) getView().getControl("suppcfitem");
        if(suppcf != null) {
            // The supplementary picker applies only the leaf and isprefit filters, with no
            // direction or date limits.
            suppcf.addBeforeF7SelectListener(evt -> {
                // 获取表单携带过来的参数
                ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                List<QFilter> filters = param.getListFilterParameter().getQFilters();
                //底层节点，并按isprefit过滤
                QFilter filter = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", Boolean.FALSE));
                //增加默认过滤条件
                filters.add(filter);
            });
        }
    }

    /**
     * Changes to any other field return from propertyChanged before the cache is read.
     */
    private static final Set<String> PROPERTY_CHANGED_LISTENER = Sets.newHashSet("maincfitem", "suppcfitem", "maincfamount");

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // super.propertyChanged has already run at this point, so base-class handling is not
        // skipped for these other fields.
        if (!PROPERTY_CHANGED_LISTENER.contains(e.getProperty().getName())) {
            return;
        }

        //页面缓存中的上下文
        String cacheContext = getPageCache().get(CACHE_KEY);

        // A blank value means afterBindData never stored a context, for example because the
        // entries were empty.
        if (StringUtils.isBlank(cacheContext)) {
            getView().showTipNotification(ResManager.loadKDString("页面参数有误，请刷新后重试或联系管理员查看日志。", "CashFlowItemEditPlugin_0", "fi-gl-formplugin", new Object[]{}));
            logger.warn("load entryContext from page cache return null！");
            return;
        }

        //反序列化上下文
        final EntryContext entryContext = SerializationUtils.fromJsonString(cacheContext, EntryContext.class);
        // Marks this deserialized copy as a field edit: isProfitLossAccount then queries the
        // database instead of the cached id list, and doSetFieldsEditable leaves the maincfitem
        // enable state alone.
        entryContext.setPropertyEdit(true);
        final boolean localSet = Boolean.parseBoolean(getPageCache().get(LOCAL_SET));

        final String changePropertyName = e.getProperty().getName();
        // Each changed row is handled on its own, and its edit rules are re-evaluated after its
        // amounts have been updated.
        for (ChangeData changeData : e.getChangeSet()) {

            final int rowIndex = changeData.getRowIndex();

            //通过赋空字段值实现程序控制清理逻辑
            final Object newValue = changeData.getNewValue();
            // A null new value takes the clear path; for maincfamount that path does nothing.
            if (newValue == null) {
                invokeClearAction(changePropertyName, changeData);
            } else {
                invokeEditAction(changePropertyName, changeData, entryContext);
            }

            // The row is read again after the actions above, so the edit rules see the main item
            // as it now stands.
            final DynamicObject rowData = getModel().getEntryRowEntity("entries", rowIndex);
            final DynamicObject account = rowData.getDynamicObject("account");
            final DynamicObject mainCF = rowData.getDynamicObject("maincfitem");
            doSetFieldsEditable(rowIndex, account, mainCF, entryContext, localSet);
        }
    }

    /**
     * Chooses the recalculation from the changed field name; any name outside the three listened
     * fields does nothing.
     */
    private void invokeEditAction(String changePropertyName, ChangeData changeData, EntryContext entryContext) {
        if ("maincfitem".equals(changePropertyName)) {
            this.doEditMainCF(changeData);
        } else if ("suppcfitem".equals(changePropertyName)) {
            this.doEditSuppCF(changeData, entryContext);
        } else if ("maincfamount".equals(changePropertyName)) {
            final IDataModel model = this.getModel();

            //如果存在补充项, 则需要重新计算
            final int rowIndex = changeData.getRowIndex();
            // The supplementary amount is recomputed only when the row already has a supplementary
            // item.
            if (model.getValue("suppcfitem", rowIndex) != null) {
                final BigDecimal newValue = (BigDecimal) changeData.getNewValue();
                final DynamicObject acct = (DynamicObject) model.getValue("account", rowIndex);
                final BigDecimal amt;
                //该科目损益科目
                if (GLUtil.isPLAcct(acct)) {
                    // For a profit-and-loss account the supplementary amount is debit minus credit
                    // and ignores the new main amount: debit 100 and credit 0 give 100.
                    amt = ((BigDecimal) model.getValue("debitlocal", rowIndex)).subtract((BigDecimal) model.getValue("creditlocal", rowIndex));
                    model.setValue("suppcfamount", amt, rowIndex);
                } else {
                    // Otherwise the amount follows the main amount, with its sign flipped for
                    // direction "o": 50 becomes -50. With no main item the supplementary amount is
                    // left unchanged.
                    final DynamicObject mainCFItem = (DynamicObject) model.getValue("maincfitem", rowIndex);
                    if (mainCFItem != null) {
                        //流出刚好取反
                        if ("o".equals(mainCFItem.getString("direction"))) {
                            amt = newValue.negate();
                        } else {
                            amt = newValue;
                        }
                        model.setValue("suppcfamount", amt, rowIndex);
                    }
                }
            }
        }
    }

    /**
     * Only the two item fields have clear logic; clearing an amount sets nothing else.
     */
    private void invokeClearAction(String changePropertyName, ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        if ("maincfitem".equals(changePropertyName)) {
            this.doClearMainCF(rowIndex);
        } else if ("suppcfitem".equals(changePropertyName)) {
            this.doClearSuppCF(rowIndex);
        }
    }

    /**
     * Called only with a non-null new item, because null values go to invokeClearAction.
     */
    private void doEditMainCF(ChangeData changeData) {
        //缓存：是否本位币量分录
        final boolean localSet = Boolean.parseBoolean(getPageCache().get(LOCAL_SET));

        final int rowIndex = changeData.getRowIndex();
        //新的主表项
        final DynamicObject mainCF = (DynamicObject) changeData.getNewValue();
        //更新主表项清空补充项，补充项金额赋值为0
        getModel().setValue("suppcfitem", null, rowIndex);
        // A new main item makes any earlier supplementary pairing invalid, so the supplementary
        // item is emptied and its amount reset to zero.
        getModel().setValue("suppcfamount", 0, rowIndex);

        //主表项辅助项分组存在影响设置辅助项分组的逻辑
        if (!mainCF.getBoolean("isassist")) {
            // Items without isassist cannot keep an assist group; items with it try to copy a
            // matching value from the account's group.
            getModel().setValue("maincfassgrp", null, rowIndex);
        } else {
            this.autoSetAssgrp(mainCF, rowIndex);
        }

        //主表项金额更新逻辑：付款方向取反
        final DynamicObject rowData = getModel().getEntryRowEntity("entries", rowIndex);

        // Credit minus debit of the local amounts: credit 200 and debit 0 give 200.
        final BigDecimal value = rowData.getBigDecimal("creditlocal").subtract(rowData.getBigDecimal("debitlocal")); //收-付

        // Direction "o" flips the sign, so 200 becomes -200.
        BigDecimal amount = "o".equals(mainCF.getString("direction")) ? value.negate() : value;

        //需要再次取反
        if (localSet) {
            // In local-set mode the sign is flipped once more: the -200 above ends as 200.
            amount = amount.negate();
        }

        getModel().setValue("maincfamount", amount, rowIndex);
    }

    /**
     * Which formula applies depends on the account type and on whether the main item is a deal
     * activity.
     */
    private void doEditSuppCF(ChangeData changeData, EntryContext entryContext) {
        //缓存：是否本位币量分录
        final boolean localSet = Boolean.parseBoolean(getPageCache().get(LOCAL_SET));

        final int rowIndex = changeData.getRowIndex();
        final DynamicObject rowData = getModel().getEntryRowEntity("entries", rowIndex);
        final DynamicObject account = rowData.getDynamicObject("account");
        final DynamicObject mainCF = rowData.getDynamicObject("maincfitem");

        final boolean isProfitLossAccount = isProfitLossAccount(entryContext, account);
        final boolean isDealActivity = isDealActivity(mainCF);
        final boolean isNonDealActivity = isNonDealActivity(mainCF);

        BigDecimal value;
        // With no main item the amount is credit minus debit, negated in local-set mode: debit 80
        // and credit 0 give -80, or 80 when local-set.
        if (mainCF == null) {

            value = rowData.getBigDecimal("creditlocal").subtract(rowData.getBigDecimal("debitlocal")); //收-付
            if (localSet) {
                value = value.negate();
            }
        } else if (isProfitLossAccount && isNonDealActivity) {
            // A profit-and-loss account under a non-deal main item uses debit minus credit.
            value = rowData.getBigDecimal("debitlocal").subtract(rowData.getBigDecimal("creditlocal"));
        } else if (!isProfitLossAccount && isDealActivity) {
            // A non-profit-and-loss account under a deal-activity item takes the main amount,
            // flipped for direction "o".
            final BigDecimal mainCFAmount = rowData.getBigDecimal("maincfamount");
            value = "o".equals(mainCF.getString("direction")) ? mainCFAmount.negate() : mainCFAmount;
        } else {
            // Any other combination only logs a warning, and the supplementary amount keeps its
            // old value.
            logger.warn(String.format("科目与主表项处于未知状态:isProfitLossAccount=%s,isDealActivity=%s,isNonDealActivity=%s",
                    isProfitLossAccount, isDealActivity, isNonDealActivity));
            return;
        }

        getModel().setValue("suppcfamount", value, rowIndex);
    }

    /**
     * Clearing the main item resets every field that depends on it, with both amounts set to zero
     * rather than null.
     */
    private void doClearMainCF(int rowIndex) {
        getModel().setValue("maincfassgrp", null, rowIndex);
        getModel().setValue("suppcfitem", null, rowIndex);
        getModel().setValue("maincfamount", 0, rowIndex);
        getModel().setValue("suppcfamount", 0, rowIndex);
    }

    /**
     * Only the amount is reset; the row's other fields are left alone.
     */
    private void doClearSuppCF(int rowIndex) {
        getModel().setValue("suppcfamount", 0, rowIndex);
    }

    /**
     * 构造辅助项分录的上下文，用于描述当前分录的状态
     */
    private EntryContext buildEntryContext(DynamicObject voucher, DynamicObjectCollection entryCollection) {
        // The all-flags start true and the exist-flags false, so when every account is null or a
        // budget account both all-flags stay true and setFieldsVisible hides the main-item
        // columns.
        EntryContext context = new EntryContext();
        boolean isAllCashAccount = true;
        boolean isAllNonCashAccount = true;
        boolean isExistCashAccount = false;
        boolean isExistProfitLossAccount = false;
        boolean isExistNotCashNotPLAccount = false;
        // A set, so an account used on several rows is listed once.
        final Set<Long> plAccounts = new HashSet<>(8);
        for (DynamicObject rowData : entryCollection) {
            final DynamicObject account = rowData.getDynamicObject("account");
            //过滤掉空科目和预算科目
            if (account == null || AccountType.isBudgetType(account.getLong("accounttype_id"))) {
                continue;
            }
            //是否现金科目
            final boolean isCashAccount = this.isCashAccount(account);
            //是否损益类科目
            final boolean isPLAccount = GLUtil.isPLAcct(account);
            //不是现金科目并且不是损益类科目
            final boolean isNotCashNotPLAccount = !isCashAccount && !isPLAccount;
            // Example: one cash row plus one profit-and-loss row give allCash false, allNonCash
            // false, existCash true, existPL true and existNotCashNotPL false.
            isAllCashAccount = isAllCashAccount && isCashAccount;
            isAllNonCashAccount = isAllNonCashAccount && !isCashAccount;
            isExistCashAccount = isExistCashAccount || isCashAccount;
            isExistProfitLossAccount = isExistProfitLossAccount || isPLAccount;
            isExistNotCashNotPLAccount = isExistNotCashNotPLAccount || isNotCashNotPLAccount;
            //损益类科目
            if (isPLAccount) {
                plAccounts.add(account.getLong("id"));
            }
        }

        context.setExistCashAccount(isExistCashAccount);
        context.setAllCashAccount(isAllCashAccount);
        context.setAllNonCashAccount(isAllNonCashAccount);
        context.setExistProfitLossAccount(isExistProfitLossAccount);
        context.setExistNotCashNotPLAccount(isExistNotCashNotPLAccount);
        // This id list is the only input isProfitLossAccount uses when no field edit is in
        // progress.
        context.setProfitLossAccountList(new ArrayList<>(plAccounts));
        return context;
    }

    /**
     * 分录全部为现金科目或全部为非现金科目时隐藏主表项相关字段
     */
    private void setFieldsVisible(EntryContext entryContext) {
        // With no mix of cash and non-cash accounts the main-item columns are hidden for every
        // row.
        if (entryContext.isAllCashAccount() || entryContext.isAllNonCashAccount()) {
            //不显示主表项
            getView().setVisible(Boolean.FALSE, "maincfitem");
            //不显示主表项辅助项
            getView().setVisible(Boolean.FALSE, "maincfassgrp");
            //不显示主表项金额
            getView().setVisible(Boolean.FALSE, "maincfamount");
        }
    }

    /**
     * 根据需求规则设置界面现金流量相关字段的编辑状态
     */
    private void setFieldsEditable(EntryContext entryContext) {

        // Runs only from afterBindData, where propertyEdit is false, so maincfitem's enable state
        // is set here.
        final DynamicObjectCollection entryCollection = getModel().getEntryEntity("entries");
        final boolean localSet = Boolean.parseBoolean(getPageCache().get(LOCAL_SET));

        for (int i = 0, size = entryCollection.size(); i < size; i++) {
            final DynamicObject rowData = entryCollection.get(i);
            final DynamicObject account = rowData.getDynamicObject("account");
            final DynamicObject mainCF = rowData.getDynamicObject("maincfitem");
            doSetFieldsEditable(i, account, mainCF, entryContext, localSet);
        }
    }

    /**
     * Called after binding for every row, and after a field change only for the changed row.
     */
    private void doSetFieldsEditable(int rowIndex, DynamicObject account, DynamicObject mainCF, EntryContext entryContext, boolean localSet) {
        Objects.requireNonNull(entryContext, "entryContext is null!");

        //预算科目现金流量分录相关栏位都不允许编辑
        if (account != null && AccountType.isBudgetType(account.getLong("accounttype_id"))) {
            // Budget-account rows have all five cash-flow columns disabled and skip the rules
            // below.
            getView().setEnable(false, rowIndex, new String[]{"maincfitem", "maincfassgrp", "maincfamount", "suppcfitem", "suppcfamount"});
            return;
        }

        //科目是否是现金科目
        final boolean isCashAccount = this.isCashAccount(account);
        //科目是否是损益科目
        final boolean isProfitLossAccount = this.isProfitLossAccount(entryContext, account);
        //当前所属主表项是否为交易性
        final boolean isDealActivity = this.isDealActivity(mainCF);
        //当前所属主表项是否为非交易性
        final boolean isNonDealActivity = this.isNonDealActivity(mainCF);

        //主表项编辑规则
        boolean mainCFEditable = (!localSet && !isCashAccount && entryContext.isExistCashAccount())
                || (localSet
                && isCashAccount
                && (entryContext.isExistNotCashNotPLAccount() || entryContext.isExistProfitLossAccount()));

        //判断主表项辅助项分组是否需要编辑
        final boolean mainAssgrpEditable = mainCF != null && mainCF.getBoolean("isassist");

        //补充项编辑规则
        boolean suppCFEditable;
        // Because && binds tighter than ||, this reads as (non-cash row whose item fits its
        // account type, while the voucher has a cash account) or (non-profit-and-loss row in a
        // voucher with no cash account but with a profit-and-loss account).
        if (!localSet) {
            //本位币金额-补充项编辑规则
            suppCFEditable = (!isCashAccount && ((!isProfitLossAccount && isDealActivity) || (isProfitLossAccount && isNonDealActivity)))
                    && entryContext.isExistCashAccount()
                    || (!isProfitLossAccount && !entryContext.isExistCashAccount() && entryContext.isExistProfitLossAccount());
        } else {
            //本位币量-补充项编辑规则
            suppCFEditable = ((entryContext.isExistNotCashNotPLAccount() || entryContext.isExistProfitLossAccount()) && isCashAccount && isDealActivity)
                    || ((entryContext.isExistCashAccount() || entryContext.isExistNotCashNotPLAccount()) && isProfitLossAccount);
        }

        // Skipped during field edits, so changing a value never disables the main-item field the
        // user is editing.
        if (!entryContext.isPropertyEdit()) {
            //仅在非字段变更时设置主表项编辑状态
            getView().setEnable(mainCFEditable, rowIndex, new String[]{"maincfitem"});
        }
        //主表项可编辑且主表项非空时才允许编辑主表项金额
        getView().setEnable(mainCFEditable && (mainCF != null), rowIndex, new String[]{"maincfamount"});
        //控制辅助项分组是否允许编辑
        getView().setEnable(mainAssgrpEditable, rowIndex, new String[]{"maincfassgrp"});
        //控制补充项是否允许编辑
        getView().setEnable(suppCFEditable, rowIndex, new String[]{"suppcfitem"});
        //分录不存在现金科目，存在损益项目
        if (!entryContext.isExistCashAccount() && entryContext.isExistProfitLossAccount()) {
            //金额可编辑
            getView().setEnable(suppCFEditable, rowIndex, new String[]{"suppcfamount"});
        } else {
            // The supplementary amount can be typed in only when the voucher has no cash account
            // and has a profit-and-loss account; in all other cases it is computed.
            getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"suppcfamount"});
        }
    }

    /**
     * A null account is never a cash account; any one of the three flags is enough.
     */
    private boolean isCashAccount(DynamicObject account) {
        return account != null && (account.getBoolean("iscash")
                || account.getBoolean("isbank")
                || account.getBoolean("iscashequivalent"));
    }

    /**
     * With a null item this and isNonDealActivity both return false, so the two are not opposites.
     */
    private boolean isDealActivity(DynamicObject mainCF) {
        return mainCF != null && mainCF.getBoolean("isdealactivity");
    }

    private boolean isNonDealActivity(DynamicObject mainCF) {
        return mainCF != null && !mainCF.getBoolean("isdealactivity");
    }

    /**
     * A null account is never profit-and-loss. Outside field edits the answer is membership in the
     * cached id list.
     */
    private boolean isProfitLossAccount(EntryContext entryContext, DynamicObject account) {
        if (account == null) {
            return false;
        }

        // During a field edit, accounts in a voucher that has any profit-and-loss account are
        // checked by querying bd_accountview for this id with account type code "4".
        if (entryContext.isPropertyEdit() && entryContext.isExistProfitLossAccount()) {
            final QFilter accountTypeFilter = new QFilter("accounttype.accounttype", "=", "4");
            final QFilter accountIdFilter = new QFilter("id", "=", account.getPkValue());
            return QueryServiceHelper.exists("bd_accountview", new QFilter[]{accountTypeFilter, accountIdFilter});
        } else {
            // Inside propertyChanged this branch runs only when existProfitLossAccount is false,
            // and the && then returns false before the id list is read.
            return entryContext.isExistProfitLossAccount() && entryContext.getProfitLossAccountList().contains(account.getLong("id"));
        }
    }


    /**
     * 自动对匹配的辅助项值赋值，前提条件：辅助项映射至同一核算项目，并且主辅助项拥有相同编码的核算值
     **/
    private void autoSetAssgrp(DynamicObject newMainCfItem, int index) {
        // Does nothing unless the new item uses assist values.
        if (newMainCfItem == null || !newMainCfItem.getBoolean("isassist")) {
            return;
        }

        // A row without an account assist group leaves maincfassgrp as it is.
        final DynamicObject accountAssgrpDyn = (DynamicObject) getModel().getValue("assgrp", index);
        if (accountAssgrpDyn == null) {
            return;
        }
        final String accountAssgrpValue = accountAssgrpDyn.getString("value");
        final CashFLowItemFlexValueGetter flexValueGetter = new CashFLowItemFlexValueGetter();
        // The getter maps the account's flex value JSON to a group id for this item and
        // organization, and that id is written into maincfassgrp.
        final long mappingAssgrpId = flexValueGetter.getFromAccountFlexValueJson(
                new FlexValueJson(accountAssgrpValue),
                newMainCfItem.getLong("id"),
                getOrgId());
        getModel().setValue("maincfassgrp", mappingAssgrpId, index);
    }

    /**
     * Releases the "modify" lock on gl_voucher, keyed by this voucher's id as a string, whenever
     * the form closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        MutexHelper.release("gl_voucher", "modify", String.valueOf(getModel().getValue("id")));
    }

    /**
     * Description：现金流量的辅助项编辑上下文
     */
    private static class EntryContext implements Serializable {

        /**
         * 分录是否存在至少一个损益类科目
         */
        private boolean existProfitLossAccount;

        /**
         * 分录是否存在至少一个现金科目
         */
        private boolean existCashAccount;

        /**
         * 分录是否全部为现金科目
         */
        private boolean allCashAccount;

        /**
         * 分录是否全部为非现金科目
         */
        private boolean allNonCashAccount;

        /**
         * 整张单据的损益类科目id列表
         */
        private transient List<Long> profitLossAccountList;

        /**
         * 是否处于字段值变更过程中
         */
        private transient boolean propertyEdit;

        /**
         * 分录是否有至少一个非现金非损益类科目
         */
        private boolean existNotCashNotPLAccount;

        /**
         * Has no arguments and sets nothing, so every flag starts false and the id list starts
         * null until the setters run.
         */
        public EntryContext() {}

        //setter and getter

        public boolean isExistProfitLossAccount() {
            return existProfitLossAccount;
        }

        public void setExistProfitLossAccount(boolean existProfitLossAccount) {
            this.existProfitLossAccount = existProfitLossAccount;
        }

        public boolean isExistCashAccount() {
            return existCashAccount;
        }

        public void setExistCashAccount(boolean existCashAccount) {
            this.existCashAccount = existCashAccount;
        }

        public boolean isAllCashAccount() {
            return allCashAccount;
        }

        public void setAllCashAccount(boolean allCashAccount) {
            this.allCashAccount = allCashAccount;
        }

        public boolean isAllNonCashAccount() {
            return allNonCashAccount;
        }

        public void setAllNonCashAccount(boolean allNonCashAccount) {
            this.allNonCashAccount = allNonCashAccount;
        }

        public List<Long> getProfitLossAccountList() {
            return profitLossAccountList;
        }

        public void setProfitLossAccountList(List<Long> profitLossAccountList) {
            this.profitLossAccountList = profitLossAccountList;
        }

        /**
         * Set to true only by propertyChanged on its deserialized copy; the copy built in
         * afterBindData keeps false.
         */
        public boolean isPropertyEdit() {
            return propertyEdit;
        }

        public void setPropertyEdit(boolean propertyEdit) {
            this.propertyEdit = propertyEdit;
        }

        public boolean isExistNotCashNotPLAccount() {
            return existNotCashNotPLAccount;
        }

        public void setExistNotCashNotPLAccount(boolean existNotCashNotPLAccount) {
            this.existNotCashNotPLAccount = existNotCashNotPLAccount;
        }
    }

    /**
     * Only a successful save sends TRUE to the parent; every other operation or failed save
     * returns nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if ("save".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            getView().returnDataToParent(Boolean.TRUE);
        }
    }

    /**
     * Delegates to the lazily created voucher edit view, so services share its view, model and
     * page cache.
     */
    public <T> T getService(Class<T> clazz) {
        return getVoucherEditView().getService(clazz);
    }
}
