/*
 * Edits a voucher collaboration conversion rule: which vouchers of a source account book type are
 * carried to target book types, either within one org or across orgs through a mapping grid. A new
 * rule takes its use org and source book type from the form's custom parameters and derives the
 * source account table from the matching account book. Field changes toggle the trigger operation,
 * merge description and cross-org mapping panel, and limit the target status options. Clicks on
 * the filter and merge description fields open modal dialogs whose results come back through
 * closedCallBack. Before a save, the rows are validated, conflicts with stored rules and missing
 * account books are rejected, and source ratios above 100 need confirmation, which re-runs the
 * save through confirmCallBack with an option flag.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.MultiLangPunc;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.EntryMergeop;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.PermissonType;

/**
 * 凭证协同，转换规则配置<br>
 * 协同规则按照同步规则范围唯一
 *
 */
public class VoucherConvertRuleEdit extends AbstractBillPlugIn implements CellClickListener {

    /**
     * Entity key of the rule itself; used to limit the org pickers to orgs the user may view and
     * to load stored rules for the conflict check.
     */
    private static final String GL_VOUCHER_RULECONDITION = "gl_voucher_rulecondition";
    /**
     * Form id of the modal dialog that edits the entry merge options.
     */
    private static final String GL_ENTRY_MERGEOP = "gl_entry_mergeop";
    /**
     * Form id of the modal dialog that edits the voucher filter.
     */
    private static final String GL_VOUCHER_FILTER = "gl_voucher_filter";
    /**
     * Key of the org id, both as the custom parameter read when a new rule is created and as the
     * page-cache key written in afterCreateNewData and afterBindData.
     */
    private static final String ORG = "org";

    /**
     * 基础字段
     */
    protected static final String ID = "id";
    protected static final String MASTERID = "masterid";
    protected static final String NUMBER = "number";
    protected static final String NAME = "name";
    protected static final String STATUS = "status";
    protected static final String CREATOR = "creator";
    protected static final String MODIFIER = "modifier";
    protected static final String ENABLE = "enable";
    protected static final String CREATETIME = "createtime";
    protected static final String MODIFYTIME = "modifytime";
    protected static final String CREATEORG = "createorg";
    /**
     * Basedata field of the org that owns the rule; its id is read as useorg_id by appending _ID.
     */
    protected static final String USEORG = "useorg";

    /**
     * 账簿规则字段
     */
    protected static final String CTRLSTRATEGY = "ctrlstrategy";
    protected static final String TARGETACCBOOKTYPE = "targetaccbooktype";
    protected static final String VOUCHERFILTER = "voucherfilter";
    protected static final String TARGETSTATUS = "targetstatus";
    protected static final String ENTRYMERGEDESC = "entrymergedesc";
    protected static final String EXEWAY = "exeway";
    protected static final String STRIKEOPRE = "strikeopre";
    protected static final String SOURCEACCBOOKTYPE = "sourceaccbooktype";
    protected static final String VOUCHERFILTERJSON = "voucherfilterjson";
    /**
     * Holds the merge options as JSON, while ENTRYMERGEDESC holds the readable text built from
     * them by getDesc.
     */
    protected static final String ENTRYMERGE = "entrymerge";
    protected static final String PERIODTYPE = "periodtype";
    protected static final String SRCACCTABLE = "srcacctable";
    /**
     * Suffix appended to a basedata field key to read its primary key, as in useorg_id.
     */
    protected static final String _ID = "_id";
    /**
     * Id column inside a multi-select basedata row, used to read each target book type id.
     */
    protected static final String FBASEDATAID_ID = "fbasedataid_id";

    /**
     * Page-cache key holding "true" or "false" for whether any account book of the org has
     * isbizunit set.
     */
    private static final String ISENTITYORG = "isEntityOrg";

    /**
     * Combo where null or "A" shows the merge description field and "B" hides it.
     */
    private static final String ISMERGEENTRY = "ismergeentry";
    /**
     * Checkbox for cross-org collaboration; when it is set, the entryentity rows map source orgs
     * to target orgs with a ratio, and when it is clear the rule works on its own org.
     */
    private static final String ISCROSSORGSYN = "iscrossorgsyn";
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Panel that holds the mapping grid; shown only while cross-org collaboration is on.
     */
    private static final String FLEX_CROSSORGREF = "crossorgrefflex";

    /**
     * Operation option variable; its presence tells beforeDoOperation that the user already
     * accepted the ratio warning, so the duplicate-row and ratio checks are skipped.
     */
    private static final String OPTION_IS_SAVE_CONFIRM = "option_is_save_confirm";

    /**
     * Callback id that links the ratio warning dialog to confirmCallBack.
     */
    private static final String CALLBACK_SAVE = "callback_save";

    /**
     * Target status options with values A to D. The item at index 3 (D) is the one
     * setTargetStatusItem enables or disables. The list is an instance field, so its disable flag
     * belongs to this form only.
     */
    private final List<ComboItem> targetStatusComboList = Arrays.asList(
            new ComboItem(new LocaleString(ResManager.loadKDString("暂存", "VoucherConvertRuleEdit_15", "fi-gl-formplugin", new Object[0])), "A"),
            new ComboItem(new LocaleString(ResManager.loadKDString("提交", "VoucherConvertRuleEdit_16", "fi-gl-formplugin", new Object[0])), "B"),
            new ComboItem(new LocaleString(ResManager.loadKDString("已审核", "VoucherConvertRuleEdit_17", "fi-gl-formplugin", new Object[0])), "C"),
            new ComboItem(new LocaleString(ResManager.loadKDString("已过账", "VoucherConvertRuleEdit_18", "fi-gl-formplugin", new Object[0])), "D"));

    /**
     * Registers click listeners on the filter and merge description fields, so click() can open
     * their dialogs.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{VOUCHERFILTER, ENTRYMERGEDESC});
    }

    /**
     * Runs for a new rule only, and seeds it from the custom parameters the caller passed. An org
     * parameter is required: without it, parsing the text "null" throws NumberFormatException.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Map<String, Object> map = fsp.getCustomParams();
        this.getModel().setValue(USEORG, map.get(ORG));
        this.getModel().setValue(SOURCEACCBOOKTYPE, map.get(SOURCEACCBOOKTYPE));

        // Stores the org id as text in the page cache under the key org.
        this.getPageCache().put(ORG, map.get(ORG) + StringUtils.EMPTY);
        // Looks up the account table of the source book; 0 when no book matches.
        Long acctTableId = this.getacctTableId(map);
        // The trigger operation applies only to real-time execution, so it starts hidden;
        // propertyChanged and afterBindData show it again when exeway is ontime.
        this.getView().setVisible(Boolean.FALSE, new String[]{STRIKEOPRE});
        this.getModel().setValue(SRCACCTABLE, acctTableId);

        // Computes the business-unit flag and stores it as "true" or "false" in the page cache.
        Boolean isEntityOrg = isEntityOrg(Long.parseLong((map.get(ORG) + StringUtils.EMPTY)));
        this.getPageCache().put(ISENTITYORG, isEntityOrg + "");
    }

    /**
     * Finds the account book matching the org and source book type and returns its account table
     * id. It returns 0 instead of null when no book matches, so srcacctable always gets a number.
     */
    private Long getacctTableId(Map<String, Object> map) {
        // The org parameter is parsed through its text form, so it may arrive as either a number
        // or a string.
        QFilter orgFilter = new QFilter("org.id", "=", Long.valueOf(map.get(ORG) + ""));
        QFilter bookTypeFilter = new QFilter("bookstype.id", "=", map.get(SOURCEACCBOOKTYPE));
        DynamicObject dyn = QueryServiceHelper.queryOne("gl_accountbook", "accounttable.id accounttableid", new QFilter[]{orgFilter, bookTypeFilter});
        if (dyn != null) {
            return dyn.getLong("accounttableid");
        }
        return 0L;
    }

    /**
     * 判断是否是业务单元
     * @param orgid 核算组织
     * @return 是否是业务单元
     */
    private static boolean isEntityOrg(long orgid) {
        // Returns true as soon as any account book of the org has isbizunit set; an org with no
        // account books yields false.
        DynamicObjectCollection dyns = QueryServiceHelper.query("gl_accountbook", "isbizunit", new QFilter[]{
                new QFilter("org", "=", orgid)
        });
        for (DynamicObject dyn : dyns) {
            if (dyn.getBoolean("isbizunit")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        // The source and target org pickers get the same F7 filter, so both list only accounting
        // orgs that the user may view for the rule entity.
        final BasedataEdit sourceOrgEdit = this.getControl("sourceorg");
        sourceOrgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // The list may be absent on first open, so one is created and attached before a filter
            // is added to it.
            if (qFilters == null) {
                qFilters = new ArrayList<>(1);
                listFilterParameter.setQFilters(qFilters);
            }
            List<Long> pkSet = AccSysUtil.getAcctOrgPkList(GL_VOUCHER_RULECONDITION, false, PermissonType.VIEW);
            qFilters.add(new QFilter("id", "in", pkSet));
        });

        final BasedataEdit targetOrgEdit = this.getControl("targetorg");
        targetOrgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = sp.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            if (qFilters == null) {
                qFilters = new ArrayList<>(1);
                listFilterParameter.setQFilters(qFilters);
            }
            List<Long> pkSet = AccSysUtil.getAcctOrgPkList(GL_VOUCHER_RULECONDITION, false, PermissonType.VIEW);
            qFilters.add(new QFilter("id", "in", pkSet));
        });

        // Registers this plugin as the cell-click listener of the mapping grid.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // Sends clicks on the two description fields to their dialogs; clicks on any other control
        // are ignored.
        Control ctlSource = (Control) evt.getSource();
        if (VOUCHERFILTER.equals(ctlSource.getKey())) {
            this.showVoucherFilterForm();
        } else if (ENTRYMERGEDESC.equals(ctlSource.getKey())) {
            this.showEntryMergeForm();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to model changes. Several cases clear or rebuild dependent fields so that hidden
        // or disabled choices do not stay selected.
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case EXEWAY:
                // Shows the trigger operation only for ontime. The status options are rebuilt
                // because the posted item depends on exeway, and the target status is cleared so
                // an option that is now disabled cannot stay selected.
                String exeway = (this.getModel().getValue(EXEWAY) + StringUtils.EMPTY);
                this.getView().setVisible("ontime".equals(exeway),new String[]{STRIKEOPRE});
                setTargetStatusItem();
                this.getModel().setValue(TARGETSTATUS, null);
                break;
            case VOUCHERFILTER:
                // This case ends with a break, so a change to the voucher filter does not run the
                // ENTRYMERGEDESC and ISMERGEENTRY cases below.
                if (StringUtils.isEmpty((e.getChangeSet()[0]).getNewValue() + StringUtils.EMPTY)) {
                    // An emptied filter description also resets the stored JSON to an empty
                    // filterRow list, so the JSON stays in step with the text.
                    this.getModel().setValue(VOUCHERFILTERJSON, "{\"filterRow\":[]}");
                }
                break;
            case ENTRYMERGEDESC:
                // Clearing the merge description also drops the stored merge JSON. This case has
                // no break, so control falls through to refresh the description's visibility as
                // ISMERGEENTRY does.
                if (StringUtils.isEmpty((e.getChangeSet()[0]).getNewValue() + StringUtils.EMPTY)) {
                    this.getModel().setValue(ENTRYMERGE, null);
                }
            case ISMERGEENTRY:
                String isMergeEntry = (String) this.getModel().getValue(ISMERGEENTRY);
                // Null or "A" means merging is on, so the description stays visible; any other
                // value hides it.
                if (isMergeEntry == null || "A".equals(isMergeEntry)) {
                    this.getView().setVisible(true, new String[]{ENTRYMERGEDESC});
                } else {
                    this.getView().setVisible(false, new String[]{ENTRYMERGEDESC});
                }
                break;
            case ISCROSSORGSYN:
                boolean isCrossOrgSyn = (boolean) this.getModel().getValue(ISCROSSORGSYN);
                // Turning cross-org on shows the mapping panel and adds six blank rows. Turning it
                // off hides the panel and deletes every row, so mappings entered earlier are lost.
                if (isCrossOrgSyn) {
                    this.getView().setVisible(true, new String[]{FLEX_CROSSORGREF});
                    this.getModel().batchCreateNewEntryRow(ENTRYENTITY, 6);
                } else {
                    this.getView().setVisible(false, new String[]{FLEX_CROSSORGREF});
                    this.getModel().deleteEntryData(ENTRYENTITY);
                }
                break;
            case STRIKEOPRE:
                // The trigger operation decides whether posted is allowed, so the options are
                // rebuilt and a posted status is cleared when the trigger becomes audit.
                setTargetStatusItem();
                reSetTargetStatus();
                break;
            default:
                break;
        }
    }

    /**
     * 目标账簿状态：
     * 1、当「执行方式」为实时执行且触发操作为审核时，已过账不可选
     * 2、其他情况下，目标状态全都可选
     *
     */
    private void setTargetStatusItem() {
        // Example: exeway ontime with strikeopre audit disables D; exeway batch with any trigger,
        // or ontime with a trigger other than audit, enables it again.
        Object exeWayValue = this.getModel().getValue(EXEWAY);
        String opValue = (String) this.getModel().getValue(STRIKEOPRE);
        ComboItem postComboItem = targetStatusComboList.get(3);
        if ("ontime".equals(exeWayValue) && "audit".equals(opValue)) {
            postComboItem.setDisable(true);
        } else {
            postComboItem.setDisable(false);
        }
        // The whole list is sent to the combo again so that the control picks up the changed
        // disable flag.
        ComboEdit targetStatusCtrl = this.getControl("targetstatus");
        targetStatusCtrl.setComboItems(this.targetStatusComboList);
    }

    /**
     * 触发操作为审核时，若已选择【已过账】，需要将目标状态重新置空
     *
     */
    private void reSetTargetStatus() {
        // Example: strikeopre audit with status D sets the status to null; audit with C, or any
        // other trigger with D, keeps it.
        String opValue = (String) this.getModel().getValue(STRIKEOPRE);
        String statusValue = (String) this.getModel().getValue(TARGETSTATUS);
        if ("audit".equals(opValue) && "D".equals(statusValue)) {
            this.getModel().setValue(TARGETSTATUS, null);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        IDataModel model = this.getModel();
        // Stored rules with no merge choice default to "A", which the visibility logic treats as
        // merging on.
        String isMergeEntry = (String) model.getValue(ISMERGEENTRY);
        if (isMergeEntry == null || "".equals(isMergeEntry)) {
            model.setValue(ISMERGEENTRY, "A");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        String exeway = model.getValue(EXEWAY) + StringUtils.EMPTY;
        this.getView().setVisible("ontime".equals(exeway), new String[]{STRIKEOPRE});
        // Recomputes the cached org id and business-unit flag from the use org in the model, so
        // they are also set for rules loaded from storage.
        getPageCache().put(ORG, getModel().getValue(USEORG + _ID) + StringUtils.EMPTY);

        Boolean isEntityOrg = isEntityOrg(Long.parseLong(getModel().getValue(USEORG + _ID) + StringUtils.EMPTY));
        getPageCache().put(ISENTITYORG, isEntityOrg + StringUtils.EMPTY);

        String ismergeentry = (String) model.getValue(ISMERGEENTRY);
        // Only "B" hides the merge description here; other values keep the field as the form lays
        // it out.
        if ("B".equals(ismergeentry)) {
            this.getView().setVisible(false, new String[]{ENTRYMERGEDESC});
        }

        // 加载完成后，立即将模型的变更标记重置为未变更状态
        this.getModel().setDataChanged(false);

        // The mapping panel is hidden for same-org rules; for cross-org rules it keeps its form
        // visibility.
        boolean isCrossOrgSyn = (boolean) this.getModel().getValue(ISCROSSORGSYN);
        if (!isCrossOrgSyn) {
            this.getView().setVisible(false, new String[]{FLEX_CROSSORGREF});
        }

        // Applies the posted-status restriction for the bound exeway and trigger values.
        setTargetStatusItem();
    }

    /**
     * Opens the merge options dialog modally and passes the current merge JSON to it. The callback
     * id ENTRYMERGE routes the result to closedCallBack.
     */
    private void showEntryMergeForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(GL_ENTRY_MERGEOP);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String entryMerge = (String) this.getModel().getValue(ENTRYMERGE);
        showParameter.setCustomParam(ENTRYMERGE, entryMerge);
        CloseCallBack closeCallBack = new CloseCallBack(this, ENTRYMERGE);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the filter dialog modally and passes the current filter JSON, the source account
     * table, the org and, when available, the period type.
     */
    private void showVoucherFilterForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(GL_VOUCHER_FILTER);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String voucherfilter = (String) this.getModel().getValue(VOUCHERFILTERJSON);
        Long srcacctableid = (Long) this.getModel().getValue("srcacctable_id");
        showParameter.setCustomParam(VOUCHERFILTERJSON, voucherfilter);
        showParameter.setCustomParam(SRCACCTABLE, srcacctableid);
        Long orgId = (Long) this.getModel().getValue(USEORG + "_id");
        showParameter.setCustomParam(ORG, orgId);
        // The period type comes from the account book found in the accounting system for the use
        // org and source book type.
        AccountBookInfo accountBook = AccSysUtil.getBookFromAccSys((Long) this.getModel().getValue(USEORG + "_id"), (Long) this.getModel().getValue(SOURCEACCBOOKTYPE + "_id"));
        // When no such book is found, no period type parameter is sent.
        if (accountBook != null) {
            showParameter.setCustomParam(PERIODTYPE, accountBook.getPeriodTypeId());
        }
        // The callback id VOUCHERFILTER routes the dialog result to closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, VOUCHERFILTER);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Null return data means the dialog closed without a result, so nothing changes.
        if (closedCallBackEvent.getReturnData() != null) {
            String actionId = closedCallBackEvent.getActionId();
            if (ENTRYMERGE.equals(actionId)) {
                // The merge JSON is stored as returned. Only a non-empty value is parsed into
                // EntryMergeop to rebuild the description; an empty result leaves the old
                // description in place.
                String str = (String) closedCallBackEvent.getReturnData();
                this.getModel().setValue(ENTRYMERGE, str);
                if (!StringUtils.isEmpty(str)) {
                    EntryMergeop entryMergeop = SerializationUtils.fromJsonString(str, EntryMergeop.class);
                    String desc = this.getDesc(entryMergeop);
                    this.getModel().setValue(ENTRYMERGEDESC, desc);
                }
            } else if (VOUCHERFILTER.equals(actionId)) {
                // The filter dialog returns a map: the readable text under voucherfilter and the
                // JSON under voucherfilterjson.
                Map<String, String> dataMap = (Map<String, String>) closedCallBackEvent.getReturnData();
                String desc = dataMap.get("voucherfilter");
                // Each run of eight spaces in the text becomes two spaces before it is shown.
                desc = desc.replaceAll("        ", "  ");
                this.getModel().setValue("voucherfilterjson", dataMap.get(VOUCHERFILTERJSON));
                this.getModel().setValue(VOUCHERFILTER, desc);
            }
        }
    }

    /**
     * Builds the readable merge description by appending one localized sentence for each allowed
     * difference, in the order summary, debit/credit direction, unit price. With no flags set, the
     * result is empty. Example: despdiff and pricediff true give the first and third sentences
     * with no separator between them.
     */
    public String getDesc(EntryMergeop entryMergeop) {
        StringBuilder sb = new StringBuilder();
        boolean despdiff = entryMergeop.isDespdiff();
        if (despdiff) {
            sb.append(ResManager.loadKDString("摘要不同，允许合并。", "VoucherConvertRuleEdit_0", "fi-gl-formplugin", new Object[0]));
        }

        boolean dcdiff = entryMergeop.isDcdiff();
        if (dcdiff) {
            sb.append(ResManager.loadKDString("借贷方向不同，允许合并。", "VoucherConvertRuleEdit_1", "fi-gl-formplugin", new Object[0]));
        }

        boolean pricediff = entryMergeop.isPricediff();
        if (pricediff) {
            sb.append(ResManager.loadKDString("单价不同，允许合并反算。", "VoucherConvertRuleEdit_2", "fi-gl-formplugin", new Object[0]));
        }

        return sb.toString();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Checks only the save operation; every failure shows a tip, cancels the save and returns,
        // and any other operation passes through unchanged.
        AbstractOperate source = (AbstractOperate)args.getSource();
        if ("save".equals(source.getOperateKey())) {
            String exeway = this.getModel().getValue(EXEWAY) + "";
            Object strikeopre = this.getModel().getValue(STRIKEOPRE);
            // Real-time execution needs a trigger operation before it can be saved.
            if ("ontime".equals(exeway) && strikeopre == null) {
                this.getView().showTipNotification(ResManager.loadKDString("执行方式选择的是实时，请选择触发操作。", "VoucherConvertRuleEdit_3", "fi-gl-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                Long orgId = (Long) this.getModel().getValue("org_id");
                Long id = (Long) this.getModel().getValue("id");
                Long sourceAccountBookTypeId = (Long) this.getModel().getValue("sourceaccbooktype_id");
                DynamicObjectCollection targetAccountBookTypes = (DynamicObjectCollection) this.getModel().getValue(TARGETACCBOOKTYPE);
                // Collects the target book type ids from the multi-select basedata rows through
                // fbasedataid_id.
                List<Long> targetAccountBookTypeIds = new ArrayList<>(targetAccountBookTypes.size());
                for (DynamicObject targetAccountBook : targetAccountBookTypes) {
                    targetAccountBookTypeIds.add(targetAccountBook.getLong("fbasedataid_id"));
                }

                // orgIdAndNames maps every org in the mapping to its name for messages.
                // sourceOrgAndTargetOrgs maps each source org to the set of its target orgs, so a
                // repeated pair counts once there. Both stay empty for same-org rules.
                Map<Long, String> orgIdAndNames = new HashMap<>(16);
                Map<Long, Set<Long>> sourceOrgAndTargetOrgs = new HashMap<>(16);
                DynamicObjectCollection entries = (DynamicObjectCollection)this.getModel().getValue("entryentity");
                boolean iscrossorgsyn = (Boolean)this.getModel().getValue(ISCROSSORGSYN);
                if (iscrossorgsyn) {
                    // 先移除完全空白的分录行
                    int i;
                    // Walks backwards so that removing a row does not shift rows that are still to
                    // be checked.
                    for(i = entries.size() - 1; i >= 0; --i) {
                        DynamicObject entry = entries.get(i);
                        DynamicObject sourceorg = entry.getDynamicObject("sourceorg");
                        DynamicObject targetorg = entry.getDynamicObject("targetorg");
                        BigDecimal synration = entry.getBigDecimal("synration");
                        if (sourceorg == null && targetorg == null && synration.compareTo(BigDecimal.ZERO) == 0) {
                            entries.remove(i);
                        }
                    }

                    // Each row left has at least one value, so the condition below holds for every
                    // row, and each row must then have both orgs and a ratio above zero. Row
                    // numbers in the messages are 1-based and count rows after the blank ones were
                    // removed.
                    for(i = 0; i < entries.size(); ++i) {
                        DynamicObject entry = entries.get(i);
                        DynamicObject sourceorg = entry.getDynamicObject("sourceorg");
                        DynamicObject targetorg = entry.getDynamicObject("targetorg");
                        BigDecimal synration = entry.getBigDecimal("synration");
                        if (sourceorg != null || targetorg != null || synration.compareTo(BigDecimal.ZERO) != 0) {
                            if (sourceorg == null) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("协同组织映射分录第%s行，源核算组织不能为空。", "VoucherConvertRuleEdit_5", "fi-gl-formplugin", new Object[0]), i + 1));
                                args.setCancel(true);
                                return;
                            }

                            if (targetorg == null) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("协同组织映射分录第%s行，目标核算组织不能为空。", "VoucherConvertRuleEdit_6", "fi-gl-formplugin", new Object[0]), i + 1));
                                args.setCancel(true);
                                return;
                            }

                            // Zero is reported before negatives. Example: a ratio of -5 passes the
                            // zero check and fails the sign check.
                            if (synration.compareTo(BigDecimal.ZERO) == 0) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("协同组织映射分录第%s行，协同比例不能为空或者为0。", "VoucherConvertRuleEdit_7", "fi-gl-formplugin", new Object[0]), i + 1));
                                args.setCancel(true);
                                return;
                            }

                            if (synration.compareTo(BigDecimal.ZERO) < 0) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("“协同组织”映射分录第%s行，协同比例不能为负数。", "VoucherConvertRuleEdit_8", "fi-gl-formplugin", new Object[0]), i + 1));
                                args.setCancel(true);
                                return;
                            }
                        }
                    }

                    // Every row now has both orgs, so the maps fill without null checks. Example:
                    // rows A→B, A→C and D→B give {A:{B,C}, D:{B}}.
                    for (DynamicObject entry : entries) {
                        sourceOrgAndTargetOrgs.computeIfAbsent(entry.getDynamicObject("sourceorg").getLong("id"), (k) -> new HashSet<>(10)).add(entry.getDynamicObject("targetorg").getLong("id"));
                        orgIdAndNames.put(entry.getDynamicObject("sourceorg").getLong("id"), entry.getDynamicObject("sourceorg").getString("name"));
                        orgIdAndNames.put(entry.getDynamicObject("targetorg").getLong("id"), entry.getDynamicObject("targetorg").getString("name"));
                    }

                    Set<Long> sourceOrgIds = sourceOrgAndTargetOrgs.keySet();
                    Set<Long> targetOrgIds = new HashSet<>(16);
                    for (Map.Entry<Long, Set<Long>> entry : sourceOrgAndTargetOrgs.entrySet()) {
                        targetOrgIds.addAll(entry.getValue());
                    }

                    // Each target set holds at least one id, so either set is empty only when no
                    // row is left; at least one complete row is required.
                    if (sourceOrgIds.size() == 0 || targetOrgIds.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("“协同组织”映射分录至少有一行不能为空。", "VoucherConvertRuleEdit_9", "fi-gl-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                } else if (targetAccountBookTypeIds.contains(sourceAccountBookTypeId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("同组织账簿协同时，源账簿类型与目标账簿类型不能相同。", "VoucherConvertRuleEdit_10", "fi-gl-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // Candidate conflicts are rules with the same source book type that pass the
                // basedata filter for the org. When this rule already has an id, the rule itself
                // is excluded; a new rule is expected to have id 0.
                List<QFilter> filters = new ArrayList<>(2);
                filters.add(BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", orgId));
                if (id != 0L) {
                    filters.add(new QFilter("id", "!=", id));
                }

                DynamicObject sourceBookType = (DynamicObject)this.getModel().getValue(SOURCEACCBOOKTYPE);
                filters.add(new QFilter(SOURCEACCBOOKTYPE, "=", sourceBookType.getLong("id")));
                List<String> selectFields = new ArrayList<>(10);
                // Loads only the fields that the conflict check reads.
                selectFields.add(TARGETACCBOOKTYPE);
                selectFields.add(ISCROSSORGSYN);
                selectFields.add("entryentity.sourceorg");
                selectFields.add("entryentity.targetorg");
                selectFields.add("entryentity.synration");
                DynamicObject[] dbRules = BusinessDataServiceHelper.load("gl_voucher_rulecondition", String.join(",", selectFields), filters.toArray(new QFilter[0]));

                // 校验已存在的规则中是否有相同的组织与账簿类型映射
                for (DynamicObject dbRule : dbRules) {
                    // A stored rule conflicts only through a shared target book type; each shared
                    // type is then judged by which of the two rules are cross-org.
                    for (Long targetAccountBookTypeId : targetAccountBookTypeIds) {
                        DynamicObjectCollection dbTargetAccountBookTypes = dbRule.getDynamicObjectCollection(TARGETACCBOOKTYPE);
                        for (DynamicObject dbTargetAccountBookType : dbTargetAccountBookTypes) {
                            if (targetAccountBookTypeId == dbTargetAccountBookType.getLong("fbasedataid_id")) {
                                boolean dbIsCrossorgsyn = dbRule.getBoolean(ISCROSSORGSYN);
                                // Both rules cross-org: conflict when a stored source-target pair
                                // is also mapped by this rule.
                                if (iscrossorgsyn && dbIsCrossorgsyn) {
                                    DynamicObjectCollection dbEntries = dbRule.getDynamicObjectCollection(ENTRYENTITY);
                                    for (DynamicObject dbEntryRow : dbEntries) {
                                        long dbSourceOrgId = dbEntryRow.getDynamicObject("sourceorg").getLong("id");
                                        long dbTargetOrgId = dbEntryRow.getDynamicObject("targetorg").getLong("id");
                                        if (sourceOrgAndTargetOrgs.containsKey(dbSourceOrgId) && sourceOrgAndTargetOrgs.get(dbSourceOrgId).contains(dbTargetOrgId)) {
                                            this.getView().showTipNotification(String.format(ResManager.loadKDString("已存在（源核算组织：%1$s，源账簿类型：%2$s）到（目标核算组织：%3$s，目标账簿类型：%4$s）的折算规则。", "VoucherConvertRuleEdit_11", "fi-gl-formplugin", new Object[0]), dbEntryRow.getDynamicObject("sourceorg").getString("name"), sourceBookType.getString("name"), dbEntryRow.getDynamicObject("targetorg").getString("name"), dbTargetAccountBookType.getDynamicObject("fbasedataid").getString("name")));
                                            args.setCancel(true);
                                            return;
                                        }
                                    }
                                } else if (iscrossorgsyn && !dbIsCrossorgsyn) {
                                    // This rule cross-org and the stored one same-org: conflict
                                    // when this rule maps the current org onto itself.
                                    if (sourceOrgAndTargetOrgs.containsKey(orgId) && sourceOrgAndTargetOrgs.get(orgId).contains(orgId)) {
                                        this.getView().showTipNotification(String.format(ResManager.loadKDString("已存在（源核算组织：%1$s，源账簿类型：%2$s）到（目标核算组织：%3$s，目标账簿类型：%4$s）的折算规则。", "VoucherConvertRuleEdit_11", "fi-gl-formplugin", new Object[0]), org.getString("name"), sourceBookType.getString("name"), org.getString("name"), dbTargetAccountBookType.getDynamicObject("fbasedataid").getString("name")));
                                        args.setCancel(true);
                                        return;
                                    }
                                } else if (!iscrossorgsyn && dbIsCrossorgsyn) {
                                    DynamicObjectCollection dbEntries = dbRule.getDynamicObjectCollection(ENTRYENTITY);
                                    for (DynamicObject dbEntryRow : dbEntries) {
                                        long dbSourceOrgId = dbEntryRow.getDynamicObject("sourceorg").getLong("id");
                                        long dbTargetOrgId = dbEntryRow.getDynamicObject("targetorg").getLong("id");
                                        // This rule same-org and the stored one cross-org:
                                        // conflict when a stored row maps the current org onto
                                        // itself.
                                        if (orgId == dbSourceOrgId && orgId == dbTargetOrgId) {
                                            this.getView().showTipNotification(String.format(ResManager.loadKDString("已存在（源核算组织：%1$s，源账簿类型：%2$s）到（目标核算组织：%3$s，目标账簿类型：%4$s）的折算规则。", "VoucherConvertRuleEdit_11", "fi-gl-formplugin", new Object[0]), dbEntryRow.getDynamicObject("sourceorg").getString("name"), sourceBookType.getString("name"), dbEntryRow.getDynamicObject("targetorg").getString("name"), dbTargetAccountBookType.getDynamicObject("fbasedataid").getString("name")));
                                            args.setCancel(true);
                                            return;
                                        }
                                    }
                                } else if (!iscrossorgsyn && !dbIsCrossorgsyn) {
                                    // Both rules same-org: a shared target book type alone is a
                                    // conflict.
                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("已存在（源核算组织：%1$s，源账簿类型：%2$s）到（目标核算组织：%3$s，目标账簿类型：%4$s）的折算规则。", "VoucherConvertRuleEdit_11", "fi-gl-formplugin", new Object[0]), org.getString("name"), sourceBookType.getString("name"), org.getString("name"), dbTargetAccountBookType.getDynamicObject("fbasedataid").getString("name")));
                                    args.setCancel(true);
                                    return;
                                }

                                // Reached only when the case above found no conflict. This rule's
                                // map is empty for a same-org rule, so this pair lookup can match
                                // only when this rule is cross-org.
                                DynamicObjectCollection dbEntries = dbRule.getDynamicObjectCollection(ENTRYENTITY);
                                for (DynamicObject dbEntryRow : dbEntries) {
                                    long dbSourceOrgId = dbEntryRow.getDynamicObject("sourceorg").getLong("id");
                                    long dbTargetOrgId = dbEntryRow.getDynamicObject("targetorg").getLong("id");
                                    if (sourceOrgAndTargetOrgs.containsKey(dbSourceOrgId) && sourceOrgAndTargetOrgs.get(dbSourceOrgId).contains(dbTargetOrgId)) {
                                        this.getView().showTipNotification(String.format(ResManager.loadKDString("已存在（源核算组织：%1$s，源账簿类型：%2$s）到（目标核算组织：%3$s，目标账簿类型：%4$s）的折算规则。", "VoucherConvertRuleEdit_11", "fi-gl-formplugin", new Object[0]), dbEntryRow.getDynamicObject("sourceorg").getString("name"), sourceBookType.getString("name"), dbEntryRow.getDynamicObject("targetorg").getString("name"), dbTargetAccountBookType.getDynamicObject("fbasedataid").getString("name")));
                                        args.setCancel(true);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }

                if (iscrossorgsyn) {
                    // Each source org needs an account book of the source book type. Each target
                    // org needs one of at least one selected target book type. Fresh sets are
                    // passed because checkIsExistBook removes entries from the set it receives.
                    Set<Long> sourceOrgIds = new HashSet<>(sourceOrgAndTargetOrgs.keySet());
                    DynamicObject sourceAccBookType = (DynamicObject)this.getModel().getValue(SOURCEACCBOOKTYPE);
                    Optional<String> sourceErrorMsgOp = this.checkIsExistBook(sourceOrgIds, Collections.singletonList(sourceAccBookType.getLong("id")), orgIdAndNames);
                    if (sourceErrorMsgOp.isPresent()) {
                        this.getView().showTipNotification(sourceErrorMsgOp.get());
                        args.setCancel(true);
                        return;
                    }

                    Set<Long> targetOrgIds = new HashSet<>(16);
                    for (Map.Entry<Long, Set<Long>> entry : sourceOrgAndTargetOrgs.entrySet()) {
                        targetOrgIds.addAll(entry.getValue());
                    }

                    Optional<String> targetErrorMsgOp = this.checkIsExistBook(targetOrgIds, targetAccountBookTypeIds, orgIdAndNames);
                    if (targetErrorMsgOp.isPresent()) {
                        this.getView().showTipNotification(targetErrorMsgOp.get());
                        args.setCancel(true);
                        return;
                    }
                }

                if (iscrossorgsyn) {
                    // Skipped when confirmCallBack runs the save again with the confirm option, so
                    // the user is not asked twice; all the checks above still run again.
                    boolean isConfirm = source.getOption().containsVariable(OPTION_IS_SAVE_CONFIRM);
                    if (!isConfirm) {
                        DynamicObject sourceAccBookType = (DynamicObject)this.getModel().getValue(SOURCEACCBOOKTYPE);

                        // 统计每个源组织到目标组织的映射行数
                        Map<Long, Map<Long, Integer>> sourceAndTargetOrgTimes = new HashMap<>(16);
                        for (DynamicObject entry : entries) {
                            DynamicObject sourceorg = entry.getDynamicObject("sourceorg");
                            // compute starts each pair at 1 and adds one for each repeat. Example:
                            // two rows A→B give a count of 2, which fails below.
                            sourceAndTargetOrgTimes.computeIfAbsent(sourceorg.getLong("id"), (k) -> new HashMap<>())
                                    .compute(entry.getDynamicObject("targetorg").getLong("id"), (k, v) -> v != null && v != 0 ? v + 1 : 1);
                        }

                        for (Map.Entry<Long, Map<Long, Integer>> entry : sourceAndTargetOrgTimes.entrySet()) {
                            Map<Long, Integer> times = entry.getValue();
                            for (Map.Entry<Long, Integer> timesEntry : times.entrySet()) {
                                if (timesEntry.getValue() > 1) {
                                    this.getView().showTipNotification(String.format(ResManager.loadKDString("协同组织“%1$s”映射分录行协同到“%2$s”存在重复，重复行数为%3$d，超过1行，请设置调整为1行。", "VoucherConvertRuleEdit_13", "fi-gl-formplugin", new Object[0]), orgIdAndNames.get(entry.getKey()), orgIdAndNames.get(timesEntry.getKey()), timesEntry.getValue()));
                                    args.setCancel(true);
                                    return;
                                }
                            }
                        }

                        // 汇总每个源组织的协同比例，超过100%时需确认
                        Map<Long, Tuple<BigDecimal, List<Long>>> sourceAndTargetOrgsSynration = new HashMap<>(16);
                        for (DynamicObject entry : entries) {
                            DynamicObject sourceorg = entry.getDynamicObject("sourceorg");
                            // For each source org, the tuple sums its ratios and lists its target
                            // org ids in row order. Example: A→B 60 and A→C 50 give a total of
                            // 110, which is above 100, so confirmation is asked.
                            Tuple<BigDecimal, List<Long>> targetOrgsSynration = sourceAndTargetOrgsSynration.computeIfAbsent(sourceorg.getLong("id"), (k) -> new Tuple(BigDecimal.ZERO, new ArrayList<>(10)));
                            targetOrgsSynration.item1 = targetOrgsSynration.item1.add(entry.getBigDecimal("synration"));
                            ((List)targetOrgsSynration.item2).add(entry.getDynamicObject("targetorg").getLong("id"));
                        }

                        for (Map.Entry<Long, Tuple<BigDecimal, List<Long>>> entry : sourceAndTargetOrgsSynration.entrySet()) {
                            // Exactly 100 passes; only a total above it triggers the warning.
                            if (entry.getValue().item1.compareTo(new BigDecimal(100)) > 0) {
                                List<String> targetAccountBookTypeNames = new ArrayList<>(targetAccountBookTypes.size());
                                for (DynamicObject targetAccountBook : targetAccountBookTypes) {
                                    targetAccountBookTypeNames.add(targetAccountBook.getDynamicObject("fbasedataid").getString("name"));
                                }

                                List<Long> targetOrgIds = (List)entry.getValue().item2;
                                List<String> targetOrgNames = new ArrayList<>(targetOrgIds.size());
                                for (Long targetOrgId : targetOrgIds) {
                                    targetOrgNames.add(orgIdAndNames.get(targetOrgId));
                                }

                                // Only the first source org found over 100 in map iteration order
                                // is reported. The save is cancelled here; on Yes, confirmCallBack
                                // starts it again with the confirm option set.
                                this.getView().showConfirm(String.format(ResManager.loadKDString("协同比例超过100%%，是否继续？（源组织：%1$s，源账簿：%2$s，目标组织：%3$s，目标账簿：%4$s）", "VoucherConvertRuleEdit_14", "fi-gl-formplugin", new Object[0]), orgIdAndNames.get(entry.getKey()), sourceAccBookType.getString("name"), String.join(MultiLangPunc.comma(), targetOrgNames), String.join(MultiLangPunc.comma(), targetAccountBookTypeNames)), MessageBoxOptions.YesNo, new ConfirmCallBackListener("callback_save", this));
                                args.setCancel(true);
                                return;
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns a message naming the orgs in orgIds that have no account book of any of the given
     * book types. It returns empty when all orgs have one or when either input is empty. Found
     * orgs are removed from orgIds itself, and emptyOrgIds is that same set. Example: orgs {1,2,3}
     * with books found for 1 and 3 leave {2}, and the message names org 2.
     */
    private Optional<String> checkIsExistBook(final Set<Long> orgIds, final List<Long> bookTypeIds, final Map<Long, String> orgIdAndNames) {
        if (!orgIds.isEmpty() && !bookTypeIds.isEmpty()) {
            // appendIn builds the IN lists from the arrays; DISTINCT returns each org once even
            // when it has several matching books.
            SqlBuilder sqlBuilder = new SqlBuilder().appendIn("SELECT DISTINCT(FORGID) AS FORGID FROM T_BD_ACCOUNTBOOKS WHERE FORGID", orgIds.toArray())
                    .appendIn("AND FBOOKSTYPEID", bookTypeIds.toArray());
            // 移除已有账簿的组织，剩下的即为缺少账簿的组织
            Set<Long> emptyOrgIds = DB.query(DBRoute.of("fi"), sqlBuilder, rs -> {
                while (rs.next()) {
                    orgIds.remove(rs.getLong("FORGID"));
                }

                return orgIds;
            });
            if (emptyOrgIds.isEmpty()) {
                return Optional.empty();
            } else {
                // The missing org names are looked up in orgIdAndNames and joined with the
                // locale's comma.
                return Optional.of(ResManager.loadKDString("组织“%s”找不到对应的账簿信息，请先维护。", "VoucherConvertRuleEdit_12", GLApp.instance.formpluginModule(), new Object[]{orgIds.stream().map(orgIdAndNames::get).collect(Collectors.joining(MultiLangPunc.comma()))}));
            }
        } else {
            return Optional.empty();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Only a Yes to the ratio warning re-runs the save, with the confirm option set; No leaves
        // the rule unsaved and the form as it was.
        if (CALLBACK_SAVE.equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(OPTION_IS_SAVE_CONFIRM, "true");
            this.getView().invokeOperation("save", operateOption);
        }
    }

    /**
     * Cell clicks on the mapping grid have no handling; the empty bodies meet the
     * CellClickListener interface.
     */
    @Override
    public void cellClick(CellClickEvent evt) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

}
