/*
 * Carries account balances forward across account-table versions of a book. For an organization,
 * book type, account table and period, updateBal4One finds the first book version switch enabled
 * on or after that period. It maps the requested accounts to accounts in the new table, with
 * old-to-new assist-group mappings, and passes the result to a TransBalHandler. It then recurses
 * on the new table with the mapped ids, so later switches are followed in turn. The handler
 * supplied here transfers account balances without taking the balance lock.
 */
package kd.fi.gl.balcal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.accountref.AccountRef;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.accountref.constant.BalTransferType;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;

public class BalanceVersionBalCal extends AbstractCalculatorVersionBal {

	@Override
	protected void updateBal4One(long orgId, long btId, long acctTableId, long periodId, List<Long> acctIds,
			boolean isMasterId, TransBalHandler handler) {
		// An empty map means no later version exists for this table, which ends the recursion.
		Map<Long, AccountTableRef> ref = getAcctTableRecord(orgId, btId, acctTableId, periodId, isMasterId);
		if (!ref.isEmpty()) {
			AccountTableRef tableRef = ref.values().iterator().next();
			AccountRef acctRef = new AccountRef();
			// The query is sorted by enableperiod and LinkedHashMap keeps that order, so the first
			// key is the earliest switch. Only that switch is handled in this call, and later ones
			// are reached by the recursive call.
			long newPeriodId = ref.keySet().iterator().next();
			DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(newPeriodId, "bd_period");
			List<Long> newIds = new ArrayList<>(10);
			if (isMasterId) {
				// In master-id mode, acctIds are master ids. oldMap and newMap translate master
				// ids to the account ids valid at the period's end date in the old and new tables.
				Map<Long, Long> oldMap = getMaster2Id(orgId, period.getDate("enddate"), tableRef.getOldAccountTableId());
				Map<Long, Long> newMap = getMaster2Id(orgId, period.getDate("enddate"), tableRef.getNewAccountTableId());

				for (Long acctId : acctIds) {
					Long newAcctMasterId = tableRef.getAccountRef().getOldAndNewAccountRef().get(acctId);
					// An account with no mapping, or whose new master has no account valid on that
					// date, is skipped and left out of newIds, so it is not carried into later
					// versions.
					if (Objects.nonNull(newAcctMasterId) && Objects.nonNull(newMap.get(newAcctMasterId))) {
						long newAcctId = newMap.get(newAcctMasterId).longValue();
						Set<Long> oldMasterIds = tableRef.getOldAccountIds(newAcctMasterId);
						for (Iterator<Long> iterator = oldMasterIds.iterator(); iterator.hasNext();) {
							long id = iterator.next().longValue();
							// Each old account that merges into the new account is added as a
							// source, with its default assist-group mapping.
							acctRef.addAccountRef(newAcctId, oldMap.get(id), tableRef.getNewDefaultAssgrp(id).getAssgrpRef());
						}
						newIds.add(newAcctId);
					}
				}
			} else {
				for (Long acctId : acctIds) {
					Long newAcctId = tableRef.getAccountRef().getOldAndNewAccountRef().get(acctId);
					if (Objects.nonNull(newAcctId)) {
						Set<Long> oldIds = tableRef.getOldAccountIds(newAcctId);
						for (Iterator<Long> iterator = oldIds.iterator(); iterator.hasNext();) {
							long id = iterator.next().longValue();
							acctRef.addAccountRef(newAcctId, id, tableRef.getNewDefaultAssgrp(id).getAssgrpRef());
						}
						newIds.add(newAcctId);
					}
				}
			}
			AccountTableRef acctTableRef = new AccountTableRef(tableRef.getOldAccountTableId(),
					tableRef.getNewAccountTableId(), acctRef);
			handler.handle(orgId, btId, period.getDate("begindate"), newPeriodId, acctTableRef);
			// The recursion passes false because newIds now holds account ids rather than master
			// ids. It starts from the switch's period, so a version with oldaccttab equal to the
			// new table is looked up next.
			updateBal4One(orgId, btId, tableRef.getNewAccountTableId(), newPeriodId, newIds, false, handler);
		}
	}

	/**
	 * Returns masterid to id for accounts in the table that are effective on the date, meaning
	 * startdate <= date < enddate.
	 */
	private Map<Long, Long> getMaster2Id(long orgId, Date date, long acctTableId) {
		List<QFilter> filters = new ArrayList<>(4);
		filters.add(new QFilter("startdate", "<=", date));
		filters.add(new QFilter("enddate", ">", date));
		Map<Long, Long> map = new HashMap<>(10);
		try (DataSet dataSet = AccountUtils.queryAccountDataSet(orgId, acctTableId, "id,masterid", filters);) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				map.put(row.getLong("masterid"), row.getLong("id"));
			}
		}
		return map;
	}

	private Map<Long, AccountTableRef> getAcctTableRecord(long orgId, long btId, long acctTableId, long periodId,
														  boolean isMasterId) {
		QFilter forg = new QFilter("org", "=", orgId);
		QFilter fbt = new QFilter("booktype", "=", btId);
		QFilter faccttable = new QFilter("oldaccttab", "=", acctTableId);
		// The >= comparison includes a version enabled in the very period passed in.
		QFilter fep = new QFilter("enableperiod", ">=", periodId);
		DynamicObjectCollection verCol = QueryServiceHelper.query("gl_book_version", "org,oldaccttab,accounttable,enableperiod",
				new QFilter[] { forg, fbt, faccttable, fep }, "enableperiod");
		Map<Long, AccountTableRef> ref = new LinkedHashMap<>(3);
		AccountTableRef acctTableRef = null;
		for (DynamicObject obj : verCol) {
			if (isMasterId) {
				acctTableRef = AccountRefUtils.getMasterAccountTableRef(orgId, acctTableId, obj.getLong("accounttable"));
			} else {
				acctTableRef = AccountRefUtils.getAccountTableRef(orgId, acctTableId, obj.getLong("accounttable"));
			}
			// Entries are keyed by enable period, and the value is built by either the master-id
			// or the plain id variant of the reference lookup.
			ref.put(obj.getLong("enableperiod"), acctTableRef);
		}
		return ref;
	}

	@Override
	protected TransBalHandler getTransBalHandler() {
		return new TransBalHandler() {

			@Override
			public void handle(Long orgId, Long bookTypeId, Date date, Long periodId, AccountTableRef acctTblRef) {
				// The transfer is always of type ACCOUNTBALANCE, whichever table version is
				// involved.
				BalanceTransferUtils.transBalWithoutBalLock(orgId, bookTypeId, date, periodId, acctTblRef,
						BalTransferType.ACCOUNTBALANCE);
			}

		};
	}
}
