/*
 * Declares two tax report reads: one by org, view, book type, account table, period and tax
 * project ids, and one driven by rule beans.
 */
package kd.fi.gl.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

/**
 * 税务报表取数服务
 */
public interface TaxReportService {
    Map<Long, List<BigDecimal>> getTaxReportAmount(long orgId, long orgViewId, long bookTypeId, long accTableId,
        long periodId, long[] taxProjectIds, String taxTypeFormId);

    /**
     * Callers must handle the ParseException this method declares.
     */
    List<Map<String, Object>> getTaxReportAmountByRule(List<Map<String, Object>> taxReportBeans,
        String taxTypeFormId) throws ParseException;
}
