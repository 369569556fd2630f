// Stand-in for the platform type kd.fi.bd.service.balance.BalanceQueryExecutor: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.account.IAccountTreeModel;
import kd.bos.orm.ORM;

/**
 * Balance queries over 'gl_balance' (or the entity that the query names): the rows of the orgs and
 * book type that hold the balance at the end period (period <= end < endperiod).
 */
public class BalanceQueryExecutor {
    private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();

    public static BalanceQueryExecutor getInstance() {
        return INSTANCE;
    }

    /** Like the other getBalance, limited to the accounts of the account tree. */
    public DataSet getBalance(String selectFields, Long[] orgIds, long bookTypeId, long accountTableId, long beginPeriodId,
            long endPeriodId, QueryParam param, IAccountTreeModel accountModel) {
        QueryParam p = param == null ? new QueryParam() : param;
        List<QFilter> custom = new ArrayList<>(p.getCustomFilter() == null ? new ArrayList<>() : p.getCustomFilter());
        if (accountModel != null) {
            custom.add(new QFilter("account", "in", accountModel.getDisplayAccountIds()));
        }
        List<QFilter> saved = p.getCustomFilter();
        p.setCustomFilter(custom);
        try {
            return getBalance(selectFields, orgIds, bookTypeId, accountTableId, beginPeriodId, endPeriodId, p);
        } finally {
            p.setCustomFilter(saved);
        }
    }

    public DataSet getBalance(String selectFields, Long[] orgIds, long bookTypeId, long accountTableId, long beginPeriodId,
            long endPeriodId, QueryParam param) {
        QueryParam p = param == null ? new QueryParam() : param;
        String entity = p.getBalEntityType() != null ? p.getBalEntityType().getName() : "gl_balance";
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", Arrays.asList(orgIds)));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        filters.add(new QFilter("period", "<=", endPeriodId));
        filters.add(new QFilter("endperiod", ">", endPeriodId));
        if (p.getAccountFilter() != null) {
            List<Object> ids = new ArrayList<>();
            ORM.storeLoad("bd_accountview", new QFilter[] {p.getAccountFilter()}).forEach(a -> ids.add(a.getPkValue()));
            filters.add(new QFilter("account", "in", ids));
        }
        if (p.getCurrencyIds() != null && p.getCurrencyIds().length > 0) {
            filters.add(new QFilter("currency", "in", Arrays.asList(p.getCurrencyIds())));
        }
        if (p.getMeasureUnitIds() != null && p.getMeasureUnitIds().length > 0) {
            filters.add(new QFilter("measureunit", "in", Arrays.asList(p.getMeasureUnitIds())));
        }
        if (p.getAssGrpIds() != null) {
            filters.add(new QFilter("assgrp", "in", p.getAssGrpIds()));
        }
        if (p.getCustomFilter() != null) {
            p.getCustomFilter().stream().filter(f -> f != null).forEach(filters::add);
        }
        return ORM.select(entity, selectFields, filters.toArray(new QFilter[0]), null, -1);
    }
}
