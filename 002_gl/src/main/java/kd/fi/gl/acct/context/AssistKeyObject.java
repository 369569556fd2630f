/*
 * Interns account-number-plus-assist-map keys per thread through a cached map from hash code to
 * candidate lists. A lookup compares full equality within the list and returns the stored instance
 * on a match. Otherwise it builds and registers a new instance. Per-thread counters track builds
 * and reuses, and the cache is wiped once it holds too many buckets.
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

/**
 * 基于key object更新缓存策略
 */

public class AssistKeyObject {

    private final static Log log = LogFactory.getLog(AssistKeyObject.class);

    private static final String _CACHE_KEY="fi.gl.acct.assistkeyobject.cache";

    public static ThreadLocal<Integer> INIT_COUNT = ThreadLocals.create(0);
    public static ThreadLocal<Integer> HIT_TIMES = ThreadLocals.create(0);

    private String acctNumber;
    /**
     * Stored by reference and hashed once in the constructor. A change to this map after
     * construction makes the stored hash disagree with equals.
     */
    private Map<String, Object> comAssist;

    //基于hash计算效率优先的原则，减少多次调用产生的计算成本
    private int hashcode=0;

    /**
     * The limit applies to hash-code buckets, not to individual keys.
     */
    private static final int MAX_KEY = 50000;

    public AssistKeyObject(String acctNumber, Map<String, Object> comAssist){
        this.acctNumber = acctNumber;
        this.comAssist = comAssist;
        hashcode = calcHashCode(acctNumber, comAssist);
    }

    private static int calcHashCode(String acctNumber, Map<String, Object> comAssist){
        // A null comAssist throws NullPointerException, while a null acctNumber is allowed by
        // Objects.hash.
        return Objects.hash(acctNumber, comAssist.hashCode());
    }

    @Override
    public int hashCode() {
        return this.hashcode;
    }

    //仅对上下文进行线程本地存储
    public static AssistKeyObject retrievalFromCacheOrBuild(String acctNumber, Map<String, Object> comAssist){
        // This is the same per-thread map that clear() empties, created when absent.
        Map<Integer, List<AssistKeyObject>> _keyCache = (Map<Integer, List<AssistKeyObject>>) ThreadCache.get(_CACHE_KEY, ()->new HashMap<>(MAX_KEY), true);

        int hashCode = calcHashCode(acctNumber,comAssist);

        List<AssistKeyObject> candiates = _keyCache.get(hashCode);
        if (null==candiates){
            candiates = new LinkedList<>();
            _keyCache.put(hashCode,candiates);
        }

        //hashcode带来的局限性，并可能带来的hash碰撞的缺陷
        if (candiates.size()>0){
            for (int i=0; i<candiates.size(); i++){
                AssistKeyObject value = candiates.get(i);
                // A linear scan guards against two different keys sharing a hash code. Matches
                // raise HIT_TIMES.
                if (equals(value,acctNumber, comAssist)){
                    HIT_TIMES.set(HIT_TIMES.get()+1);
                    return value;
                }
            }
        }

        AssistKeyObject key = new AssistKeyObject(acctNumber,comAssist);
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
        // Each list is cleared first, so candidate lists still referenced elsewhere are emptied
        // too.
        Map<Integer, List<AssistKeyObject>> _keyCache = (Map<Integer, List<AssistKeyObject>>) ThreadCache.get(_CACHE_KEY, ()->new HashMap<>(MAX_KEY), true);
        if (null!=_keyCache){
            _keyCache.entrySet().forEach(x->x.getValue().clear());
            _keyCache.clear();
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AssistKeyObject that = (AssistKeyObject) o;
        return equals(this,that.acctNumber, that.comAssist);
    }

    public static boolean equals(AssistKeyObject keyObject, String acctNumber, Map<String, Object> comAssist){
        // The account numbers are compared first, then the map hash codes as a quick reject, then
        // full map equality.
        return Objects.equals(keyObject.acctNumber, acctNumber)
                && keyObject.comAssist.hashCode()==comAssist.hashCode()
                && Objects.equals(keyObject.comAssist, comAssist);
    }

    public String getAcctNumber() {
        return acctNumber;
    }

    public Map<String, Object> getComAssist() {
        return comAssist;
    }

    @Override
    public String toString() {
        return "AcctKeyObject{" +
                "acctNumber=" + acctNumber +
                ", comAssist=" + comAssist +
                '}';
    }
}
