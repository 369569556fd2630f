/*
 * A bill form plugin for reciprocal initial-balance entries that fills the form from its opener's
 * custom parameters and checks imported rows. On new data it reads the serialized book from the
 * "book" parameter and sets org, booktype, account table, local currency, account, assist group,
 * currency and dates. afterBindData stores the book in the page cache and may set the
 * same-currency flag that makes propertyChanged copy local amounts into foreign amounts. For
 * imports, initImportData resolves account numbers to ids in batches per org and booktype.
 * beforeImportData then rejects rows without a book or with common-assist numbers that do not
 * match a leaf record, and afterImportData rejects non-leaf assist dimension values.
 */
package kd.fi.gl.init;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.accsys.AccountInfo;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistService;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.formplugin.comassist.ComAssistImportPlugin;
import kd.fi.gl.reciprocal.ReciprocalInitUtils;
import kd.fi.gl.util.AssgrpDetailF7Handler;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;

public class ReciprocalInitEdit extends AbstractBillPlugIn {

    private static final String NUMBER = "number";
    /**
     * Key under which getAcct keeps a per-thread map from account id to the loaded bd_accountview
     * object, so repeated imported rows reuse one load.
     */
    private static final String ACCTKEY = "initaccuacctkey";
    private static final String FLEXPROPERTY = "initaccu-import-flex";
    private static final String PARENTDATA = "initaccu-import-parent";
    /**
     * Page-cache key; afterBindData stores "true" under it when the row currency equals the book's
     * base currency, and propertyChanged reads it.
     */
    private static final String IS_SAME_CURRENCY = "isSameCurrency";

    private static final Log LOG = LogFactory.getLog(ReciprocalInitEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs first so org, booktype and the other header values are on the model before the
        // common-assist defaults below are applied.
        setBookInfoRefValue();
        CommonAssistUtil
            .getCommonAssistTable(getView(), "book")
            .ifPresent(
                commonAssistTable ->
                    commonAssistTable.getBalancedCommonAssistKeys().forEach(
                        comAssistKey -> {
                            // Only the first id of the parent view's custom filter for this key is
                            // used; a null or empty list leaves the field at its default.
                            final List<Long> comAssistFilterIds = GLUtil.getCustomFilterIds(getView().getParentView(), comAssistKey + ".id");
                            if (!CollectionUtils.isEmpty(comAssistFilterIds)) {
                                this.getModel().setValue(comAssistKey, comAssistFilterIds.get(0));
                            }
                        }
                    )
            );
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FlexEdit flex = this.getControl("assgrp");
        flex.registerBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                // A new handler is built on each F7 open so it sees the model's values at that
                // moment.
                AssgrpDetailF7Handler handler = new AssgrpDetailF7Handler(getModel());
                handler.handleAssgrpDetail(e);
            }
        });
        CommonAssistUtil
            .getCommonAssistTable(getView(), "book")
            .ifPresent(
                commonAssistTable -> {
                    // Every common-assist field is forced to be required, while its visibility is
                    // kept as the table reports it.
                    ComAssistTableService.modifyCommonAssistFields(commonAssistTable, getView(), isRequired -> true, isVisible -> isVisible);
                    ComAssistTableService.registerF7Listener(commonAssistTable, (BillView) this.getView());
                }
            );
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty prop = e.getProperty();
        String key = prop.getName();
        // Only the first entry of the change set is read, so for a batch change the new value of
        // the first row drives the handling below.
        Object value = e.getChangeSet()[0].getNewValue();

        switch (key) {
            case "account":
                // Passes true when the account now has a value, which enables assgrp; clearing the
                // account disables it.
                handleAccountNull(value != null);
                break;

            case "amountlocal":
                String isSame = getPageCache(IS_SAME_CURRENCY);
                // Local and foreign amounts stay equal only while the flag is "true"; otherwise
                // the foreign amount is edited on its own.
                if ("true".equals(isSame)) {
                    this.getModel().setValue("amountfor", value);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        List<Map<String, Object>> data = e.getSourceDataList();
        Map<String, Set<String>> searchMap = new HashMap<>();
        Map<String, AccountBookInfo> bookInfoMap = new HashMap<>();
        // First pass groups account numbers by an "org-booktype" key and looks the book up once
        // per key, e.g. rows (O1,BT1,1001) and (O1,BT1,1002) give {"O1-BT1": {1001, 1002}}. Rows
        // lacking account, org or booktype are skipped here and left untouched later. When no book
        // is found, the key is not stored, so the next row with that key looks the book up again.
        for (Map<String, Object> map : data) {
            Map<String, String> accountMap = (Map<String, String>) map
                .get("account");
            Map<String, String> orgMap = (Map<String, String>) map.get("org");
            Map<String, String> bookTypeMap = (Map<String, String>) map
                .get("booktype");
            if (accountMap == null || orgMap == null || bookTypeMap == null) {
                continue;
            }
            String orgNumber = orgMap.get(NUMBER);
            String btNumber = bookTypeMap.get(NUMBER);
            String acctNumber = accountMap.get(NUMBER);
            String key = orgNumber + "-" + btNumber;
            if (searchMap.containsKey(key)) {
                searchMap.get(key).add(acctNumber);
            } else {
                AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgNumber,
                    btNumber);
                if (bookInfo == null) {
                    continue;
                }
                bookInfoMap.put(key, bookInfo);
                Set<String> acctSet = new HashSet<>();
                acctSet.add(acctNumber);
                searchMap.put(key, acctSet);
            }
        }

        // Second pass runs one bd_accountview query per key and stores ids under key plus account
        // number with no separator, e.g. "O1-BT1" and "1001" give "O1-BT11001". The third pass
        // builds its lookup key in the same way.
        Map<String, Long> resultMap = new HashMap<>(searchMap.size());
        for (Map.Entry<String, Set<String>> entry : searchMap.entrySet()) {
            String key = entry.getKey();
            AccountBookInfo bookInfo = bookInfoMap.get(key);
            Set<String> acctSet = entry.getValue();

            List<QFilter> filters = new ArrayList<>();
            // Limits the query to accounts allowed by the reciprocal-account F7 filter for the
            // book's org and account table.
            ReciprocalInitUtils.addReciprocalAccountF7Filter(filters, bookInfo.getOrgId(), bookInfo.getAccountTableId(), true);
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate",
                new QFilter("id", "=", bookInfo.getCurPeriodId()).toArray());
            // Keeps only account versions whose validity range covers the end date of the book's
            // current period.
            QFilter dateFilter = new QFilter("startdate", "<=", period.getDate("enddate"));
            dateFilter.and(new QFilter("enddate", ">=", period.getDate("enddate")));
            filters.add(dateFilter);
            filters.add(new QFilter("number", "in", acctSet));
            // Try-with-resources closes the DataSet once the rows are read, even if reading fails.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getPluginName() + "initImportData", "bd_accountview", "id,number",
                filters.toArray(new QFilter[0]), null)) {
                if (ds != null) {
                    for (Row row : ds) {
                        Long id = row.getLong("id");
                        String number = row.getString(NUMBER);
                        resultMap.put(key + number, id);
                    }
                }
            }
        }

        // index counts every source row, including those skipped for missing fields, so it matches
        // the row's position in the data list passed to setCancelMessages.
        int index = 0;

        for (Map<String, Object> map : data) {
            Map<String, Object> accountMap = (Map<String, Object>) map
                .get("account");
            Map<String, String> orgMap = (Map<String, String>) map.get("org");
            Map<String, String> bookTypeMap = (Map<String, String>) map
                .get("booktype");
            if (accountMap != null && orgMap != null && bookTypeMap != null) {
                String orgNumber = orgMap.get(NUMBER);
                String btNumber = bookTypeMap.get(NUMBER);
                String acctNumber = (String) accountMap.get(NUMBER);

                String key = orgNumber + "-" + btNumber + acctNumber;
                Long id = resultMap.get(key);
                // A number with no match for its org and booktype, or a stored id of 0, cancels
                // that row with a message saying non-reciprocal accounts cannot receive reciprocal
                // initial data.
                if (id == null || id == 0) {
                    List<String> errorMsgs = new ArrayList<>(8);

                    errorMsgs.add(ResManager.loadKDString(
                        "非往来科目不可新增往来初始化数据。",
                            "InitBalanceEdit_23", "fi-gl-formplugin",
                            new Object[0]));
                    // A cancelled row advances index too, as rows skipped for missing fields do.
                    e.setCancelMessages(index, index, index, errorMsgs);
                    index++;
                    continue;
                }
                // Writes the resolved id into the row's own account map in place, so the later
                // import steps read the id that was found here.
                accountMap.put("id", id);
            }
            index++;
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel m = this.getModel();
        DynamicObject acct = (DynamicObject) m.getValue("account");
        if (acct == null)
            return;

        // Loads the full account through the per-thread cache and copies its account table onto
        // the model.
        DynamicObject act = getAcct(acct.getLong("id"));
        m.setValue("accounttable", act.getDynamicObject("accounttable"));

        AccountInfo accountInfo = new AccountInfo(act);
        DynamicObject assgrp = (DynamicObject) m.getValue("assgrp");
        // The leaf check applies only to accounts with assist dimensions and a filled assist
        // group.
        if (!accountInfo.isAssist() || Objects.isNull(assgrp)) {
            return;
        }

        try {
            // The assist group "value" holds JSON that maps each flex field to the id of the
            // selected record.
            Map<String, Object> json = (Map<String, Object>) JSONUtils.cast(assgrp.getString("value"), Map.class);
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                String flexField = entry.getKey();
                // Fields with no leaf flag on the account, or flagged false, are not checked.
                if (Objects.isNull(accountInfo.getFlexToIsLeaf().get(flexField)) || !accountInfo.getFlexToIsLeaf().get(flexField)) {
                    continue;
                }

                Map<String, String> flex = FlexUtils.getFlex();
                String valueSource = flex.get(flexField);
                if (Objects.isNull(valueSource)) {
                    continue;
                }
                // The stored value is turned into a long through its string form, and is then
                // checked against the base data named by the field's value source.
                boolean isNotleaf = FlexUtils.isNotLeafData(valueSource, Long.parseLong(entry.getValue().toString()));
                if (isNotleaf) {
                    throw new KDBizException(ResManager.loadKDString(
                        "核算维度“%s”仅支持选择明细数据。", "InitBalanceEdit_18", "fi-gl-formplugin", new Object[]{accountInfo.getAssFlexToNameMap().get(flexField)}));
                }
            }

        } catch (IOException ioException) {
            // A JSON parse failure is logged with its stack trace and rethrown as a system-error
            // business exception, which aborts the row.
            LOG.error(ioException.getMessage(), ioException);
            throw new KDBizException(ioException, BosErrorCode.systemError, new Object[0]);
        }

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> data = e.getSourceData();
        Map<String, String> orgMap = (Map<String, String>) data.get("org");
        if (orgMap == null) {
            throw new KDBizException(ResManager.loadKDString("请导入核算组织",
                "InitBalanceEdit_8", "fi-gl-formplugin", new Object[0]));
        }
        Map<String, String> bookTypeMap = (Map<String, String>) data
            .get("booktype");
        if (bookTypeMap == null) {
            throw new KDBizException(ResManager.loadKDString("请导入账簿类型",
                "InitBalanceEdit_9", "fi-gl-formplugin", new Object[0]));
        }

        // Numbers are trimmed before the book lookup, so surrounding spaces in the file do not
        // prevent a match.
        String orgNumber = orgMap.get(NUMBER).trim();
        String btNumber = bookTypeMap.get(NUMBER).trim();

        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgNumber,
            btNumber);

        // bookInfo is null when no book matches, and the row is then rejected.
        if (bookInfo == null) {
            throw new KDBizException(ResManager.loadKDString("请维护账簿信息。",
                "ReciprocalInitEdit_0", "fi-gl-formplugin", new Object[0]));
        }
        // Runs only after a book is found, because the common-assist table comes from the book's
        // account table.
        checkComAssistIsLeaf(e, bookInfo);
    }

    /**
     * Because computeIfAbsent stores the 0L fallback as well, a number not found once is treated
     * as missing for later rows without another query.
     */
    private final Map<String, Long> treeComAssistNum2Id = new HashMap<>();
    private final Map<String, QFilter> treeFilterCache = new HashMap<>();
    private final Map<String, QFilter> rangeFilterCache = new HashMap<>();

    /**
     * Rejects the import row when a common-assist value given by number cannot be matched to a
     * leaf record that lies in the book org's base-data range. Three per-instance caches keep
     * repeated rows from re-querying: the tree filter is keyed by value source and org id, the
     * range filter by value source plus org id, and the resolved id by value source, org and number.
     */
    private void checkComAssistIsLeaf(BeforeImportDataEventArgs e, AccountBookInfo bookInfo) {
        Map<String, Object> data = e.getSourceData();
        ComAssistTable comAssistTable = ComAssistTable.get(bookInfo.getAccountTableId());
        comAssistTable.getCommonAssists().forEach(commonAssist -> {
                // An assist that is absent from the row, or given as an empty map, is not checked.
                Map<String, String> comAssistData = (Map<String, String>) data.get(commonAssist.key);
                if (comAssistData == null) {
                    return;
                }
                if (comAssistData.isEmpty()) {
                    return;
                }
                String number = comAssistData.get(NUMBER);
                // A missing number becomes "", so both the filter and the cache key stay non-null.
                if (number == null) {
                    number = "";
                }
                QFilter treeFilter = treeFilterCache.computeIfAbsent(commonAssist.valueSource + "-" + bookInfo.getOrgId(),
                    source -> {
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(commonAssist.valueSource);
                    return ComAssistService.generateQFilter(commonAssist, dataEntityType, bookInfo.getOrgId());
                });
                // When the generated tree filter places no restriction, the assist is skipped and
                // its number is not turned into an id here.
                if ("1 = 1".equals(treeFilter.toString())) {
                    return;
                }
                QFilter rangeFilter = rangeFilterCache.computeIfAbsent(commonAssist.valueSource + bookInfo.getOrgId(),
                    key -> {
                    QFilter dataFilter = BaseDataServiceHelper.getBaseDataFilter(commonAssist.valueSource, bookInfo.getOrgId());
                    // When the org has no base-data range filter, an always-true filter is used,
                    // so only the number and tree filters limit the lookup.
                    return dataFilter == null ? QFilter.of("1=1") : dataFilter;
                });
                // A match must have the given number, pass the tree filter and lie in the org's
                // base-data range.
                QFilter numFilter = new QFilter(NUMBER, "=", number).and(treeFilter).and(rangeFilter);

                String cacheKey = commonAssist.valueSource + "-" + bookInfo.getOrgId() + "-" + number;

                Long id = treeComAssistNum2Id.computeIfAbsent(
                    cacheKey, key ->
                        Optional.ofNullable(BusinessDataServiceHelper.loadSingleFromCache(commonAssist.valueSource, "id", numFilter.toArray()))
                            .map(dyo -> dyo.getLong("id"))
                            .orElse(0L)
                );
                // An id of 0 means no record passed all three filters, so the whole row is
                // cancelled with a message naming the number and the assist.
                if (id == 0L) {
                    e.setCancel(true);
                    String cancelMsg = String.format(
                        ResManager.loadKDString(
                            "编码为%1$s的%2$s数据不存在或者是非明细。",
                            "InitBalanceEdit_21",
                            GLApp.instance.formpluginModule(),
                            new Object[0]
                        ),
                        number,
                        commonAssist.getName()
                    );
                    e.setCancelMessages(-1, -1, Collections.singletonList(cancelMsg));
                } else {
                    // On a match the row's assist map is switched to identify by "id" and given
                    // the resolved id.
                    comAssistData.put("importprop", "id");
                    comAssistData.put("id", id.toString());
                }
            }
        );
    }

    /**
     * Enables assgrp when the argument is true and disables it otherwise; callers pass true when
     * an account is present.
     */
    private void handleAccountNull(boolean isNull) {
        getView().setEnable(isNull, new String[]{"assgrp"});
    }

    /**
     * Enables the account field only when at least one bd_accountview record with accheck set
     * passes the control's own filters and, when a book is cached, belongs to the book's account
     * table. It returns that result so the caller can decide whether to fill account and assgrp.
     */
    private Boolean setAccountEnable() {
        AccountBookInfo bookInfo = getAccountBookCache();
        BasedataEdit accountEdit = this.getControl("account");
        List<QFilter> accountFilter = accountEdit.getQFilters();
        // A null filter list from the control is replaced by an empty one, so the conditions added
        // below still apply.
        accountFilter = accountFilter == null ? new ArrayList<QFilter>() : accountFilter;
        if (bookInfo != null) {
            accountFilter.add(new QFilter("accounttable", "=", bookInfo.getAccountTableId()));
        }
        accountFilter.add(new QFilter("accheck", "=", true));
        Boolean existReciprocal = QueryServiceHelper.exists("bd_accountview", accountFilter.toArray(new QFilter[0]));
        getView().setEnable(existReciprocal, new String[]{"account"});
        return existReciprocal;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Applies the same field changes as registerListener at bind time, again forcing every
        // common-assist field to be required.
        CommonAssistUtil
            .getCommonAssistTable(getView(), "book")
            .ifPresent(
                commonAssistTable ->
                    ComAssistTableService.modifyCommonAssistFields(
                        commonAssistTable,
                        getView(),
                        isMustInput -> true,
                        isVisible -> isVisible
                    )
            );
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // When common assist is enabled, the import handler may supply a new entity type first. A
        // new instance (compared by identity) is kept as the final type. Only when the handler
        // returns the original instance is the book's common-assist table used to modify the type.
        if (CommonAssistUtil.isCommonAssistEnabled()) {
            e.setNewEntityType(ComAssistImportPlugin.ImportHandler.getEntityType(e.getOriginalEntityType()));
            // if the import handler already replaced the entity type, don't update
            if (e.getOriginalEntityType() != e.getNewEntityType()) {
                return;
            }
            CommonAssistUtil
                .getCommonAssistTable(getView(), "book")
                .ifPresent(commonAssistTable -> e.setNewEntityType((MainEntityType) ComAssistTableService.modifyEntityType(commonAssistTable, e.getOriginalEntityType())));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        // The book comes from the page cache when present; otherwise it is looked up from the
        // model's org and booktype ids.
        AccountBookInfo bookInfo = getAccountBookCache();
        Long currencyId = (Long) model.getValue(GLField.id_("currency"));
        if (bookInfo == null) {
            Long orgId = (Long) model.getValue(GLField.id_("org"));
            Long bookTypeId = (Long) model.getValue(GLField.id_("booktype"));
            // The book is looked up only when both org and booktype are set.
            if (orgId != null && bookTypeId != null) {
                bookInfo = AccSysUtil.getBookFromAccSys(orgId.longValue(), bookTypeId.longValue());
            }
        }

        if (bookInfo == null) {
            getView().showTipNotification(ResManager.loadKDString("请维护账簿信息。",
                "ReciprocalInitEdit_0", "fi-gl-formplugin", new Object[0]));
            return;
        }

        // Caching the book here makes it available to later calls to getAccountBookCache,
        // including when it was found only from the model.
        String bookInfoStr = GLUtil.toSerializedString(bookInfo);
        setPageCache("book", bookInfoStr);
        // When the row currency equals the book's base currency, e.g. both are id 1, the foreign
        // amount field is hidden and the flag is set, so propertyChanged mirrors local amounts
        // into it.
        if (currencyId.equals(bookInfo.getBaseCurrencyId())) {
            getView().setVisible(false, new String[]{"amountfor"});
            setPageCache(IS_SAME_CURRENCY, "true");
        }
    }

    private void setPageCache(String key, String value) {
        getPageCache().put(key, value);
    }

    private void setBookInfoRefValue() {
        FormShowParameter formShowParam = this.getView()
            .getFormShowParameter();
        // Without a "book" parameter a tip is shown and no header value is set, which leaves the
        // rest of the form empty.
        String bookInfoStr = (String) formShowParam.getCustomParam("book");
        if (bookInfoStr == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请维护账簿信息。",
                    "ReciprocalInitEdit_0", "fi-gl-formplugin", new Object[0]));
            return;
        }
        setPageCache("book", bookInfoStr);

        IDataModel model = this.getModel();
        AccountBookInfo bookInfo = (AccountBookInfo) GLUtil
            .fromSerializedString(bookInfoStr);

        model.setValue("org", bookInfo.getOrgId());
        model.setValue("booktype", bookInfo.getBookTypeId());
        model.setValue("accounttable", bookInfo.getAccountTableId());
        model.setValue("curlocal", bookInfo.getBaseCurrencyId());

        Long acctId = (Long) ObjectConverter.convert(
            formShowParam.getCustomParam("account"), Long.class);
        Long currencyId = (Long) ObjectConverter.convert(
            formShowParam.getCustomParam("currency"), Long.class);
        Long assgrpId = (Long) ObjectConverter.convert(
            formShowParam.getCustomParam("assgrp"), Long.class);

        // Account and assist group are preset only when the account table has at least one account
        // with accheck set. The assist group is cleared when no account id was passed, and assgrp
        // is enabled only when an account id exists.
        Boolean existReciprocal = setAccountEnable();
        if (existReciprocal) {
            model.setValue("account", acctId);
            boolean notNull = acctId != null;
            model.setValue("assgrp", notNull ? assgrpId : null);
            handleAccountNull(notNull);
        }
        else {
            handleAccountNull(existReciprocal);
        }

        // A missing currency parameter leaves the currency field at its default.
        if (currencyId != null) {
            model.setValue("currency", currencyId);
        }

        Date date = (Date) ObjectConverter.convert(
            formShowParam.getCustomParam("date"), Date.class);
        try {
            if (date != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // Formatting and parsing with a date-only pattern removes the time of day, leaving
                // midnight of the same day in the default time zone. Both bizdate and deadlinedate
                // then get this value.
                date = sdf.parse(sdf.format(date));
                model.setValue("bizdate", date);
                model.setValue("deadlinedate", date);
            }
        }
        catch (ParseException e) {
            throw new KDBizException(ResManager.loadKDString(
                "新增携带日期转换错误：%s", "ReciprocalInitEdit_1", "fi-gl-formplugin",
                new Object[]{e.getMessage()}));
        }
    }

    private String getPageCache(String key) {
        return getPageCache().get(key);
    }

    /**
     * Deserializes the cached book on every call, and returns null when nothing was cached under
     * "book".
     */
    private AccountBookInfo getAccountBookCache() {
        String book = getPageCache("book");
        if (book != null) {
            return (AccountBookInfo) GLUtil.fromSerializedString(book);
        }
        return null;
    }

    /**
     * Keeps a map in ThreadCache from account id to loaded account. The first call on a thread
     * creates the map, and later calls return a stored account without loading it again.
     */
    private DynamicObject getAcct(long acctId) {
        Map<Long, DynamicObject> acctMap = (Map<Long, DynamicObject>) ThreadCache
            .get(ACCTKEY);
        if (acctMap == null) {
            acctMap = new HashMap<>(16);
            DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(acctId,
                "bd_accountview");
            acctMap.put(acctId, acct);
            ThreadCache.put(ACCTKEY, acctMap);
            return acct;
        }
        if (acctMap.containsKey(acctId)) {
            return acctMap.get(acctId);
        }
        DynamicObject acct = BusinessDataServiceHelper.loadSingleFromCache(acctId,
            "bd_accountview");
        acctMap.put(acctId, acct);
        ThreadCache.put(ACCTKEY, acctMap);
        return acct;
    }
}
