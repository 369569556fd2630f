/*
 * Builds the voucher-entry DataSet for the subledger export. build() takes select fields from the
 * column managers, an ORDER BY string from the order dimensions and the custom sort rows, and a
 * QFilter array from the report filter. It runs them through ExportDimVchQuery and marks each
 * resulting row with rowtype "2". The filters and ordering read the shared SubLedgerQueryContext
 * (current instance, org IDs, dates, com-assist table), so that context must be populated before
 * build() is called.
 */
package kd.fi.gl.report.subledger.export.source;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.QFBuilder;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.service.helper.RptAccountServiceHelper;
import kd.fi.gl.business.service.rpt.ReportAccountServiceImpl;
import kd.fi.gl.comassist.service.ComAssistTableService;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.report.QueryParamRpt;
import kd.fi.gl.report.subledger.export.SubLedgerQueryContext;
import kd.fi.gl.report.subledger.export.cms.SubLedgerColumnManager;

public class VoucherSourceBuilder extends BaseBuilder {

    public VoucherSourceBuilder(Long[] orgs) {
        super(orgs);
    }

    @Override
    public DataSet build()
    {
        // The timer marks before and after bracket only the voucher query, so the logged interval
        // measures this source alone.
        SubLedgerQueryContext.getCurrent().timer.time("voucher begin.");

        String selectField = this.getSelectField(SubLedgerColumnManager::getVoucherSelectors);

        String voucherOrder =getVoucherOrder(filterInfo);

        QFilter[] vchFilters = buildVoucherFilter(filterInfo, orgs);
        DataSet set = new ExportDimVchQuery(context.getFilterInfo()).query(vchFilters, selectField, voucherOrder, -1);

        SubLedgerQueryContext.getCurrent().timer.time("voucher done.");

        // Rowtype "2" is what BalanceAccumulator treats as an entry row that adds to the running
        // balance, as opposed to "1" opening rows.
        return set.addField("2", "rowtype");
    }

    /**
     * Maps order-dimension keys to voucher query paths. getVoucherOrder turns any key not listed
     * here into "entries." + key.
     */
    protected static final Map<String, String> orderFieldsMap = new HashMap<>(4);

    static {
        orderFieldsMap.put("org", "org");
        orderFieldsMap.put("accountnumber", "entries.account.number");
        orderFieldsMap.put("currency", "entries.currency");
        orderFieldsMap.put("measureunit", "entries.measureunit");
        orderFieldsMap.put("period", "period");
    }

    /**
     * Maps custom sort combo values to voucher field paths. The "dc" entry is always sorted
     * descending, whatever direction the user picked.
     */
    @Deprecated
    protected static final Map<String, String> voucherOrderFieldsMap = new HashMap<>(8);

    static {
        voucherOrderFieldsMap.put("bookdate", "bookeddate");
        voucherOrderFieldsMap.put("bizdate", "bizdate");
        voucherOrderFieldsMap.put("typenumber", "vouchertype");
        voucherOrderFieldsMap.put("billno", "billno");
        voucherOrderFieldsMap.put("dc", "entries.entrydc");
    }

    /**
     * The string starts with the base dimensions, then either the default voucher columns or the
     * custom sort columns. Finally the biz-date column is switched to entry level or header level.
     */
    private String getVoucherOrder(FilterInfo filter) {
        // 默认：组织, 期间, 科目, 日期, 凭证类型, 凭证号, 分录号
        StringBuilder orderBy = new StringBuilder();

        // For dimensions ["org", "accountnumber", "assgrp"] this yields "org,
        // entries.account.number, entries.assgrp".
        String baseDimensionOrderBy = SubLedgerQueryContext.getCurrent()
                .getOrderDimensions()
                .stream()
                .map(k -> orderFieldsMap.getOrDefault(k, "entries." + k))
                .collect(Collectors.joining(", "));

        orderBy.append(baseDimensionOrderBy);

        // 自定义排序
        List<Tuple<String, String>> customOrders = ((List<DynamicObject>) filter.getOtherEntryFilter().get("customsortentry"))
                .stream()
                .map(row -> new Tuple<>(row.getString("fieldcombo"), row.getString("sortcombo")))
                .collect(Collectors.toList());
        // With no custom sort rows the fixed suffix is appended without directions, so booked
        // date, voucher type, bill number and entry seq sort in the query's default direction.
        if (customOrders.isEmpty()) {
            orderBy.append(", bookeddate, vouchertype, billno, entries.seq");
        } else {
            customOrders.forEach(customOrder -> {
                // A mapped field is skipped if its path already appears anywhere in the string,
                // which avoids sorting twice on a base dimension. For example, ("billno", "asc")
                // appends ", billno asc".
                if (voucherOrderFieldsMap.get(customOrder.item1) != null && orderBy.indexOf(voucherOrderFieldsMap.get(customOrder.item1)) == -1) {
                    orderBy.append(", ").append(voucherOrderFieldsMap.get(customOrder.item1)).append(" ");
                    if("dc".equals(customOrder.item1)) {
                        orderBy.append("desc");
                    } else {
                        orderBy.append(customOrder.item2);
                    }
                } else if (orderBy.indexOf(customOrder.item1) == -1) {
                    orderBy.append(", ").append(customOrder.item1).append(" ");
                    if("entries.entrydc".equals(customOrder.item1)) {
                        orderBy.append("desc");
                    } else {
                        orderBy.append(customOrder.item2);
                    }
                }
            });
        }

        // The \b anchors keep "bizdate" from matching inside "entries.ebizdate" (the preceding "e"
        // is a word character), so an existing entry-level column is left unchanged.
        if(GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled()) {
            return Pattern.compile("\\bbizdate\\b")
                    .matcher(orderBy.toString())
                    .replaceAll("entries.ebizdate");


        }else{
            return Pattern.compile("\\bentries.ebizdate\\b")
                    .matcher(orderBy.toString())
                    .replaceAll("bizdate");
        }
    }


    /**
     * The list holds org, book type, com-assist, period or date, status, source type, currency,
     * account and common filters, in that order.
     */
    protected QFilter[] buildVoucherFilter(FilterInfo filter, Long[] orgs) {
        QueryParamRpt qpRpt = new QueryParamRpt(filter);
        qpRpt.setShowAssist(true);

        List<QFilter> list = new ArrayList<>(8);

        list.add(new QFilter("org", "in", orgs));

        list.add(new QFilter("booktype", "=", qpRpt.getBookType()));

        // Com-assist dimension filters are applied to entry-level fields ("entries." prefix) and
        // matched on "id", across all context orgs.
        list.addAll(ComAssistTableService.getComAssistFilters(
                context.getComAssistTable(), Arrays.asList(SubLedgerQueryContext.getCurrent().getOrgIDs()), filterInfo, k -> "entries." + k, "id"));

        int searchType = qpRpt.getSearchType();
        Date endDate = context.getEndDate();
        // Search type 2 filters by dates. It selects every period of the chosen period type that
        // overlaps [startDate, endDate] and also bounds bookeddate to that range. If no period
        // overlaps, only the bookeddate bounds apply.
        if (searchType == 2) {
            Date startDate = context.getStartDate();
            QFBuilder periodFilterBuilder = new QFBuilder("periodtype", "=", qpRpt.getPeriodType());
            periodFilterBuilder.add("begindate", "<=", endDate);
            periodFilterBuilder.add("enddate", ">=", startDate);
            List<Long> periodPkValueList = QueryServiceHelper.queryPrimaryKeys("bd_period", periodFilterBuilder.toArray(), null, -1)
                    .stream()
                    .map(x -> (Long)x)
                    .collect(Collectors.toList());
            if (!periodPkValueList.isEmpty()) {
                list.add(new QFilter("period", "in", periodPkValueList));
                // The period range is written back into qpRpt because the account-history lookup
                // below reads getStartPeriod/getEndPeriod. It takes the smallest and largest
                // primary key, not the earliest and latest by date.
                qpRpt.setStartPeriod(Collections.min(periodPkValueList));
                qpRpt.setEndPeriod(Collections.max(periodPkValueList));
            }

            list.add(new QFilter("bookeddate", "<=", endDate));
            list.add(new QFilter("bookeddate", ">=", startDate));
        } else {
            // Other search types use the period ID range already held in qpRpt.
            list.add(new QFilter("period", ">=", qpRpt.getStartPeriod()));
            list.add(new QFilter("period", "<=", qpRpt.getEndPeriod()));
        }

        list.add(new QFilter("billstatus", "in", new String[]{"B", "C"}));

        if (qpRpt.isSubstractPL()) {
            list.add(new QFilter("sourcetype", "!=", "1"));
        }

        // A single-currency filter is added only when neither isSynCurrency nor isAllCurrency is
        // set.
        if (!qpRpt.isSynCurrency() && !qpRpt.isAllCurrency()) {
            list.add(new QFilter("entries.currency", "=", qpRpt.getCurrency()));
        }

        // Selected accounts are matched by long number against historical leaf accounts of all
        // orgs in the period range, so entries posted against any account version are kept.
        if(CollectionUtils.isNotEmpty(qpRpt.getFilterInfo().getDynamicObjectCollection("account"))){

            Set<String> longNums = (Set)qpRpt.getFilterInfo().getDynamicObjectCollection("account").stream().map(acct -> acct.getString("longnumber")).collect(Collectors.toSet());
            Set<Long> historyId = ReportAccountServiceImpl.getLongs(RptAccountServiceHelper.queryHistoryAccountData(Lists.newArrayList(orgs),
                    qpRpt.getAccountTable(), qpRpt.getStartPeriod(), qpRpt.getEndPeriod(), "a.fid id", longNums, (new SqlBuilder()).append(" a.fisleaf = '1' ", new Object[0])), "id");
            list.add(new QFilter("entries.account", "in", historyId));

        }

        // The report's common filter for gl_voucher is appended only when one exists.
        Optional.ofNullable(filter.getCommFilter("gl_voucher")).ifPresent(list::add);

        return list.toArray(new QFilter[0]);
    }


}
