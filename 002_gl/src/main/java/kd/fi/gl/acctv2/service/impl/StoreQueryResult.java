/*
 * Holds one query's outcome in three buckets filled by StoreEntry.queryStoreHitNumbers. The
 * getters return the live collections, which the caller fills directly, and each bucket starts
 * empty, never null.
 */
package kd.fi.gl.acctv2.service.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class StoreQueryResult {
	//已存储
	private Map<String, Long> numberToMidMap = new HashMap<>(8);
	//查不到核算项
	private Set<String> unStoredNumbers = new HashSet<>(8);
	//新number
	private Set<String> newNumbers = new HashSet<>(8);

	public Map<String, Long> getNumberToMidMap() {
		return numberToMidMap;
	}

	public Set<String> getUnStoredNumbers() {
		return unStoredNumbers;
	}

	public void setNumberToMidMap(Map<String, Long> numberToMidMap) {
		this.numberToMidMap = numberToMidMap;
	}

	public void setUnStoredNumbers(Set<String> unStoredNumbers) {
		this.unStoredNumbers = unStoredNumbers;
	}

	public Set<String> getNewNumbers() {
		return newNumbers;
	}

	public void setNewNumbers(Set<String> newNumbers) {
		this.newNumbers = newNumbers;
	}

}
