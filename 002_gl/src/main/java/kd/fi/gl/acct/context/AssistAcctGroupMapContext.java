/*
 * Caches one AcctMapContext per set of strings. It keeps a per-instance size and a per-thread
 * build count that autoIncrease raises together. clear resets size but leaves the thread count
 * untouched. The thread count can be compared with an integer read through BillParamUtil.
 */
package kd.fi.gl.acct.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.util.ThreadLocals;
import kd.fi.bd.util.BillParamUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 多辅助核算_group_ctx
 */
public class AssistAcctGroupMapContext {
    private int size;
    /**
     * Shared by every instance on a thread and never reset by clear.
     */
    public static ThreadLocal<Integer> BUILD_CTX_COUNT = ThreadLocals.create(0);
    private Map<Set<String>, AcctMapContext> groupMap = new HashMap<>(16);   //多辅助核算组上下文进行缓存

    public AssistAcctGroupMapContext(){
        this.size=0;
    }

    @SdkDeprecated
    public Map<Set<String>, AcctMapContext> getGroupMap() {
        return groupMap;
    }

    public void setGroupMap(Map<Set<String>, AcctMapContext> groupMap) {
        this.groupMap = groupMap;
    }

    @SdkDeprecated
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @SdkDeprecated
    public void clear(){
        this.size=0;
        if (null!=groupMap){
            for (Map.Entry<Set<String>, AcctMapContext> entry : groupMap.entrySet()) {
                // The key sets are emptied in place, so a caller still holding one of those sets
                // sees it emptied.
                entry.getKey().clear();
                entry.getValue().clear();
            }
            groupMap.clear();
        }
    }

    public void autoIncrease(){
        this.size++;
        BUILD_CTX_COUNT.set(BUILD_CTX_COUNT.get()+1);
    }

    public int threadBuildCxtTimes(){
        return BUILD_CTX_COUNT.get();
    }

    public int getDefualtThreadBuildCxtTimes(){
        return BillParamUtil.getIntegerValue("83bfebc8000017ac", "fi.gl.formula_acct_thread_buildcxt_times", 5000000);
    }
}
