/*
 * Runs one checking pass over a batch of notices inside a new transaction. Subclasses filter and
 * wrap the unchecked notices and supply the logic units, which all act on one shared
 * NoticeCheckContext in order. updateData drops results for entries already marked checked in the
 * database, writes checkstatus "1" (plus peer descriptions for t_gl_acnotice), clears the entity
 * cache and saves the relation logs. The caller gets back the input notices whose voucher entry is
 * in the context's completed set; any exception rolls back and is rethrown.
 */
package kd.fi.gl.checkstatus.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.checkstatus.checkinfo.AbstractNotice;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckContext;
import kd.fi.gl.checkstatus.checkinfo.NoticeCheckLog;
import kd.fi.gl.checkstatus.unit.AbstractNoticeCheckLogicUnit;
import kd.fi.gl.notice.NoticeUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * 通知单勾稽服务
 */
public abstract class AbstractNoticeCheckService {

	private static final Log LOGGER = LogFactory.getLog(AbstractNoticeCheckService.class);

	/**
	 * 勾稽主入口
	 *
	 * @param allNotices 待勾稽的单据
	 * @return 完成勾稽的单据
	 */
	public List<DynamicObject> excute(DynamicObject[] allNotices, String checkType, long excuteOrgId) {
		try (TXHandle h = TX.requiresNew()) {
			try {
				// 过滤出需要勾稽的单据并转换为勾稽用模型
				List<AbstractNotice> readyCheckDatas = convertToAbstractNoticeWithOutChecked(allNotices);
				if (readyCheckDatas.isEmpty()) {
					return Collections.emptyList();
				}
				// 获取对账逻辑单元
				List<AbstractNoticeCheckLogicUnit> logicUnits = getLogicUnits(checkType);
				if (logicUnits.isEmpty()) {
					LOGGER.error(String.format(ResManager.loadKDString("勾稽方式%s没有需要执行的勾稽逻辑。", "AbstractNoticeCheckService_1",
							"fi-gl-opplugin", new Object[0]), checkType));
					return Collections.emptyList();
				}
				// 执行勾稽操作
				NoticeCheckContext noticeCheckContext = new NoticeCheckContext(readyCheckDatas, getMulCheckEnable(checkType),
						getEntityName(), checkType);
				noticeCheckContext.setLocalCurrencyCheckEnable(getInitLocCurrencyCheckEnable(excuteOrgId));
				excuteCheck(logicUnits, noticeCheckContext);
				updateData(noticeCheckContext);
				// The original array is filtered, not the wrapped list, so every input notice
				// whose voucher entry completed is returned, even when several share that entry.
				return Stream.of(allNotices)
						.filter(x -> noticeCheckContext.getCompletedEntryIds().contains(x.getLong("voucherentry")))
						.collect(Collectors.toList());
			} catch (Exception e) {
				h.markRollback();
				LOGGER.error(ResManager.loadKDString("本批次通知单勾稽出错/n", "AbstractNoticeCheckService_2", "fi-gl-opplugin", (new Object[0]))
						+ GLUtil.printError(e));
				throw e;
			}
		}
	}

	private void excuteCheck(List<AbstractNoticeCheckLogicUnit> logicUnits, NoticeCheckContext checkContext) {
		// Order matters: each unit sees the context as the earlier units left it.
		for (AbstractNoticeCheckLogicUnit logicUnit : logicUnits) {
			logicUnit.doAction(checkContext);
		}
	}

	private void updateData(NoticeCheckContext checkContext) {
		Set<Long> completedEntryIds = checkContext.getCompletedEntryIds();
		if (completedEntryIds.isEmpty()) {
			return;
		}

		QFBuilder qfBuilder = new QFBuilder();
		// Finds which newly completed entries are already stored as checked; groupBy yields each
		// entry id once.
		qfBuilder.add("voucherentry", "in", completedEntryIds);
		qfBuilder.add("checkstatus", "=", "1");
		Set<Long> checkedEntryIds = new HashSet<>(completedEntryIds.size());
		try (DataSet noticeDs = QueryServiceHelper
				.queryDataSet(AbstractNoticeCheckService.class.getName(), checkContext.getEntityName(), "voucherentry",
						qfBuilder.toArray(), null)
				.groupBy(new String[]{"voucherentry"}).finish()) {
			for (Row row : noticeDs) {
				checkedEntryIds.add(row.getLong("voucherentry"));
			}
		}

		// 去掉之前已经勾稽过的勾稽信息
		Set<NoticeCheckLog> checkLogs = checkContext.getCheckLogs();
		if (!checkedEntryIds.isEmpty()) {
			Iterator<NoticeCheckLog> iterator = checkLogs.iterator();
			while (iterator.hasNext()) {
				NoticeCheckLog log = iterator.next();
				Set<Long> allEntryIds = log.getAllEntryIds();
				// removeAll returns true when the log shares at least one entry with the
				// already-checked set. In that case the whole log is discarded and all its entries
				// leave the completed set.
				if (checkedEntryIds.removeAll(allEntryIds)) {
					completedEntryIds.removeAll(allEntryIds);
					iterator.remove();
				}
			}
		}
		// If every completed entry was already checked, nothing is written and no logs are saved.
		if (completedEntryIds.isEmpty()) {
			return;
		}

		String tableName = getEntityDbTableName();
		if ("t_gl_acnotice".equals(tableName)) {
			Map<Long, String> entryId2Des = new HashMap<>();
			List<Object[]> params = new ArrayList<>();
			// Descriptions are read only for completed entries and are used to build each side's
			// peer text.
			String query = String.format("select fentryid,fdescription from t_gl_voucherentry where fentryid in (%s)",
					StringUtils.join(completedEntryIds.toArray(), ','));
			DB.query(new DBRoute("fi"), query, null, resultSet -> {
				while (resultSet.next()) {
					entryId2Des.put(resultSet.getLong("fentryid"), resultSet.getString("fdescription"));
				}
				return null;
			});
			checkLogs.forEach(log -> {
				List<Long> entryIds = new ArrayList<>(log.getEntryId2voucherId().keySet());
				List<Long> opEntryIds = new ArrayList<>(log.getOpEntryId2opVoucherId().keySet());

				// Each side's descriptions are joined with ";" in the key order of the log's map.
				// A side with no entries throws IllegalStateException, which rolls back the whole
				// pass.
				String desc = entryIds.stream().map(entryId2Des::get).reduce((x, y) -> x + ";" + y)
						.orElseThrow(() -> new IllegalStateException("fail to get desc"));

				// The text is cut to 666 characters when its measured length passes 666.
				desc = NoticeUtils.getChineseStrLen(desc) > 666 ? desc.substring(0, 666) : desc;

				String opDesc = opEntryIds.stream().map(entryId2Des::get).reduce((x, y) -> x + ";" + y)
						.orElseThrow(() -> new IllegalStateException("fail to get desc"));

				opDesc = NoticeUtils.getChineseStrLen(opDesc) > 666 ? opDesc.substring(0, 666) : opDesc;
				// The sides are crossed: own-side entries store the opposite side's description
				// and vice versa. For example, log A{1,2} against B{3} gives two updates.
				params.add(new Object[]{"1", opDesc, entryIds});
				params.add(new Object[]{"1", desc, opEntryIds});
			});

			// Joins the outer transaction: these updates commit or roll back with it.
			try (TXHandle txHandle = TX.required()) {
				try {
					params.forEach(param -> {
						SqlBuilder sql = new SqlBuilder();
						sql.append("update t_gl_acnotice set fcheckstatus=?, fpeerdesc=? where", new Object[]{param[0], param[1]})
								.appendIn("fvoucherentryid", (List<Long>) param[2]);
						DB.execute(new DBRoute("fi"), sql);
					});
				} catch (Exception e) {
					txHandle.markRollback();
					LOGGER.error(GLUtil.printError(e));
					throw e;
				}
			}
		} else if ("t_gl_cfnotice".equals(tableName)) {
			// The cash-flow table has no peer description, so one statement sets only the status
			// for all completed entries.
			String sql = "update " + tableName + " set fcheckstatus = '1' where fvoucherentryid in (" +
					StringUtils.join(completedEntryIds.toArray(), ",") + ")";
			DB.execute(DBRoute.of("fi"), sql);
		}

		// The cache is cleared so later loads see the status written by direct SQL.
		BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType(checkContext.getEntityName()));

		String logEntityName = getLogEntityName();
		// Logs are saved last, after the status updates, within the same outer transaction.
		SaveServiceHelper.save(
				checkLogs.stream().map(x -> x.getLogDynObj(logEntityName)).toArray(DynamicObject[]::new));
	}

	/**
	 * 过滤出未勾稽的单据并转换为通知单模型
	 *
	 * @param allNotices 全部通知单
	 * @return 转换得到通知单模型
	 */
	protected abstract List<AbstractNotice> convertToAbstractNoticeWithOutChecked(DynamicObject[] allNotices);

	/**
	 * 获取勾稽规则。
	 *
	 * @param checkType 勾稽方式
	 * @return 对账逻辑单元
	 */
	protected abstract List<AbstractNoticeCheckLogicUnit> getLogicUnits(String checkType);

	/**
	 * @return 通知单对应的表名
	 */
	protected abstract String getEntityDbTableName();

	/**
	 * @return 对应记录日志的实体名称
	 */
	protected abstract String getLogEntityName();

	/**
	 * 获取是否启用多对多勾稽参数
	 *
	 * @param checkType 勾稽方式
	 * @return 多对多勾稽参数
	 */
	protected abstract boolean getMulCheckEnable(String checkType);

	/**
	 * 获取本位币勾稽开关参数
	 */
	protected abstract boolean getInitLocCurrencyCheckEnable(long excuteOrgId);

	/**
	 * @return 对应的实体名称
	 */
	protected abstract String getEntityName();
}
