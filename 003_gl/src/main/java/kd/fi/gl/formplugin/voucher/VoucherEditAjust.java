/*
 * Fills and maintains an adjustment voucher that shows the chosen source-book voucher in a
 * read-only grid (entries_main) next to the editable target-book entries (entries). The user picks
 * a source voucher from a modal list. closedCallBack then maps each source account and assist
 * group to the target account table, converts amounts with the target book's rates, copies cash
 * flow and descriptive assist data, and fills both grids row by row. The page cache carries the
 * source book and voucher ids from that callback to afterDoOperation, which links the two vouchers
 * in gl_voucher_relation after a successful save or submit. afterLoadData and the hyperlinks read
 * that link back to rebuild the source grid and open ledgers, while the other handlers set column
 * widths, visibility, enabled cells and the entity type that holds the common assist fields.
 */
package kd.fi.gl.formplugin.voucher;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import com.kingdee.bos.ctrl.common.currency.FormatRMB;
import com.kingdee.bos.ctrl.common.variant.Variant;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.consts.MappingTypeEnum;
import kd.fi.bd.interfaces.service.IAssociatedAccountService;
import kd.fi.bd.model.schema.basedata.AccountBookSchema;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.util.CashflowLocalSetUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.common.BillParamService;
import kd.fi.gl.business.vo.synbook.AccountAssGrpMappingDTO;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.constant.VoucherAjust;
import kd.fi.gl.enums.voucher.VoucherBizDateOption;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.formplugin.comassist.ComAssistImportPlugin;
import kd.fi.gl.interfaces.service.synbook.ISynBookCommonService;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.AssgrpDefValUtil;
import kd.fi.gl.util.BusinessLimitService;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.DescFlexUtils;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.voucher.util.VoucherUtils;
import kd.sdk.fi.gl.extpoint.syncbookvch.AccountAssgrpMapping;

/**
 * @see VoucherEditView
 */
public class VoucherEditAjust extends AbstractBillPlugIn implements HyperLinkClickListener, EntryGridBindDataListener {
    /**
     * Built lazily by getVoucherEditView and null until its first call, so code that may run early
     * should go through that method rather than read the field directly.
     */
    private VoucherEditView voucherEditView;

    /**
     * Shared schema, used only to build the full property path of the source book's local currency
     * when reading it from a loaded source voucher.
     */
    private final static VoucherSchema voucherSchema = new VoucherSchema();
    private static final Log logger = LogFactory.getLog(VoucherEditAjust.class);
    /**
     * Entry fields that the field-copy loop in closedCallBack keeps out of the target grid,
     * because setCashFlowInfo rebuilds them from the target row's own local amounts.
     */
    private final static Set<String> cashflowProp = ImmutableSet.of("maincfitem", "maincfassgrp", "maincfamount", "suppcfitem", "suppcfamount");
    /**
     * Keys of the bd_currency fields that hold the amount and price precision; both are read with
     * getInt and used as decimal scales when rounding.
     */
    private static final String AMT_PRECISION = "amtprecision";
    private static final String PRICE_PRECISION = "priceprecision";
    /**
     * Whether the entry level business date is enabled.
     */
    private final boolean entryBizDateEnabled = GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled();


    /**
     * Refuses to open an adjustment voucher whose linked source voucher has more entries than the
     * configured limit. The form's pk id, or 0 when there is none, is looked up as destvoucherid
     * in gl_voucher_relation. If a link exists, the source voucher's entries are loaded and
     * counted, and a non-blank message from checkSizeLimit cancels the open with that text.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 源账簿凭证范围限制：源账簿凭证行数超限暂不允许被选，添加失败提示。
        long pkId = Objects.nonNull(((BillShowParameter) e.getSource()).getPkId())
                ? (long) ((BillShowParameter) e.getSource()).getPkId() : 0;
        // Only srcvoucherid is selected, because the link is needed just to find which voucher to
        // count.
        DynamicObject voucherRelationDyn = QueryServiceHelper.queryOne("gl_voucher_relation", "srcvoucherid",
                new QFilter[]{new QFilter("destvoucherid", "=", pkId)});
        if (Objects.nonNull(voucherRelationDyn)) {
            long srcVoucherId = voucherRelationDyn.getLong("srcvoucherid");
            // Despite its name, this variable holds the source voucher, since it is loaded by
            // srcvoucherid.
            DynamicObject destVoucherDyn = BusinessDataServiceHelper.loadSingleFromCache(srcVoucherId, "gl_voucher", "entries");

            int compareVchEntityLimitSize = BillParamService.getCompareVchEntityLimitSize();
            String message = BusinessLimitService.checkSizeLimit(compareVchEntityLimitSize,
                    destVoucherDyn.getDynamicObjectCollection("entries").size(),
                    size -> "",
                    size -> ResManager.loadKDString("“源账簿”凭证分录行严禁超过%s行，请重新选择。", "VoucherEditAjust_4", "fi-gl-formplugin", size));
            if (StringUtils.isNotBlank(message)) {
                e.setCancelMessage(message);
                e.setCancel(true);
            }
        }
    }

    /**
     * tbsave clicks go to itemClick. Hyperlink clicks on the source grid go to hyperLinkClick,
     * which routes them by field name to the two ledger openers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("tbsave");
        EntryGrid entryGrid = this.getView().getControl("entries_main");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Both grids report binding to entryGridBindData, so the common assist columns are set up
     * again whichever grid is bound.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid ajustEntryGrid = getControl("entries_main");
        ajustEntryGrid.addDataBindListener(this);
        EntryGrid entryGrid = getControl("entries");
        entryGrid.addDataBindListener(this);
    }

    /**
     * Source-only layout runs just for entries_main: the original amount column, the quantity
     * columns, and the accounting type column. That last column is shown only for a budget source
     * book and is untouched when no source book id is cached.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGrid entryGrid = (EntryGrid) e.getSource();
        if (entryGrid.getKey().equals("entries_main")) {
            initOriAMO();
            setQtyVisible();
            this.getSourceBook().ifPresent(sourceBookInfo ->
                    getView().setVisible(sourceBookInfo.isBudget(), "accountingtype_main"));
        }
        // Reapplies the common assist columns for both grids from a table that pairs each assist
        // key with its suffixMain copy, so the assist columns of both grids are set from one
        // table.
        ComAssistTableService.modifyCommonAssistFields(new AjustComAssistTable(getVoucherEditView().getValueGetter().getAccountTableId()), getView());
    }

    @Override
    public void afterBindData(EventObject e) {
        ComAssistTableService.modifyCommonAssistFields(new AjustComAssistTable(getVoucherEditView().getValueGetter().getAccountTableId()), getView());
        // Runs after every bind, so descassgrp_main visibility reflects the current org and
        // account table even when no booktype change happened.
        setDescAssgrpVisible();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a booktype change matters here, since it can change the account table and so
        // whether associated accounts exist for descassgrp_main.
        String key = e.getProperty().getName();
        if (key == null) {
            return;
        }
        if (key.equals("booktype")) {
            setDescAssgrpVisible();
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // When common assists are enabled, this swaps in an entity type that also carries the
        // suffixMain copy of every common assist field. After data is loaded, the account table
        // comes from the model. Before that, it is derived from the voucher's org, book type and
        // period, and a form with no pk id keeps the original type.
        if (CommonAssistUtil.isCommonAssistEnabled()) {
            // 导入功能下处理实体类型
            if (getEntityTypeForImport(e)) {
                return;
            }
            long accountTableId;
            if (this.getModel().isDataLoaded()) {
                accountTableId = getVoucherEditView().getValueGetter().getAccountTableId();
            } else {
                Object pkId = ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
                if (pkId == null) {
                    return;
                }
                DynamicObject voucherDyn = BusinessDataServiceHelper.loadSingle(pkId, "gl_voucher", "org,booktype,period");
                // Uses the account table valid in the voucher's own period, so a voucher in an
                // older period gets that period's assist columns.
                accountTableId = AccountRefUtils.getCurPeriodAccountTableId(voucherDyn.getLong("org.id"), voucherDyn.getLong("booktype.id"), voucherDyn.getLong("period.id"));
            }
            AjustComAssistTable ajustComAssistTable = new AjustComAssistTable(accountTableId);
            EntityType newEntityType = ComAssistTableService.modifyEntityType(ajustComAssistTable, e.getOriginalEntityType());
            e.setNewEntityType((MainEntityType) newEntityType);
            // Called after replacing the entity type, so the model cache is refreshed once the new
            // type is set.
            this.getModel().updateCache();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String name = evt.getItemKey();
        IDataModel model = getModel();
        // The importmainvoucher button opens gl_voucher_f7new for a single source voucher, passing
        // the current org, book type and account table as custom params. Closing the list calls
        // closedCallBack with action id voucherid.
        if ("importmainvoucher".equals(name)) {
            ListShowParameter show = new ListShowParameter();
            show.setBillFormId("gl_voucher_f7new");
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            show.setCustomParam("org", model.getValue("org_id"));
            show.setCustomParam("booktype", model.getValue("booktype_id"));
            show.setCustomParam("accounttable", getVoucherEditView().getValueGetter().getAccountTableId());

            // This Modal setting replaces the MainNewTabPage show type set above, so the list
            // opens as a 1000 by 600 dialog.
            show.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("600");
            styleCss.setWidth("1000");
            show.setMultiSelect(false);
            show.getOpenStyle().setInlineStyleCss(styleCss);
            show.setCloseCallBack(new CloseCallBack(this, "voucherid"));
            getView().showForm(show);
        }
    }

    /**
     * Reads entry property metadata of gl_voucher itself, so the copy loops follow the voucher's
     * entry definition rather than this form's grids. getLocalEntryProp filters against the form
     * afterwards.
     */
    private DataEntityPropertyCollection getVoucherEntryProps() {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("gl_voucher");
        DynamicCollectionProperty properties = (DynamicCollectionProperty) dataEntityType.getProperty("entries");
        DynamicObjectType dynamicCollectionItemPropertyType = properties.getDynamicCollectionItemPropertyType();
        DataEntityPropertyCollection entryProps = dynamicCollectionItemPropertyType.getProperties();
        return entryProps;
    }

    /**
     * Builds the select list used to load a source voucher: fixed header fields plus each entry
     * property name. Example: props id, account, debitori give
     * "localcur,billno,book,creator,org,bizdate,bookeddate,entries,id,account,debitori".
     */
    private String getVoucherSelects(DataEntityPropertyCollection props) {
        StringBuilder sb = new StringBuilder(String.join(",",
                "localcur", "billno", "book", "creator", "org", "bizdate", "bookeddate", "entries"));
        for (IDataEntityProperty prop : props) {
            sb.append(",").append(prop.getName());
        }
        return sb.toString();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String name = closedCallBackEvent.getActionId();
        IPageCache pageCache = getPageCache();
        if ("voucherid".equals(name)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }

            DataEntityPropertyCollection entryProps = getVoucherEntryProps();

            // The list returns the chosen voucher's id as an object, and its string form is parsed
            // as a long.
            long vouid = Long.parseLong(closedCallBackEvent.getReturnData().toString());
            DynamicObject srcVchDyn = BusinessDataServiceHelper.loadSingle(vouid, "gl_voucher", getVoucherSelects(getVoucherEntryProps()));

            // 源账簿条目限制检查：源账簿选中凭证行数超限失败提示，以免后续同步反而报错。
            DynamicObjectCollection srcVchEntity = srcVchDyn.getDynamicObjectCollection("entries");
            int compareVchEntityLimitSize = BillParamService.getCompareVchEntityLimitSize();
            // Same entry-count limit as preOpenForm. Here an over-limit pick shows an error and
            // leaves both grids as they were, because the return comes before anything is cleared.
            String message = BusinessLimitService.checkSizeLimit(compareVchEntityLimitSize,
                    srcVchEntity.size(),
                    size -> "",
                    size -> ResManager.loadKDString("“源账簿”凭证分录行严禁超过%s行，请重新选择。", "VoucherEditAjust_4", "fi-gl-formplugin", size));
            if (StringUtils.isNotBlank(message)) {
                getView().showErrorNotification(message);
                return;
            }

            IDataModel model = this.getModel();
            // 引入的平台凭证组织，和当前分录组织是一个值
            long orgid = (long) model.getValue("org_id");
            // 根据“源账簿选择凭证”的组织参数，取其单据体“录入业务日期”显示控制启停设置结果
            VoucherBizDateOption bizDateOption = GLServiceFactory.getService(IVoucherBizDateService.class).getOption(srcVchDyn.getLong("org.id"));
            // Any option other than ONLY_HEADER shows the entry business date column in the source
            // grid and makes the loop copy each source ebizdate into ebizdate_main.
            boolean bindEntryBizDate = bizDateOption != VoucherBizDateOption.ONLY_HEADER;
            getView().setVisible(bindEntryBizDate, "ebizdate_main");

            long accTableId = srcVchDyn.getDynamicObject("book").getLong("accounttable_id");
            long srcBookId = srcVchDyn.getLong("book_id");
            // These two cache entries are set only here. getSourceBook reads bookId, and
            // afterDoOperation needs both to write the voucher relation.
            pageCache.put("bookId", String.valueOf(srcBookId));
            pageCache.put("sourceVoucherId", String.valueOf(srcVchDyn.getLong("id")));
            long ajustAccTableId = ((DynamicObject) model.getValue("book")).getLong("accounttable_id");
            boolean localSet = Boolean.parseBoolean(getPageCache().get("localSet"));//是否进行了本位币设置
            localSet = CashflowLocalSetUtil.isLocalSet(srcVchDyn.getLong(GLField.id_("org")), srcVchDyn.getDate("bookeddate"));
            AccountBookInfo manageBook = getTargetBook();
            // Local currency of the source book. Each source entry in another currency clears
            // isAllLocalCurrency, which decides whether the rate columns are shown.
            final long mainBookLocalCurrency = srcVchDyn.getLong(voucherSchema.book.toInnerProp(new AccountBookSchema().localeCurrency).toFullNameWithID());
            //源科目主键，目标科目ID
            Map<Long, Long> sourceToTargetAcc = new HashMap<>(40);
            // 读取源科目表下的源科目和目标科目的对照关系
            QFilter amFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountmapping", orgid);
            QFilter enableFilter = new QFilter("enable", "=", true);
            QFilter srcFilter = new QFilter("srcacttable", "=", accTableId);
            QFilter mappingTypeFilter = new QFilter("mappingtype", "=", MappingTypeEnum.PRIMARY_SECONDARY.getValue());
            // Enabled primary-secondary account mappings whose source table is the source book's
            // table, restricted to mappings visible to the target org.
            DynamicObject[] acMappings = BusinessDataServiceHelper.load("bd_accountmapping",
                    "srcacttable,goalacttable,goalacttable.masterid,mappinginfoentry,mappinginfoentry.srcact,mappinginfoentry.goalact",
                    new QFilter[]{amFilter, enableFilter, srcFilter, mappingTypeFilter});
            // flag stays true only when neither a usable account mapping nor a custom mapping
            // exists. Target accounts are then matched by the source account's master id directly.
            boolean flag = true;
            if (null != acMappings && acMappings.length != 0) {
                // 取得科目和科目的对应关系：
                for (DynamicObject mappingDyn : acMappings) {
                    DynamicObjectCollection mappingInfoCol = mappingDyn.getDynamicObjectCollection("mappinginfoentry");
                    for (DynamicObject source : mappingInfoCol) {
                        // Only mapping lines whose goal account belongs to the target account
                        // table count. The map goes from source master id to goal master id, and a
                        // later line for the same source master id overwrites an earlier one.
                        if (source.getLong("goalact.accounttable.id") == ajustAccTableId) {
                            sourceToTargetAcc.put(source.getLong("srcact.masterid"), source.getLong("goalact.masterid"));
                        }
                    }
                }
                if (!sourceToTargetAcc.isEmpty()) {
                    flag = false;
                }
            }

            // 加载科目辅助项映射配置。
            ISynBookCommonService synBookCommonService = GLServiceFactory.getService(ISynBookCommonService.class);
            List<AccountAssgrpMapping> customMappings = synBookCommonService.loadCustomAccountAssGrpMapping(srcBookId, manageBook.getId(),
                    Lists.newArrayList(vouid));
            if (!customMappings.isEmpty()) {
                // A custom mapping alone is enough to leave flag false, even when the account
                // mapping map is empty. Rows it does not cover then look up sourceToTargetAcc and
                // go unmatched there.
                flag = false;
            }

            // The import stops when the two books use different account tables and no mapping of
            // either kind applies, since no target account could be found. With equal tables, it
            // goes on and matches by master id.
            if (accTableId != ajustAccTableId && (acMappings == null || acMappings.length == 0 || sourceToTargetAcc.isEmpty())
                    && customMappings.isEmpty()) {
                getView().showConfirm(ResManager.loadKDString("未找到符合条件的科目对照关系。", "VoucherEditAjust_0",
                        "fi-gl-formplugin"), MessageBoxOptions.None);
                return;
            }

            //取用期末日期转换辅助项目
            DynamicObject period = (DynamicObject) model.getValue("period");
            Date enddate = period.getDate("enddate");
            // Converts custom mappings as of the period end into a table keyed by source account
            // number and source assist group id. A source entry without an assist group looks up
            // id 0.
            Table<String, Long, AccountAssGrpMappingDTO> customMappingTable = synBookCommonService.convertMappings(manageBook.getOrgId(), manageBook.getAccountTableId(), enddate, customMappings);

            // 目标科目ID，币种ID，不存在则表示账簿不存在该币种
            QFilter accounttableF = new QFilter("accounttable", "=", ajustAccTableId);
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgid);
            QFilter qdate = new QFilter("startdate", "<=", enddate);
            QFilter qdate2 = new QFilter("enddate", ">", enddate);
            // Target accounts valid on the period end date (start on or before it, end after it).
            // There is one row per currency entry, so an account limited to two currencies comes
            // back twice.
            DynamicObjectCollection accountsLocs = QueryServiceHelper.query("bd_accountview", "id,masterid,acctcurrency,currencyentry.currency currency",
                    new QFilter[]{accounttableF, baseDataFilter, qdate, qdate2});
            // 目标科目为key，币种数组
            Map<Long, List<Long>> accToCurrency = new HashMap<>(accountsLocs.size());
            // 目标科目masterid为key,id(科目组织级)
            Map<Long, Long> accountLocMap = new HashMap<>(accountsLocs.size());
            // Builds two lookups. The first maps account id to allowed currencies: null for
            // nocurrency, an empty list for allcurrency, and otherwise the listed currencies.
            // Example: rows (id 7, currency 1) and (id 7, currency 2) under any other acctcurrency
            // value give 7 -> [1, 2]. The second maps master id to the org-level account id.
            for (DynamicObject account : accountsLocs) {
                long accountId = account.getLong("id");
                List<Long> list = accToCurrency.get(accountId);
                if (list == null) {
                    list = new ArrayList<>(6);
                }
                // 无外币
                if ("nocurrency".equals(account.getString("acctcurrency"))) {
                    accToCurrency.put(accountId, null);
                } else if ("allcurrency".equals(account.getString("acctcurrency"))) {
                    // 全部币别
                    accToCurrency.put(accountId, list);
                } else {
                    list.add(account.getLong("currency"));
                    accToCurrency.put(accountId, list);
                }
                // A master id seen more than once keeps the id of its last row.
                accountLocMap.put(account.getLong("masterid"), account.getLong("id"));
            }

            // ready source voucher entrys
            DynamicObjectCollection sourceEntrys = srcVchDyn.getDynamicObjectCollection("entries");
            final Set<String> localEntryPros = getLocalEntryProp("entries");
            final Set<String> localMainEntryPros = getLocalEntryProp("entries_main");
            // Both grids are cleared first, so importing another voucher replaces rows rather than
            // appending. Because each source entry then adds one row to each grid, even when the
            // entry is skipped, row and rowMain stay equal on every iteration.
            model.deleteEntryData("entries");
            model.deleteEntryData("entries_main");
            model.setValue("localcur_main", srcVchDyn.get("localcur"));
            boolean isAllLocalCurrency = true;
            // The source book is present here because bookId was put into the page cache earlier
            // in this method.
            boolean isSourceBookBudget = getSourceBook().get().isBudget();
            // Common assists of the target account table. Each one is written to both grids, under
            // its plain key on the target row and its suffixMain key on the source row.
            List<CommonAssist> commonAssists = ComAssistTable.get(ajustAccTableId).getCommonAssists();
            //调整凭证目标科目包含科目
            Set<Long> tarAccIds = new HashSet<>(sourceEntrys.size());

            // Currencies for which no nonzero rate was found. The list may hold duplicates, which
            // collapse when showNoneRateFoundTips loads them by id.
            List<Long> currencyWithNoneRate = new ArrayList<>(2);
            // The values in the loop are set between beginInit and endInit, and both grids are
            // refreshed explicitly after endInit.
            model.beginInit();
            for (DynamicObject sourceEntry : sourceEntrys) {

                // setAjustEntry turns false when no target account is found. The source row is
                // still filled, but the target row gets no copied fields, amounts, cash flow or
                // assist group.
                boolean setAjustEntry = true;
                int row = model.createNewEntryRow("entries");
                int rowMain = model.createNewEntryRow("entries_main");
                // fill target voucher entrys
                // set common assists
                for (CommonAssist commonAssist : commonAssists) {
                    model.setValue(commonAssist.key, sourceEntry.getLong(GLField.id_(commonAssist.key)), row);
                    model.setValue(VoucherAjust.suffixMain(commonAssist.key), sourceEntry.getLong(GLField.id_(commonAssist.key)), rowMain);
                }

                Long accountLoc = 0L;

                // 记录源币别、源汇率、源本位币金额：必须要有源币别并且源币别不能是本位币
                // 源科目主键，目标科目ID
                DynamicObject srcAcctDyn = sourceEntry.getDynamicObject("account");
                // A source entry without an account leaves both freshly created rows almost empty.
                // The rows stay in the grids and keep the indexes aligned.
                if (srcAcctDyn == null) {
                    continue;
                }
                // 源分录辅助项
                DynamicObject assgrpDyoInMain = sourceEntry.getDynamicObject("assgrp");

                // Custom mapping for this source account number and assist group, or null. When
                // present, it can supply both the target account and target assist values.
                AccountAssGrpMappingDTO mappingDTO = customMappingTable.get(srcAcctDyn.getString("number"), assgrpDyoInMain == null ? 0 : assgrpDyoInMain.getLong("id"));

                // 源科目主键
                long accountMasterid = srcAcctDyn.getLong("masterid");
                // Direct path: source master id 100 found in accountLocMap as account id 700 gives
                // accountLoc 700, and a missing or zero entry marks the row unmatched. Mapped
                // path: a custom mapping with a positive target account wins. Otherwise
                // sourceToTargetAcc gives the target master id, and accountLocMap turns it into
                // the account id valid at period end.
                if (flag) {
                    //本系统不存在责任码等，同科目id一致
                    // 就是当前账簿对应科目
                    accountLoc = accountLocMap.get(accountMasterid);
                    if (accountLoc == null || accountLoc == 0L) {
                        // 当前账簿不存在对应科目
                        setAjustEntry = false;
                    }
                } else {
                    //从customMappingTable取科目映射关系，源分录辅助项为key
                    if (mappingDTO != null && mappingDTO.getTarAccId() > 0) {
                        accountLoc = mappingDTO.getTarAccId();
                    } else {
                        // 同步基础资料映射：当前账簿对应科目
                        Long accTarget = sourceToTargetAcc.get(accountMasterid);
                        if (accTarget == null || accTarget == 0L) {
                            // 当前账簿不存在对应科目
                            setAjustEntry = false;
                        } else {
                            // 就是当前账簿对应科目
                            accountLoc = accountLocMap.get(accTarget);
                            if (accountLoc == null || accountLoc == 0L) {
                                setAjustEntry = false;
                            }
                        }
                    }
                }

                // Only matched target accounts are collected, for the descriptive assist setup in
                // dealTargetDescAssgrp.
                if (accountLoc != null && accountLoc > 0) {
                    tarAccIds.add(accountLoc);
                }
                // The source account is shown on the source row whether or not a target account
                // was matched.
                model.setValue("account_main", sourceEntry.get("account"), rowMain);
                if (isSourceBookBudget) {
                    // Accounting type is filled only for a budget source book, matching when
                    // entryGridBindData shows its column.
                    model.setValue("accountingtype_main", AccountUtils.parseAccountingType(srcAcctDyn), rowMain);
                }
                model.setValue("account", accountLoc, row);
                model.setValue("account_id", accountLoc, row);

                // With entry business dates enabled, each target row takes the source entry's
                // date. When the source entry has none, it takes the adjustment voucher's business
                // date.
                if (entryBizDateEnabled) {
                    Date entryBizDate = sourceEntry.getDate("ebizdate");
                    if (entryBizDate == null) {
                        entryBizDate = getVoucherEditView().getValueGetter().getBizDate();
                    }
                    model.setValue("ebizdate", entryBizDate, row);
                }

                long currencyOri = sourceEntry.getLong("currency.id");
                if (currencyOri != mainBookLocalCurrency) {
                    isAllLocalCurrency = false;
                }
                model.setValue("currency_main", currencyOri, row);
                // opt. imported voucher's cf item setting.
                CashFlowItemHelper.permitDesignCashflow(model);

                // Copies each entry field that exists under the same name in entries and as
                // name_main in entries_main. Keys, the account, id-suffixed paths, oriamount,
                // assgrp and accountingtype are skipped because they are set separately, and
                // comassist fields are skipped because they were set above.
                for (IDataEntityProperty prop : entryProps) {
                    String proName = prop.getName();
                    if (proName.equals("id") || proName.equals("seq") || proName.equals("account") || proName.endsWith("_id") || proName.equals("oriamount") || proName.equals("assgrp") || proName.equals("accountingtype")) {
                        continue;
                    }
                    if (!localEntryPros.contains(proName) || !localMainEntryPros.contains(proName + "_main") || proName.startsWith("comassist")) {
                        continue;
                    }
                    // The target row gets a copy only when its account was matched. The cash flow
                    // fields and the two descriptive assist fields are left to setCashFlowInfo and
                    // dealTargetDescAssgrp.
                    if (setAjustEntry) {
                        if (!cashflowProp.contains(proName) && !proName.equals("descflexes") &&
                                !proName.equals("descassgrp")) {
                            model.setValue(proName, sourceEntry.get(proName), row);
                        }
                    }
                    model.setValue(proName + "_main", sourceEntry.get(proName), rowMain);
                }

                model.setValue("currency_main", sourceEntry.get("currency"), rowMain);
                // The source original amount is chosen by the source entry's debit or credit
                // direction (see getOriAmt).
                model.setValue("oriamount_main", getOriAmt(sourceEntry), rowMain);
                model.setValue("assgrp_main", sourceEntry.get("assgrp"), rowMain);

                if (bindEntryBizDate) {
                    model.setValue("ebizdate_main", sourceEntry.getDate("ebizdate"), rowMain);
                }

                // Unmatched rows end here, with no rate, amount, cash flow or assist group on the
                // target row.
                if (!setAjustEntry) {
                    continue;
                }

                // fetch target entrys accounting info
                DynamicObject targetAccountDyn = (DynamicObject) model.getValue("account", row);
                // 币别 = 源分录币别，汇率类型=缺省汇率类型，汇率日期=调整凭证日期，获取上文选择的本位币币别，本位币金额取 原凭证该币别下的本位币金额，用此本位币金额换算原币金额
                // 如果源币别是本位币，则不计算
                long currency = sourceEntry.getLong("currency.id");
                // 汇率 = 源币别 -> 目标账簿本位币的汇率
                long localCurrency = (Long) model.getValue("localcur_id");
                //地区包描述的精度取值
                // todo:客户原币精度，本位币精度，汇率精度不确定
                int localCurrencyScale = BusinessDataServiceHelper.loadSingleFromCache(localCurrency, "bd_currency").getInt(AMT_PRECISION);
                // Rate from the source currency to the target local currency, taken from the
                // target book's rate table on the row's rate date.
                ExchangeRate rate = RateServiceHelper.getExchangeRate(currency, localCurrency, manageBook.getExrateTableId(), getRateCtrlDate(row));
                if (rate == null || rate.getValue() == null) {
                    // can't find rate, set to 0.
                    rate = new ExchangeRate();
                    // When no rate exists, a rate of the default type with zero direct and
                    // indirect values is used, and the source currency is noted for the tip.
                    rate.setRateType(RateServiceHelper.getRateType(currency, localCurrency, getRateCtrlDate(row)));
                    rate.setDirectRate(BigDecimal.ZERO);
                    rate.setIndirectRate(BigDecimal.ZERO);
                    currencyWithNoneRate.add(currency);
                }

                BigDecimal oriAmt = getOriAmt(sourceEntry);
                // 按汇率换算本位币金额
                BigDecimal locAmt = rate.getRateType().getRateCalculator().calLocAmount(rate.getValue(), oriAmt, localCurrencyScale);
                BigDecimal suppCfAmount = sourceEntry.getBigDecimal("suppcfamount");
                // 如果目标科目的币别不包含源币别，则取目标账簿的本位币别，金额相等、汇率 1 进行处理
                if (currency != manageBook.getBaseCurrencyId()) {
                    // When the source currency is not the target base currency and the target
                    // account cannot hold it, the row falls back to the base currency: the
                    // original amount becomes the local amount and the rate becomes 1. An account
                    // cannot hold it when it has no foreign currency or has a currency list
                    // without it. Example: account allows [1, 2] and the source currency is 3, so
                    // the row uses the base currency. An empty list means all currencies and keeps
                    // 3.
                    List<Long> accCurrency = accToCurrency.get(accountLoc);
                    if (accCurrency == null || accCurrency.size() != 0 && !accCurrency.contains(currency)) {
                        // target coin account type. currency => base currency, amount => local amount, rate => 1.
                        rate = rate.clone();
                        oriAmt = locAmt;
                        rate.setDirectRate(BigDecimal.ONE);
                        rate.setIndirectRate(BigDecimal.ONE);
                        currency = manageBook.getBaseCurrencyId();
                    }
                }
                // A zero rate, whether found or substituted, adds the row's final currency to the
                // tip list. A fallback row has rate 1 and is not added here.
                if (rate.getValue().signum() == 0) {
                    currencyWithNoneRate.add(currency);
                }

                // set model values
                model.setValue("currency", currency, row);
                // Puts the converted local amount on debit or credit by the row's direction. row
                // and rowMain are the same index at this point.
                setLocAmt(model, locAmt, rowMain);

                // Must follow setLocAmt, because setCashFlowInfo derives cash flow amounts from
                // the local amounts just written to this row.
                setCashFlowInfo(srcVchDyn, sourceEntry, row);

                // 调原币金额根据表单上的原汇率进行换算，取源分录行金额相等的币别精度
                int oriScale = ((DynamicObject) model.getValue("currency", row)).getInt(AMT_PRECISION);
                BigDecimal tarOriAmount = rate.getRateType().getRateCalculator().calOriAmount(rate.getValue(), locAmt, oriScale);
                // according to the sourceEntry's debitlocal, set tarOriAmount into debitori or creditori
                model.setValue(model.getValue("entrydc", row).equals("1") ? "debitori" : "creditori", tarOriAmount, rowMain);

                model.setValue("localrate", rate.getValue(), rowMain);
                model.setValue("ratetype", rate.getRateType().getStrValue(), rowMain);

                // quantity
                BigDecimal sourceEntryQty = sourceEntry.getBigDecimal("quantity");
                // Price is set only for quantity accounts with a nonzero source quantity. Example:
                // original 1000 and quantity 3 at price precision 2 give 333.33, rounded HALF_UP.
                if (sourceEntryQty.signum() != 0 && targetAccountDyn.getBoolean("isqty")) {
                    // price = ori amount / qty
                    int priceScale = ((DynamicObject) model.getValue("currency", row)).getInt(PRICE_PRECISION);
                    model.setValue("price", oriAmt.divide(sourceEntryQty, priceScale, RoundingMode.HALF_UP), row);
                }

                // 取分录的科目id
                long accountIDInManage = (long)model.getValue("account_id", rowMain);
                long accountIDInMain = (long)model.getValue("account_main_id", rowMain);

                // 比较两者的辅助项字段数量、名称
                Map<String, Object> assgrpFieldInManage = new HashMap<>();
                Set<String> fieldSetInManage = getFlexFields(accountIDInManage);
                Set<String> fieldSetInMain = getFlexFields(accountIDInMain);

                // 接下来，怎么转换辅助项值，要考虑三种场景：
                // 同级分录辅助项为空，目标科目也不需要辅助项，这种情况直接跟空字段拼json
                // 同级分录辅助项为空，目标科目需要辅助项，这种情况直接拿源分录的辅助项字段拼json
                // 同级分录辅助项非空，这种情况比较目标科目和源科目的辅助项字段，取交集
                Map<String, Object> assgrpFieldInMain;
                // A source assist group is parsed from its JSON value. Without one, each dimension
                // of the source account starts as null, and the null filter below then drops them
                // all.
                if (assgrpDyoInMain != null) {
                    assgrpFieldInMain = SerializationUtils.fromJsonString(
                            assgrpDyoInMain.getString("value"), Map.class);

                } else {
                    assgrpFieldInMain = new HashMap<>();
                    fieldSetInMain.forEach(field -> assgrpFieldInMain.put(field,null));
                }

                // 比较两者的辅助项字段，取交集
                assgrpFieldInMain.entrySet()
                        .stream()
                        .filter(entry -> fieldSetInManage.contains(entry.getKey()))
                        .forEach(entry -> assgrpFieldInManage.put(entry.getKey(), entry.getValue()));

                // 处理某些维度的辅助项没值,剔除null值
                List<String> nullFieldToRemove = assgrpFieldInManage.entrySet()
                        .stream()
                        .filter(entry -> entry.getValue() == null)
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList());
                // Example: source values {f1: a, f2: b} with target dimensions {f1, f3} intersect
                // to {f1: a}. A null value would be dropped at this step, and a custom mapping
                // {f3: c} then gives {f1: a, f3: c}.
                nullFieldToRemove.forEach(assgrpFieldInManage::remove);

                // 如果有存在映射的分录辅助项，要进行字段筛选,目标分录值需要覆盖之前的值
                if (mappingDTO != null && mappingDTO.getTarAssGrpValue() != null) {
                    // Mapping values overwrite copied ones, but only for dimensions the target
                    // account actually has.
                    mappingDTO.getTarAssGrpValue().forEach((f, v) -> {
                        if (fieldSetInManage.contains(f)) {
                            assgrpFieldInManage.put(f, v);
                        }
                    });
                }

                // 保存账簿凭证分录辅助项
                Long currencyID = (Long) model.getValue("currency_id", rowMain);
                Long accountID = (Long) model.getValue("account_id", rowMain);
                Long acctTableID = manageBook.getAccountTableId();
                Long orgID = manageBook.getOrgId();
                Long userID = ContextUtil.getUserId();

                // Resolves the target assist group from the target book's org, book type and
                // account table, the user, the row's account and currency, and the dimension
                // values.
                Object assgrpPK = AssgrpDefValUtil.getAssgrpDefVal(orgID, manageBook.getBookTypeId(), acctTableID,
                        userID, accountID, currencyID, assgrpFieldInManage);
                // The source row keeps the source assist group's primary key, or 0 when the source
                // entry had none.
                model.setValue("assgrp_main", assgrpDyoInMain == null ? 0L : assgrpDyoInMain.getPkValue(), rowMain);
                model.setValue("assgrp", assgrpPK, rowMain);

                // For target accounts with accheck, the due date is set to the adjustment
                // voucher's business date.
                DynamicObject acctDyoInManage = BusinessDataServiceHelper.loadSingleFromCache(accountID, "bd_accountview", "accheck");
                if (acctDyoInManage != null && acctDyoInManage.getBoolean("accheck")) {
                    // 到期日设置为调整凭证日期
                    getView().getModel().setValue("expiredate", voucherEditView.getValueGetter().getBizDate(), rowMain);
                }
            }
            model.endInit();

            // The views are refreshed once after endInit, so the grids show all rows filled by the
            // loop.
            getView().updateView("entries");
            getView().updateView("entries_main");
            // Runs after the loop, so every matched target account id is already in the model when
            // the descriptive assists are derived.
            dealTargetDescAssgrp(tarAccIds);
            // Rate types of the source rows follow the source voucher's org, dates and local
            // currency, not the target book's.
            this.updateMainEntryRateType(srcVchDyn.getLong("org.id"), ContextUtil.getUserId(), srcVchDyn.getDate("bizdate"), srcVchDyn.getDate("bookeddate"), srcVchDyn.getLong(GLField.id_("localcur")));
            // 合计本位币借方金额
            caclSumDebitLocalAmt();

            // 当单据体修改币别，汇率为0时，需要提示用户，并说明
            showNoneRateFoundTips(currencyWithNoneRate, getView(), getTargetBook());

            // 是否根据所有本位币，收缩表格
            if (!isAllLocalCurrency) {
                // Any foreign-currency source entry widens the grids with layout 1 and shows the
                // rate type, original amount and rate columns.
                visibleAndWidth(true, ratioOriRateCurr(1), "ratetype_main", "oriamount_main",
                        "localrate_main");
            }
            // 当单据头币别修改时，需要进行升版替换当前分录行
            getVoucherEditView().doVersionReplacementForCashFlowItem();

            this.getView().updateView("entries");
            this.getView().updateView("entries_main");
            // 重播底部合计栏数据
            getVoucherEditView().getService(VoucherEditCashFlowCalculator.class).ensureInitCashFlowTotal(true);

            voucherEditView.getService(VoucherEditCashFlowPanelManager.class).updatePanelForCurrentRow();
        }
    }

    /**
     * 处理 调整凭证包含科目 辅助项体现配置
     * @param tarAccIds 调整凭证包含科目
     */
    private void dealTargetDescAssgrp(Set<Long> tarAccIds){
        // For each target row, looks up the descriptive flex setup linked to its account. Rows
        // without one get descflexes cleared and descassgrp disabled. Other rows get the setup id
        // and a descriptive assist value trimmed to that setup's fields. An empty set of accounts
        // does nothing.
        if (tarAccIds == null || tarAccIds.isEmpty()){
            return;
        }
        // 查询调整凭证调整科目的辅助项体现、包含的辅助项字段
        IDataModel model = this.getModel();
        long orgId = (long) model.getValue("org_id");
        IAssociatedAccountService associatedAccountService = ((IAssociatedAccountService) BDGLServiceFactory.getService("IAssociatedAccountService"));
        // 查询关联科目的辅助项配置
        Map<Long, Long> descFlexesIds = associatedAccountService.queryAssociatedAccounts(orgId, tarAccIds);
        // 辅助项体现下关联的字段
        Map<Long, List<String>> descFlexFields = this.getDescFlexFields(descFlexesIds.values());
        // 调整凭证所有分录,设置辅助项体现
        DynamicObjectCollection voucherEntries = model.getEntryEntity("entries");
        if (voucherEntries.size()<=0){
            return;
        }
        for (int i=0;i<voucherEntries.size();i++){
            long acctId = voucherEntries.get(i).getLong("account_id");
            Long descFlexesId = descFlexesIds.get(acctId);
            if (descFlexesId == null || descFlexesId == 0L){
                // 科目关联的的辅助项体现配置为空，分录的辅助项也置空
                model.setValue("descflexes",null,i);
                // Disabling the cell on the unlinked row keeps the user from entering a
                // descriptive assist that has no setup.
                this.getView().setEnable((Boolean) false, i, "entries", "descassgrp");
            }else {
                model.setValue("descflexes",descFlexesId,i);
                // 设置辅助项
                setDescAssgrp(descFlexFields.get(descFlexesId),i);
            }
        }
    }

    /***
     * 设置辅助项
     */
    private void setDescAssgrp(List<String> targetFlexFields,int index){
        // Copies the source row's descriptive assist into the target row, keeping only fields of
        // the target setup. Example: source {f1: 1, f2: 2} with fields [f1] differs after
        // trimming, so new flex data {f1: 1} is saved and its id is set. With fields [f1, f2], the
        // source object is reused. No fields or no source value leaves the target unchanged.
        if (targetFlexFields==null || targetFlexFields.isEmpty()){
            return;
        }
        IDataModel model = getModel();
        DynamicObject descassgrpMain = (DynamicObject) model.getValue("descassgrp_main", index);
        if (descassgrpMain != null){
            String flexValueJson = descassgrpMain.getString("value");
            Map<String, Object> flexValueMap = new FlexValueJson(flexValueJson).getValueMap();
            Map<String, Object> correctByFlexFields = correctByFlexFields(flexValueMap, targetFlexFields);
            if (flexValueMap.equals(correctByFlexFields)){
                model.setValue("descassgrp",descassgrpMain,index);
            }else {
                long targetId = DescFlexUtils.saveFlexData(correctByFlexFields, Boolean.TRUE);
                model.setValue("descassgrp",targetId,index);
            }
        }
    }

    /**
     * 根据 对应科目辅助项体现,修正辅助项值
     * @param flexValueMap 原辅助项值
     * @param targetFlexFields 体现辅助项值字段列表
     * @return 修复的辅助项值
     */
    private Map<String, Object> correctByFlexFields(Map<String, Object> flexValueMap, List<String> targetFlexFields){
        // 获取辅助项
        Map<String, Object> result  = new HashMap<>(flexValueMap);
        // Keys missing from the list are removed from a copy, so the caller's map is not changed.
        // An empty list yields an empty map.
        result.keySet().removeIf(flexField -> !targetFlexFields.contains(flexField));
        return result;
    }

    /***
     *        查询 辅助项体现包含的辅助项字段
     * @param descFlexesIds 辅助项体现ID
     * @return <辅助项体现id，List<辅助项字段>>
     */
    private Map<Long,List<String>> getDescFlexFields(Collection<Long> descFlexesIds){
        // Loads the listed setups and maps each setup id to the flex field names of its
        // descriptive assist types. Ids that are not found are absent from the result.
        Map<Long,List<String>> descFlexFields =new HashMap<>(descFlexesIds.size());
        if (descFlexesIds == null || descFlexesIds.isEmpty()){
            return descFlexFields;
        }
        String selFields = String.join(",", "id", "entry.descasstype");
        QFilter idFilter = new QFilter("id", "in", descFlexesIds);
        Map<Object, DynamicObject> descFlexes = BusinessDataServiceHelper.loadFromCache("bd_desc_flexes", selFields, idFilter.toArray());
        for (Map.Entry<Object, DynamicObject> entry : descFlexes.entrySet()) {
            DynamicObject value = entry.getValue();
            // 获取辅助项字段
            List<Long> assistTypeIdList = value.getDynamicObjectCollection("entry")
                    .stream().map(x -> x.getLong(GLField.id_("descasstype")))
                    .collect(Collectors.toList());
            // batchGetFlexFields returns a map whose values are the flex field names. Only those
            // values are used, and their order follows that map.
            List<String> flexFields = new ArrayList<>(FlexUtils.batchGetFlexFields(assistTypeIdList).values());
            descFlexFields.put(value.getLong("id"),flexFields);
        }
        return descFlexFields;
    }

    /**
     * Copies a source entry's cash flow items onto the target row, but only when both books share
     * the local-currency cash flow setting and cash flow may be designed on this form. The amounts
     * are rebuilt from the target row's local amounts, not copied.
     */
    private void setCashFlowInfo(DynamicObject sourceVoucher, DynamicObject sourceEntry, int row) {
        final VoucherEditValueGetter valueGetter = getVoucherEditView().getValueGetter();
        boolean curLocalSet = getVoucherEditView().getService(VoucherEditCashFlowStatusManager.class).isLocalSet();
        boolean sourceLocalSet = CashflowLocalSetUtil.isLocalSet(sourceVoucher.getLong(GLField.id_("org")),
                sourceVoucher.getDate("bookeddate"));

        // 如果源账簿和目标账簿都是本位币管理/外币管理，则直接复制现金流量
        if (curLocalSet != sourceLocalSet) {
            return;
        }
        if (!CashFlowItemHelper.permitDesignCashflow(getModel())) {
            return;
        }

        long mainCfItemId = sourceEntry.getLong(GLField.id_("maincfitem"));
        // 现金流量项目有效性校验
        if (mainCfItemId > 0 && null == VoucherUtils.getCFitem(valueGetter.getOrgId(), mainCfItemId)) {
            return;
        }

        // 获取本位币金额总和
        BigDecimal localAmt = valueGetter.getCreditLocAmt(row).add(valueGetter.getDebitLocAmt(row));
        if (mainCfItemId > 0) {

            getModel().setValue("maincfitem", mainCfItemId, row);
            getModel().setValue("maincfassgrp", sourceEntry.getLong(GLField.id_("maincfassgrp")), row);
            // The sign comes from the item direction and the entry direction. Example: a non-"o"
            // item on entrydc "1" gives 1 × 1 negated = -1, so the amount is the local amount
            // negated. An "o" item on entrydc "1" gives -1 × 1 negated = 1.
            BigDecimal coff = "o".equals(sourceEntry.getString("maincfitem.direction")) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
            coff = coff.multiply(new BigDecimal(sourceEntry.getString("entrydc"))).negate();
            getModel().setValue("maincfamount", localAmt.multiply(coff), row);
        }

        long suppCfItemId = sourceEntry.getLong(GLField.id_("suppcfitem"));
        // 附表没有现金流量项目时不复制
        if (suppCfItemId != 0L && (suppCfItemId <= 0 || null != VoucherUtils.getCFitem(valueGetter.getOrgId(), suppCfItemId))) {
            getModel().setValue("suppcfitem", suppCfItemId, row);
            BigDecimal sourceSuppCfAmount = sourceEntry.getBigDecimal("suppcfamount");
            // Credit minus debit, with its sign turned to match the source amount. Example: debit
            // 100 and credit 0 give -100, and a source amount of 50 flips it to 100.
            BigDecimal locSubtract = ((BigDecimal) getModel().getValue("creditlocal", row)).subtract((BigDecimal) getModel().getValue("debitlocal", row));
            if (sourceSuppCfAmount.signum() != locSubtract.signum()) {
                locSubtract = locSubtract.negate();
            }
            getModel().setValue("suppcfamount", locSubtract, row);
        }
    }

    /**
     * Shows a five-second tip naming the target book type, the target base currency and each
     * currency that lacks a rate. The base currency id is added so that its name loads in the same
     * batch, and it is then removed from the map. A base currency already in the list is therefore
     * not named as missing, and when nothing else remains, no tip appears.
     */
    private void showNoneRateFoundTips(List<Long> currencyWithNoneRate, IFormView view, AccountBookInfo manageBook) {
        if (currencyWithNoneRate.isEmpty()) {
            return;
        }

        // 根据当前账簿的本位币名称，过滤掉本位币币别名称
        currencyWithNoneRate.add(manageBook.getBaseCurrencyId());
        Map<Object, DynamicObject> currencyRepo =
                BusinessDataServiceHelper.loadFromCache(currencyWithNoneRate.toArray(), "bd_currency");
        String localeCurrencyName = currencyRepo.remove(manageBook.getBaseCurrencyId()).getLocaleString("name").getLocaleValue();
        if (currencyRepo.isEmpty()) {
            return;
        }

        // 展示币别名称字符串
        String noneRateNameStr = currencyRepo.values().stream()
                .map(currencyDyo -> currencyDyo.getLocaleString("name").getLocaleValue())
                .collect(Collectors.joining("，"));

        // 获取账簿类型名称
        DynamicObject bookTypeOfManageBook = BusinessDataServiceHelper.loadSingleFromCache(
                manageBook.getBookTypeId(), "bd_accountbookstype");
        String bookTypeName = bookTypeOfManageBook.getLocaleString("name").getLocaleValue();

        // Placeholders in order: book type name, base currency name, then the missing currency
        // names joined with a full-width comma.
        String tipsNoneRate = String.format(ResManager.loadKDString(
                "%1$s下的汇率表不存在%2$s和以下币种的汇率：%3$s。", "VoucherEditAjust_2", "fi-gl-formplugin"),
                bookTypeName,
                localeCurrencyName,
                noneRateNameStr
        );

        view.showTipNotification(tipsNoneRate, 5000);
    }

    /**
     * 按分录借贷方向设置本位币金额
     */
    private void setLocAmt(IDataModel model, BigDecimal amt, int row) {
        // A missing direction counts as debit, matching getOriAmt. The amount goes to debitlocal
        // for "1" and to creditlocal otherwise.
        String dc = model.getValue("entrydc", row) == null ? "1" : (String) model.getValue("entrydc", row);
        // decide entrydc, set amt.
        if ("1".equals(dc)) {
            model.setValue("debitlocal", amt, row);
        } else {
            model.setValue("creditlocal", amt, row);
        }
    }

    private BigDecimal getOriAmt(DynamicObject entry) {
        BigDecimal rs;
        // Example: entrydc "1" with debitori 50 and creditori 0 returns 50. Any other direction,
        // or a missing one treated as "1", selects accordingly.
        String dc = entry.getString("entrydc") == null ? "1" : entry.getString("entrydc");
        if ("1".equals(dc)) {
            rs = entry.getBigDecimal("debitori");
        } else {
            rs = entry.getBigDecimal("creditori");
        }
        return rs;
    }

    /**
     * 某科目对应的核算维度字段名称
     *
     * @param accountid 用户选择的科目ID
     * @return 某科目对应的核算维度字段信息
     */
    public static Set<String> getFlexFields(long accountid) {
        // Collects the flex field name of each check item on the account. Items without an assist
        // type are skipped, and duplicate names collapse in the set.
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountid, "bd_accountview");
        DynamicObjectCollection col = account.getDynamicObjectCollection("checkitementry");
        Set<String> flexfields = new HashSet<>(col.size());
        for (DynamicObject dyn : col) {
            DynamicObject assgrp = dyn.getDynamicObject("asstactitem");
            if (assgrp != null) {
                flexfields.add(assgrp.getString("flexfield"));
            }
        }
        return flexfields;
    }

    /**
     * Names of the item properties of the given entry on this form's entity type, so the copy
     * loops write only fields that exist in both grids.
     */
    Set<String> getLocalEntryProp(String entry) {
        EntryProp entryProperty = (EntryProp) getModel().getDataEntityType().getProperty(entry);
        DataEntityPropertyCollection entryProperties = entryProperty.getDynamicCollectionItemPropertyType().getProperties();
        return entryProperties.stream().map(x -> x.getName()).collect(Collectors.toSet());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new voucher starts with the source currency, quantity, due date and rate columns
        // hidden and the layout 2 widths applied.
        visibleAndWidth(false, ratioOriRateCurr(2), "oriamount_main", "localrate_main",
                "currency_main", "quantity_main", "price_main", "quantity_main", "businessnum_main", "expiredate_main",
                "ratetype_main");
        initOriAMO();
        setAssgrpEnable();
        // 判断账簿类型是否存在，没有不能导入平台凭证。
        Object bt = getModel().getValue("booktype");
        // Without a book type, the import button is disabled, since the import needs the book type
        // to find the target book and mappings.
        if (Objects.isNull(bt)) {
            getView().setEnable(Boolean.valueOf(false), "importmainvoucher");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        visibleAndWidth(false, ratioOriRateCurr(2), "oriamount_main", "localrate_main",
                "currency_main", "quantity_main", "price_main", "quantity_main", "businessnum_main", "expiredate_main",
                "ratetype_main");
        initOriAMO();
        setAssgrpEnable();

        IDataModel model = getModel();
        // An id of 0 means the voucher is not saved yet, so there is no relation to read and only
        // the source grid is refreshed.
        Object id = model.getValue("id");
        // 刚新增flexpager不显示数据
        if (id.equals(0L)) {
            getView().updateView("entries_main");
            return;
        }
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle("gl_voucher_relation",
                "srcvoucherid,destvoucherid,srcbook,destbook", new QFilter[]{new QFilter("destvoucherid", "=", Long.parseLong(model.getValue("id").toString()))});
        // A linked voucher rebuilds only its source grid from the source voucher, and the saved
        // target grid is kept. No account mapping or amount conversion happens here. Common
        // assists are also written under their plain keys at the same row index.
        if (dyn != null) {
            DataEntityPropertyCollection entryProps = getVoucherEntryProps();
            DynamicObject[] sourceVoucher = BusinessDataServiceHelper.load("gl_voucher"
                    , getVoucherSelects(getVoucherEntryProps())
                    , new QFilter[]{new QFilter("id", "=", dyn.getLong("srcvoucherid"))});
            if (sourceVoucher == null || sourceVoucher.length == 0) {
                return;
            }

            DynamicObject srcVchDyn = sourceVoucher[0];

            DynamicObject dynamicObject = srcVchDyn.getDynamicObject("localcur");
            model.setValue("localcur_main", dynamicObject);
            DynamicObjectCollection sourceEntrys = srcVchDyn.getDynamicObjectCollection("entries");
            final Set<String> localEntryPros = getLocalEntryProp("entries");
            final Set<String> localMainEntryPros = getLocalEntryProp("entries_main");
            model.deleteEntryData("entries_main");
            // fetch common assists
            List<CommonAssist> commonAssists = ComAssistTable.get(getVoucherEditView().getValueGetter().getAccountTableId()).getCommonAssists();

            for (DynamicObject sourceEntry : sourceEntrys) {
                int rowMain = model.createNewEntryRow("entries_main");
                // set common assists
                for (CommonAssist commonAssist : commonAssists) {
                    model.setValue(commonAssist.key, sourceEntry.getLong(GLField.id_(commonAssist.key)), rowMain);
                    model.setValue(VoucherAjust.suffixMain(commonAssist.key), sourceEntry.getLong(GLField.id_(commonAssist.key)), rowMain);
                }
                // 同步“会计科目”
                model.setValue("account_main", sourceEntry.get("account"), rowMain);
                // 复制源分录的其余字段
                for (IDataEntityProperty prop : entryProps) {
                    String proName = prop.getName();
                    if (proName.equals("id") || proName.equals("seq")
                            || proName.equals("account") || proName.endsWith("_id") || proName.equals("oriamount")) {
                        continue;
                    }
                    // Same filter as the import loop, except that assgrp and accountingtype are
                    // copied here, each to its _main field.
                    if (!localEntryPros.contains(proName) || !localMainEntryPros.contains(proName + "_main") || proName.startsWith("comassist")) {
                        continue;
                    }
                    model.setValue(proName + "_main", sourceEntry.get(proName), rowMain);
                }
            }

            // 根据“源账簿选择凭证”的组织参数，取其单据体“录入业务日期”显示控制启停设置结果
            VoucherBizDateOption bizDateOption = GLServiceFactory.getService(IVoucherBizDateService.class).getOption(srcVchDyn.getLong("org.id"));
            // Entry business date visibility follows the source org's option, the same rule as in
            // the import.
            getView().setVisible(bizDateOption != VoucherBizDateOption.ONLY_HEADER, "ebizdate_main");

            // 更新源分录汇率类型
            this.updateMainEntryRateType(srcVchDyn.getLong("org.id"), ContextUtil.getUserId(), srcVchDyn.getDate("bizdate"), srcVchDyn.getDate("bookeddate"), srcVchDyn.getLong(GLField.id_("localcur")));
            // 合计本位币借方金额
            caclSumDebitLocalAmt();
        }
        caclSumDebitLocalAmt();
        getView().updateView("entries_main");


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        IDataModel model = getModel();
        // After a successful save or submit of a voucher filled by an import on this page, creates
        // or updates its gl_voucher_relation row with the source voucher and book and the current
        // time. The ids reach the page cache only through closedCallBack, so saving a voucher that
        // was never imported here writes nothing.
        if (("save".equals(key) || "submit".equals(key)) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            IPageCache pageCache = getPageCache();
            String srcBookId = pageCache.get("bookId");
            String srcVoucherId = pageCache.get("sourceVoucherId");
            if (srcBookId == null || srcVoucherId == null) {
                return;
            }
            DynamicObject dyn = BusinessDataServiceHelper.loadSingle("gl_voucher_relation",
                    "srcvoucherid,destvoucherid,srcbook,destbook,createdate"
                    , new QFilter[]{new QFilter("destvoucherid", "=", Long.parseLong(model.getValue("id").toString()))});

            if (dyn == null) {
                // A new relation records the saved voucher and its book as the destination, with
                // rule id 0. An existing one keeps those values and only gets the source side and
                // date replaced.
                dyn = new DynamicObject(MetadataServiceHelper.getDataEntityType("gl_voucher_relation"));
                dyn.set("destvoucherid", Long.parseLong(model.getValue("id").toString()));
                dyn.set("destbook", Long.parseLong(model.getValue("book_id").toString()));
                dyn.set("ruleid", 0L);
            }
            dyn.set("srcvoucherid", Long.parseLong(srcVoucherId));
            dyn.set("srcbook", Long.parseLong(srcBookId));
            dyn.set("createdate", new Date());
            SaveServiceHelper.save(new DynamicObject[]{dyn});
            // Marks the form as unchanged after the relation is written.
            model.setDataChanged(false);
        }
    }

    /**
     * 分录原币等于本位币，即是否存量凭证
     *
     * @return 账簿本位币和币别是否为同一币别
     */
    public boolean isEqLocalCur(int rowInt) {
        // A row without a currency counts as local currency. Otherwise the ids of the header
        // localcur and the row's currency_main are compared.
        DynamicObject curLoc = (DynamicObject) getModel().getValue("localcur");
        DynamicObject curreny = (DynamicObject) getModel().getValue("currency_main", rowInt);
        if (curreny == null) {
            return true;
        }
        if (curLoc != null && curreny != null) {
            if (curLoc.getLong("id") == curreny.getLong("id")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets oriamount_main on each source row and decides which cells can be edited, then picks the
     * layout. Any row whose account carries currency shows the currency columns: layout 4 without
     * original amount when sourcetype is "2", layout 1 otherwise. With no such row, layout 2 hides
     * them, and the due date and business number columns show only if some account has accheck.
     */
    private void initOriAMO() {
        IDataModel model = getModel();
        DynamicObjectCollection entyDyns = model.getEntryEntity("entries_main");
        boolean flag = false;
        boolean isAc = false;
        for (int i = 0; i < entyDyns.size(); i++) {
            DynamicObject dyn = entyDyns.get(i);
            // Example: debit 0 and credit 80 give an original amount of 80. A nonzero debit is
            // taken as it is.
            if (dyn.getBigDecimal("debitori_main").compareTo(BigDecimal.ZERO) == 0) {
                model.setValue("oriamount_main", dyn.getBigDecimal("creditori_main"), i);
            } else {
                model.setValue("oriamount_main", dyn.getBigDecimal("debitori_main"), i);
            }
            // 是否存量凭证和锁币别
            DynamicObject account = dyn.getDynamicObject("account_main");
            if (account != null && !"nocurrency".equals(account.getString("acctcurrency"))) {
                // 科目不为无外币
                flag = true;
                // Rate stays locked on rows already in local currency, and accounts without
                // foreign currency lock both the rate and the currency.
                if (isEqLocalCur(i)) {
                    getView().setEnable((Boolean) false, i, "localrate_main");
                }
            } else {
                // 科目为无外币
                getView().setEnable((Boolean) false, i, "localrate_main", "currency_main");
            }
            if (account != null) {
                // 科目无往来核算
                if (!account.getBoolean("accheck")) {
                    getView().setEnable((Boolean) false, i, "businessnum_main", "expiredate_main");
                } else {
                    isAc = true;
                }
            }
        }
        if (flag) {
            // 不显示来源分录币别金额，收缩表格
            if (model.getValue("sourcetype").equals("2")) {
                visibleAndWidth(true, ratioOriRateCurr(4), "localrate_main", "currency_main", "ratetype_main");
            } else {
                visibleAndWidth(true, ratioOriRateCurr(1), "oriamount_main", "localrate_main",
                        "currency_main", "ratetype_main");
            }
        } else {
            visibleAndWidth(false, ratioOriRateCurr(2), "oriamount_main", "localrate_main",
                    "currency_main", "ratetype_main");
        }
        visibleAndWidth(isAc, ratioOriRateCurr(5), "businessnum_main", "expiredate_main");

    }

    /**
     * 描述：当源分录科目包含数量时，展示单位、单价和数量列
     */
    private void setQtyVisible() {
        // Quantity, unit and price columns show when at least one source row's account has isqty.
        final boolean existsQtyAccount = getModel().getEntryEntity("entries_main").stream()
                .anyMatch(row -> row.getBoolean(GLField.join("account_main", "isqty")));
        getView().setVisible(existsQtyAccount, "measureunit_main", "price_main", "quantity_main");
    }

    /**
     * Widths always go to the listed columns of the entries grid, whatever value is. value only
     * controls the visibility of the given keys.
     */
    private void visibleAndWidth(boolean value, Map<String, LocaleString> mapFields, String... keys) {
        EntryGrid entryGrid = getControl("entries");
        for (Map.Entry<String, LocaleString> entry : mapFields.entrySet()) {
            entryGrid.setColumnProperty(entry.getKey(), "w", entry.getValue());
        }
        getView().setVisible(value, keys);
    }

    /**
     * 单据状态为B或A时，无核算维度科目的辅助项不可编辑
     */
    private void setAssgrpEnable() {
        String status = (String) getModel().getValue("billstatus");
        // In status A or B, the assist group cell is disabled on rows whose account has no check
        // items. The counter i tracks the row index for setEnable.
        if ("B".equals(status) || "A".equals(status)) {
            DynamicObjectCollection entries = this.getModel().getDataEntity().getDynamicObjectCollection("entries_main");
            int i = 0;
            for (DynamicObject entry : entries) {
                DynamicObject account = entry.getDynamicObject("account_main");
                if (null != account && account.getDynamicObjectCollection("checkitementry").size() == 0) {
                    getView().setEnable(false, i, "entries_main", "assgrp_main");
                }
                i++;
            }
        }
    }

    /**
     * 来源凭证分录栏目比例设置
     */
    private Map<String, LocaleString> ratioOriRateCurr(int select) {
        // Column width percentages per layout: 1 with currency and rate, 2 with neither, 3 with
        // currency only, 4 with currency and rate but no original amount, 5 with due date and
        // business number. Any other value returns an empty map, which changes no widths.
        Map<String, LocaleString> map = new HashMap<>(8);

        if (1 == select) {
            map.put("edescription_main", new LocaleString("18%"));
            map.put("account_main", new LocaleString("16%"));
            map.put("assgrp_main", new LocaleString("14%"));
            map.put("currency_main", new LocaleString("6%"));
            map.put("oriamount_main", new LocaleString("12%"));
            map.put("localrate_main", new LocaleString("10%"));
            map.put("debitlocal", new LocaleString("12%"));
            map.put("creditlocal", new LocaleString("12%"));
        } else if (2 == select) {
            map.put("edescription_main", new LocaleString("25%"));
            map.put("account_main", new LocaleString("20%"));
            map.put("assgrp_main", new LocaleString("23%"));
            map.put("debitlocal", new LocaleString("15%"));
            map.put("creditlocal", new LocaleString("15%"));
        } else if (3 == select) {
            map.put("edescription_main", new LocaleString("22%"));
            map.put("account_main", new LocaleString("18%"));
            map.put("assgrp_main", new LocaleString("22%"));
            map.put("currency_main", new LocaleString("8%"));
            map.put("debitlocal", new LocaleString("15%"));
            map.put("creditlocal", new LocaleString("15%"));
        } else if (4 == select) {
            map.put("edescription_main", new LocaleString("18%"));
            map.put("account_main", new LocaleString("18%"));
            map.put("assgrp_main", new LocaleString("16%"));
            map.put("currency_main", new LocaleString("12%"));
            map.put("localrate_main", new LocaleString("12%"));
            map.put("debitlocal", new LocaleString("12%"));
            map.put("creditlocal", new LocaleString("12%"));
        } else if (5 == select) {
            map.put("edescription_main", new LocaleString("18%"));
            map.put("account_main", new LocaleString("16%"));
            map.put("assgrp_main", new LocaleString("14%"));
            map.put("expiredate_main", new LocaleString("6%"));
            map.put("businessnum_main", new LocaleString("12%"));
            map.put("debitlocal", new LocaleString("12%"));
            map.put("creditlocal", new LocaleString("12%"));
        }


        return map;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();

        // Account links open the account ledger, and assist group links open the subsidiary
        // ledger. Other fields are ignored.
        if ("account_main".equals(key)) {
            int rowIndex = evt.getRowIndex();
            hyperSublidger(rowIndex);

        } else if ("assgrp_main".equals(key)) {
            int rowIndex = evt.getRowIndex();
            hyperSubsidiaryledger(rowIndex);
        }
    }

    private void hyperSublidger(int rowIndex) {

        IDataModel model = getModel();
        // Reads the row's account and currency ids. A row without an account returns before the
        // relation is queried.
        long acctId = (Long) model.getValue(Voucher.id_("account_main"), rowIndex);
        DynamicObject account = (DynamicObject) model.getValue("account_main", rowIndex);
        long accountTableId = 0;
        if (account != null) {
            accountTableId = account.getLong("accounttable_id");
        }
        long curId = (Long) model.getValue(Voucher.id_("currency_main"), rowIndex);
        if (acctId == 0) {
            return;
        }

        DynamicObject voucherRelation = BusinessDataServiceHelper.loadSingle(
                "gl_voucher_relation",
                "srcvoucherid,destvoucherid,srcbook,destbook",
                new QFilter[]{
                        new QFilter("destvoucherid", "=", Long.parseLong(model.getValue("id").toString())
                        )
                });

        if (voucherRelation != null) {
            //根据sourceVoucherId找到主账簿的凭证

            DynamicObject mainVoucher = BusinessDataServiceHelper.loadSingle(voucherRelation.getLong("srcvoucherid"),
                    MetadataServiceHelper.getDataEntityType("gl_voucher"));

            // The ledger opens for the linked source voucher. An unsaved or unlinked voucher has
            // no relation and does nothing.
            VoucherUtil.hyperSublidger(mainVoucher, acctId, curId, getView(), accountTableId);

        }
    }

    /**
     * 获取目标账簿信息
     *
     * @return 返回目标账簿
     */
    private AccountBookInfo getTargetBook() {
        long orgID = (long) getModel().getValue("org_id");
        long bookTypeID = (long) getModel().getValue("booktype_id");
        // The target book is resolved from the form's org and book type each time it is called, so
        // it follows the current header values.
        return AccSysUtil.getBookFromAccSys(orgID, bookTypeID);
    }

    /**
     * @return 页面缓存中记录的源账簿，未记录时为空
     */
    private Optional<AccountBookInfo> getSourceBook() {
        final String sourceBookId = this.getPageCache().get("bookId");
        if (StringUtils.isBlank(sourceBookId)) {
            return Optional.empty();
        }
        // Only the id is cached, so the source book is rebuilt from that id on each call. It is
        // empty until closedCallBack has run on this page.
        return Optional.of(new AccountBookInfo(Long.parseLong(sourceBookId)));
    }

    private void hyperSubsidiaryledger(int rowIndex) {
        IDataModel model = getModel();
        long acctId = (Long) model.getValue(Voucher.id_("account_main"), rowIndex);
        DynamicObject account = (DynamicObject) model.getValue("account_main", rowIndex);
        long accountTableId = 0;
        if (account != null) {
            accountTableId = account.getLong("accounttable_id");
        }
        long curId = (Long) model.getValue(Voucher.id_("currency_main"), rowIndex);
        DynamicObject assgrp = (DynamicObject) model.getValue("assgrp_main", rowIndex);
        BigDecimal quantity = (BigDecimal) model.getValue("quantity_main", rowIndex);
        DynamicObject voucherRelation = BusinessDataServiceHelper.loadSingle(
                "gl_voucher_relation",
                "srcvoucherid,destvoucherid,srcbook,destbook",
                new QFilter[]{
                        new QFilter("destvoucherid", "=", Long.parseLong(model.getValue("id").toString())
                        )
                });

        if (voucherRelation != null) {
            //根据sourceVoucherId找到主账簿的凭证
            DynamicObject mainVoucher = BusinessDataServiceHelper.loadSingle(voucherRelation.getLong("srcvoucherid"),
                    MetadataServiceHelper.getDataEntityType("gl_voucher"));

            // Without an assist group, this falls back to the account ledger. With one, the assist
            // group and quantity are passed on as well.
            if (assgrp == null) {
                VoucherUtil.hyperSublidger(mainVoucher, acctId, curId, getView(), accountTableId);
            } else {
                VoucherUtil.hyperSubsidiaryledger(mainVoucher, acctId, curId, assgrp, quantity, getView(), accountTableId);
            }
        }
    }

    /**
     * Writes the debit local totals, formatted by FormatRMB, under the description columns of both
     * grids. This happens only for simplified Chinese, a CNY local currency and a nonzero target
     * total. Otherwise both cells get empty strings, which clears an earlier total.
     */
    private void caclSumDebitLocalAmt() {
        EntryGrid entryGridMain = getControl("entries_main");
        EntryGrid entryGrid = getControl("entries");
        Map<String, String> floatButtomDataMain = new HashMap<>(1);
        Map<String, String> floatButtomData = new HashMap<>(1);
        BigDecimal sumDebitLocalMain = entryGridMain.getSum("debitlocal_main");
        BigDecimal sumDebitLocal = entryGrid.getSum("debitlocal");
        DynamicObject localcur = (DynamicObject) this.getModel().getValue("localcur");
        String sumDebitLocalStrMain = "";
        String sumDebitLocalStr = "";
        Locale locale = RequestContext.getOrCreate().getLang().getLocale();
        if (locale == Locale.SIMPLIFIED_CHINESE) {
            FormatRMB formatRMB = new FormatRMB();
            // 本位币为人民币且合计金额非零时，展示合计本位币借方金额的大写
            if (null != localcur && localcur.getString("number").equals("CNY") && !(BigDecimal.ZERO.compareTo(sumDebitLocal) == 0)) {
                sumDebitLocalStrMain = formatRMB.format(locale, new Variant(sumDebitLocalMain), false);
                sumDebitLocalStr = formatRMB.format(locale, new Variant(sumDebitLocal), false);
            }
        }
        floatButtomDataMain.put("edescription_main", sumDebitLocalStrMain);
        entryGridMain.setFloatButtomData(floatButtomDataMain);
        floatButtomData.put("edescription", sumDebitLocalStr);
        entryGrid.setFloatButtomData(floatButtomData);
    }

    private void updateMainEntryRateType(long orgId, long creatorId, Date bizDate, Date bookedDate, long locCurrencyId) {

        // Runs only when indirect rate conversion is enabled. It fetches rate types for all
        // currencies of the source rows in one batch and writes each type's string value to
        // ratetype_main. Rows with no currency are skipped.
        if (!RateServiceHelper.isEnableIndirectRateConversion()) {
            return;
        }

        // 默认汇率类型，并更新凭证分录汇率类型
        final DynamicObjectCollection entryDynColl = getModel().getEntryEntity("entries_main");

        Set<Long> curIdSet = entryDynColl.stream()
                .map(x -> x.getLong(GLField.id_("currency_main")))
                .collect(Collectors.toSet());
        boolean bizDateCtrlRate = VoucherEditArgHelper.isBizDateCtrlRate(orgId, creatorId);
        // The control date is the business date when the org and creator use business-date rate
        // control, and the booked date otherwise.
        Date ctrlDate = bizDateCtrlRate ? bizDate : bookedDate;
        final Map<Long, RateType> rateTypeMap = RateServiceHelper.batchGetRateType(curIdSet, locCurrencyId, ctrlDate);

        int i = 0;
        for (DynamicObject entryDyn : entryDynColl) {
            int row = i++;
            long curId = entryDyn.getLong(GLField.id_("currency_main"));
            if (curId == 0) {
                continue;
            }

            getModel().setValue("ratetype_main", rateTypeMap.get(curId).getStrValue(), row);
        }
    }

    protected boolean getEntityTypeForImport(GetEntityTypeEventArgs e) {
        e.setNewEntityType(ComAssistImportPlugin.ImportHandler.getEntityType(e.getOriginalEntityType()));
        // Reports whether the import handler replaced the type, which tells getEntityType to keep
        // it.
        return e.getOriginalEntityType() != e.getNewEntityType();
    }

    /**
     * Creates the view helper on first use and reuses it after that, so all callers share the same
     * view, model and page cache.
     */
    private VoucherEditView getVoucherEditView() {
        if (null == voucherEditView) {
            voucherEditView = new VoucherEditView(getView(), getModel(), getPageCache());
        }
        return voucherEditView;
    }

    /**
     * Extends the account table's common assists with a copy of each under its suffixMain key,
     * with the same attributes and registered in the indexer, so both grids' assist fields are
     * configured together. The copies are gathered in a separate list and appended after the loop,
     * so the loop visits only the original assists.
     */
    private static class AjustComAssistTable extends ComAssistTable {
        /**
         * 指定分录中的核算维度到调整凭证上的辅助核算维度
         *
         * @param accountTableId 入口凭证上的科目体系ID
         */
        private AjustComAssistTable(Long accountTableId) {
            super(accountTableId);
            List<CommonAssist> ajustCommonAssistList = new ArrayList<>(getCommonAssists().size());
            //仅在入口凭证辅助项后复制一组自定义字段给调整凭证辅助字段使用
            for (CommonAssist commonAssist : commonAssists) {
                CommonAssist ajustCommonAssist =
                        new CommonAssist(VoucherAjust.suffixMain(commonAssist.key), commonAssist.seq, commonAssist.number, commonAssist.name,
                                commonAssist.valueSourceType, commonAssist.valueSource, commonAssist.assistType,
                                commonAssist.isBalanced, commonAssist.isRequired, commonAssist.accheck);
                ajustCommonAssistList.add(ajustCommonAssist);
                comAssistIndexer.put(VoucherAjust.suffixMain(commonAssist.key), ajustCommonAssist);
            }
            commonAssists.addAll(ajustCommonAssistList);
        }
    }

    /**
     * 编辑页签打开时或者更换账簿类型时，调整凭证单据体辅助项是否可见
     */
    private void setDescAssgrpVisible() {
        // descassgrp_main is shown only when associated accounts exist for the current org and
        // account table.
        IAssociatedAccountService associatedAccountService = ((IAssociatedAccountService) BDGLServiceFactory.getService("IAssociatedAccountService"));
        boolean existAssociatedAccount = associatedAccountService.existAssociatedAccount(getVoucherEditView().getValueGetter().getOrgId(), getVoucherEditView().getValueGetter().getAccountTableId());
        this.getView().setVisible(existAssociatedAccount, "descassgrp_main");
    }

    /**
     * 获取分录的汇率日期
     */
    private Date getRateCtrlDate(int rowIndex) {
        // The rate date is per row and comes from the value getter. Both the rate lookup and the
        // fallback rate type in the import use it.
        return getVoucherEditView().getValueGetter().getExRateDate(rowIndex);
    }

}
