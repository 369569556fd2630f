/*
 * Runs the subledger report: it builds query parameters and a SubLedgerReportQuery from the filter
 * and the selected object, feeds a collector with voucher rows and opening-balance rows, and, when
 * P&L subtraction is on, an extra initial-balance selector and earlier-period P&L vouchers. The
 * finished data set is then trimmed by the filter's checkbox options. initReportQuery must run
 * before qpRpt or reportQuery is read, which execute ensures. Any failure is logged and rethrown
 * as KDBizException.
 */
package kd.fi.gl.report.subledger;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.configuration.ReportConfiguration;
import kd.fi.gl.report.MulOrgQPRpt;
import kd.fi.gl.report.common.ISelector;
import kd.fi.gl.report.fiilter.ReportGroupFilter;
import kd.sdk.annotation.SdkDeprecated;

public class SubLedgerQueryRpt {
    private static final Log logger = LogFactory.getLog(SubLedgerQueryRpt.class);
    private MulOrgQPRpt qpRpt;
    private final ReportQueryParam reportQueryParam;
    /**
     * Selected object; null or a DynamicObjectCollection means export all.
     */
    private final Object obj;
    private SubLedgerReportQuery reportQuery;
    private static final String CUSTOMSORTENTRY = "customsortentry";

    @SdkDeprecated
    public SubLedgerQueryRpt(ReportQueryParam queryParam, Object selectObj) {
        this.reportQueryParam = queryParam;
        this.obj = selectObj;
    }

    @SdkDeprecated
    public DataSet query() {
        try {
            return execute();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Wraps any exception with an empty error-code id and the original message.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    private DataSet execute() {
        initReportQuery();
        // The same gl_voucher common filter is passed to both voucher selectors.
        QFilter voucherFilter = reportQueryParam.getFilter().getCommFilter("gl_voucher");
        SubLedgerCollector collector = new SubLedgerCollector(reportQuery);
        collector.addSelector(new SubLedgerVouSelector(reportQuery, voucherFilter));
        SubLedgerBalSelector balSelector = new SubLedgerBalSelector(reportQuery);
        SubLedgerBalLogSelector balLogSelector = new SubLedgerBalLogSelector(reportQuery);
        ISelector[] selectors;
        // With P&L subtraction an initial-balance selector joins the balance selectors.
        if (qpRpt.isSubstractPL()) {
            SubLedgerInitBalSelector initbalSelector = new SubLedgerInitBalSelector(reportQuery);
            selectors = new ISelector[] {balSelector, balLogSelector, initbalSelector};
        } else {
            selectors = new ISelector[] {balSelector, balLogSelector};
        }

        // Begin values are set before the P&L vouchers are collected.
        collector.initBeginValue(selectors);
        if (qpRpt.isSubstractPL())
            collector.initPlValue(new SubLedgerPLVouSelector(reportQuery, voucherFilter));
        return doCheckBoxFilter(collector.finish());
    }

    private DataSet doCheckBoxFilter(DataSet ds) {
        RowMeta rowMeta = ds.getRowMeta();
        FilterInfo filterInfo = reportQueryParam.getFilter();

        // Group field names are read from the data set's meta at the output index's group
        // positions.
        List<String> grpFields =
            Arrays.stream(reportQuery.getOutPutIndex().getGrpIndexes()).mapToObj(rowMeta::getFieldName).collect(Collectors.toList());
        ReportGroupFilter filter = new ReportGroupFilter(grpFields);
        if (filterInfo.getBoolean("nodisplayforzero")) {
            // Marks rowtype "2" rows, the type SubLedgerPLVouFunction emits, as characteristic;
            // needRemain always returns true.
            filter.addFilterFunction(new ReportGroupFilter.IGroupFilterFunction() {
                @Override
                public boolean needRemain(Row row) {
                    return true;
                }

                @Override
                public boolean isCharacteristicRow(Row row) {
                    return "2".equals(row.getString("rowtype"));
                }
            });
        }

        if (filterInfo.getBoolean("balancezero")) {
            Set<String> checkFields = new HashSet<>();
            // endlocal is always checked, endfor only with currency, endqty only with summed
            // quantity; names missing from the meta give -1 and are dropped.
            checkFields.add("endlocal");
            if (qpRpt.isQueryCurrency()) {
                checkFields.add("endfor");
            }

            if (qpRpt.isShowSumQty()) {
                checkFields.add("endqty");
            }
            long endPeriod = filterInfo.getLong("endperiod");
            List<Integer> endFieldsIdxes = checkFields.stream().map(field -> rowMeta.getFieldIndex(field, false)).filter(i -> i != -1).collect(Collectors.toList());
            filter.addFilterFunction(new ReportGroupFilter.IGroupFilterFunction() {
                @Override
                public boolean needRemain(Row row) {
                    // A row is kept when any checked end field is non-null and nonzero; endlocal 0
                    // with endfor 5 is kept.
                    return endFieldsIdxes.stream().anyMatch(f -> row.getBigDecimal(f) != null && row.getBigDecimal(f).compareTo(BigDecimal.ZERO) != 0);
                }

                @Override
                public boolean isCharacteristicRow(Row row) {
                    // Only rowtype "4" rows of the filter's end period are tested.
                    return "4".equals(row.getString("rowtype")) && row.getLong("period") == endPeriod;
                }
            });
        }

        ds = filter.doFilter(ds);

        if (filterInfo.getBoolean("nodisplayforzeroamount")) {
            // Period is added to the grouping only after the first filter has run, so the count
            // test below applies per period.
            grpFields.add("period");
            ReportGroupFilter grpFilter = new ReportGroupFilter(grpFields);
            grpFilter.addFilterFunction(new ReportGroupFilter.IGroupFilterFunction() {
                @Override
                public boolean needRemain(Row row) {
                    // A null count counts as 0; rowtype "1" rows always remain.
                    Integer count = row.getInteger(reportQuery.getOutPutIndex().getCountIndex());
                    if (count == null) {
                        count = 0;
                    }
                    return "1".equals(row.getString("rowtype")) || count > 0;
                }

                @Override
                public boolean isCharacteristicRow(Row row) {
                    return "4".equals(row.getString("rowtype")) || "1".equals(row.getString("rowtype"));
                }
            });
            ds = grpFilter.doFilter(ds);
        }
        return ds;
    }

    protected void initReportQuery() {
        qpRpt = new MulOrgQPRpt(reportQueryParam.getFilter(), "gl_rpt_subledger");
        qpRpt.setShowOrg(true);
        qpRpt.setShowAssist(true);
        // Leaf-account display sets the level to Integer.MAX_VALUE so no level caps the accounts.
        if (qpRpt.isShowLeafAccount()) {
            qpRpt.setAccountLevel(Integer.MAX_VALUE);
        }
        boolean isExportAll = obj == null || obj instanceof DynamicObjectCollection;
        if (isExportAll) {
            qpRpt.setExportAll(true);
        }

        // The custom sort entry is read from the other-entry filters with an unchecked cast; it
        // may be null.
        List<Object> sortEntry = (List<Object>)reportQueryParam.getFilter().getOtherEntryFilter().get(CUSTOMSORTENTRY);
        reportQuery = new SubLedgerReportQuery(qpRpt, sortEntry);
        reportQuery.initQueryIds(isExportAll, obj);

        // For a collection the first element becomes the selected object, so an empty collection
        // throws here.
        if (obj instanceof DynamicObjectCollection) {
            reportQuery.setSelObj(((DynamicObjectCollection)getSelectedObj()).get(0));
        } else {
            reportQuery.setSelObj((DynamicObject)getSelectedObj());
        }

        // Account-level transfer applies only to a single selected object and only when the
        // configuration switch is on.
        if (!isExportAll && ReportConfiguration.SL_ENABLE_NEW_LEVEL_CONTROL.getBoolean()) {
            reportQuery.setAccountLevelTransfer((DynamicObject)obj);
        }
    }

    private Object getSelectedObj() {
        return obj;
    }

    public SubLedgerReportQuery getReportQuery() {
        return reportQuery;
    }

}
