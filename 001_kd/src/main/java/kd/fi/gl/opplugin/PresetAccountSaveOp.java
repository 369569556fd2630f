/*
 * Validates cash-flow item account mappings on save: each entity names a cash-flow item (group)
 * and rows holding an account, an assgrp and a debit or credit direction. validate first calls
 * prepareDatas four times, once per direction and item table type, to load saved mappings keyed by
 * "createorg-accounttable", then by item number, holding "accountId-assgrpId" strings. These loads
 * also fill the shared id-to-creation-org map. validate then rejects entities whose creation org
 * changed, whose item is missing, non-leaf, flagged isprefit or a type "1" item with direction
 * "b", or whose rows are empty, lack an account, or use a cash or budget account. The rest go to
 * isAcctAlreadyUsed, which reports a pair mapped to another item in saved data or earlier in the
 * batch, or repeated within the entity.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.common.AccountType;

/**
* @Description	 预置科目保存校验
*/
public class PresetAccountSaveOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(PresetAccountSaveOp.class);

	/**
	 * Property path of the row account; both queries in prepareDatas alias it to acctid.
	 */
	private final static String ACCT = "entryentity.account";

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.getValidators().add(new AbstractValidator() {
			// 收集现金流量项目关联的创建组织，用于校验关联的创建组织是否变更
			private Map<Long, Long> accRelationIdToOrgIdMap = new HashMap<>(8);

			/**
			 * @Description 准备现金流量项目数据
			 * @param dc
			 *            借贷方向
			 * @param type
			 *            现金流量项目类型：1-主表，3-附表
			 * @return Map<String, Map < String, Set < String>>>
			 */
			private Map<String, Map<String, Set<String>>> prepareDatas(String dc, String type) {
				// Map<会计主体+核算主体,Map<现金流量项目编码,Set<会计科目ID+核算项目ID>>>
				Map<String, Map<String, Set<String>>> presetItemMap = new HashMap<>(16);
				// The entity count only sizes the maps and sets below.
				int length = getDataEntities().length;
				// 会计主体ID 核算主体ID
				Map<String, Tuple<Long, Long>> accounttableMap = new HashMap<>(length);
				// 会计主体ID集合
				Set<Long> orgIds = new HashSet<>(length);
				// 核算主体ID集合
				Set<Long> accounttableIds = new HashSet<>(length);
				QFilter dcFilter = new QFilter("entryentity.dc", "=", dc);// 根据借贷方向区分
				for (ExtendedDataEntity entity : getDataEntities()) {
					DynamicObject dyo = entity.getDataEntity();
					if (DebugTrace.enable()) {
						logger.info("科目现金流量映射关系：" + dyo.toString());
					}

					long orgId = dyo.getLong("createorg_id");
					long accounttableId = dyo.getLong("accounttable_id");
					// Org 100 with account table 7 gives the key "100-7", the same form validate
					// builds to look results up.
					String key = orgId + "-" + accounttableId;
					orgIds.add(orgId);
					accounttableIds.add(accounttableId);
					// Entities sharing an org and table collapse to one entry, so getUsedPresetIds
					// runs once per distinct pair.
					accounttableMap.put(key, new Tuple<>(orgId, accounttableId));
				}

				for (Map.Entry<String, Tuple<Long, Long>> entry : accounttableMap.entrySet()) {
					Tuple<Long, Long> value = entry.getValue();
					String key = entry.getKey();
					// 会计主体Id
					long orgId = value.item1;
					// The ids returned for this pair restrict the first query, and every matching
					// row is stored under this pair's key, not under the row's own account table.
					List<Object> presetItemIds = PresetCashItemUtil.getUsedPresetIds(orgId, value.item2);
					String select = String.format("id,createorg,group.number,%s acctid,entryentity.assgrp assgrp", ACCT);
					try (DataSet presetItemData = QueryServiceHelper.queryDataSet("fi.gl.PresetAccountSaveOp",
							"gl_presetcashflowitem", select,
							new QFilter[] { new QFilter("id", "in", presetItemIds),
									new QFilter("group.type", "=", type), dcFilter },
							null)) {
						while (presetItemData.hasNext()) {
							Row row = presetItemData.next();
							long createOrg = row.getLong("createorg");
							// Every loaded row records its id and creation org here; validate
							// reads the map only after all four prepareDatas calls have run.
							accRelationIdToOrgIdMap.put(row.getLong("id"), createOrg);
							String groupNum = row.getString("group.number");
							long acctid = row.getLong("acctid");
							long assgrp = row.getLong("assgrp");
							// A missing assgrp reads as 0, so account 501 without one becomes
							// "501-0", matching the strings validate and isAcctAlreadyUsed build.
							String acctAssgrp = acctid + "-" + assgrp;
							Map<String, Set<String>> presetItemMapOfOrg = presetItemMap.computeIfAbsent(key,
									k -> new HashMap<>(16));
							Set<String> acctAssgrps = presetItemMapOfOrg.computeIfAbsent(groupNum,
									k -> new HashSet<>(16));
							acctAssgrps.add(acctAssgrp);
						}
					}
				}

				// 查询本单包含的组织和核算主体下的现金流量项映射关系
				String select = String.format(
						"id, createorg,accounttable,group.number,%s acctid,entryentity.assgrp assgrp", ACCT);
				// Org and table are filtered by separate in-lists, so rows can match pairs no
				// entity has; because each row is keyed by its own pair, those keys are never
				// looked up.
				try (DataSet presetItemData = QueryServiceHelper.queryDataSet("fi.gl.PresetAccountSaveOp",
						"gl_presetcashflowitem", select,
						new QFilter[] { new QFilter("createorg", "in", orgIds),
								new QFilter("group.type", "=", type),
								new QFilter("accounttable", "in", accounttableIds), dcFilter },
						null)) {
					while (presetItemData.hasNext()) {
						Row row = presetItemData.next();
						long orgId = row.getLong("createorg");
						long createOrg = row.getLong("createorg");
						accRelationIdToOrgIdMap.put(row.getLong("id"), createOrg);
						long accounttableId = row.getLong("accounttable");
						String key = orgId + "-" + accounttableId;
						String groupNum = row.getString("group.number");
						long acctid = row.getLong("acctid");
						long assgrp = row.getLong("assgrp");
						String acctAssgrp = acctid + "-" + assgrp;
						Map<String, Set<String>> presetItemMapOfOrg = presetItemMap.computeIfAbsent(key,
								k -> new HashMap<>(16));
						Set<String> acctAssgrps = presetItemMapOfOrg.computeIfAbsent(groupNum, k -> new HashSet<>());
						acctAssgrps.add(acctAssgrp);
					}
				}
				// The map is empty when neither query matched anything.
				return presetItemMap;
			}

			@Override
			public void validate() {
				// These four loads must come before the loop below, because they fill
				// accRelationIdToOrgIdMap, which the creation-org check reads.
				Map<String, Map<String, Set<String>>> presetItemDebMapMain = prepareDatas("1", "1"); // 获取所有主表借的系统预置现金流量项数据
				Map<String, Map<String, Set<String>>> presetItemCreMapMain = prepareDatas("-1", "1");
				Map<String, Map<String, Set<String>>> presetItemDebMapSup = prepareDatas("1", "3");
				Map<String, Map<String, Set<String>>> presetItemCreMapSup = prepareDatas("-1", "3");
				// 填充关联的新增分录数据，一次性校验所有分录行是否有重复，不包括系统已经保存的数据
				Map<String, Map<String, Set<String>>> presetInsertItemDebMapMain = new HashMap<>(16);
				Map<String, Map<String, Set<String>>> presetInsertItemCreMapMain = new HashMap<>(16);
				Map<String, Map<String, Set<String>>> presetInsertItemDebMapSup = new HashMap<>(16);
				Map<String, Map<String, Set<String>>> presetInsertItemCreMapSup = new HashMap<>(16);

				for (ExtendedDataEntity entity : getDataEntities()) {
					DynamicObject dyo = entity.getDataEntity();
					long orgId = dyo.getLong("createorg_id");
					long accountRelationId = dyo.getLong("id");
					// Null when no loaded item has this id, in which case the creation-org check
					// is skipped.
					Long srcCreateOrgId = accRelationIdToOrgIdMap.get(accountRelationId);
					if (srcCreateOrgId != null && orgId != srcCreateOrgId) {
						addMessage(entity, ResManager.loadKDString("更新导入不允许修改创建组织。", "PresetAccountSaveOp_8",
								"fi-gl-opplugin"), ErrorLevel.Error);
						continue;
					}

					long accounttableId = dyo.getLong("accounttable_id");
					String key = orgId + "-" + accounttableId;
					DynamicObject group = dyo.getDynamicObject("group");
					if (group == null) {
						addMessage(entity, ResManager.loadKDString("现金流量项目不能为空。", "PresetAccountSaveOp_6",
								"fi-gl-opplugin"), ErrorLevel.Error);
						continue;
					}

					boolean isLeaf = group.getBoolean("isleaf");
					if (!isLeaf) {
						addMessage(entity,
								ResManager.loadKDString("非明细现金流量项目不能设置科目映射关系。", "PresetAccountSaveOp_0",
										"fi-gl-opplugin"),
								ErrorLevel.Error);
						continue;
					}

					boolean isprefit = group.getBoolean("isprefit");
					if (isprefit) {
						addMessage(entity,
								ResManager.loadKDString("净利润项目不能设置科目映射关系。", "PresetAccountSaveOp_1",
										"fi-gl-opplugin"),
								ErrorLevel.Error);
						continue;
					}

					// Only a type "1" item with direction "b" is rejected here; other types pass
					// whatever their direction.
					if ("1".equals(group.getString("type")) && "b".equals(group.getString("direction"))) {
						addMessage(entity,
								ResManager.loadKDString("当前所选现金流量项目方向为“流入流出”，请选择单方向项目。",
										"PresetAccountList_2", "fi-gl-formplugin"));
						continue;
					}

					DynamicObjectCollection entry = dyo.getDynamicObjectCollection("entryentity");
					if (entry.isEmpty()) {
						addMessage(entity, ResManager.loadKDString("分录不能为空。", "PresetAccountSaveOp_2",
								"fi-gl-opplugin"), ErrorLevel.Error);
						continue;
					}

					List<String> nullAcctSeq = new ArrayList<>();// 空科目的行
					List<DynamicObject> acctList = new ArrayList<>();// 科目列表
					String acctAssgrp;
					long acctId;
					long assgrpId;
					// acctId and assgrpId are reset to 0 for each row, so a missing account or
					// assgrp is stored as 0 rather than the previous row's value.
					for (DynamicObject row : entry) {
						acctId = 0;
						assgrpId = 0;
						DynamicObject acct = row.getDynamicObject("account");

						if (acct == null) {
							nullAcctSeq.add(String.valueOf(row.getInt("seq")));
						} else {
							acctId = acct.getLong("id");
						}
						acctList.add(acct);// 空值也是要加的

						DynamicObject assgrp = row.getDynamicObject("assgrp");
						if (assgrp != null) {
							assgrpId = assgrp.getLong("id");
						}
						acctAssgrp = acctId + "-" + assgrpId;
						Map<String, Set<String>> presetItemMapOfOrg = null;
						// Items of type "3" go to the supplementary maps and all other types to
						// the main maps. A row dc of "1" picks the debit map and any other value
						// the credit map.
						if ("3".equals(group.getString("type"))) {
							if ("1".equals(row.getString("dc"))) {
								presetItemMapOfOrg = presetInsertItemDebMapSup.computeIfAbsent(key,
										k -> new HashMap<>(16));
							} else {
								presetItemMapOfOrg = presetInsertItemCreMapSup.computeIfAbsent(key,
										k -> new HashMap<>(16));
							}
						} else {
							if ("1".equals(row.getString("dc"))) {
								presetItemMapOfOrg = presetInsertItemDebMapMain.computeIfAbsent(key,
										k -> new HashMap<>(16));
							} else {
								presetItemMapOfOrg = presetInsertItemCreMapMain.computeIfAbsent(key,
										k -> new HashMap<>(16));
							}
						}
						Set<String> acctAssgrps = presetItemMapOfOrg.computeIfAbsent(group.getString("number"),
								k -> new HashSet<>());
						acctAssgrps.add(acctAssgrp);

					}
					// Checks run only when every row has an account; otherwise a single error
					// lists the empty rows' seq values, for example "2,5".
					if (nullAcctSeq.isEmpty()) {
						boolean flag = false;
						boolean budgetFlag = false;
						// The loop stops at the first account that is cash, bank or
						// cash-equivalent, or of budget type, so at most one of the two flags is
						// set for an entity.
						for (DynamicObject acct : acctList) {
							if (acct.getBoolean("iscash") || acct.getBoolean("isbank")
									|| acct.getBoolean("iscashequivalent")) {
								flag = true;
								break;
							}
							if (AccountType.isBudgetType(acct.getLong("accounttype_id"))) {
								budgetFlag = true;
								break;
							}
						}
						if (flag) {
							addMessage(entity,
									ResManager.loadKDString("现金类科目不能设置科目映射关系。", "PresetAccountSaveOp_4",
											"fi-gl-opplugin"),
									ErrorLevel.Error);
							continue;
						}

						// 预算科目不能配置现金流量反填。
						if (budgetFlag) {
							addMessage(entity,
									ResManager.loadKDString("预算科目不能设置科目映射关系。", "PresetAccountSaveOp_7",
											"fi-gl-opplugin"),
									ErrorLevel.Error);
							continue;
						}
						String result;
						String type = group.getString("type");
						// Supplementary items are checked against saved debit, saved credit, batch
						// debit and batch credit in that order, and the first non-empty result
						// ends the entity.
						if ("3".equals(type)) {
							result = isAcctAlreadyUsed(presetItemDebMapSup, key, dyo, "1");
							if (!result.isEmpty()) {
								addMessage(entity, result, ErrorLevel.Error);
								continue;
							}
							// 系统保存的数据，附表贷
							result = isAcctAlreadyUsed(presetItemCreMapSup, key, dyo, "-1");
							if (!result.isEmpty()) {
								addMessage(entity, result, ErrorLevel.Error);
								continue;
							}
							// 单据新增的数据，附表借
							result = isAcctAlreadyUsed(presetInsertItemDebMapSup, key, dyo, "1");
							if (!result.isEmpty()) {
								addMessage(entity, result, ErrorLevel.Error);
								continue;
							}
							// 单据新增的数据，附表贷
							result = isAcctAlreadyUsed(presetInsertItemCreMapSup, key, dyo, "-1");
							if (!result.isEmpty()) {
								addMessage(entity, result, ErrorLevel.Error);
							}
							continue;
						}

						// Items of any type other than "3" are checked against the main-table
						// maps, saved data first and then the batch.
						result = isAcctAlreadyUsed(presetItemDebMapMain, key, dyo, "1");
						if (!result.isEmpty()) {
							addMessage(entity, result, ErrorLevel.Error);
							continue;
						}

						result = isAcctAlreadyUsed(presetItemCreMapMain, key, dyo, "-1");
						if (!result.isEmpty()) {
							addMessage(entity, result, ErrorLevel.Error);
						}
						result = isAcctAlreadyUsed(presetInsertItemDebMapMain, key, dyo, "1");
						if (!result.isEmpty()) {
							addMessage(entity, result, ErrorLevel.Error);
							continue;
						}

						result = isAcctAlreadyUsed(presetInsertItemCreMapMain, key, dyo, "-1");
						if (!result.isEmpty()) {
							addMessage(entity, result, ErrorLevel.Error);
						}

					} else {
						// 有些科目是空的就不需要在校验了
						addMessage(entity,
								String.format(
										ResManager.loadKDString("第%s条分录预设的科目不存在。", "PresetAccountSaveOp_3",
												"fi-gl-opplugin"),
										String.join(",", nullAcctSeq)),
								ErrorLevel.Error);
					}
				}
			}

			// dc 借贷方向
			private String isAcctAlreadyUsed(Map<String, Map<String, Set<String>>> presetItemDebMap, String key,
					DynamicObject dyo, String dc) {
				// Collects one message per conflicting row of direction dc and returns them
				// joined, or "" when there is none; the checks compare the entity's rows with each
				// item number stored under key.
				List<String> errorMsgs = new ArrayList<>(10);
				DynamicObject cfItem = dyo.getDynamicObject("group");

				String cfItemNum = cfItem.getString("number");

				DynamicObjectCollection entries = dyo.getDynamicObjectCollection("entryentity");
				// 存储当前现金流量项 与 科目 组合
				Map<String, Set<String>> presetItemMapOfOrg = presetItemDebMap.get(key);
				Set<String> newCurrentAccountAndAssgrp = new HashSet<>(entries.size());
				long acctId;
				long assgrp;

				// 当前没有数据，则填充
				if (presetItemMapOfOrg == null) {
					// This map is local and never put into presetItemDebMap, so the rows collected
					// here do not affect later calls.
					presetItemMapOfOrg = new HashMap<>(entries.size());
					for (DynamicObject entry : entries) {
						// 只处理指定借贷方向的分录
						if (!dc.equals(entry.getString("dc"))) {
							continue;
						}
						acctId = entry.getLong("account_id");
						assgrp = entry.getLong("assgrp_id");
						String acctAssgrp = acctId + "-" + assgrp;

						// If rows seq 1 and 3 both map account 501 without an assgrp, "501-0" is
						// added twice and seq 3 is reported against the current item.
						if (!newCurrentAccountAndAssgrp.add(acctAssgrp)) {
							errorMsgs.add(String
									.format(ResManager.loadKDString("第%1$s条科目被现金流量项目%2$s重复预设。",
											"PresetAccountSaveOp_5", "fi-gl-opplugin"), entry.getInt("seq"), cfItemNum));
						}
					}
					presetItemMapOfOrg.put(cfItemNum, newCurrentAccountAndAssgrp);
				} else {
					// presetItemMapOfOrg：现金流量项目编码 -> Set<科目ID+核算项目ID>
					for (Map.Entry<String, Set<String>> presetItemMapOfOrgEntry : presetItemMapOfOrg.entrySet()) {
						String itemNum = presetItemMapOfOrgEntry.getKey();
						// For the entity's own item number, the stored set is rebuilt from the
						// current rows of this direction instead of being compared with them.
						if (cfItemNum.equals(itemNum)) {
							for (DynamicObject entry : entries) {
								// 只处理指定借贷方向的分录
								if (!dc.equals(entry.getString("dc"))) {
									continue;
								}
								acctId = entry.getLong("account_id");
								assgrp = entry.getLong("assgrp_id");
								String acctAssgrp = acctId + "-" + assgrp;

								if (!newCurrentAccountAndAssgrp.add(acctAssgrp)) {
									errorMsgs.add(String.format(
											ResManager.loadKDString("第%1$s条科目被现金流量项目%2$s重复预设。",
													"PresetAccountSaveOp_5", "fi-gl-opplugin"),
											entry.getInt("seq"), cfItemNum));
								}
							}
							// This replaces the set inside the passed map, so later entities
							// checked against the same map see this item's current rows rather
							// than the ones loaded earlier.
							presetItemMapOfOrgEntry.setValue(newCurrentAccountAndAssgrp);
							continue;
						}

						for (DynamicObject entry : entries) {
							Set<String> usedAccountAssgrps = presetItemMapOfOrgEntry.getValue();
							// 只处理指定借贷方向的分录
							if (!dc.equals(entry.getString("dc"))) {
								continue;
							}
							acctId = entry.getLong("account_id");
							assgrp = entry.getLong("assgrp_id");

							String acctAssgrp = acctId + "-" + assgrp;
							// If saved item CF02 holds "501-0" and a debit row of this entity maps
							// account 501 without an assgrp, that row is reported with item number
							// CF02.
							if (usedAccountAssgrps.contains(acctAssgrp)) {
								// 已被其他现金流量项目使用的科目不允许重复预设
								errorMsgs.add(String
										.format(ResManager.loadKDString("第%1$s条科目被现金流量项目%2$s重复预设。",
												"PresetAccountSaveOp_5", "fi-gl-opplugin"), entry.getInt("seq"), itemNum));
							}
						}
					}

				}

				// An empty list joins to "", which callers treat as no error.
				return String.join("\n", errorMsgs.toArray(new String[0]));
			}

		});
	}

}
