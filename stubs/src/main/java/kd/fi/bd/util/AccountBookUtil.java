// Stand-in for the platform type kd.fi.bd.util.AccountBookUtil: not the real platform, only what the general ledger calls.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;

public class AccountBookUtil {
    public static List<String> getCurFields() {
        List<String> fields = new ArrayList<>();
        for (LocalCurrencyConfigVO config : LocalCurrencyConfigService.getCurrencyConfigByEntityId("gl_accountbook")) {
            if (config.getCurrencyField() != null) {
                fields.add(config.getCurrencyField());
            }
        }
        return fields;
    }

    public static List<String> getCurAndExRateTableFields() {
        List<String> fields = new ArrayList<>();
        for (LocalCurrencyConfigVO config : LocalCurrencyConfigService.getCurrencyConfigByEntityId("gl_accountbook")) {
            if (config.getCurrencyField() != null) {
                fields.add(config.getCurrencyField());
            }
            if (config.getExRateField() != null) {
                fields.add(config.getExRateField());
            }
        }
        return fields;
    }

    public static boolean isHaveBiz(Collection<Long> bookIds) {
        if (bookIds == null || bookIds.isEmpty()) {
            return false;
        }
        QFilter[] filters = {new QFilter("book", "in", bookIds)};
        return !ORM.storeLoad("gl_voucher", filters).isEmpty();
    }

    private static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return DynamicObject.toLong(((DynamicObject) value).getPkValue());
        }
        return DynamicObject.toLong(value);
    }

    public static boolean isChangedMulLocalCurrencyFields(DynamicObject accountBook) {
        List<DynamicObject> stored = ORM.storeLoad("gl_accountbook", new QFilter[] {new QFilter("id", "=", accountBook.getPkValue())});
        if (stored.isEmpty()) {
            return false;
        }
        DynamicObject old = stored.get(0);
        if (old.getBoolean("enablemullocalcur") != accountBook.getBoolean("enablemullocalcur")) {
            return true;
        }
        for (String field : getCurAndExRateTableFields()) {
            if (!Objects.equals(idOf(old.get(field)), idOf(accountBook.get(field)))) {
                return true;
            }
        }
        return false;
    }
}
