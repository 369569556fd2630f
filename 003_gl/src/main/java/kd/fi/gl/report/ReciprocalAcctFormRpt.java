/*
 * Drives a general-ledger report of reciprocal account records. It limits the filter pickers:
 * accounts must have finished initialization and be leaf accounts with account checking, assist
 * groups come from the chosen accounts, and periods start at the first finished-initialization
 * period. It sets default periods whenever the org or book type changes. For each result page,
 * processRowData first adds voucher type, voucher number and account to each row, either from the
 * voucher entry or, for rows with no voucher, from the initialization state. It then turns status
 * codes into text and lists the vouchers of the records each row was written off against, read
 * from the reciprocal log. Hyperlinks on a row open the voucher, a sub-ledger, an assist balance
 * report or the written-off vouchers. The "navlog" toolbar item opens the write-off log report,
 * using a filter rebuilt from the selected record.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.VoucherUtil;

/**
 * Plugin for the report form. Row processing relies on the query filter holding org and booktype,
 * and the hyperlink and toolbar handlers read gl_acccurrent record ids from each row's "entryid"
 * field.
 */
public class ReciprocalAcctFormRpt extends AbstractReportFormPlugin {

    /**
     * Table of base-data assist values, read by assist group id ("hg") when building flex filters
     * for the log report.
     */
    private static final String GL_ASSIST_BD = "gl_assist_bd";

    /**
     * Table of text assist values, read the same way as the base-data ones.
     */
    private static final String GL_ASSIST_TXT = "gl_assist_txt";

    private static final String ORG = "org";

    protected static final String ID = "id";

    protected static final String ACCOUNTTABLE = "accounttable";
    protected static final String _ID = "_id";

    /**
     * The %s is filled with entries.account.fullname or entries.account.name, depending on the
     * org's "showfullname" parameter; the aliases are the column names that setVoucherInfo reads
     * back.
     */
    private static final String VCH_SELECT_FIELDS =
        "id, vouchertype.name vouchertype, billno voucherno, entries.id entryid, entries.account.masterid acctmasterid,"
            + "entries.account.id accountid, entries.account.number accountnumber, %s accountname";

    /**
     * Reads the account master id of records that have no voucher, so they can be joined to the
     * initialization state by master id.
     */
    private static final String INIT_RECORD_SELECT_FIELDS = "id, account.masterid acctmasterid";

    /**
     * Its "account" alias holds the account master id, which is the join key against acctmasterid;
     * %s picks the full name or the short name, as in the voucher fields.
     */
    private static final String INIT_STATUS_SELECT_FIELDS =
        "account.masterid account, account.id accountid, account.number accountnumber, %s accountname";

    /**
     * Binds the voucher filter grid to the gl_voucher entity before choosing which voucher fields
     * it may filter on.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterGrid filterGrid = this.getControl("voucherfiltergridap");
        filterGrid.setEntityNumber("gl_voucher");
        this.setVoucherFilterFields(filterGrid);
    }

    /**
     * Registers the F7 filters, the report hyperlink handler and the toolbar listener, then turns
     * on the common assist display.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        BasedataEdit account = this.getControl("account");
        // The account picker lists only accounts whose reciprocal initialization has ended for the
        // current org and book type, and only leaf accounts with accheck set; it reads the raw ids
        // "org_id" and "booktype_id" from the model.
        account.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            IDataModel model = getModel();
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
            // 加载已期初的科目
            Long orgId = (Long)model.getValue("org_id");
            Long bookTypeId = (Long)model.getValue("booktype_id");
            qFilters.add(ReciprocalUtils.queryEndInitActFilter(Collections.singleton(orgId), bookTypeId));
            QFilter qf = new QFilter("isleaf", "=", true).and(new QFilter("accheck", "=", true));
            qFilters.add(qf);
        });
        BasedataEdit assgrp = this.getControl("fieldname");
        // The assist group picker is limited to the assist items whose enaccheck flag is on in the
        // check item entries of every account already chosen. If no account is chosen, or none has
        // such an item, no filter is added and the list is unrestricted.
        assgrp.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            DynamicObjectCollection accts = (DynamicObjectCollection)this.getModel().getValue("account");
            List<Object> assgrpIds = new ArrayList<>();
            for (DynamicObject dyo : accts) {
                // Each entry of the multi-select account field holds the referenced account in
                // "fbasedataid".
                DynamicObject acct = dyo.getDynamicObject("fbasedataid");
                DynamicObjectCollection entry = acct.getDynamicObjectCollection("checkitementry");
                for (DynamicObject item : entry) {
                    boolean isAccheck = item.getBoolean("enaccheck");
                    if (isAccheck) {
                        DynamicObject asstactitem = item.getDynamicObject("asstactitem");
                        assgrpIds.add(asstactitem.getPkValue());
                    }
                }
            }
            if (!assgrpIds.isEmpty()) {
                QFilter qf = new QFilter("id", "in", assgrpIds);
                param.getListFilterParameter().getQFilters().add(qf);
                param.getListFilterParameter().getQFilters();
            }
        });
        ReportList control = (ReportList)this.getControl("reportlistap");
        // Handles hyperlinks on the report grid: it reads the current row and chooses an action
        // from the clicked field name.
        control.addHyperClickListener(evt -> {
            int rowIndex = getModel().getEntryCurrentRowIndex("reportlistap");
            // 获取当前用户选中的行
            DynamicObject rowData = control.getReportModel().getRowData(rowIndex);
            String name = evt.getFieldName();
            DynamicObject acct = (DynamicObject)rowData.get("accountno");
            DynamicObject item = (DynamicObject)rowData.get("assgrp");
            ReportQueryParam queryParam = getQueryParam();
            // 凭证超链接
            if ("voucherno".equals(name)) {
                long vid = rowData.getLong("voucherid");
                // A voucher id of 0 means the row has no voucher, for example an initialization
                // record, so no link is opened.
                if (vid != 0) {
                    DynamicObject org = (DynamicObject)getModel().getValue("org");
                    VoucherUtil.hyperVoucher(org.getLong(ID), vid, getView());
                }
            }
            // 科目超链接
            else if ("accountno".equals(name)) {
                Long accId = acct.getLong(ID);
                // The org comes from the submitted query filter, not from the form model; the
                // click is ignored when the query had no org.
                DynamicObject org = queryParam.getFilter().getDynamicObject("org");
                if (org == null) {
                    return;
                }
                long orgId = org.getLong(ID);
                new NavToSubLedgerRpt.SLBuilder(queryParam, this.getView()).orgId(orgId).accountId(accId).build()
                    .apply();
            }
            // 核算项目超链接
            else if ("assgrp".equals(name)) {
                // "entryid" is a gl_acccurrent id. A record whose masterid equals its own id is
                // the master and gives the account master id directly; otherwise the master record
                // is loaded and its account is used.
                long acccurrentId = rowData.getLong("entryid");
                QFilter acccuFilter = new QFilter(ID, "=", acccurrentId);
                DynamicObject acccuDyn = QueryServiceHelper.queryOne("gl_acccurrent", "account, masterid", new QFilter[] {acccuFilter});
                // 科目masterId
                long acctMasterId;
                long acccuMasterId = acccuDyn.getLong("masterid");
                if (acccuMasterId == acccurrentId){
                    acctMasterId = acccuDyn.getLong("account");
                } else{
                    acccuFilter = new QFilter(ID, "=", acccuMasterId);
                    acccuDyn = QueryServiceHelper.queryOne("gl_acccurrent", "account, masterid", new QFilter[] {acccuFilter});
                    acctMasterId = acccuDyn.getLong("account");
                }
                // 核算项目组
                Long assgrpId = item.getLong(ID);
                FilterInfo filter = queryParam.getFilter();
                long orgId = Optional.ofNullable(filter.getDynamicObject(ORG)).map(x -> x.getLong(ID)).orElse(0L);
                long accountTableID =
                    Optional.ofNullable(filter.getDynamicObject(ACCOUNTTABLE)).map(x -> x.getLong(ID)).orElse(0L);
                long periodId =
                    Optional.ofNullable(filter.getDynamicObject("endperiod")).map(x -> x.getLong(ID)).orElse(0L);
                // Org, account table and end period from the query filter are all needed to
                // resolve the account version; if any is missing the click does nothing.
                if (orgId == 0 || accountTableID == 0 || periodId == 0) {
                    return;
                }
                QFilter acctMf = new QFilter("masterid", "=", acctMasterId);
                // Resolves the master id to the account ids valid in the end period under the
                // query's account table.
                Set<Long> curPeriodAcctIds = AccountUtils.getAccountIdSet(orgId, accountTableID, periodId, true, acctMf);
                // Uses the first resolved id. If the account has no version in that period, no
                // report is opened.
                if (curPeriodAcctIds.size() > 0) {
                    Long acctId = curPeriodAcctIds.iterator().next();
                    // 跳转核算项目余额表
                    new NavToAssRpt.Builder(queryParam, this.getView()).accountId(acctId).orgId(orgId).assgrpId(assgrpId)
                        .build().apply();
                }
            }
            // 核销凭证
            else if ("writeoffvoucherno".equals(name)) {
                long acccurrentId = rowData.getLong("entryid");
                BigDecimal amountfor = rowData.getBigDecimal("amountfor");
                BigDecimal amountbalfor = rowData.getBigDecimal("amountbalfor");
                BigDecimal amount = rowData.getBigDecimal("amount");
                BigDecimal amountbal = rowData.getBigDecimal("amountbal");
                // When the original and local amounts both equal their balances, no write-off has
                // happened, so there is nothing to open. For example, amountfor 100 with
                // amountbalfor 100 and amount 100 with amountbal 100 returns here.
                if( amountfor.compareTo(amountbalfor) == 0 && amount.compareTo(amountbal) == 0) {
                    return;
                }
                String selectField = "writeoffentry,buyerentry";
                long id = rowData.getLong("entryid");
                QFilter entryFilter = new QFilter("writeoffentry", "=", id).or("buyerentry", "=", id);
                try (DataSet ds = QueryServiceHelper.queryDataSet("ReciprocalAccount_LinkVoucher",
                    "gl_reciprocal_log", selectField, new QFilter[] {entryFilter}, null)) {
                    // Collects the other side of each log row that names this record, as buyer or
                    // as write-off entry, leaving out the record itself and zero ids.
                    Set<Long> acccurrentIds = new HashSet<>(1);
                    for (Row row : ds) {
                        long writeOffEntryId = row.getLong("writeoffentry");
                        long buyerEntryId = row.getLong("buyerentry");
                        if (writeOffEntryId != 0 && writeOffEntryId != acccurrentId) {
                            acccurrentIds.add(writeOffEntryId);
                        }
                        if (buyerEntryId != 0 && buyerEntryId != acccurrentId) {
                            acccurrentIds.add(buyerEntryId);
                        }
                    }
                    if (CollectionUtils.isNotEmpty(acccurrentIds)) {
                        // 查找核销凭证
                        QFilter idF = new QFilter(ID, "in", acccurrentIds);
                        try (DataSet recDs = QueryServiceHelper.queryDataSet("ReciprocalAccount_LinkVoucher",
                            "gl_acccurrent", "voucherid", new QFilter[] {idF}, null)) {
                            Set<Long> voucherIds = new HashSet<>(1);
                            for (Row row : recDs) {
                                long voucherid = row.getLong("voucherid");
                                if (voucherid != 0) {
                                    voucherIds.add(voucherid);
                                }
                            }
                            if (CollectionUtils.isNotEmpty(voucherIds)) {
                                // A single counterpart voucher opens directly. Two or more open
                                // the voucher list in a new tab, limited to those ids, with the
                                // filter panels hidden.
                                if (voucherIds.size() == 1) {
                                    DynamicObject org = (DynamicObject)getModel().getValue("org");
                                    VoucherUtil.hyperVoucher(org.getLong(ID), voucherIds.iterator().next(), getView());
                                } else {
                                    ListShowParameter showParameter = new ListShowParameter();
                                    showParameter.setBillFormId("gl_voucher");
                                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                    showParameter.setShowFilter(false);
                                    showParameter.setShowQuickFilter(false);
                                    for (long linkVoucherId : voucherIds) {
                                        showParameter.addLinkQueryPkId(linkVoucherId);
                                    }
                                    this.getView().showForm(showParameter);
                                }
                            }
                        }
                    }
                }
            }
        });
        // 动态初始期间
        BasedataEdit speriod = this.getControl("startperiod");
        // The start period picker lists periods with id at or above the earliest
        // finished-initialization period. When none exists, the filter id < 0 leaves the list
        // empty.
        speriod.addBeforeF7SelectListener(evt -> {
            IDataModel model = getModel();
            DynamicObject org = (DynamicObject)model.getValue("org");
            DynamicObject booktype = (DynamicObject)model.getValue("booktype");
            long mpid = getMinInitPeriod(org, booktype);
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            if (mpid != 0) {
                QFilter qf = new QFilter("id", ">=", mpid);
                param.getListFilterParameter().getQFilters().add(qf);
            } else {
                QFilter qf = new QFilter("id", "<", 0);
                param.getListFilterParameter().getQFilters().add(qf);
            }
        });
        // Same restriction for the end period picker.
        BasedataEdit eperiod = this.getControl("endperiod");
        eperiod.addBeforeF7SelectListener(evt -> {
            IDataModel model = getModel();
            DynamicObject org = (DynamicObject)model.getValue("org");
            DynamicObject booktype = (DynamicObject)model.getValue("booktype");
            long mpid = getMinInitPeriod(org, booktype);
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            if (mpid != 0) {
                QFilter qf = new QFilter("id", ">=", mpid);
                param.getListFilterParameter().getQFilters().add(qf);
            } else {
                QFilter qf = new QFilter("id", "<", 0);
                param.getListFilterParameter().getQFilters().add(qf);
            }
        });
        // 是否显示辅助核算
        getModel().setValue("showcomassist", true);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Puts the field name "flexorgid" in the query's custom params under the key
        // "flexorgidfield".
        queryParam.getCustomParam().put("flexorgidfield", "flexorgid");
    }


    /**
     * Rebuilds the filter returned by getQueryParam().getFilter() for one gl_acccurrent record and
     * returns it. It sets the account, account table, end period, flex assist items and reciprocal
     * common assists from the record's fields.
     */
    private FilterInfo getFilterInfo(String key, DynamicObject record){
        FilterInfo curinfo = getQueryParam().getFilter();
        // 初始化核算项目组
        List<FilterItemInfo> flexfilters = new ArrayList<>();
        // The record's "account" value is treated as an account master id and turned into the
        // actual account valid at the end date of the end period. Without an end period the
        // account filter item is left unchanged.
        long masterid = record.getLong("account");
        if(Objects.nonNull(curinfo.getDynamicObject("endperiod"))) {
            Date endDate = curinfo.getDynamicObject("endperiod").getDate("enddate");
            // 根据masterid 获取结束期间下的实际科目id
            DynamicObject acctId = GLUtil.getAccIdByMasterId(record.getLong(ORG), masterid, endDate);
            curinfo.getFilterItem("account").setValue(acctId.getPkValue());
        }
        long acctTblId = record.getLong(ACCOUNTTABLE);
        // The account table comes from the record, so the log is queried under the table the
        // record was posted with.
        curinfo.getFilterItem(ACCOUNTTABLE).setValue(acctTblId);
        // 结束期间早于账簿启用期间时，改为启用期间
        DynamicObject bookVersion = BusinessDataServiceHelper.loadSingleFromCache("gl_book_version",
            new QFilter[] {new QFilter(ORG, "=", record.getLong(ORG)),
                new QFilter("booktype", "=", record.getLong("booktype")),
                new QFilter(ACCOUNTTABLE, "=", acctTblId)});
        // Compares period ids: if the filter's end period id is below the book's enable period id,
        // the enable period replaces it. For example, end period 5 with enable period 8 becomes 8.
        if (bookVersion != null) {
            Long period = bookVersion.getLong("enableperiod.id");
            Long endPeriod = curinfo.getLong("endperiod");
            if (endPeriod.compareTo(period) < 0) {
                curinfo.getFilterItem("endperiod").setValue(period);
            }
        }
        // Only the "assgrp" key fills flex filters. For any other key an empty list is set below,
        // which leaves no flex items.
        if ("assgrp".equals(key)) {
            Long assgrp = record.getLong("assgrp");
            try (DataSet assistSet = QueryServiceHelper.queryDataSet(getClass().getName() + ".handle", GL_ASSIST_BD,
                "hg, asstype, assval", new QFilter[] {new QFilter("hg", "in", assgrp)}, null)) {
                for (Row row : assistSet) {
                    // Each assist value of the group becomes its own "in" filter item, keyed by
                    // the assist type with that single value.
                    flexfilters
                        .add(new FilterItemInfo(row.getString("asstype"), Collections.singleton(row.get("assval")), "in"));
                }
            }
            try (DataSet txtAssistSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".handle", GL_ASSIST_TXT,
                "hg, asstype, assval", new QFilter[] {new QFilter("hg", "in", assgrp)}, null)) {
                for (Row row : txtAssistSet) {
                    flexfilters
                        .add(new FilterItemInfo(row.getString("asstype"), Collections.singleton(row.get("assval")), "in"));
                }
            }
        }
        curinfo.setFlexFilterItems(flexfilters);
        // 初始化对方单位
        ComAssistTable comAssistTable = ComAssistTable.get(acctTblId);
        for (CommonAssist rcpCommonAssist : comAssistTable.getRcpCommonAssists()) {
            curinfo.getFilterItem(rcpCommonAssist.getKey()).setValue(record.getLong(rcpCommonAssist.getKey()));
        }
        return curinfo;
    }

    /**
     * Opens the write-off log report in a new main tab. It passes the rebuilt filter, plus the
     * gl_acccurrent id and account table as custom params.
     */
    private void navToRecipLog(FilterInfo curinfo, long id, DynamicObject record){
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId("gl_rpt_reciprocal_log");
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(curinfo);
        report.setQueryParam(queryParam);
        report.setCustomParam("acccurrent", id);
        report.setCustomParam(ACCOUNTTABLE, record.getString(ACCOUNTTABLE));
        this.getView().showForm(report);
    }

    /**
     * Handles toolbar clicks; only "navlog" does anything.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "navlog":
                // 获取明细行
                ReportList control = (ReportList)this.getControl("reportlistap");
                int[] selectRows = control.getEntryState().getSelectedRows();
                // Log navigation needs exactly one selected row; selecting none or several only
                // shows a tip.
                if (selectRows.length != 1) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一行联查核销日志。", "ReciprocalAcctFormRpt_0", "fi-gl-formplugin"));
                    return;
                }
                DynamicObject rowData = control.getReportModel().getRowData(selectRows[0]);
                // Adds the account table's common assist fields to the base fields, so
                // getFilterInfo can read the reciprocal assist values by key.
                String selField = CommonAssistUtil.appendComAssistField(false,
                    (Long)this.getModel().getValue(GLField.id_(ACCOUNTTABLE)),
                    new String[] {"org,booktype,account,assgrp,accounttable"});
                Long entryId = rowData.getLong("entryid");
                DynamicObject record = QueryServiceHelper.queryOne("gl_acccurrent", selField,
                    new QFilter[] {new QFilter(ID, "=", entryId)});
                // A row whose entryid matches no gl_acccurrent record, such as a summary row,
                // cannot be traced to a log.
                if (record == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请选择明细行联查核销日志。", "ReciprocalAcctFormRpt_1", "fi-gl-formplugin"));
                    return;
                }
                FilterInfo curinfo = getFilterInfo("assgrp", record);
                // 打开核销日志报表
                navToRecipLog(curinfo, entryId, record);
                break;
            default:
                break;
        }
    }

    /**
     * A new org or book type resets the default periods. If either is cleared to null, the periods
     * stay as they were.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case ORG:
            case "booktype":
                if (e.getChangeSet()[0].getNewValue() == null) {
                    return;
                }
                initPeriod();
                break;
            default:
                break;
        }
    }

    /**
     * Fills the currency options and the default periods when the form's data is first created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initCurrency();
        initPeriod();
    }

    /**
     * Runs per page of results. Voucher and account data are filled first; setWriteOffVoucherno
     * then replaces the status codes with text and adds the counterpart voucher numbers.
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        setVoucherInfo(rowData, queryParam);
        setWriteOffVoucherno(rowData);
    }

    /**
     * 设置凭证字、凭证号及科目信息
     */
    private void setVoucherInfo(DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Assumes the query filter holds both org and booktype.
        FilterInfo filterInfo = queryParam.getFilter();
        Long orgId = (Long)filterInfo.getDynamicObject(ORG).getPkValue();
        Long bookTypeId = (Long)filterInfo.getDynamicObject("booktype").getPkValue();
        // step1 查询凭证分录id对应的会计科目masterId、凭证字 凭证号 会计科目名称
        Set<Long> voucherIds = new HashSet<>(64);
        Set<Long> voucherEntryIds = new HashSet<>(64);
        Set<Long> accIds = new HashSet<>(8);
        Set<Long> initRecordIds = new HashSet<>(8);
        // One pass collects ids for the batched queries below. A row with no voucher but a
        // gl_acccurrent id is an initialization record and gets its account from the
        // initialization state instead.
        for (DynamicObject row : rowData) {
            long voucherId = row.getLong("voucherid");
            voucherIds.add(voucherId);
            voucherEntryIds.add(row.getLong("voucherentry"));
            accIds.add(row.getLong("accountno.id"));
            if (voucherId == 0 && row.getLong("entryid") != 0) {
                initRecordIds.add(row.getLong("entryid"));
            }
        }
        // Each row adds one value to each set, so both are empty only when the page has no rows;
        // then nothing is queried.
        if (voucherEntryIds.isEmpty() && accIds.isEmpty()) {
            return;
        }
        boolean showfullname = (boolean)GLUtil.getSystemParam("showfullname", orgId);
        Map<Long, DynamicObject> accountDynMap = new HashMap<>(8);
        DataSet initRecordDataSet = null;
        if (!initRecordIds.isEmpty()) {
            QFilter initRecordFilter = new QFilter("id", "in", initRecordIds);
            initRecordDataSet = QueryServiceHelper.queryDataSet("gl_reciprocal_queryrecord", "gl_acccurrent",
                    INIT_RECORD_SELECT_FIELDS, new QFilter[] {initRecordFilter}, null);
        } else {
            // With no initialization records, an empty dataset with the same two columns stands in
            // so the join below still runs.
            RowMeta rowMeta = new RowMeta(new Field[] {new Field("id", DataType.LongType), new Field("acctmasterid", DataType.LongType)});
            initRecordDataSet = Algo.create("emptyDs").createDataSet(Collections.emptyList(), rowMeta);
        }
        List<String> initRecordCols = GLUtil.getDataSetCols(initRecordDataSet);
        // 构建isEndinit filter
        QFilter initStatusfilter = new QFilter(ORG, "=", orgId);
        initStatusfilter.and(new QFilter("booktype", "=", bookTypeId));
        initStatusfilter.and(new QFilter("isendinit", "=", true));

        String initStatusSelectField =
            String.format(INIT_STATUS_SELECT_FIELDS, showfullname ? "account.fullname" : "account.name");
        DataSet endInitStatusDs =
            QueryServiceHelper.queryDataSet("ReciprocalInitUtil.queryIsEndInitReciprocalInit", "gl_reci_init_state",
                initStatusSelectField, new QFilter[] {initStatusfilter}, null);
        List<String> endInitStatusCols = GLUtil.getDataSetCols(endInitStatusDs);

        // Left-joins the initialization records to the finished-initialization state on account
        // master id, keeping the columns of both sides.
        DataSet resultDt = initRecordDataSet.leftJoin(endInitStatusDs).on("acctmasterid", "account")
            .select(initRecordCols.toArray(new String[0]), endInitStatusCols.toArray(new String[0])).finish();

        // 使用record id （gl_acccurrent表id） 作为唯一key
        Map<Long, Tuple2<DynamicObject, String>> recordAndAccountMap = new HashMap<>(8);
        for (Row row : resultDt) {
            Long accountId = row.getLong("accountid");
            // Skips an unmatched row, so that record keeps no account, and with no match at all
            // the map stays empty.
            if (accountId == null) {
                continue;
            }
            // One account object per account id is shared by both maps below. A later row for the
            // same account overwrites its number and master id.
            DynamicObject acctDynamicObject =
                accountDynMap.computeIfAbsent(accountId, k -> BusinessDataServiceHelper.newDynamicObject("bd_accountview"));
            acctDynamicObject.set("id", accountId);
            acctDynamicObject.set("number", row.getString("accountnumber"));
            acctDynamicObject.set("masterid", row.getString("acctmasterid"));
            // Keyed by gl_acccurrent id, which matches the row's "entryid".
            recordAndAccountMap.put(row.getLong("id"), new Tuple2<>(accountDynMap.get(accountId), row.getString("accountname")));
        }

        QFilter vchEntryFilter = new QFilter("entries.id", "in", voucherEntryIds);
        QFilter vchIdsFilter = new QFilter(ID, "in", voucherIds);
        String vchSelectField = String.format(VCH_SELECT_FIELDS, showfullname ? "entries.account.fullname" : "entries.account.name");
        // Filters on both voucher ids and entry ids, so only the entries shown in the page come
        // back.
        DynamicObjectCollection vchDyn = QueryServiceHelper.query("ReciprocalAcctFormRpt_setVoucherInfo_queryVocher",
            "gl_voucher", vchSelectField, new QFilter[] {vchIdsFilter, vchEntryFilter}, null);
        Map<Long, Tuple2<String, String>> vchEntryMap = new HashMap<>(vchDyn.size());
        Map<Long, Tuple2<DynamicObject, String>> acctMap = new HashMap<>(vchDyn.size());
        for (DynamicObject vchRow : vchDyn) {
            Long accountId = vchRow.getLong("accountid");
            DynamicObject acctDynamicObject =
                    accountDynMap.computeIfAbsent(accountId, k -> BusinessDataServiceHelper.newDynamicObject("bd_accountview"));
            acctDynamicObject.set("id", accountId);
            acctDynamicObject.set("number", vchRow.getString("accountnumber"));
            acctDynamicObject.set("masterid", vchRow.getString("acctmasterid"));
            // Both maps are keyed by voucher entry id, which matches the row's "voucherentry".
            vchEntryMap.put(vchRow.getLong("entryid"), new Tuple2<>(vchRow.getString("vouchertype"), vchRow.getString("voucherno")));
            acctMap.put(vchRow.getLong("entryid"), new Tuple2<>(accountDynMap.get(accountId), vchRow.getString("accountname")));
        }
        for (DynamicObject row : rowData) {
            Long vchEntryId = row.getLong("voucherentry");
            // A row with no voucher entry takes its account only from the initialization map and
            // gets no voucher type or number.
            if (vchEntryId == 0) {
                Long entryId = row.getLong("entryid");
                Tuple2<DynamicObject, String> accountTuple = recordAndAccountMap.get(entryId);
                if (accountTuple != null) {
                    row.set("accountno", accountTuple.t1);
                    row.set("accountname", accountTuple.t2);
                }
                continue;
            }
            Tuple2<DynamicObject, String> accountTuple = acctMap.get(vchEntryId);
            if (accountTuple != null) {
                row.set("accountno", accountTuple.t1);
                row.set("accountname", accountTuple.t2);
            }
            Tuple2<String, String> vchEntryTuple = vchEntryMap.get(vchEntryId);
            if (vchEntryTuple != null) {
                row.set("vouchertype", vchEntryTuple.t1);
                row.set("voucherno", vchEntryTuple.t2);
            }
        }
    }

    /**
     * 设置核销凭证行字段
     */
    private void setWriteOffVoucherno(DynamicObjectCollection rowData) {
        Map<Long, String> reciIdVchNoMap = new HashMap<>();
        Set<Long> acccurrentIds = new HashSet<>(16);
        for (DynamicObject row : rowData) {
            Long acccurrentId = row.getLong("entryid");
            acccurrentIds.add(acccurrentId);
        }
        if (acccurrentIds.isEmpty()) {
            return;
        }
        // 往来记录id对应的masterid
        Map<Long, Long> idToMasterId = new HashMap<>(acccurrentIds.size());
        // Master ids are added to the id set, so log rows recorded against a row's master record
        // are also found.
        try (DataSet dataSet =
                 QueryServiceHelper.queryDataSet("ReciprocalAcctFormRpt.setWriteOffVoucherno", "gl_acccurrent", "id,masterid",
                         new QFilter[]{new QFilter("id", "in", acccurrentIds)}, null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                // masterid也参与核销日志查询
                Long masterId = next.getLong("masterid");
                acccurrentIds.add(masterId);
                idToMasterId.put(next.getLong(ID), masterId);
            }
        }
        // gl_reciprocal_log 查找核销id abc ->[d,e]
        String logSelectFields = "id entryid,buyerentry buyerentryid,writeoffentry writeoffentry";
        QFilter[] logFilters =
            new QFilter[] {new QFilter("buyerentry", "in", acccurrentIds).or(new QFilter("writeoffentry", "in", acccurrentIds))};
        DataSet logDataSet =
            QueryServiceHelper.queryDataSet("gl_reciprocal_querylog", "gl_reciprocal_log", logSelectFields,
                    logFilters, null);
        // 记录id与其核销对方记录id的双向映射
        Map<Long, Set<Long>> writeOffMap = new HashMap<>(16);
        for (Row row : logDataSet) {
            Long buyerEntryId = row.getLong("buyerentryid");
            Long writeOffEntryId = row.getLong("writeoffentry");
            writeOffMap.computeIfAbsent(buyerEntryId, v -> new HashSet<>(16)).add(writeOffEntryId);
            writeOffMap.computeIfAbsent(writeOffEntryId, v -> new HashSet<>(16)).add(buyerEntryId);
            acccurrentIds.add(buyerEntryId);
            acccurrentIds.add(writeOffEntryId);
        }
        // 查找entry与凭证对应关系 selectField: gl_acccurrent:voucherid
        String byAndWroffentryField = "voucherid byAndWroffentryVoucherid,id";
        QFilter byAndWroffentryFilter = new QFilter(ID, "in", acccurrentIds);
        DataSet byAndWroffentryDataSet = QueryServiceHelper.queryDataSet("gl_reciprocal_queryrecord",
                "gl_acccurrent",
                byAndWroffentryField,
                new QFilter[] {byAndWroffentryFilter},
                null);
        // 查所有涉及到的凭证 selectField: voucher:id number
        List<Long> byAndWroffVoucherIds = new ArrayList<>();
        // Iterates a copy so the original dataset is still unread for the join below.
        for (Row row : byAndWroffentryDataSet.copy()) {
            Long voucherid = row.getLong("byAndWroffentryVoucherid");
            if (voucherid != 0L) {
                byAndWroffVoucherIds.add(voucherid);
            }
        }
        QFilter byAndWroffVoucherQFilter = new QFilter("id", "in", byAndWroffVoucherIds);
        String byAndWroffVoucherField = "id vchid,billno voucherno";
        DataSet byAndWroffVoucherDt =
            VoucherQueryUtils.queryDataSet(byAndWroffVoucherField, new QFilter[] {byAndWroffVoucherQFilter}, null, -1);

        // The inner join keeps only records whose voucher was found, so records with voucher id 0
        // get no voucher number.
        DataSet byAndWroffVoucherJoinDt =
            byAndWroffentryDataSet.join(byAndWroffVoucherDt, JoinType.INNER).on("byAndWroffentryVoucherid", "vchid")
                .select(new String[] {ID, "voucherno"}).finish();
        // 记录id -> 凭证号
        for (Row row : byAndWroffVoucherJoinDt) {
            reciIdVchNoMap.put(row.getLong(ID), row.getString("voucherno"));
        }
        // status进行转换并填充核销凭证
        String unWriteoffStr = ResManager.loadKDString("未核销", "ReciprocalAcctFormRpt_3", "fi-gl-formplugin");
        String partWriteoffStr =
            ResManager.loadKDString("未完全核销", "ReciprocalAcctFormRpt_4", "fi-gl-formplugin");
        String hadWriteoffStr = ResManager.loadKDString("已核销", "ReciprocalAcctFormRpt_5", "fi-gl-formplugin");
        // Status codes "0", "1" and "2" become the not-written-off, partly-written-off and
        // written-off texts; any other value becomes an empty string.
        for (DynamicObject row : rowData) {
            String status = row.getString("status");
            String statusText = "";
            if ("0".equals(status)) {
                statusText = unWriteoffStr;
            } else if ("1".equals(status)) {
                statusText = partWriteoffStr;
            } else if ("2".equals(status)) {
                statusText = hadWriteoffStr;
            }
            row.set("status", statusText);
            Long accuId = row.getLong("entryid");
            Set<Long> writeOffAccuIds = writeOffMap.get(accuId);
            // Adds the counterparts of the row's master record to the row's own counterparts. For
            // example, row 30 with master 31, where 30 -> {40} and 31 -> {41}, gives {40, 41}.
            if (writeOffAccuIds != null) {
                // 合并masterid对应的核销记录
                Set<Long> writeOffMasterIds = writeOffMap.get(idToMasterId.get(accuId));
                if (writeOffMasterIds != null) {
                    writeOffAccuIds.addAll(writeOffMasterIds);
                }
            }

            if (writeOffAccuIds == null) {
                continue;
            }
            String voucherNo = "";
            // Joins the counterpart voucher numbers with commas and skips counterparts with no
            // voucher. The order follows the set's iteration order.
            for (Long writeOffAccuId : writeOffAccuIds) {
                String buildVchNo = reciIdVchNoMap.get(writeOffAccuId);
                if (buildVchNo != null) {
                    voucherNo = StringUtils.isNotEmpty(voucherNo) ? voucherNo + "," + reciIdVchNoMap.get(writeOffAccuId)
                        : reciIdVchNoMap.get(writeOffAccuId);
                }
            }
            row.set("writeoffvoucherno", voucherNo);
        }
    }

    /**
     * Fills the currency combo from ReportUtils.getCurrencyItems.
     */
    private void initCurrency() {
        ComboEdit currency = this.getControl("currency");
        currency.setComboItems(ReportUtils.getCurrencyItems(false, true));
    }

    /**
     * Sets both periods to the book's current period when it is not before the earliest
     * finished-initialization period, and otherwise to that earliest period. For example, earliest
     * 5 and current 7 give 7; earliest 9 and current 7 give 9; earliest 0 clears both. The page
     * cache key is "orgId+booktypeId+init".
     */
    private void initPeriod() {

        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject)model.getValue(ORG);
        DynamicObject booktype = (DynamicObject)model.getValue("booktype");
        if (org == null || booktype == null) {
            model.setValue("startperiod", null);
            model.setValue("endperiod", null);
            return;
        }
        long minitPid = getMinInitPeriod(org, booktype);
        // 默认现在期间
        long cpid = getCurPerod(Long.parseLong(String.valueOf(org.getPkValue())),
            Long.parseLong(String.valueOf(booktype.getPkValue())));
        if (cpid != 0 && minitPid != 0 && minitPid <= cpid) {
            model.setValue("startperiod", cpid);
            model.setValue("endperiod", cpid);
            this.getPageCache().put(String.format("%s+%s+init", org.getPkValue(), booktype.getPkValue()),
                String.valueOf(cpid));
        } else if (minitPid != 0) {
            model.setValue("startperiod", minitPid);
            model.setValue("endperiod", minitPid);
            this.getPageCache().put(String.format("%s+%s+init", org.getPkValue(), booktype.getPkValue()),
                String.valueOf(cpid));
        } else {
            model.setValue("startperiod", null);
            model.setValue("endperiod", null);
        }
    }

    /**
     * Reads curperiod from gl_accountbook for the org and book type, which is filtered on the
     * "bookstype" field. The last row read wins, and 0 is returned when there is no book.
     */
    private long getCurPerod(long orgId, long booktypeId) {
        QFilter qorg = new QFilter("org", "=", orgId);
        QFilter qbooktype = new QFilter("bookstype", "=", booktypeId);
        long cpid = 0;
        try (DataSet dt = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook",
            "curperiod", new QFilter[] {qorg, qbooktype}, null)) {
            while (dt.hasNext()) {
                cpid = dt.next().getLong("curperiod");
            }
        }
        return cpid;
    }

    /**
     * Returns the smallest end-init period id where initialization has ended for the org and book
     * type, or 0 when either is null or no such row exists. The SQL min returns one row, whose
     * null value becomes 0.
     */
    private long getMinInitPeriod(DynamicObject org, DynamicObject booktype) {
        if (org == null || booktype == null) {
            return 0;
        }
        // 查询已结束初始化的最小期间
        String sql = String.format("select min(fendinitperiod) mpid from t_gl_reci_init_state where forgid = %s and fbooktypeid = %s and fisendinit='1'",
            String.valueOf(org.getPkValue()), String.valueOf(booktype.getPkValue()));
        try (DataSet initState = DB.queryDataSet("fi.gl.ReciprocalAcctQueryRpt.initstate", DBRoute.of("gl"), sql);) {
            while (initState.hasNext()) {
                Row row = initState.next();
                if (row.get("mpid") == null) {
                    return 0;
                } else {
                    long mpid = row.getLong("mpid");
                    return mpid;
                }
            }
        }
        return 0;
    }

    /**
     * Lists the voucher fields that can be filtered. The date field is the entry-level biz date
     * when the voucher biz date service says entry biz dates are enabled, and the header biz date
     * otherwise.
     */
    private void setVoucherFilterFields(FilterGrid filterGrid) {
        List<String> filterFileds = new ArrayList<>(19);
        filterFileds.add("billno");
        filterFileds.add("edescription");
        filterFileds.add("vouchertype.number");
        if (GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled()) {
            filterFileds.add("ebizdate");
        } else {
            filterFileds.add("bizdate");
        }
        filterFileds.add("bookeddate");
        filterFileds.add("description");
        filterFileds.add("billstatus");
        filterFileds.add("ispost");
        filterFileds.add("creator.number");
        filterFileds.add("auditor.number");
        filterFileds.add("cashier.number");
        filterFileds.add("poster.number");
        filterFileds.add("debitori");
        filterFileds.add("creditori");
        filterFileds.add("debitlocal");
        filterFileds.add("creditlocal");
        filterFileds.add("debitrpt");
        filterFileds.add("creditrpt");
        filterFileds.add("businessnum");
        filterGrid.setFilterFieldKeys(filterFileds);
    }

}
