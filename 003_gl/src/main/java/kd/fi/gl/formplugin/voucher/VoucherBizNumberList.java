package kd.fi.gl.formplugin.voucher;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.gl.comassist.model.ComAssistTable;

/**
 * The list of transaction (business) numbers of reciprocal accounts, opened from a voucher entry:
 * the entry's dimension values ("assgrp": flex field to values) narrow the rows, and the common
 * assists of the org's book ("org", "booktype") are shown as columns.
 */
public class VoucherBizNumberList extends AbstractListPlugin {

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		long orgId = toLong(params.get("org"));
		long bookTypeId = toLong(params.get("booktype"));
		// A missing or zero org or book type, or no table for them, leaves comAssistTable null.
		ComAssistTable comAssistTable = orgId == 0L || bookTypeId == 0L ? null
				: ComAssistTable.get(orgId, bookTypeId).orElse(null);
		args.setListDataProvider(new BizNumberDataProvider(toAssgrp(params.get("assgrp")), comAssistTable));
	}

	private static Map<String, Set<Object>> toAssgrp(Object value) {
		// A missing or non-map "assgrp" gives an empty map.
		Map<String, Set<Object>> assgrp = new HashMap<>(4);
		if (!(value instanceof Map)) {
			return assgrp;
		}
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
			Set<Object> values = new LinkedHashSet<>(2);
			// A collection adds all its elements and a single value adds itself. A null value
			// leaves an empty set, but the key stays. Duplicates are dropped and order is kept.
			if (entry.getValue() instanceof Collection) {
				values.addAll((Collection<?>) entry.getValue());
			} else if (entry.getValue() != null) {
				values.add(entry.getValue());
			}
			// Keys are turned into strings.
			assgrp.put(String.valueOf(entry.getKey()), values);
		}
		return assgrp;
	}

	private static long toLong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			// Strings are trimmed, so " 12 " gives 12. Null or unparsable input gives 0.
			return value == null ? 0L : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
}
