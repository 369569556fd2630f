// Stand-in for the platform type kd.fi.bd.cfversion.addassist.CfitemAddingAssistServiceImpl: not the real platform, only what the general ledger calls.
package kd.fi.bd.cfversion.addassist;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.util.BdStore;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.CashflowItemVersionUtil;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.OrgVO;

/** Works on the store: orgs ('bos_org' with 'bos_org_structure' parents) and items ('gl_cashflowitem'). */
public class CfitemAddingAssistServiceImpl implements CfitemAddingAssistService {
    @Override
    public BiTreeNode<Long, OrgVO> loadOrgTree(long orgId) {
        DynamicObject org = BdStore.byId("bos_org", orgId);
        BiTreeNode<Long, OrgVO> root = new BiTreeNode<>(orgId, toOrgVO(orgId, org, null));
        addChildren(root, new java.util.HashSet<>());
        return root;
    }

    private static OrgVO toOrgVO(long id, DynamicObject org, Long parentId) {
        return new OrgVO(id, org == null ? null : org.getString("number"), org == null ? null : org.getString("name"), parentId);
    }

    private void addChildren(BiTreeNode<Long, OrgVO> node, java.util.Set<Long> seen) {
        if (!seen.add(node.getId())) {
            return;
        }
        for (DynamicObject s : BdStore.where("bos_org_structure", r -> BdStore.refId(r, "parent") == node.getId())) {
            long child = BdStore.refId(s, "org");
            if (child == 0L || seen.contains(child)) {
                continue;
            }
            BiTreeNode<Long, OrgVO> c = new BiTreeNode<>(child, toOrgVO(child, BdStore.byId("bos_org", child), node.getId()));
            c.quickSetParent(node);
            addChildren(c, seen);
        }
    }

    @Override
    public BiTreeNode<String, CashflowItemVo> loadItemTree(long itemId) {
        DynamicObject item = BdStore.byId(CashflowItemVersionUtil.ENTITY, itemId);
        if (item == null) {
            return new BiTreeNode<>(String.valueOf(itemId), new CashflowItemVo(itemId, itemId, String.valueOf(itemId), null, null, true));
        }
        String longNumber = item.getString("longnumber") == null ? item.getString("number") : item.getString("longnumber");
        Map<String, BiTreeNode<String, CashflowItemVo>> nodes = new HashMap<>();
        BiTreeNode<String, CashflowItemVo> root = new BiTreeNode<>(item.getString("number"), toItemVO(item));
        nodes.put(longNumber, root);
        List<DynamicObject> below = BdStore.where(CashflowItemVersionUtil.ENTITY, i -> i.getString("longnumber") != null
                && i.getString("longnumber").startsWith(longNumber + "@")
                && (i.getDate("enddate") == null || !i.getDate("enddate").before(CashflowItemVersionUtil.getEndDate())));
        below.sort((a, b) -> a.getString("longnumber").length() - b.getString("longnumber").length());
        for (DynamicObject i : below) {
            String ln = i.getString("longnumber");
            if (nodes.containsKey(ln)) {
                continue;
            }
            BiTreeNode<String, CashflowItemVo> parent = nodes.get(ln.substring(0, ln.lastIndexOf('@')));
            BiTreeNode<String, CashflowItemVo> node = new BiTreeNode<>(i.getString("number"), toItemVO(i));
            node.quickSetParent(parent == null ? root : parent);
            nodes.put(ln, node);
        }
        return root;
    }

    private static CashflowItemVo toItemVO(DynamicObject item) {
        DynamicObject parent = item.getDynamicObject("parent");
        long id = BdStore.idOf(item.getPkValue());
        long master = BdStore.idOf(item.get("masterid"));
        return new CashflowItemVo(id, master == 0L ? id : master, item.getString("number"), item.getString("name"),
                parent == null ? null : parent.getString("number"), item.getBoolean("isleaf"));
    }

    @Override
    public Optional<DynamicObject> findItem(long orgId, String number, Date date) {
        return BdStore.where(CashflowItemVersionUtil.ENTITY, i -> number != null && number.equals(i.getString("number"))
                && (BdStore.refId(i, "useorg") == orgId || BdStore.refId(i, "createorg") == orgId)
                && (date == null || i.getDate("enddate") == null || !i.getDate("enddate").before(date))).stream().findFirst();
    }
}
