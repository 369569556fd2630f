// Stand-in for the platform type kd.bos.ext.fi.flex.FlexFilterUtil: not the real platform, only what the general ledger calls.
package kd.bos.ext.fi.flex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.ext.fi.gl.flexplugin.SourceType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataUse;

/** Filters for bank accounts (bd_accountbanks) used as assist values: those the org may use, in the currencies given. */
public class FlexFilterUtil {
    public static final String BANK_ACCOUNT = "bd_accountbanks";

    public static boolean isBankAccount(String entity) {
        return BANK_ACCOUNT.equals(entity);
    }

    public static FilterInfo getBankQFilter(Long orgId, Long bookTypeId, String entity, SourceType sourceType, List<?> currencyIds, List<?> others) {
        if (!isBankAccount(entity)) {
            return null;
        }
        QFilter f = BaseDataUse.filter(entity, Collections.singletonList(orgId == null ? 0L : orgId));
        if (currencyIds != null && !currencyIds.isEmpty()) {
            f = f.and(new QFilter("currency.fbasedataid", "in", new ArrayList<Object>(currencyIds)));
        }
        return new FilterInfo(f);
    }

    public static void getAccountbankFilter(String entity, BeforeF7SelectEvent e, Long orgId, long bookTypeId, List<Long> currencyIds) {
        FilterInfo info = getBankQFilter(orgId, bookTypeId, entity, SourceType.bill, currencyIds, Collections.emptyList());
        if (info != null && info.getFilter() != null) {
            e.addCustomQFilter(info.getFilter());
        }
    }
}
