/*
 * Caches, for item numbers, the master id each resolved to and the numbers that found no item, and
 * sorts a batch of numbers into hits, known misses and never-seen numbers. Both collections are
 * created lazily on first update, so every read checks for null.
 */
package kd.fi.gl.acctv2.service.impl;

import java.beans.Transient;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.util.CollectionUtils;

/**
 * 
 * <h1>存储核算项编码与主数据id</h1>
 * 同时记录查不到核算项的编码
 *
 */
class StoreEntry {
	/**
	 * Numbers already resolved, mapped to their master id.
	 */
	private Map<String, Long> numberToMidMap;
	/**
	 * Numbers looked up before that matched no item.
	 */
	private Set<String> outStoreNumbers;

	//更新number->id
	@Transient
	public void updateNumber(String number, Long masterId) {
		//更新NumberToIdMap
		if (null == this.numberToMidMap) {
			this.numberToMidMap = new HashMap<>(8);
		}
		// A repeated number overwrites its earlier id.
		this.numberToMidMap.put(number, masterId);
	}

	@Transient
	public void updateOutNumber(String number) {
		if (null == this.outStoreNumbers) {
			this.outStoreNumbers = new HashSet<>(8);
		}
		this.outStoreNumbers.add(number);
	}

	@Transient
	public StoreQueryResult queryStoreHitNumbers(Collection<String> numbers) {

		StoreQueryResult queryResult = new StoreQueryResult();

		if (CollectionUtils.isNotEmpty(numbers)) {
			for (String number : numbers) {
				// A stored id wins, so a number that was recorded in both collections counts as a
				// hit.
				Long value = this.numberToMidMap == null ? null : this.numberToMidMap.get(number);
				if (null != value) {
					queryResult.getNumberToMidMap().put(number, value);
				} else {
					// A number in neither collection is reported as new, meaning it still needs a
					// lookup.
					boolean isInOut = this.outStoreNumbers == null ? false : this.outStoreNumbers.contains(number);
					if (isInOut) {
						queryResult.getUnStoredNumbers().add(number);
					}else {
						queryResult.getNewNumbers().add(number);
					}
				}
			}
		}

		return queryResult;
	}

	/**
	 * Counts entries in both collections; a number present in both is counted twice.
	 */
	public int size() {
		return (null == this.numberToMidMap ? 0 : this.numberToMidMap.size())
				+ (null == this.outStoreNumbers ? 0 : this.outStoreNumbers.size());
	}

	@Override
	public String toString() {
		return "StoreEntry{" + "numberToMidMap=" + numberToMidMap + ", outStoreNumbers=" + outStoreNumbers + '}';
	}
}
