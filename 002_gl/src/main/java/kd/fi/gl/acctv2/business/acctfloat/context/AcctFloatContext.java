/*
 * Float context that supplies the accounting permission data and, for a flex field, the assist
 * values that exist in balances of the given orgs. queryFloatFlexExistVal reads the balance table
 * only when the estimated size is under ten thousand rows. It records per-org value counts and
 * returns an empty set when the estimate is too large or when the union of values grows past
 * 10000.
 */
package kd.fi.gl.acctv2.business.acctfloat.context;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.gl.acctv2.business.AbstractContext;
import kd.fi.gl.acctv2.dto.acctfloat.AcctFloatFormulaParam;
import kd.fi.gl.acctv2.dto.acctfloat.AcctFloatParam;
import kd.fi.gl.service.BalanceExistAssistValueImpl;
import kd.fi.gl.util.InterfacePermissionService;
import kd.fi.gl.util.PermissionType;
import kd.fi.gl.util.tableestimator.DataScale;
import kd.fi.gl.util.tableestimator.TableSizeEstimatorUtil;

public class AcctFloatContext extends AbstractContext {

    private AcctFloatParam acctFloatParam;

    public AcctFloatContext(AcctFloatParam acctFloatParam, List<AcctFloatFormulaParam> formulas) {
        super(acctFloatParam, formulas);
        this.acctFloatParam = acctFloatParam;
    }


    @Override
    public final void initFormulaPermission() {
        // Both the permitted orgs and the permission name come from the ACCT permission type, and
        // they are stored in fields of the superclass.
        this.permOrgResult = InterfacePermissionService.getAllPermOrgs(PermissionType.ACCT);
        this.permName = InterfacePermissionService.getPermName(PermissionType.ACCT);
    }

    @Override
    public Set<Long> queryFloatFlexExistVal(Collection<Long> orgIds, String flex) {
        // 当余额表估算总条数 <  1w 时，从余额表获取核算项目
        if (TableSizeEstimatorUtil.balanceAssistValueSizeLessDataScale(orgIds, flex, DataScale.TEN_THOUSAND)) {
            BalanceExistAssistValueImpl balanceExistAssistValue = new BalanceExistAssistValueImpl();
            Map<Long, Set<Long>> orgToAssistValsMap = balanceExistAssistValue.queryExistAssistValueByBalance(orgIds, flex);
            // Per-org counts are the sizes of each org's value set, not of the merged union.
            Map<Long, Integer> orgToAssistValSizeMap = orgToAssistValsMap.entrySet().stream().collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue().size()));
            TableSizeEstimatorUtil.putBalanceCache(orgToAssistValSizeMap, flex);
            Set<Long> valSet = new HashSet<>(128);
            for (Map.Entry<Long, Set<Long>> entry : orgToAssistValsMap.entrySet()) {
                valSet.addAll(entry.getValue());

                // The limit is checked after each org's values are merged. For example, 6000
                // distinct values from one org and 5000 from another give 11000, which returns
                // empty, while exactly 10000 is still returned.
                if (valSet.size() > 10000) {
                    // 核算项目值累计超过 1w 时直接返回空集
                    return new HashSet<>(0);
                }
            }
            return valSet;
        }

        // An empty set is also the answer when the estimate is not below ten thousand, so callers
        // cannot tell "too large" apart from "no values".
        return new HashSet<>(0);
    }


    public AcctFloatParam getAcctFloatQueryParam() {
        return acctFloatParam;
    }

    public void setAcctFloatQueryParam(AcctFloatParam acctFloatParam) {
        this.acctFloatParam = acctFloatParam;
    }

}
