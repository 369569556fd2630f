/*
 * Turns bank-account flex values on voucher entries from numbers into ids in two passes over one
 * instance. collect gathers numbers per flex field and org/book-type key. The first convert for a
 * key loads all its numbers in one query, caches a number-to-id map and writes the id into the
 * basedata map. Both passes skip non-map values, empty numbers and rows without a positive org,
 * book type and entry account id. Every collect for a batch must run before its first convert,
 * since numbers collected after the cache is built resolve to 0.
 */
package kd.fi.gl.formplugin.voucher.ipt.cvrt.flex;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.flex.FlexFilterUtil;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.ext.fi.gl.flexplugin.SourceType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.FlexUtils;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportEntryInfo;
import kd.fi.gl.formplugin.voucher.ipt.VoucherImportInfo;
import kd.fi.gl.formplugin.voucher.ipt.cvrt.IFlexBaseDataConverter;
import kd.fi.gl.util.ImportUtil;

/**
 * 银行账号 ID 转换
 */
public class FlexBankAccountConverter implements IFlexBaseDataConverter {
	/**
	 * Row is the flex field and column is "orgId_bookTypeId", e.g. org 101 and book type 5 give
	 * "101_5".
	 */
	private final Table<String, String, Set<String>> collectedNumbers = HashBasedTable.create();
	/**
	 * Filled in convert on first use and never reloaded for the same cell.
	 */
	private final Table<String, String, Map<String, Long>> convertedNumberToId = HashBasedTable.create();
	/**
	 * Caches each flex field's value-source entity so the flex property is looked up only once per
	 * field.
	 */
	private final Map<String, String> flexFieldEntityMap = new HashMap<>(2);

	@Override
	public void collect(VoucherImportInfo voucherImportInfo, VoucherImportEntryInfo entry, String flexField, Object basedata) {
		if (!(basedata instanceof Map)) {
			return;
		}
		String number = ImportUtil.getString((Map<String, Object>) basedata, "number");
		if (StringUtils.isEmpty(number)) {
			return;
		}
		long orgId;
		long bookTypeId;
		if ((orgId = voucherImportInfo.getOrgId()) <= 0 || (bookTypeId = voucherImportInfo.getBookTypeId()) <= 0 || entry.getAccountId() <= 0) {
			return;
		}
		String book = orgId + "_" + bookTypeId;
		if (StringUtils.isNotEmpty(number)) {
			Set<String> numbers = collectedNumbers.get(flexField, book);
			if (numbers == null) {
				numbers = new HashSet<>(8);
			}
			numbers.add(number);
			// Put back every time because a newly created set is not yet in the table.
			collectedNumbers.put(flexField, book, numbers);
		}
	}

	@Override
	public void convert(VoucherImportInfo voucherImportInfo, VoucherImportEntryInfo entry, String flexField
		, Object basedata) {
		if (!(basedata instanceof Map)) {
			return;
		}
		String number = ImportUtil.getString((Map<String, Object>) basedata, "number");
		if (StringUtils.isEmpty(number)) {
			return;
		}
		long orgId;
		long bookTypeId;
		if ((orgId = voucherImportInfo.getOrgId()) <= 0 || (bookTypeId = voucherImportInfo.getBookTypeId()) <= 0 || entry.getAccountId() <= 0) {
			return;
		}
		String book = orgId + "_" + bookTypeId;
		Map<String, Long> numberIdMap = convertedNumberToId.get(flexField, book);
		// With nothing collected for this key, convert returns without setting any id.
		if (numberIdMap == null) {
			Set<String> numbers = collectedNumbers.get(flexField, book);
			if (CollectionUtils.isEmpty(numbers)) {
				return;
			}
			numberIdMap = getNumberIdMap(flexField, orgId, bookTypeId, numbers);
			convertedNumberToId.put(flexField, book, numberIdMap);
		}
		((Map<String, Object>)basedata).put("id", numberIdMap.computeIfAbsent(number, k -> 0L));
	}

	private Map<String, Long> getNumberIdMap(String flexField, long orgId, long bookTypeId, Set<String> numbers) {
		if (CollectionUtils.isEmpty(numbers)) {
			return new HashMap<>(1);
		}
		QFilter numberFilter = new QFilter("number", "in", numbers);
		String entityId = flexFieldEntityMap.computeIfAbsent(flexField, k -> FlexUtils.getFlexProperty(k).getValueSource());
		// Narrows the number filter to bank accounts allowed for this org, book type and entity in
		// a bill context; a null result leaves only the number filter.
		FilterInfo filterInfo = FlexFilterUtil.getBankQFilter(orgId, bookTypeId, entityId, SourceType.bill, null, Collections.emptyList());
		if (filterInfo != null) {
			numberFilter.and(filterInfo.getFilter());
		}
		Map<Object, DynamicObject> loaded = BusinessDataServiceHelper.loadFromCache(entityId, "id,number,masterid", numberFilter.toArray());
		return loaded.values().stream()
			.collect(Collectors.toMap(
				x -> x.getString("number"),
				x -> {
					long masterId;
					// A positive masterid wins over id; e.g. masterid 0 and id 77 give 77.
					if ((masterId = x.getLong("masterid")) > 0) {
						return masterId;
					}
					return x.getLong("id");
				},
				(o, n) -> n
			));
	}
}
