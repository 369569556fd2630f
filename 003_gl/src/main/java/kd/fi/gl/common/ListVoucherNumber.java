/*
 * Supplies list rows with an extra vouchernumber text column built from voucher relations. For
 * each page it collects the row keys and loads each source bill's organization and book type. It
 * then looks up each account book's current period, reads the relation rows that link bills to
 * vouchers by period, and reads the vouchers' bill numbers. Only vouchers in the current period of
 * the bill's own account book are shown. Their numbers are joined with ";" and written to the row
 * under the bill's id as a string.
 */
package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.formplugin.comassist.ComAssistListDataProvider;
import kd.fi.gl.util.AccountBookHelper;
import kd.fi.gl.util.QFBuilder;

/**
 * Holds the bill form id so the book-type field key can be resolved for the entity being listed.
 */
class ListVoucherNumber extends ComAssistListDataProvider {

    private static final String VOUCHERNUM = "vouchernumber";
    private String formId;

    public ListVoucherNumber(String formId, IFormView view) {
        super(view);
        this.formId = formId;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // After the base provider fetches the page, a vouchernumber string property with default
        // "" is added to the row type so every row can hold a value.
        DynamicObjectCollection rows = super.getData(start, limit);

        /*拼接凭证号*/
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(VOUCHERNUM, String.class,""));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            // Primary keys are cast to Long, so the listed entity must use long ids.
            ids.add((Long) row.getPkValue());
        }
        Map<String, String> idAndVouncherNumber = getVouncherNumber(ids);
        // With a null or empty map the rows keep the default ""; otherwise a row with no entry is
        // set to null.
        if (idAndVouncherNumber != null && idAndVouncherNumber.size() > 0) {
            for (DynamicObject row : rows) {
                row.set(VOUCHERNUM, idAndVouncherNumber.get(row.getPkValue().toString()));
            }
        }

        return rows;
    }

    public String getFormId(){
        return formId;
    }

    /**
     * 根据源单据集合获取对应凭证号码
     *
     * @param sourceBillIdList 源单据id集合
     * @return 源单据id与凭证号码的映射
     */
    private Map<String, String> getVouncherNumber(List<Long> sourceBillIdList) {
        // Returns null for an empty page and when none of the ids load; the caller treats null
        // like an empty map.
        if (CollectionUtils.isEmpty(sourceBillIdList)) {
            return null;
        }
        String bookTypeField = FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName(getFormId());
        DynamicObject[] sourceBillDynObjs = BusinessDataServiceHelper.load(getFormId(), "org,"+bookTypeField,new QFilter[]{new QFilter("id", "in", sourceBillIdList)});
        if (sourceBillDynObjs.length == 0) {
            return null;
        }
        List<Long> orgIDs = Arrays.stream(sourceBillDynObjs).map(schemeDyo -> (Long)schemeDyo.getLong("org.id"))
                .collect(Collectors.toList());
        List<Long> bookTypeIDs = Arrays.stream(sourceBillDynObjs).map(schemeDyo -> (Long)schemeDyo.getLong(bookTypeField+".id"))
                .collect(Collectors.toList());
        // 查当前期间
        Map<AccountBookHelper.Key, DynamicObject> curPeriodRepo = AccountBookHelper.get().queryAcctBooks(orgIDs, bookTypeIDs, "curperiod");
        // Relations are filtered only by source bill here; the period filter is applied later, per
        // bill.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("srcentity", "in", sourceBillIdList);
        // Nested map of source bill id to period id to voucher ids, e.g. bill 7 linked to vouchers
        // 11 and 12 in period 3 gives {7: {3: [11, 12]}}.
        Map<Long, Map<Long, List<Long>>> srcId2Period2VchId = new HashMap<>(sourceBillIdList.size());
        try(DataSet relationDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucherrelation", String.join(",", "targentity", "srcentity", "period"), qfBuilder.toArray(), "id")) {
            for(Row row : relationDataSet){
                Long srcBillId = row.getLong("srcentity");
                Long periodId = row.getLong("period");
                srcId2Period2VchId.putIfAbsent(srcBillId, new HashMap<>(16));
                srcId2Period2VchId.get(srcBillId).putIfAbsent(periodId, new ArrayList<>(8));
                srcId2Period2VchId.get(srcBillId).get(periodId).add(row.getLong("targentity"));
            }
        }
        // Voucher ids from every period are flattened so their numbers can be read in one query.
        Collection<Long> voucherIdCollection = srcId2Period2VchId.values().stream().flatMap(x -> x.values().stream())
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        Map<Long, String> voucherIdPeriodVoucherNoMap = new HashMap<>(voucherIdCollection.size());
        qfBuilder.clear();
        qfBuilder.add("id", "in", voucherIdCollection);
        try(DataSet voucherDataSet = VoucherQueryUtils.queryDataSet(String.join(",", "id", "period", "billno"), qfBuilder.toArray(), null, -1)) {
            for(Row row : voucherDataSet){
                voucherIdPeriodVoucherNoMap.put(row.getLong("id"), row.getString("billno"));
            }
        }
        Map<String, String> sourceBillIdVoucherNoMap = new HashMap<>(sourceBillDynObjs.length);
        for (DynamicObject sourceBillDynObj : sourceBillDynObjs) {
            long sourceBillId = sourceBillDynObj.getLong("id");
            Long orgID = sourceBillDynObj.getLong("org.id");
            Long bookTypeID = sourceBillDynObj.getLong(bookTypeField+".id");
            DynamicObject acctBookDyn = curPeriodRepo.get(new AccountBookHelper.Key(orgID, bookTypeID));
            // When no account book matches the organization and book type, the period falls back
            // to 0L, so only relations stored with period 0 would be picked.
            long curPeriodId = acctBookDyn == null ? 0L : acctBookDyn.getLong("curperiod");
            List<Long> voucherId = srcId2Period2VchId.getOrDefault(sourceBillId, Collections.emptyMap()).getOrDefault(curPeriodId, Collections.emptyList());
            List<String> voucherNoList = voucherId.stream().map(voucherIdPeriodVoucherNoMap::get).collect(Collectors.toList());
            // Numbers are joined in relation order, e.g. "V1" and "V2" give "V1;V2"; bills with no
            // current-period voucher get no map entry.
            String voucherNo = CollectionUtils.isNotEmpty(voucherNoList)? String.join(";", voucherNoList):"";
            if (StringUtils.isNotBlank(voucherNo)) {
                // Strings of 256 characters or more are cut to their first 255 characters, e.g. a
                // 300-character join keeps 255.
                sourceBillIdVoucherNoMap.put(String.valueOf(sourceBillId), voucherNo.length()<256?voucherNo:voucherNo.substring(0,255));
            }
        }
        return sourceBillIdVoucherNoMap;
    }

}
