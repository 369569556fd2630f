package kd.fi.gl.finalprocess.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * Base of the services of an ending-process scheme (auto transfer, amortization, exchange-rate
 * adjustment …): what the scheme needs from its book — the current period and the account table
 * version valid in it.
 */
public abstract class AbstractEndingProcessingService {

    protected abstract AccountBookInfo getAccountBookInfo();

    protected abstract long getCurPeriodId();

    /**
     * The account table in force in the current period: the newest account table version enabled
     * at or before the period, or the book's own table when the book has no versions.
     */
    public long getAccountTableInVersion() {
        AccountBookInfo book = getAccountBookInfo();
        // Without a book there is no org or book type to look versions up by, so 0 is returned as
        // no table.
        if (book == null) {
            return 0L;
        }
        long periodId = getCurPeriodId();
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", book.getOrgId()),
                new QFilter("booktype", "=", book.getBookTypeId())};
        // Sorted newest enable period first, so the first version the loop accepts is the newest
        // one in force.
        DynamicObjectCollection versions = QueryServiceHelper.query("gl_book_version",
                "oldaccttab, accounttable, enableperiod", filters, "enableperiod desc");
        // A book that never changed its account table has no version rows.
        if (versions.isEmpty()) {
            return book.getAccountTableId();
        }
        for (DynamicObject version : versions) {
            // Compares period ids by value, so it relies on ids increasing with periods. For
            // example, with versions enabled at 30 and 20 and current period 25, the version at 30
            // is skipped and the table of the version at 20 is returned.
            if (version.getLong("enableperiod") <= periodId) {
                return version.getLong("accounttable");
            }
        }
        // the period lies before every version: the table before the first one
        return versions.get(versions.size() - 1).getLong("oldaccttab");
    }

    /**
     * The end date of the current period; null when the period is unknown.
     */
    protected Date getCurPeriodEndDate() {
        // Period 0 or an unknown id loads nothing and yields null.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(getCurPeriodId(), "bd_period");
        return period == null ? null : period.getDate("enddate");
    }

    /**
     * Accounts of the account table in force that are valid at the end of the current period.
     */
    protected List<QFilter> getAccountVersionFilters() {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("accounttable", "=", getAccountTableInVersion()));
        // With no end date only the table filter applies, so accounts of any validity range are
        // kept.
        Date endDate = getCurPeriodEndDate();
        if (endDate != null) {
            // An account is valid while startdate <= period end < enddate. For a period ending on
            // the 31st, an account ending on the 31st is excluded.
            filters.add(new QFilter("startdate", "<=", endDate));
            filters.add(new QFilter("enddate", ">", endDate));
        }
        return filters;
    }

    /**
     * Ids of the accounts matching the filter that the book's org may use in the current account
     * table version.
     */
    public Set<Long> getAvailableAccountIDSet(QFilter filter) {
        List<QFilter> filters = getAccountVersionFilters();
        AccountBookInfo book = getAccountBookInfo();
        if (book != null) {
            // A null org filter adds no org restriction.
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", book.getOrgId());
            if (orgFilter != null) {
                filters.add(orgFilter);
            }
        }
        // The caller's filter is added last and narrows the result; null adds nothing.
        if (filter != null) {
            filters.add(filter);
        }
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id", filters.toArray(new QFilter[0]))) {
            ids.add(account.getLong("id"));
        }
        return ids;
    }
}
