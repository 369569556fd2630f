/*
 * Enforces a voucher type's rules against the statistics VchEntryCollector collected and returns
 * the first error found. It first rejects many-debit-many-credit vouchers when the type sets
 * islimitmultdc. It then finds control information for the org, voucher type master and account
 * table, trying a direct setting before an inherited one, with the lookup cached. If that
 * information names the current account table, it checks that the org has usable accounts. Six
 * rule collections are then applied. Each collection's account numbers are expanded by code prefix
 * to usable leaf accounts and intersected with the voucher's debit or credit account numbers.
 */
package kd.fi.gl.voucher.validate.entry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.validate.bigdata.ValidateResult;
import kd.fi.gl.voucher.validate.VchExtDataEntityWrapper;
import kd.fi.gl.voucher.validate.VoucherContext;
import kd.fi.gl.wrap.DynWrapper;

public class VoucherTypeControlValidator implements IVchEntriesSummaryValidator{

    @Override
    public ValidateResult validate(VchExtDataEntityWrapper vchExtDataEntityWrapper, VoucherContext voucherContext) {
        ValidateResult result = ValidateResult.create();

        DynWrapper voucherType = vchExtDataEntityWrapper.getVchDynWrapper().getVoucherType();
        boolean isLimit = voucherType.getBoolean("islimitmultdc");
        int[] entryCountWithDc = vchExtDataEntityWrapper.getEntryCountWithDc();
        // For example, counts {2,1} pass and {2,2} fail. Only both sides above one is rejected.
        if (isLimit && entryCountWithDc[0] > 1 && entryCountWithDc[1] > 1) {
            return result.setErrorMsg(ResManager.loadKDString("当前凭证类型不支持生成多借多贷的凭证。",
                    "VoucherTypeControlValidator_0", GLApp.instance.oppluginModule()));
        }


        // 凭证类型控制规则
        long orgId = vchExtDataEntityWrapper.getOrgId();
        long voucherTypeMasterId = vchExtDataEntityWrapper.getVchDynWrapper().getVoucherTypeMasterId();
        long curAccountTableId = vchExtDataEntityWrapper.getAccountTable().getAcctTableID();

        // 获取真正控制明细对象(直接控制或间接控制,直接控制优先)
        DynamicObject controlInformation = loadControlInfo(orgId, voucherTypeMasterId, curAccountTableId);
        // With no control information found, no account rules apply and the voucher passes.
        if (controlInformation != null) {
            // The row is reloaded as a full gl_controlinformation object by id so its entry
            // collections can be read.
            DynamicObject conInf = BusinessDataServiceHelper.loadSingle(controlInformation.getLong("id"),
                    EntityMetadataCache.getDataEntityType("gl_controlinformation"));
            // 验证当前科目表与控制信息配置的科目表一致
            DynamicObject accountTable = conInf.getDynamicObject("accounttable");
            // If the configured account table is missing or differs from the voucher's table, all
            // rule checks are skipped.
            if (accountTable != null && accountTable.getLong("id") == curAccountTableId) {
                DynamicObjectCollection debitmustrecord = conInf.getDynamicObjectCollection("debitmustrecord");
                DynamicObjectCollection creditmustrecord = conInf.getDynamicObjectCollection("creditmustrecord");
                DynamicObjectCollection debitnotrecord = conInf.getDynamicObjectCollection("debitnotrecord");
                DynamicObjectCollection creditnotrecord = conInf.getDynamicObjectCollection("creditnotrecord");

                DynamicObjectCollection debitorcreditmustrecord = conInf
                        .getDynamicObjectCollection("debitorcreditmustrecord");
                DynamicObjectCollection debitandcreditnotrecord = conInf
                        .getDynamicObjectCollection("debitandcreditnotrecord");

                // 统计当前组织在该科目表下可使用的科目数
                QFilter acctFilter = AccountUtils.getAccountDataFilter(orgId, accountTable.getLong("id"));
                int acctCount = 0;
                // A null filter leaves the count at 0 and causes the error below. getAccountNum is
                // therefore only reached with a non-null filter.
                if (null != acctFilter) {
                    ORM orm = ORM.create();
                    acctCount = orm.count(this.getClass().getName(), "bd_accountview", new QFilter[] { acctFilter });
                }

                // 没有可使用科目时报错
                if (acctCount == 0) {
                    return result.setErrorMsg(ResManager.loadKDString("当前组织无可使用科目。",
                            "VoucherTypeControlValidator_1", GLApp.instance.oppluginModule()));
                }

                // 获取控制对象使用的科目,数据来源:其配置明细有数据的科目及其下级明细科目
                Set<String> debitNumbers = vchExtDataEntityWrapper.getDebitAccNumSet();
                Set<String> creditNumbers = vchExtDataEntityWrapper.getCreditAccNumSet();
                // numList holds the numbers of the org's usable leaf accounts, which every rule
                // below matches against.
                List<String> numList = getAccountNum(acctFilter);
                List<String> usesAccount;
                if (null != debitmustrecord && !debitmustrecord.isEmpty()) {
                    // 借方必有项,会计科目使用了debitmustrecord中科目之一
                    usesAccount = getUseAccount(debitmustrecord, numList);
                    // A null result means the collection held no usable account numbers, so the
                    // rule is skipped rather than failed.
                    if (usesAccount != null) {
                        // For example, configured "1001" with leaf accounts "100101" and "100102",
                        // and debit numbers {"100102", "2202"}, keeps "100102", so the rule
                        // passes. retainAll changes only the fresh list getUseAccount returned.
                        usesAccount.retainAll(debitNumbers);
                        if (usesAccount.isEmpty()) {
                            return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型借方必有项。",
                                    "VoucherTypeControlValidator_2", GLApp.instance.oppluginModule()));
                        }
                    }
                }

                if (null != creditmustrecord && !creditmustrecord.isEmpty()) {
                    // 贷方必有项,会计科目使用了creditmustrecord中科目之一
                    usesAccount = getUseAccount(creditmustrecord, numList);
                    if (usesAccount != null) {
                        usesAccount.retainAll(creditNumbers);
                        if (usesAccount.isEmpty()) {
                            return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型贷方必有项。",
                                    "VoucherTypeControlValidator_3", GLApp.instance.oppluginModule()));
                        }
                    }
                }

                if (null != debitnotrecord && !debitnotrecord.isEmpty()) {
                    // 借方必无项,会计科目没有使用debitnotrecord中科目
                    usesAccount = getUseAccount(debitnotrecord, numList);
                    if (usesAccount != null) {
                        usesAccount.retainAll(debitNumbers);
                        // Here the rule is inverted: any overlap with the debit numbers fails.
                        if (!usesAccount.isEmpty()) {
                            return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型借方必无项。",
                                    "VoucherTypeControlValidator_4", GLApp.instance.oppluginModule()));
                        }
                    }
                }

                if (null != creditnotrecord && !creditnotrecord.isEmpty()) {
                    // 贷方必无项,会计科目没有使用creditnotrecord中科目
                    usesAccount = getUseAccount(creditnotrecord, numList);
                    if (usesAccount != null) {
                        usesAccount.retainAll(creditNumbers);
                        if (!usesAccount.isEmpty()) {
                            return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型贷方必无项。",
                                    "VoucherTypeControlValidator_5", GLApp.instance.oppluginModule()));
                        }
                    }
                }

                // 借或贷必有项,借方或贷方至少一方使用了其中科目
                if (null != debitorcreditmustrecord && !debitorcreditmustrecord.isEmpty()) {
                    usesAccount = getUseAccount(debitorcreditmustrecord, numList);
                    if (usesAccount != null) {
                        // The copy is needed because retainAll changes the list in place, and both
                        // sides must be intersected with the same starting list.
                        List<String> creditUseAccount = new ArrayList<>(usesAccount);
                        creditUseAccount.retainAll(creditNumbers);
                        usesAccount.retainAll(debitNumbers);
                        // This fails only when neither side uses a matching account.
                        if (creditUseAccount.isEmpty() && usesAccount.isEmpty()) {
                            return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型借或贷必有项。",
                                    "VoucherTypeControlValidator_6", GLApp.instance.oppluginModule()));
                        }
                    }
                }

                if (null != debitandcreditnotrecord && !debitandcreditnotrecord.isEmpty()) {
                    // 借方和贷方都没有的必无项,则校验科目在借贷方都没有
                    usesAccount = getUseAccount(debitandcreditnotrecord, numList);
                    if (usesAccount != null) {
                        List<String> creditUseAccount = new ArrayList<>(usesAccount);
                        creditUseAccount.retainAll(creditNumbers);
                        usesAccount.retainAll(debitNumbers);
                        // This fails if either side uses a matching account.
                        if (!creditUseAccount.isEmpty() || !usesAccount.isEmpty()) {
                            return result.setErrorMsg(ResManager.loadKDString("科目不满足凭证类型借和贷必无项。",
                                    "VoucherTypeControlValidator_7", GLApp.instance.oppluginModule()));
                        }
                    }
                }

            }
        }

        return result;
    }

    private DynamicObject loadControlInfo(Long orgId, Long voucherTypeMasterId, Long accountTableId) {
        // The loader returns Optional.ofNullable, so a lookup that finds nothing still yields a
        // non-null value under the cache key. orElse(null) turns that back into null for the
        // caller.
        return ((Optional<DynamicObject>) LocalCacheHelper.getIfAbsent(CacheKey.getCacheKey(
                CacheKeyPrefix.VOUCHER_TYPE_CONTROL, new Object[] { orgId, voucherTypeMasterId, accountTableId }),
                Optional.class, () -> {
                    // All voucher type ids sharing the master id are searched, so control
                    // information saved against any of them applies.
                    List<Long> voucherTypeIds = GLUtil.getIdsByMasterId(voucherTypeMasterId);
                    DynamicObject controlInfoDyn = GLUtil.getControlMsg(orgId, voucherTypeIds);
                    if (controlInfoDyn == null) {
                        // Direct control information for the org takes priority. Inherited
                        // control, which also takes the account table, is tried only when there is
                        // none.
                        controlInfoDyn = GLUtil.getParentsControl(orgId, voucherTypeIds, accountTableId);
                    }
                    return Optional.ofNullable(controlInfoDyn);
                })).orElse(null);
    }

    private List<String> getUseAccount(DynamicObjectCollection accounts, List<String> accNumList) {
        // Blank configured numbers are dropped. If none remain, null tells the caller to skip the
        // rule.
        List<String> accountNumList = accounts.stream().map(x -> x.getString("fbasedataid.number"))
                .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        if (accountNumList.isEmpty()) {
            return null;
        }
        List<String> matchAccNumList = new ArrayList<>(accNumList.size());
        for (String accNum : accountNumList) {
            for (String num : accNumList) {
                // 按编码前缀匹配下级明细科目
                if (num.startsWith(accNum)) {
                    matchAccNumList.add(num);
                }
            }
        }

        return matchAccNumList;
    }

    private List<String> getAccountNum(QFilter filter) {
        // Only leaf accounts are kept, since prefix matching against them is how parent codes in
        // the rules reach detail accounts.
        filter = filter.and(new QFilter("isleaf", "=", "1"));
        DynamicObjectCollection useAccounts = QueryServiceHelper.query("bd_accountview", "number",
                new QFilter[] { filter });
        return useAccounts.parallelStream().map(obj -> obj.getString("number")).collect(Collectors.toList());
    }
}
