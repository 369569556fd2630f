/*
 * Builds the subsidiary ledger export. export first keeps only organizations whose account book
 * for the chosen book type uses the filter's account table, either directly or through a versioned
 * table. It then opens a SubLedgerQueryContext for the whole export and writes one workbook for
 * all organizations or one per organization. For each organization, openSourceData merges four
 * source DataSets into one ordered row iterator. That iterator is fed into a chain from
 * openExportChain, which turns rows into SubLedgerRow, passes them through the context's business
 * workers, and ends in an Excel transformer. Both export paths and openSourceData read
 * SubLedgerQueryContext.getCurrent(), so they must run while the context is open.
 */
package kd.fi.gl.report.subledger.export;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.report.ReportList;
import kd.fi.bd.model.Context;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.report.ReportFormUtil;
import kd.fi.gl.report.export.ExportOption;
import kd.fi.gl.report.export.RecyclableRowStorage;
import kd.fi.gl.report.export.convert.IDatasetRowTypeConverter;
import kd.fi.gl.report.export.processor.BatchProcessorChain;
import kd.fi.gl.report.export.processor.IBatchTransformer;
import kd.fi.gl.report.export.processor.ReportExcelTransformer;
import kd.fi.gl.report.subledger.export.source.BalanceSourceBuilder;
import kd.fi.gl.report.subledger.export.source.BeginVoucherBuilder;
import kd.fi.gl.report.subledger.export.source.VoucherSourceBuilder;
import kd.fi.gl.report.subledger.export.worker.AbstractWorker;

/**
 * 明细账导出
 */
public class SubLedgerExporter {

    /**
     * Any exception, including those from filtering and writing, is rethrown as a KDException with
     * error code export.
     */
    public static Context export(ReportList reportList, ExportOption exportOption, FilterInfo filterInfo, Long[] orgs) {
        long acctTableId = filterInfo.getDynamicObject("accounttable").getLong("id");
        long btId = filterInfo.getDynamicObject("booktype").getLong("id");
        long endPeriod = filterInfo.getLong("endperiod");
        // 过滤组织
        orgs = AccSysUtil.getBookFromAccSys(new HashSet<>(Arrays.asList(orgs)), btId)
            .stream()
            .filter(book -> {
                // 仅保留科目表(含版本化科目表)与过滤条件一致的账簿
                Set<Long> tables = new HashSet<>(ReportFormUtil.getVerAcctTable(Lists.newArrayList(book.getOrgId()), btId, endPeriod));
                // The book's current account table is added to its versioned tables, so a book
                // matches when either one equals the filter's table.
                tables.add(book.getAccountTableId());
                return tables.contains(acctTableId);
            })
            .mapToLong(AccountBookInfo::getOrgId)
            .boxed()
            .toArray(Long[]::new);
        // try-with-resources closes the context after the chosen export path returns or throws;
        // the returned Context is built before the close.
        try (SubLedgerQueryContext context = SubLedgerQueryContext.open(filterInfo, orgs)){
            context.timer.time("done context-open");
            // Splitting happens only when the filter has the enablesplitbyorg property and it is
            // true; checking containProp first avoids reading a property the filter lacks.
            boolean splitByOrg = context.getFilterInfo().containProp("enablesplitbyorg")
                && context.getFilterInfo().getBoolean("enablesplitbyorg");
            if (splitByOrg) {
                return doExportSplitByOrg(context, orgs, exportOption, reportList);
            } else {
                return doExport(context, orgs, exportOption, reportList);
            }
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("export", "export error"));
        }
    }

    /**
     * Uses one chain for all organizations, so the output of each organization is appended into
     * the same export.
     */
    private static Context doExport(SubLedgerQueryContext currentContext, Long[] orgIDs, ExportOption exportOption, ReportList reportList) {
        TimerFactory.Timer timer = SubLedgerQueryContext.getCurrent().timer;
        Map<Long, String> orgNameIndex = currentContext.getOrgNameCache();
        BatchProcessorChain<SubLedgerRow, Void> chain = openExportChain(currentContext, exportOption, reportList, false);
        timer.time("done chain-building");
        for (int i = 0; i < orgIDs.length; i++) {
            // The final flag is set just before the last organization is fed. Example: for ids
            // [10, 20, 30] it is set on the pass for 30. With no ids the loop never runs and the
            // chain's context is returned without the flag.
            if (i == orgIDs.length - 1) {
                chain.setFinalDataSetFlag(true);
            }
            // Sends the organization's name to the progress display before its data is opened and
            // written.
            exportOption.getExportProgress().feedbackCustData(JsonObjectAdapter.getEmpty()
                .registerContext("orgName", orgNameIndex.get(orgIDs[i]))
                .getSource());
            Iterator<Row> source = openSourceData(new Long[] {orgIDs[i]});
            timer.time("done source-open" + i);
            // 写入
            chain.feed(source);
        }
        return chain.getContext();
    }


    /**
     * Builds a new chain for each organization, and each chain is flagged final because it
     * receives only one feed.
     */
    private static Context doExportSplitByOrg(SubLedgerQueryContext currentContext, Long[] orgIDs, ExportOption exportOption, ReportList reportList) {
        TimerFactory.Timer timer = SubLedgerQueryContext.getCurrent().timer;
        Map<Long, String> orgNameIndex = currentContext.getOrgNameCache();
        BatchProcessorChain<SubLedgerRow, Void> chain = null;
        timer.time("done chain-building");
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < orgIDs.length; i++) {
            // The organization name is set before openExportChain, which reads it for the progress
            // message and the condition text.
            exportOption.setOrgName(currentContext.getOrgNameCache().get(orgIDs[i]));
            chain = openExportChain(currentContext, exportOption, reportList, true);
            chain.setFinalDataSetFlag(true);
            exportOption.getExportProgress().feedbackCustData(JsonObjectAdapter.getEmpty()
                .registerContext("orgName", orgNameIndex.get(orgIDs[i]))
                .getSource());
            Iterator<Row> source = openSourceData(new Long[] {orgIDs[i]});
            timer.time("done source-open" + i);
            // 写入
            chain.feed(source);
            // Each chain's context must hold a downloadUrl list after its feed. The lists are
            // gathered, then registered together on the last chain's context. With no
            // organizations an empty Context is returned.
            urls.addAll((List<String>) chain.getContext().query("downloadUrl"));
        }
        if (chain != null) {
            chain.getContext().registerContext("downloadUrl", urls);
            return chain.getContext();
        }
        return new Context();
    }

    /**
     * Resets progress to 0 of 100 and builds the processor chain. The condition text shows the
     * single organization name when splitting, or all cached names joined by commas. The chain
     * gets the row meta, timer, row storage and a field-name-to-position map in its context, and
     * every processor is reset before the chain is returned.
     */
    static BatchProcessorChain<SubLedgerRow, Void> openExportChain(SubLedgerQueryContext currentContext, ExportOption exportOption, ReportList reportList, boolean splitByOrg) {

        Map<String, Object> progressCusData = new HashMap<>(8);
        progressCusData.put("complete", 0);
        progressCusData.put("total", 100);
        progressCusData.put("orgName", exportOption.getOrgName());
        exportOption.getExportProgress().feedbackCustData(progressCusData);
        exportOption.getExportProgress().feedbackProgress(100, 0);
        Map<Long, String> orgNameIndex = currentContext.getOrgNameCache();
        exportOption.setConditionOrgName(splitByOrg?exportOption.getOrgName():String.join(", ",orgNameIndex.values()));
        RecyclableRowStorage rowStorage = currentContext.getRowStorage();
        // Each source row becomes a SubLedgerRow keyed by its rowtype and is filled by every
        // column manager. The source row is then returned to the shared storage for reuse, so it
        // must not be read after conversion.
        IDatasetRowTypeConverter<SubLedgerRow> converter = (meta, row) -> {
            SubLedgerRow subLedgerRow = new SubLedgerRow(row.getString("rowtype"));
            currentContext.getCms().forEach(reportColumnManager -> reportColumnManager.fillRow(row, subLedgerRow));
            rowStorage.recycleOne((AbstractRow)row);
            return subLedgerRow;
        };
        Iterator<AbstractWorker<SubLedgerRow, SubLedgerRow>> bizWorkerItr = currentContext.getBizWorkers().iterator();
        // The context must supply at least one business worker, because the first one starts the
        // builder and next throws NoSuchElementException on an empty list.
        BatchProcessorChain.Builder<SubLedgerRow, Void> chainBuilder = new BatchProcessorChain.Builder<>(exportOption, converter, bizWorkerItr.next());
        bizWorkerItr.forEachRemaining(chainBuilder::append);
        ReportExcelTransformer excelTransformer = new ReportExcelTransformer(reportList, currentContext.getBatchSize());
        BatchProcessorChain<SubLedgerRow, Void> chain = chainBuilder.appendLast(excelTransformer).build();
        chain.getContext().registerContext("rowMeta", currentContext.getRowMeta());
        chain.registerContext("timer", currentContext.timer);
        chain.registerContext("rowStorage", rowStorage);
        RowMeta rowMeta = currentContext.getRowMeta();
        // Collectors.toMap throws IllegalStateException if the row meta has two fields with the
        // same name.
        Map<String, Integer> index = Arrays.stream(rowMeta.getFields())
            .collect(Collectors.toMap(Field::getName,
                field -> rowMeta.getFieldIndex(field.getName())));
        chain.registerContext("colIndexMap", index);
        chain.getProcessors().forEach(IBatchTransformer::reset);
        return chain;
    }

    /**
     * Runs the four sources for the given organizations and merges them into one ordered iterator
     * using the context's shared row storage.
     */
    static Iterator<Row> openSourceData(Long[] orgs) {
        SubLedgerQueryContext currentContext = SubLedgerQueryContext.getCurrent();
        // 期初余额 => 期初凭证 => 本期凭证 => 年度余额
        List<Function<Long[], DataSet>> sourceSupplier = Arrays.asList(
            org -> new BalanceSourceBuilder(org).beginBalance(),
            org -> new BeginVoucherBuilder(org).build(),
            org -> new VoucherSourceBuilder(org).build(),
            org -> new BalanceSourceBuilder(org).yearBalance()
        );
        String debugSource = currentContext.getFilterInfo().getString("debugsource");
        // A debugsource value such as "0,2" keeps only the opening-balance and current-voucher
        // sources, in that order. Non-numeric parts throw NumberFormatException, and indexes
        // outside 0 to 3 throw an index exception.
        if (StringUtils.isNotBlank(debugSource)) {
            sourceSupplier = Arrays.stream(debugSource.split(","))
                .mapToInt(Integer::parseInt)
                .mapToObj(sourceSupplier::get)
                .collect(Collectors.toList());
        }
        List<DataSet> sources = sourceSupplier.stream()
            .map(supplier -> supplier.apply(orgs))
            .collect(Collectors.toList());
        Comparator<Object> longComparator = Comparator.comparingLong(Long.class::cast);
        Comparator<Object> stringComparator = currentContext.getStringComparator();
        // Rows are compared on each order dimension in turn, with rowtype added last. The first
        // non-zero result decides, so rows equal on every dimension are ordered by row type.
        OrderedDataSetMerger merger = new OrderedDataSetMerger(sources, (row1, row2) -> {
            List<String> orderDimensions = currentContext.getOrderDimensions();
            orderDimensions.add("rowtype");
            int res = 0;
            for (String orderField : orderDimensions) {
                Object obj1 = row1.get(orderField);
                Object obj2 = row2.get(orderField);
                // The comparator is chosen by the first row's value. Example: Long values 5 and 7
                // use the long comparator and give a negative result. String or null values use
                // the context's string comparator.
                Comparator<Object> comparator = obj1 instanceof Long ? longComparator : stringComparator;
                res = comparator.compare(obj1, obj2);
                if (res != 0) {
                    break;
                }
            }
            return res;
        }, currentContext.getRowStorage());
        return merger.getIterator();
    }
}
