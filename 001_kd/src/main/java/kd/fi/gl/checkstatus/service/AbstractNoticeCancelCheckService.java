/*
 * Reverses checks for notices. From the given notices it keeps those with checkstatus "1" and
 * finds every relation log that touches their voucher entries on either side. It then resets all
 * entries in those logs to unchecked and deletes the logs. Subclasses supply only the table and
 * log entity names; a blank name is logged and an empty list returned before any work. All batches
 * share one new transaction, which is marked for rollback and rethrown on any failure, so a failed
 * batch also undoes earlier ones.
 */
package kd.fi.gl.checkstatus.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * 反勾稽服务类
 */
public abstract class AbstractNoticeCancelCheckService {

	private static final Log LOGGER = LogFactory.getLog(AbstractNoticeCancelCheckService.class);

	/**
	 * 反勾稽主入口
	 *
	 * @param datas 需要反勾稽的通知单
	 * @return 已勾稽并参与反勾稽的通知单
	 */
	public List<DynamicObject> excute(DynamicObject[] datas) {

		String dbTableName = getDbTableName();
		if (StringUtils.isBlank(dbTableName)) {
			LOGGER.error(ResManager.loadKDString("反勾稽服务对应的表名不存在。", "AbstractNoticeCancelCheckService_0", "fi-gl-opplugin", new Object[0]));
			return Collections.emptyList();
		}

		String checkLogEntity = getCheckLogEntity();
		if (StringUtils.isBlank(checkLogEntity)) {
			LOGGER.error(ResManager.loadKDString("反勾稽服务对应的勾稽信息实体不存在。", "AbstractNoticeCancelCheckService_1", "fi-gl-opplugin", new Object[0]));
			return Collections.emptyList();
		}

		try (TXHandle h = TX.requiresNew()) {
			try {
				// 过滤出需要反勾稽的单据
				List<DynamicObject> checkedDatas = Stream.of(datas).filter(x -> "1".equals(x.getString("checkstatus"))).collect(Collectors.toList());
				// 分批查找关联的勾稽日志，同一勾稽关系中的全部分录一并反勾稽
				List<List<DynamicObject>> partitions = Lists.partition(checkedDatas, 1000);
				List<DynamicObject> canceledDatas = new ArrayList<>(checkedDatas.size());
				for (List<DynamicObject> checkedData : partitions) {
					// Each batch holds at most 1000 notices. Entry ids form a set, so notices
					// sharing an entry count once.
					Set<Long> entryIds = checkedData.stream().map(x -> x.getLong("voucherentry")).collect(Collectors.toSet());
					if (entryIds.isEmpty()) {
						return Collections.emptyList();
					}

					// Logs are searched twice, once by own-side entry id and once by opposite-side
					// id, because a selected entry may sit on either side of a relation. Both
					// results feed the same sets, and logPkSet keeps a log found by both queries
					// only once.
					String cashFlowSrcId = String.join(".", "logentry", "vchentryid");
					String tgtId = String.join(".", "oplogentry", "opvchentryid");
					QFBuilder qfBuilder = new QFBuilder();
					qfBuilder.add(cashFlowSrcId, "in", entryIds);
					DynamicObject[] checkLogs = BusinessDataServiceHelper.load(checkLogEntity, String.join(",", cashFlowSrcId, tgtId), qfBuilder.toArray());
					Set<Long> allEntryIds = new HashSet<>(checkLogs.length * 2);
					Set<Object> logPkSet = new HashSet<>(checkLogs.length);
					for (DynamicObject checkLog : checkLogs) {
						allEntryIds.addAll(checkLog.getDynamicObjectCollection("logentry").stream().map(x -> x.getLong("vchentryid")).collect(Collectors.toSet()));
						allEntryIds.addAll(checkLog.getDynamicObjectCollection("oplogentry").stream().map(x -> x.getLong("opvchentryid")).collect(Collectors.toSet()));
						logPkSet.add(checkLog.getPkValue());
					}

					qfBuilder.clear();
					qfBuilder.add(tgtId, "in", entryIds);
					checkLogs = BusinessDataServiceHelper.load(checkLogEntity, String.join(",", cashFlowSrcId, tgtId), qfBuilder.toArray());
					for (DynamicObject checkLog : checkLogs) {
						allEntryIds.addAll(checkLog.getDynamicObjectCollection("logentry").stream().map(x -> x.getLong("vchentryid")).collect(Collectors.toSet()));
						allEntryIds.addAll(checkLog.getDynamicObjectCollection("oplogentry").stream().map(x -> x.getLong("opvchentryid")).collect(Collectors.toSet()));
						logPkSet.add(checkLog.getPkValue());
					}
					// allEntryIds now holds the selected entries plus every partner entry. For
					// example, selecting entry 1 that was checked against entries 2 and 3 resets
					// all three.
					allEntryIds.addAll(entryIds);
					// An empty result skips only this batch, whose notices are not returned; the
					// remaining batches are still processed.
					if (logPkSet.isEmpty()) {
						continue;
					}

					DBRoute dbRoute = DBRoute.of("fi");
					String entryIdInSql = StringUtils.join(allEntryIds.toArray(), ",");
					// fpeerdesc is blanked only for t_gl_acnotice, the table whose checking writes
					// a peer description.
					String updateSql = "update " + dbTableName + " set fcheckstatus = ? " +
							(dbTableName.equals("t_gl_acnotice") ? ", fpeerdesc=' '" : "") +
							" where fvoucherentryid in (" + entryIdInSql + ")";
					// Status is reset before the logs are deleted, and both run in the enclosing
					// transaction.
					DB.execute(dbRoute, updateSql, new Object[]{"0"});
					// 删除勾稽日志
					DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(checkLogEntity), logPkSet.toArray(new Object[0]));
					// The whole batch is reported as canceled once at least one log was found for
					// it.
					canceledDatas.addAll(checkedData);
				}
				return canceledDatas;
			} catch (Exception e) {
				h.markRollback();
				LOGGER.error(GLUtil.printError(e));
				throw e;
			}
		}
	}

	/**
	 * @return 勾稽日志实体名称
	 */
	protected abstract String getCheckLogEntity();

	/**
	 * @return 通知单对应的表名
	 */
	protected abstract String getDbTableName();


}
