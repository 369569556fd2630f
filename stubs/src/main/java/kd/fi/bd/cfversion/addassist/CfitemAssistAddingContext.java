// Stand-in for the platform type kd.fi.bd.cfversion.addassist.CfitemAssistAddingContext: not the real platform, only what the general ledger calls.
package kd.fi.bd.cfversion.addassist;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.enhance.treetask.CashflowAddingAssistAdapter;
import kd.fi.bd.enhance.treetask.CfitemContext;
import kd.fi.bd.enhance.treetask.DependBiTreeNode;
import kd.fi.bd.util.BdStore;
import kd.fi.bd.util.BiTreeNode;
import kd.fi.bd.util.TaskExecutionResult;
import kd.fi.bd.vo.AssistEntryVO;
import kd.fi.bd.vo.CashflowItemVo;
import kd.fi.bd.vo.OrgVO;

/** What an assist adding of a cash flow item works on: the org tree, the item tree and the task tree. */
public class CfitemAssistAddingContext {
    private final long itemId;
    private final long useOrgId;
    private final Date versionDate;
    private final List<AssistEntryVO> addingAssitList;
    private final CfitemAddingAssistService addingAssistService;
    private BiTreeNode<Long, OrgVO> rootOrg;
    private BiTreeNode<String, CashflowItemVo> rootCfItem;
    private DependBiTreeNode<CfitemContext> rootTask;
    private final Map<Long, DynamicObject> orgIdDynObjMap = new HashMap<>();
    private final Map<Long, DynamicObject> assistIdDynObjMap = new HashMap<>();

    public CfitemAssistAddingContext(long itemId, long useOrgId, Date versionDate, List<AssistEntryVO> addingAssitList,
            CfitemAddingAssistService addingAssistService) {
        this.itemId = itemId;
        this.useOrgId = useOrgId;
        this.versionDate = versionDate;
        this.addingAssitList = addingAssitList;
        this.addingAssistService = addingAssistService;
        initContext();
        initRootTask();
    }

    public void initContext() {
        rootOrg = addingAssistService.loadOrgTree(useOrgId);
        rootCfItem = addingAssistService.loadItemTree(itemId);
        orgIdDynObjMap.clear();
        rootOrg.preTravel(n -> {
            DynamicObject org = BdStore.byId("bos_org", n.getId());
            if (org != null) {
                orgIdDynObjMap.put(n.getId(), org);
            }
        });
        assistIdDynObjMap.clear();
        for (AssistEntryVO a : addingAssitList) {
            DynamicObject type = BdStore.byId("bd_asstacttype", a.getId());
            if (type != null) {
                assistIdDynObjMap.put(a.getId(), type);
            }
        }
    }

    public void initRootTask() {
        rootTask = new CashflowAddingAssistAdapter().buildAccOrgTree(rootOrg, rootCfItem, this);
        rootTask.getData().getExecutionResult().setStatus(TaskExecutionResult.Status.skip); // the form's own item: the form saves it
    }

    public long getItemId() {
        return itemId;
    }

    public long getUseOrgId() {
        return useOrgId;
    }

    public Date getVersionDate() {
        return versionDate;
    }

    public List<AssistEntryVO> getAddingAssitList() {
        return addingAssitList;
    }

    public CfitemAddingAssistService getAddingAssistService() {
        return addingAssistService;
    }

    public BiTreeNode<Long, OrgVO> getRootOrg() {
        return rootOrg;
    }

    public BiTreeNode<String, CashflowItemVo> getRootCfItem() {
        return rootCfItem;
    }

    public DependBiTreeNode<CfitemContext> getRootTask() {
        return rootTask;
    }

    public Map<Long, DynamicObject> getOrgIdDynObjMap() {
        return orgIdDynObjMap;
    }

    public Map<Long, DynamicObject> getAssistIdDynObjMap() {
        return assistIdDynObjMap;
    }

    public Optional<Long> tryGetCfitemIdByOrgAndCfNum(long orgId, String number) {
        return addingAssistService.findItem(orgId, number, versionDate).map(i -> BdStore.idOf(i.getPkValue()));
    }

    /** The ids of the item versions that exist in the orgs of the tree for the items of the tree. */
    public Set<Long> getAllCreateOrgCfitemIdSet() {
        Set<Long> ids = new HashSet<>();
        rootOrg.preTravel(o -> rootCfItem.preTravel(i -> tryGetCfitemIdByOrgAndCfNum(o.getId(), i.getData().getNumber())
                .ifPresent(ids::add)));
        return ids;
    }
}
