/*
 * Reads reclassification vouchers by reusing the parent voucher query with different filters. Its
 * sourcetype filter is replaced with "e", and the period lower bound is dropped, so vouchers from
 * any period up to the end period are read.
 */
package kd.fi.gl.report.accbalance;

import kd.bos.orm.query.QFilter;
import kd.fi.gl.report.common.ISelector;

/**
 * 去掉重分类凭证
 *
 **/
public class AccBalReClassVouSelector extends AccBalVouSelector implements ISelector {
    /**
     * The change runs after super because the parent constructor is what builds the filter array
     * being edited.
     */
    public AccBalReClassVouSelector(final AccBalReportQuery accBalQuery) {
        super(accBalQuery);
        changeSourceTypeFilter();
    }

    private void changeSourceTypeFilter() {
        QFilter[] qFilters = this.getQFilters();
        // The new array is one shorter on the basis that exactly one filter, the period ">="
        // bound, is left out.
        QFilter[] newQFilters = new QFilter[qFilters.length - 1];
        int newQFilterIndex = 0;
        for (int i = 0; i < qFilters.length; i++) {
            String property = qFilters[i].getProperty();
            if ("sourcetype".equals(property)) {
                newQFilters[newQFilterIndex++] = new QFilter("sourcetype", "=", "e");
            } else if (!("period".equals(property) && ">=".equals(qFilters[i].getCP()))) {
                newQFilters[newQFilterIndex++] = qFilters[i];
            }
        }
        this.setQFilters(newQFilters);
    }
}
