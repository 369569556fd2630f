/*
 * Builds change-log records for rows of the general-ledger balance tables and cash-flow tables,
 * and passes them in batches to DataChangeLogServiceHelper. A caller normally first builds a
 * row-id-to-log map with getDataId2Log. The update and delete recorders then look up each affected
 * row in that map, using an id taken from a parameter array or an id list. They mutate the log
 * they find with a change type, an operation name and the new values, and record it. Insert
 * recorders build fresh logs instead, either from positional parameter arrays or from
 * DynamicObjects. The table name picks between BalChangeLog and CFChangeLog, and every log from
 * one instance carries the same operation date.
 */
package kd.fi.gl.balcal.log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.BalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.balcal.BalanceData;
import kd.fi.gl.balcal.BalanceKey;
import kd.fi.gl.balcal.CashflowData;
import kd.fi.gl.balcal.CashflowKey;
import kd.fi.gl.balcal.Data;
import kd.fi.gl.balcal.Key;
import kd.fi.gl.business.service.log.DataChangeLogServiceHelper;
import kd.fi.gl.interfaces.service.bal.log.BalChangeLogger;

import org.apache.commons.lang3.ArrayUtils;

public class BalChangeLoggerImpl implements BalChangeLogger {
	/**
	 * Captured once in the constructor and stamped on every log this instance writes, so all
	 * changes logged by one logger share a single timestamp; create a new logger to get a new one.
	 */
	private final Date opDate;

	public BalChangeLoggerImpl() {
		opDate = new Date();
	}

	@Override
	public <D extends Data, K extends Key> Map<String, DataChangeLog> getDataId2Log(String table,
			Map<K, List<D>> balData) {
		// The capacity is sized by the number of keys, not the number of data items, so the map
		// may still grow when a key holds several items.
		Map<String, DataChangeLog> res = new HashMap<>(balData.size());
		balData.forEach((key, datas) -> {
			for (D data : datas) {
				DataChangeLog log;
				// Both balance tables cast the key and data to the balance types, and any other
				// table name is taken as cash flow; passing mismatched key or data types throws
				// ClassCastException.
				if ("T_GL_BALANCE".equals(table) || "T_GL_ACCTBALANCE".equals(table)) {
					log = new BalCalChangeKey((BalanceKey) key, (BalanceData) data).createBalChangeLog(table);
					((BalChangeLog) log).setEntity(table);
				} else {
					log = new CFCalChangeKey((CashflowKey) key, (CashflowData) data).createCFChangeLog();
				}
				// Keyed by the log's change id so later recorders can find a row's log by its id;
				// if two items produce the same change id, the later one replaces the earlier.
				res.put(log.getChangeId(), log);
			}
		});
		return res;
	}

	@Override
	public void recordRemoveData(String table, Object[] removeBalIds, Map<String, DataChangeLog> dataId2Log,
			BalChangeAction action) {
		// The action enum's name becomes the operation name stored on each log.
		String opName = action.name();
		if ("T_GL_BALANCE".equals(table)) {
			List<BalChangeLog> logList = new ArrayList<>(removeBalIds.length);
			for (Object removeBalId : removeBalIds) {
				// The lookup uses the id's toString, so the map keys must be the string form of
				// the row ids; ids with no matching log are skipped without error.
				BalChangeLog dataChangeLog = (BalChangeLog) dataId2Log.get(removeBalId.toString());
				if (dataChangeLog != null) {
					// The log object inside dataId2Log is changed in place, so the caller's map
					// now holds the delete state as well.
					dataChangeLog.setChangeType("delete");
					dataChangeLog.setOpDate(opDate);
					dataChangeLog.setOpName(opName);
					logList.add(dataChangeLog);
				}
			}
			DataChangeLogServiceHelper.recordBalChangeLog(logList);
		} else {
			List<CFChangeLog> logList = new ArrayList<>(removeBalIds.length);
			for (Object removeBalId : removeBalIds) {
				CFChangeLog dataChangeLog = (CFChangeLog) dataId2Log.get(removeBalId.toString());
				if (dataChangeLog != null) {
					dataChangeLog.setChangeType("delete");
					dataChangeLog.setOpDate(opDate);
					dataChangeLog.setOpName(opName);
					logList.add(dataChangeLog);
				}
			}
			DataChangeLogServiceHelper.recordCFChangeLog(logList);
		}
	}

	@Override
	public void recordUpdateEndPeriod(String table, List<Object[]> updateEndPeriodParams,
			Map<String, DataChangeLog> dataId2Log, boolean reCal) {
		// A recalculation is logged as RE_CAL and a normal calculation as CAL_BAL_LOG; the same
		// rule is used by the other reCal-driven recorders.
		String opName = reCal ? BalChangeAction.RE_CAL.name() : BalChangeAction.CAL_BAL_LOG.name();
		if ("T_GL_BALANCE".equals(table)) {
			List<BalChangeLog> logList = new ArrayList<>(updateEndPeriodParams.size());
			for (Object[] updateParam : updateEndPeriodParams) {
				// Each parameter array carries the row id as its last element, and that id selects
				// the log to update.
				BalChangeLog log = (BalChangeLog) dataId2Log.get(updateParam[updateParam.length - 1].toString());
				if (log != null) {
					log.setChangeType("updateEndPeriod");
					log.setOpDate(opDate);
					log.setOpName(opName);
					// The first element of the array holds the new end period id.
					log.setEndPeriodId(updateParam[0].toString());
					logList.add(log);
				}
			}
			DataChangeLogServiceHelper.recordBalChangeLog(logList);
		} else {
			List<CFChangeLog> logList = new ArrayList<>(updateEndPeriodParams.size());
			for (Object[] updateParam : updateEndPeriodParams) {
				// Same layout as the balance branch: row id last, new end period first.
				CFChangeLog log = (CFChangeLog) dataId2Log.get(updateParam[updateParam.length - 1].toString());
				if (log != null) {
					log.setChangeType("updateEndPeriod");
					log.setOpDate(opDate);
					log.setOpName(opName);
					log.setEndPeriodId(updateParam[0].toString());
					logList.add(log);
				}
			}
			DataChangeLogServiceHelper.recordCFChangeLog(logList);
		}
	}

	@Override
	public void recordInsertData(String table, List<Object[]> newBalParams, boolean reCal, int comAssistSize) {
		String opName = reCal ? BalChangeAction.RE_CAL.name() : BalChangeAction.CAL_BAL_LOG.name();
		if ("T_GL_BALANCE".equals(table) || "T_GL_ACCTBALANCE".equals(table)) {
			List<BalChangeLog> logList = new ArrayList<>(newBalParams.size());
			for (Object[] newParam : newBalParams) {
				BalChangeLog dataChangeLog = new BalChangeLog();
				dataChangeLog.setChangeType("insert");
				dataChangeLog.setOpDate(opDate);
				dataChangeLog.setOpName(opName);
				dataChangeLog.setEntity(table);
				dataChangeLog.setChangeId(newParam[0].toString());
				dataChangeLog.setOrgId(newParam[1].toString());
				dataChangeLog.setBookTypeId(newParam[2].toString());
				dataChangeLog.setPeriodId(newParam[3].toString());
				dataChangeLog.setEndPeriodId(newParam[4].toString());
				dataChangeLog.setAccountId(newParam[5].toString());
				dataChangeLog.setAccountTableId(newParam[6].toString());
				dataChangeLog.setCurrencyId(newParam[7].toString());
				// only T_GL_BALANCE rows carry an assist group id, which shifts the following params by one
				int i = 7;
				if ("T_GL_BALANCE".equals(table)) {
					dataChangeLog.setAssgrpId(newParam[8].toString());
					i = 8;
				}
				// Worked example for T_GL_BALANCE with comAssistSize 2: the assists are taken from
				// indexes 10 and 11, then i becomes 10. That puts begin at 13, debit at 17, credit
				// at 18, year debit at 23, year credit at 24 and end at 28.
				dataChangeLog.setComAssistIdStr(ArrayUtils.subarray(newParam, i + 2, i + 2 + comAssistSize));
				// For T_GL_ACCTBALANCE with comAssistSize 0, i stays 7 and the assist slice from 9
				// to 9 is empty, so begin is read at 10, debit at 14, credit at 15, year debit at
				// 20, year credit at 21 and end at 25.
				i += comAssistSize;
				dataChangeLog.setBegin((BigDecimal) newParam[i + 3]);
				dataChangeLog.setDebit((BigDecimal) newParam[i + 7]);
				dataChangeLog.setCredit((BigDecimal) newParam[i + 8]);
				dataChangeLog.setYearDebit((BigDecimal) newParam[i + 13]);
				dataChangeLog.setYearCredit((BigDecimal) newParam[i + 14]);
				dataChangeLog.setEnd((BigDecimal) newParam[i + 18]);
				// Count is always the second-to-last element whatever the assist count, and it
				// must be an Integer or the cast throws.
				dataChangeLog.setCount((Integer) newParam[newParam.length - 2]);
				logList.add(dataChangeLog);
			}
			DataChangeLogServiceHelper.recordBalChangeLog(logList);
		} else {
			List<CFChangeLog> logList = new ArrayList<>(newBalParams.size());
			for (Object[] newParam : newBalParams) {
				CFChangeLog changeLog = new CFChangeLog();
				changeLog.setChangeType("insert");
				changeLog.setOpDate(opDate);
				changeLog.setOpName(opName);
				changeLog.setChangeId(newParam[0].toString());
				changeLog.setOrgId(newParam[1].toString());
				changeLog.setBookTypeId(newParam[2].toString());
				changeLog.setPeriodId(newParam[3].toString());
				changeLog.setEndPeriodId(newParam[4].toString());
				// The cash-flow layout is fixed up to slot 7, with the cash-flow item in slot 5
				// and the assist group in slot 7.
				changeLog.setCfItemId(newParam[5].toString());
				changeLog.setCurrencyId(newParam[6].toString());
				changeLog.setAssgrpId(newParam[7].toString());
				// The assists start at slot 8; with comAssistSize 2 they are slots 8 and 9.
				changeLog.setComAssistIdStr(ArrayUtils.subarray(newParam, 8, 8 + comAssistSize));
				// The amounts are read from the end of the array: amount is fourth from last, year
				// amount third from last and count second from last, so the assist count does not
				// shift them.
				changeLog.setAmount((BigDecimal) newParam[newParam.length - 4]);
				changeLog.setYearAmount((BigDecimal) newParam[newParam.length - 3]);
				changeLog.setCount((Integer) newParam[newParam.length - 2]);
				logList.add(changeLog);
			}
			DataChangeLogServiceHelper.recordCFChangeLog(logList);
		}
	}

	@Override
	public void recordInsertDyo(String table, List<DynamicObject> inserts, BalChangeAction action, int comAssistSize) {
		// The early return is needed because the entity type is read from the first element.
		if (inserts.size() == 0) {
			return;
		}
		String opName = action.name();
		IDataEntityType dataType = inserts.get(0).getDataEntityType();
		if ("T_GL_BALANCE".equals(table) || "T_GL_ACCTBALANCE".equals(table)) {
			List<BalChangeLog> logList = new ArrayList<>(inserts.size());
			// One batch of ids is generated for all rows. Each id is written into its object's
			// primary key and also used as the log's change id, so the caller's objects leave this
			// method carrying the same ids the logs record.
			long[] ids = ORM.create().genLongIds(dataType, inserts.size());
			for (int i = 0; i < inserts.size(); i++) {
				DynamicObject bal = inserts.get(i);
				dataType.getPrimaryKey().setValueFast(bal, ids[i]);
				BalChangeLog dataChangeLog = new BalChangeLog();
				dataChangeLog.setChangeType("insert");
				dataChangeLog.setOpDate(opDate);
				dataChangeLog.setOpName(opName);
				dataChangeLog.setEntity(table);
				dataChangeLog.setChangeId(ids[i] + "");
				dataChangeLog.setOrgId(bal.getLong("org") + "");
				dataChangeLog.setBookTypeId(bal.getLong("booktype") + "");
				dataChangeLog.setPeriodId(bal.getLong("period") + "");
				dataChangeLog.setEndPeriodId(bal.getLong("endperiod") + "");
				dataChangeLog.setAccountId(bal.getLong("account") + "");
				dataChangeLog.setAccountTableId(bal.getLong("accounttable") + "");
				dataChangeLog.setCurrencyId(bal.getLong("currency") + "");
				// Only T_GL_BALANCE rows read an assist group; T_GL_ACCTBALANCE logs leave it
				// unset.
				if ("T_GL_BALANCE".equals(table)) {
					dataChangeLog.setAssgrpId(bal.getLong("assgrp") + "");
				}
				// The assist fields are numbered from 1, so comAssistSize 3 reads comassist1,
				// comassist2 and comassist3; size 0 gives an empty array.
				Object[] comAssists = new Object[comAssistSize];
				for (int j = 0; j < comAssists.length; j++) {
					comAssists[j] = bal.getLong("comassist" + (j + 1));
				}
				dataChangeLog.setComAssistIdStr(comAssists);
				// The logged amounts are the local-currency fields of the row.
				dataChangeLog.setBegin(bal.getBigDecimal("beginlocal"));
				dataChangeLog.setDebit(bal.getBigDecimal("debitlocal"));
				dataChangeLog.setCredit(bal.getBigDecimal("creditlocal"));
				dataChangeLog.setYearDebit(bal.getBigDecimal("yeardebitlocal"));
				dataChangeLog.setYearCredit(bal.getBigDecimal("yearcreditlocal"));
				dataChangeLog.setEnd(bal.getBigDecimal("endlocal"));
				dataChangeLog.setCount(bal.getInt("count"));
				logList.add(dataChangeLog);
			}
			DataChangeLogServiceHelper.recordBalChangeLog(logList);
		} else {
			List<CFChangeLog> logList = new ArrayList<>(inserts.size());
			// Ids are generated and assigned the same way as in the balance branch.
			long[] ids = ORM.create().genLongIds(dataType, inserts.size());
			for (int i = 0; i < inserts.size(); i++) {
				DynamicObject bal = inserts.get(i);
				dataType.getPrimaryKey().setValueFast(bal, ids[i]);
				CFChangeLog dataChangeLog = new CFChangeLog();
				dataChangeLog.setChangeType("insert");
				dataChangeLog.setOpDate(opDate);
				dataChangeLog.setOpName(opName);
				dataChangeLog.setChangeId(ids[i] + "");
				dataChangeLog.setOrgId(bal.getLong("org") + "");
				dataChangeLog.setBookTypeId(bal.getLong("booktype") + "");
				dataChangeLog.setPeriodId(bal.getLong("period") + "");
				dataChangeLog.setEndPeriodId(bal.getLong("endperiod") + "");
				dataChangeLog.setCfItemId(bal.getLong("cfitem") + "");
				dataChangeLog.setCurrencyId(bal.getLong("currency") + "");
				dataChangeLog.setAssgrpId(bal.getLong("assgrp") + "");
				Object[] comAssists = new Object[comAssistSize];
				for (int j = 0; j < comAssists.length; j++) {
					comAssists[j] = bal.getLong("comassist" + (j + 1));
				}
				dataChangeLog.setComAssistIdStr(comAssists);
				dataChangeLog.setAmount(bal.getBigDecimal("amount"));
				dataChangeLog.setYearAmount(bal.getBigDecimal("yearamount"));
				// The cash-flow branch also logs the receive amount alongside amount and year
				// amount.
				dataChangeLog.setReceiveAmount(bal.getBigDecimal("receiveamount"));
				dataChangeLog.setCount(bal.getInt("count"));
				logList.add(dataChangeLog);
			}
			DataChangeLogServiceHelper.recordCFChangeLog(logList);
		}
	}

	@Override
	public void recordUpdateBal(String table, List<Object[]> updateBalParams, Map<String, DataChangeLog> dataId2Log, boolean reCal) {
		// The position of every value depends on reCal: a recalculation array carries begin at
		// slot 1 and shifts all later values by 3.
		String opName = reCal ? BalChangeAction.RE_CAL.name() : BalChangeAction.CAL_BAL_LOG.name();
		if ("T_GL_BALANCE".equals(table)) {
			List<BalChangeLog> logList = new ArrayList<>(updateBalParams.size());
			for (Object[] updateParam : updateBalParams) {
				BalChangeLog log = (BalChangeLog) dataId2Log.get(updateParam[updateParam.length - 1].toString());
				if (log != null) {
					log.setChangeType("updateBal");
					log.setOpDate(opDate);
					log.setOpName(opName);
					// Without reCal: debit at 2, credit at 3, year debit at 8, year credit at 9,
					// end at 13. With reCal: begin at 1, debit at 5, credit at 6, year debit at
					// 11, year credit at 12, end at 16.
					int i = 0;
					if (reCal) {
						log.setBegin((BigDecimal) updateParam[1]);
						i = 3;
					}
					log.setDebit((BigDecimal) updateParam[i + 2]);
					log.setCredit((BigDecimal) updateParam[i + 3]);
					log.setYearDebit((BigDecimal) updateParam[i + 8]);
					log.setYearCredit((BigDecimal) updateParam[i + 9]);
					log.setEnd((BigDecimal) updateParam[i + 13]);
					// Count sits third from last, just before the last two elements, the last of
					// which is the row id.
					log.setCount((Integer) updateParam[updateParam.length - 3]);
					logList.add(log);
				}
			}
			DataChangeLogServiceHelper.recordBalChangeLog(logList);
		} else {
			List<CFChangeLog> logList = new ArrayList<>(updateBalParams.size());
			for (Object[] updateParam : updateBalParams) {
				CFChangeLog log = (CFChangeLog) dataId2Log.get(updateParam[updateParam.length - 1].toString());
				if (log != null) {
					log.setChangeType("updateBal");
					log.setOpDate(opDate);
					log.setOpName(opName);
					// Cash-flow update arrays are fixed: amount at 0, year amount at 1, count at
					// 2.
					log.setAmount((BigDecimal) updateParam[0]);
					log.setYearAmount((BigDecimal) updateParam[1]);
					log.setCount((Integer) updateParam[2]);
					logList.add(log);
				}
			}
			DataChangeLogServiceHelper.recordCFChangeLog(logList);
		}
	}

	@Override
	public void recordInitUpdateBal(String table, List<Object[]> updateBalParams, Map<String, DataChangeLog> dataId2Log) {
		// The operation is always END_INIT, but the change type is the same updateBal used by
		// recordUpdateBal, so only the operation name tells the two apart.
		String opName = BalChangeAction.END_INIT.name();
		if ("T_GL_BALANCE".equals(table)) {
			List<BalChangeLog> logList = new ArrayList<>(updateBalParams.size());
			for (Object[] updateParam : updateBalParams) {
				BalChangeLog log = (BalChangeLog) dataId2Log.get(updateParam[updateParam.length - 1].toString());
				if (log != null) {
					log.setChangeType("updateBal");
					log.setOpDate(opDate);
					log.setOpName(opName);
					// The index never moves, so begin is at 2, end at 4, year debit at 6 and year
					// credit at 8. Debit, credit and count are not set here and keep whatever the
					// log already held.
					int i = 0;
					log.setBegin((BigDecimal) updateParam[i + 2]);
					log.setEnd((BigDecimal) updateParam[i + 4]);
					log.setYearDebit((BigDecimal) updateParam[i + 6]);
					log.setYearCredit((BigDecimal) updateParam[i + 8]);
					logList.add(log);
				}
			}
			DataChangeLogServiceHelper.recordBalChangeLog(logList);
		} else {
			List<CFChangeLog> logList = new ArrayList<>(updateBalParams.size());
			for (Object[] updateParam : updateBalParams) {
				CFChangeLog log = (CFChangeLog) dataId2Log.get(updateParam[updateParam.length - 1].toString());
				if (log != null) {
					log.setChangeType("updateBal");
					log.setOpDate(opDate);
					log.setOpName(opName);
					log.setAmount((BigDecimal) updateParam[0]);
					log.setYearAmount((BigDecimal) updateParam[1]);
					log.setCount((Integer) updateParam[2]);
					logList.add(log);
				}
			}
			DataChangeLogServiceHelper.recordCFChangeLog(logList);
		}
	}

	@Override
	public void recordUpdateCurrYBal(String table, List<Object[]> updateCurrYBalParams,
			Map<String, DataChangeLog> dataId2Log, boolean reCal) {
		// Only the year-level fields are changed: begin at 1, end at 4, year debit at 8 and year
		// credit at 9 for balances, or year amount at 0 for cash flow.
		String opName = reCal ? BalChangeAction.RE_CAL.name() : BalChangeAction.CAL_BAL_LOG.name();
		if ("T_GL_BALANCE".equals(table)) {
			List<BalChangeLog> logList = new ArrayList<>(updateCurrYBalParams.size());
			for (Object[] updateParam : updateCurrYBalParams) {
				BalChangeLog log = (BalChangeLog) dataId2Log.get(updateParam[updateParam.length - 1].toString());
				if (log != null) {
					log.setChangeType("updateCurrYBal");
					log.setOpDate(opDate);
					log.setOpName(opName);
					log.setBegin((BigDecimal) updateParam[1]);
					log.setEnd((BigDecimal) updateParam[4]);
					log.setYearDebit((BigDecimal) updateParam[8]);
					log.setYearCredit((BigDecimal) updateParam[9]);
					logList.add(log);
				}
			}
			DataChangeLogServiceHelper.recordBalChangeLog(logList);
		} else {
			List<CFChangeLog> logList = new ArrayList<>(updateCurrYBalParams.size());
			for (Object[] updateParam : updateCurrYBalParams) {
				CFChangeLog log = (CFChangeLog) dataId2Log.get(updateParam[updateParam.length - 1].toString());
				if (log != null) {
					log.setChangeType("updateCurrYBal");
					log.setOpDate(opDate);
					log.setOpName(opName);
					// Only the year amount is updated, read from slot 0; amount and count keep
					// their earlier values.
					log.setYearAmount((BigDecimal) updateParam[0]);
					logList.add(log);
				}
			}
			DataChangeLogServiceHelper.recordCFChangeLog(logList);
		}
	}

	@Override
	public void recordUpdateLaterYBal(String table, List<Object[]> updateLaterYBalParams,
			Map<String, DataChangeLog> dataId2Log, boolean reCal) {
		// Handles only T_GL_BALANCE; for any other table nothing is recorded.
		String opName = reCal ? BalChangeAction.RE_CAL.name() : BalChangeAction.CAL_BAL_LOG.name();
		if ("T_GL_BALANCE".equals(table)) {
			List<BalChangeLog> logList = new ArrayList<>(updateLaterYBalParams.size());
			for (Object[] updateParam : updateLaterYBalParams) {
				BalChangeLog dataChangeLog = (BalChangeLog) dataId2Log
						.get(updateParam[updateParam.length - 1].toString());
				if (dataChangeLog != null) {
					dataChangeLog.setChangeType("updateLaterYBal");
					dataChangeLog.setOpDate(opDate);
					dataChangeLog.setOpName(opName);
					// Only begin (slot 1) and end (slot 4) are set for later-year rows.
					dataChangeLog.setBegin((BigDecimal) updateParam[1]);
					dataChangeLog.setEnd((BigDecimal) updateParam[4]);
					logList.add(dataChangeLog);
				}
			}
			DataChangeLogServiceHelper.recordBalChangeLog(logList);
		}
	}

	@Override
	public void recordDataChangeSource(String table, List<Long> logIds) {
		// One source log is built per id, and the operation is always CAL_BAL_LOG regardless of
		// how the balances were calculated.
		List<ChangeSourceLog> logList = logIds.stream().map(id -> {
			// T_GL_BALANCE gives a balance source log, and every other table gives a cash-flow
			// source log; the same test below picks the matching helper.
			ChangeSourceLog changeSourceLog = "T_GL_BALANCE".equals(table) ? new BalSourceLog() : new CFSourceLog();
			changeSourceLog.setSourceId(String.valueOf(id));
			changeSourceLog.setOpDate(opDate);
			changeSourceLog.setOpName(BalChangeAction.CAL_BAL_LOG.name());
			return changeSourceLog;
		}).collect(Collectors.toList());
		if ("T_GL_BALANCE".equals(table)) {
			DataChangeLogServiceHelper.recordBalSourceLog(logList);
		} else {
			DataChangeLogServiceHelper.recordCFSourceLog(logList);
		}
	}

	@Override
	public void recordInitUpdateCF(List<DynamicObject> updates, int comAssistsSize) {
		List<CFChangeLog> logList = new ArrayList<>(updates.size());
		for (int i = 0; i < updates.size(); i++) {
			DynamicObject bal = updates.get(i);
			CFChangeLog dataChangeLog = new CFChangeLog();
			dataChangeLog.setChangeType("updateBal");
			dataChangeLog.setOpDate(opDate);
			dataChangeLog.setOpName(BalChangeAction.END_INIT.name());
			dataChangeLog.setChangeId(bal.getPkValue().toString());
			dataChangeLog.setOrgId(bal.getLong("org") + "");
			dataChangeLog.setBookTypeId(bal.getLong("booktype") + "");
			dataChangeLog.setPeriodId(bal.getLong("period") + "");
			dataChangeLog.setEndPeriodId(bal.getLong("endperiod") + "");
			dataChangeLog.setCfItemId(bal.getLong("cfitem") + "");
			dataChangeLog.setCurrencyId(bal.getLong("currency") + "");
			dataChangeLog.setAssgrpId(bal.getLong("assgrp") + "");
			// Assists are read from comassist1 up to comassistN, as in recordInsertDyo.
			Object[] comAssists = new Object[comAssistsSize];
			for (int j = 0; j < comAssists.length; j++) {
				comAssists[j] = bal.getLong("comassist" + (j + 1));
			}
			dataChangeLog.setComAssistIdStr(comAssists);
			dataChangeLog.setAmount(bal.getBigDecimal("amount"));
			dataChangeLog.setYearAmount(bal.getBigDecimal("yearamount"));
			dataChangeLog.setReceiveAmount(bal.getBigDecimal("receiveamount"));
			dataChangeLog.setCount(bal.getInt("count"));
			logList.add(dataChangeLog);
		}
		DataChangeLogServiceHelper.recordCFChangeLog(logList);
	}

	@Override
	public void recordBalTransData(SingleAccountRefContext context, String table, List<AbstractBalData> updateBalDatas,
			ChangeType changeType, long[] insertIds) {
		List<BalChangeLog> logList = new ArrayList<>(updateBalDatas.size());
		for (int i = 0; i < updateBalDatas.size(); i++) {
			BalData balData = (BalData) updateBalDatas.get(i);
			BalChangeLog log = new BalChangeLog();
			log.setOpDate(opDate);
			log.setOpName(BalChangeAction.BAL_TRANSFER.name());
			log.setEntity(table);
			log.setChangeType(changeType.name());
			// For inserts, the change id comes from insertIds at the same index, so insertIds
			// needs at least as many entries as updateBalDatas. Other change types use the row's
			// own id.
			log.setChangeId(((changeType == ChangeType.insert) ? insertIds[i] : balData.getId().longValue()) + "");
			// Org, book type and account table come from the shared context, with the account
			// table being the new table of the transfer; period, account and currency come from
			// each row.
			log.setOrgId(context.getOrgId() + "");
			log.setBookTypeId(context.getBookTypeId() + "");
			log.setAccountTableId(context.getAcctTblRef().getNewAccountTableId() + "");
			log.setPeriodId(balData.getPeriodId() + "");
			log.setEndPeriodId(balData.getEndPeriodId() + "");
			log.setAccountId(balData.getAcctMasterId() + "");
			log.setAssgrpId(balData.getAssgrpId() + "");
			log.setCurrencyId(balData.getCurrencyId() + "");
			// Delete logs keep only the identifying fields; amounts and count stay unset.
			if (changeType != ChangeType.delete) {
				log.setBegin(balData.getBeginLocal());
				log.setDebit(balData.getDebitLocal());
				log.setCredit(balData.getCreditLocal());
				log.setYearDebit(balData.getYearDebitLocal());
				log.setYearCredit(balData.getYearCreditLocal());
				log.setEnd(balData.getEndLocal());
				log.setCount(balData.getCount());
			}
			logList.add(log);
		}
		DataChangeLogServiceHelper.recordBalChangeLog(logList);
	}
}
