package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.flex.FlexService;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.bd.util.AccountVersionUtil;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.autotrans.AutoTransType;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.constant.basedata.AssistantDataDetailConstant;
import kd.fi.gl.constant.basedata.AsstactTypeConstant;
import kd.fi.gl.constant.basedata.BaseDataConstant;
import kd.fi.gl.enums.AutoTransAmtTypeEnum;
import kd.fi.gl.enums.AutoTransQtyTypeEnum;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.info.ExpressionInfo;
import kd.fi.gl.finalprocess.info.scheme.AutoTransScheme;
import kd.fi.gl.finalprocess.info.scheme.DynamicEntity;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import kd.fi.gl.finalprocess.service.impl.AutoTransService;
import kd.fi.gl.formplugin.finalprocess.AutoTransEditHelper;
import kd.fi.gl.formplugin.finalprocess.FPAssgrpDescLengthConfig;
import kd.fi.gl.formplugin.finalprocess.autotrans.AutoTransEditFilterService;
import kd.fi.gl.formplugin.finalprocess.autotrans.EditView;
import kd.fi.gl.util.AutoTransUtil;
import kd.fi.gl.util.BcmRptHelper;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLFabulousOperation;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PeriodEndingSolveUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.ValidateUtils;

/**
 * Registered controls reach click, toolbar items reach itemClick, and model edits reach
 * propertyChanged, which dispatches on the changed field name.
 */
public class AutoTransEditPlugin extends AbstractBillPlugIn implements ClickListener {
    /**
     * Option variable carrying the organization id, added to the save operation only when deleted
     * data-expression or assist-group row ids are present.
     */
    private static final String OPTION_KEY_ORG = "option-key-org";
    /**
     * Page cache keys for lists of deletions awaiting save; the first two hold autorowid values of
     * removed rows, the percent list holds percentexp primary keys instead.
     */
    private static final String CACHE_KEY_DATADELROWIDS = "pagecahce-datadelrow-list";
    private static final String CACHE_KEY_ASSGRPDELROWIDS = "pagecahce-assgrpdelrow-list";
    private static final String CACHE_KEY_PERCENTDELROWIDS = "pagecahce-percentdelrow-list";
    /**
     * Page cache keys for maps from a row id to the serialized record edited in the
     * data-expression or assist-group dialog but not yet saved.
     */
    private static final String CACHE_KEY_DATAEXP = "pagecahce-dataexp-map";
    private static final String CACHE_KEY_ASSGRPEXP = "pagecahce-assgrpexp-map";
    /**
     * Property naming the row id inside the assist-group entity; the data-expression entity uses
     * autorowid, the same name as the entry's row id field.
     */
    private static final String ASSGRPEXP_ROWID_KEY = "assgrprow";
    private static final String DATAEXP_ROWID_KEY = "autorowid";
    private static final String Key_DataExpDesc = "dataexedesc";
    private static final String QTY_FORMULA_SHOW = "qtyformulashow";
    private final static String formId = "gl_autotrans";
    private final static String ENTITY_ASSGRP = "gl_finalprocess_assgrp";
    private final static String ENTITY_DATAEXP = "gl_autotransexpression";
    private final static String Key_Entryentity = "autotransentry";
    private final static String orgKey = "org";
    private final static String assgrpType = "assisttranstype";
    private final static String dataType = "datasourcetype";
    private final static String assgrpKey = "assgrp";
    private final static String accountKey = "accountid";
    private final static String Key_Rowid = "autorowid";
    private final static String Key_PercentExpDesc = "percentdesc";
    private final static String Key_Orgid = "org_id";
    private final static String Key_Booktyepid = "bookstype_id";
    private final static String Key_PercentExp = "percentexp";
    private final static String Key_PercentType = "percenttype";
    private final static String Key_Percent = "percent";
    /**
     * Data source type codes 5 and 6 mark rows whose amount comes from a data expression;
     * afterImportData requires an expression for them.
     */
    private final static String protransferout = "5";
    private final static String protransferin = "6";
    private final static String Key_BookType = "bookstype";
    /**
     * Confirm callback id for switching book type; the two cache keys keep the requested and the
     * previous book type id as strings so the choice can be applied or rolled back.
     */
    private final static String Key_Confirm_ChangeBookType = "changeBookType";
    private final static String CacheKey_NewBookType = "newBookId";
    private final static String CacheKey_OldBookType = "oldBookId";
    private final static String Key_TranType = "transfertype";
    private final static String ENTRY_QTY = "qty";
    private final static String ENTRY_PRICE = "price";

    /**
     * Number-to-id caches filled by beforeImportData; they live as long as this plugin instance,
     * so bills that repeat an organization or book type number reuse the id instead of querying
     * again.
     */
    private Map<String, Long> orgMap = new HashMap<String, Long>();
    private Map<String, Long> bookTypeMap = new HashMap<String, Long>();

    /**
     * Rebuilds the display text of each row's assist group, which is not part of the loaded bill:
     * the stored assist-group record is found by the row's autorowid and the header organization,
     * and its entry rows are rendered with the length limit configured for gl_autotrans. A row
     * without a record gets an empty string.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObjectCollection coll = getModel().getEntryEntity(Key_Entryentity);
        for (DynamicObject row : coll) {
            String rowId = row.getString(Key_Rowid);
            DynamicObject assgrpDyn = FPFormUtil.queryFinalProcessAssgrpDyn(rowId, (Long) getModel().getValue("org_id"));
            if (assgrpDyn != null) {
                String desc = FPFormUtil.getDesc(assgrpDyn.getDynamicObjectCollection("entryentity"),
                    FPAssgrpDescLengthConfig.fromProperty(formId));
                row.set(assgrpKey, desc);
            } else {
                row.set(assgrpKey, "");
            }
        }
    }

    /**
     * Returns the organization's book types with their default voucher types, plus the main book
     * type. Account books are filtered to the organization and isbizunit 1, grouped to drop
     * duplicate rows and ordered by account type. A book type whose account type is "1" becomes
     * the main one, so if several qualify the last in that order wins; when none qualifies t1
     * stays 0. Example: rows (B1, V1, "1") and (B2, V2, "2") give t1 = B1 and the map {B1=V1,
     * B2=V2}.
     */
    private Tuple2<Long, Map<Long, Long>> getBookTypesByOrg(long orgId) {
        Map<Long, Long> result = new HashMap<>();
        long mainBookstype = 0;
        try (final DataSet ds = QueryServiceHelper.queryDataSet(
            AccSysUtil.class.getName() + ".getBookTypesByOrg", "gl_accountbook",
            "bookstype, defaultvouchertype, bookstype.accounttype",
            new QFilter[] {new QFilter("org", "=", orgId), new QFilter("isbizunit", "=", "1")},
            "bookstype.accounttype").groupBy(new String[] {"bookstype", "defaultvouchertype", "bookstype.accounttype"}).finish()) {
            for (Row row : ds) {
                long bookstype = row.getLong("bookstype");
                long vouchertype = row.getLong("defaultvouchertype");
                if ("1".equals(row.getString("bookstype.accounttype"))) {
                    mainBookstype = bookstype;
                }
                result.put(bookstype, vouchertype);
            }
        }
        return new Tuple2<>(mainBookstype, result);
    }

    /**
     * Fills book type and voucher type after an organization is chosen. The book type is picked in
     * order: the bookstype custom parameter if it is one of the organization's book types, else
     * the main book type, else the first key of the map, whose order HashMap does not fix. With
     * setDefaultBook, a non-blank newBookId in the page cache then overrides that pick. The
     * voucher type is looked up for the final book type in the same map.
     */
    private void setDefaultValueByOrg(long orgId, boolean setDefaultBook) {
        IDataModel model = getModel();
        IFormView view = getView();
        Tuple2<Long, Map<Long, Long>> bookTypesByOrg = getBookTypesByOrg(orgId);
        if (!bookTypesByOrg.t2.isEmpty()) {

            // 从其他单据列表穿透带入的会计账簿类型要以穿透参数为准
            Object customBookType = view.getFormShowParameter().getCustomParam("bookstype");
            long defaultBookTypeId = 0;
            if (customBookType != null) {
                // Long.parseLong throws NumberFormatException when the parameter is not a whole
                // number.
                defaultBookTypeId = Long.parseLong(customBookType.toString());
            }

            Set<Long> bookTypes = bookTypesByOrg.t2.keySet();
            // The book type field is shown only when the organization has more than one book type;
            // with exactly one it is set without showing the choice.
            boolean isMulBookType = bookTypes.size() > 1;
            view.setVisible(isMulBookType, "bookstype");
            if (!bookTypes.contains(defaultBookTypeId)) {
                // 主账簿
                defaultBookTypeId = bookTypesByOrg.t1;
                if (defaultBookTypeId == 0) {
                    defaultBookTypeId = bookTypes.iterator().next();
                }
            }

            if (setDefaultBook) {
                String changeBook = getPageCache().get(CacheKey_NewBookType);
                if (StringUtils.isNotBlank(changeBook)) {
                    defaultBookTypeId = Long.parseLong(changeBook);
                }
            }

            model.setValue("bookstype", defaultBookTypeId);
            // The voucher type is the default voucher type read for that book type in
            // getBookTypesByOrg.
            model.setValue("vouchertypeid", bookTypesByOrg.t2.get(defaultBookTypeId));
        } else {
            view.setVisible(Boolean.TRUE, "bookstype");
            view.showTipNotification(ResManager.loadKDString("当前核算组织没有设置账簿。", "AutoTransEditPlugin_0", "fi-gl-formplugin", new Object[0]));
        }
    }

    /**
     * Resolves account ids for all imported bills before row-level import. Pass one groups account
     * numbers by an "orgNumber-bookTypeNumber" key, fetching each key's account book once; pass
     * two runs one bd_accountview query per key; pass three writes the found ids back into the
     * source maps. Accounts whose book cannot be found get no id here and are left for
     * checkAccount to resolve or reject.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        List<Map<String, Object>> data = e.getSourceDataList();
        Map<String, Set<String>> searchMap = new HashMap<>();
        Map<String, AccountBookInfo> bookInfoMap = new HashMap<>();
        for (Map<String, Object> map : data) {
            List<Map<String, Object>> entryList = (List<Map<String, Object>>) map.get("autotransentry");
            // Keys carry a "number-" prefix so an account number repeated in several rows of one
            // bill is collected once.
            Map<String, String> accountMap = new HashMap<>(entryList.size());
            for (Map<String, Object> entrymap : entryList) {
                Map<String, String> accounts = (Map<String, String>) entrymap.get("accountid");
                if (accounts == null) {
                    continue;
                }
                accountMap.put("number-" + accounts.get("number"), accounts.get("number"));
            }
            Map<String, String> orgMap = (Map<String, String>) map.get("org");
            Map<String, String> bookTypeMap = (Map<String, String>) map.get("bookstype");
            if (accountMap != null && orgMap != null && bookTypeMap != null) {
                for (Map.Entry<String, String> entry : accountMap.entrySet()) {
                    String orgNumber = orgMap.get("number");
                    String btNumber = bookTypeMap.get("number");
                    String acctNumber = entry.getValue();
                    String key = orgNumber + "-" + btNumber;
                    // When the key is already known the book lookup is skipped; otherwise a
                    // missing book skips this account, and the lookup runs again for the bill's
                    // next account.
                    if (searchMap.containsKey(key)) {
                        searchMap.get(key).add(acctNumber);
                    } else {
                        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgNumber, btNumber);
                        if (bookInfo == null) {
                            continue;
                        }
                        bookInfoMap.put(key, bookInfo);
                        Set<String> acctSet = new HashSet<>();
                        acctSet.add(acctNumber);
                        searchMap.put(key, acctSet);
                    }
                }
            }
        }

        Map<String, Long> resultMap = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : searchMap.entrySet()) {
            String key = entry.getKey();
            AccountBookInfo bookInfo = bookInfoMap.get(key);
            Set<String> acctSet = entry.getValue();
            List<QFilter> filters = new ArrayList<>();
            if (bookInfo != null) {
                long tableId = AccountRefUtils.getCurPeriodAccountTableId(bookInfo.getOrgId(), bookInfo.getBookTypeId(), bookInfo.getCurPeriodId());
                QFBuilder qfBuilder = new QFBuilder();
                // The version filter targets the account version valid at the book's current
                // period: when the period record is found, startdate is on or before its end date
                // and enddate lies after it; otherwise enddate must equal
                // AccountVersionUtil.getEndDate().
                DynamicObject periodDO =
                    BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                        new QFilter("id", "=", bookInfo.getCurPeriodId()).toArray());
                if (null == periodDO) {
                    qfBuilder.add(new QFilter("enddate", "=", AccountVersionUtil.getEndDate()));
                } else {
                    Date date = periodDO.getDate("enddate");
                    qfBuilder.add("startdate", "<=", date);
                    qfBuilder.add("enddate", ">", date);
                }
                qfBuilder.add("number", "in", acctSet);
                // Restricts the query to the account data visible to the organization in the
                // account table of the current period, combined with the version and number
                // conditions built above.
                QFilter qids = AccountUtils.getAccountDataFilter(bookInfo.getOrgId(), tableId, qfBuilder.toList());
                filters.add(qids);
            }
            try (DataSet ds = QueryServiceHelper.queryDataSet(getPluginName() + "initImportData",
                "bd_accountview",
                "id,number",
                filters.toArray(new QFilter[0]), null)) {
                if (ds != null) {
                    for (Row row : ds) {
                        Long id = row.getLong("id");
                        String number = row.getString("number");
                        // Result keys are the book key followed directly by the account number,
                        // matching the lookup built in pass three.
                        resultMap.put(key + number, id);
                    }
                }
            }
        }

        for (Map<String, Object> map : data) {
            List<Map<String, Object>> entryList = (List<Map<String, Object>>) map.get("autotransentry");
            Map<String, String> orgMap = (Map<String, String>) map.get("org");
            Map<String, String> bookTypeMap = (Map<String, String>) map.get("bookstype");
            if (orgMap != null && bookTypeMap != null) {
                for (Map<String, Object> entrymap : entryList) {
                    Map<String, Object> accounts = (Map<String, Object>) entrymap.get("accountid");
                    if (accounts == null) {
                        continue;
                    }
                    String orgNumber = orgMap.get("number");
                    String btNumber = bookTypeMap.get("number");
                    // Example: organization "A1", book type "B1" and account "1001" give
                    // "A1-B11001", the same string pass two stored.
                    String key = orgNumber + "-" + btNumber + accounts.get("number");
                    Long id = resultMap.get(key);
                    // A zero id is treated like a miss, so the row keeps whatever the import file
                    // gave.
                    if (id != null && id != 0) {
                        accounts.put("id", id);
                        entrymap.put("accountid", accounts);
                    }
                }
            }

        }

    }

    /**
     * Validates one imported bill's header and accounts before it is mapped. The organization
     * number goes through ValidateUtils.checkLegalOrg, and the book type number must exist in
     * bd_accountbookstype, else a business exception names it; both ids are cached in the instance
     * maps. The organization must also own an account book of that type, whose current period
     * feeds checkAccount.
     */
    @Override
    public void beforeImportData(final BeforeImportDataEventArgs e) {
        super.beforeImportData(e);

        final Map<String, Object> data = e.getSourceData();
        Map<String, Object> org = (Map<String, Object>)data.get("org");
        String orgnumber = (String) org.get("number");
        Long orgId = orgMap.computeIfAbsent(orgnumber, (orgNumber) -> {
            return ValidateUtils.checkLegalOrg(orgnumber);
        });

        Map<String, Object> booktype = (Map<String, Object>)data.get("bookstype");
        String bookTypeNumber = (String) booktype.get("number");
        Long bookTypeId = bookTypeMap.get(bookTypeNumber);
        if (bookTypeId == null) {
            DynamicObject bookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype", "id", new QFilter("number", "=", bookTypeNumber).toArray());
            if (null == bookTypeDyn) {
                throw new KDBizException(String.format(ResManager.loadKDString("编码为“%s”的账簿类型不存在。", "AutoTransEditPlugin_2", "fi-gl-formplugin", new Object[]{}), bookTypeNumber));
            }
            bookTypeId = bookTypeDyn.getLong("id");
            bookTypeMap.put(bookTypeNumber, bookTypeId);
        }

        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("bookstype", "=", bookTypeId);
        DynamicObject accountBook = QueryServiceHelper.queryOne("gl_accountbook", "curperiod", new QFilter[]{orgFilter, bookTypeFilter});
        if (Objects.isNull(accountBook)) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("编码为“%s”的核算组织不存在相应的会计账簿。",
                            "AutoTransEditPlugin_3", "fi-gl-formplugin", new Object[]{}),
                    orgnumber));
        }

        // The double cast relies on the source map being a fastjson JSONObject at runtime; any
        // other Map type fails here with ClassCastException.
        checkAccount(orgId, bookTypeId, accountBook.getLong("curperiod"), (JSONObject) (Object) data);
    }

    /**
     * Replaces each row's account number with the account id valid in the current period's account
     * table. All numbers are gathered first so one dataset query covers the bill; if two records
     * share a number, the one read last wins. The second loop reports the first unknown number
     * with a 1-based row position, so the third row of bill T01 with account 9999 gives a message
     * naming T01, 3 and 9999, and the whole bill is rejected.
     */
    protected void checkAccount(long orgId, long bookTypeId, long periodId, JSONObject data){
        long curPeriodAccountTableId = AccountRefUtils.getCurPeriodAccountTableId(orgId, bookTypeId, periodId);
        JSONArray autoTransEntry = data.getJSONArray("autotransentry");
        Set<String> allAccountNumberSet = new HashSet<>(8);
        for (int i = 0; i < autoTransEntry.size(); ++i) {
            JSONObject row = autoTransEntry.getJSONObject(i);
            JSONObject account = row.getJSONObject("accountid");
            if (Objects.nonNull(account)) {
                allAccountNumberSet.add(account.getString("number"));
            }
        }
        Map<String, Long> accountNumToIdMap = new HashMap<>(8);
        try (DataSet accountDs = AccountUtils
                .queryAccountDataSet(orgId, curPeriodAccountTableId, "id, number",
                        Collections.singletonList(new QFilter("number", "in", allAccountNumberSet)))) {
            while (accountDs.hasNext()) {
                Row row = accountDs.next();
                accountNumToIdMap.put(row.getString("number"), row.getLong("id"));
            }
        }

        String billNo = data.getString("billno");
        for (int i = 0; i < autoTransEntry.size(); ++i) {
            JSONObject row = autoTransEntry.getJSONObject(i);
            JSONObject account = row.getJSONObject("accountid");
            if (Objects.nonNull(account)) {
                String number = account.getString("number");
                Long id = accountNumToIdMap.get(number);
                if (!Objects.nonNull(id)) {
                    throw new KDBizException(String
                            .format(ResManager.loadKDString("编号为“%1$s”的模板中，第%2$s条分录对应的科目编码“%3$s”不存在。",
                                            "AutoTransEditPlugin_37", "fi-gl-formplugin", new Object[]{}),
                                    billNo, i + 1, number));
                }
                account.put("id", id);
            }
        }
    }

    /**
     * Completes each imported row after the framework maps it: report settings are converted to
     * ids, the percent is checked, a fresh row id is issued, the assist group text is turned into
     * a stored record, and data-expression rows get an expression record. Records are collected in
     * two lists and saved in two batch saves after the loop, so an exception on any row leaves
     * none of this bill's side records saved.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        IDataModel m = getModel();
        AutoTransScheme autoTransScheme = new AutoTransScheme(getModel().getDataEntity());
        // The end date of the scheme's current period is used to find the report template valid at
        // that time.
        Date curAcctDate = autoTransScheme.getCurPeriodEndDate();
        DynamicObjectCollection entrys = m.getEntryEntity(Key_Entryentity);
        int index = 0;
        List<DynamicObject> list = new ArrayList<>();
        List<DynamicObject> assistList = new ArrayList<>();
        BigDecimal hundred = new BigDecimal("100");
        // Computed once from all rows before the loop, since whether a row may carry an assist
        // group depends on the accounts of the other rows.
        Set<String> notIncludeFlexField = AutoTransEditHelper.analyzeAccountAssgrp(entrys);//核算维度非出不入的集合
        for (DynamicObject entry : entrys) {
            // index is 1-based for messages; the model calls below pass index - 1 to reach the
            // same row.
            index++;
            Object billno = m.getValue("billno");
            rebuildRptSetup(billno.toString(), index, entry, curAcctDate);
            String percent = entry.getString(Key_Percent);
            // The percent must be text ending in "%" whose number is within 0 to 100 inclusive:
            // "50%" passes, "150%" and "-1%" fail the range check, "abc%" fails parsing and "50"
            // without the sign fails format.
            if (!StringUtils.isEmpty(percent) && percent.endsWith("%")) {
                try {
                    String percentStr = percent.substring(0, percent.length() - 1);
                    BigDecimal perentDecimalVal = new BigDecimal(percentStr);
                    if (perentDecimalVal.compareTo(BigDecimal.ZERO) < 0 || perentDecimalVal.compareTo(hundred) > 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("编号为“%1$s”的模板第%2$s条分录的转账比例不在0-100之间", "AutoTransEditPlugin_5", "fi-gl-formplugin", new Object[] {}), billno, index));
                    }
                } catch (NumberFormatException e2) {
                    throw new KDBizException(String.format(ResManager.loadKDString("编号为“%1$s”的模板第%2$s条分录的转账比例填写格式不正确", "AutoTransEditPlugin_4", "fi-gl-formplugin", new Object[] {}), billno, index));
                }
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("编号为“%1$s”的模板第%2$s条分录的转账比例填写格式不正确", "AutoTransEditPlugin_4", "fi-gl-formplugin", new Object[] {}), billno, index));
            }

            String datasourcetype = entry.getString(dataType);
            // In imported data the autorowid column carries the expression text; it must be read
            // here, before the row id is overwritten with a new UUID further down.
            String expStr = entry.getString(DATAEXP_ROWID_KEY);
            String autorowid = getRowId();
            Long accountId = entry.getLong(accountKey + ".id");
            // The account's assist item ids limit which dimension names newAmortassgrp will accept
            // from the text.
            List<Long> assists = queryAccountAssist(accountId);
            // 核算维度非出不入的不能设置核算维度
            if (AutoTransEditHelper.canSetAssgrp((DynamicObject) m.getValue(accountKey, index - 1),
                (String) m.getValue(assgrpType, index - 1), (String) m.getValue(dataType, index - 1), notIncludeFlexField)) {
                String assgrp = entry.getString(assgrpKey);
                if (!StringUtils.isEmpty(assgrp)) {
                    // When no dimension in the text matches the account, the result map is empty
                    // and the row keeps its imported assist group text without a stored record.
                    Map<String, Object> result = newAmortassgrp(assgrp, assists, index, m, autorowid);
                    Object value = result.get("dyn");
                    if (value != null) {
                        assistList.add((DynamicObject) value);
                        m.setValue(assgrpKey, result.get("msg"), index - 1);
                    }
                }
            } else {
                // Rows that may not carry an assist group lose any imported value.
                m.setValue(assgrpKey, null, index - 1);
            }
            m.setValue(DATAEXP_ROWID_KEY, autorowid, index - 1);
            if (protransferout.equals(datasourcetype) || protransferin.equals(datasourcetype)) {
                if (!StringUtils.isEmpty(expStr)) {
                    Map<String, Object> result = createExpressDynamic(m, expStr, index, autorowid);
                    // Validation failures other than a wrong field count come back in the map
                    // rather than thrown, and are raised here with the prepared message.
                    if ((boolean) result.get("isright")) {
                        list.add((DynamicObject) result.get("dyn"));
                    } else {
                        throw new KDBizException((String) result.get("errormsg"));
                    }
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("编号为“%1$s”的模板第%2$s条分录不存在表达式", "AutoTransEditPlugin_6", "fi-gl-formplugin", new Object[] {}), billno, index));
                }
            }
        }
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(ENTITY_DATAEXP), list.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(ENTITY_ASSGRP), assistList.toArray(new DynamicObject[0]));
    }

    /**
     * 报表取值类的分录，将导入的报表设置（model:..;scene:..;template:..;position:..，报告位置可选）转换为系统id，找不到对应报表信息时报错
     */
    private void rebuildRptSetup(String billNo, int index, DynamicObject entryRow, Date curAcctDate) {
        // Both conversions can apply to one row: report amount types rewrite rptexp, and a
        // quantity taken from a report rewrites qtyrptexp; the enum lookups map the stored codes.
        String datasourcetype = entryRow.getString(dataType);
        AutoTransAmtTypeEnum amtType = AutoTransAmtTypeEnum.valueOfHash(datasourcetype);
        if (AutoTransAmtTypeEnum.TRANS_OUT_RPT_VALUE == amtType || AutoTransAmtTypeEnum.TRANS_IN_RPT_VALUE == amtType) {
            entryRow.set("rptexp", rebuildRptStr(billNo, index, entryRow.getString("rptexp"), curAcctDate));
        }
        String qtyfrom = entryRow.getString("qtyfrom");
        AutoTransQtyTypeEnum qtyType = AutoTransQtyTypeEnum.valueOfHash(qtyfrom);
        if (AutoTransQtyTypeEnum.report == qtyType) {
            entryRow.set("qtyrptexp", rebuildRptStr(billNo, index, entryRow.getString("qtyrptexp"), curAcctDate));
        }
    }

    /**
     * Turns the readable report setting into the stored form; blank input and input that cannot be
     * resolved both raise the same message naming the bill and row.
     */
    private String rebuildRptStr(String billNo, int index, String inputRptStr, Date curAcctDate) {
        String res = "";
        if (StringUtils.isNotBlank(inputRptStr)) {
            res = doRebuildRptStr(inputRptStr, curAcctDate);
            if (StringUtils.isBlank(res)) {
                throw new KDBizException(String
                        .format(ResManager.loadKDString("模板（编号：%1$s）第%2$s条分录的报表设置错误。",
                                        "AutoTransEditPlugin_35", "fi-gl-formplugin", new Object[] {}),
                                billNo, index));
            }
        } else {
            throw new KDBizException(String
                    .format(ResManager.loadKDString("模板（编号：%1$s）第%2$s条分录的报表设置错误。",
                                    "AutoTransEditPlugin_35", "fi-gl-formplugin", new Object[] {}),
                            billNo, index));
        }
        return res;
    }

    /**
     * Parses segments like "model:M1;scene:S1;template:T1;position:P1" into ids and returns them
     * as a Base64 serialized map of templateid, modelid, scenarioid and position. Scenario and
     * template are looked up under the model id found so far, so the model segment must come
     * first; otherwise the model id is still 0 when they are resolved. Position defaults to empty,
     * while any of the three ids left at 0 gives an empty result.
     */
    private String doRebuildRptStr(String inputRptStr, Date curAcctDate) {
        String res = "";
        String[] dataSourceArr = inputRptStr.split(";");
        Long modelID = 0L;
        Long sceneID = 0L;
        Long templateID = 0L;
        String position = "";
        for (String dimension : dataSourceArr) {
            // The limit of 2 splits only at the first colon, so later colons stay in the value.
            String[] typeArr = dimension.split(":", 2);
            if (typeArr.length == 2 || dimension.equals("position")) { // 报告位置可选
                if ("model".equals(typeArr[0])) {
                    modelID = BcmRptHelper.findModelIDByNumber(typeArr[1]);
                }
                if ("scene".equals(typeArr[0])) {
                    sceneID = BcmRptHelper.findScenarioIDByModelNumber(modelID, typeArr[1]);
                }
                if ("template".equals(typeArr[0])) {
                    templateID = BcmRptHelper.findTemplateID(modelID, typeArr[1], curAcctDate);
                }
                if ("position".equals(typeArr[0])) {
                    position = typeArr[1];
                }
            } else {
                // An empty result makes rebuildRptStr raise the report setting error.
                return res;
            }
        }
        if (!modelID.equals(0L) && !sceneID.equals(0L) && !templateID.equals(0L)) {
            Map<String, Object> rptSetup = new HashMap<>(4);
            rptSetup.put("templateid", templateID.toString());
            rptSetup.put("modelid", modelID.toString());
            rptSetup.put("scenarioid", sceneID.toString());
            rptSetup.put("position", position);
            return SerializationUtils.serializeToBase64(rptSetup);
        } else {
            return res;
        }
    }

    /**
     * Builds an assist-group record from text such as "Customer:C01,C02;Project:P1", keyed to
     * autorowid and the header organization. Only assist types that are both on the account and
     * named in the text are loaded, so unknown names are dropped without error. The returned map
     * holds "dyn", the record, and "msg", the text with value numbers replaced by names, or is
     * empty when no type matched.
     */
    private Map<String, Object> newAmortassgrp(String assgrp, List<Long> assists, int index, IDataModel m, String autorowid) {
        Map<String, Object> result = new HashMap<>(2);
        String[] assgrpArray = assgrp.split(";");
        Map<String, String[]> map = new HashMap<>(assgrpArray.length);
        List<String> assgrpName = new ArrayList<>(assgrpArray.length);
        for (int i = 0; i < assgrpArray.length; ++i) {
            String[] keyValue = assgrpArray[i].split(":");
            // Each segment needs exactly one colon; "Customer" or "a:b:c" rejects the row.
            if (keyValue.length != 2) {
                throw new KDBizException(String.format(ResManager.loadKDString("编号为“%1$s”的模板第%2$s条分录核算维度填写不正确", "AutoTransEditPlugin_7", "fi-gl-formplugin", new Object[] {}), m.getValue("billno"), index));
            }
            String[] values = keyValue[1].split(",");
            map.put(keyValue[0], values);
            assgrpName.add(keyValue[0]);
        }
        List<QFilter> list = new ArrayList<>(2);
        list.add(new QFilter("id", "in", assists));
        list.add(new QFilter("name", "in", assgrpName));
        List<DynamicEntity> asstactTypeEntityList = new AsstactTypeConstant().loadEntity(list, new PropertyKey[] {AsstactTypeConstant.Entity_ID, AsstactTypeConstant.Entity_Name,
            AsstactTypeConstant.Entity_Number, AsstactTypeConstant.Entity_BaseDataType, AsstactTypeConstant.Entity_AssistantType, AsstactTypeConstant.Entity_ValueType});
        if (!asstactTypeEntityList.isEmpty()) {
            int count = 0;
            MainEntityType autoExpEntityType = EntityMetadataCache.getDataEntityType(ENTITY_ASSGRP);
            DynamicObject assgrpEntity = autoExpEntityType.createInstance();
            assgrpEntity.set(orgKey, m.getValue("org"));
            assgrpEntity.set(ASSGRPEXP_ROWID_KEY, autorowid);
            for (DynamicEntity asstactTypeEntity : asstactTypeEntityList) {
                String asstactTypeName = asstactTypeEntity.getLocalString(AsstactTypeConstant.Entity_Name);
                String[] asstactValueNumber = map.get(asstactTypeName);
                QFilter numberFilter = AssistantDataDetailConstant.Entity_Number.getFilter("in", asstactValueNumber);
                String valueSource = asstactTypeEntity.getInnerString(new PropertyKey[] {AsstactTypeConstant.Entity_BaseDataType, BaseDataConstant.Entity_Number});
                String valueType = asstactTypeEntity.getString(AsstactTypeConstant.Entity_ValueType);
                // Value filters depend on the type's value kind: base data types add the
                // organization's base-data filter when one exists, assistant data types query the
                // assistant data detail entity restricted to their group, and types without a
                // standard kind stop the import.
                switch (AssistValueType.getTypeEnum(valueType)) {
                    case baseData:
                        Optional<QFilter> baseDataF =
                            Optional.ofNullable(BaseDataServiceHelper.getBaseDataFilter(valueSource, (Long) m.getValue("org_id")));
                        baseDataF.ifPresent(numberFilter::and);
                        break;
                    case assistData:
                        valueSource = "bos_assistantdata_detail";
                        numberFilter.and(AssistantDataDetailConstant.Entity_Group.getFilter("=",
                            asstactTypeEntity.getLong(AsstactTypeConstant.Entity_AssistantType)));
                        break;
                    case none:
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("核算维度”%1$s“的值类型为非标准类型。", "AutoTransEditPlugin_36", "fi-gl-formplugin", new Object[0]),
                            asstactTypeName));
                    default:
                        break;
                }
                DynamicObjectCollection entrys = assgrpEntity.getDynamicObjectCollection("entryentity");
                DynamicObject row = entrys.addNew();
                row.set("fieldname", asstactTypeEntity.getLong(AsstactTypeConstant.Entity_ID));
                // Manual text types keep the raw entries joined by newlines and query nothing.
                if (AssistValueType.isManualTxt(valueType)) { // 设置文本备注
                    row.set("txtval", String.join("\n", asstactValueNumber));
                } else {// 设置多基础资料
                    DynamicObjectCollection multiBaseDataValueEntry = row.getDynamicObjectCollection("value");
                    DynamicObjectCollection assistItemValueDOC = QueryServiceHelper.query(valueSource, "id,name,number", new QFilter[] {numberFilter});
                    for (DynamicObject assistItemValue : assistItemValueDOC) {
                        // String.replace swaps every occurrence of the number in the whole text,
                        // so the display shows names in place of numbers.
                        assgrp = assgrp.replace(assistItemValue.getString("number"), assistItemValue.getString("name"));
                        DynamicObject mulBaseRow = new DynamicObject(multiBaseDataValueEntry.getDynamicObjectType());
                        mulBaseRow.set("fbasedataid", assistItemValue.get("id"));
                        multiBaseDataValueEntry.add(mulBaseRow);
                    }
                }
                // count grows once per loaded type, so it is positive whenever the type list is
                // non-empty.
                count++;
            }
            if (count > 0) {
                result.put("dyn", assgrpEntity);
                result.put("msg", assgrp);
            }
        }
        return result;
    }

    private void dealExpComAssist(DynamicObject autoExpEntity, String expStr, List<CommonAssist> commonAssists) {
        String[] items = expStr.split(",");
        for (int i = 0; i < commonAssists.size(); ++i) {
            String comAssistValue = items[i + 7];
            CommonAssist commonAssist = commonAssists.get(i);
            String comAssistKey = "comassist" + (i + 1);
            if (!"null".equals(comAssistValue) && comAssistValue.split(":").length == 2) {
                String[] comAssist1Split = comAssistValue.split(":");
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add(new QFilter("number", "in", comAssist1Split[1].split(";")));
                if (AssistValueType.isAssistData(commonAssist.valueSourceType)) {
                    qfBuilder.add(new QFilter("group", "=", commonAssist.assistType));
                }
                if (AssistValueType.isManualTxt(commonAssist.valueSourceType)) {
                    autoExpEntity.set(comAssistKey, comAssistValue);
                }
                DataSet comAssistDataSet =
                    QueryServiceHelper.queryDataSet("kd.fi.gl.formplugin.AutoTransEditPlugin.dealComAssist", commonAssist.valueSource, "id",
                        qfBuilder.toArray(), null);
                List<Object> res = new ArrayList<>();
                for (Row row : comAssistDataSet) {
                    res.add(row.getLong("id"));
                }
                comAssistToDyn(comAssistKey, autoExpEntity, res);
            }
        }
    }

    private void comAssistToDyn(String comAssistKey, DynamicObject autoExpEntity, List<Object> values) {
        for (Object value : values) {
            DynamicObjectCollection comAssist = autoExpEntity.getDynamicObjectCollection(comAssistKey);
            DynamicObject mulBaseRow = new DynamicObject(comAssist.getDynamicObjectType());
            mulBaseRow.set("fbasedataid", value);
            comAssist.add(mulBaseRow);
        }
    }

    /**
     * Turns one imported expression string into a gl_autotransexpression record. A wrong field
     * count throws directly; every later check returns a map with isright false and an errormsg
     * naming the bill and 1-based row, and success returns isright true with the record under
     * "dyn". Checks run in order: account, currency, measure unit and quantity, amount type,
     * assist group, period range, and the first failure ends the method.
     */
    private Map<String, Object> createExpressDynamic(IDataModel m, String expStr, int index, String autorowid) {
        MainEntityType autoExpEntityType = EntityMetadataCache.getDataEntityType(ENTITY_DATAEXP);
        DynamicObject autoExpEntity = autoExpEntityType.createInstance();
        Long orgId = (Long) m.getValue(Key_Orgid);
        Long booksTypeId = (Long) m.getValue(Key_Booktyepid);
        AccountBookInfo accountBookInfo = AccSysUtil.getBookFromAccSys(orgId.longValue(), booksTypeId.longValue());
        long curPeriodAccountTableId =
            AccSysUtil.getCurPeriodAccountTableId(accountBookInfo.getOrgId(), accountBookInfo.getBookTypeId(), accountBookInfo.getCurPeriodId());
        // Common assists of the current period's account table add extra fields to the expression
        // after the standard ones.
        List<CommonAssist> commonAssists = ComAssistTable.get(curPeriodAccountTableId).getCommonAssists();
        ExpressionInfo expressionInfo = new ExpressionInfo(expStr, !commonAssists.isEmpty());
        // Example: with two common assists the string must split into the standard field count
        // plus 2 comma-separated parts.
        int exceptLength = commonAssists.isEmpty() ? expressionInfo.getNormLength() : expressionInfo.getNormLength() + commonAssists.size();
        if (expStr.split(",").length != exceptLength) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("编号为“%1$s”的模板第%2$s条分录表达式填写格式有误。", "AutoTransEditPlugin_8", "fi-gl-formplugin", new Object[] {}),
                    m.getValue("billno"), index));
        }
        autoExpEntity.set(orgKey, orgId);
        autoExpEntity.set("autorowid", autorowid);
        expressionInfo.fillExpComAssist(autoExpEntity, commonAssists);

        // 科目
        AutoTransService autoTransService = new AutoTransService(new AutoTransScheme(getModel().getDataEntity(true)));
        // The account is matched by number within the account version the scheme's filter allows.
        QFBuilder qfBuilder = autoTransService.getAccountFilterInVersion(new QFilter("number", "=", expressionInfo.getAccountNum()), false);
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
            "id,acctcurrency,measureunit,measureunitgroup,isqty,isassist,currencyentry,currencyentry.currency", qfBuilder.toArray());
        Map<String, Object> map = new HashMap<>(10);
        if (account != null) {
            autoExpEntity.set("account", account.getLong("id"));
        } else {
            map.put("errormsg", String.format(
                ResManager.loadKDString("编号为“%1$s”的模板第%2$s条分录表达式科目编码填写有误。", "AutoTransEditPlugin_9", "fi-gl-formplugin", new Object[] {}),
                m.getValue("billno"), index));
            map.put("isright", false);
            return map;
        }

        // 币种
        String currencyNumber = expressionInfo.getCurrencyNum();
        List<QFilter> qfilters = new ArrayList<>(3);
        if (!StringUtils.isEmpty(currencyNumber) && !"null".equalsIgnoreCase(currencyNumber)) {
            // For an account limited to designated currencies, candidates are its own currency
            // entries, so a currency not listed on the account is rejected below; otherwise the
            // currency is searched by number.
            if ("descurrency".equals(account.getString("acctcurrency"))) {
                List<Long> ids = new ArrayList<>();
                for (DynamicObject dyn : account.getDynamicObjectCollection("currencyentry")) {
                    Long acctCur = dyn.getLong("currency_id");
                    ids.add(acctCur);
                }
                qfilters.add(new QFilter("id", "in", ids));
            } else {
                qfilters.add(new QFilter("number", "=", currencyNumber));
            }

            DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency", "id,number", qfilters.toArray(new QFilter[0]));
            if (!currencys.isEmpty()) {
                boolean flag = false;
                for (DynamicObject dyn : currencys) {
                    // The candidate list is checked for an exact number match, which turns "listed
                    // on the account" into a yes or no.
                    if (currencyNumber.equals(dyn.getString("number"))) {
                        flag = true;
                        autoExpEntity.set("currency", dyn.getLong("id"));
                        break;
                    }
                }
                if (!flag) {
                    map.put("errormsg", String.format(ResManager.loadKDString("模板（编码：%1$s）第%2$s条分录表达式填写的币种不正确。", "AutoTransEditPlugin_11",
                        "fi-gl-formplugin", new Object[] {}), m.getValue("billno"), index));
                    map.put("isright", false);
                    return map;
                }
            } else {
                map.put("errormsg", String.format(ResManager.loadKDString("模板（编码：%1$s）第%2$s条分录表达式填写的币种不正确。", "AutoTransEditPlugin_11",
                    "fi-gl-formplugin", new Object[] {}), m.getValue("billno"), index));
                map.put("isright", false);
                return map;
            }
        } else {
            // No currency is allowed only when the row's data source type does not demand one per
            // AutoTransType.mustInputCurrency.
            Object dsTypeObj = getModel().getValue("datasourcetype", index - 1);
            String dsType = dsTypeObj == null ? "" : String.valueOf(dsTypeObj);
            if (AutoTransType.mustInputCurrency(dsType)) {
                map.put("errormsg", String.format(
                    ResManager.loadKDString("模板（编码：%1$s）第%2$s条分录表达式的未填写币种。", "AutoTransEditPlugin_10", "fi-gl-formplugin", new Object[] {}),
                    m.getValue("billno"), index));
                map.put("isright", false);
                return map;
            }
        }
        // 计量单位
        if (account.getBoolean("isqty")) {
            // Quantity accounts need both a unit and a quantity; non-quantity accounts skip this
            // block and leave unit and qty unset.
            String unit = expressionInfo.getUnitNum();
            if (!StringUtils.isEmpty(unit)) {
                String qty = expressionInfo.getQty();
                if (!StringUtils.isEmpty(qty)) {
                    try {
                        // Only whole numbers pass, so "1.5" is reported as an invalid quantity;
                        // the original text is what gets stored.
                        Integer.parseInt(qty);
                    } catch (Exception e) {
                        map.put("errormsg", String.format(
                            ResManager.loadKDString("模板（编码：%1$s）第%2$s条分录表达式填写的数量不正确。", "AutoTransEditPlugin_14", "fi-gl-formplugin", new Object[] {}),
                            m.getValue("billno"), index));
                        map.put("isright", false);
                        return map;
                    }
                } else {
                    map.put("errormsg", String.format(
                        ResManager.loadKDString("模板（编码：%1$s）第%2$s条分录表达式的未填写数量。", "AutoTransEditPlugin_13", "fi-gl-formplugin", new Object[] {}),
                        m.getValue("billno"), index));
                    map.put("isright", false);
                    return map;
                }
                long measureunitgroupid = account.getLong("measureunitgroup_id");
                qfilters.clear();
                qfilters.add(new QFilter("number", "=", unit));
                // A group id of 0 means the account has no unit group and the unit is matched by
                // number alone.
                if (measureunitgroupid != 0) {
                    qfilters.add(new QFilter("group.id", "=", measureunitgroupid));
                }
                DynamicObjectCollection units = QueryServiceHelper.query("bd_measureunits", "id,number", qfilters.toArray(new QFilter[0]));
                if (!"null".equals(unit) || StringUtils.isEmpty(unit)) {
                    if (!units.isEmpty()) {
                        boolean flag = false;
                        for (DynamicObject dyn : units) {
                            if (unit.equals(dyn.getString("number"))) {
                                flag = true;
                                autoExpEntity.set("unit", dyn.getLong("id"));
                                break;
                            }
                        }
                        if (!flag) {
                            map.put("errormsg", String.format(ResManager.loadKDString("模板（编码：%1$s）第%2$s条分录表达式填写的计量单位不正确。", "AutoTransEditPlugin_15",
                                "fi-gl-formplugin", new Object[] {}), m.getValue("billno"), index));
                            map.put("isright", false);
                            return map;
                        }
                    } else {
                        map.put("errormsg", String.format(ResManager.loadKDString("模板（编码：%1$s）第%2$s条分录表达式填写的计量单位不正确。", "AutoTransEditPlugin_15",
                            "fi-gl-formplugin", new Object[] {}), m.getValue("billno"), index));
                        map.put("isright", false);
                        return map;
                    }
                }
                autoExpEntity.set("qty", qty);
            } else {
                map.put("errormsg", String.format(
                    ResManager.loadKDString("模板（编码：%1$s）第%2$s条分录表达式未填写计量单位。", "AutoTransEditPlugin_12", "fi-gl-formplugin", new Object[] {}),
                    m.getValue("billno"), index));
                map.put("isright", false);
                return map;
            }
        }

        // 金额类型
        String amounttype = expressionInfo.getAmountType();
        if (!StringUtils.isEmpty(amounttype)) {
            // Amount types 1, 2 and 3 are the accepted codes; anything else fails.
            if ("1".equals(amounttype) || "2".equals(amounttype) || "3".equals(amounttype)) {
                autoExpEntity.set("amounttype", amounttype);
            } else {
                map.put("errormsg", String.format(
                    ResManager.loadKDString("模板（编码：%1$s）第%2$s条分录表达式填写的金额类型不正确。", "AutoTransEditPlugin_17", "fi-gl-formplugin", new Object[] {}),
                    m.getValue("billno"), index));
                map.put("isright", false);
                return map;
            }
        } else {
            map.put("errormsg", String.format(
                ResManager.loadKDString("编号为“%1$s”的模板第%2$s条分录表达式未填写金额类型。", "AutoTransEditPlugin_16", "fi-gl-formplugin", new Object[] {}),
                m.getValue("billno"), index));
            map.put("isright", false);
            return map;
        }

        // 核算维度
        boolean isassist = account.getBoolean("isassist");
        if (isassist) {
            String assist = expressionInfo.getAssgrp();
            // Assist text without a colon is passed over rather than reported, leaving the assist
            // group unset.
            if (!StringUtils.isEmpty(assist) && assist.indexOf(':') != -1) {
                String[] assistArray = assist.split("\\|");
                Long assistId = buildAssistId(assistArray, index, m);
                autoExpEntity.set(assgrpKey, assistId);
            }
        }

        // 期间范围
        String periodRange = expressionInfo.getPeriodRange();
        // The period range must be one of "0" to "4" as text; "5", "" and null all fail.
        Optional<String> optionalPeriodRange = IntStream.range(0, 5).boxed().map(Object::toString)
            .filter(range -> range.equals(periodRange)).findAny();

        if (optionalPeriodRange.isPresent()) {
            autoExpEntity.set("periodRange", periodRange);
        } else {
            map.put("errormsg", String.format(
                ResManager.loadKDString("编码为“%1$s”的模板第%2$s条分录表达式填写的期间范围有误。", "AutoTransEditPlugin_118", "fi-gl-formplugin", new Object[] {}),
                m.getValue("billno"), index));
            map.put("isright", false);
            return map;
        }

        map.put("isright", true);
        map.put("dyn", autoExpEntity);
        return map;
    }

    /**
     * Turns "Type:Number|Type2:Number2" into a stored flex-field assist combination and returns
     * its id. Types are loaded by name in their index order; a type with a value source entity has
     * its number looked up there and maps its flex field to the found id, while a type without a
     * value source stores the text as given. A number with no match in its entity is left out of
     * the combination without error.
     */
    private Long buildAssistId(String[] assistArray, int index, IDataModel m) {
        Long assistId = 0L;
        List<String> assist = new ArrayList<>(assistArray.length);
        Map<String, String> itemNameMap = new HashMap<>(assistArray.length);
        for (int i = 0; i < assistArray.length; ++i) {
            String[] items = assistArray[i].split(":");
            if (items == null || items.length != 2) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("编号为“%1$s”的模板第%2$s条分录表达式填写核算维度格式不正确。", "AutoTransEditPlugin_18", "fi-gl-formplugin", new Object[] {}),
                    m.getValue("billno"), index));
            }
            assist.add(items[0]);
            itemNameMap.put(items[0], items[1]);
        }
        DynamicObjectCollection collection =
            QueryServiceHelper.query("bd_asstacttype", "valuesource,name,flexfield", new QFilter("name", "in", assist).toArray(), "index");

        Map<String, String> itemNumberMap = new LinkedHashMap<>(collection.size());
        Map<String, String> flexfieldMap = new HashMap<>(collection.size());
        for (DynamicObject dyn : collection) {
            itemNumberMap.put(dyn.getString("name"), dyn.getString("valuesource"));
            flexfieldMap.put(dyn.getString("name"), dyn.getString("flexfield"));
        }
        // 该核算维度下的核算项
        Map<String, Object> map = new HashMap<>(itemNumberMap.size());
        for (Map.Entry<String, String> entry : itemNumberMap.entrySet()) {
            String name = entry.getKey();
            String number = entry.getValue();
            if (!StringUtils.isEmpty(number)) {
                DynamicObject dyn =
                    QueryServiceHelper.queryOne(number, "id", new QFilter("number", "=", itemNameMap.get(name)).toArray());
                if (dyn != null) {
                    map.put(flexfieldMap.get(name), dyn.get("id"));
                }
            } else {
                map.put(flexfieldMap.get(name), itemNameMap.get(name));
            }
        }
        assistId = rebuildAssgrpId(map);
        return assistId;
    }

    /**
     * Reads the assist item ids from the account's check item entries.
     */
    private static List<Long> queryAccountAssist(Long accountId) {
        List<Long> idList = new ArrayList<>();
        DynamicObjectCollection dyns =
            QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem asstactitem", new QFilter("id", "=", accountId).toArray());
        for (DynamicObject dyn : dyns) {
            idList.add(dyn.getLong("asstactitem"));
        }
        // remove(Object) drops the first 0 id so it is not passed on to the id filter in
        // newAmortassgrp.
        idList.remove(Long.valueOf(0L));
        return idList;
    }

    /**
     * Saves the flex field values as one assist combination in T_GL_ASSIST on the gl route and
     * returns the id FlexService gives back. Long values are typed LONG and String values STRING;
     * entries with null values are left out. Example: {f1=42L, f2="text"} yields two flex data
     * items.
     */
    private static Long rebuildAssgrpId(Map<String, Object> flexFieldValueMap) {
        List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
        FlexEntireData flexEntireData = new FlexEntireData();
        for (Map.Entry<String, Object> entry : flexFieldValueMap.entrySet()) {
            FlexEntireData.FlexData flexData = flexEntireData.new FlexData();
            Object value = entry.getValue();
            if (value instanceof Long) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
            } else if (value instanceof String) {
                flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
            }
            flexData.setPropId(entry.getKey());
            flexData.setValue(value);
            if (value != null) {
                flexDatas.add(flexData);
            }
        }
        flexEntireData.setFlexDatas(flexDatas);
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias("T_GL_ASSIST");
        mainEntity.setDBRouteKey("gl");
        return FlexService.saveFlexData(mainEntity, flexEntireData);
    }

    /**
     * Defers cleanup of side records to save: the row ids go into both the data-expression and
     * assist-group deletion lists, because both records are keyed by the same autorowid, and the
     * percent expression keys go into their own list. beforeDoOperation passes the lists to the
     * save operation.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        IDataModel model = getModel();
        int[] rowIndexs = e.getRowIndexs();
        if (rowIndexs.length > 0) {
            List<Object> rowids = new ArrayList<>(rowIndexs.length);
            List<Object> expPks = new ArrayList<>(rowIndexs.length);
            for (int i : rowIndexs) {
                String rowid = model.getValue(Key_Rowid, i).toString();
                rowids.add(rowid);
                Object exp = model.getValue(Key_PercentExp, i);
                expPks.add(exp);
            }
            // 记录本次删除的行，保存时处理
            AutoTransUtil.cacheDelRowids(getPageCache(), CACHE_KEY_DATADELROWIDS, rowids);
            AutoTransUtil.cacheDelRowids(getPageCache(), CACHE_KEY_ASSGRPDELROWIDS, rowids);
            AutoTransUtil.cacheDelRowids(getPageCache(), CACHE_KEY_PERCENTDELROWIDS, expPks);
        }
    }

    /**
     * Closing the form skips the unsaved-change check.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(Boolean.FALSE);
    }

    /** 复制单据后，为分录生成新行ID，并复制关联的核算维度、数据来源公式、Excel取值设置及比例公式。 */
    @Override
    public void afterCopyData(EventObject e) {
        // The copied bill still carries the source row ids, so every side record must be
        // duplicated under new ids. Assist groups are loaded by the old ids before new ids are
        // generated, and in the loop each row's old id is read first, used for the data expression
        // and Excel setting lookups, and replaced by the new id only afterwards. Percent
        // expressions are cloned last by newPercentExp.
        super.afterCopyData(e);

        IDataModel model = this.getModel();
        long orgId = (Long) model.getValue("org_id");
        // 原记录的核算维度
        Map<Object, DynamicObject> originalRowID2Assgrp = this.getOriginalRowid2AssgrpAfterCopy(model);
        // 更换新行ID
        Map<String, String> old2NewRowID = this.genNewRowIDOnEntry((DynamicObjectCollection) model.getValue(Key_Entryentity));
        // 保存核算维度并构建核算维度标签
        Map<String, String> newRowID2AssgrpDesc = new HashMap<>(originalRowID2Assgrp.size());
        AutoTransEditHelper.saveAssgrp(originalRowID2Assgrp, old2NewRowID, newRowID2AssgrpDesc);

        // 公共辅助表
        AccountBookInfo bookInfo = new AccountBookInfo(orgId, (Long) model.getValue("bookstype_id"));
        long curPeriodAccountTableId =
            AccSysUtil.getCurPeriodAccountTableId(bookInfo.getOrgId(), bookInfo.getBookTypeId(), bookInfo.getCurPeriodId());
        ComAssistTable comAssistTable = ComAssistTable.get(curPeriodAccountTableId);
        MainEntityType dataExpEntityType = EntityMetadataCache.getDataEntityType(ENTITY_DATAEXP);
        // The entity type is extended with the comassist fields of the current period's account
        // table so cached values with those fields can be parsed.
        dataExpEntityType = (MainEntityType) ComAssistTableService.modifyEntityType(comAssistTable, dataExpEntityType);

        Object valueFromCache;
        int targetCount = model.getEntryRowCount(Key_Entryentity);
        for (int i = 0; i < targetCount; i++) {
            String oldAccountRowId = (String) model.getValue(Key_Rowid, i);
            String newAccountRowId = old2NewRowID.get(oldAccountRowId);
            String typeStr = (String) model.getValue(dataType, i);
            // parseInt throws if a row has no data source type.
            int typeInt = Integer.parseInt(typeStr);
            // 核算维度
            model.setValue(assgrpKey, newRowID2AssgrpDesc.get(newAccountRowId), i);
            // 数据来源公式
            if (6 == typeInt || 5 == typeInt) {
                valueFromCache = AutoTransUtil.getValueFromCache(getPageCache(), CACHE_KEY_DATAEXP,
                    oldAccountRowId, ENTITY_DATAEXP, this.getFilters(orgId, oldAccountRowId, DATAEXP_ROWID_KEY), DATAEXP_ROWID_KEY, CACHE_KEY_DATADELROWIDS, dataExpEntityType);
                if (valueFromCache != null) {
                    DynamicObject valueDyn = GlFormUtil.fromDynamicString((String) valueFromCache, dataExpEntityType);
                    // 公辅及记录本身的ID置为0，保存时作为新增
                    for (int j = 1; j <= comAssistTable.getCommonAssists().size(); ++j) {
                        // Zeroing each common assist row's pkid and then the record id makes the
                        // save insert a new record instead of overwriting the source template's
                        // one.
                        valueDyn.getDynamicObjectCollection("comassist" + j).forEach(value -> value.set("pkid", 0));
                    }
                    valueDyn.set("id", 0);
                    valueFromCache = GlFormUtil.toDynamicObjectJson(valueDyn);

                    AutoTransUtil.updatePageCache(getPageCache(), CACHE_KEY_DATAEXP, newAccountRowId, valueFromCache, DATAEXP_ROWID_KEY, ENTITY_DATAEXP);
                    model.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), i);
                } else {
                    // When no expression is found for a type 5 or 6 row, the user is told the
                    // row's formula now reads as not set.
                    this.getView().showTipNotification(
                        ResManager.loadKDString("分录信息第%s行“数据来源公式”已改为“未设置”。", "AutoTransEditPlugin_20",
                            "fi-gl-formplugin", new Object[] {(i + 1)}));
                    model.setValue(Key_DataExpDesc, ResManager.loadKDString("未设置", "AutoTransEditPlugin_22", "fi-gl-formplugin", new Object[0]), i);
                }
            }
            model.setValue(DATAEXP_ROWID_KEY, newAccountRowId, i);
            // Excel取值设置
            if (11 == typeInt || 10 == typeInt) {
                // Each Excel setting of the old row is saved again under the new row id by the
                // helper.
                Map<Object, DynamicObject> settings = BusinessDataServiceHelper.loadFromCache("gl_autotransexcelseting", new QFilter(Key_Rowid, "=", oldAccountRowId).toArray());
                for (Map.Entry<Object, DynamicObject> setEntry : settings.entrySet()) {
                    DynamicObject dyo = setEntry.getValue();
                    AutoTransEditHelper.saveAutoTransexcelseting(dyo, newAccountRowId);
                    model.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), i);
                }
            }
        }
        newPercentExp();
        initEnableAndVisible(false);
    }

    /**
     * 为分录生成新行ID，返回旧行ID到新行ID的映射
     */
    protected Map<String, String> genNewRowIDOnEntry(final DynamicObjectCollection entryCol) {

        // Each old id gets a fresh UUID; rows sharing an old id collapse into one map key and so
        // end up with the same new id.
        Map<String, String> res = new HashMap<>(entryCol.size());
        entryCol.stream().map(entryDyo -> entryDyo.getString(Key_Rowid)).forEach(oldRowID -> {
            res.put(oldRowID, getRowId());
        });
        return res;
    }

    /**
     * Loads the assist-group records of the copied rows by their old row ids and the organization,
     * keyed by primary key.
     */
    protected Map<Object, DynamicObject> getOriginalRowid2AssgrpAfterCopy(IDataModel model) {
        List<String> rowIDList = ((DynamicObjectCollection) model.getValue(Key_Entryentity)).stream()
            .map(entryDyo -> entryDyo.getString(Key_Rowid)).collect(Collectors.toList());
        QFilter orgFilter = new QFilter(orgKey, "=", model.getValue(Key_Orgid));
        QFilter rowIDFilter = new QFilter(ASSGRPEXP_ROWID_KEY, "in", rowIDList);
        return BusinessDataServiceHelper.loadFromCache(ENTITY_ASSGRP, new QFilter[] {orgFilter, rowIDFilter});
    }

    /**
     * 更换百分比表达式ID【唯一表达式，需要在多条分录中区分】
     */
    private void newPercentExp() {
        // Gives each floating-percent row its own percent expression. Rows whose percenttype is
        // not "1" lose description and key. The others are cloned from their stored expression and
        // saved, and the new id replaces the row's key; a row whose expression no longer exists is
        // cleared instead. If two rows share a key only the last is kept in the map and receives
        // the clone.
        IDataModel model = this.getModel();
        DynamicObjectCollection entries = model.getEntryEntity("autotransentry");
        Map<Long, Integer> pkToIndex = new HashMap<>(entries.size());
        for (DynamicObject row : entries) {
            // seq is 1-based, so seq - 1 is the model row index.
            int index = row.getInt("seq") - 1;
            String ptype = row.getString("percenttype");
            if (!"1".equals(ptype)) {
                model.setValue("percentdesc", "", index);
                model.setValue("percentexp", 0L, index);
                continue;
            }
            long expPk = row.getLong(Key_PercentExp);
            pkToIndex.put(expPk, index);
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("gl_autotrans_percent");
        Map<Object, DynamicObject> exps = BusinessDataServiceHelper.loadFromCache(pkToIndex.keySet().toArray(), "gl_autotrans_percent");
        for (Map.Entry<Long, Integer> entry : pkToIndex.entrySet()) {
            DynamicObject dyn = exps.get(entry.getKey());
            if (dyn == null) {
                model.setValue(Key_PercentExpDesc, "", entry.getValue());
                model.setValue(Key_PercentExp, 0L, entry.getValue());
                model.setValue(Key_PercentType, "0");
                continue;
            }
            // The clone is saved as a separate record and its id replaces the row's key, so the
            // copy and the source no longer share one expression.
            CloneUtils cloneUtils = new CloneUtils(false, true);
            Object clone = cloneUtils.clone(dataEntityType, dyn);
            Object[] save = SaveServiceHelper.save(dataEntityType, new Object[] {clone});
            if (save.length > 0) {
                DynamicObject newObj = (DynamicObject) save[0];
                model.setValue(Key_PercentExp, newObj.getLong("id"), entry.getValue());
            }
        }
    }

    /**
     * 更换百分比表达式ID【唯一表达式，需要在多条分录中区分】
     */
    private Long getNewPercentExpOnLine(int rowIndex) {
        // Single-row form of the same cloning, used by copyLine: returns 0 when the row is not of
        // percent type "1" or its expression is missing, otherwise the id of a newly saved clone.
        IDataModel model = this.getModel();
        DynamicObjectCollection entries = model.getEntryEntity("autotransentry");
        Long pkToIndex = null;
        DynamicObject row = entries.get(rowIndex);
        int index = row.getInt("seq") - 1;
        String ptype = row.getString("percenttype");
        if (!"1".equals(ptype)) {
            return 0L;
        }
        pkToIndex = row.getLong(Key_PercentExp);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("gl_autotrans_percent");
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(pkToIndex, "gl_autotrans_percent");
        if (dyn == null) {
            return 0L;
        }
        CloneUtils cloneUtils = new CloneUtils(false, true);
        Object clone = cloneUtils.clone(dataEntityType, dyn);
        Object[] save = SaveServiceHelper.save(dataEntityType, new Object[] {clone});
        if (save.length > 0) {
            return ((DynamicObject) save[0]).getLong("id");
        }
        return 0L;
    }

    /**
     * Click listeners cover the image, assist transfer type, assist group, data source type,
     * expression description, percent description and quantity formula display; each F7 field gets
     * a before-select filter that narrows its list from the current organization, book or row
     * account.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {"imageap", "assisttranstype", "assgrp", "datasourcetype", "dataexedesc", "percentdesc",
            AutoTransConstant.Entry_QTY_FormulaShow.key});
        this.addItemClickListeners(new String[] {"advcontoolbarap"});
        // 核算组织
        addOrgF7SelecFilter(e);
        // 科目过滤
        AutoTransEditFilterService.registerFilterListener(new EditView(this.getView(), this.getModel(), this.getPageCache()),
            AutoTransConstant.Entry_Key_Account);
        // 凭证类型
        addVchTypeF7SelectFilter(e);
        // 币种
        addCurrencyF7SelectFilter(e);
        // 计量单位
        addMeasureUnitF7SelectFilter(e);
        // 账簿类型
        addBookTypeF7Filter(e);
    }

    /**
     * Limits the book type list to book types that have an account book in the current
     * organization, recomputed each time the list opens.
     */
    private void addBookTypeF7Filter(EventObject e) {
        BasedataEdit book = this.getControl(Key_BookType);
        book.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
            long orgId = (Long) this.getModel().getValue(Key_Orgid);
            Tuple2<Long, Map<Long, Long>> bookTypesByOrg = getBookTypesByOrg(orgId);
            Set<Long> bookTypes = new HashSet<>();
            bookTypes.addAll(bookTypesByOrg.t2.keySet());
            showParam.getListFilterParameter().getQFilters().add(new QFilter("id", "in", bookTypes));
        });
    }

    /**
     * When the row's account has a unit group, only units of that group are listed; no account or
     * no group adds no filter.
     */
    private void addMeasureUnitF7SelectFilter(EventObject e) {
        BasedataEdit unitEdit = this.getControl("measureunitid");
        unitEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject accoutDyn = (DynamicObject) this.getModel().getValue("accountid", evt.getRow());
            if (accoutDyn != null) {
                Long groupId = accoutDyn.getLong("measureunitgroup_id");
                QFilter filter = null;
                if (groupId != 0L) {
                    filter = new QFilter("group.id", "=", groupId);
                    List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
                    filters.add(filter);
                }
            }
        });
    }

    /**
     * Currency choices are filtered from the row's account and the current account book by
     * AutoTransEditHelper.
     */
    private void addCurrencyF7SelectFilter(EventObject e) {
        BasedataEdit curEdit = this.getControl("currencyid");
        curEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject accountDyn = (DynamicObject) this.getModel().getValue("accountid", evt.getRow());
            List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            filters.addAll(AutoTransEditHelper.getCurFilterByAcc(accountDyn, getAcctBook()).toList());
        });
    }

    /** 凭证类型F7选择事件过滤 */
    private void addVchTypeF7SelectFilter(EventObject e) {
        BasedataEdit vouchertype = this.getControl("vouchertypeid");
        vouchertype.addBeforeF7SelectListener(evt -> {
            List<QFilter> qFilters = new ArrayList<>();
            long orgId = (Long) this.getModel().getValue("org_Id");
            qFilters.add(BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId));// 按照核算组织过滤
            ListShowParameter showParam = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            List<QFilter> filters = filterParam.getQFilters();
            filters.addAll(qFilters);
        });
    }

    /** 核算组织过滤 */
    private void addOrgF7SelecFilter(EventObject e) {
        // The organization list is limited to accounting organizations the user may view for this
        // entity.
        BasedataEdit orgEdit = (BasedataEdit) getView().getControl("org");
        if (orgEdit != null) {
            orgEdit.addBeforeF7SelectListener(evt -> {
                QFilter f = AccSysUtil.getAcctOrgFilter(getView().getEntityId(), false, PermissonType.VIEW);
                List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
                filters.add(f);
            });
        }
    }

    /**
     * Only the copyline toolbar item is handled; the first selected row is copied, and no
     * selection shows a tip.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "copyline":
                EntryGrid grid = this.getControl(Key_Entryentity);
                int[] rows = grid.getSelectRows();
                if (rows.length > 0) {
                    int curIndex = rows[0];
                    if (curIndex >= 0) {
                        this.copyLine(curIndex, grid);
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行操作。", "AutoTransEditPlugin_24", "fi-gl-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inserts a copy of a row directly below it and selects it. While the "copy" page cache flag
     * is set, setting datasourcetype and qtyfrom does not open their editors from propertyChanged,
     * so the copy runs without dialogs. The new row gets a new autorowid, and the source's percent
     * expression, Excel settings, cached data expression and cached assist group are duplicated
     * under it so the two rows can later be edited separately.
     */
    private void copyLine(int curIndex, EntryGrid grid) {
        IDataModel m = getModel();
        int newIndex = m.insertEntryRow(Key_Entryentity, curIndex + 1);
        // The new row is selected before its values are set.
        grid.selectRows(newIndex);
        // 摘要
        m.setValue("autodescription", m.getValue("autodescription", curIndex), newIndex);
        // 科目
        m.setValue(accountKey, m.getValue(accountKey, curIndex), newIndex);
        // 币种
        m.setValue("currencyid", m.getValue("currencyid", curIndex), newIndex);
        // The flag is removed right after the data source type is set, so the percent and assist
        // fields set next are handled normally.
        getPageCache().put("copy", "copy");
        // 数据来源
        m.setValue("datasourcetype", m.getValue("datasourcetype", curIndex), newIndex);
        getPageCache().remove("copy");
        // 转账比例
        m.setValue("autopercent", m.getValue("autopercent", curIndex), newIndex);
        m.setValue("percent", m.getValue("percent", curIndex), newIndex);
        m.setValue(assgrpType, m.getValue(assgrpType, curIndex), newIndex);
        m.setValue(assgrpKey, m.getValue(assgrpKey, curIndex), newIndex);
        m.setValue("measureunitid", m.getValue("measureunitid", curIndex), newIndex);
        m.setValue("qty", m.getValue("qty", curIndex), newIndex);
        m.setValue("originalamount", m.getValue("originalamount", curIndex), newIndex);
        // 新产生子行ID
        String oldAutorowid = (String) m.getValue(DATAEXP_ROWID_KEY, curIndex);
        String newAutorowid = getRowId();
        m.setValue(DATAEXP_ROWID_KEY, newAutorowid, newIndex);
        // 报表数据取值
        String rptexp = (String) m.getValue("rptexp", curIndex);
        // Set again for the second data source type write and the formula, quantity, percent and
        // common assist fields, and removed after the common assist loop.
        getPageCache().put("copy", "copy");
        String datasourcetype = (String) m.getValue("datasourcetype", curIndex);
        m.setValue("datasourcetype", datasourcetype, newIndex);
        // 范本公式取值
        Object bcmFormula = m.getValue("bcmformulajson", curIndex);
        m.setValue("bcmformulajson", bcmFormula, newIndex);
        // 数量参数
        Object qtyFormula = m.getValue(AutoTransConstant.Entry_QTY_FORMULA.toString(), curIndex);
        m.setValue(AutoTransConstant.Entry_QTY_FORMULA.toString(), qtyFormula, newIndex);
        Object qtyFrom = m.getValue(AutoTransConstant.Entry_QTY_FROM.toString(), curIndex);
        m.setValue(AutoTransConstant.Entry_QTY_FROM.toString(), qtyFrom, newIndex);

        // 浮动比例
        String percentType = (String) m.getValue(Key_PercentType, curIndex);
        m.setValue(Key_PercentType, percentType, newIndex);
        // The new row gets a cloned percent expression so editing it does not change the source
        // row's.
        Long newPercentExp = getNewPercentExpOnLine(curIndex);
        m.setValue(Key_PercentExp, newPercentExp, newIndex);
        // 比例公式说明
        String percentdesc = (String) m.getValue(Key_PercentExpDesc, curIndex);
        m.setValue(Key_PercentExpDesc, percentdesc, newIndex);
        // 比例
        String percent = (String) m.getValue(Key_Percent, curIndex);
        m.setValue(Key_Percent, percent, newIndex);
        // 正负方向
        String dc = (String) m.getValue("dc", curIndex);
        m.setValue("dc", dc, newIndex);
        // 公共辅助维度

        int index = 0;
        String comAssistKey;
        // Probes comassist1, comassist2 and so on, stopping at the first index without a control;
        // with two common assists the loop copies two fields and ends on the third lookup.
        while ((getControl((comAssistKey = CommonAssistUtil.getComassistField(++index)))) != null) {
            m.setValue(comAssistKey, m.getValue(comAssistKey, curIndex), newIndex);
        }
        getPageCache().remove("copy");
        // 设置字段 数量参数
        setFormulaSetStatus(AutoTransConstant.Entry_QTY_FORMULA.toString());

        // The data expression description is marked set when the source had a report expression or
        // a formula.
        if (kd.bos.util.StringUtils.isNotEmpty(rptexp) || kd.bos.util.StringUtils.isNotEmpty((String) bcmFormula)) {
            m.setValue("rptexp", rptexp, newIndex);
            m.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), newIndex);
        }
        // parseInt throws when the source row has no data source type.
        if (11 == Integer.parseInt(datasourcetype) || 10 == Integer.parseInt(datasourcetype)) {
            Map<Object, DynamicObject> settings = BusinessDataServiceHelper.loadFromCache("gl_autotransexcelseting", new QFilter(Key_Rowid, "=", oldAutorowid).toArray());
            for (Map.Entry<Object, DynamicObject> setEntry : settings.entrySet()) {
                // 获取旧参数记录
                DynamicObject dyo = setEntry.getValue();
                // 深拷贝旧参数记录，并将关联的行ID换成新行ID
                CloneUtils c = new CloneUtils(true, true);
                DynamicObject newAcct = (DynamicObject) c.clone(dyo);
                newAcct.set(Key_Rowid, newAutorowid);
                SaveServiceHelper.save(new DynamicObject[] {newAcct});
                m.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), newIndex);
            }
        }

        long orgId = (Long) m.getValue(Key_Orgid);
        // 数据来源公式
        Object valueFromCache = AutoTransUtil.getValueFromCache(getPageCache(), CACHE_KEY_DATAEXP,
            oldAutorowid, ENTITY_DATAEXP, this.getFilters(orgId, oldAutorowid, DATAEXP_ROWID_KEY), DATAEXP_ROWID_KEY, CACHE_KEY_DATADELROWIDS,
            null);
        // The cached or stored data expression of the source row goes into the page cache under
        // the new row id and is saved with the bill.
        if (valueFromCache != null) {
            AutoTransUtil.updatePageCache(getPageCache(), CACHE_KEY_DATAEXP, newAutorowid, valueFromCache, DATAEXP_ROWID_KEY, ENTITY_DATAEXP);
            m.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), newIndex);
        }

        // 核算维度
        Object assgrpFromCache = AutoTransUtil.getValueFromCache(getPageCache(), CACHE_KEY_ASSGRPEXP, oldAutorowid, ENTITY_ASSGRP,
            this.getFilters(orgId, oldAutorowid, ASSGRPEXP_ROWID_KEY), ASSGRPEXP_ROWID_KEY, CACHE_KEY_ASSGRPDELROWIDS, null);
        // Same for the assist group; its display text was already copied above.
        if (assgrpFromCache != null) {
            AutoTransUtil.updatePageCache(getPageCache(), CACHE_KEY_ASSGRPEXP, newAutorowid, assgrpFromCache, ASSGRPEXP_ROWID_KEY,
                ENTITY_ASSGRP);
        }
    }

    /**
     * Applies defaults to a new bill: book and voucher type from the organization, voucher date
     * type 1, transfer type 1, entry sort 1, creation time, one default entry row, creator
     * department and field states. All of this is skipped when the page cache holds "true" under
     * PeriodEndingSolveUtil_exchangeBook.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel dataModel = getModel();
        DynamicObject info = dataModel.getDataEntity();
        IPageCache cache = getPageCache();
        String exchangeBookCache = cache.get("PeriodEndingSolveUtil_exchangeBook");
        if (!"true".equals(exchangeBookCache)) {
            long orgId = (Long) dataModel.getValue(Key_Orgid);
            setDefaultValueByOrg(orgId, false);
            // 凭证日期类型
            this.getModel().setValue("voucherdatetype", "1");
            // 转账类型
            info.set(Key_TranType, 1);
            // 分录排序
            info.set("voucherentrysort", 1);
            // 创建时间
            info.set("createtime", new Date());
            createNewEntryData(dataModel);
            setCreatorInfo();
            initEnableAndVisible(false);
        }
    }

    /**
     * Shows the department names of the creator; a bill without creator leaves the field alone.
     */
    private void setCreatorInfo() {
        DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
        if (creator != null) {
            Long creatorId = creator.getLong("id");
            Map<String, Object> dpt = GlFormUtil.getDptNameByUserId(creatorId);
            this.getModel().setValue("dptnames", dpt.get("dpt"));
        }
    }

    /**
     * Refreshes field states for all rows: quantity fields via enableMUT, and the assist group
     * cell enabled only for accounts with assist dimensions. The assist group column is shown when
     * at least one row has such an account. isNeedClearQty is passed on so quantity fields of rows
     * where they become locked can also be blanked.
     */
    private void initEnableAndVisible(boolean isNeedClearQty) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection coll = model.getEntryEntity(Key_Entryentity);
        boolean flag = false;
        boolean hasExp = false;
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject row = coll.get(i);
            DynamicObject accountDyn = row.getDynamicObject(accountKey);
            enableMUT(accountDyn, i, isNeedClearQty);
            if (accountDyn != null && accountDyn.getBoolean("isassist")) {
                flag = true;
                view.setEnable(Boolean.TRUE, i, new String[] {assgrpKey});
            } else {
                view.setEnable(Boolean.FALSE, i, new String[] {assgrpKey});
            }
            String dtype = row.getString(dataType);
            if (StringUtils.isNumeric(dtype)) {
                int type = Integer.parseInt(dtype);
                switch (type) {
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        hasExp = true;
                        break;
                    default:
                        break;
                }
            }
        }
        view.setVisible(flag, new String[] {"assgrp"});
        // 动态计算百分比金额类型显隐
        setPercentVisible();
    }

    /**
     * 找出转入科目有、转出科目没有的核算维度（非出不入）
     * 
     * @return 非出不入的核算维度弹性域字段
     */
    private Set<String> analyzeAccountAssgrp() {
        // Rows with data source type 2, 3, 4 or 5 count as transfer-out accounts, all others as
        // transfer-in. An account used on both sides counts as out. Example: an out account with
        // flex field f1 and an in account with f1 and f2 return {f2}.
        Set<Long> outAcctIds = new HashSet<>();
        Set<Long> inAcctIds = new HashSet<>();
        IDataModel model = this.getModel();
        DynamicObjectCollection coll = model.getEntryEntity(Key_Entryentity);
        for (DynamicObject row : coll) {
            long accountId = row.getLong(accountKey + "_" + "id");
            int rowDataType = row.getInt(dataType);
            if (5 == rowDataType || 4 == rowDataType || 3 == rowDataType || 2 == rowDataType) {
                outAcctIds.add(accountId);
            } else {
                inAcctIds.add(accountId);
            }
        }

        Set<String> transInFlexField = new HashSet<>();
        Set<String> transOutFlexField = new HashSet<>();
        QFilter fid = new QFilter("id", "in", outAcctIds).or(new QFilter("id", "in", inAcctIds));
        String sel = "checkitementry.asstactitem.flexfield flexfield, id";
        try (DataSet acctSet = QueryServiceHelper.queryDataSet("getAccountAssist", "bd_accountview", sel, new QFilter[] {fid}, null)) {
            for (Row row : acctSet) {
                String flexfield = row.getString("flexfield");
                if (flexfield == null) {
                    continue;
                }
                long acctId = row.getLong("id");
                if (outAcctIds.contains(acctId)) {
                    transOutFlexField.add(flexfield);
                } else {
                    transInFlexField.add(flexfield);
                }
            }
        }
        Set<String> notIncludeFlexField = new HashSet<>();
        for (String flexField : transInFlexField) {
            if (!transOutFlexField.contains(flexField)) {
                notIncludeFlexField.add(flexField);
            }
        }
        return notIncludeFlexField;
    }

    /**
     * Runs after data is shown: quantity field states, the current book type id saved as the
     * rollback value for a later book switch, per-type rules for all rows, row ids for rows still
     * without one, status texts, and common assist fields disabled on report rows of type 8 and 9.
     */
    @Override
    public void afterBindData(EventObject eventobject) {
        super.afterBindData(eventobject);
        this.enableEntryMUT(false);

        DynamicObject book = (DynamicObject) this.getModel().getValue(Key_BookType);
        if (book != null) {
            String bookId = book.getString("id");
            // This is the value confirmCallBack restores when a book switch is declined.
            this.getPageCache().put(CacheKey_OldBookType, bookId);
        }

        initEnableAndVisible(false);
        customSelIn(-1);
        setCreatorInfo();
        setRowIdByAccountChanged();
        setExpDesc();

        // 数据来源类型为报表取值时，公共辅助维度字段灰显
        DynamicObjectCollection autoTransEntry = getModel().getEntryEntity("autotransentry");
        // 获取所有的公共辅助维度字段
        List<String> allComAssistKeys = getModel().getDataEntityType().getAllFields().keySet().stream()
            .filter(field -> field.startsWith("comassist")).collect(Collectors.toList());
        for (int index = 0; index < autoTransEntry.size(); index++) {
            DynamicObject object = autoTransEntry.get(index);
            // 获取当前单据的数据来源类型
            String dataSourceType = object.getString("datasourcetype");
            if ("8".equals(dataSourceType) || "9".equals(dataSourceType)) {
                getView().setEnable(false, index, allComAssistKeys.toArray(new String[0]));
            }
        }
    }

    /**
     * Status texts are refreshed only once an organization is set, since the data-expression
     * lookup filters by it.
     */
    private void setExpDesc() {
        IDataModel model = this.getModel();
        long orgid = (Long) model.getValue(Key_Orgid);
        if (orgid > 0) {
            DynamicObjectCollection entries = model.getEntryEntity(Key_Entryentity);
            for (DynamicObject entry : entries) {
                qtyShowSet(entry);
                amountShowSet(entry, orgid);
            }
        }

    }

    /**
     * 数量取值显示描述
     * 
     * @param entry
     */
    private void qtyShowSet(DynamicObject entry) {
        // Marks the quantity formula display as set when the quantity type reports either the
        // formula or the report expression as set; the row is addressed by seq - 1.
        IDataModel model = getModel();
        AutoTransQtyTypeEnum curQtyType = AutoTransQtyTypeEnum.valueOfHash(entry.getString(AutoTransConstant.Entry_QTY_FROM.toString()));
        if (curQtyType.haveSet(entry.getString(AutoTransConstant.Entry_QTY_FORMULA.key))
            || curQtyType.haveSet(entry.getString(AutoTransConstant.Entry_QTY_PRT.key))) {
            model.setValue(AutoTransConstant.Entry_QTY_FormulaShow.toString(),
                ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), entry.getInt("seq") - 1);
        }
    }

    /**
     * 金额取值显示描述
     * 
     * @param entry
     * @param orgid
     */
    private void amountShowSet(DynamicObject entry, long orgid) {
        // Fills the description by data source type: 5 and 6 look for a cached or stored data
        // expression, 8 and 9 check rptexp, 10 and 11 check for an Excel setting, 12 and 13 check
        // the amount formula. Floating-percent rows with a positive key get their description
        // marked, and rows of other percent types have their key reset to 0.
        IDataModel model = getModel();
        String type = entry.getString(dataType);

        // 数据来源公式
        if ("5".equals(type) || "6".equals(type)) {
            String autoRowId = entry.getString("autorowid");
            if (StringUtils.isNotBlank(autoRowId)) {
                Object valueFromCache = AutoTransUtil.getValueFromCache(getPageCache(), CACHE_KEY_DATAEXP,
                    autoRowId, ENTITY_DATAEXP, this.getFilters(orgid, autoRowId, DATAEXP_ROWID_KEY), DATAEXP_ROWID_KEY, CACHE_KEY_DATADELROWIDS, null);
                if (StringUtils.isNotBlank(valueFromCache)) {
                    model.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), entry.getInt("seq") - 1);
                }
            }
        }
        // 报表数据取值
        switch (type) {
            case "8":
            case "9":
                String exp = (String) model.getValue("rptexp", entry.getInt("seq") - 1);
                if (kd.bos.util.StringUtils.isNotEmpty(exp)) {
                    model.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]),
                        entry.getInt("seq") - 1);
                }
                break;
            case "10":
            case "11":
                String autorowid = (String) model.getValue(Key_Rowid, entry.getInt("seq") - 1);
                // Limit 1 turns the key query into an existence check.
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys("gl_autotransexcelseting", new QFilter(Key_Rowid, "=", autorowid).toArray(),
                    null, 1);
                if (!ids.isEmpty()) {
                    model.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), entry.getInt("seq") - 1);
                }
                break;
            case "13":
            case "12":
                setBCMFormulaSetedStatus(entry.getInt("seq") - 1, AutoTransConstant.Entry_AMT_FORMULA);
                break;
            default:
                break;
        }
        // 浮动百分比设置
        String ptype = entry.getString(Key_PercentType);
        if ("1".equalsIgnoreCase(ptype)) {
            long percentExp = entry.getLong(Key_PercentExp);
            if (percentExp > 0) {
                model.setValue(Key_PercentExpDesc, ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]),
                    entry.getInt("seq") - 1);
            }
        } else {
            model.setValue(Key_PercentExp, 0L, entry.getInt("seq") - 1);
        }
    }

    /**
     * Applies what a dialog returned, chosen by the callback action id; a dialog that returns
     * nothing, such as one cancelled, changes nothing. Expression and assist group results go to
     * the page cache under their row id and are saved with the bill; report, percent, Excel and
     * formula results are written straight to the current row.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        if (e.getReturnData() == null) {
            return;
        }
        IDataModel model = this.getModel();
        int curIndex = model.getEntryCurrentRowIndex(Key_Entryentity);
        if (ENTITY_DATAEXP.equals(actionId)) {
            Map<String, Object> resultMap = (Map<String, Object>) e.getReturnData();
            if (resultMap.get("value") != null) {
                String strObj = (String) resultMap.get("value");
                String autoRowId = (String) resultMap.get("autoRowId");
                long orgid = (Long) model.getValue(Key_Orgid);
                Object oldVal = AutoTransUtil.getValueFromCache(getPageCache(), CACHE_KEY_DATAEXP,
                    autoRowId, ENTITY_DATAEXP, this.getFilters(orgid, autoRowId, DATAEXP_ROWID_KEY), DATAEXP_ROWID_KEY, CACHE_KEY_DATADELROWIDS, null);
                // Only a value differing from the current cached or stored one is cached, so
                // confirming the dialog without changes leaves the cache as it was.
                if (!strObj.equals(oldVal)) {
                    AutoTransUtil.updatePageCache(getPageCache(), CACHE_KEY_DATAEXP, autoRowId, strObj, DATAEXP_ROWID_KEY, ENTITY_DATAEXP);
                }
                int index = model.getEntryCurrentRowIndex(Key_Entryentity);
                model.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), index);
            }
        } else if (ENTITY_ASSGRP.equals(actionId)) {
            Map<String, Object> resultMap = (Map<String, Object>) e.getReturnData();
            if (resultMap.get("value") != null) {
                String expression = (String) resultMap.get("express");
                String strObj = (String) resultMap.get("value");
                // The row comes from the dialog's returned index rather than the current row, and
                // a blank index aborts with a tip.
                String indexStr = (String) resultMap.get("index");
                int index = 0;
                if (StringUtils.isBlank(indexStr)) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("返回数据有误，请重新编辑表达式。", "AutoTransEditPlugin_25", "fi-gl-formplugin", new Object[0]));
                    return;
                }
                index = Integer.parseInt(indexStr);
                String columnKey = (String) resultMap.get(ASSGRPEXP_ROWID_KEY);
                // Long descriptions are cut for display: a 150-character expression shows its
                // first 100 characters followed by "...".
                if (expression.length() > 100) {
                    expression = expression.substring(0, 100) + "...";
                }
                // The page cache entry stored directly under the row id is dropped next, before
                // the assist group map is compared.
                model.setValue(assgrpKey, expression, index);
                // 清掉缓存
                getPageCache().remove(columnKey);
                long orgid = (Long) model.getValue(Key_Orgid);
                Object oldVal = AutoTransUtil.getValueFromCache(getPageCache(), CACHE_KEY_ASSGRPEXP,
                    columnKey, ENTITY_ASSGRP, this.getFilters(orgid, columnKey, ASSGRPEXP_ROWID_KEY), ASSGRPEXP_ROWID_KEY, CACHE_KEY_ASSGRPDELROWIDS,
                    null);
                if (!strObj.equals(oldVal)) {
                    AutoTransUtil.updatePageCache(getPageCache(), CACHE_KEY_ASSGRPEXP, columnKey, strObj, ASSGRPEXP_ROWID_KEY, ENTITY_ASSGRP);
                }
            }
        } else if ("reporttovoucher".equals(actionId)) {
            String jsonresult = (String) e.getReturnData();
            if (StringUtils.isNotBlank(jsonresult)) {
                model.setValue("rptexp", jsonresult, curIndex);
                model.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), curIndex);
            }
        } else if ("reporttoqty".equals(actionId)) {
            String jsonresult = (String) e.getReturnData();
            if (StringUtils.isNotBlank(jsonresult)) {
                model.setValue("qtyrptexp", jsonresult, curIndex);
                model.setValue(QTY_FORMULA_SHOW, ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), curIndex);
            }
        } else if ("gl_autotrans_percent".equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) e.getReturnData();
            if (data != null) {
                model.setValue(Key_PercentExpDesc, ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), curIndex);
                model.setValue(Key_PercentExp, data.get("data-pk"), curIndex);
            }
        } else if ("excelvoucher".equals(actionId)) {
            model.setValue(Key_DataExpDesc, ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]), curIndex);
        } else if (AutoTransConstant.Entry_BCM_FormulaPicker.key.equals(actionId)) {// 范本公式编辑
            // The cached open type decides whether the picked formula is the amount or the
            // quantity formula; reading it also clears it.
            String formulaFieldKey = this.isAmountTypeChanged() ? AutoTransConstant.Entry_AMT_FORMULA.key : AutoTransConstant.Entry_QTY_FORMULA.key;
            this.getModel().setValue(formulaFieldKey, e.getReturnData());
            setFormulaSetStatus(formulaFieldKey);
        }
    }

    /**
     * 回填公式状态
     * 
     * @param fieldKey 金额/数量公式字段
     */
    private void setFormulaSetStatus(String fieldKey) {
        // Sets the display field paired with the formula to "set" or empty depending on the
        // current row's formula text; the quantity formula pairs with its own display, any other
        // key with the amount display.
        int curIndex = this.getModel().getEntryCurrentRowIndex(Key_Entryentity);
        String formulaStr = (String) this.getModel().getValue(fieldKey, curIndex);
        String statusStr = StringUtils.isEmpty(formulaStr) ? "" : ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]);
        String showFieldKey = AutoTransConstant.Entry_QTY_FORMULA.toString().equals(fieldKey) ? AutoTransConstant.Entry_QTY_FormulaShow.toString()
            : AutoTransConstant.Entry_AMT_FormulaShow.toString();
        this.getModel().setValue(showFieldKey, statusStr);
    }

    /**
     * 取出并清除公式窗口的打开类型，判断是否为金额公式
     * 
     * @return
     */
    private boolean isAmountTypeChanged() {
        // Reads and removes the flag, so a second call in the same flow returns false and means
        // quantity.
        String formOpenType = this.getPageCache().get("bcm-form-open-type");
        this.getPageCache().remove("bcm-form-open-type");
        return "amount".equals(formOpenType);
    }

    /**
     * 打开表单标识
     * 
     * @param isAmountChanged
     */
    private void cacheFormOpenType(boolean isAmountChanged) {
        // Written only on the amount path of preShowExeFrom; the quantity path writes nothing,
        // which isAmountTypeChanged reads as quantity.
        this.getPageCache().put("bcm-form-open-type", isAmountChanged ? "amount" : "qty");

    }

    /**
     * Only save is handled: cached expression maps and deletion lists are serialized to JSON
     * option variables under their cache keys, so the save operation can write and delete the side
     * records. Empty maps and lists are not sent.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // 缓存数据处理
        AbstractOperate operate = (AbstractOperate) args.getSource();

        if ("save".equals(operate.getOperateKey())) {

            OperateOption operateOption = OperateOption.create();

            Map<String, Object> allAssgrpExpFromCache = AutoTransUtil.getAllExpFromCache(this.getPageCache(), CACHE_KEY_ASSGRPEXP);
            if (!allAssgrpExpFromCache.isEmpty()) {
                operateOption.setVariableValue(CACHE_KEY_ASSGRPEXP, SerializationUtils.toJsonString(allAssgrpExpFromCache));
            }

            Map<String, Object> allDataExpFromCache = AutoTransUtil.getAllExpFromCache(this.getPageCache(), CACHE_KEY_DATAEXP);
            if (!allDataExpFromCache.isEmpty()) {
                operateOption.setVariableValue(CACHE_KEY_DATAEXP, SerializationUtils.toJsonString(allDataExpFromCache));
            }
            List<Object> datarowids = AutoTransUtil.getDelRowidsFromCache(getPageCache(), CACHE_KEY_DATADELROWIDS);
            if (datarowids != null && !datarowids.isEmpty()) {
                operateOption.setVariableValue(CACHE_KEY_DATADELROWIDS, SerializationUtils.toJsonString(datarowids));
                operateOption.setVariableValue(OPTION_KEY_ORG, getModel().getValue(Key_Orgid).toString());
            }
            List<Object> assgrprowids = AutoTransUtil.getDelRowidsFromCache(getPageCache(), CACHE_KEY_ASSGRPDELROWIDS);
            if (assgrprowids != null && !assgrprowids.isEmpty()) {
                operateOption.setVariableValue(CACHE_KEY_ASSGRPDELROWIDS, SerializationUtils.toJsonString(assgrprowids));
                operateOption.setVariableValue(OPTION_KEY_ORG, getModel().getValue(Key_Orgid).toString());
            }
            List<Object> perectexpids = AutoTransUtil.getDelRowidsFromCache(getPageCache(), CACHE_KEY_PERCENTDELROWIDS);
            if (perectexpids != null && !perectexpids.isEmpty()) {
                operateOption.setVariableValue(CACHE_KEY_PERCENTDELROWIDS, SerializationUtils.toJsonString(perectexpids));
            }
            operate.setOption(operateOption);
        }
    }

    /**
     * After a successful save, Excel settings whose autorowid no longer appears in any entry row
     * are deleted, the page caches are cleared so old edits are not sent again, and the view is
     * refreshed. A failed save keeps the cache, so the user's edits survive a retry.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            boolean success = args.getOperationResult().isSuccess();
            if (success) {
                // The subquery spans all of t_gl_autotransentry, so this cleanup is not limited to
                // the current bill.
                String sql =
                    "select fid from t_gl_autotransexcel where fautorowid not in (select fautorowid from t_gl_autotransentry)";
                List<Object> ids = DB.query(DBRoute.of("gl"), sql, new ResultSetHandler<List<Object>>() {
                    @Override
                    public List<Object> handle(ResultSet rs) throws Exception {
                        List<Object> list = new ArrayList<>();
                        try {
                            while (rs.next()) {
                                list.add(rs.getLong("fid"));
                            }
                        } catch (SQLException e) {
                            throw new KDException(e, BosErrorCode.sQL, new Object[] {String.format("Error:%s", e.getMessage())});
                        }
                        return list;
                    }
                });
                if (!ids.isEmpty()) {
                    // Deletion goes through the delete operation of gl_autotransexcelseting with
                    // default options.
                    OperationServiceHelper.executeOperate("delete", "gl_autotransexcelseting", ids.toArray(), OperateOption.create());
                }
                // 保存成功都需要清空缓存
                AutoTransUtil.clearCache(this.getPageCache(), CACHE_KEY_ASSGRPEXP, CACHE_KEY_DATAEXP, CACHE_KEY_DATADELROWIDS, CACHE_KEY_ASSGRPDELROWIDS,
                    CACHE_KEY_PERCENTDELROWIDS);
                this.getView().updateView();
            }
        } else if ("queryvoucher".equalsIgnoreCase(operateKey) && args.getOperationResult().isSuccess()) {
            FPFormUtil.queryVcouher(getView());
        }
    }

    /**
     * Resolves the book switch confirmation: Yes with a chosen book type switches through
     * PeriodEndingSolveUtil.exchangeBook; Yes with id "0", meaning the field was cleared, shows a
     * tip and restores the old value; No restores it too.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        switch (callBackId) {
            case Key_Confirm_ChangeBookType:
                String newBookTypeId = this.getPageCache().get(CacheKey_NewBookType);
                String oldBookTypeId = this.getPageCache().get(CacheKey_OldBookType);
                if (MessageBoxResult.Yes == result && !"0".equals(newBookTypeId)) {
                    IFormView formView = (IFormView) e.getSource();
                    PeriodEndingSolveUtil.exchangeBook(formView, newBookTypeId, Key_BookType);
                } else if (MessageBoxResult.Yes == result && "0".equals(newBookTypeId)) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请选择账簿类型。", "AutoTransEditPlugin_26", "fi-gl-formplugin", new Object[0]));
                    this.rollBackValue(Key_BookType, oldBookTypeId);
                } else {
                    this.rollBackValue(Key_BookType, oldBookTypeId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 禁用值监听
     */
    private boolean isPropertyChanged = true;

    /**
     * 回退值，回退不视为修改值
     * 
     * @param field
     */
    private void rollBackValue(String field, String odlValue) {
        // Clearing isPropertyChanged around setValue makes propertyChanged return at once, so
        // restoring the book type does not ask for confirmation again.
        isPropertyChanged = false;// 回退取消值响应
        this.getModel().setValue(field, odlValue);
        isPropertyChanged = true;
    }

    /**
     * Applies enableMUT to each row's account, touching values only when isNeedClearQty is true.
     */
    private void enableEntryMUT(boolean isNeedClearQty) {
        DynamicObjectCollection coll = getModel().getEntryEntity(Key_Entryentity);
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject row = coll.get(i);
            enableMUT(row.getDynamicObject(accountKey), i, isNeedClearQty);
        }
    }

    // 仅控制可录状态，不能控制值
    private void enableMUT(DynamicObject acct, int rowIndex, boolean isNeedClearQty) {
        // Quantity fields can open only for an account with quantity accounting on a row whose
        // data source type is below 2 or above 4; there the unit always opens, while the other
        // quantity fields also need a leaf account and a formula-kind amount. Example: a quantity
        // leaf account with a formula-kind amount opens all five fields, then a quantity taken
        // from formula or report locks qty and price again. Every other case locks all five and,
        // with isNeedClearQty, clears them.
        String[] qtyRelatedKey = {AutoTransConstant.Entry_MeasureUnit.toString(), AutoTransConstant.Entry_PRICE.toString(),
            AutoTransConstant.Entry_QTY.toString(), AutoTransConstant.Entry_QTY_FROM.toString(),
            AutoTransConstant.Entry_QTY_FormulaShow.toString()};
        AutoTransScheme scheme = this.getScheme();
        boolean isFormulaKind = AutoTransAmtTypeEnum.checkIfFormulaKind(scheme.getAmtFromType(rowIndex));

        if (acct != null) {
            String srcTypeStr = (String) this.getModel().getValue(dataType, rowIndex);
            // parseInt throws when a row with an account has no data source type.
            int srcType = Integer.parseInt(srcTypeStr);
            boolean notTransOutByRate = srcType < 2 || srcType > 4;
            if (acct.getBoolean("isqty") && notTransOutByRate) {
                this.getView().setEnable(Boolean.TRUE, rowIndex, new String[] {"measureunitid"});// 都要录计量单位
                // 末级科目且金额取值为公式类时，数量相关字段可录
                if (acct.getBoolean("isleaf") && isFormulaKind) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, qtyRelatedKey);
                    String qtyTypeValue = (String) this.getModel().getValue(AutoTransConstant.Entry_QTY_FROM.key, rowIndex);
                    if (AutoTransQtyTypeEnum.formula == AutoTransQtyTypeEnum.valueOfHash(qtyTypeValue)
                        || AutoTransQtyTypeEnum.report == AutoTransQtyTypeEnum.valueOfHash(qtyTypeValue)) {
                        getView().setEnable(false, rowIndex, new String[] {AutoTransConstant.Entry_QTY.key, AutoTransConstant.Entry_PRICE.key});
                    }
                } else {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, qtyRelatedKey);
                    if (isNeedClearQty) {
                        this.clearQtyRelateFields(qtyRelatedKey, rowIndex);
                    }
                }
                return;
            }
        }
        // 数量相关字段不可录
        this.getView().setEnable(Boolean.FALSE, rowIndex, qtyRelatedKey);
        if (isNeedClearQty) {
            this.clearQtyRelateFields(qtyRelatedKey, rowIndex);
        }
    }

    /**
     * A new scheme is built from the full data entity on every call, so it reflects the latest row
     * values.
     */
    private AutoTransScheme getScheme() {
        AutoTransScheme autoTransScheme = new AutoTransScheme(getModel().getDataEntity(true));
        return autoTransScheme;
    }

    /**
     * 新增一行分录并填充默认值
     * 
     * @param dataModel
     * @return
     */
    protected int createNewEntryData(IDataModel dataModel) {
        // 增加一行
        int rowindex = dataModel.createNewEntryRow(Key_Entryentity);
        // 填充默认值
        initEntryDefaultData(rowindex);

        return rowindex;
    }

    /**
     * Defaults for a new row: data source type 2, assist transfer type 2 and percent "100%".
     * Indexes beyond the entry size or below 0 are ignored.
     */
    protected void initEntryDefaultData(int rowIndex) {
        IDataModel dataModel = this.getModel();
        if (dataModel.getDataEntity(true).getDynamicObjectCollection(Key_Entryentity).size() < (rowIndex + 1)) {
            return;
        }
        if (rowIndex > -1) {
            // 数据来源
            dataModel.setValue(dataType, 2, rowIndex);
            // 分录类型为结转本年
            dataModel.setValue(assgrpType, 2, rowIndex);
            // 转账比例
            dataModel.setValue(Key_Percent, "100%", rowIndex);
        }
    }

    /**
     * New rows get defaults, then quantity field states are refreshed for all rows and missing row
     * ids are filled.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowData : rowDataEntities) {
            int rowIndex = rowData.getRowIndex();
            initEntryDefaultData(rowIndex);
        }
        enableEntryMUT(false);
        setRowIdByAccountChanged();
    }

    /**
     * Gives every row without autorowid a new UUID; existing ids are kept, since side records
     * point to them.
     */
    private void setRowIdByAccountChanged() {
        IDataModel model = this.getModel();
        DynamicObjectCollection coll = model.getEntryEntity(Key_Entryentity);
        int i = 0;
        for (DynamicObject row : coll) {
            String rowId = row.getString(Key_Rowid);
            if (StringUtils.isBlank(rowId)) {
                model.setValue(Key_Rowid, getRowId(), i);
            }
            i++;
        }
    }

    /**
     * Row ids are random UUID strings, which keeps each side record tied to one row.
     */
    private String getRowId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // rollBackValue turns this off while it restores a value.
        if (!this.isPropertyChanged) {// 根据回退取值
            return;
        }

        IDataModel model = getModel();
        String propName = e.getProperty().getName();

        // Only the first change of the change set is read, so its row index applies to the whole
        // event.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();

        switch (propName) {
            case "org":
                // Only an organization chosen as an object triggers defaults; clearing it does
                // nothing here. setDefaultBook true lets a pending newBookId from the page cache
                // win over the computed default.
                if (newValue instanceof DynamicObject) {
                    DynamicObject newOrg = (DynamicObject) newValue;
                    long orgId = newOrg.getLong("id");
                    setDefaultValueByOrg(orgId, true);
                }
                break;
            case "assisttranstype":
                // Value "2" opens the assist group editor first; the group is then cleared and
                // field states refreshed for every value.
                if ("2".equals(newValue)) {// 结转本年
                    handleShowAssgrpValue(model, rowIndex);
                }
                changedAcctClearAssist(rowIndex);
                initEnableAndVisible(false);
                break;
            case "assgrp":
                // Blanking the text also drops the cached record and marks the stored one for
                // deletion.
                if (newValue instanceof String && "".equals(String.valueOf(newValue))) {// 清除核算维度
                    changedAcctClearAssist(rowIndex);
                }
                break;
            case "datasourcetype":
                String type = (String) newValue;
                // true lets quantity fields that become locked be cleared.
                this.preShowExeFrom(type, rowIndex, true);
                break;
            // An account change fills a missing row id and resets the row's unit, price, quantity
            // type and quantity; with no account only the currency is cleared and the rest is
            // skipped.
            case "accountid":
                // 持久化行标识
                this.setRowIdByAccountChanged();
                // 重置计量单位、单价、数量取值类型及数量
                this.initMUT(rowIndex);
                DynamicObject account = (DynamicObject) newValue;
                if (account == null) {
                    // 清空币别
                    model.setValue("currencyid", null, rowIndex);

                    return;
                }
                // 界面选择科目影响逻辑
                initEnableAndVisible(true);
                // 默认币别
                setDefaultCurrency(rowIndex);
                DynamicObject oldaccount = (DynamicObject) oldValue;
                // The assist group is cleared only when the assist item lists differ; for Excel
                // types the row's setting is deleted at once, not at save, and the Excel dialog
                // reopens.
                boolean isNeedClearAssist = this.isNeedClearAssist(account, oldaccount);
                if (isNeedClearAssist) {
                    this.changedAcctClearAssist(rowIndex);
                    // 删除Excel取值设置并重新设置
                    String type1 = (String) model.getValue(dataType, rowIndex);
                    if (11 == Integer.parseInt(type1) || 10 == Integer.parseInt(type1)) {
                        String autorowid = (String) model.getValue(Key_Rowid, rowIndex);
                        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("gl_autotransexcelseting",
                            new QFilter(Key_Rowid, "=", autorowid).toArray(), null, 1);
                        if (!ids.isEmpty()) {
                            OperationServiceHelper.executeOperate("delete", "gl_autotransexcelseting", ids.toArray(), OperateOption.create());
                        }
                        showExcelExp(rowIndex);
                    }
                }
                break;
            case Key_Percent:
                // The percent rule uses the entry's current row, or the last row when none is
                // current, rather than the change set's row.
                int currentRowIndex = model.getEntryCurrentRowIndex(Key_Entryentity);
                if (currentRowIndex < 0) {
                    currentRowIndex = model.getEntryRowCount(Key_Entryentity) - 1;
                }
                // 填写规则 X% 或 X
                String percent = (String) model.getValue(Key_Percent, currentRowIndex);
                BigDecimal hundred = new BigDecimal("100");
                // Rules: "30" becomes "30%", "130" is cleared, "130%" and "-5%" become zero, text
                // that is not a number becomes 100, and "0%" or empty is left as is. Setting "30%"
                // fires this handler again, where it passes the checks.
                if (percent != null && !percent.trim().isEmpty() && !percent.equals("0%")) {
                    try {
                        if (percent.indexOf('%') == -1) {
                            if (hundred.compareTo(new BigDecimal(percent)) < 0) {
                                model.setValue(Key_Percent, null, currentRowIndex);
                                this.getView().showTipNotification(
                                    ResManager.loadKDString("转账比例不能超过100%，请重新输入。", "AutoTransEditPlugin_27", "fi-gl-formplugin", new Object[0]));
                                return;
                            } else {
                                model.setValue(Key_Percent, percent + "%", currentRowIndex);
                            }
                        } else {
                            String[] percetStr = percent.split("%");
                            if (percetStr.length > 0) {
                                if (hundred.compareTo(new BigDecimal(percetStr[0])) < 0) {
                                    model.setValue(Key_Percent, BigDecimal.ZERO, currentRowIndex);
                                    this.getView().showTipNotification(
                                        ResManager.loadKDString("转账比例不能超过100%，请重新输入。", "AutoTransEditPlugin_27", "fi-gl-formplugin", new Object[0]));
                                    return;
                                } else if (BigDecimal.ZERO.compareTo(new BigDecimal(percetStr[0])) > 0) {
                                    model.setValue(Key_Percent, BigDecimal.ZERO, currentRowIndex);
                                    this.getView().showTipNotification(
                                        ResManager.loadKDString("比例不能为负数。", "AutoTransEditPlugin_33", "fi-gl-formplugin", new Object[0]));
                                    return;
                                }
                            }
                        }
                    } catch (Exception e2) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请输入数值。", "AutoTransEditPlugin_28", "fi-gl-formplugin", new Object[0]));
                        model.setValue(Key_Percent, hundred, currentRowIndex);
                        return;
                    }
                }
                break;
            case Key_BookType:
                // The ids are stored as strings and the user's answer is handled in
                // confirmCallBack; the return skips any further handling.
                long newBookTypeId = 0;
                long oldBookTypeId = 0;
                if (newValue instanceof DynamicObject) {
                    newBookTypeId = ((DynamicObject) newValue).getLong("id");
                }
                if (oldValue instanceof DynamicObject) {
                    oldBookTypeId = ((DynamicObject) oldValue).getLong("id");
                }
                getPageCache().put(CacheKey_NewBookType, String.valueOf(newBookTypeId));
                getPageCache().put(CacheKey_OldBookType, String.valueOf(oldBookTypeId));
                getView().showConfirm(
                    ResManager.loadKDString("账簿切换，将清除单据信息，是否确认切换？", "AutoTransEditPlugin_29", "fi-gl-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(Key_Confirm_ChangeBookType, this));
                return;
            case Key_PercentType:
                // 浮动百分比，手动录入反向清除
                if (newValue == null || !"1".equalsIgnoreCase((String) newValue)) {
                    // setPercentVisible then recomputes the visibility of both percent columns.
                    model.setValue(Key_PercentExpDesc, "", rowIndex);
                }
                setPercentVisible();
                break;
            case ENTRY_QTY:
                // The price reset is wrapped in beginInit/endInit so the price handler below does
                // not react to it.
                model.beginInit();
                model.setValue(ENTRY_PRICE, 0, rowIndex);
                model.endInit();
                break;
            case ENTRY_PRICE:// 单价变化后处理金额
                this.afterPriceChanged(rowIndex);
                break;
            case "qtyfrom":
                afterQtyFromChanged(e);
                break;
            case "bcmformulajson":
            case "qtyformula":
                afterFormulaChanged(e);
                break;
            default:
                break;

        }
    }

    /**
     * 单价变化后，固定值时数量归零，其余类型单价归零
     * 
     * @param rowIndex
     */
    private void afterPriceChanged(int rowIndex) {
        // Reads the quantity type of the current row and writes zero inside beginInit/endInit so
        // this write does not fire the handlers again; the entry grid is refreshed afterwards so
        // the zero shows.
        IDataModel model = this.getModel();
        // 获取数量取值类型，判断清空参数信息
        AutoTransQtyTypeEnum qtyFrom = AutoTransQtyTypeEnum
            .valueOfHash((String) this.getModel().getValue(AutoTransConstant.Entry_QTY_FROM.toString()));
        // 固定值时，改变单价则清空数量，其余类型均清空单价
        PropertyKey propToSetZero = qtyFrom == AutoTransQtyTypeEnum.fixValue ? AutoTransConstant.Entry_QTY : AutoTransConstant.Entry_PRICE;
        model.beginInit();
        model.setValue(propToSetZero.key, 0, rowIndex);
        model.endInit();
        getView().updateView(Key_Entryentity);
    }

    /**
     * 公式改变处理（金额公式/数量公式）
     * 
     * @param e
     */
    private void afterFormulaChanged(PropertyChangedArgs e) {
        // 公式字段 - 公式说明字段映射关系
        Map<String, PropertyKey> formula2ShowFieldMap = new HashMap<>(4);
        // Maps each formula field to its display field; when the new value is not null the display
        // of the changed row is set to "set", and a cleared formula leaves the display as it was.
        formula2ShowFieldMap.put(AutoTransConstant.Entry_AMT_FORMULA.key, AutoTransConstant.Entry_AMT_FormulaShow);
        formula2ShowFieldMap.put(AutoTransConstant.Entry_QTY_FORMULA.key, AutoTransConstant.Entry_QTY_FormulaShow);

        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String changedProp = e.getProperty().getName();
        // 回填公式状态
        if (e.getChangeSet()[0].getNewValue() != null) {
            this.setFormulaSetStatus(rowIndex, formula2ShowFieldMap.get(changedProp));
        }
    }

    /**
     * 数量取值类型为公式或报表时，弹出编辑窗口
     * 
     * @param e
     */
    private void afterQtyFromChanged(PropertyChangedArgs e) {
        // Returns at once while copyLine sets values, so copying a row opens no editor. Otherwise
        // the row's fields are re-enabled for the new type, and formula and report types open
        // their editors.
        if (getPageCache().get("copy") != null) {
            return;
        }
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        AutoTransQtyTypeEnum changedValue = AutoTransQtyTypeEnum.valueOfHash((String) changeData.getNewValue());
        switch (changedValue) {
            case formula:
                dealEditChangeAfterQtyFromChanged(AutoTransQtyTypeEnum.formula, rowIndex);
                showBcmFormularEdit(changeData.getRowIndex(), false);
                break;
            case fixValue:
                dealEditChangeAfterQtyFromChanged(AutoTransQtyTypeEnum.fixValue, rowIndex);
                break;
            case report:
                dealEditChangeAfterQtyFromChanged(AutoTransQtyTypeEnum.report, rowIndex);
                showRptExp(rowIndex, true);
                break;
            default:
        }
    }

    /**
     * Fixed value enables qty and price and disables the formula display; formula and report do
     * the opposite. The quantity, report expression and display are then cleared.
     */
    protected void dealEditChangeAfterQtyFromChanged(AutoTransQtyTypeEnum qtyType, int rowIndex) {
        boolean changeToFixValue = AutoTransQtyTypeEnum.fixValue.valueEquals(qtyType);
        getView().setEnable(changeToFixValue, rowIndex, AutoTransConstant.Entry_QTY.key);
        getView().setEnable(changeToFixValue, rowIndex, AutoTransConstant.Entry_PRICE.key);
        getView().setEnable(!changeToFixValue, rowIndex, new String[] {AutoTransConstant.Entry_QTY_FormulaShow.key});

        getModel().setValue(AutoTransConstant.Entry_QTY.key, 0);
        getModel().setValue("qtyrptexp", null);
        getModel().setValue(AutoTransConstant.Entry_QTY_FormulaShow.key, null);
    }

    /**
     * The percent column shows when any row's type is not "1", the description column when any
     * row's type is not "0". Example: rows of type "0" only show percent and hide the description;
     * a mix of both types shows both.
     */
    private void setPercentVisible() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(Key_Entryentity);
        Boolean visible = false;
        Boolean visibleExp = false;
        for (DynamicObject row : entryEntity) {
            String type = row.getString(Key_PercentType);
            if (!"0".equalsIgnoreCase(type)) {
                visibleExp = true;
            }
            if (!"1".equalsIgnoreCase(type)) {
                visible = true;
            }
        }
        getView().setVisible(visible, "percent");
        getView().setVisible(visibleExp, Key_PercentExpDesc);
    }

    /**
     * 判断科目变化后是否需要清除核算维度标签
     * 
     * @param account 新科目
     * @param oldaccount 旧科目
     * @return 需要则true否则false
     */
    private boolean isNeedClearAssist(DynamicObject account, DynamicObject oldaccount) {
        // True when the old account is null, either account has no assist items, or the item id
        // lists differ in content or order: [a, b] against [b, a] counts as changed, since
        // Arrays.equals compares position by position.
        boolean flag = true;
        if (oldaccount == null) {
            return flag;
        }
        List<Long> oldAssistId = new ArrayList<>();
        DynamicObjectCollection oldAssists = oldaccount.getDynamicObjectCollection("checkitementry");
        for (DynamicObject oldAssist : oldAssists) {
            oldAssistId.add(oldAssist.getDynamicObject("asstactitem").getLong("id"));
        }
        List<Long> newAssistId = new ArrayList<>();
        DynamicObjectCollection newAssists = account.getDynamicObjectCollection("checkitementry");
        for (DynamicObject newAssist : newAssists) {
            newAssistId.add(newAssist.getDynamicObject("asstactitem").getLong("id"));
        }
        if (oldAssistId.isEmpty() || newAssistId.isEmpty()) {
            return flag;
        } else {
            Long[] oldArray = oldAssistId.toArray(new Long[0]);
            Long[] newArray = newAssistId.toArray(new Long[0]);
            flag = !Arrays.equals(oldArray, newArray);
        }
        return flag;
    }

    /**
     * Refreshes field states, then opens the editor for the row's data source type unless copyLine
     * is setting values; types without an editor clear the description. Report types 8 and 9 also
     * clear and lock common assist fields, other types unlock them. customSelIn then applies the
     * per-type locks on this row.
     */
    private void preShowExeFrom(String type, int rowIndex, boolean isNeedClearQty) {
        initEnableAndVisible(isNeedClearQty);
        IDataModel model = this.getModel();
        if (!StringUtils.isBlank(type)) {
            int typeInt = Integer.parseInt(type);
            switch (typeInt) {
                case 5:
                case 6:
                    if (getPageCache().get("copy") == null) {
                        showAccountExp(rowIndex);
                    }
                    break;
                case 8:
                case 9:
                    if (getPageCache().get("copy") == null) {
                        showUnSupportComAssistTip();
                        showRptExp(rowIndex, false);
                    }
                    break;
                case 10:
                case 11:
                    if (getPageCache().get("copy") == null) {
                        showExcelExp(rowIndex);
                    }
                    break;
                case 12:
                case 13:
                    if (getPageCache().get("copy") == null) {
                        cacheFormOpenType(true);
                        showBcmFormularEdit(rowIndex, true);
                        setBCMFormulaSetedStatus(rowIndex, AutoTransConstant.Entry_AMT_FORMULA);
                    }
                    break;
                default:
                    model.setValue(Key_DataExpDesc, "", rowIndex);
                    break;
            }

            // 报表取值时不可选择公共辅助维度
            List<String> allComAssistKeys = model.getDataEntityType().getAllFields().keySet()
                .stream().filter(field -> field.startsWith("comassist")).collect(Collectors.toList());
            if (typeInt != 9 && typeInt != 8) {
                getView().setEnable(true, rowIndex, allComAssistKeys.toArray(new String[0]));
            } else {
                for (String comAssistKey : allComAssistKeys) {
                    getModel().setValue(comAssistKey, null, rowIndex);
                }
                getView().setEnable(false, rowIndex, allComAssistKeys.toArray(new String[0]));
            }
        }
        // 对类型筛选
        customSelIn(rowIndex);
    }

    /**
     * 设置已设置字段
     * 
     * @param rowIndex 行索引
     * @param prop 属性
     */
    private void setBCMFormulaSetedStatus(int rowIndex, PropertyKey prop) {
        // Shows whether the row's formula field is filled in the data expression description,
        // clearing it when empty.
        String curFormulaJson = (String) this.getModel().getValue(prop.toString(), rowIndex);
        String statusStr = "";
        if (!StringUtils.isEmpty(curFormulaJson)) {
            statusStr = ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]);
        }
        this.getModel().setValue(Key_DataExpDesc, statusStr, rowIndex);
    }

    /**
     * Writes "set" into the given display field; afterFormulaChanged calls it only when the new
     * value is not null.
     */
    private void setFormulaSetStatus(int rowIndex, PropertyKey prop) {
        String statusStr = ResManager.loadKDString("已设置", "AutoTransEditPlugin_19", "fi-gl-formplugin", new Object[0]);
        this.getModel().setValue(prop.toString(), statusStr, rowIndex);
    }

    /**
     * 当前行弹出范本公式编辑；编辑数量公式时，仅在数量取值类型为公式时弹出
     */
    private void showBcmFormularEdit(int rowIndex, boolean isAmountValue) {
        // A quantity formula opens only when the row's quantity type is formula; amount formulas
        // open unconditionally. The current formula goes in as txtadvance, and the result returns
        // to closedCallBack under the picker's form id.
        AutoTransQtyTypeEnum qtyFrom =
            AutoTransQtyTypeEnum.valueOfHash((String) this.getModel().getValue(AutoTransConstant.Entry_QTY_FROM.key, rowIndex));
        if (!isAmountValue && qtyFrom != AutoTransQtyTypeEnum.formula) {
            return;
        }
        String formulaFieldKey = isAmountValue ? AutoTransConstant.Entry_AMT_FORMULA.toString() : AutoTransConstant.Entry_QTY_FORMULA.toString();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(AutoTransConstant.Entry_BCM_FormulaPicker.toString());
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("txtadvance", this.getModel().getValue(formulaFieldKey, rowIndex));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, AutoTransConstant.Entry_BCM_FormulaPicker.toString()));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Index -1 applies the rules to every row, any other index to that row alone. Types 7 and 13
     * fix the assist transfer type to "2" and lock it; type 7 also locks percent to "100%" and
     * percent type to "0". Rows with a blank type are skipped.
     */
    private void customSelIn(int index) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (index == -1) {
            int count = model.getEntryRowCount(Key_Entryentity);
            for (int i = 0; i < count; i++) {
                String type = (String) model.getValue(dataType, i);
                if (!StringUtils.isBlank(type)) {
                    int typeInt = Integer.parseInt(type);
                    if (7 == typeInt || 13 == typeInt) {
                        model.setValue(assgrpType, "2", i);// 结转本年
                        view.setEnable(Boolean.FALSE, i, new String[] {assgrpType});
                    } else {
                        view.setEnable(Boolean.TRUE, i, new String[] {assgrpType});
                    }
                    // 锁死转账比例为100%
                    if (7 == typeInt) {
                        view.setEnable(Boolean.FALSE, i, new String[] {Key_Percent, Key_PercentType});
                        model.setValue(Key_Percent, "100%", i);
                        model.setValue(Key_PercentType, "0", i);
                    } else {
                        view.setEnable(Boolean.TRUE, i, new String[] {Key_Percent, Key_PercentType});
                    }
                }
            }
        } else {
            String type = (String) model.getValue(dataType, index);
            if (!StringUtils.isBlank(type)) {
                int typeInt = Integer.parseInt(type);
                if (7 == typeInt || 13 == typeInt) {
                    model.setValue(assgrpType, "2", index);// 结转本年
                    view.setEnable(Boolean.FALSE, index, new String[] {assgrpType});
                } else {
                    view.setEnable(Boolean.TRUE, index, new String[] {assgrpType});
                }
                if (7 == typeInt) {
                    view.setEnable(Boolean.FALSE, index, new String[] {Key_Percent, Key_PercentType});
                    model.setValue(Key_Percent, "100%", index);
                    model.setValue(Key_PercentType, "0", index);
                } else {
                    view.setEnable(Boolean.TRUE, index, new String[] {Key_Percent, Key_PercentType});
                }
            }
        }
    }



    /**
     * Drops the assist group of a row: the text is blanked, the cached edit removed, and the row
     * id recorded so the stored record is deleted at save.
     */
    private void changedAcctClearAssist(int index) {
        IDataModel model = this.getModel();
        model.setValue(assgrpKey, "", index);
        // 缓存数据
        String rowIdVal = (String) model.getValue(Key_Rowid, index);
        AutoTransUtil.removePageCache(getPageCache(), CACHE_KEY_ASSGRPEXP, rowIdVal);
        // 记录删除，以便保存时处理
        List<Object> rowids = new ArrayList<>();
        rowids.add(rowIdVal);
        AutoTransUtil.cacheDelRowids(getPageCache(), CACHE_KEY_ASSGRPDELROWIDS, rowids);
    }

    /**
     * The book's base currency is the default, or 0 when the book cannot be found; an account
     * limited to designated currencies uses its first listed currency instead.
     */
    private void setDefaultCurrency(int currentRowIndex) {
        // 默认带入账簿的本位币；科目为指定币别时带入科目的第一个币别
        IDataModel model = this.getModel();
        long orgId = (Long) model.getValue(Key_Orgid);
        long bookTypeId = (Long) model.getValue(Key_Booktyepid);
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        long defaultCrrc = book == null ? 0 : book.getBaseCurrencyId();
        // 带入科目的币别
        DynamicObject accoutDyn = (DynamicObject) this.getModel().getValue(accountKey, currentRowIndex);
        if (accoutDyn != null && "descurrency".equals(accoutDyn.get("acctcurrency"))) {
            DynamicObjectCollection coll = (DynamicObjectCollection) accoutDyn.get("currencyentry");
            if (coll.size() > 0) {
                defaultCrrc = coll.get(0).getLong("currency_id");
            }
        }
        model.setValue("currencyid", defaultCrrc, currentRowIndex);
    }

    private AccountBookInfo getAcctBook() {
        IDataModel model = this.getModel();
        long orgId = (Long) model.getValue(Key_Orgid);
        long bookTypeId = (Long) model.getValue(Key_Booktyepid);
        return AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
    }

    /**
     * 科目变化后，重置当前行的计量单位、单价、数量取值类型及数量
     */
    private void initMUT(int rowIndex) {
        // After an account change the row's unit is taken from the account only if it uses
        // quantity accounting and the amount is formula-kind, else cleared; price, quantity type
        // and quantity are cleared in all cases.
        DynamicObject acctDyo = (DynamicObject) this.getModel().getValue(AutoTransConstant.Entry_Key_Account.toString(), rowIndex);
        AutoTransScheme scheme = this.getScheme();
        boolean isFormulaKind = AutoTransAmtTypeEnum.checkIfFormulaKind(scheme.getAmtFromType(rowIndex));

        // 数量核算科目且金额取值为公式类时取科目的计量单位
        Object measureUnitToSet = null;
        if (acctDyo != null && acctDyo.getBoolean("isqty") && isFormulaKind) {
            measureUnitToSet = acctDyo.get("measureunit");
        }
        getModel().setValue(AutoTransConstant.Entry_MeasureUnit.toString(), measureUnitToSet, rowIndex);
        // 单价-默认为空
        getModel().setValue(AutoTransConstant.Entry_PRICE.toString(), null, rowIndex);
        // 数量取值类型
        getModel().setValue(AutoTransConstant.Entry_QTY_FROM.toString(), null, rowIndex);

        final String EntryQty = AutoTransConstant.Entry_QTY.toString();
        // 数量
        getModel().setValue(EntryQty, null, rowIndex);

    }

    /**
     * The entry's current row decides which row a click refers to.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = getModel();
        int index = model.getEntryCurrentRowIndex(Key_Entryentity);
        if ("imageap".equals(key)) {
            // The thumbs-up is recorded for the bill's creator only when GLFabulousOperation
            // allows it, and the heart count is refreshed.
            long creator = ((DynamicObject) getModel().getValue("creator")).getLong("id");
            if (GLFabulousOperation.isCanThumbUp(creator, formId)) {
                GLFabulousOperation.createFabulous(creator, formId);
                setDefaultHeart();
            }
        } else if (assgrpKey.equals(key)) {
            handleShowAssgrpValue(model, index);
        } else if (Key_DataExpDesc.equals(key)) {
            String type = (String) model.getValue(dataType, index);
            // Reopening from the description passes false so existing quantity values stay.
            preShowExeFrom(type, index, false);
        } else if (Key_PercentExpDesc.equalsIgnoreCase(key)) {
            showPercentExp(index);
        } else if (AutoTransConstant.Entry_QTY_FormulaShow.toString().equals(key)) {
            // 单击编辑数量公式时，按数量取值类型打开对应编辑页面
            AutoTransQtyTypeEnum qtyType = AutoTransQtyTypeEnum.valueOfHash((String) this.getModel().getValue("qtyfrom"));
            if (AutoTransQtyTypeEnum.formula.valueEquals(qtyType)) {
                showBcmFormularEdit(index, false);
            } else if (AutoTransQtyTypeEnum.report.valueEquals(qtyType)) {
                showRptExp(index, true);
            }
        }
    }

    /**
     * Opens the percent expression bill only when organization and book type are set; a positive
     * stored key opens that record, otherwise a new one. Organization and book go in as
     * parameters, and closedCallBack stores the returned key.
     */
    private void showPercentExp(int index) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("gl_autotrans_percent");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        IDataModel model = this.getModel();
        long orgId = (Long) model.getValue(Key_Orgid);
        long bookstypeId = (Long) model.getValue(Key_Booktyepid);
        if (orgId > 0 && bookstypeId > 0) {
            long pk = (Long) model.getValue(Key_PercentExp, index);
            if (pk > 0) {
                parameter.setPkId(pk);
            }
            Map<String, Object> map = new HashMap<>();
            map.put("param-org", orgId);
            map.put("param-book", bookstypeId);
            parameter.setCustomParams(map);
            parameter.setCloseCallBack(new CloseCallBack(this, "gl_autotrans_percent"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * For an account with assist dimensions the column is shown, and the editor opens only if
     * AutoTransEditHelper.canSetAssgrp allows it, given the dimensions found on transfer-in but
     * not transfer-out accounts across all rows.
     */
    private void handleShowAssgrpValue(IDataModel model, int index) {
        DynamicObject accountDyn = (DynamicObject) model.getValue(accountKey, index);
        boolean isAssist = accountDyn != null && accountDyn.getBoolean("isassist");
        if (isAssist) {
            getView().setVisible(Boolean.TRUE, new String[] {assgrpKey});
            new AutoTransEditHelper();
            if (AutoTransEditHelper.canSetAssgrp((DynamicObject) model.getValue(accountKey, index),
                (String) model.getValue(assgrpType, index), (String) model.getValue(dataType, index), analyzeAccountAssgrp())) {
                showAssgrpValue(index, new HashSet<>());
            }
        }
    }

    /** 打开Excel取值设置 */
    private void showExcelExp(int index) {
        // Without an account the data source type falls back to 1 and a tip shows. Otherwise the
        // account id, row id and the existing setting's key, when one exists, are passed so the
        // dialog edits that setting.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject acct = (DynamicObject) model.getValue(accountKey, index);
        if (acct == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择科目", "AutoTransEditPlugin_30", "fi-gl-formplugin", new Object[0]));
            model.setValue(dataType, 1, index);
            return;
        }
        BillShowParameter param = new BillShowParameter();
        param.setCustomParam(accountKey, acct.getLong("id"));
        String autorowid = (String) model.getValue(Key_Rowid, index);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("gl_autotransexcelseting",
            new QFilter(Key_Rowid, "=", autorowid).toArray(), null, 1);
        if (!ids.isEmpty()) {
            param.setPkId(ids.get(0));
        }
        param.setCustomParam(Key_Rowid, autorowid);
        param.setFormId("gl_autotransexcelseting");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "excelvoucher"));
        this.getView().showForm(param);
    }

    /**
     * 设置报表数据取值公式
     * 
     * @param index
     * @param isQty 数量参数取值公式
     */
    private void showRptExp(int index, boolean isQty) {
        // Quantity mode edits qtyrptexp and returns under "reporttoqty"; otherwise rptexp is
        // edited under "reporttovoucher".
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_reporttovoucher");
        param.getOpenStyle().setShowType(ShowType.Modal);
        String rptexp = (String) this.getModel().getValue("rptexp", index);
        String actionId = "reporttovoucher";
        if (isQty) {
            actionId = "reporttoqty";
            rptexp = (String) this.getModel().getValue("qtyrptexp", index);
        }

        if (rptexp != null) {
            param.setCustomParam("rptexp", rptexp);
        }
        param.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(param);
    }

    /**
     * Opens the data expression dialog only when organization, book type and account book are
     * present. Its parameters include the cached or stored expression, account table and base
     * currency, and, for each common assist field of the account table, the ids currently on the
     * row, so the dialog starts from the row's values.
     */
    private void showAccountExp(int index) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 按核算组织、账簿类型加载公辅字段
        long orgId = (Long) model.getValue(Key_Orgid);
        long bookTypeId = (Long) model.getValue(Key_Booktyepid);
        if (orgId == 0) {
            view.showTipNotification(ResManager.loadKDString("核算主体不能为空。", "AutoTransEditPlugin_31", "fi-gl-formplugin", new Object[0]));
            return;
        }
        if (bookTypeId == 0) {
            view.showTipNotification(ResManager.loadKDString("账簿类型不能为空。", "AutoTransEditPlugin_32", "fi-gl-formplugin", new Object[0]));
            return;
        }
        AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        if (bookInfo == null) {
            return;
        }

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("gl_autotransexpression");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String accountRowId = (String) model.getValue(Key_Rowid, index);

        MainEntityType dataExpEntityType = EntityMetadataCache.getDataEntityType(ENTITY_DATAEXP);
        long accountTableId = bookInfo.getAccountTableId();
        dataExpEntityType = (MainEntityType) ComAssistTableService
            .modifyEntityType(ComAssistTable.get(accountTableId), dataExpEntityType);
        Map<String, Object> map = new HashMap<>(16);
        Object valueFromCache = AutoTransUtil.getValueFromCache(getPageCache(), CACHE_KEY_DATAEXP, accountRowId,
            ENTITY_DATAEXP, this.getFilters(orgId, accountRowId, DATAEXP_ROWID_KEY), DATAEXP_ROWID_KEY, CACHE_KEY_DATADELROWIDS, dataExpEntityType);
        map.put("value", valueFromCache);
        map.put("org", orgId);
        map.put("accountTableId", accountTableId);
        map.put("baseCurrency", bookInfo.getBaseCurrencyId());
        map.put("index", index);
        map.put("autoRowId", accountRowId);
        Set<String> comAssistFieldSet = dataExpEntityType.getAllFields().keySet().stream()
            .filter(field -> field.startsWith("comassist")).collect(Collectors.toSet());
        for (String comAssistField : comAssistFieldSet) {
            DynamicObjectCollection values = (DynamicObjectCollection) model.getValue(comAssistField, index);
            List<Long> comAssistIdList = new ArrayList<>(8);
            if (CollectionUtils.isNotEmpty(values)) {
                for (DynamicObject value : values) {
                    comAssistIdList.add(value.getLong("fbasedataid_id"));
                }
            }
            map.put(comAssistField, comAssistIdList);
        }
        parameter.setCustomParams(map);
        parameter.setCloseCallBack(new CloseCallBack(this, "gl_autotransexpression"));
        this.getView().showForm(parameter);
    }

    /**
     * Passes organization, row index as text, account, row id and book type to the assist group
     * dialog; with no cached or stored record "donotquery" is set instead of a value. The result
     * returns to closedCallBack under ENTITY_ASSGRP.
     */
    public void showAssgrpValue(int index, Set<String> notIncludeFlexField) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gl_finalprocess_assgrp");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        IDataModel model = this.getModel();
        long orgId = (Long) model.getValue(Key_Orgid);
        String accountRowId = (String) model.getValue(Key_Rowid, index);
        long bookstypeId = (Long) model.getValue(Key_Booktyepid);
        Map<String, Object> map = new HashMap<>();
        map.put("type", Key_Entryentity);
        map.put("index", index + "");
        map.put("orgId", orgId);
        map.put("accountId", model.getValue(accountKey + "_id") + "");
        map.put("accountRowId", accountRowId);
        map.put("bookstypeId", bookstypeId);
        Object valueFromCache = AutoTransUtil.getValueFromCache(getPageCache(), CACHE_KEY_ASSGRPEXP, accountRowId, ENTITY_ASSGRP,
            this.getFilters(orgId, accountRowId, ASSGRPEXP_ROWID_KEY), ASSGRPEXP_ROWID_KEY, CACHE_KEY_ASSGRPDELROWIDS, null);
        if (valueFromCache != null) {
            map.put("value", valueFromCache);
        } else {
            map.put("donotquery", true);
        }
        parameter.setCustomParams(map);
        parameter.setCloseCallBack(new CloseCallBack(this, ENTITY_ASSGRP));
        getView().showForm(parameter);
    }

    /**
     * Filters side records by the organization and the row id under the given property name.
     */
    private QFilter[] getFilters(long orgid, String rowId, String rowidKey) {
        return new QFilter[] {new QFilter("org.id", "=", orgid), new QFilter(rowidKey, "=", rowId)};
    }

    /**
     * Shows the thumbs-up count of the creator, 0 when there is no creator id, and switches the
     * icon to the praised image when GLFabulousOperation.isThumbUp returns false.
     */
    private void setDefaultHeart() {
        Label heart = this.getControl("heart");
        long creator = ((DynamicObject) this.getModel().getValue("creator")).getLong("id");
        if (creator != 0L) {
            int heartQu = GLFabulousOperation.getFabulousOne(creator, null, false, true);
            heart.setText(String.valueOf(heartQu));
        } else {
            heart.setText(String.valueOf(0));
        }
        if (!GLFabulousOperation.isThumbUp(creator, formId)) {
            ((Image) this.getControl("imageap")).setUrl("/icons/pc/state/praised.png");
        }
    }

    /**
     * Warns that report settings do not support common dimensions, only when the organization's
     * book has common assists.
     */
    private void showUnSupportComAssistTip() {
        // 按账簿类型、核算组织加载公辅字段
        long orgId = (Long) this.getModel().getValue(Key_Orgid);
        long bookTypeId = (Long) this.getModel().getValue(Key_Booktyepid);
        ComAssistTable.get(orgId, bookTypeId).ifPresent(commonAssistTable -> {
            if (CollectionUtils.isNotEmpty(commonAssistTable.getCommonAssists())) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("报表设置不支持公共维度功能。", "AutoTransEditPlugin_34", "fi-gl-formplugin", new Object[0]));
            }
        });
    }

    /** 清除数量取值相关字段 */
    public void clearQtyRelateFields(String[] fields, int index) {
        // Sets each given field of the row to null.
        IDataModel model = this.getModel();
        for (String field : fields) {
            model.setValue(field, null, index);
        }
    }

}
