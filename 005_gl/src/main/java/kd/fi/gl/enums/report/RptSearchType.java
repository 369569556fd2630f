/*
 * Turns a report's search-type setting into one of two modes, by date or by period, read either
 * from a filter or from a raw string.
 */
package kd.fi.gl.enums.report;

import kd.bos.entity.report.FilterInfo;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 检索方式
 *
 */
public enum RptSearchType {
    /** 按日期检索 */
    byDate,
    /** 按期间检索 */
    byPeriod;

    @SdkDeprecated
    public static RptSearchType of(FilterInfo filterInfo) {
        // A filter without a searchtype property, or with any value other than "2", yields
        // byPeriod.
        if (filterInfo.containProp("searchtype")) {
            String type = filterInfo.getString("searchtype");
            return "2".equals(type) ? byDate : byPeriod;
        }
        return byPeriod;
    }

    @SdkDeprecated
    public static RptSearchType of(String searchType) {
        // 只有"2"表示按日期检索
        return "2".equals(searchType) ? byDate : byPeriod;
    }
}
