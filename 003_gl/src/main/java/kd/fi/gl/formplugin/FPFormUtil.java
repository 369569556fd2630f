/*
 * Shared helpers for general-ledger period-end processing forms. They find and open the vouchers a
 * scheme generated, work out which periods a scheme may generate into, and launch asynchronous
 * voucher generation. They also build, copy, import and export a scheme's assistant dimension
 * rows. Voucher lookup starts from a bill view's current record or a list view's selected rows,
 * maps them through gl_voucherrelation to voucher ids, and then opens one voucher form or a
 * filtered voucher list, with a close callback aimed at a matching plugin on the calling view.
 * Import parses the same text that export writes into assgrpsetup, so the two formats must stay in
 * step.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.exception.ErrorCode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.enums.VoucherRelationTypeEnum;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.formplugin.finalprocess.FPAssgrpDescLengthConfig;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.VoucherUtil;

/**
 * Holds only static helpers and no instance state; the two static collections below are only read
 * after class initialisation.
 */
public class FPFormUtil {


    /**
     * Form ids for which doGenerateVoucherWithOptionAsync opens the generation progress dialog;
     * for any other entity that method returns without doing anything.
     */
    private static final List<String> FINALPROCESS_ENTITYS = new ArrayList<>(4);

    static {
        FINALPROCESS_ENTITYS.add("gl_autotrans");
        FINALPROCESS_ENTITYS.add("gl_adjustexchangerate");
        FINALPROCESS_ENTITYS.add("gl_transplprogram");
        FINALPROCESS_ENTITYS.add("gl_voucheramortacheme");
    }

    /**
     * Entry properties copied row by row when one dimension setup is copied onto another; any
     * other property on a new row keeps its default.
     */
    private static final String[] FINAL_ASSGRP_ENTRY_PROPS = new String[]{"fieldname", "value", "txtval"};

    /**
     * 查询单据或列表选中行生成的凭证
     */
    public static void queryVcouher(IFormView formView) {
        // Passes no voucher list and no period flag, so preShowVoucher looks vouchers up through
        // gl_voucherrelation without a period filter, with every record under period key 0.
        queryVcouher(formView, Boolean.FALSE, null);
    }

    /**
     * 查询单据在当前期间生成的凭证
     */
    public static void queryCurPeriodVoucher(IFormView billView, List<Object> allVoucher) {
        // With allVoucher null the relation lookup is limited to each record's current period from
        // its account book; a one-item list opens that voucher directly without any lookup.
        queryVcouher(billView, Boolean.TRUE, allVoucher);
    }

    @Deprecated
    protected static void queryCurPeriodVcouher(IFormView billView) {
        // Same as queryCurPeriodVoucher with no voucher list, so the current-period relation
        // lookup always runs.
        queryVcouher(billView, Boolean.TRUE, null);
    }

    @Deprecated
    protected static void queryVcouherAfterDoGenVchOp(IFormView view, AfterDoOperationEventArgs e) {
        // Only operations run through DefaultEntityOperate carry an OperateOption here; any other
        // event source shows nothing.
        Object source = e.getSource();
        if (source instanceof DefaultEntityOperate) {
            queryVcouherAfterDoGenVchOp(view, ((DefaultEntityOperate)source).getOption());
        }
    }

    protected static void queryVcouherAfterDoGenVchOp(IFormView view, OperateOption option) {
        // The generation run puts the created voucher ids into this variable as a
        // Base64-serialized list; when the variable is absent or blank no voucher is shown.
        if (option.containsVariable("FinalProcessingVouchers")) {
            String voucherListBase64Str = option.getVariableValue("FinalProcessingVouchers");
            if (StringUtils.isNotBlank(voucherListBase64Str)) {
                List<Object> allVouchers = (List<Object>)SerializationUtils.deSerializeFromBase64(voucherListBase64Str);
                // The given list is used as is, so no relation query runs: one id opens a voucher
                // form, several open a list, and an empty list makes preShowVoucher throw.
                queryVcouher(view, Boolean.FALSE, allVouchers);
            }
        }
    }

    private static void queryVcouher(IFormView formView,
                                     Boolean isQryByBillData, List<Object> allVouchers) {
        // A single known voucher is opened straight away, skipping both record loading and the
        // relation type check below.
        if (allVouchers != null && allVouchers.size() == 1) {
            showVoucherForm(allVouchers.get(0), formView);
        } else {
            List<DynamicObject> dataEntities = new ArrayList<>();
            // Views that are neither bill nor list views fall through, and nothing is shown.
            if (formView instanceof IBillView) {
                IBillView billView = (IBillView)formView;
                String entityName = formView.getEntityId();
                DynamicObject dataEntity = billView.getModel().getDataEntity();
                dataEntities.add(dataEntity);
                preShowVoucher(dataEntities, entityName, billView, isQryByBillData, allVouchers);
            } else if (formView instanceof IListView) {
                IListView listView = (IListView)formView;
                String entityName = ((IListView)formView).getBillFormId();
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                // List rows only carry primary keys, so the full records are loaded to read their
                // org and book type fields.
                DynamicObject[] load = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(entityName));
                Collections.addAll(dataEntities, load);
                preShowVoucher(dataEntities, entityName, listView, isQryByBillData, allVouchers);
            }
        }
    }

    private static void preShowVoucher(List<DynamicObject> dataEntities, String entityName,
                                       IFormView formView, Boolean isQryByBillData, List<Object> allVouchers) {
        // Entities without a relation type cannot be matched in gl_voucherrelation, so nothing is
        // shown for them.
        VoucherRelationTypeEnum type = VoucherRelationTypeEnum.getType(entityName);
        if (type == null) {
            return;
        }
        if (dataEntities.size() > 0) {
            String bookTypeFieldKey = FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName(entityName);
            if (allVouchers == null) {
                QFilter typeFilter = new QFilter("type", "=", type.getValue());
                // Records are grouped by period so one relation query runs per period rather than
                // per record. For example, two schemes whose books sit in current periods 101 and
                // 102 give two queries; when isQryByBillData is false every record lands under key
                // 0.
                Map<Long, List<Object>> period2pks = new HashMap<>(dataEntities.size());
                for (DynamicObject dyn : dataEntities) {
                    long orgId = dyn.getLong(GLField.id_("org"));
                    long bookTypeId = dyn.getLong(GLField.id_(bookTypeFieldKey));
                    long curPeriodId = 0;
                    if (isQryByBillData) {
                        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                        // A record whose account book is not found keeps period 0 and is therefore
                        // queried without a period filter.
                        curPeriodId = accountBookInfo == null ? 0 : accountBookInfo.getCurPeriodId();
                    }
                    period2pks.compute(curPeriodId, (k, v) -> {
                        if (v == null) {
                            v = new ArrayList<>();
                        }
                        v.add(dyn.getPkValue());
                        return v;
                    });
                }
                List<Long> voucherIds = new ArrayList<>(dataEntities.size());
                period2pks.forEach((k, v) -> {
                    QFilter srcEntityFilter = new QFilter("srcentity", "in", v);
                    // Key 0 means no period restriction, so only the source ids and relation type
                    // filter the rows.
                    if (k > 0L) {
                        srcEntityFilter = srcEntityFilter.and(new QFilter("period", "=", k));
                    }
                    DynamicObjectCollection dynColl = QueryServiceHelper.query("gl_voucherrelation",
                        "targentity", new QFilter[]{typeFilter, srcEntityFilter});
                    voucherIds.addAll(dynColl.stream().map(x -> x.getLong("targentity")).collect(Collectors.toList()));
                });
                // Relation targets are checked against gl_voucher so that only vouchers that still
                // exist are kept; -1 places no limit on the number of keys.
                allVouchers = QueryServiceHelper
                    .queryPrimaryKeys("gl_voucher", new QFilter("id", "in", voucherIds).toArray(), null, -1);
            }
            // Reached both after the lookup and when the caller passed an empty list, and in
            // either case the message is raised as a GLException.
            if (allVouchers.isEmpty()) {
                throw new GLException(GLErrorCode.common, new Object[]{ResManager
                    .loadKDString("当前所选择的方案没有生成凭证。", "FPFormUtil_0", "fi-gl-formplugin", new Object[0])});
            }
            if (allVouchers.size() == 1) {
                Object voucherId = allVouchers.get(0);
                showVoucherForm(voucherId, formView);
            } else {
                Map<String, Object> customParams = new HashMap<>(2);
                if (CollectionUtils.isEmpty(allVouchers)) {
                    return;
                }
                // The orgs and book types of all source records go to the voucher list as strings
                // so it can preset those fields; repeated values collapse in the sets.
                Set<String> orgIdSet = new HashSet<>(8);
                Set<String> bookTypeIdSet = new HashSet<>(8);
                for (DynamicObject dyn : dataEntities) {
                    orgIdSet.add(String.valueOf(dyn.getLong(GLField.id_("org"))));
                    bookTypeIdSet.add(String.valueOf(dyn.getLong(GLField.id_(bookTypeFieldKey))));
                }
                // The voucher list is limited to exactly the found ids through a serialized id
                // filter.
                customParams.put("filter", new QFilter("id", "in", allVouchers).toSerializedString());
                customParams.put("isSetFilter", "true");
                customParams.put("source", "VoucherAmortScheme");
                customParams.put("org", orgIdSet);
                customParams.put("booktype", bookTypeIdSet);
                showVoucherList(customParams, formView);
            }
        }
    }

    private static void showVoucherForm(Object voucherId, IFormView formView) {
        // Each voucher id is cast to Long; the hook gives the voucher form the same close callback
        // the voucher list gets.
        VoucherUtil.hyperVoucher((Long)voucherId,
            formView, showParam -> setCloseBack(showParam, formView));
    }

    /**
     * Opens the voucher list in a new main tab; the custom params carry the id filter and the org
     * and book type sets built in preShowVoucher.
     */
    private static void showVoucherList(Map<String, Object> customParams, IFormView view) {
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("gl_voucher");
        list.setFormId("bos_list");
        // 设置打开风格
        list.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        list.getOpenStyle().setTargetKey("tabap");
        list.setCustomParams(customParams);
        setCloseBack(list, view);
        view.showForm(list);
    }

    private static void setCloseBack(FormShowParameter parameter, IFormView formView) {
        // Only plugins with these class names on the calling view can receive the voucherback
        // close callback.
        List<String> plugins = Arrays.asList(
            "kd.fi.gl.formplugin.VoucherAmortSchemeListPlugin",
            "kd.fi.gl.formplugin.VoucherAmortSchemeEdit",
            "kd.fi.gl.formplugin.AdjustExchangeRateList",
            "kd.fi.gl.formplugin.AutoTransCreateVoucherList",
            "kd.fi.gl.formplugin.TransPLProgramsList");
        FormViewPluginProxy service = formView.getService(FormViewPluginProxy.class);
        // Each matching plugin sets the callback in turn, so when several match, the last one
        // processed is kept; when none match, no callback is set.
        service.getPlugIns()
            .stream().filter(plugin -> plugins.contains(plugin.getPluginName()))
            .forEach(plugin -> {
                parameter.setCloseCallBack(new CloseCallBack(plugin, "voucherback"));
            });
    }

    /**
     * 检查当前单据或列表选中行在当前期间是否已生成凭证，存在则返回 true
     */
    public static Boolean checkExistVoucher(IFormView formView) {
        String entityName = null;
        List<DynamicObject> dataEntities = new ArrayList<>();
        // Loads the same records as queryVcouher: the bill's current record, or the list's
        // selected rows loaded by primary key.
        if (formView instanceof IBillView) {
            IBillView billView = (IBillView)formView;
            entityName = billView.getEntityId();
            DynamicObject dataEntity = billView.getModel().getDataEntity();
            dataEntities.add(dataEntity);
        } else if (formView instanceof IListView) {
            IListView listView = (IListView)formView;
            entityName = listView.getBillFormId();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            DynamicObject[] load = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(entityName));
            Collections.addAll(dataEntities, load);
        }
        // Any other view type leaves entityName null, and the method returns false.
        if (StringUtils.isNotBlank(entityName)) {
            String bookTypeFieldKey = FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName(entityName);
            VoucherRelationTypeEnum type = VoucherRelationTypeEnum.getType(entityName);
            // Without a book type field or a relation type the records cannot be checked, and
            // false is returned.
            if (bookTypeFieldKey != null && type != null) {
                String relationType = type.getValue();
                for (DynamicObject dyn : dataEntities) {
                    long orgId = dyn.getLong(GLField.id_("org"));
                    long bookTypeId = dyn.getLong(GLField.id_(bookTypeFieldKey));
                    AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                    // Records whose org and book type have no account book are skipped rather than
                    // counted as having vouchers.
                    if (accountBookInfo != null) {
                        long curPeriodId = accountBookInfo.getCurPeriodId();
                        Object pkValue = dyn.getPkValue();
                        QFilter srcEntityFilter = new QFilter("srcentity", "=", pkValue);
                        QFilter typeFilter = new QFilter("type", "=", relationType);
                        QFilter periodFilter = new QFilter("period", "=", curPeriodId);
                        // Stops at the first record that has a relation row of this type in its
                        // book's current period; later records are not checked.
                        if (QueryServiceHelper.exists("gl_voucherrelation", new QFilter[]{srcEntityFilter, typeFilter, periodFilter})) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static Set<Long> getGeneratePeriodByFinalProcessScheme(String entityName, Object[] schemePkValues) {
        // Amortisation schemes are handled separately because their start period also limits the
        // result.
        if ("gl_voucheramortacheme".equals(entityName)) {
            return getGeneratePeriodByVoucherAmortScheme(schemePkValues);
        } else {
            // An empty id array returns an immutable empty set, so callers must not add to the
            // result.
            if (schemePkValues.length < 1) {
                return Collections.emptySet();
            }
            String booksTypeFieldKey = FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName(entityName);
            if (StringUtils.isBlank(booksTypeFieldKey)) {
                return Collections.emptySet();
            }
            QFBuilder qfBuilder = new QFBuilder("id", "in", schemePkValues);
            // Only org and the book type field are loaded for each scheme, and they come from the
            // cache.
            Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache(entityName,
                "org," + booksTypeFieldKey, qfBuilder.toArray());
            if (schemes.isEmpty()) {
                return Collections.emptySet();
            }
            Set<Long> result = new HashSet<>(schemes.size());
            schemes.values().forEach(x -> {
                long orgId = x.getLong(GLField.id_("org"));
                long bookTypeId = x.getLong(GLField.id_(booksTypeFieldKey));
                // Schemes whose org and book type have no account book add nothing.
                AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                if (bookInfo != null) {
                    List<Long> openPeriods = GLUtil.getOpenPeriod(orgId, bookTypeId);
                    // The current period is added only when the book has at least one open period,
                    // so a book with none contributes nothing. For example, open periods 5 and 6
                    // with current period 7 give {5, 6, 7}.
                    if (!openPeriods.isEmpty()) {
                        result.addAll(openPeriods);
                        // 同时加入当前期间
                        result.add(bookInfo.getCurPeriodId());
                    }
                }
            });
            return result;
        }
    }

    /**
     * Works like the general branch, except that open periods before the scheme's start period are
     * dropped first.
     */
    private static Set<Long> getGeneratePeriodByVoucherAmortScheme(Object[] schemePkValues) {
        if (schemePkValues.length < 1) {
            return Collections.emptySet();
        }
        String booksTypeFieldKey = FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName("gl_voucheramortacheme");
        if (StringUtils.isBlank(booksTypeFieldKey)) {
            return Collections.emptySet();
        }
        QFBuilder qfBuilder = new QFBuilder("id", "in", schemePkValues);
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("gl_voucheramortacheme",
            "org," + booksTypeFieldKey + ","
                + "startperiod", qfBuilder.toArray());
        if (schemes.isEmpty()) {
            return Collections.emptySet();
        }
        Set<Long> result = new HashSet<>(schemes.size());
        schemes.values().forEach(x -> {
            long orgId = x.getLong(GLField.id_("org"));
            long bookTypeId = x.getLong(GLField.id_(booksTypeFieldKey));
            AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            if (bookInfo != null) {
                List<Long> openPeriods = GLUtil.getOpenPeriod(orgId, bookTypeId);
                long startPeriodId = x.getLong(GLField.id_("startperiod"));
                // Keeps period ids numerically greater than or equal to the start period id. Open
                // periods {5, 6, 7} with start period 6 keep {6, 7}; if none remain, the current
                // period is not added either.
                Set<Long> openPeriodSet = openPeriods.stream().filter(v -> v.compareTo(startPeriodId) >= 0)
                    .collect(Collectors.toSet());
                if (!openPeriodSet.isEmpty()) {
                    result.addAll(openPeriodSet);
                    // 同时加入当前期间
                    result.add(bookInfo.getCurPeriodId());
                }
            }
        });
        return result;
    }

    protected static void showOpenedPeriodListOnFinalProcessView(IFormView formView, Set<Long> openedPeriods,
        CloseCallBack closeCallBack) {
        // A null view or an empty set shows nothing, so the caller's callback never fires in those
        // cases.
        if (null == formView) {
            return;
        }
        if (openedPeriods.isEmpty())
            return;

        // The period list shows only the given ids; the selection is handled by the caller's
        // callback.
        ListShowParameter periodList = ShowFormHelper.createShowListForm("bd_period", Boolean.FALSE);
        periodList.getListFilterParameter().setFilter(new QFilter("id", "in", openedPeriods));
        periodList.setCloseCallBack(closeCallBack);
        periodList
            .setCaption(ResManager.loadKDString("存在历史打开期间，请选择", "FPFormUtil_1", "fi-gl-formplugin", new Object[0]));
        formView.showForm(periodList);
    }

    protected static void doGenerateVoucherWithSpecifiedPeriodAsync(FinalProcessing formOperate, Object[] schemePkValues,
        Long openedPeriod) {
        OperateOption option = OperateOption.create();
        // The period travels as text in the option variable openedperiod; a null period becomes
        // the text null.
        option.setVariableValue("openedperiod", String.valueOf(openedPeriod));
        doGenerateVoucherWithOptionAsync(formOperate, schemePkValues, option);
    }

    protected static void doGenerateVoucherWithMergeVoucherAsync(FinalProcessing formOperate,
        Object[] schemePkValues) {
        OperateOption option = OperateOption.create();
        // Sets MergeVoucherEntries to the text true for this generation run.
        option.setVariableValue("MergeVoucherEntries", Boolean.TRUE.toString());
        doGenerateVoucherWithOptionAsync(formOperate, schemePkValues, option);
    }

    protected static void doGenerateVoucherWithOptionAsync(FinalProcessing formOperate, Object[] schemePkValues,
        OperateOption option) {
        IFormView view = formOperate.getView();
        // A list view reports the scheme form through getBillFormId, and a bill view through
        // getEntityId.
        String entityId =
            view instanceof IListView ? ((IListView)view).getBillFormId() :
                view.getEntityId();
        if (!FINALPROCESS_ENTITYS.contains(entityId)) {
            return;
        }
        Map<String, String> fpOptionVars = option.getVariables();
        // When this page's cache holds both mutex keys, isStrict is set to false in the variable
        // map sent to the progress form.
        if (isMutexByThisPage(view)) {
            // 当前页面已持有互斥锁时关闭严格模式
            fpOptionVars.put("isStrict", Boolean.FALSE.toString());
        }
        // With no scheme ids no dialog opens, so the createvoucher callback never fires.
        if (ArrayUtils.isNotEmpty(schemePkValues)) {
            FormShowParameter parame = new FormShowParameter();
            parame.setFormId("gl_createvoucherprogress");
            parame.getOpenStyle().setShowType(ShowType.Modal);
            // The progress form receives the ids, the entity, the option variables and the batch
            // size; when it closes, the createvoucher callback goes to the class of formOperate.
            parame.setCustomParam("selectIds", schemePkValues);
            parame.setCustomParam("fp_entity", entityId);
            parame.setCustomParam("fp_option", fpOptionVars);
            parame.setCustomParam("fp_batch_count", formOperate.getBatchSize());
            parame.setCloseCallBack(new CloseCallBack(formOperate.getClass().getName(), "createvoucher"));
            view.showForm(parame);
        }
    }

    /**
     * Opens the dimension setup editor as a modal form, passing the caller's custom params and
     * close callback unchanged.
     */
    protected static void showFinalProcessAssgrpEdit(IFormView formView, CloseCallBack closeCb,
        Map<String, Object> customParams) {
        FormShowParameter form = new FormShowParameter();
        form.setFormId("gl_finalprocess_assgrp");
        form.getOpenStyle().setShowType(ShowType.Modal);
        form.setCustomParams(customParams);
        form.setCloseCallBack(closeCb);
        formView.showForm(form);
    }

    protected static DynamicObject copyFinalProcessAssgrpDyn(String oldRowId, Long oldOrgId, String newRowId,
        Long newOrgId) {
        // Returns null when no setup exists for the old row and org, because the next overload
        // rejects a null source.
        DynamicObject oldExpDyn = queryFinalProcessAssgrpDyn(oldRowId, oldOrgId);
        // The new object is built here but not saved; setting org and assgrprow ties it to the new
        // org and row.
        DynamicObject newExpDyn = BusinessDataServiceHelper.newDynamicObject("gl_finalprocess_assgrp");
        newExpDyn.set(GLField.id_("org"), newOrgId);
        newExpDyn.set("assgrprow", newRowId);
        return copyFinalProcessAssgrpDyn(oldExpDyn, newExpDyn);
    }

    protected static DynamicObject copyFinalProcessAssgrpDyn(DynamicObject oldExpDyn, DynamicObject newExpDyn) {
        // A null on either side returns null instead of copying.
        if (oldExpDyn == null || newExpDyn == null) {
            return null;
        }
        copyFinalProcessAssgrpDyn(oldExpDyn.getDynamicObjectCollection("entryentity"),
            newExpDyn.getDynamicObjectCollection("entryentity"));
        return newExpDyn;
    }

    protected static DynamicObjectCollection
        copyFinalProcessAssgrpDyn(DynamicObjectCollection oldExpEntries, DynamicObjectCollection newExpEntries) {
        // Target rows are cleared first, so the copy replaces rather than merges; an empty source
        // leaves an empty target.
        newExpEntries.clear();
        for (DynamicObject oldExpEntryRow : oldExpEntries) {
            DynamicObject newExpRow = newExpEntries.addNew();
            // Rows keep their source order, and only the three listed properties are set on each
            // new row.
            for (String prop : FINAL_ASSGRP_ENTRY_PROPS) {
                newExpRow.set(prop, oldExpEntryRow.get(prop));
            }
        }
        return newExpEntries;
    }

    protected static DynamicObject queryFinalProcessAssgrpDyn(String rowId, Long orgId) {
        // One setup is keyed by org plus row id; it is read from the cache and is null when none
        // matches.
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("assgrprow", "=", rowId)};
        return BusinessDataServiceHelper.loadSingleFromCache("gl_finalprocess_assgrp", filters);
    }

    /**
     * Builds a summary of the form name：value；name：value, cut to the configured length. A row of
     * type 3 uses txtval with semicolons turned into full-width commas. Types 1 and 2 load the
     * referenced base data and show its number, number-name or name according to dispprop. Any
     * other type shows an empty value after the name.
     */
    public static String getDesc(DynamicObjectCollection entries, FPAssgrpDescLengthConfig config) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : entries) {
            // 已超过配置长度时不再拼接
            if (sb.length() > config.getAssgrpLength()) {
                break;
            }
            String name = row.getString("fieldname.name");
            sb.append(name);
            sb.append("：");
            String value = "";
            String type = row.getString("fieldname.valuetype");
            String dispPropTemp = "";
            // disprops is JSON whose disp object holds dispprop; when disprops is empty, the name
            // is shown.
            String disprops = row.getString("fieldname.disprops");
            if (kd.bos.util.StringUtils.isNotEmpty(disprops)) {
                JSONObject jsonObject = JSONObject.parseObject(disprops);
                dispPropTemp = jsonObject.getJSONObject("disp").getString("dispprop");
            }
            String dispProp = dispPropTemp;
            if ("3".equals(type)) {
                String txtval = row.getString("txtval");
                if (txtval != null) {
                    txtval = txtval.replaceAll(";", "，");
                    value = txtval;
                }
            } else {
                String entityId = null;
                String nameProp = "name";
                String numProp = "number";
                if ("1".equals(type)) {
                    entityId = row.getString("fieldname.valuesource.id");
                    // Type 1 points at a base data entity, and that entity's own name and number
                    // properties replace name and number.
                    BasedataEntityType entityType =
                        (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityId);
                    nameProp = entityType.getNameProperty();
                    numProp = entityType.getNumberProperty();
                } else if ("2".equals(type)) {
                    entityId = "bos_assistantdata_detail";
                }
                if (StringUtils.isNotBlank(entityId)) {
                    List<Long> ids =
                        row.getDynamicObjectCollection("value").stream()
                            .map(x -> x.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    // A row with no selected values still prints its name and separators, with an
                    // empty value between them.
                    if (!ids.isEmpty()) {
                        Map<Object, DynamicObject> valsFormDb =
                            BusinessDataServiceHelper.loadFromCache(entityId, numProp + "," + nameProp,
                                new QFilter("id", "in", ids).toArray());
                        String finalNumProp = numProp;
                        String finalNameProp = nameProp;
                        // dispprop 1 shows the number, 3 shows number-name, and any other value
                        // shows the name; several values are joined with full-width commas.
                        List<String> vals = valsFormDb.values().stream().map(x -> {
                            if ("1".equals(dispProp)) {
                                return x.getString(finalNumProp);
                            } else if ("3".equals(dispProp)) {
                                return x.getString(finalNumProp) + "-" + x.getString(finalNameProp);
                            } else {
                                return x.getString(finalNameProp);
                            }
                        }).collect(Collectors.toList());
                        if (!vals.isEmpty()) {
                            value = String.join("，", vals);
                        }
                    }
                }
            }
            sb.append(value);
            sb.append("；");
        }
        // The text is cut to the limit, and then one trailing full-width semicolon is dropped; a
        // cut that lands mid-row keeps that partial row.
        String substring = sb.substring(0, Math.min(sb.length(), config.getAssgrpLength()));
        if (substring.endsWith("；")) {
            substring = substring.substring(0, substring.length() - 1);
        }
        return substring;
    }

    @Deprecated
    protected static String getDesc(DynamicObjectCollection entries) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : entries) {
            // 已超过500时不再拼接，最后统一按500截取
            if (sb.length() > 500) {
                break;
            }
            String name = row.getString("fieldname.name");
            sb.append(name);
            sb.append("：");
            String value = "";
            String type = row.getString("fieldname.valuetype");
            String dispPropTemp = "";
            String disprops = row.getString("fieldname.disprops");
            if (kd.bos.util.StringUtils.isNotEmpty(disprops)) {
                JSONObject jsonObject = JSONObject.parseObject(disprops);
                dispPropTemp = jsonObject.getJSONObject("disp").getString("dispprop");
            }
            String dispProp = dispPropTemp;
            if ("3".equals(type)) {
                String txtval = row.getString("txtval");
                if (txtval != null) {
                    txtval = txtval.replaceAll(";", "，");
                    value = txtval;
                }
            } else {
                String entityId = null;
                String nameProp = "name";
                String numProp = "number";
                if ("1".equals(type)) {
                    entityId = row.getString("fieldname.valuesource.id");
                    BasedataEntityType entityType =
                        (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityId);
                    nameProp = entityType.getNameProperty();
                    numProp = entityType.getNumberProperty();
                } else if ("2".equals(type)) {
                    entityId = "bos_assistantdata_detail";
                }
                if (StringUtils.isNotBlank(entityId)) {
                    List<Long> ids =
                        row.getDynamicObjectCollection("value").stream()
                            .map(x -> x.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    if (!ids.isEmpty()) {
                        Map<Object, DynamicObject> valsFormDb =
                            BusinessDataServiceHelper.loadFromCache(entityId, numProp + "," + nameProp,
                                new QFilter("id", "in", ids).toArray());
                        String finalNumProp = numProp;
                        String finalNameProp = nameProp;
                        List<String> vals = valsFormDb.values().stream().map(x -> {
                            if ("1".equals(dispProp)) {
                                return x.getString(finalNumProp);
                            } else if ("3".equals(dispProp)) {
                                return x.getString(finalNumProp) + "-" + x.getString(finalNameProp);
                            } else {
                                return x.getString(finalNameProp);
                            }
                        }).collect(Collectors.toList());
                        if (!vals.isEmpty()) {
                            value = String.join("，", vals);
                        }
                    }
                }
            }
            sb.append(value);
            sb.append("；");
        }
        String substring = sb.substring(0, Math.min(sb.length(), 500));
        if (substring.endsWith("；")) {
            substring = substring.substring(0, substring.length() - 1);
        }
        return substring;
    }

    /**
     * Writes each row as number:values; followed by a newline, which is the text
     * createRowByAssistSetupString parses back on import. Type 3 rows use txtval with semicolons
     * turned into commas so they cannot split the row. Types 1 and 2 list the numbers of the
     * referenced values joined by commas.
     */
    protected static String getNumberShowStrOnAssistSetupEntry(DynamicObjectCollection entries) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : entries) {
            String assistTypeNumber = row.getString("fieldname.number");
            sb.append(assistTypeNumber).append(":");
            String value = "";
            String type = row.getString("fieldname.valuetype");
            if ("3".equals(type)) {
                String txtval = row.getString("txtval");
                if (txtval != null) {
                    txtval = txtval.replaceAll(";", ",");
                    value = txtval;
                }
            } else {
                String entityId = null;
                if ("1".equals(type)) {
                    entityId = row.getString("fieldname.valuesource.id");
                } else if ("2".equals(type)) {
                    entityId = "bos_assistantdata_detail";
                }
                if (StringUtils.isNotBlank(entityId)) {
                    List<Long> ids =
                        row.getDynamicObjectCollection("value").stream()
                            .map(x -> x.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    if (!ids.isEmpty()) {
                        Map<Object, DynamicObject> valsFormDb =
                            BusinessDataServiceHelper.loadFromCache(entityId, "name, number",
                                new QFilter("id", "in", ids).toArray());
                        value = valsFormDb.values().stream().map(assistValue -> assistValue.getString("number"))
                            .collect(Collectors.joining(","));
                    }
                }
            }
            // The semicolon ends the row for the import split; the newline is removed again when
            // the row is parsed.
            sb.append(value).append(";").append("\n");
        }
        return sb.toString();
    }

    protected static void createAssistSetupAfterImport(DynamicObject acctSetEntry) {
        // Each semicolon-separated part becomes one dimension row. For example, A:01,02;B: yields
        // a row for A with values 01 and 02 and a row for B with no values.
        String multiSetup = acctSetEntry.getString("assgrpsetup").trim();
        String[] singleSetupGroup = multiSetup.split(";");
        // 先清空原有的辅助核算维度设置，再新增
        DynamicObjectCollection assistSetupEntries =
            acctSetEntry.getDynamicObjectCollection("assgrpentry");
        assistSetupEntries.clear();
        Arrays.stream(singleSetupGroup)
            .forEach(singleSetup -> createRowByAssistSetupString(singleSetup, assistSetupEntries));
        // The description is rebuilt from the new rows, using the length setting read for
        // gl_adjustexchangerate.
        acctSetEntry.set("assgrpdesc",
            getDesc(assistSetupEntries, FPAssgrpDescLengthConfig.fromProperty("gl_adjustexchangerate")));
    }

    protected static void createRowByAssistSetupString(String singleSetup,
        DynamicObjectCollection assistSetupEntries) {
        // 去掉空格、换行符
        singleSetup = singleSetup.trim().replace("\n", "");
        // Blank parts, such as the piece between two adjacent semicolons, add no row.
        if (StringUtils.isEmpty(singleSetup)) {
            return;
        }
        String[] setupArr = singleSetup.split(":");
        // Only number or number:values is accepted; a second colon, as in A:01:02, stops the
        // import with an error that quotes the part.
        if (setupArr.length != 1 && setupArr.length != 2) {
            throw new GLException(new ErrorCode("fi-gl-endingprocess-import", String.format(
                ResManager.loadKDString("该行核算维度设置“%s”的格式错误。", "FPFormUtil_2", "fi-gl-formplugin", new Object[0]),
                singleSetup)),
                new Object[0]);
        }
        String assistType = setupArr[0];
        // 没有值时为空数组
        String[] assistValueArr = setupArr.length == 1 ? new String[0] : setupArr[1].replace(";", "").trim().split(",");
        // The dimension type is looked up by its number, and an unknown number stops the import
        // with an error.
        DynamicObject assistTypeDyo =
            BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype",
                new QFilter("number", "=", assistType).toArray());
        if (assistTypeDyo == null) {
            throw new GLException(new ErrorCode("fi-gl-endingprocess-import",
                String.format(ResManager.loadKDString("不存在编码为%s的核算维度映射类型", "FPFormUtil_3", "fi-gl-formplugin",
                    new Object[0]), assistType)),
                new Object[0]);
        }
        String assistValueType = assistTypeDyo.getString("valuetype");
        Collection<DynamicObject> assistBaseDataValues = null;
        Object assistHomeMadeValue = null;
        QFBuilder builder = new QFBuilder();
        // Type 3 stores the values as text joined by semicolons, reversing the comma substitution
        // made on export.
        if ("3".equals(assistValueType)) {
            assistHomeMadeValue = String.join(";", assistValueArr);
        } else if ("1".equals(assistValueType) || "2".equals(assistValueType)) {
            String assistValueSourceEntity = "1".equals(assistValueType)
                ? assistTypeDyo.getString("valuesource.number") : "bos_assistantdata_detail";
            // Values are matched by number in the type's source entity; type 2 also filters on the
            // type's assistant data group, so equal numbers in other groups are not picked.
            builder.add("number", "in", assistValueArr);
            if ("2".equals(assistValueType)) {
                builder.add("group", "=", assistTypeDyo.getLong("assistanttype.id"));
            }
            // Numbers that match nothing add no value; a value type other than 1, 2 or 3 leaves
            // both the base data values and the text null, but the row is still added.
            assistBaseDataValues = BusinessDataServiceHelper
                .loadFromCache(assistValueSourceEntity, "", builder.toArray()).values();
        }
        DynamicObject newAssistValueSetupRow = assistSetupEntries.addNew();
        addMultiPropValues(newAssistValueSetupRow, assistBaseDataValues, "value");
        // 核算维度
        newAssistValueSetupRow.set("fieldname", assistTypeDyo);
        // 辅助核算自定义项
        newAssistValueSetupRow.set("txtval", assistHomeMadeValue);
    }

    protected static void addMultiPropValues(DynamicObject multiPropParent, Collection<DynamicObject> dyoValues,
        String multiPropKey) {
        // Null or empty input leaves the collection untouched.
        if (CollectionUtils.isEmpty(dyoValues))
            return;
        DynamicObjectCollection propDyoCol = multiPropParent.getDynamicObjectCollection(multiPropKey);
        dyoValues.forEach(dyoToSet -> {
            DynamicObject addedValue = propDyoCol.addNew();
            // Each new entry gets both the referenced primary key and the loaded object.
            addedValue.set("fbasedataid_id", dyoToSet.getPkValue());
            addedValue.set("fbasedataid", dyoToSet);
        });
    }

    /**
     * Serializes the whole object to JSON text, including complex properties, full locale values
     * and properties that are not stored in the database.
     */
    public static String toDynamicObjectJson(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(type);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        jser.setIsLocaleValueFull(true);
        jser.setSerializeComplexProperty(true);
        binder.setOnlyDbProperty(false);
        return jser.serializeToString(obj, null);
    }

    protected static void parseAssistSetupBeforeExport(AfterQueryOfExportEvent e) {
        String parentEntryKey = "accountentry";
        String subAssistEntryKey = "assgrpentry";
        // Before export, each account entry's assgrpsetup text is rebuilt from its dimension rows,
        // so the file holds the form that import parses.
        for (DynamicObject queryValue : e.getQueryValues()) {
            queryValue.getDynamicObjectCollection("accountentry").forEach(parentAcctEntry -> {
                DynamicObjectCollection assistValueSetupEntries =
                    parentAcctEntry.getDynamicObjectCollection(subAssistEntryKey);
                String setupShowStr = getNumberShowStrOnAssistSetupEntry(assistValueSetupEntries);
                parentAcctEntry.set("assgrpsetup", setupShowStr);
            });
        }
    }

    private static boolean isMutexByThisPage(IFormView formView) {
        // List views never count as holding the lock, so strict mode is not switched off for them.
        if (formView instanceof IListView) {
            return false;
        }
        IPageCache pageCache = formView.getPageCache();
        String operKey = pageCache.get("MUTEX_OPER_KEY");
        String objId = pageCache.get("MUTEX_OBJ_ID");
        // The page counts as holding the lock only when both the operation key and the object id
        // are cached.
        return operKey != null && objId != null;
    }
}
