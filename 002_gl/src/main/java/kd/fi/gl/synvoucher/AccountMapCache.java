/*
 * Builds and memoizes a map from source account master ids to destination leaf account ids, used
 * to translate accounts between two organizations' account tables. getAccountMap reads the enabled
 * account mappings for the source table and collects source-to-goal master id pairs. It passes the
 * goal of each non-leaf source entry to the source leaf accounts found by number, then resolves
 * each goal master id to a destination account valid on the use date. Results are stored in an
 * instance field that is never cleared, so one instance returns the same map for repeated
 * arguments.
 */
package kd.fi.gl.synvoucher;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.util.DateUtils;

public class AccountMapCache {
	private final Map<String,Map<Long,Long>> cache = new HashMap<>(4);

	public  Map<Long,Long> getAccountMap(long srcOrgID,long srcAcctTableID,long destOrgID, long destAcctTableID,Date useDate) {
		
		// Only the day part of useDate enters the key, so calls on the same day at different times
		// share one cached result.
		String useDateStr = DateUtils.formatString(useDate, "yyyy-MM-dd");
		
		String key = ""+srcOrgID+srcAcctTableID+destOrgID+destAcctTableID+useDateStr;
		
		// The cached map instance itself is returned, so a caller that changes it also changes
		// what later calls receive.
		if(cache.containsKey(key)) {
			return cache.get(key);
		}
		
		Map<Long, Long> result = new HashMap<Long, Long>(32);
		
		// Selects mappings visible to the source organization under the base-data rules, for the
		// source table, with mapping type '0', and enabled.
		QFilter amFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountmapping", srcOrgID);
		QFilter srcFilter = new QFilter("srcacttable", "=", srcAcctTableID);
		QFilter typeFilter = new QFilter("mappingtype", "=", '0');
		DynamicObject[] acMappings = BusinessDataServiceHelper.load("bd_accountmapping",
				"id,goalacttable.id,"
				+"mappinginfoentry.id,mappinginfoentry.goalact,mappinginfoentry.goalact.id,mappinginfoentry.goalact.number,mappinginfoentry.goalact.accounttable.id,"
				+"mappinginfoentry.srcact,mappinginfoentry.srcact.id,mappinginfoentry.srcact.masterid,mappinginfoentry.srcact.isleaf",
				new QFilter[] { amFilter, srcFilter, typeFilter, new QFilter("enable", "=", Boolean.TRUE)});
		for (DynamicObject dyo : acMappings) {
			DynamicObjectCollection destTables = dyo.getDynamicObjectCollection("goalacttable");
			boolean destTableExt = false;
			// goalacttable is multi-valued, and each of its rows carries a target table id in
			// fbasedataid_id. A mapping is used only if one of those ids equals destAcctTableID.
			for (DynamicObject destTable : destTables) {

				if (destTable.getLong("fbasedataid_id") == destAcctTableID) {
					destTableExt = true;
					break;
				}
			}
			
			if (!destTableExt) {
				continue;
			}
			DynamicObjectCollection entries = dyo.getDynamicObjectCollection("mappinginfoentry");
			
			Map<Long,Long> masterIdMap = new HashMap<Long, Long>(32);
			// Only entries whose goal account belongs to the destination table contribute. The map
			// is keyed by source master id, so a later entry for the same source overwrites an
			// earlier one.
			for (DynamicObject entry : entries) {
				if (entry.getLong("goalact.accounttable.id") == destAcctTableID) {
					masterIdMap.put(entry.getLong("srcact.masterid"), entry.getLong("goalact.masterid"));
				}
			}

			// Non-leaf source entries are keyed by source account number, so each entry's goal can
			// be handed to the enabled leaf source accounts found by that number below.
			Map<String, DynamicObject> unleafSourceAccountNumberEntryRowMap = entries.stream()
																							.filter(entry -> entry.getBoolean("srcact.isleaf") == false && entry.getLong("goalact.accounttable.id") == destAcctTableID)
																							.collect(Collectors.toMap(row -> row.getString("srcact.number"), row -> row));
			if (!unleafSourceAccountNumberEntryRowMap.isEmpty()) {
				List<QFilter> qFilters = new ArrayList<>(10);
				qFilters.add(new QFilter("number", QCP.in, unleafSourceAccountNumberEntryRowMap.keySet()));
				qFilters.add(new QFilter("isleaf", QCP.equals, "1"));
				qFilters.add(new QFilter("enable", QCP.equals, "1"));
				try (DataSet accountDataSet = AccountUtils.queryAccountDataSet(srcOrgID, srcAcctTableID, String.join(",", "number", "masterid"), qFilters, null)) {
					for (Row row : accountDataSet) {
						// Each matching leaf source account gets the goal master id of the entry
						// that has its number.
						masterIdMap.put(row.getLong("masterid"), unleafSourceAccountNumberEntryRowMap.get(row.getString("number")).getLong("goalact.masterid"));
					}
				}
			}

			// 查询目标组织对应会计科目表中、使用日期有效的未停用末级科目的id
			List<QFilter> qFilters = new ArrayList<>(10);
			qFilters.add(new QFilter("masterid", QCP.in, masterIdMap.values()));
			qFilters.add(new QFilter("startdate", "<=", useDate));
			qFilters.add(new QFilter("enddate", ">=", useDate));
			qFilters.add(new QFilter("isleaf", QCP.equals, "1"));
			qFilters.add(new QFilter("enable", QCP.equals, "1"));
			Map<Long, Long> destAvs = new HashMap<Long, Long>(16);
			try (DataSet accountDataSet = AccountUtils.queryAccountDataSet(destOrgID, destAcctTableID, "id,number,masterid", qFilters, null)) {
				for (Row row : accountDataSet) {
					// Keyed by master id, so each goal master id resolves to a single destination
					// account id.
					destAvs.put(row.getLong("masterid"), row.getLong("id"));
				}
			}

			for (Entry<Long, Long> me : masterIdMap.entrySet()) {
				// A goal master id with no valid destination account yields null, so that source
				// master id stays in the result mapped to null. Later mappings overwrite earlier
				// ones for the same source.
				result.put(me.getKey(), destAvs.get(me.getValue()));
			}
		}
		
		
		// The result is cached even when empty, so a lookup that found nothing is not queried
		// again.
		cache.put(key, result);
		return result;
		
	}

	
}
