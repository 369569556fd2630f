/*
 * Checks account query results. One helper runs a query twice, with OLAP on and then off, and
 * rejects differing output strings. Two helpers rebuild result maps into sorted TreeMaps with
 * BigDecimals at scale 20, so equal data yields the same key order and digits.
 */
package kd.fi.gl.acctv2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.gl.business.service.olap.OlapConfigService;
import kd.fi.gl.business.service.olap.OlapSyncContext;

/**
 * 取数结果check工具
 */
public class AcctResultCheckUtil {

    private static final Log log = LogFactory.getLog(AcctResultCheckUtil.class);


    /**
     * When OLAP querying or result checking is off, the supplier runs once. Otherwise it runs
     * twice, so it must be repeatable and must not change the second result through side effects.
     */
    public static String executeAndCheckOlapRes(Supplier<String> acctExecutor) {
        if (!(OlapConfigService.ENABLE_OLAP_QUERY.getBoolean()
                && OlapConfigService.OLAP_RESULT_CHECK.getBoolean())) {
            return acctExecutor.get();
        }

        String olapStr = acctExecutor.get();
        OlapSyncContext olapContext = OlapSyncContext.getOrCreate();
        try {
            // Disabling OLAP on the thread context makes the second run take the non-OLAP path.
            // The finally block closes the context even when the check throws.
            olapContext.setDisableOlap(true);
            String oldStr = acctExecutor.get();
            // The comparison is exact on the text, so any difference in number formatting or key
            // order counts as a mismatch.
            if (!olapStr.equals(oldStr)) {
                log.info("olap:" + olapStr);
                log.info("old:" + oldStr);
                throw new IllegalStateException("olap result check failed.");
            }

        } finally {
            if (olapContext != null) {
                olapContext.close();
            }
        }
        return olapStr;
    }


    // 用treemap对json进行结构化排序
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> getSortedFixAcctResMap(Map<String, Map<String, Object>> formulaMap) {

        Map<String, Map<String, Object>> sortMap = new TreeMap<>();
        formulaMap.forEach((f, val) -> {
            Map<String, Object> valMap = new TreeMap<>();
            val.forEach((x, v) -> {
                // A null value becomes zero and is kept. Then, for example, 1.5 and 1.50 both
                // become 1.50000000000000000000.
                if (v == null) {
                    v = BigDecimal.ZERO;
                }
                if (v instanceof BigDecimal) {
                    v = ((BigDecimal) v).setScale(20, RoundingMode.HALF_UP);
                }
                valMap.put(x, v);
            });
            sortMap.put(f, valMap);
        });
        return sortMap;
    }

    // 用treemap对json进行结构化排序
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getSortedFloatAcctResMap(Object formulaMap) {
        Map<String, Object> sortMap = new TreeMap<>();
        ((Map<String, Object>) formulaMap).forEach((BiConsumer<String, Object>) (f, val) -> {
            // Unlike the fixed variant, null and zero values are dropped rather than kept. Values
            // that are neither maps nor BigDecimals are omitted. A map whose entries are all zero
            // is still stored, as an empty map.
            if (val != null) {
                if (val instanceof Map) {
                    Map<String, BigDecimal> valMap = new TreeMap<>();
                    ((Map<String, BigDecimal>) val).forEach((BiConsumer<String, BigDecimal>) (x, v) -> {
                        if (v != null && v.compareTo(BigDecimal.ZERO) != 0) {
                            valMap.put(x, v.setScale(20, RoundingMode.HALF_UP));
                        }
                    });

                    sortMap.put(f, valMap);
                }

                if (val instanceof BigDecimal) {
                    if (((BigDecimal) val).compareTo(BigDecimal.ZERO) != 0) {
                        val = ((BigDecimal) val).setScale(20, RoundingMode.HALF_UP);
                        sortMap.put(f, val);
                    }
                }
            }
        });
        return sortMap;
    }

}
