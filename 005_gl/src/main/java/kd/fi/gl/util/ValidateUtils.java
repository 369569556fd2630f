/*
 * Validation helpers for general-ledger input. They check that a currency is allowed for an
 * account, resolve an organization number to an accounting org id, narrow base-data records to
 * those an org can see, and collect messages for disabled or missing accounts. The currency and
 * account checks return messages for the caller to report. The organization check throws a
 * business exception instead.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.BDUtil;

public class ValidateUtils {
    private static Log logger = LogFactory.getLog(ValidateUtils.class);

    /**
     * Looks up the base currency of the book for this org and book type through the gl_accountbook
     * cache. It then passes that currency to the three-argument overload as the local one.
     */
    public static Optional<String> checkLegalCurrency(DynamicObject account, Long tarCurrency, Long orgId, Long bookTypeId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org.id", "=", orgId);
        qfBuilder.add("bookstype.id", "=", bookTypeId);
        Long locCurrency = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "basecurrency.id", qfBuilder.toArray()).getLong("basecurrency.id");
        return checkLegalCurrency(account, locCurrency, tarCurrency);
    }

    /**
     * Returns an empty Optional when the target currency is allowed, otherwise a localized
     * message. The existence test runs first, so an unknown currency is rejected even when it
     * equals the local one. After that, the local currency passes for any account.
     */
    public static Optional<String> checkLegalCurrency(DynamicObject account, Long locCurrency, Long tarCurrency) {
        if (!QueryServiceHelper.exists("bd_currency", tarCurrency)) {
            return Optional.of(ResManager.loadKDString("未找到相应的币种。", "ValidateUtils_0", "fi-gl-opplugin", new Object[0]));
        }
        if (locCurrency.equals(tarCurrency)) {
            return Optional.empty();
        }
        // Only the values nocurrency and descurrency can reject. Any other setting accepts every
        // existing currency.
        String CurrencyCheckType = account.getString("acctcurrency");
        if ("nocurrency".equals(CurrencyCheckType)) {
            return Optional.of(String.format(ResManager.loadKDString("科目%s未指定币种核算，请使用本位币。", "ValidateUtils_1", "fi-gl-opplugin", new Object[0]), account.getString("number")));
        }
        if ("descurrency".equals(CurrencyCheckType)) {
            DynamicObjectCollection currencies = account.getDynamicObjectCollection("currencyentry");
            // Example: local 1, target 3, and entry rows for currencies 1 and 2. Since 3 is not in
            // the list, the ValidateUtils_2 message is returned with the account number.
            List<Long> currencyIds = (List) currencies.stream().map(c -> {
                return c.getLong("currency.id");
            }).collect(Collectors.toList());
            if (!currencyIds.contains(tarCurrency)) {
                return Optional.of(String.format(ResManager.loadKDString("科目%s的核算币种不含所填币种，请更换币种。", "ValidateUtils_2", "fi-gl-opplugin", new Object[0]), account.getString("number")));
            }
        }
        return Optional.empty();
    }

    /**
     * Resolves an org number to its id. Throws KDBizException when no bos_org row has that number,
     * or when BDUtil does not treat the org as a business unit.
     */
    public static Long checkLegalOrg(String orgNumber) {
        DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", orgNumber).toArray());
        if (null == orgObj) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码为“%s”的核算组织不存在。", "ValidateUtils_3", "fi-gl-opplugin", new Object[0]), orgNumber));
        }
        long orgId = orgObj.getLong("id");
        if (!BDUtil.isBizUnit(orgId)) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码为%s的核算组织不是实体组织或未关联账簿。", "ValidateUtils_4", "fi-gl-opplugin", new Object[0]), orgNumber));
        }
        return orgId;
    }

    /**
     * Runs two queries. The first gets the master ids of the given records. The second gets every
     * record of the entity with one of those master ids that also passes the org's base-data
     * filter. The result can therefore hold ids other than the ones passed in.
     */
    public static List<Long> getSelfBaseDatas(String entity, Long orgId, Long... pks) {
        DynamicObjectCollection dyns = QueryServiceHelper.query(entity, "masterid", new QFilter("id", "in", pks).toArray());
        List<Long> masterIds = (List) dyns.stream().map(x -> {
            return x.getLong("masterid");
        }).collect(Collectors.toList());
        QFilter masterIdFilter = new QFilter("masterid", "in", masterIds);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
        DynamicObjectCollection selfBaseDatas = QueryServiceHelper.query(entity, "id", new QFilter[]{baseDataFilter, masterIdFilter});
        return (List) selfBaseDatas.stream().map(x -> {
            return x.getLong("id");
        }).collect(Collectors.toList());
    }

    public static boolean checkPermissionForBasedata(String entity, Long orgId, Long pk) {
        // True when at least one record in the master group of the pk passes the org's base-data
        // filter.
        return !getSelfBaseDatas(entity, orgId, pk).isEmpty();
    }

    /**
     * Consumes the stream once. Each tuple pairs an account with the label used in its messages.
     * Messages are appended in stream order, and one account can add several: one if it is
     * disabled and one for each disabled dimension row.
     */
    public static List<String> validateAcctAvailable(Stream<Tuple<DynamicObject, String>> input) {
        List<String> result = new ArrayList<>(8);
        input.forEach(acctTuple -> {
            try {
                DynamicObject acct = acctTuple.item1;
                // An enable value of "0" counts as disabled. The dimension loop still runs for a
                // disabled account.
                if ("0".equals(acct.getString("enable"))) {
                    result.add(String.format(ResManager.loadKDString("%s已禁用。", "AdjustExchangeRateViewGenVchValidator_7", "fi-gl-opplugin", new Object[0]), acctTuple.item2));
                }
                DynamicObjectCollection assistItemEntry = acct.getDynamicObjectCollection("checkitementry");
                for (DynamicObject assistItemRow : assistItemEntry) {
                    long itemId = assistItemRow.getDynamicObject("asstactitem").getLong("id");
                    DynamicObject assistDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(itemId), "bd_asstacttype", "enable");
                    String itemEnable = assistDyn.getString("enable");
                    if ("0".equals(itemEnable)) {
                        result.add(String.format(ResManager.loadKDString("%s含有禁用的核算维度。", "AdjustExchangeRateViewGenVchValidator_3", "fi-gl-opplugin", new Object[0]), acctTuple.item2));
                    }
                }
            } catch (NullPointerException e) {
                // a missing account or dimension is reported as deleted
                logger.error(e);
                // Any messages already added for this account before the exception stay in the
                // list.
                result.add(String.format(ResManager.loadKDString("%s已删除。", "AdjustExchangeRateViewGenVchValidator_8", "fi-gl-opplugin", new Object[0]), acctTuple.item2));
            }
        });
        return result;
    }
}
