/*
 * Adds computed columns to the voucher amortization scheme list and opens or exports related data.
 * The installed data provider takes each page of rows and adds two values: a current-period
 * amortization amount, worked out from the scheme's stored policies and its account book's current
 * period, and the bill number of the voucher linked to the scheme for that period.
 * getVouncherNumber builds the second value by joining schemes, account books, voucher relation
 * rows and vouchers. Clicking that number opens the voucher. Export fills assist-group text
 * columns for two account entry collections.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.AmountProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.formplugin.comassist.ComAssistListDataProvider;
import kd.fi.gl.interfaces.service.IBaseDataService;
import kd.fi.gl.util.AccountBookHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.VoucherAmortSchemeUtils;
import kd.fi.gl.util.VoucherUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class VoucherAmortSchemeListPlugin extends AbstractFinalProcessList{

    /**
     * Status column that setListFields appends to the queried fields when the list layout does not
     * already include it.
     */
    private static final String KEY_ENABLE_STATUS = "billstatus";
    private static final String KEY_AMORT_STATUS = "status";

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every page load goes through AccListDataProvider.getData, which is where the computed
        // columns are filled.
        args.setListDataProvider(new AccListDataProvider(this.getView()));
        super.beforeCreateListDataProvider(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // The match ignores case, and only this operation triggers a reload. The reload re-runs
        // getData, so the voucher number column is rebuilt from the current relation rows.
        if ("deletevoucher".equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())) {
            IListView view = (IListView) this.getView();
            view.refresh();
        }
    }

    /**
     * Provider that extends the assist-aware list provider. It ensures billstatus is queried and
     * appends curamortamount and vouchernumber to each returned row.
     */
    public static class AccListDataProvider extends ComAssistListDataProvider {

        public AccListDataProvider(IFormView view){
            super(view);
        }

        @Override
        public void setListFields(List<ListField> listFields) {
            // Scans all fields, so a duplicate billstatus entry still counts as present. A missing
            // one is added with both key and field name set to billstatus.
            boolean existBillStatus = false;
            for(ListField listField : listFields){
                if( KEY_ENABLE_STATUS.equals(listField.getFieldName())){
                    existBillStatus = true;
                }
            }
            if( !existBillStatus ){
                ListField field = new ListField(KEY_ENABLE_STATUS);
                field.setFieldName(KEY_ENABLE_STATUS);
                listFields.add(field);
            }
            super.setListFields(listFields);
        }

        @SdkDeprecated
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection listDyns = super.getData(start, limit);
            // On an empty page, curamortamount is not added to the row type. vouchernumber is
            // added below in every case.
            if(!listDyns.isEmpty()){
                DataEntityPropertyCollection properties = listDyns.get(0).getDynamicObjectType()
                        .getProperties();
                properties.add(new DynamicSimpleProperty("curamortamount", AmountProp.class, null));
            }

            listDyns.getDynamicObjectType().addProperty(new DynamicSimpleProperty("vouchernumber", String.class, ""));
            List<Long> schemeIds = new ArrayList<>();
            for (DynamicObject dyn : listDyns) {
                schemeIds.add(dyn.getLong("id"));
            }
            // Keys of this map are scheme ids as strings, which is why the lookup below uses
            // getPkValue().toString(). Schemes without a voucher number are absent, so their
            // column is set to null.
            Map<String, String> idAndVoucherNumber = getVouncherNumber(schemeIds);
            DynamicObject[] dataDyns;
            // Loads only the fields the amount calculation reads: header amounts and periods, the
            // policies and custompolicies entries, and the target account rates.
            dataDyns = BusinessDataServiceHelper.load("gl_voucheramortacheme",
                    "id,amortstyle,org_id,accountbooks_id,begindate,enddate," +
                            "startperiod,status,billstatus,totalamount,amortamount,periodamortamount,planperiod,amortperiod,"
                            + "policies.period,policies.amount,"
                            + "custompolicies.camount,custompolicies.cperiod,"
                            + "targetaccounts.rate",
                    new QFilter[]{new QFilter("id", "in", schemeIds)});
            // Indexes loaded schemes by id so each list row can find its full record in one
            // lookup.
            Map<Long, DynamicObject> dbDynMap = new HashMap<>(dataDyns.length);
            for (DynamicObject dyn : dataDyns) {
                dbDynMap.put(dyn.getLong("id"), dyn);
            }
            DynamicObject dbDyn;
            for (DynamicObject listDyn : listDyns) {

                listDyn.set("vouchernumber", idAndVoucherNumber.get(listDyn.getPkValue().toString()));
                dbDyn = dbDynMap.get(listDyn.getLong("id"));
                long orgId = dbDyn.getLong("org_id");
                long bookTypeId = dbDyn.getLong("accountbooks_id");
                // A book is resolved only when both org and book type ids are non-zero. Without a
                // book the row is skipped and curamortamount stays unset.
                AccountBookInfo bookInfo =
                        orgId != 0L && bookTypeId != 0L ? AccSysUtil.getBookFromAccSys(orgId, bookTypeId) : null;
                if (bookInfo == null) {
                    continue;
                }
                this.setCurPeriodAmount(dbDyn, listDyn, bookInfo);
            }
            // Builds number-format entries: curamortamount first, formatted by the currency field,
            // then every decimal list field. Dots in each field key become underscores so the key
            // matches the column name in the rows.
            QueryBuilder qb = getQueryBuilder();
            List<ListField> decimalFields = qb.getDecimalFields();
            List<FmtField> fmtFields = new ArrayList<>(decimalFields.size() + 1);
            // The cast requires the entity's curamortamount property to be declared as an amount
            // property.
            AmountProp amountProp = (AmountProp) getQueryBuilder().getEntityType().getProperties().get("curamortamount");
            FmtField fmtFieldCuramort = new FmtField(amountProp, "curamortamount", "currency");
            fmtFields.add(fmtFieldCuramort);
            for (ListField listField : decimalFields) {
                FmtField fmtField = new FmtField(listField.getSrcFieldProp(), listField.getListFieldKey().replace('.', '_'),
                        listField.getControlField() != null ? listField.getControlField().getFieldName() : "");
                fmtField.setControlFieldKey(listField.getControlField() != null ? listField.getControlField().getListFieldKey() : "");
                fmtFields.add(fmtField);
            }
            // Attaching the format provider to the query result lets the list format these amounts
            // when displaying the page.
            NumberFormatProvider numberFormatProvider = new NumberFormatProvider(fmtFields, listDyns);
            getQueryResult().setNumberFormatProvider(numberFormatProvider);

            return listDyns;
        }

        /**
         * Scans every custompolicies row whose cperiod id equals the current period. Each match
         * overwrites the previous one, so the last match wins. The result is camount times the
         * rate of the first targetaccounts row; for example, 1000 × 0.4 gives 400. Rows with no
         * period are skipped, and no match yields zero.
         */
        private BigDecimal getCustomCurAmount(DynamicObject dbDyn, Long curPeriodId) {
            BigDecimal customCurAmount = BigDecimal.ZERO;
            DynamicObjectCollection dynamicObjectCollection = dbDyn.getDynamicObjectCollection("custompolicies");
            if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    DynamicObject period = dynamicObject.getDynamicObject("cperiod");
                    if (period != null) {
                        Long periodId = period.getLong("id");
                        if (periodId.equals(curPeriodId)) {
                            customCurAmount = dynamicObject.getBigDecimal("camount").multiply(
                                    dbDyn.getDynamicObjectCollection("targetaccounts").get(0)
                                            .getBigDecimal("rate"));
                        }
                    }
                }
            }
            return customCurAmount;
        }

        /**
         * Chooses the amount in three steps. A custom-style scheme uses its custom policy for the
         * current period. Otherwise the first policies row for the current period is used if its
         * amount is non-zero. A zero amount or no matching row falls back to
         * calculateCurPeriodAmount.
         */
        private void setCurPeriodAmount(DynamicObject dbSchemeDyn, DynamicObject listSchemeDyn,
                                        AccountBookInfo bookInfo) {
            String amortTypeVal = dbSchemeDyn.getString("amortstyle");
            long curPeriodId = bookInfo.getCurPeriodId();
            if (AmortStyle.CUSTOME.getValue().equals(amortTypeVal)) {
                listSchemeDyn.set("curamortamount", getCustomCurAmount(dbSchemeDyn, curPeriodId));
                return;
            }
            DynamicObjectCollection polices = dbSchemeDyn.getDynamicObjectCollection("policies");
            // The filter reads the period of every policies row, so each row is expected to carry
            // a period.
            List<DynamicObject> collect = polices.stream()
                    .filter(row -> row.getDynamicObject("period").getLong("id") == curPeriodId)
                    .collect(Collectors.toList());
            BigDecimal curPeriodAmount = collect.size() > 0 ? collect.get(0).getBigDecimal("amount") : BigDecimal.ZERO;
            if (curPeriodAmount.compareTo(BigDecimal.ZERO) != 0) {
                listSchemeDyn.set("curamortamount", curPeriodAmount);
                return;
            }
            listSchemeDyn.set("curamortamount", calculateCurPeriodAmount(dbSchemeDyn, bookInfo));
        }

        /**
         * First finds the scheme's end period. For date style, it is the period containing enddate
         * under the book's period type, and missing dates give zero. For other styles, it comes
         * from getMaxPeriodIdByCount, counting planperiod plus amortperiod from the start period
         * (for example, 12 + 3 gives a count of 15). If the current period falls outside
         * start..end, the result is zero.
         */
        private BigDecimal calculateCurPeriodAmount(DynamicObject dbSchemeDyn, AccountBookInfo bookInfo) {
            Date dateBegin = null;
            Date dateEnd = null;
            long endPeriodId = 0L;
            DynamicObject startPeriodDyn = dbSchemeDyn.getDynamicObject("startperiod");
            if (AmortStyle.DATE.getValue().equals(dbSchemeDyn.getString("amortstyle"))) {
                dateBegin = dbSchemeDyn.getDate("begindate");
                dateEnd = dbSchemeDyn.getDate("enddate");
                if (dateEnd == null || dateBegin == null) {
                    return BigDecimal.ZERO;
                }
                DynamicObject endPeriod =
                        GLUtil.getPeriodByDate(dateEnd, bookInfo.getPeriodTypeId(), false);
                // If no period contains enddate, endPeriodId stays 0.
                if (endPeriod != null) {
                    endPeriodId = endPeriod.getLong("id");
                }
            } else {
                endPeriodId = GLUtil.getMaxPeriodIdByCount(startPeriodDyn.getLong("id"),
                        dbSchemeDyn.getInt("planperiod") + dbSchemeDyn.getInt("amortperiod"));
            }
            long curPeriodId = bookInfo.getCurPeriodId();
            List<Long> amortizablePeriodIds =
                    VoucherAmortSchemeUtils.getPeriodIds(startPeriodDyn.getLong("id"), endPeriodId);
            if (!amortizablePeriodIds.contains(curPeriodId)) {
                return BigDecimal.ZERO;
            }
            // The per-period amount is the result for every non-date style. Only the date style
            // adjusts it below.
            BigDecimal curPeriodAmount = dbSchemeDyn.getBigDecimal("periodamortamount");
            if (AmortStyle.DATE.getValue().equals(dbSchemeDyn.getString("amortstyle"))) {
                // In the last period, date style returns the remaining balance, treating nulls as
                // zero: a total of 1000 with 900 already amortized gives 100. In any other period,
                // the per-period amount is multiplied by the factor from getCurPeriodAmortPeriod,
                // which also receives the scheme's begin and end dates.
                if (endPeriodId == curPeriodId) {
                    BigDecimal total = dbSchemeDyn.getBigDecimal("totalamount");
                    total = total != null ? total : BigDecimal.ZERO;
                    BigDecimal amortAmountVal = dbSchemeDyn.getBigDecimal("amortamount");
                    amortAmountVal = amortAmountVal != null ? amortAmountVal : BigDecimal.ZERO;
                    curPeriodAmount = total.subtract(amortAmountVal);
                } else {
                    BigDecimal curAmortPeriod = VoucherAmortSchemeUtils.getCurPeriodAmortPeriod(startPeriodDyn,
                            curPeriodId, endPeriodId, dbSchemeDyn.getBigDecimal("planperiod"), dateBegin, dateEnd);
                    curPeriodAmount = curPeriodAmount.multiply(curAmortPeriod);
                }
            }
            return curPeriodAmount;
        }

    }

    /**
     * Returns a map from scheme id string to the bill number of the voucher related to that scheme
     * in its account book's current period. An empty id list, or ids matching no scheme, give an
     * empty map.
     */
    public static Map<String, String> getVouncherNumber(List<Long> sourceBillIdList) {
        if (CollectionUtils.isEmpty(sourceBillIdList)) {
            return new HashMap<>();
        }
        String bookTypeField = "accountbooks";
        DynamicObject[] sourceBillDynObjs = BusinessDataServiceHelper.load("gl_voucheramortacheme", "org," + bookTypeField,
                new QFilter[]{new QFilter("id", "in", sourceBillIdList)});
        if (sourceBillDynObjs.length == 0) {
            return new HashMap<>();
        }
        // The org and book type lists are built in parallel from the same schemes and passed
        // together to the book lookup. Its results are keyed by the (org, book type) pair.
        List<Long> orgIDs = Arrays.stream(sourceBillDynObjs).map(schemeDyo -> schemeDyo.getLong("org.id"))
                .collect(Collectors.toList());
        List<Long> bookTypeIDs = Arrays.stream(sourceBillDynObjs).map(schemeDyo -> schemeDyo.getLong(bookTypeField + ".id"))
                .collect(Collectors.toList());
        // 获取到当前期间信息
        Map<AccountBookHelper.Key, DynamicObject> curPeriodRepo = AccountBookHelper.get()
                .queryAcctBooks(orgIDs, bookTypeIDs, "curperiod");


        QFBuilder qfBuilder = new QFBuilder();
        // 设置查询条件
        qfBuilder.add("srcentity", "in", sourceBillIdList);
        // Nested map from source scheme id to period id to target voucher id. When several
        // relation rows share a scheme and period, the later row overwrites the earlier.
        Map<Long, Map<Long, Long>> srcId2Period2VchId = new HashMap<>(sourceBillIdList.size());
        // 查询凭证关联关系
        try (DataSet relationDataSet = QueryServiceHelper
                .queryDataSet(VoucherAmortSchemeListPlugin.class.getName(), "gl_voucherrelation",
                        String.join(",", "targentity", "srcentity", "period"), qfBuilder.toArray(), null)) {
            for (Row row : relationDataSet) {
                Long srcBillId = row.getLong("srcentity");
                srcId2Period2VchId.putIfAbsent(srcBillId, new HashMap<>(16));
                srcId2Period2VchId.get(srcBillId)
                        .put(row.getLong("period"), row.getLong("targentity"));
            }
        }


        // Collects voucher ids from all periods, not just current ones, and fetches their bill
        // numbers in a single query.
        Collection<Long> voucherIdCollection = srcId2Period2VchId.values().stream()
                .flatMap(x -> x.values().stream()).collect(Collectors.toList());
        Map<Long, String> voucherIdVoucherNoMap = new HashMap<>(voucherIdCollection.size());
        // The builder is reused, so clear removes the srcentity condition before the voucher id
        // filter is added.
        qfBuilder.clear();
        qfBuilder.add("id", "in", voucherIdCollection);
        try (DataSet voucherDataSet = VoucherQueryUtils
                .queryDataSet(String.join(",", "id", "period", "billno"), qfBuilder.toArray(), null, -1)) {
            for (Row row : voucherDataSet) {
                voucherIdVoucherNoMap.put(row.getLong("id"), row.getString("billno"));
            }
        }

        Map<String, String> sourceBillIdVoucherNoMap = new HashMap<>(sourceBillDynObjs.length);
        for (DynamicObject sourceBillDynObj : sourceBillDynObjs) {
            long sourceBillId = sourceBillDynObj.getLong("id");
            Long orgID = sourceBillDynObj.getLong("org.id");
            Long bookTypeID = sourceBillDynObj.getLong(bookTypeField + ".id");
            DynamicObject acctBookDyn = curPeriodRepo.get(new AccountBookHelper.Key(orgID, bookTypeID));
            // A scheme whose book was not found is treated as period 0.
            long curPeriodId = acctBookDyn == null ? 0L : acctBookDyn.getLong("curperiod");
            // The empty-map default covers schemes with no relation rows. A null voucher id then
            // finds no bill number and yields an empty string.
            Long voucherId = srcId2Period2VchId.getOrDefault(sourceBillId, Collections.emptyMap()).get(curPeriodId);
            String voucherNo = voucherIdVoucherNoMap.getOrDefault(voucherId, "");
            // Blank numbers are left out of the map, so callers see no entry rather than an empty
            // string.
            if (StringUtils.isNotBlank(voucherNo)) {
                sourceBillIdVoucherNoMap.put(String.valueOf(sourceBillId), voucherNo);
            }
        }
        return sourceBillIdVoucherNoMap;
    }

    /**
     * Handles clicks only when the list is not opened as a lookup, and only on the vouchernumber
     * column; default link handling is cancelled. The steps are: load the scheme's org and book
     * type, read the matching account book's current period, collect relation rows for this scheme
     * and period, then open the first voucher key returned.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        IFormView view = this.getView();
        ListShowParameter listShowParameter = (ListShowParameter) view.getFormShowParameter();
        if (!listShowParameter.isLookUp()) {
            HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
            BillList billList = (BillList) this.getControl("BillListAp");
            String booksName = "accountbooks";
            if ("vouchernumber".equals(hyperClick.getFieldName())) {
                args.setCancel(Boolean.TRUE);
                // Uses the primary key of the list's currently selected row as the scheme id.
                Object fid = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                DynamicObject data = BusinessDataServiceHelper
                        .loadSingle(billList.getBillFormId(), "org," + booksName, new QFilter[]{new QFilter("id", "=", fid)});
                if (data != null) {
                    DynamicObject accountbook = BusinessDataServiceHelper
                            .loadSingle("gl_accountbook", "curperiod.id", new QFilter[]{new QFilter("org", "=", data.get("org.id")),
                                    new QFilter("bookstype", "=", data.get(booksName + ".id"))});
                    QFBuilder qfBuilder = new QFBuilder();
                    qfBuilder.add("srcentity", "=", fid);
                    qfBuilder.add("period", "=", accountbook.getLong("curperiod.id"));
                    try (DataSet voucherRelationDataSet = QueryServiceHelper
                            .queryDataSet(getClass().getName(), "gl_voucherrelation", "targentity", qfBuilder.toArray(), null)) {
                        List<Long> voucherIdList = new ArrayList<>(10);
                        for (Row row : voucherRelationDataSet) {
                            voucherIdList.add(row.getLong("targentity"));
                        }
                        qfBuilder.clear();
                        qfBuilder.add("id", "in", voucherIdList);
                        List<Object> voucherPkValueList = VoucherQueryUtils
                                .queryPrimaryKeys(qfBuilder.toArray(), null, 1);
                        // When no voucher key comes back, the click does nothing beyond cancelling
                        // the default handling.
                        if (!voucherPkValueList.isEmpty()) {
                            VoucherUtil.hyperVoucher(data.getLong("org.id"), (Long) voucherPkValueList.get(0), view);
                        }
                    }
                }
            }
        }
    }

    /**
     * For each exported scheme, fills assist-group text in both the target and destination account
     * entries, using each entry's own row id and assist-group column names.
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        DynamicObject[] queryVals = e.getQueryValues();
        for(DynamicObject queryVal:queryVals){
            setAssgrp(queryVal,"targetaccounts", "targetrowid", "targetassgrp");
            setAssgrp(queryVal,"destaccounts", "destrowid", "destassgrp");
        }
    }

    /**
     * Writes a text form of each entry row's assist group into assgrpRowName, with each item
     * written as "name:value;". If the export template lacks the assist-group column, nothing is
     * done. If it has that column but not the row id column, a localized business error is thrown,
     * because the row id is the key used to look up the assist group.
     */
    private void setAssgrp(DynamicObject queryVal,String accountsRowName, String rowidRowName, String assgrpRowName){
        Long orgId = queryVal.getDynamicObject("org").getLong("id");
        DynamicObjectCollection entryEntity = queryVal
                .getDynamicObjectCollection(accountsRowName);
        DynamicProperty rowIdProperty = entryEntity.getDynamicObjectType().getProperty(rowidRowName);
        DynamicProperty assGrpProp = entryEntity.getDynamicObjectType().getProperty(assgrpRowName);
        if (assGrpProp == null) {
            return;
        }
        if (rowIdProperty == null) {
            throw new KDBizException(ResManager.loadKDString("模板需配置“行ID”字段允许导出或导入。",
                    "VoucherAmortSchemeListPlugin_1", GLApp.instance.formpluginModule()) );
        }
        for(DynamicObject entryRow:entryEntity){
            StringBuilder desc = new StringBuilder();
            String targetrowid = entryRow.getString(rowidRowName);
            // The assist group is looked up by row id within the scheme's org. Rows without a
            // stored group keep their exported value.
            DynamicObject assgrpDyn = FPFormUtil.queryFinalProcessAssgrpDyn(targetrowid,orgId);
            if (assgrpDyn ==  null){
                continue;
            }
            DynamicObjectCollection entries = assgrpDyn.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry:entries){
                String name = entry.getDynamicObject("fieldname").getString("name");
                String valuetype = entry.getDynamicObject("fieldname").getString("valuetype");
                // Manual text items write their raw text, with semicolons turned into commas so
                // that ';' stays the item separator; for example, "Project" with "A;B" becomes
                // "Project:A,B;".
                if (AssistValueType.isManualTxt(valuetype)){
                    desc.append(name).append(':');
                    String value = entry.getString("txtval");
                    value = value.replaceAll(";",",");
                    desc.append(value);
                    desc.append(';');
                    entryRow.set(assgrpRowName, desc.toString());
                    continue;
                }
                DynamicObject valuesource = entry.getDynamicObject("fieldname").getDynamicObject("valuesource");
                // Items whose field has no value source are left out of the text entirely.
                if (valuesource == null){
                    continue;
                }
                String fieldnumber = valuesource.getString("number");
                DynamicObjectCollection values = entry.getDynamicObjectCollection("value");
                // 根据id获取number
                Set<Long> ids = values.stream().map(x -> x.getLong("fbasedataid_id"))
                        .collect(Collectors.toSet());
                // Converts the selected base data ids to their numbers in one batch per item,
                // keyed by the value source's number. The set removes duplicate ids before the
                // call.
                Map<Long, String> assgrpNumberMap = GLServiceFactory.getService(IBaseDataService.class).batchGetNumberById(fieldnumber,ids);
                // Numbers are joined with commas and the trailing comma is removed. For example,
                // two values numbered 01 and 02 under "Dept" produce "Dept:01,02;". An item with
                // no values produces "Dept:;".
                if (!values.isEmpty()){
                    desc.append(name).append(':');
                    for(int i=0;i<values.size();i++){
                        DynamicObject value = values.get(i);
                        String number = assgrpNumberMap.get(value.getLong("fbasedataid_id"));
                        desc.append(number).append(',');
                    }
                    desc.deleteCharAt(desc.length()-1);
                    desc.append(';');
                    continue;
                }
                desc.append(name).append(':').append(';');
            }
            // Written after all items are appended, so this value replaces anything set inside the
            // loop for manual text items.
            entryRow.set(assgrpRowName,desc.toString());
        }
    }
}
