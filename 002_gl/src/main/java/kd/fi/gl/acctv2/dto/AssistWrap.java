/*
 * Interns accounting-item combinations (string-keyed maps) per thread, so that equal content
 * yields one shared AssistWrap whose equality is by reference. Lookup takes the thread cache map
 * from hash to a list of instances, computes the content hash, scans that list with calEquals, and
 * returns the match or appends a new instance. clear() drops the thread's instances; wraps built
 * after it are new objects and never equal to earlier ones.
 */
package kd.fi.gl.acctv2.dto;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.util.ThreadLocals;
import kd.fi.bd.util.BillParamUtil;

/**
 * 核算项组合的包装类
 * 相同内容的核算项组合在线程缓存中只保留一个实例，实例之间按引用判定相等
 */
public class AssistWrap {

  // 初始化次数
  public static ThreadLocal<Integer> INIT_COUNT = ThreadLocals.create(0);

  // 命中缓存次数
  public static ThreadLocal<Integer> HIT_TIMES = ThreadLocals.create(0);

  // 指定CACHE KEY
  private static final String _CACHE_KEY = "kd.fi.gl.acctv2.acctfloat.param.AssistWrap.cache";

  // 缓存初始容量
  private static final int MAX_KEY = BillParamUtil.getIntegerValue(
          "83bfebc8000017ac",
          "fi.gl.cache.assistwrap.size",
          50000);                             // default

  // 实例
  // key的定义不能依赖Map元素的排序,因为当我们自定义实例的时候并没有指定Map元素的顺序
  private final Map<String,? extends Object> instance;

  // Hash值,通过keys计算
  private final int hashCode;

  // 实例化的时候初始化Hash
  private AssistWrap(Map<String, ? extends Object> assist)
  {
    // The map is kept as given, so its content must not change afterwards or the stored hash and
    // cache lookups go stale.
    this.instance = assist;
    if(null == assist) {
      this.hashCode = 0;
    } else {
      this.hashCode = calcHashCode(assist);
    }
    INIT_COUNT.set(INIT_COUNT.get() + 1) ;
  }

  /**
   * 从缓存中读取，不存在则构建
   * 缓存以Map为形式存放,key为hash值,value为同hash的实例列表
   */
  public static AssistWrap retrievalAssistWrapFromCacheOrBuild(Map<String,? extends Object> assistGroup)
  {
    // The supplier creates a HashMap sized by MAX_KEY when this thread has no cache yet, so the
    // map is never built on the caller's side.
    Map<Integer, List<AssistWrap>> _keyCache = ThreadCache.get(_CACHE_KEY, () -> new HashMap<>(MAX_KEY), true);
    int hashCode = calcHashCode(assistGroup);
    // Different contents can share a hash, so the bucket holds a list and each entry is checked
    // with calEquals rather than assumed to match.
    List<AssistWrap> candiates = _keyCache.get(hashCode);

    if(null == candiates)
    {
      candiates = new LinkedList<>();
      // The new list is registered before the search, so the add below lands in the cached bucket.
      _keyCache.put(hashCode, candiates);
    }

    //存在同hash的实例时，线性判定是否存在适合的keyInstance
    if(candiates.size() > 0) {
      //逐比较
      for (int i = 0; i < candiates.size(); i++) {
        AssistWrap value = candiates.get(i);

        //已经存在了，那么直接返回搜寻到的实例
        if (calEquals(value, assistGroup))
        {
          HIT_TIMES.set(HIT_TIMES.get() + 1) ;
          return value;
        }
      }
    }


    //如果不存在满足相等的实例，那么构建一个新的实例
    AssistWrap key = new AssistWrap(assistGroup);
    //实例添加放入缓存
    candiates.add(key);

    INIT_COUNT.set(INIT_COUNT.get() + 1) ;
    return key;
  }

  /**
   * 创建/获取一个空的辅助项标识实例
   */
  public static AssistWrap getEmptyInstance() {
    return retrievalAssistWrapFromCacheOrBuild(Collections.emptyMap());
  }

  /**
   * Null and empty maps both hash to 0, and calEquals treats them as equal, so they share one
   * bucket. Otherwise Objects.hash wraps the map in an array, giving 31 + map.hashCode();
   * Map.hashCode sums entry hashes, so entry order does not matter.
   */
  private static final int calcHashCode(Map<String,? extends Object> params)
  {
    //集合大小为0
    if(null == params || params.isEmpty()) return 0 ;
    //使用Java原生的hash
    return Objects.hash(params);
  }

  /**
   * 比较缓存实例与核算项组合的内容是否相等
   */
  public static boolean calEquals(AssistWrap keyObject, Map<String,? extends Object> assistGroup){

    //空集合和null的元素视为相等
    boolean isThisEmpty = keyObject.instance == null || keyObject.instance.isEmpty();
    boolean isThatEmpty = assistGroup == null || assistGroup.isEmpty();
    if(isThisEmpty && isThatEmpty)
    {
      return true;
    }

    // Map.equals compares entries and ignores insertion order, which matches the order-independent
    // hash.
    return Objects.equals(keyObject.instance, assistGroup);
  }

  @Override
  public boolean equals(Object o) {
    // Interning guarantees one instance per content within a thread's cache, so identity stands in
    // for content equality there.
    return this == o ;
  }

  @Override
  public int hashCode() {
    return this.hashCode;
  }

  /**
   * 清空缓存
   */
  public static void clear(){
    Map<Integer, List<AssistWrap>> _keyCache = ThreadCache.get(_CACHE_KEY, () -> new HashMap<>(MAX_KEY), true);

    if(null != _keyCache){
      // Each bucket list is emptied before the map is cleared, so nothing held only through the
      // buckets stays reachable.
      _keyCache.entrySet().forEach(x -> x.getValue().clear());
      _keyCache.clear();
    }
  }
  
  public Map<String,? extends Object> getMap(){
	  return this.instance;
  }
  
  @Override
  public String toString() {
	  return this.instance.toString();
  }
}
