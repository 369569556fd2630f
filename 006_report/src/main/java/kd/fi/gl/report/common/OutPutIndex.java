/*
 * Lets shared summing code find a report's columns without knowing its layout; currency, debit and
 * credit positions must be supplied, and every other position defaults to absent.
 */
package kd.fi.gl.report.common;

import java.util.Collections;
import java.util.List;

/**
 * 报表输出字段下标；某报表没有的列下标为 -1，没有的列组为空
 */
public interface OutPutIndex {

    int getCurrencyIndex();

    int[] getDebitIndexes();

    int[] getCreditIndexes();

    /**
     * -1 is the absent marker, so callers check for it before indexing an output array.
     */
    default int getOrgIndex() {
        return -1;
    }

    default int getAccountIndex() {
        return -1;
    }

    default int getAssgrpIndex() {
        return -1;
    }

    default int getMeasureunitIndex() {
        return -1;
    }

    /**
     * The empty-list defaults are immutable, so an implementation that has such columns returns
     * its own list.
     */
    default List<Integer> getCountIndexes() {
        return Collections.emptyList();
    }

    default List<Integer> getEndIndexes() {
        return Collections.emptyList();
    }

    default List<Integer> getBeginIndexes() {
        return Collections.emptyList();
    }

    default List<Integer> getYearIndexes() {
        return Collections.emptyList();
    }

    default List<Integer> getDebitBalanceIndexes() {
        return Collections.emptyList();
    }

    default List<Integer> getCreditBalanceIndexes() {
        return Collections.emptyList();
    }
}
