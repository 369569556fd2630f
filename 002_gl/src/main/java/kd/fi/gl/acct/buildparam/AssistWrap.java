/*
 * Interns assist-accounting maps per thread, so that equal maps share one AssistWrap object.
 * retrievalAssistWrapFromCacheOrBuild buckets cached wrappers by the map's hash and scans the
 * bucket with calEquals; it builds and appends a new wrapper only on a miss. Because of that,
 * equals can be plain identity and hashCode a stored value. After clear empties the cache, equal
 * maps yield new wrappers that are not identical to the earlier ones.
 */
package kd.fi.gl.acct.buildparam;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.util.ThreadLocals;
import kd.fi.bd.util.BillParamUtil;

public class AssistWrap
{
	/**
	 * Debug counters: instances created and cache hits
	 */
	public static ThreadLocal<Integer> INIT_COUNT = ThreadLocals.create(0);
	public static ThreadLocal<Integer> HIT_TIMES = ThreadLocals.create(0);
	
	private static final String _CACHE_KEY = "fi.gl.acct.AssistWrap.cache";
	/**
	 * Initial capacity of the per-thread bucket map, read from a bill parameter, with 50000 as the
	 * default.
	 */
	private static final int MAX_KEY = BillParamUtil
			.getIntegerValue("83bfebc8000017ac", "fi.gl.cache.assistwrap.size",50000);
	private final Map<String, ? extends Object> instance ;
	/**
	 * Cache hashCode, NO NEED to recalculate
	 */
	private final int hashCode;
	
	private AssistWrap(Map<String, ? extends Object> assist)
	{
		this.instance = assist;
		if (null==assist) {
			hashCode=0;
		}else {
			hashCode = calcHashCode(assist);
		}
		INIT_COUNT.set(INIT_COUNT.get()+1);
	}
	
	/**
	 * 从线程缓存中取相同的辅助核算包装对象，不存在则创建
	 */
	public static AssistWrap retrievalAssistWrapFromCacheOrBuild(Map<String, ? extends Object> assistGroup) {
		//按hash分组，相同的辅助核算进入同一个组
		Map<Integer, List<AssistWrap>> _keyCache = (Map<Integer, List<AssistWrap>>) ThreadCache
				.get(_CACHE_KEY, () -> new HashMap(MAX_KEY),true);
		// Null and empty maps both hash to 0 and compare equal in calEquals, so both resolve to
		// the same wrapper that getEmptyInstance returns.
		int hashCode = calcHashCode(assistGroup);

		List<AssistWrap> candiates = _keyCache.get(hashCode);
		if (null==candiates) {
			candiates = new LinkedList<>();
			_keyCache.put(hashCode, candiates);
		}
		//判断相等
		if (candiates.size()>0) {
			for (int i = 0; i < candiates.size(); i++) {
				AssistWrap value = candiates.get(i);
				// Different maps can share a hash, so each candidate in the bucket is compared by
				// content until one matches.
				if (calEquals(value, assistGroup)) {
					HIT_TIMES.set(HIT_TIMES.get()+1);
					return value;
				}
			}
		}
		
		AssistWrap key = new AssistWrap(assistGroup);
		candiates.add(key);
		INIT_COUNT.set(INIT_COUNT.get()+1);
		return key;
	}
	
	public static AssistWrap getEmptyInstance() {
		return retrievalAssistWrapFromCacheOrBuild(Collections.emptyMap());
	}
	
	private static final int calcHashCode(Map<String, ? extends Object> params) {
		if (null==params || params.isEmpty()) return 0;
		// Objects.hash wraps the map in a one-element array, which gives 31 plus the map's own
		// hashCode.
		return Objects.hash(params);
	}
	
	public static boolean calEquals(AssistWrap keyObject, Map<String, ? extends Object> assistGroup) {
		boolean isThisEmpty = keyObject.instance == null || keyObject.instance.isEmpty();
		boolean isThatEmpty = assistGroup == null || assistGroup.isEmpty();
		//不在乎类型，节约内存
		if (isThisEmpty && isThatEmpty ) return true;
		return Objects.equals(keyObject.instance, assistGroup);
	}

	

	@Override
	public boolean equals(Object o)
	{
		//这里Memory Address 对应
		return this == o;
	}

	@Override
	public int hashCode()
	{
		return hashCode;
	}
	
	public static void clear() {
		Map<Integer, List<AssistWrap>> _keyCache = (Map<Integer, List<AssistWrap>>) ThreadCache
				.get(_CACHE_KEY, () -> new HashMap(MAX_KEY),true);
		if (null!=_keyCache) {
			_keyCache.entrySet().forEach(x->x.getValue().clear());
			// Wrappers already handed out stay usable; only later lookups build new ones.
			_keyCache.clear();
		}
	}

	@Override
	public String toString()
	{
		return instance.toString();
	}
}
