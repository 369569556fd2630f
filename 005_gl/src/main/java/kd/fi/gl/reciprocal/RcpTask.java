/*
 * Holds the working set of one reciprocal task, which is entry ids grouped by source type, string
 * keys, account ids, assgrp ids and the matching combinations. Callers fill it through the add
 * methods; the entry-id lookup treats source type "-1" as all types together.
 */
package kd.fi.gl.reciprocal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.fi.gl.reciprocal.simulate.SimulateRecord;

public class RcpTask {

	private String taskId;
	/**
	 * Each source type keeps its own insertion-ordered set, so ids come back in add order and an
	 * id added twice under one type is stored once.
	 */
	private Map<String/* srcType */, Set<Long>/* entryIds */> srcTypeAndEntryIdMap = new HashMap<>();
	private Set<String> keys = new HashSet<>();
	private Set<Long> accountIds;
	private Set<Long> assgrpIds;
	//满足的组合及对应的总借贷差额信息
	Map<Long, SimulateRecord> recordAndWOAmountMap;
	
	public Map<Long, SimulateRecord> getRecordAndWOAmountMap() {
		return recordAndWOAmountMap;
	}

	public void setRecordAndWOAmountMap(Map<Long, SimulateRecord> recordAndWOAmountMap) {
		this.recordAndWOAmountMap = recordAndWOAmountMap;
	}

	public Set<Long> getAccountIds() {
		return accountIds;
	}

	public void setAccountIds(Set<Long> accountIds) {
		this.accountIds = accountIds;
	}

	public Set<Long> getAssgrpIds() {
		return assgrpIds;
	}

	public void setAssgrpIds(Set<Long> assgrpIds) {
		this.assgrpIds = assgrpIds;
	}

	public RcpTask() {
		// A random UUID with its hyphens removed gives a 32-character hex id, fixed for the
		// object's lifetime.
		taskId = UUID.randomUUID().toString().replaceAll("-", "");
	}

	public String getTaskId() {
		return this.taskId;
	}

	public Set<String> getKeys() {
		return keys;
	}

	public void addKey(String key) {
		keys.add(key);
	}

	/**
	 * For "-1" a new HashSet is built as the union of every type, so add order is lost and an id
	 * filed under two types appears once. Any other type returns the stored set itself, or null
	 * when nothing was added under it.
	 */
	public Set<Long> getEntryIds(String srcType) {
		if ("-1".equals(srcType)) {
			Set<Long> ids = new HashSet<>();
			for (Set<Long> tmpIds : srcTypeAndEntryIdMap.values()) {
				ids.addAll(tmpIds);
			}
			return ids;
		}
		return srcTypeAndEntryIdMap.get(srcType);
	}

	public void addEntryId(String srcType, Long id) {
		Set<Long> ids = srcTypeAndEntryIdMap.computeIfAbsent(srcType, k -> new LinkedHashSet<>());
		ids.add(id);
	}

	public void addAccount(Long accountId) {
		Set<Long> accountIds = getAccountIds();
		// The set is created on first use and stored back through the setter; a set passed earlier
		// to setAccountIds is added to directly.
		if (accountIds == null) {
			accountIds = new HashSet<>();
		}
		accountIds.add(accountId);
		setAccountIds(accountIds);
	}

	public void addAssgrp(Long assgrpId) {
		Set<Long> assgrpIds = getAssgrpIds();
		if (assgrpIds == null) {
			assgrpIds = new HashSet<>();
		}
		assgrpIds.add(assgrpId);
		setAssgrpIds(assgrpIds);
	}
}
