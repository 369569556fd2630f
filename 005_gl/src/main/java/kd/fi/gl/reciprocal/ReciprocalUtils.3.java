package kd.fi.gl.reciprocal;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.fi.bd.assign.OpLogHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.business.service.reciprocal.UnAcccurrentUpdateUtil;
import kd.fi.gl.business.vo.reciprocal.AccountGroup;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.tuple.Pair;

public class ReciprocalUtils {

	private static final Log logger = LogFactory.getLog(ReciprocalUtils.class);

	/**
	 * 由查询行构建核销记录
	 * 
	 * @param row            查询行
	 * @param accountTableId 科目表id，不为空时读取往来通用辅助项
	 * @return 核销记录
	 */
	private static ReciprocalRecord getRecord(Row row, Long accountTableId) {
		ReciprocalRecord record = new ReciprocalRecord();
		record.setId(row.getLong("id"));
		record.setOrg(row.getLong("org"));
		record.setAccountTable(row.getLong("accounttable"));
		record.setBookType(row.getLong("booktype"));
		record.setPeriod(row.getLong("period"));
		record.setAccount(row.getLong("account"));
		record.setAssgrp(row.getLong("assgrp"));
		record.setCurrency(row.getLong("currency"));
		record.setAmountFor(row.getBigDecimal("amountfor"));
		record.setAmountBalFor(row.getBigDecimal("amountbalfor"));
		record.setLocalCurrency(row.getLong("localcurrency"));
		record.setAmount(row.getBigDecimal("amount"));
		record.setAmountBal(row.getBigDecimal("amountbal"));
		record.setBizNum(row.getString("biznum"));
		record.setVoucherId(row.getLong("voucherid"));
		record.setVchEntryId(row.getLong("vchentryid"));
		String key = row.getString("sourcetype");
		record.setSourceType(key);
		record.setModifyTime(row.getDate("modifytime"));
		record.setStatus(row.getString("status"));
		record.setMasterId(row.getLong("masterid"));
		record.setEffectiveDate(row.getDate("effectivedate"));
		record.setUneffectiveDate(row.getDate("uneffectivedate"));
		if (accountTableId != null) {
			ComAssistTable comAssistTable = ComAssistTable.get(accountTableId);
			for (CommonAssist rcpCommonAssist : comAssistTable.getRcpCommonAssists()) {
				record.putRcpComAssist(rcpCommonAssist.key, row.getLong(rcpCommonAssist.key));
			}
		}
		return record;
	}

	/**
	 * 执行核销操作
	 * 
	 * @param vchids         凭证id
	 * @param recordAndOppRecordMap {"核销单核销分录id":"被核销单分录id"}
	 */
	public static String doWriteOff(List<Long> vchids, Map<Long, Long> recordAndOppRecordMap) {
		// Each pair contributes two entry ids, hence the doubled capacity; an entry used in
		// several pairs is queried only once.
		Set<Long> recordIds = new HashSet<>(recordAndOppRecordMap.size() * 2);
		for (Map.Entry<Long, Long> entry : recordAndOppRecordMap.entrySet()) {
			recordIds.add(entry.getKey());
			recordIds.add(entry.getValue());
		}
		List<String> operationMsgs = new ArrayList<>();
		//科目，核算组织，会计期间维度信息，用于积累表更新
		Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap = new HashMap<>(1);
		// TX.required joins a caller's transaction if one exists, so the writes below commit or
		// roll back together with the caller's work.
		try (TXHandle handler = TX.required()) {
			try {
				//锁定单据，防并发
				lockVoucher(vchids);
				//查询核销记录
				Map<Long, ReciprocalRecord> recordMap = queryRecordsById(recordIds, acctGroupMap);
				UnAcccurrentUpdateUtil.ongoingCalculateAccount(acctGroupMap);
				//上下文
				ReciprocalContext context = new ReciprocalContext();
				for (Map.Entry<Long, Long> entry : recordAndOppRecordMap.entrySet()) {
					ReciprocalRecord srcRecord = recordMap.get(entry.getKey());
					ReciprocalRecord tgtRecord = recordMap.get(entry.getValue());
					// A pair that fails validation is skipped and only adds a message, so one bad
					// pair does not stop the others from being written off.
					Boolean checkResult = checkRecordValidate(srcRecord, tgtRecord, operationMsgs);
					if (!checkResult)
						continue;
					RcpWriteOffUtils.generateWriteOffLog(srcRecord, tgtRecord, context, Boolean.FALSE);
				}
				//保存核销日志并更新源单核销信息
				List<ReciprocalLog> saveLogs = context.getReciprocalLogs();
				if (!saveLogs.isEmpty()) {
					String logMsg = saveReciprocalLog(saveLogs);
					operationMsgs.add(logMsg);
				}
				//关联核销记录的状态
				Map<Long, ReciprocalRecord> reWriteRecords = context.getSuccessRecords().stream()
						.collect(Collectors.toMap(ReciprocalRecord::getId, x -> x, (oldVal, newVal) -> newVal));
				if (!reWriteRecords.isEmpty()) {
					String recordMsg = reWriteReciprocalRecord(reWriteRecords, true);
					operationMsgs.add(recordMsg);
				}
			} catch (Exception e) {
				handler.markRollback();
				throw e;
			}
		}
		// This runs only after the transaction block has closed without an exception, so the
		// asynchronous recalculation never sees rolled-back data.
		UnAcccurrentUpdateUtil.asyncCalAndDeleteStatus(acctGroupMap);
		// Messages are joined with commas; an empty result means no log was saved and no record
		// was rewritten.
		return String.join(",", operationMsgs.toArray(new String[0]));
	}

	/**
	 * 查找本笔记录的对手核销记录
	 * 
	 * @param record
	 * @return 对手方核销记录
	 */
	public static Map<Long, List<ReciprocalLog>> queryOppReciprocalLog(ReciprocalRecord record) {

		Long masterId = record.getMasterId();

		Set<Long> acctRefIds = new HashSet<>(8);
		// The hint routes the query to the gl_acccurrent shard of the record's organisation, which
		// suits records that all share that organisation.
		try (ShardingHintContext ctx = ShardingHintContext
				.createAndSet("t_gl_acccurrent",
						new HintCondition[] { new HintCondition("forgid", "=", record.getOrg()) })
				.prepareShardingIndex()) {
			try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOppReciprocalLog",
					"gl_acccurrent", "id", new QFilter[] {
							new QFilter("masterid", "=", masterId) },
					"effectivedate")) {
				for (Row row : dSet) {
					acctRefIds.add(row.getLong("id"));
				}
			}
		}
		String selectFields = "id, buyerentry, writeoffentry, amountfor, amount, writeoffdate,writer";
		Map<Long, List<ReciprocalLog>> map = new HashMap<>();
		DataSet buyerDs = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOppReciprocalLog",
				"gl_reciprocal_log", selectFields, new QFilter[] {
						new QFilter("buyerentry", "in", acctRefIds) },
				null);
		DataSet writeOffDs = QueryServiceHelper.queryDataSet("ReciprocalUtils.queryOppReciprocalLog",
				"gl_reciprocal_log", selectFields, new QFilter[] {
						new QFilter("writeoffentry", "in", acctRefIds) },
				null);
		DataSet ds = buyerDs.union(writeOffDs);
		Set<Long> ids = new HashSet<>(2);
		// Both the record's own id and its master id count as this side, so logs written against
		// either are grouped under the counterpart entry.
		ids.add(record.getId());
		ids.add(record.getMasterId());
		while (ds.hasNext()) {
			Row row = ds.next();
			ReciprocalLog rcpLog = new ReciprocalLog();
			rcpLog.setId(row.getLong("id"));
			rcpLog.setAmount(row.getBigDecimal("amount"));
			rcpLog.setAmountFor(row.getBigDecimal("amountfor"));
			rcpLog.setBuyerEntryId(row.getLong("buyerentry"));
			rcpLog.setWriteOffEntryId(row.getLong("writeoffentry"));
			rcpLog.setWriteOffDate(row.getDate("writeoffdate"));
			rcpLog.setWriter(row.getLong("writer"));
			// 被核销分录不是本记录时按被核销分录归组，否则按核销分录归组
			if (!ids.contains(row.getLong("writeoffentry"))) {
				map.computeIfAbsent(row.getLong("writeoffentry"), v -> new ArrayList<>(2)).add(rcpLog);
			} else {
				map.computeIfAbsent(row.getLong("buyerentry"), v -> new ArrayList<>(2)).add(rcpLog);
			}
		}
		return map;
	}

	/**
	 * 执行反核销操作
	 *
	 * @param srcRecord
	 * @param tgtRecords
	 * @return
	 */
	@SdkDeprecated
	public static String doUnWriteOff(ReciprocalRecord srcRecord, Map<Long, ReciprocalRecord> tgtRecords) {
		List<Long> vchids = new ArrayList<>(tgtRecords.size() + 1);
		Set<Long> recordIds = new HashSet<>(tgtRecords.size() + 1);

		// 核销单ID
		Long srcRecordId = srcRecord.getId();
		recordIds.add(srcRecordId);
		vchids.add(srcRecord.getVoucherId());
		for (ReciprocalRecord record : tgtRecords.values()) {
			recordIds.add(record.getId());
			vchids.add(record.getVoucherId());
		}
		List<String> operationMsgs = new ArrayList<>();
		//科目，核算组织，会计期间维度信息，用于积累表更新
		Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap = new HashMap<>(1);
		// 创建一个新的事务
		try (TXHandle handler = TX.requiresNew()) {
			try {
				// 锁定参与的凭证
				lockVoucher(vchids);
				Map<Long, ReciprocalRecord> recordMap = queryRecordsById(recordIds, acctGroupMap);
				UnAcccurrentUpdateUtil.ongoingCalculateAccount(acctGroupMap);
				// After the source is removed, every remaining entry in the map is treated as a
				// counterpart.
				srcRecord = recordMap.remove(srcRecordId);
				tgtRecords = recordMap;
				if (srcRecord != null && !tgtRecords.isEmpty()) {
					// 查询对手方核销日志
					Map<Long, List<ReciprocalLog>> map = queryOppReciprocalLog(srcRecord);
					// 删除对应的核销日志
					List<Long> logIds = doUnWriteOffLogic(srcRecord, tgtRecords, map);
					String logMsg = delReciprocalLog(logIds);
					operationMsgs.add(logMsg);
					// 重新设置状态和金额
					Map<Long, ReciprocalRecord> records = new HashMap<>();
					records.put(srcRecord.getId(), srcRecord);
					records.putAll(tgtRecords);
					String recordMsg = reWriteReciprocalRecord(records, false);
					operationMsgs.add(recordMsg);
				} else {
					operationMsgs.add(ResManager.loadKDString("选择的核销记录不存在，可能已被删除。", "ReciprocalUtils_1", "fi-gl-common"));
				}
			} catch (Exception e) {
				handler.markRollback();
				logger.error(e.getMessage(), e);
				// Any failure is rolled back, logged and rethrown as a system-error business
				// exception.
				throw new KDBizException(e, BosErrorCode.systemError);
			}
		}
		UnAcccurrentUpdateUtil.asyncCalAndDeleteStatus(acctGroupMap);
		return String.join(",", operationMsgs.toArray(new String[0]));
	}

	/**
	 * 根据核销日志反核销，回写分录金额、状态并删除核销日志。
	 * 
	 * @param logIdList
	 * @return
	 */
	@SdkDeprecated
	public static String doUnWriteOff(List<Long> logIdList) {
		// Each block of at most 2000 logs is processed in its own new transaction, so a failure in
		// a later block does not undo blocks already committed.
		List<List<Long>> logIdsPartition = Lists.partition(logIdList, 2000);
		List<String> operationMsgs = new ArrayList<>(8);
		//科目，核算组织，会计期间维度信息，用于积累表更新
		Map<AccountGroup, Pair<Set<Long>, Set<Long>>> acctGroupMap = new HashMap<>(1);
		for (List<Long> logIds : logIdsPartition) {
			// 查询核销日志涉及的分录及凭证
			List<ReciprocalLog> logs = queryLogInfo(logIds);
			Set<Long> entryIds = new HashSet<>(logs.size() * 2);
			for (ReciprocalLog log : logs) {
				entryIds.add(log.getBuyerEntryId());
				entryIds.add(log.getWriteOffEntryId());
			}
			Set<Long> vchIds = new HashSet<>();
			// This first read, done without locks, only finds which vouchers to lock.
			Map<Long, ReciprocalRecord> recordMap = queryRecordsById(entryIds, acctGroupMap);
			UnAcccurrentUpdateUtil.ongoingCalculateAccount(acctGroupMap);
			recordMap.values().forEach(record -> vchIds.add(record.getVoucherId()));
			// 防止并发
			try (TXHandle handler = TX.requiresNew()) {
				try {
					lockVoucher(new ArrayList<>(vchIds));
					// Records and logs are read again after locking, because the unlocked reads
					// above may already be stale.
					recordMap = queryRecordsById(entryIds, acctGroupMap);
					logs = queryLogInfo(logIds);
					List<Long> delLogIds = new ArrayList<>();
					unWriteOffRecord(logs, recordMap, operationMsgs, delLogIds);
					String logMsg = delReciprocalLog(delLogIds);
					operationMsgs.add(logMsg);
					String recordMsg = reWriteReciprocalRecord(recordMap, false);
					operationMsgs.add(recordMsg);
				} catch (Exception e) {
					handler.markRollback();
					throw e;
				}
			}
		}
		UnAcccurrentUpdateUtil.asyncCalAndDeleteStatus(acctGroupMap);
		return String.join(",", operationMsgs.toArray(new String[0]));
	}

	private static void unWriteOffRecord(List<ReciprocalLog> logs, Map<Long, ReciprocalRecord> recordMap,
			List<String> operationMsgs, List<Long> delLogIds) {
		// 查询凭证号
		Map<Long, String> billnoMap = queryVchBillNoMap(recordMap);
		List<AppLogInfo> appLogInfos = new ArrayList<>(8);
		// 回写金额并记录操作日志
		for (ReciprocalLog log : logs) {
			ReciprocalRecord srcRecord = recordMap.get(log.getBuyerEntryId());
			ReciprocalRecord tgtRecord = recordMap.get(log.getWriteOffEntryId());
			// A log whose two entries are not both found is neither reversed nor deleted; only a
			// message is added.
			if (srcRecord != null && tgtRecord != null) {
				unWriteOffRecordAmount(log, srcRecord, tgtRecord);
				delLogIds.add(log.getId());
				appLogInfos.add(getAppLogInfo(billnoMap, log, srcRecord, tgtRecord));
			} else {
				operationMsgs.add(ResManager.loadKDString("选择的核销记录不存在，可能已被删除。", "ReciprocalUtils_1", "fi-gl-common"));
			}
		}
		// One operation log is written per reversed log entry.
		new OpLogHelper().addBatchOperateLog(appLogInfos);
	}

	private static List<ReciprocalLog> queryLogInfo(List<Long> logIds) {
		List<ReciprocalLog> logs = new ArrayList<>();
		// 查询日志信息
		try (DataSet dSet = QueryServiceHelper.queryDataSet("ReciprocalUtils.doUnWriteOff",
				"gl_reciprocal_log", "id,buyerentry,writeoffentry,amount,amountfor",
				new QFilter[] { new QFilter("id", "in", logIds) }, "id desc")) {
			while (dSet.hasNext()) {
				Row row = dSet.next();
				ReciprocalLog log = new ReciprocalLog();
				log.setId(row.getLong("id"));
				log.setBuyerEntryId(row.getLong("buyerentry"));
				log.setWriteOffEntryId(row.getLong("writeoffentry"));
				log.setAmount(row.getBigDecimal("amount"));
				log.setAmountFor(row.getBigDecimal("amountfor"));
				logs.add(log);
			}
		}
		return logs;
	}

	/**
	 * 反核销逻辑
	 * 
	 * @param srcRecord
	 * @param tgtRecords
	 * @param map
	 * @return
	 */
	private static List<Long> doUnWriteOffLogic(ReciprocalRecord srcRecord, Map<Long, ReciprocalRecord> tgtRecords,
			Map<Long, List<ReciprocalLog>> map) {
		// Voucher numbers are loaded once, for use in the operation logs.
		Map<Long, String> billnoMap = queryVchBillNoMap(srcRecord, tgtRecords);
		List<AppLogInfo> appLogInfos = new ArrayList<>(8);
		List<Long> lstLogs = new ArrayList<>(tgtRecords.size());
		//核销分录能核销对手的多张单子。
		for (ReciprocalRecord targetRecord : tgtRecords.values()) {
			// Counterparts without logs are skipped; one source entry may hold logs against
			// several counterparts.
			List<ReciprocalLog> logs = map.get(targetRecord.getId());
			if (logs == null || logs.isEmpty())
				continue;
			for (ReciprocalLog log : logs) {
				unWriteOffRecordAmount(log, srcRecord, targetRecord);
				lstLogs.add(log.getId());
				appLogInfos.add(getAppLogInfo(billnoMap, log, srcRecord, targetRecord));
			}
		}
		new OpLogHelper().addBatchOperateLog(appLogInfos);
		return lstLogs;
	}

	/**
	 * 反核销时，对两边的余额进行回写
	 * 
	 * @param log          核销日志
	 * @param srcRecord
	 * @param targetRecord
	 */
	private static void unWriteOffRecordAmount(ReciprocalLog log, ReciprocalRecord srcRecord,
			ReciprocalRecord targetRecord) {
		//取消核销。未核销余额加回本次核销金额
		BigDecimal writeOffAmt = log.getAmount();
		BigDecimal writeOffAmtFor = log.getAmountFor();
		srcRecord.addBalLocal(writeOffAmt);
		srcRecord.addBalFor(writeOffAmtFor);
		targetRecord.addBalLocal(writeOffAmt);
		targetRecord.addBalFor(writeOffAmtFor);
		// 调整核销状态
		if (srcRecord.getAmountBalFor().compareTo(srcRecord.getAmountFor()) == 0
				&& srcRecord.getAmountBal().compareTo(srcRecord.getAmount()) == 0) {
			srcRecord.setStatus("0");
		} else {
			srcRecord.setStatus("1");
		}
		if (targetRecord.getAmountBalFor().compareTo(targetRecord.getAmountFor()) == 0
				&& targetRecord.getAmountBal().compareTo(targetRecord.getAmount()) == 0) {
			targetRecord.setStatus("0");
		} else {
			targetRecord.setStatus("1");
		}
	}

	/**
	 * 删除核销日志
	 * 
	 * @param logIds
	 * @return
	 */
	private static String delReciprocalLog(Collection<Long> logIds) {
		// 删除核销绑定日志
		OperationResult result = OperationServiceHelper.executeOperate("delete", "gl_reciprocal_log",
				(Object[]) logIds.toArray(new Long[0]), (OperateOption) OperateOption.create());
		// A failed delete only returns a message, so the calling transaction is not rolled back
		// because of it.
		if (result.isSuccess()) {
			return ResManager.loadKDString("核销日志删除成功。", "ReciprocalUtils_2", "fi-gl-common");
		}
		return String.format(ResManager.loadKDString("删除核销日志失败：%s。", "ReciprocalUtils_3", "fi-gl-common"), result.getMessage());
	}

}
