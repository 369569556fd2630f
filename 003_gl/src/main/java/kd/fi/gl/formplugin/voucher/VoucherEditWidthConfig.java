/*
 * Holds one column layout's width percentages for the ten voucher entry grid columns, keyed by the
 * columns' field names.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Width percentages of the voucher entry grid columns for one column layout; 0 keeps a column's
 * current width.
 */
public class VoucherEditWidthConfig {

	private final Map<String, Integer> widthMap;

	public VoucherEditWidthConfig(int edescription, int account, int assgrp, int currency, int oriamount,
			int localrate, int debitlocal, int creditlocal, int expiredate, int businessnum) {
		// A LinkedHashMap keeps the constructor's column order, so iterating the map gives
		// edescription first and businessnum last.
		Map<String, Integer> map = new LinkedHashMap<>(10);
		map.put("edescription", edescription);
		map.put("account", account);
		map.put("assgrp", assgrp);
		map.put("currency", currency);
		map.put("oriamount", oriamount);
		map.put("localrate", localrate);
		map.put("debitlocal", debitlocal);
		map.put("creditlocal", creditlocal);
		map.put("expiredate", expiredate);
		map.put("businessnum", businessnum);
		// Callers of getWidthMap get a read-only view: any put on it throws
		// UnsupportedOperationException.
		this.widthMap = Collections.unmodifiableMap(map);
	}

	public Map<String, Integer> getWidthMap() {
		return widthMap;
	}
}
