/*
 * Maps a table's row count to a scale bucket and compares counts or buckets against a bucket's
 * bound. The buckets are listed in ascending order of bound, and every comparison is strict.
 */
package kd.fi.gl.util.tableestimator;

import org.jetbrains.annotations.NotNull;

/**
 * 评估的数据规模
 */
public enum DataScale {
    /** 表数据量不超过1000 */
    THOUSAND(1000),
    /** 表数据量不超过1万 */
    TEN_THOUSAND(10000),
    /** 表数据量不超过10万 */
    HUNDRED_THOUSAND(100000),
    /** 表数据量不超过100万 */
    MILLION(1000 * 1000),
    /** 表数据量不超过1000万 */
    TEN_MILLION(1000 * 10000),
    /** 表数据量不超过1亿 */
    HUNDRED_MILLION(1000 * 100000),
    /** 表数据量超过1亿 */
    MAX_SZIE(Integer.MAX_VALUE);

    private int size;

    DataScale(int size) {
        this.size = size;
    }

    /**
     * Buckets are tried in ascending order and the first bound strictly greater than size wins, so
     * a count equal to a bound moves up one bucket. For example, 999 gives THOUSAND, 1000 gives
     * TEN_THOUSAND, any negative count gives THOUSAND, and 100,000,000 or more gives MAX_SZIE.
     */
    public static DataScale getDataScale(int size) {
        if (THOUSAND.size > size) {
            return THOUSAND;
        }
        if (TEN_THOUSAND.size > size) {
            return TEN_THOUSAND;
        }
        if (HUNDRED_THOUSAND.size > size) {
            return HUNDRED_THOUSAND;
        }
        if (MILLION.size > size) {
            return MILLION;
        }
        if (TEN_MILLION.size > size) {
            return TEN_MILLION;
        }
        if (HUNDRED_MILLION.size > size) {
            return HUNDRED_MILLION;
        }
        return MAX_SZIE;
    }

    /**
     * @param size    表的数据行数
     * @param dataScale 数据规模
     * @return 当前表的数据规模是否小于传入的数据规模
     */
    public static boolean lessDataScale(int size, DataScale dataScale) {
        return size < dataScale.size;
    }

    /**
     * @param preDataScale 前一个数据规模
     * @param dataScale    传入的数据规模
     * @return preDataScale的数据规模是否小于传入的数据规模
     */
    public static boolean lessDataScale(@NotNull DataScale preDataScale, @NotNull DataScale dataScale) {
        return preDataScale.size < dataScale.size;
    }
}
