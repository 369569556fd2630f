// Stand-in for the platform type kd.fi.bd.cfversion.addassist.CfitemAddingAssistService: not the real platform, only what the general ledger calls.
package kd.fi.bd.cfversion.addassist;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.OrgVO;

/** Reads what the assist adding of a cash flow item works on. */
public interface CfitemAddingAssistService {
    /** The org and all the orgs below it. */
    BiTreeNode<Long, OrgVO> loadOrgTree(long orgId);

    /** The item and all the items below it (by long number), current versions. */
    BiTreeNode<String, CashflowItemVo> loadItemTree(long itemId);

    /** The item version with the number that the org uses at the date. */
    Optional<DynamicObject> findItem(long orgId, String number, Date date);
}
