// Stand-in for the platform type kd.fi.bd.interfaces.service.ICashFlowItemService: not the real platform, only what the general ledger calls.
package kd.fi.bd.interfaces.service;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import kd.fi.bd.business.vo.CashFlowItemVO;

public interface ICashFlowItemService {
    List<CashFlowItemVO> loadBySpecifiedAssist(long orgId, long periodId, Set<Long> assistTypeIds, Predicate<CashFlowItemVO> condition);

    List<CashFlowItemVO> loadByOrgs(Collection<Long> orgIds, long periodId, Predicate<CashFlowItemVO> condition);
}
