/*
 * Builds the data set behind the intercompany account and cash-flow notice reports. Notices are
 * queried with filters built from the report parameters, and the ids of their vouchers are
 * collected. The matching voucher entries are then queried and joined to the notices on the
 * voucher entry id. The joined rows are sorted and marked with ROWTYPE "1", and one total row
 * marked "2" is appended after them. Header filter items are turned into query conditions through
 * two key maps, one for notice fields and one for voucher fields.
 */
package kd.fi.gl.report.notice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.QFBuilder;

public class NoticeRptQueryUtils {

    /**
     * Check type meaning local currency; with it the account report reads localcur and locamount
     * in place of currency and amount.
     */
    private static final String LOCAL_CHECK = "1";// 本位币核对

    /**
     * Currency and amount are left out here because getACNoticeAndVoucherJoinDataSet appends them
     * according to the check type.
     */
    private static final String ACNOTICE_SELECTED_FIELDS =
        "id, org, voucher, sendorg, receiveorg, bookeddate, billno, account, assgrp, entrydc, creator, checkstatus, voucherentry";

    /**
     * maincfitem is aliased to cashflowitem so the join can keep it under the name that
     * JOIN_FIELDS is extended with.
     */
    private static final String CFNOTICE_SELECTED_FILEDS =
        "id, org, voucher, sendorg, receiveorg, bookeddate, billno, maincfitem cashflowitem, currency, entrydc, creator, checkstatus, voucherentry, amount";

    /**
     * The aliases voucherid, voucherno and descprition are the names JOIN_FIELDS and the total row
     * rely on, so they must be renamed together.
     */
    private static final String VOUCHER_SELECTED_FIELDS =
        "id voucherid, period, billno voucherno, vouchertype, entries.id, entries.edescription descprition";

    /**
     * Maps report column keys to a notice property and value type for header filters. Each send
     * and receive key points to the same property, so a filter on either side tests the notice's
     * own field.
     */
    private static final Map<String, Tuple<String, Class<?>>> noticeMap = new HashMap<>();

    /**
     * Same role as noticeMap, but the properties belong to the voucher and its entries and feed
     * the voucher query.
     */
    private static final Map<String, Tuple<String, Class<?>>> vchMap = new HashMap<>();

    static {
        noticeMap.put("receiveorg", Tuple.create("receiveorg.name", String.class));
        noticeMap.put("sendorg", Tuple.create("sendorg.name", String.class));
        noticeMap.put("sendamount", Tuple.create("amount", BigDecimal.class));
        noticeMap.put("receiveamount", Tuple.create("amount", BigDecimal.class));
        noticeMap.put("sendbillno", Tuple.create("billno", String.class));
        noticeMap.put("receivebillno", Tuple.create("billno", String.class));
        noticeMap.put("sendcreator", Tuple.create("creator.name", String.class));
        noticeMap.put("receivecreator", Tuple.create("creator.name", String.class));
        noticeMap.put("sendaccount", Tuple.create("account.number", String.class));
        noticeMap.put("receiveaccount", Tuple.create("account.number", String.class));
        noticeMap.put("sendcashflowitem", Tuple.create("maincfitem.name", String.class));
        noticeMap.put("receivecashflowitem", Tuple.create("maincfitem.name", String.class));
        noticeMap.put("senddc", Tuple.create("entrydc", String.class));
        noticeMap.put("receivedc", Tuple.create("entrydc", String.class));
        noticeMap.put("sendassgrp", Tuple.create("assgrp", String.class));
        noticeMap.put("receiveassgrp", Tuple.create("assgrp", String.class));

        vchMap.put("sendperiod", Tuple.create("period.name", String.class));
        vchMap.put("receiveperiod", Tuple.create("period.name", String.class));
        vchMap.put("senddesc", Tuple.create("entries.edescription", String.class));
        vchMap.put("receivedesc", Tuple.create("entries.edescription", String.class));
        vchMap.put("sendvoucherno", Tuple.create("billno", String.class));
        vchMap.put("receivevoucherno", Tuple.create("billno", String.class));
        vchMap.put("sendvouchertype", Tuple.create("vouchertype.name", String.class));
        vchMap.put("receivevouchertype", Tuple.create("vouchertype.name", String.class));
    }

    /**
     * Columns kept after the join; the account form adds account and assgrp, the cash-flow form
     * adds cashflowitem.
     */
    private static final String JOIN_FIELDS =
        "id,voucherid,receiveorg,sendorg,descprition,billno,period,voucherno,vouchertype,currency,entrydc,amount,creator,checkstatus,bookeddate";

    private NoticeRptQueryUtils() {

    }

    /**
     * Aliasing the local columns to currency and amount keeps the join, sort and total code the
     * same for both check types.
     */
    protected static DataSet getACNoticeAndVoucherJoinDataSet(NoticeRptQueryParam noticeRptQueryParam) {

        if (LOCAL_CHECK.equals(noticeRptQueryParam.getNoticeCheckType())) {
            return getNoticeAndVoucherJoinDataSet(noticeRptQueryParam, ACNOTICE_SELECTED_FIELDS
                + ", localcur currency, locamount amount");
        } else {
            return getNoticeAndVoucherJoinDataSet(noticeRptQueryParam, ACNOTICE_SELECTED_FIELDS
                + ", currency, amount");
        }
    }

    protected static DataSet getCFNoticeAndVoucherJoinDataSet(NoticeRptQueryParam noticeRptQueryParam) {

        return getNoticeAndVoucherJoinDataSet(noticeRptQueryParam, CFNOTICE_SELECTED_FILEDS);
    }

    /**
     * Sorted detail rows plus a total row for one notice form; selectFields must yield voucher,
     * voucherentry and every column the join keeps.
     */
    private static DataSet getNoticeAndVoucherJoinDataSet(NoticeRptQueryParam noticeRptQueryParam,
        String selectFields) {

        String type = noticeRptQueryParam.getType();
        List<Long> opOrgIds = noticeRptQueryParam.getOpOrgIds();
        List<FilterItemInfo> tableHeadFilters = noticeRptQueryParam.getTableHeadFilters();
        QFBuilder noticeFilters = new QFBuilder();
        // Sized for the header filters plus room for the voucher id condition added later.
        List<QFilter> vchFilterList = new ArrayList<>(tableHeadFilters.size() + 10);
        // A null or empty peer org list adds no condition, so notices from every peer org qualify.
        if (CollectionUtils.isNotEmpty(opOrgIds)) {
            noticeFilters.add("peerorg.id", "in", opOrgIds);
        }
        // 添加过滤条件,数据的过滤
        String checkStatus = noticeRptQueryParam.getCheckStatus();
        // Only status "0" or "1" filters; any other value keeps notices of both statuses.
        if ("0".equals(checkStatus)
            || "1".equals(checkStatus)) {
            noticeFilters.add("checkstatus", "=", checkStatus);
        }

        // When false, only notices whose checkout flag is "0" are kept.
        Boolean includeCheckOutNotices = noticeRptQueryParam.getIncludeCheckOutNotices();
        if (!includeCheckOutNotices) {
            noticeFilters.add("checkout", "=", "0");
        }
        // 币别
        String currencyField =
            noticeRptQueryParam.getNoticeCheckType().equals("0")
                ? "currency.id" : "localcur.id";
        // Check type "0" filters on the transaction currency and any other value on the local
        // currency. This matches the columns chosen in getACNoticeAndVoucherJoinDataSet. Only
        // notices of the main book type are read.
        noticeFilters.add("booktype", "=", Long.valueOf(AccSysUtil.getMainBookTypeId()));
        noticeFilters.add("org_id", "=", noticeRptQueryParam.getOrgId());
        noticeFilters.add("bookeddate", ">=", noticeRptQueryParam.getStartDate());
        noticeFilters.add("bookeddate", "<=", noticeRptQueryParam.getEndDate());
        noticeFilters.add(currencyField, "=", noticeRptQueryParam.getCurrencyId());
        noticeFilters.add("noticetype", "=", type);
        String currentFormId = noticeRptQueryParam.getFormId(); // 获取formid
        // The same header filter items are translated twice: against noticeMap for this query and
        // against vchMap for the voucher query.
        noticeFilters.add(getHeadFilters(tableHeadFilters, currentFormId)); // 主单据的表头过滤条件
        vchFilterList.addAll(getHeadFilters(tableHeadFilters, "gl_voucher"));
        DataSet noticeDs =
            QueryServiceHelper.queryDataSet("NoticeRptQueryUtils.noticeDs", currentFormId,
                selectFields, noticeFilters.toArray(), "");// 获取符合条件的所有单据
        Set<Long> voucherSet = new HashSet<>();
        // Ids are read from a copy so that noticeDs keeps its rows for the join below.
        DataSet copy = noticeDs.copy();
        copy.forEach(row -> voucherSet.add(row.getLong("voucher")));
        // Restricts the voucher query to vouchers referenced by the selected notices.
        vchFilterList.add(new QFilter("id", "in", voucherSet));
        DataSet voucherDs =
            VoucherQueryUtils.queryDataSet(VOUCHER_SELECTED_FIELDS,
                vchFilterList.toArray(new QFilter[0]), null, -1); // 获取符合条件的分录对应的凭证信息
        String joinFields = "";
        // Any other form id leaves joinFields empty.
        if (currentFormId.equals("gl_acnotice")) {
            joinFields = JOIN_FIELDS + ",account,assgrp";
        } else if (currentFormId.equals("gl_cfnotice")) {
            joinFields = JOIN_FIELDS + ",cashflowitem";
        }
        String paramSortInfo = noticeRptQueryParam.getSortInfo();
        String[] sortInfo;
        // Without a requested sort, rows order by the counterparty org and then by booked date,
        // both descending.
        if (StringUtils.isEmpty(paramSortInfo)) {
            sortInfo =
                type.equals("1") ? new String[] {
                    "receiveorg desc", "bookeddate desc"}
                    : new String[] {
                        "sendorg desc", "bookeddate desc"};
        } else {
            // The requested key is stripped of the opposite side's prefix and used after the org
            // sort. Example: type "1" with "sendbillno desc" gives receiveorg desc, billno desc. A
            // key that already contains this side's prefix is dropped, leaving only the org sort.
            sortInfo =
                type.equals("1")
                    ? (paramSortInfo.contains("receive")
                        ? new String[] {"receiveorg desc"}
                        : new String[] {
                            "receiveorg desc",
                            paramSortInfo.replace("send", "")})
                    : (paramSortInfo.contains("send")
                        ? new String[] {"sendorg desc"}
                        : new String[] {"sendorg desc",
                            paramSortInfo.replace("receive", "")});
        }
        // Each notice is matched to its voucher entry through voucherentry = entries.id, and
        // ROWTYPE "1" marks these rows as details.
        DataSet datas =
            noticeDs.join(voucherDs).on("voucherentry", "entries.id").select(joinFields.split(","))
                .finish().distinct().addField("1", "ROWTYPE").orderBy(sortInfo);
        DataSet total = createEmptyTotalDataSet(datas, noticeRptQueryParam);
        if (Objects.isNull(total)) {
            return datas;
        }
        // The union places the total row after the sorted detail rows.
        return datas.union(total);
    }

    /**
     * Builds the one-row total for datas. With no detail rows it builds a row holding the label, a
     * zero amount, the currency id and ROWTYPE "2", with nulls elsewhere. Otherwise it sums AMOUNT
     * over all rows.
     */
    private static DataSet createEmptyTotalDataSet(DataSet datas,
        NoticeRptQueryParam noticeRptQueryParam) {
        if (null == datas) {
            return null;
        }
        // Emptiness is tested on a copy so datas stays readable; try-with-resources closes only
        // the copy.
        try (DataSet tempDatas = datas.copy()) {
            RowMeta rowMeta = datas.getRowMeta();
            String[] fields = rowMeta.getFieldNames();
            if (tempDatas.isEmpty()) {
                Algo algo = Algo.create(NoticeRptQueryUtils.class.getName());
                DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(rowMeta);
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    String field = fields[i];
                    // Case-insensitive matching covers descprition, which is selected in lower
                    // case, and ROWTYPE, which is added in upper case.
                    if ("DESCPRITION".equalsIgnoreCase(field)) {
                        row[i] =
                            ResManager.loadKDString("合计", "NoticeRptQueryUtils_0", "fi-gl-report");
                        continue;
                    }
                    if ("AMOUNT".equalsIgnoreCase(field)) {
                        row[i] = BigDecimal.ZERO;
                        continue;
                    }
                    if ("CURRENCY".equalsIgnoreCase(field)) {
                        row[i] = noticeRptQueryParam.getCurrencyId();
                        continue;
                    }
                    if ("ROWTYPE".equalsIgnoreCase(field)) {
                        row[i] = "2";
                        continue;
                    }
                    row[i] = null;
                }
                dataSetBuilder.append(row);
                return dataSetBuilder.build();
            }
            // Every column except amount, descprition, rowtype and currency becomes null in the
            // total row.
            List<String> nullFields = Stream.of(fields).collect(Collectors.toList());
            nullFields.remove("amount");
            nullFields.remove("descprition");
            nullFields.removeIf("rowtype"::equalsIgnoreCase); // the detail rows hold it as ROWTYPE
            nullFields.remove("currency");
            // Only the amount columns go into the aggregation; all other columns are added back
            // below. Example: details with AMOUNT 100 and 30 give a total AMOUNT of 130.
            datas =
                datas.copy().select(
                    "case when " + "ENTRYDC" + " == '-1' or " + "ENTRYDC" + " == 'o' then "
                        + "AMOUNT" + " * -1 else " + "AMOUNT" + " end as FORWARDAMOUNT", "AMOUNT");
            // groupBy with no keys gives one row. The final select(fields) restores the detail
            // column order so the union lines up.
            return datas.groupBy().sum("FORWARDAMOUNT", "AMOUNT").finish()
                .addNullField(nullFields.toArray(new String[0]))
                .addField(ResManager.loadKDString("'合计'", "NoticeRptQueryUtils_1", "fi-gl-report"),
                    "DESCPRITION")
                .addField(noticeRptQueryParam.getCurrencyId().toString(), "CURRENCY")
                .addField("2", "ROWTYPE").select(fields);
        }
    }

    private static List<QFilter> getHeadFilters(List<FilterItemInfo> tableHeadFilters,
        String formId) {
        // Unknown form ids get no extra conditions.
        switch (formId) {
            case "gl_cfnotice":
            case "gl_acnotice":
                return ReportUtils.tableHeadFilter2QFilters(tableHeadFilters, noticeMap);
            case "gl_voucher":
                return ReportUtils.tableHeadFilter2QFilters(tableHeadFilters, vchMap);
            default:
                return Collections.emptyList();
        }
    }

}
