// Stand-in for the platform type kd.fi.bd.business.service.LocalCurrencyConfigService: not the real platform, only what the general ledger calls.
package kd.fi.bd.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.list.UnmodifiableList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

/** Reads the extra local currency settings from the 'bd_localcurrencyconfig' objects of the store. */
public class LocalCurrencyConfigService {
    public static final String CONFIG_ENTITY = "bd_localcurrencyconfig";

    private static List<LocalCurrencyConfigVO> loadAll() {
        List<LocalCurrencyConfigVO> list = new ArrayList<>();
        for (DynamicObject obj : ORM.storeLoad(CONFIG_ENTITY, new QFilter[0])) {
            list.add(new LocalCurrencyConfigVO(obj));
        }
        return list;
    }

    public static UnmodifiableList<LocalCurrencyConfigVO> queryEnableCurrencies() {
        List<LocalCurrencyConfigVO> list = loadAll().stream().filter(LocalCurrencyConfigVO::isEnabled).collect(Collectors.toList());
        return new UnmodifiableList<>(list);
    }

    public static List<LocalCurrencyConfigVO> queryEnableCurrencies(Long orgId, Long bookTypeId) {
        return queryEnableCurrencies().stream().filter(c -> c.getCurrencyId(orgId, bookTypeId) != 0L).collect(Collectors.toList());
    }

    public static List<LocalCurrencyConfigVO> queryEnableCurrencies(Set<Long> orgIds, Long bookTypeId) {
        return queryEnableCurrencies().stream()
                .filter(c -> orgIds.stream().anyMatch(org -> c.getCurrencyId(org, bookTypeId) != 0L))
                .collect(Collectors.toList());
    }

    public static LocalCurrencyConfigVO getCurrencyConfig(String number) {
        return loadAll().stream().filter(c -> c.getNumber() != null && c.getNumber().equals(number)).findFirst().orElse(null);
    }

    public static List<LocalCurrencyConfigVO> getCurrencyConfigByEntityId(String entityId) {
        return loadAll().stream()
                .filter(c -> c.getEntityId() == null || c.getEntityId().isEmpty() || c.getEntityId().equals(entityId))
                .collect(Collectors.toList());
    }

    public static void initSpecificLocalCur(String number) {
        for (DynamicObject obj : ORM.storeLoad(CONFIG_ENTITY, new QFilter[] {new QFilter("number", "=", number)})) {
            obj.set("enable", Boolean.TRUE);
            ORM.storeSave(obj);
        }
    }

    public static void removeMulCurConfigCache() {
        // the settings are read from the store on every call, so no cache is kept
    }
}
