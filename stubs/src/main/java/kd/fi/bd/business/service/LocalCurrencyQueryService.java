// Stand-in for the platform type kd.fi.bd.business.service.LocalCurrencyQueryService: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.fi.bd.business.vo.AccountBookMCVO;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

public class LocalCurrencyQueryService {
    public static Table<Long, Long, Map<String, AccountBookMCVO.Info>> batchQueryMulCurrency(Set<Long> orgIds, Long bookTypeId) {
        Table<Long, Long, Map<String, AccountBookMCVO.Info>> table = HashBasedTable.create();
        for (Long orgId : orgIds) {
            Map<String, AccountBookMCVO.Info> infos = new LinkedHashMap<>();
            for (LocalCurrencyConfigVO config : LocalCurrencyConfigService.queryEnableCurrencies()) {
                long currencyId = config.getCurrencyId(orgId, bookTypeId);
                if (currencyId != 0L) {
                    infos.put(config.getNumber(), new AccountBookMCVO.Info(config.getNumber(), currencyId,
                            config.getExRateTableId(orgId, bookTypeId)));
                }
            }
            if (!infos.isEmpty()) {
                table.put(orgId, bookTypeId, infos);
            }
        }
        return table;
    }

    public static void removeCache() {
        // answers are computed from the store on every call, so no cache is kept
    }
}
