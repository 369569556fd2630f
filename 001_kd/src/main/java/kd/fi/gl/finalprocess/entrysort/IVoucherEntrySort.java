/*
 * A single-method interface, so EntrySortFactory returns its sorters as lambdas.
 */
package kd.fi.gl.finalprocess.entrysort;

import kd.fi.gl.common.VoucherInfo;

/**
 * 期末处理生成凭证时的分录排序，排序后重排分录行号
 */
public interface IVoucherEntrySort {

    void SortVchEntryRows(VoucherInfo voucherInfo);
}
