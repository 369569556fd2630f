/*
 * Interns currency-plus-AssistWrap keys per thread, so equal inputs return the same instance. A
 * thread-cached map groups the instances by hash code into candidate lists, and a lookup scans the
 * matching list with full equality to handle collisions. A capacity check can wipe the whole
 * cache. Per-thread counters record how many keys were built and how many were reused.
 */
package kd.fi.gl.acct.context;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ThreadLocals;
import kd.fi.gl.acct.buildparam.AssistWrap;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 使用list缓存，避免使用hashcode做key的局限性
 */

@SdkDeprecated
public class AcctKeyObject{
    private final static Log log = LogFactory.getLog(AcctKeyObject.class);

    private static final String _CACHE_KEY="fi.gl.acct.acctkeyobject.cache";

    /**
     * Per-thread counters that never reset here. INIT_COUNT rises on each new instance and
     * HIT_TIMES on each cache reuse.
     */
    public static ThreadLocal<Integer> INIT_COUNT = ThreadLocals.create(0);
    public static ThreadLocal<Integer> HIT_TIMES = ThreadLocals.create(0);

    private Long currencyId;
    private AssistWrap assistGroup;

    //基于hash计算效率优先的原则，减少多次调用产生的计算成本
    private int hashcode=0;

    /**
     * Bounds the number of distinct hash-code buckets, not the number of keys.
     */
    private static final int MAX_KEY = 50000;

    public AcctKeyObject(Long currencyId, AssistWrap assistGroup){
        this.currencyId = currencyId;
        this.assistGroup = assistGroup;
        // The hash is computed once from assistGroup's current hashCode, so a later change to that
        // object leaves the stored hash stale. A null assistGroup throws NullPointerException
        // here.
        hashcode = calcHashCode(currencyId,assistGroup);
    }

    private static int calcHashCode(Long currencyId, AssistWrap assistGroup){
        return Objects.hash(currencyId, assistGroup.hashCode());
    }

    @Override
    public int hashCode() {
        return this.hashcode;
    }

    //仅对上下文进行线程本地存储
    public static AcctKeyObject retrievalFromCacheOrBuild(Long currencyId, AssistWrap assistGroup){
        // The map is fetched from the thread cache and is created as an empty HashMap when absent.
        Map<Integer, List<AcctKeyObject>> _keyCache = (Map<Integer, List<AcctKeyObject>>) ThreadCache.get(_CACHE_KEY, ()->new HashMap<>(MAX_KEY), true);

        int hashCode = calcHashCode(currencyId,assistGroup);

        // A bucket is created before the scan, so the new key below always has a list to join.
        List<AcctKeyObject> candiates = _keyCache.get(hashCode);
        if (null==candiates){
            candiates = new LinkedList<>();
            _keyCache.put(hashCode,candiates);
        }

        //hashcode带来的局限性，并可能带来的hash碰撞的缺陷
        if (candiates.size()>0){
            for (int i=0; i<candiates.size(); i++){
                AcctKeyObject value = candiates.get(i);
                // Equal hash codes do not mean equal keys, so each candidate is compared field by
                // field. The first match is returned.
                if (equals(value,currencyId, assistGroup)){
                    HIT_TIMES.set(HIT_TIMES.get()+1);
                    return value;
                }
            }
        }

        AcctKeyObject key = new AcctKeyObject(currencyId,assistGroup);
        candiates.add(key);
        //设定最大容量
        if (_keyCache.size()>MAX_KEY){
            _keyCache.clear();
            log.error("debug_error: clear cache");
        }
        INIT_COUNT.set(INIT_COUNT.get()+1);
        return key;
    }

    public static void clear(){
        Map<Integer, List<AcctKeyObject>> _keyCache = (Map<Integer, List<AcctKeyObject>>) ThreadCache.get(_CACHE_KEY, ()->new HashMap<>(MAX_KEY), true);
        // Each candidate list is emptied before the map itself is cleared.
        if (null!=_keyCache){
            _keyCache.entrySet().forEach(x->x.getValue().clear());
            _keyCache.clear();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AcctKeyObject that = (AcctKeyObject) o;
        return equals(this,that.currencyId,that.assistGroup);
    }

    public static boolean equals(AcctKeyObject keyObject, Long currencyId, AssistWrap assistGroup){
        // The cheap hash comparison rejects most mismatches before the full AssistWrap equals
        // runs.
        return Objects.equals(keyObject.currencyId, currencyId)
                && keyObject.assistGroup.hashCode()==assistGroup.hashCode()
                && Objects.equals(keyObject.assistGroup, assistGroup);
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public AssistWrap getAssistGroup() {
        return assistGroup;
    }

    @Override
    public String toString() {
        return "AcctKeyObject{" +
                "currencyId=" + currencyId +
                ", assistGroup=" + assistGroup.toString() +
                '}';
    }
}
