/*
 * Collects, from a batch of initial-balance records, the distinct id of each dimension and a map
 * from a dimension key to each record's id. add() fills the org, book type and account table sets
 * declared here, and the account, group, currency, unit and comassist sets inherited from
 * BatchInitInfo. Records whose key fields are equal share one map entry.
 */
package kd.fi.gl.closeinit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.gl.constant.GLField;

public class BatchQueryInitInfo extends BatchInitInfo {
	Set<Long> orgIds = new HashSet<>(1);
	Set<Long> accountTable = new HashSet<>(1);
	Set<Long> bookType = new HashSet<>(1);

	Map<String, Long> keyMap = new HashMap<>(200);

	/**
	 * Passes the comassist slot count and the currencies returned by
	 * LocalCurrencyConfigService.queryEnableCurrencies() to the parent.
	 */
	public BatchQueryInitInfo(int comsize) {
		super(comsize, LocalCurrencyConfigService.queryEnableCurrencies());
	}

	public void add(DynamicObject initBal) {
		orgIds.add(initBal.getLong(GLField.id_("org")));
		bookType.add(initBal.getLong(GLField.id_("booktype")));
		accountTable.add(initBal.getLong(GLField.id_("accounttable")));
		accounts.add(initBal.getLong("account.masterid"));
		assgrps.add(initBal.getLong(GLField.id_("assgrp")));
		currencys.add(initBal.getLong(GLField.id_("currency")));
		measureunits.add(initBal.getLong(GLField.id_("measureunit")));
		// comassist is keyed 1..comsize, and each slot's set is created the first time that slot
		// is reached.
		for (int i = 1; i <= comsize; i++) {
			Set<Long> set = comassist.computeIfAbsent(i, x -> new HashSet<>());
			set.add(initBal.getLong(GLField.id_("comassist" + i)));
		}
		// If a later record builds the same key, its id replaces the earlier one.
		keyMap.put(getKey(initBal), initBal.getLong("id"));
	}

	private String getKey(DynamicObject initBal) {
		// Hyphen-joined dimension ids, for example org 1, booktype 2, table 3, account 4, group 5,
		// currency 6, unit 7 with comsize 2 and comassists 8 and 9 gives "1-2-3-4-5-6-7-8-9".
		String key = String.join("-", initBal.getString(GLField.id_("org")),
				initBal.getString(GLField.id_("booktype")), initBal.getString(GLField.id_("accounttable")),
				initBal.getString("account.masterid"), initBal.getString(GLField.id_("assgrp")),
				initBal.getString(GLField.id_("currency")), initBal.getString(GLField.id_("measureunit")));
		StringBuilder sb = new StringBuilder(key);
		for (int i = 1; i <= comsize; i++) {
			sb.append("-").append(initBal.getLong(GLField.id_("comassist" + i)));
		}
		return sb.toString();
	}

	public Set<Long> getOrgIds() {
		return orgIds;
	}

	public Set<Long> getAccountTable() {
		return accountTable;
	}

	public Set<Long> getBookType() {
		return bookType;
	}

	public Map<String, Long> getKeyMap() {
		return keyMap;
	}

	@Override
	public void clear() {
		super.clear();
		orgIds.clear();
		accountTable.clear();
		bookType.clear();
	}

}
