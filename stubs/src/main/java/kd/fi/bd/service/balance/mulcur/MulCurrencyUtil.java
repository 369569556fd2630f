// Stand-in for the platform type kd.fi.bd.service.balance.mulcur.MulCurrencyUtil: not the real platform, only what the general ledger calls.
package kd.fi.bd.service.balance.mulcur;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.business.vo.MetaField;
import kd.fi.bd.consts.MCT;

public class MulCurrencyUtil {
    public static Map<String, Map<MCT, String>> getBalanceAllMulCurrencyFiled() {
        Map<String, Map<MCT, String>> result = new HashMap<>();
        for (LocalCurrencyConfigVO config : LocalCurrencyConfigService.queryEnableCurrencies()) {
            Map<MCT, String> fields = new EnumMap<>(MCT.class);
            for (MCT mct : MCT.values()) {
                MetaField field = config.getBalanceField(mct);
                if (field != null) {
                    fields.put(mct, field.getMetaId());
                }
            }
            result.put(config.getNumber(), fields);
        }
        return result;
    }

    private static Set<String> balanceFields(MCT... mcts) {
        Set<String> result = new LinkedHashSet<>();
        for (LocalCurrencyConfigVO config : LocalCurrencyConfigService.queryEnableCurrencies()) {
            for (MetaField field : config.getBalanceFields(mcts)) {
                result.add(field.getMetaId());
            }
        }
        return result;
    }

    public static Set<String> getBalanceAllMulCurBeginAmounts() {
        return balanceFields(MCT.BEGIN);
    }

    public static Set<String> getBalanceAllMulCurPeriodAmounts() {
        return balanceFields(MCT.DEBIT, MCT.CREDIT);
    }

    public static Set<String> getBalanceAllMulCurYearAmounts() {
        return balanceFields(MCT.YEAR_DEBIT, MCT.YEAR_CREDIT);
    }

    public static Set<String> getBalanceAllMulCurEndlocalAmounts() {
        return balanceFields(MCT.END);
    }
}
