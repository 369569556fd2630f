/*
 * Turns a list of balance keys into deletion-log records and saves them in one batch: one method
 * handles cash-flow balances and the other handles account balances. Each method looks up its log
 * entity type and builds one record per key, stamped with the caller's org, book type and a shared
 * creation time. It copies the key's common assist values into numbered fields, then saves the
 * whole list in a single call.
 */
package kd.fi.gl.business.dao.balance;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.gl.extpoint.bal.AccountKey;
import kd.sdk.fi.gl.extpoint.bal.BalKey;
import kd.sdk.fi.gl.extpoint.bal.CashflowItemKey;

public class BalanceDelLogDao {

	/**
	 * 保存现金流量余额撤销日志
	 * 
	 * @param orgId
	 * @param bookTypeId
	 * @param demission
	 */
	public static void saveCfitemLog(long orgId, long bookTypeId, List<BalKey> demission) {
		List<DynamicObject> list = new ArrayList<>(demission.size());
		DynamicObjectType objectType = EntityMetadataCache.getDataEntityType("gl_cashflow_dellog");

		// The timestamp is taken once before the loop, so every record written in one call carries
		// the same createtime.
		Date date = new Date();
		for (BalKey balKey : demission) {
			// Every element is cast to CashflowItemKey; any other BalKey in the list throws
			// ClassCastException inside the loop, before the save call is reached, so nothing from
			// that call is saved.
			CashflowItemKey key = (CashflowItemKey)balKey;
			DynamicObject obj = new DynamicObject(objectType);
			obj.set("org", orgId);
			obj.set("booktype", bookTypeId);
			obj.set("cfitem", key.getCfitemId());
			obj.set("assgrp", key.getAssgrpId());
			obj.set("currency", key.getCurrencyId());
			obj.set("period", key.getPeriodId());
			obj.set("endperiod", key.getEndPeriodId());
			obj.set("balid", key.getBalId());
			obj.set("createtime", date);

			// Assist values are 0-based in the key but 1-based in the field names, so a key with
			// two values fills comassist1 and comassist2.
			for (int i = 1; i <= key.getComassist().size(); i++) {
				obj.set("comassist" + i, key.getComassist().get(i - 1));
			}

			list.add(obj);
		}

		// Records are only saved here, after the loop has built all of them; an empty demission
		// list passes an empty array.
		SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
	}

	/**
	 * 保存科目余额撤销日志
	 * 
	 * @param orgId
	 * @param bookTypeId
	 * @param demission
	 */
	public static void saveAcctLog(long orgId, long bookTypeId, List<BalKey> demission) {
		List<DynamicObject> list = new ArrayList<>(demission.size());
		DynamicObjectType objectType = EntityMetadataCache.getDataEntityType("gl_balance_dellog");

		Date date = new Date();
		for (BalKey balKey : demission) {
			// Same cast rule as the cash-flow method, but for AccountKey; unlike that method, this
			// record also carries the measure unit.
			AccountKey key = (AccountKey)balKey;
			DynamicObject obj = new DynamicObject(objectType);
			obj.set("org", orgId);
			obj.set("booktype", bookTypeId);
			obj.set("account", key.getAccountId());
			obj.set("assgrp", key.getAssgrpId());
			obj.set("currency", key.getCurrencyId());
			obj.set("measureunit", key.getMeasureunitId());
			obj.set("period", key.getPeriodId());
			obj.set("endperiod", key.getEndPeriodId());
			obj.set("balid", key.getBalId());
			obj.set("createtime", date);

			for (int i = 1; i <= key.getComassist().size(); i++) {
				obj.set("comassist" + i, key.getComassist().get(i - 1));
			}

			list.add(obj);
		}

		SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
	}
}
