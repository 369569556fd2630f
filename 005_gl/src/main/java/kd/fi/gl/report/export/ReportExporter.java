/*
 * Exports a subsidiary ledger for a list of orgs by building a processor chain and feeding it one
 * voucher-entry DataSet per org. The chain is the voucher converter, then the balance row
 * transformer, then the Excel transformer. openChain must run first because it fills the chain
 * context that feedOrg reads: the flex field names and the descassgrp flag. Without splitting, one
 * chain receives all orgs and only the last feed is flagged final. With splitting, each org gets
 * its own chain, and the download URLs and row counts of all chains are merged into the returned
 * context.
 */
package kd.fi.gl.report.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.Context;
import kd.fi.gl.report.export.constant.ContextKey;
import kd.fi.gl.report.export.convert.VoucherConverter;
import kd.fi.gl.report.export.processor.BalanceRowTransformer;
import kd.fi.gl.report.export.processor.BatchProcessorChain;
import kd.fi.gl.report.export.processor.IBatchTransformer;
import kd.fi.gl.report.export.processor.ReportExcelTransformer;
import kd.fi.gl.report.subsidiary.SubsidiaryReportDatasetBuilder;
import kd.fi.gl.util.GLUtil;

/**
 * Exports the subsidiary ledger of several orgs to Excel: per org the voucher entries are fed
 * through the balance row transformer (opening, period and year totals) into the Excel writer.
 * One file for all orgs, or one file per org when the option splits by org.
 */
public class ReportExporter {

    /**
     * One batch size is given to both the balance row transformer and the Excel transformer.
     */
    private static final int BATCH_SIZE = 2000;

    private ReportExporter() {
    }

    /**
     * Returns the chain context that holds the export results. With an empty orgIds array, the
     * single-file path returns the context of a chain that was never fed, and the split path
     * returns a fresh context with an empty URL list and a count of 0.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Context exportSubsidiary(FilterInfo filterInfo, ReportList reportList, Long[] orgIds,
            ExportOption exportOption) {
        // The LinkedHashSet keeps the caller's org order while dropping repeated ids; the feed
        // loops below still walk the array.
        Set<Long> orgIdSet = new LinkedHashSet<>(Arrays.asList(orgIds));
        Map<String, Map> orgAccountbookMap = SubsidiaryReportDatasetBuilder.initOrgAccountbookMap(orgIdSet, filterInfo);
        Map<Long, String> orgNameMap = SubsidiaryReportDatasetBuilder.initOrgnameMap(orgIdSet);
        // The account name column is chosen once, from the filter's "org" value, and is used in
        // every org's query.
        String accountNameField = GLUtil.getAcctNameBySysParam(filterInfo.getLong("org"));
        if (!exportOption.isSplitByOrg()) {
            // The condition text lists all org names joined with ", ", in the iteration order of
            // the name map.
            exportOption.setConditionOrgName(String.join(", ", orgNameMap.values()));
            BatchProcessorChain<?, ?> chain = openChain(filterInfo, reportList, orgIdSet, exportOption,
                    accountNameField, orgAccountbookMap);
            for (int i = 0; i < orgIds.length; i++) {
                // Only the call for the last array index passes true, so the chain is told which
                // data set is the final one.
                feedOrg(chain, orgIds[i], orgNameMap, filterInfo, accountNameField, i == orgIds.length - 1);
            }
            return chain.getContext();
        }
        List<String> urls = new ArrayList<>();
        int totalCount = 0;
        Context result = new Context();
        // Each org gets a fresh chain whose shared option carries this org's name for the file and
        // for the condition text.
        for (Long orgId : orgIds) {
            exportOption.setOrgName(orgNameMap.get(orgId));
            exportOption.setConditionOrgName(orgNameMap.get(orgId));
            BatchProcessorChain<?, ?> chain = openChain(filterInfo, reportList, Collections.singleton(orgId),
                    exportOption, accountNameField, orgAccountbookMap);
            feedOrg(chain, orgId, orgNameMap, filterInfo, accountNameField, true);
            // After the loop, result is the last org's context, while URLs and counts are
            // collected from every chain as the loop goes.
            result = chain.getContext();
            List<String> orgUrls = result.query(ContextKey.DOWNLOAD_URL);
            if (orgUrls != null) {
                urls.addAll(orgUrls);
            }
            Integer count = result.query(ContextKey.TOTAL_COUNT);
            totalCount += count == null ? 0 : count;
        }
        // Overwrites the last chain's entries with the merged values; for example, three orgs
        // writing 100, 250 and 0 rows give a TOTAL_COUNT of 350.
        result.registerContext(ContextKey.DOWNLOAD_URL, urls);
        result.registerContext(ContextKey.TOTAL_COUNT, totalCount);
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BatchProcessorChain<?, ?> openChain(FilterInfo filterInfo, ReportList reportList, Set<Long> orgIdSet,
            ExportOption exportOption, String accountNameField, Map<String, Map> orgAccountbookMap) {
        // Voucher rows are converted, passed through the balance transformer, and then written by
        // the Excel transformer appended at the end.
        BatchProcessorChain chain = new BatchProcessorChain.Builder(exportOption, new VoucherConverter(),
                new BalanceRowTransformer(BATCH_SIZE))
                .appendLast((IBatchTransformer) new ReportExcelTransformer(reportList, BATCH_SIZE, filterInfo))
                .build();
        chain.initContext(filterInfo, orgIdSet, accountNameField, orgAccountbookMap);
        // Custom voucher fields and common assist keys start as empty lists.
        chain.registerContext(ContextKey.CUS_VOUCHER_FIELDS, new ArrayList<>());
        chain.registerContext(ContextKey.COM_ASSIST_KEYS, new ArrayList<String>());
        // Both values are read from the context after initContext. Unboxing the flag throws
        // NullPointerException if the context holds no BIND_DESCASSGRP value.
        List<String> flexFieldNames = (List<String>) chain.getContextProp(ContextKey.FLEX_FIELD_NAMES);
        boolean bindDescAssgrp = (Boolean) chain.getContextProp(ContextKey.BIND_DESCASSGRP);
        chain.registerRowMeta(buildRowMeta(flexFieldNames, bindDescAssgrp));
        return chain;
    }

    private static void feedOrg(BatchProcessorChain<?, ?> chain, Long orgId, Map<Long, String> orgNameMap,
            FilterInfo filterInfo, String accountNameField, boolean last) {
        ExportOption exportOption = chain.getExportOption();
        // The option object is shared with the chain's processors, so setting orgId here changes
        // what they see during this feed.
        exportOption.setOrgId(orgId);
        if (exportOption.getExportProgress() != null) {
            Map<String, Object> data = new HashMap<>(2);
            data.put("orgName", orgNameMap.get(orgId));
            exportOption.getExportProgress().feedbackCustData(data);
        }
        // The flag is set before reset and feed, so the processors know whether more orgs follow.
        chain.setFinalDataSetFlag(last);
        // the balance transformer loads this org's opening balances on reset
        chain.getProcessors().forEach(IBatchTransformer::reset);
        List<String> flexFieldNames = chain.getContextProp(ContextKey.FLEX_FIELD_NAMES);
        boolean bindDescAssgrp = chain.getContextProp(ContextKey.BIND_DESCASSGRP);
        // try-with-resources closes the queried DataSet after the chain has consumed it, even if
        // feeding throws.
        try (DataSet source = queryVouchers(orgId, filterInfo, accountNameField, flexFieldNames, bindDescAssgrp)) {
            chain.feed(source);
        }
    }

    /**
     * Voucher entries of one org in the filter's period range, book type and account table, in the
     * columns the voucher converter reads, sorted so that each subsidiary group is contiguous.
     */
    private static DataSet queryVouchers(Long orgId, FilterInfo filterInfo, String accountNameField,
            List<String> flexFieldNames, boolean bindDescAssgrp) {
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("booktype", "=", filterInfo.getLong("booktype")));
        filters.add(new QFilter("period", ">=", filterInfo.getLong("startperiod")));
        filters.add(new QFilter("period", "<=", filterInfo.getLong("endperiod")));
        // Only vouchers whose bill status is B or C are read.
        filters.add(new QFilter("billstatus", "in", new String[] {"B", "C"}));
        filters.add(new QFilter("entries.account.accounttable", "=", filterInfo.getLong("accounttable")));
        String currency = filterInfo.getString("currency");
        // A null currency, "basecurrency" or "allcurrency" leaves currency unfiltered. Any other
        // value must parse as a long id, or Long.valueOf throws NumberFormatException.
        if (currency != null && !"basecurrency".equals(currency) && !"allcurrency".equals(currency)) {
            filters.add(new QFilter("entries.currency", "=", Long.valueOf(currency)));
        }
        SubsidiaryReportDatasetBuilder.addAccountFilter(filters, "entries.account", filterInfo);
        SubsidiaryReportDatasetBuilder.addFlexFilters(filters, "entries.assgrp", SubsidiaryReportDatasetBuilder.getFlexValueMap(filterInfo));
        List<String> fields = new ArrayList<>(40);
        // Every row carries the constant row type '2'.
        fields.add("'2' rowtype");
        fields.add("org orgid");
        fields.add("id voucherid");
        fields.add("billno");
        fields.add("vouchertype");
        fields.add("period");
        fields.add("bizdate");
        fields.add("bookeddate datefield");
        fields.add("entries.id fentryid");
        fields.add("entries.ebizdate ebizdate");
        fields.add("entries.account accountid");
        fields.add("entries.account.masterid accountmasterid");
        fields.add("entries.account." + accountNameField + " accountname");
        fields.add("entries.account.number accountnumber");
        fields.add("entries.account.dc accountdc");
        fields.add("entries.edescription desc");
        fields.add("entries.currency currencycolumn");
        fields.add("entries.localrate localrate");
        fields.add("entries.measureunit measureunit");
        fields.add("entries.entrydc voucherdc");
        fields.add("entries.quantity quantity");
        fields.add("entries.price price");
        fields.add("entries.debitori debitfor");
        fields.add("entries.creditori creditfor");
        fields.add("entries.debitlocal debitlocal");
        fields.add("entries.creditlocal creditlocal");
        List<String> flexOrder = new ArrayList<>(flexFieldNames.size());
        // Each flex field is selected under its own name as the alias, and its value path also
        // joins the sort keys.
        for (String flex : flexFieldNames) {
            fields.add("entries.assgrp_" + flex + ".assval " + flex);
            flexOrder.add("entries.assgrp_" + flex + ".assval");
        }
        if (bindDescAssgrp) {
            fields.add("entries.descassgrp descassgrp");
            fields.add("entries.descflexes descflexes");
        }
        // Sort keys are the flex values first, then account number, currency, measure unit,
        // period, booked date, bill number and entry sequence. For example, with flex fields a and
        // b the order string begins
        // "entries.assgrp_a.assval,entries.assgrp_b.assval,entries.account.number".
        List<String> order = new ArrayList<>(flexOrder);
        order.addAll(Arrays.asList("entries.account.number", "entries.currency", "entries.measureunit", "period",
                "bookeddate", "billno", "entries.seq"));
        return QueryServiceHelper.queryDataSet(ReportExporter.class.getName(), "gl_voucher", String.join(",", fields),
                filters.toArray(new QFilter[0]), String.join(",", order));
    }

    /**
     * The columns of the rows the balance transformer writes (read by the Excel writer by name).
     */
    private static RowMeta buildRowMeta(List<String> flexFieldNames, boolean bindDescAssgrp) {
        // Column order follows the addFields calls: 8 long, 5 string, 2 integer, 2 date and 13
        // decimal columns make 30. Two more long columns follow when descassgrp is bound, then one
        // AnyType column per flex field.
        List<Field> fields = new ArrayList<>(40);
        addFields(fields, DataType.LongType, "accountid", "orgid", "voucherid", "fentryid", "period", "measureunit",
                "currencycolumn", "basecurrency");
        addFields(fields, DataType.StringType, "accountname", "accountnumber", "orgname", "desc", "vouchernumber");
        addFields(fields, DataType.IntegerType, "accountdc", "dc");
        addFields(fields, DataType.DateType, "bizdate", "datefield");
        addFields(fields, DataType.BigDecimalType, "localrate", "endfor", "endlocal", "endqty", "endprice",
                "creditfor", "creditlocal", "creditqty", "creditprice", "debitfor", "debitlocal", "debitqty",
                "debitprice");
        if (bindDescAssgrp) {
            addFields(fields, DataType.LongType, "descassgrp", "descflexes");
        }
        addFields(fields, DataType.AnyType, flexFieldNames.toArray(new String[0]));
        return new RowMeta(fields);
    }

    /**
     * Appends one field per name in argument order, so an empty name array adds nothing.
     */
    private static void addFields(List<Field> fields, DataType type, String... names) {
        for (String name : names) {
            fields.add(new Field(name, type));
        }
    }
}
