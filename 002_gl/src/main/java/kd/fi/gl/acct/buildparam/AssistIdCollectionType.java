/*
 * Keeps a per-thread registry of named groups of assist ids, plus an inverted index from assist
 * type and id back to the groups that contain that id. Each constructor call registers the new
 * group in the thread cache under its type and group number, and replaces any earlier group with
 * the same pair. rebuildIndex turns everything registered so far into the lookup index.
 * findByAssistTypeAndId reads only that index, so groups built after the last rebuild are not
 * found until it runs again. retrievalCollectionType reads the registry directly and needs no
 * index.
 */
package kd.fi.gl.acct.buildparam;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;

public class AssistIdCollectionType
{
	
	private static final String _CACHE_KEY = "fi.gl.acct.AssistIdCollectionType.cache";
	private static final String _INDEX_CACHE_KEY = "fi.gl.acct.AssistIdCollectionType.index";
	
	private final String assistType;
	
	private final String groupNumber;
	
	/**
	 * Ids of this group. A Set argument is kept as the same object, so later changes by the caller
	 * show up here and in the next index rebuild; any other collection is copied into a HashSet,
	 * which drops duplicates.
	 */
	private final Set<Long> mids;
	
	public AssistIdCollectionType(String assistType, String groupNumber, Collection<Long> mids)
	{
		super();
		this.assistType = assistType;
		this.groupNumber = groupNumber;
		if (mids instanceof Set) {
			this.mids = (Set<Long>) mids;
		} else {
			this.mids = new HashSet(mids);
		}
		Map<String, AssistIdCollectionType> cache = (Map<String, AssistIdCollectionType>) ThreadCache
				.get(_CACHE_KEY, () -> new HashMap(), true);
		cache.put(getCacheKey(assistType,groupNumber),this);
		
	}
	
	/**
	 * 构建索引, 而非重新构建缓存 
	 */
	public static void rebuildIndex() {
		// The index goes into the thread cache before it is filled; the cache holds this same map,
		// so the entries added below are visible to later lookups. Example: type T1 with group G1
		// {5,6} and group G2 {6} gives T1 -> {5: {G1}, 6: {G1, G2}}.
		Map<String,Map<Long,Set<AssistIdCollectionType>>> index = new HashMap(8);
		ThreadCache.put(_INDEX_CACHE_KEY,index);
		Map<String, AssistIdCollectionType> allCollTypes = 
				(Map<String, AssistIdCollectionType>) ThreadCache.get(_CACHE_KEY, () -> new HashMap(), true);
		
		
		Set<AssistIdCollectionType> typeValues ;
		Map<Long,Set<AssistIdCollectionType>> idToTypeMap ;
		
		for (AssistIdCollectionType type : allCollTypes.values()) {
			String assistType = type.getAssistType();
			idToTypeMap = index.computeIfAbsent(assistType, (x)->new HashMap(8));
			Set<Long> ids = type.getMids();
			for (Long id : ids) {
				// A set of size one is enough for the usual case of an id belonging to a single
				// group; further groups with the same id grow it.
				typeValues = idToTypeMap.computeIfAbsent(id, (x)->new HashSet(1));
				typeValues.add(type);
			}
		}
	}
	
	
	public static boolean isExistCollectionType() {
		Map<String, AssistIdCollectionType> cache = (Map<String, AssistIdCollectionType>) ThreadCache
				.get(_CACHE_KEY, () -> Collections.EMPTY_MAP, false);
		return !cache.isEmpty();
	}
	
	/**
	 * 需先调用 rebuildIndex 构建索引
	 */
	public static Set<AssistIdCollectionType> findByAssistTypeAndId(String assistType, Long assistId) {
		// No index on this thread means rebuildIndex was never called, and that is reported as a
		// business exception rather than an empty answer. An unknown type or id yields an empty
		// set, while a hit returns the index's own set.
		Object indexObj = ThreadCache.get(_INDEX_CACHE_KEY);
		if (null==indexObj) {
			throw new KDBizException("No index build");
		}
		Map<String, Map<Long, Set<AssistIdCollectionType>>> index = (Map<String, Map<Long, Set<AssistIdCollectionType>>>) indexObj; 
		
		Map<Long,Set<AssistIdCollectionType>> idToTypeMap = index.get(assistType);
		if (idToTypeMap==null) return Collections.EMPTY_SET;
		Set<AssistIdCollectionType> types = idToTypeMap.get(assistId);
		if (types==null) return Collections.EMPTY_SET;
		return types;
	}
	
	private static String getCacheKey(String assistType,String groupNumber) {
		// Example: type "T1" and group "G1" give the key "T1_G1".
		return String.format("%s_%s", assistType,groupNumber);
	}
	
	public static AssistIdCollectionType retrievalCollectionType(String assistType, String groupNumber) {
		Map<String, AssistIdCollectionType> cache = (Map<String, AssistIdCollectionType>) ThreadCache
				.get(_CACHE_KEY, () -> new HashMap(), true);
		return cache.get(getCacheKey(assistType, groupNumber));
	}

	public String getAssistType()
	{
		return assistType;
	}

	public String getGroupNumber()
	{
		return groupNumber;
	}

	public Set<Long> getMids()
	{
		return mids;
	}

	@Override
	public String toString()
	{
		return "AssistIdCollectionType{" + "assistType='" + assistType + '\''
				+ ", groupNumber='" + groupNumber + '\'' + ", mids=" + mids + '}';
	}
}
