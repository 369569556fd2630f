package kd.fi.gl.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;

/**
 * 科目余额快速检索: holds the balance data sets of one book, keyed by "<subtract P&L>,<periodId>", and gives
 * each formula its rows (account master id in a set, optionally one currency) without querying again. Every
 * search works on a copy, so a data set serves any number of formulas; close releases them all.
 */
public class AccountQuickSearchDs implements AutoCloseable {

    private final Map<String, DataSet> keyBalSetMap;

    public AccountQuickSearchDs(Map<String, DataSet> keyBalSetMap) {
        this.keyBalSetMap = keyBalSetMap;
    }

    /**
     * The balance rows of the key whose account is one of the master ids and, for a currency id other
     * than 0, whose currency is that one; empty when the key has no data set.
     */
    public Optional<DataSet> rebuildDatasetByFilter(String dataKey, Set<Long> accountMasterIds, long currencyId) {
        DataSet balSet = keyBalSetMap == null ? null : keyBalSetMap.get(dataKey);
        if (balSet == null) {
            return Optional.empty();
        }
        // Null master ids become an empty set, which matches no row, so the result is empty rather
        // than all rows.
        Set<Long> masterIds = accountMasterIds == null ? new HashSet<>(0) : new HashSet<>(accountMasterIds);
        // The filter runs on a copy, so the stored data set stays usable by later formulas until
        // close.
        return Optional.of(balSet.copy().filter(new AccountCurrencyFilter(masterIds, currencyId)));
    }

    /**
     * The assist group ids (hg) of those rows.
     */
    public Set<Long> getAvailableHgIds(String dataKey, Set<Long> accountMasterIds, long currencyId) {
        Set<Long> hgIds = new HashSet<>(64);
        Optional<DataSet> balSet = rebuildDatasetByFilter(dataKey, accountMasterIds, currencyId);
        if (balSet.isPresent()) {
            // Closes the filtered copy only; the stored data set stays open.
            try (DataSet ds = balSet.get()) {
                for (Row row : ds) {
                    hgIds.add(row.getLong("hg"));
                }
            }
        }
        return hgIds;
    }

    @Override
    public void close() {
        if (keyBalSetMap != null) {
            for (DataSet ds : keyBalSetMap.values()) {
                if (ds != null) {
                    ds.close();
                }
            }
        }
    }

    private static class AccountCurrencyFilter extends FilterFunction {
        /**
         * The filter is serializable, so its fields are kept to a HashSet and a long.
         */
        private static final long serialVersionUID = 1L;

        private final Set<Long> masterIds;

        private final long currencyId;

        AccountCurrencyFilter(Set<Long> masterIds, long currencyId) {
            this.masterIds = masterIds;
            this.currencyId = currencyId;
        }

        @Override
        public boolean test(Row row) {
            if (!masterIds.contains(row.getLong("account"))) {
                return false;
            }
            // 0 means any currency.
            if (currencyId == 0L) {
                return true;
            }
            Long rowCurrency = row.getLong("currency");
            // A row with a null currency never matches a nonzero currency.
            return rowCurrency != null && rowCurrency == currencyId;
        }
    }
}
