/*
 * Derives cash-flow designation statuses for general-ledger vouchers, fills preset cash-flow items
 * into voucher entries, and answers several cash-flow setup questions. calculateEntry first folds
 * the voucher's entries into a VoucherEntriesSummary through calculateCashFlowOnVch and the
 * per-entry calculateEntry. It then turns that summary's flags and totals into mainstatus and
 * suppstatus codes, with setSuppStatus deciding the supplementary one. designCF acts on the codes
 * already stored on the voucher and, through getPresetCFItem, its local cache and
 * getPresetCFItemFromDB, writes main and supplementary items onto entries. setCFStatus applies a
 * similar set of status rules to a validator parameter and a two-slot array, while the remaining
 * static methods check for existing cash-flow business, compare periods with the book's cash-flow
 * start period and collect cash-flow item ids.
 */
package kd.fi.gl.util;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.PerformanceMonitor;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.balcal.CalculatorCFs;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheKeyPrefix;
import kd.fi.gl.cache.LocalCacheHelper;
import kd.fi.gl.common.AccountType;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.Voucher;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CashFlowItemHelper {

	/**
	 * Entity name of the cash-flow log that calBal hands to CalculatorCFs.
	 */
	private static final String CashFlowName = "gl_cashflow_log";
	
	/**
	 * The private constructor keeps the class from being instantiated, so its members are reached
	 * statically.
	 */
	private CashFlowItemHelper() {
		
	}

	/**
	 * One shared, publicly reachable counter holder; calling its init method resets every counter
	 * at once.
	 */
	public static LogFacts logFacts = new LogFacts();
	private static final Log LOG = LogFactory.getLog(CashFlowItemHelper.class);
	public static final int DEFAULT_BATCH_SIZE = 1000;
	
    /**
     * Each element must be "orgId-booktypeId": the string is trimmed, split on '-' and both parts
     * are parsed as longs, so a missing part or non-numeric text throws before the calculator runs
     * for that book. Books are processed one after another in the set's iteration order.
     */
    public static void calBal(Set<String> orgBooktypes) {
        for (String bookId : orgBooktypes) {
            // 格式：组织id-账簿类型id
            String[] ids = bookId.trim().split("-");
            CalculatorCFs.calculator(Long.parseLong(ids[0]), Long.parseLong(ids[1]), null, CashFlowName, false);
        }
    }
	
	/**
	 * Computes mainstatus and suppstatus for one voucher and refreshes its description and local
	 * debit and credit totals. A voucher whose sourcetype is "1" gets both statuses "0" and
	 * returns early, so its description and totals are left unchanged. localSet is passed to the
	 * summary pass, and when cash exists with P&L but no main item it also decides whether
	 * suppstatus is computed or forced to "0".
	 */
	public static void calculateEntry(final DynamicObject vchDyn, boolean localSet) {
        if ("1".equals(vchDyn.getString("sourcetype"))) {
            vchDyn.set("mainstatus", "0");
            vchDyn.set("suppstatus", "0");
            return;
        }
        // Example: a cash entry debited 100 and a non-cash, non-P&L entry credited 100 that
        // carries an inflow main item of 100 give a designated main amount of 100 against a cash
        // net of 100, so mainstatus becomes "3"; a designated amount of 60 would give "2".
        final VoucherEntriesSummary result = calculateCashFlowOnVch(vchDyn, localSet);
		if (result.isExistsCashAccount()) {
			if (result.isExistsPlAccount()) {
				// 损益件存在
				if (result.isMainCfDesignated()) {
					// 主表指定现金流量
					if (result.getDesiginatedMainAmt().compareTo(result.getCashAccountDebitTotal()) == 0) {
						// 现金方指定金额 = 现金借贷方同额（现金都设置完）
						vchDyn.set("mainstatus", "3");//完全指定
					} else {
						vchDyn.set("mainstatus", "2");
					}

					// 处理辅助表 
					setSuppStatus(vchDyn, result);
					
				} else {
					// 未指定现金流量
					vchDyn.set("mainstatus", "1");
					
					if (localSet) {
						setSuppStatus(vchDyn, result);
					} else {
						vchDyn.set("suppstatus", "0");
					}
				}
			} else {
				// 无损件存在
				if (result.isExistsNotCachNotPlAccount()) {
					// 非现非损件存在
					// 查现金流量
					if (result.isMainCfDesignated()) {
						if (result.getDesiginatedMainAmt().compareTo(result.getCashAccountDebitTotal()) == 0) {
							vchDyn.set("mainstatus", "3");
						} else {
							vchDyn.set("mainstatus", "2");
						}
					} else {
						vchDyn.set("mainstatus", "1");
					}

					setSuppStatus(vchDyn, result);
				} else {
					// Only cash entries were counted here, apart from skipped budget or
					// account-less entries, so there is nothing to designate and both statuses are
					// "0".
					vchDyn.set("mainstatus", "0");
					vchDyn.set("suppstatus", "0");
				}
			}
			
		} else {
			// Without a cash account mainstatus is "0" in every branch below; only the
			// supplementary status varies.
			if (result.isExistsPlAccount()) {
				vchDyn.set("mainstatus", "0");
				if (result.isExistsNotCachNotPlAccount()) {
					// 非现非损件存在
					// 查现金流量
					setSuppStatus(vchDyn, result);
				} else {
					vchDyn.set("suppstatus", "0");
				}
			} else {
				// 非现非损件
				if (result.isExistsNotCachNotPlAccount()) {
					vchDyn.set("mainstatus", "0");
                    if (result.isSuppCfDesignated()) {
                        if (result.getDesiginatedSuppAmt().compareTo(BigDecimal.ZERO) == 0) {
                            vchDyn.set("suppstatus", "c");
                        } else {
                            vchDyn.set("suppstatus", "b");
                        }

                    } else {
                        vchDyn.set("suppstatus", "a");
                    }

				} else {
					vchDyn.set("mainstatus", "0");
					vchDyn.set("suppstatus", "0");
				}
			}
		}

		// These three fields are written only for vouchers that passed the sourcetype check. The
		// totals come from entries that have an account that is not of budget type, cash entries
		// included.
		vchDyn.set("vdescription", result.getVchDesc());
		vchDyn.set("debitlocamount", result.getDebitLocTotal().getSum());
		vchDyn.set("creditlocamount", result.getCreditLocTotal().getSum());
	}
	
	/**
	 * Returns a fresh summary. With no entries it comes back with its initial flags and totals and
	 * no description is read; otherwise the first entry's trimmed description becomes the voucher
	 * description and each entry is folded in order.
	 */
	protected static VoucherEntriesSummary calculateCashFlowOnVch(DynamicObject vchDyn, boolean localSet) {
        final VoucherEntriesSummary result = new VoucherEntriesSummary();
        final DynamicObjectCollection entries = vchDyn.getDynamicObjectCollection("entries");
		if (entries.isEmpty()) {
			return result;
		}
		result.setVchDesc(entries.get(0).getString("edescription").trim());
        for (DynamicObject entry : entries) {
			calculateEntry(result, entry, localSet);
        }

		return result;
	}

	/**
	 * Folds one entry into the summary. Entries without an account or with a budget-type account
	 * contribute nothing. Debit and credit totals are accumulated before the cash check, so cash
	 * entries count toward them even when localSet is false.
	 */
	protected static void calculateEntry(final VoucherEntriesSummary result, final DynamicObject entry,
			boolean localSet) {
		final DynamicObject accDyn = entry.getDynamicObject("account");

        if (null == accDyn
                || AccountType.isBudgetType(accDyn.getLong("accounttype_id"))) {
			return;
		}
		final BigDecimal creditLoc = entry.getBigDecimal("creditlocal");
		final BigDecimal debitLoc = entry.getBigDecimal("debitlocal");
		result.getDebitLocTotal().accumulate(debitLoc);
		result.getCreditLocTotal().accumulate(creditLoc);
		final boolean isCashAcct = GLUtil.isCashAcct(accDyn);
		// Cash net is debit minus credit summed over cash entries, e.g. debit 100 on one cash line
		// and credit 30 on another give 70; full main designation requires the designated main
		// amount to equal it. When localSet is false a cash entry stops after this, leaving its
		// P&L flags and cash-flow items out of the summary.
		if (isCashAcct) {
			if (!result.isExistsCashAccount()) {
				result.setExistsCashAccount(true);
			}
			// 用于计算现金方设置总额
			result.setCashAccountDebitTotal(result.getCashAccountDebitTotal().add(debitLoc).subtract(creditLoc));
			if (!localSet) {
				return;
			}
		}
		final boolean isPlAccount = GLUtil.isPLAcct(accDyn);
		if (!result.isExistsNotCachNotPlAccount() && !isPlAccount && !isCashAcct) {
			result.setExistsNotCachNotPlAccount(true);
		}
		
		if (!result.isExistsPlAccount() && isPlAccount) {
			result.setExistsPlAccount(true);
		}
		
		DynamicObject mainItem = entry.getDynamicObject("maincfitem");
		BigDecimal mainCfAmt = entry.getBigDecimal("maincfamount");
		DynamicObject suppItem = entry.getDynamicObject("suppcfitem");
        BigDecimal suppCfAmt = entry.getBigDecimal("suppcfamount");
		
		if (mainItem != null) {
			if (!result.isMainCfDesignated()) {
				result.setMainCfDesignated(true);
			}

			// An item whose direction is "o" subtracts the entry's main amount from the designated
			// main amount and, for operating items, from the operating-activities amount; any
			// other direction adds it. Example: an inflow of 100 and an "o" item of 40 leave 60.
			boolean isIncoming = true;
			if ("o".equals(mainItem.getString("direction"))) {
				result.setDesiginatedMainAmt(result.getDesiginatedMainAmt().subtract(mainCfAmt));// 主方指定总额
				isIncoming = false;
			} else {
				result.setDesiginatedMainAmt(result.getDesiginatedMainAmt().add(mainCfAmt));// 主方指定总额
			}

			final boolean isDealActivity = mainItem.getBoolean("isdealactivity");
			// Any main item on a P&L entry sets this flag, whatever the item's activity flag.
			if (!result.isMainCfDesignatedOnPlAcct() && isPlAccount) {
				result.setMainCfDesignatedOnPlAcct(true);
			}
			if (isDealActivity) {
				BigDecimal amtOnActivities = result.getAmtOnActivities();
				amtOnActivities = isIncoming ? amtOnActivities.add(mainCfAmt) : amtOnActivities.subtract(mainCfAmt);
				result.setAmtOnActivities(amtOnActivities); //经营活动总额
		    }
		}

		if (isPlAccount) {
			// Net profit is credit minus debit over P&L entries: revenue credited 200 and expense
			// debited 50 give 150. It is computed whether or not the entry carries a main item.
			result.setNetProfit(result.getNetProfit().add(creditLoc).subtract(debitLoc));
		}

		if (suppItem != null) {
			// Supplementary amounts are summed as they stand, without regard to any item
			// direction.
			result.setDesiginatedSuppAmt(result.getDesiginatedSuppAmt().add(suppCfAmt));
			if (!result.isSuppCfDesignated()) {
				result.setSuppCfDesignated(true);
			}
		}
	}

	/**
	 * The supplementary target is the operating-activities amount minus net profit, compared with
	 * the summed supplementary amounts. Example: a P&L entry credited 200 with an operating inflow
	 * main item of 200 gives 200 - 200 = 0; with supplementary amounts also summing to 0 the two
	 * match and suppstatus is "3" if supplementary items exist, else "0". A mismatch gives "2"
	 * with supplementary items and "1" without, except that cash with no main item gives "0".
	 */
	private static void setSuppStatus(DynamicObject vchDyn, VoucherEntriesSummary result) {
		// 为现金流量附表设置状态
		BigDecimal suppAmt = result.getAmtOnActivities().subtract(result.getNetProfit());
		if (suppAmt.compareTo(result.getDesiginatedSuppAmt()) != 0) {
			// 未完成指定
			if (result.isExistsCashAccount()) {
				// 存在现金科目
				if (!result.isMainCfDesignated()) {
					// 未指定主方 -> 无法计算 --》 未检查到
					vchDyn.set("suppstatus", "0");
				} else {
					if (result.isSuppCfDesignated()) {
						vchDyn.set("suppstatus", "2");
					} else {
						vchDyn.set("suppstatus", "1");
					}
				}
			} else {
				if (result.isSuppCfDesignated()) {
					vchDyn.set("suppstatus", "2");
				} else {
					vchDyn.set("suppstatus", "1");
				}
			}
		} else {
			// 指定完成
			if (suppAmt.compareTo(result.getDesiginatedSuppAmt()) == 0) {
				if (result.isSuppCfDesignated()) {
					vchDyn.set("suppstatus", "3");
				} else {
					vchDyn.set("suppstatus", "0");
				}
			}
		}
	}
	
	/**
	 * Fills preset cash-flow items into entries according to the stored statuses. mainstatus "1"
	 * fills main items, and possibly supplementary ones, on non-cash entries; otherwise suppstatus
	 * "1" fills only supplementary items on non-P&L entries; any other combination, or sourcetype
	 * "1", leaves the voucher untouched. In both loops an entry without an account returns from
	 * the method, so later entries are not processed.
	 */
	public static void designCF(final DynamicObject vchDyn) {
		if ("1".equals(vchDyn.getString("sourcetype"))) {
			return;
		}

        long periodId = vchDyn.getLong(GLField.id_("period"));
		String mainstatus = vchDyn.getString("mainstatus");
		String suppstatus = vchDyn.getString("suppstatus");
		if ("1".equals(mainstatus)) {
			final DynamicObjectCollection col = vchDyn.getDynamicObjectCollection("entries");
            long orgId = vchDyn.getLong(Voucher.id_("org"));
            for (final DynamicObject entry : col) {
				final DynamicObject account = entry.getDynamicObject("account");
                if (null == account) {
					return;
				}

                if (!GLUtil.isCashAcct(account)) {
					// 非现金科目
                    String field = entry.getBigDecimal("debitlocal").signum() != 0 ? "debitlocal" : "creditlocal";
                    long assgrpId = entry.getLong("assgrp_id");

                    // The lookup side follows the amount: a nonzero debit selects "debitlocal",
                    // while a zero debit selects "creditlocal" even if the credit is also zero.
                    DynamicObject[] cfItems = getPresetCFItem(orgId, assgrpId, field, account, periodId);
                    // getPresetCFItem returns two slots, the main item at index 0 and the
                    // supplementary item at index 1, either of which may be null.
                    DynamicObject mainItem = cfItems[0];
                    DynamicObject suppItem = cfItems[1];
                    setMainCF(mainItem, suppItem, entry, account);
				}
			}
		} else if ("1".equals(suppstatus)) {
			// 指定辅助 不依赖于主表的指定
			final DynamicObjectCollection col = vchDyn.getDynamicObjectCollection("entries");
            long orgId = vchDyn.getLong(Voucher.id_("org"));
            for (final DynamicObject entry : col) {
				final DynamicObject account = entry.getDynamicObject("account");
                if (null == account) {
					return;
				}
				
				final boolean isPL = GLUtil.isPLAcct(account);
				if (!isPL) {
					// 仅非损益科目设置辅助现金流量
                    String field = entry.getBigDecimal("debitlocal").signum() != 0 ? "debitlocal" : "creditlocal";
                    long assgrpId = entry.getLong("assgrp_id");
                    DynamicObject[] cfItems = getPresetCFItem(orgId, assgrpId, field, account, periodId);

					// 设置指定辅助项目
                    DynamicObject suppItem = cfItems[1];
					// Only a found item is written, so existing supplementary values on the entry
					// stay when no preset matches. The amount is credit minus debit, e.g. credit
					// 80 and debit 0 give 80.
					if (suppItem != null) {
						entry.set("suppcfitem", suppItem);
						entry.set("suppcfamount",
								entry.getBigDecimal("creditlocal").subtract(entry.getBigDecimal("debitlocal")));
					}
				}
			}
		} 
	}
	
	/**
	 * The main amount is credit minus debit, negated for an item whose direction is "o": credit
	 * 100 with direction "o" gives -100, and debit 50 with another direction gives -50. A
	 * supplementary item is copied only for a P&L entry with a non-operating main item, as debit
	 * minus credit, or a non-P&L entry with an operating main item, as credit minus debit; the
	 * other two combinations and a null main item leave supplementary fields alone.
	 */
	private static void setMainCF(DynamicObject cfItem, DynamicObject suppItem, DynamicObject entry, DynamicObject account) {
		if (cfItem != null) {
			BigDecimal dc = BigDecimal.ONE;
			if ("o".equals(cfItem.getString("direction"))) {
				dc = dc.negate();
			}
			

			entry.set("maincfitem", cfItem);
			entry.set("maincfamount",
					entry.getBigDecimal("creditlocal").subtract(entry.getBigDecimal("debitlocal")).multiply(dc));
			if (suppItem != null) {
				boolean isdealactivity = cfItem.getBoolean("isdealactivity");
				boolean isPL = GLUtil.isPLAcct(account);
				if (isPL && !isdealactivity) {// 损益科目 非经营活动，也需要关联设置辅助现金流量信息
					entry.set("suppcfitem", suppItem);
					entry.set("suppcfamount",
							entry.getBigDecimal("debitlocal").subtract(entry.getBigDecimal("creditlocal")));
				} else if (!isPL && isdealactivity) {// 非损益科目 经营活动，也需要关联设置辅助现金流量信息
					entry.set("suppcfitem", suppItem);
					entry.set("suppcfamount",
							entry.getBigDecimal("creditlocal").subtract(entry.getBigDecimal("debitlocal")));
				}
			}
		}
	}

	private static DynamicObject[] getPresetCFItem(long orgId, long assgrp, String field,
												   final DynamicObject account, long periodId) {

        // A single flag cached under the bare prefix records whether any preset cash-flow item
        // rows exist; once it holds false, lookups return two nulls without reading per-account
        // caches or the database.
        CacheKey cacheKey1 = CacheKey.getCacheKey(CacheKeyPrefix.GL_CashFlowPS);
        Boolean hasExist = LocalCacheHelper.get(cacheKey1, Boolean.class);
        if (hasExist != null) {
            if (!hasExist) {
                return new DynamicObject[]{null, null};
            }
        } else {
            hasExist = QueryServiceHelper.exists("gl_presetcashflowitem", null);
            LocalCacheHelper.put(cacheKey1, hasExist);
            if (!hasExist) {
                return new DynamicObject[]{null, null};
            }
        }

        // Results are grouped in one map per org and account table, keyed by account id, assgrp id
        // and amount field joined with '-'.
        CacheKey cacheKey = CacheKey.getCacheKey(CacheKeyPrefix.GL_CashFlowPS, orgId, account.getLong("accounttable_id"));
        Map<String, DynamicObject[]> items = LocalCacheHelper.get(cacheKey, Map.class);
        String key = account.getLong("id") + "-" + assgrp + "-" + field;
        if (items != null) {
            if (items.containsKey(key)) {
                return items.get(key);
            } else {
                // A miss queries the database and stores the pair in the map, null slots included.
                DynamicObject[] presetCF = getPresetCFItemFromDB(orgId, assgrp, field, account, periodId);
                items.put(key, presetCF);
                return presetCF;
            }
        } else {
            DynamicObject[] presetCF = getPresetCFItemFromDB(orgId, assgrp, field, account, periodId);

            items = new HashMap<>();
            items.put(key, presetCF);
            LocalCacheHelper.put(cacheKey, items);
            return presetCF;
        }
    }

    /**
     * Builds two requests that differ only in item type, "1" for the main item and "3" for the
     * supplementary one. dc is "1" for a debit-side amount and "-1" otherwise, and both requests
     * are resolved in one PresetCashItemUtil batch call for the org, account table and period.
     */
    private static DynamicObject[] getPresetCFItemFromDB(long orgId, long assgrp, String field, DynamicObject account, long periodId) {
        String dc;
        if ("debitlocal".equals(field)) {
            dc = "1";
        } else {
            dc = "-1";
        }

        List<PresetCashFlowItemParam> paramList = new ArrayList<>(2);
        PresetCashFlowItemParam mainParam = new PresetCashFlowItemParam();
        mainParam.setAcctId(account.getLong("id"));
        mainParam.setAcctLongnumber(account.getString("longnumber"));
        mainParam.setDc(dc);
        mainParam.setAssgrp(assgrp);
        mainParam.setItemType("1");
        paramList.add(mainParam);
        PresetCashFlowItemParam suppParam = new PresetCashFlowItemParam();
        suppParam.setAcctId(account.getLong("id"));
        suppParam.setAcctLongnumber(account.getString("longnumber"));
        suppParam.setDc(dc);
        suppParam.setAssgrp(assgrp);
        suppParam.setItemType("3");
        paramList.add(suppParam);

        Map<PresetCashFlowItemParam, Long> map = PresetCashItemUtil.batchGetCashFlowItemIds(paramList, orgId, account.getLong("accounttable_id"), periodId);

        // The same request objects serve as map keys, so each id is looked up by the object that
        // asked for it.
        Long mainItemId = map.get(mainParam);

        Long suppItemId = map.get(suppParam);

        DynamicObject mainItem = null;
        DynamicObject suppItem = null;
        // A null or zero id means no preset item; otherwise the item is loaded from the
        // business-data cache. The returned array keeps the main item at index 0 and the
        // supplementary item at index 1.
        if (mainItemId != null && mainItemId != 0) {
            mainItem = BusinessDataServiceHelper.loadSingleFromCache(mainItemId, "gl_cashflowitem");
        }

        if (suppItemId != null && suppItemId != 0) {
            suppItem = BusinessDataServiceHelper.loadSingleFromCache(suppItemId, "gl_cashflowitem");
        }

        return new DynamicObject[]{mainItem, suppItem};
    }

	/**
	 * Applies voucher status rules to save-validation flags, writing the main status into
	 * statuses[0] and the supplementary one into statuses[1]. It differs from calculateEntry: cash
	 * with P&L but no main item sets both slots to "1"; cash with neither P&L nor other non-cash
	 * entries writes nothing, leaving both slots as passed in; and the no-cash, non-P&L case sets
	 * "a" without checking supplementary designation.
	 */
	public static void setCFStatus(Object[] statuses, VoucherSaveValidatorParam validatorParam) {
		if (validatorParam.isHashCash()) {
			if (validatorParam.isHasPL()) {
				// 损益件存在
				if (validatorParam.isHashMainCf()) {
					// 主表指定现金流量
					if (validatorParam.getCashtotalused().compareTo(validatorParam.getCashtotalamt()) == 0) {
						// 现金方指定金额 = 现金借贷方同额（现金都设置完）
						statuses[0] = "3";//完全指定
					} else {
						statuses[0] = "2";
					}
					// 处理辅助表
					setDesignStatus(statuses, validatorParam);
				} else {
					// 未指定现金流量
					statuses[0] = "1";
					statuses[1] = "1";
				}
			} else { // 无损件存在
				if (validatorParam.isNotC_NotPL()) {
					// 非现非损件存在
					// 查现金流量
					if (validatorParam.isHashMainCf()) {
						// Full designation again means the used amount equals the cash total
						// exactly; BigDecimal.compareTo ignores scale, so 100 and 100.00 match.
						if (validatorParam.getCashtotalused().compareTo(validatorParam.getCashtotalamt()) == 0) {
							statuses[0] = "3";
						} else {
							statuses[0] = "2";
						}
					} else {
						statuses[0] = "1";
					}

					setDesignStatus(statuses, validatorParam);
				}
			}
		} else {
			// 无现金科目
			if (validatorParam.isHasPL()) {
				statuses[0] = "0";
				if (validatorParam.isNotC_NotPL()) {
					// 非现非损件存在
					// 查现金流量
					setDesignStatus(statuses, validatorParam);
				} else {
					statuses[1] = "0";
				}
			} else {
				// 非现非损件
				if (validatorParam.isNotC_NotPL()) {
					statuses[0] = "0";
					statuses[1] = "a";
				} else {
					statuses[0] = "0";
					statuses[1] = "0";
				}
			}
		}
	}

	/**
	 * getCashAmt must hold at least three values: element 0 minus element 1 is the target,
	 * compared with element 2, in the same way that setSuppStatus compares activities minus net
	 * profit with the designated supplementary amount. Example: {200, 150, 50} matches and gives
	 * "3" with supplementary items or "0" without; {200, 150, 30} gives "2" or "1", or "0" when
	 * cash exists without a main item.
	 */
	private static void setDesignStatus(Object[] statuses, VoucherSaveValidatorParam validatorParam) {
		final BigDecimal[] cashAmt = validatorParam.getCashAmt();
		// 为现金流量附表设置状态
		BigDecimal suppAmt = cashAmt[0].subtract(cashAmt[1]);
		if (suppAmt.compareTo(cashAmt[2]) != 0) {
			// 未完成指定
			if (validatorParam.isHashCash()) {
				// 存在现金科目
				if (!validatorParam.isHashMainCf()) {
					// 未指定主方 -> 无法计算 --》 未检查到
					statuses[1] = "0";
				} else {
					// 同主表
					if (validatorParam.isHasSuppCf()) {
						statuses[1] = "2";
					} else {
						statuses[1] = "1";
					}
				}
			} else {
				// 若无现金科目不需要判断主表是否设置
				if (validatorParam.isHasSuppCf()) {
					statuses[1] = "2";
				} else {
					statuses[1] = "1";
				}
			}
		} else {
			// 指定完成
			if (suppAmt.compareTo(cashAmt[2]) == 0) {
				if (validatorParam.isHasSuppCf()) {
					statuses[1] = "3";
				} else {
					statuses[1] = "0";
				}
			}
		}
	}
	
	/**
	 * Holder of counters and timings; the class itself only resets them in init and reports them
	 * in toString.
	 */
	public static class LogFacts {
		
		/**
		 * Distinct voucher ids; toString reports only the set's size.
		 */
		private Set<Long> loadSingleVchs = new HashSet<>(8);
		private Long loadSingleTotal = 0L;
		private Long entriesTotal = 0L;
		private Long loadSingleTotalCost = 0L;
		private Long saveTotalCost = 0L;
		private Long publishTotalCost = 0L;
		private Long getCashAssFromAccountAssTotal = 0L;
		private Long getCashAssFromAccountAssTotalCost = 0L;

		/**
		 * Replaces the id set with a new empty one and zeroes every counter, so counts start over.
		 */
		public void init() {
			loadSingleVchs = new HashSet<>(8);
			loadSingleTotal = 0L;
			entriesTotal = 0L;
			loadSingleTotalCost = 0L;
			saveTotalCost = 0L;
			publishTotalCost = 0L;
			getCashAssFromAccountAssTotal = 0L;
			getCashAssFromAccountAssTotalCost = 0L;
		}

		@Override
		public String toString() {
			return "LogFacts{" + 
					"loadSingleVchs.size=" + loadSingleVchs.size() + 
					", loadSingleTotal=" + loadSingleTotal + 
					", entriesTotal=" + entriesTotal + 
					", loadSingleTotalCost=" + loadSingleTotalCost + 
					", saveTotalCost=" + saveTotalCost + 
					", publishTotalCost=" + publishTotalCost + 
					", getCashAssFromAccountAssTotal=" + getCashAssFromAccountAssTotal + 
					", getCashAssFromAccountAssTotalCost=" + getCashAssFromAccountAssTotalCost + 
					'}';
		}
	}

    /**
     * Runs four checks in order and returns the localized message of the first one that finds
     * data, or null when none does. The checks cover designated temporary vouchers in earlier
     * periods, cash-flow records with a nonzero count in earlier periods on items whose isprefit
     * is "0", uncalculated cash-flow logs in earlier periods, and undeleted cash-flow
     * initialization data of any period.
     */
    @SuppressWarnings("all")
    public static String hasCashflowbiz(long orgId, long booktypeId, long periodId){
        boolean hasBiz = false;

        //是否存在暂存凭证已指定现金流量
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The index table is filtered only by org here; book type and period are applied
        // afterwards against gl_voucher using the returned voucher ids.
        sqlBuilder.append("select distinct fvoucherid from t_gl_tempvoucher_cf_index where ");
        sqlBuilder.append("forgid = ? ", orgId);
        // The query runs inside PerformanceMonitor.watch and the handler reads the first column of
        // each row into a list, so an empty result yields an empty list and skips the voucher
        // check.
        List<Long> vouvherIds = PerformanceMonitor.watch(() -> DB.query(DBRoute.of("fi"), sqlBuilder, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet resultSet) throws Exception {

                List<Long> voucherIds = new ArrayList<>(16);
                while (resultSet.next()) {
                    voucherIds.add(resultSet.getLong(1));
                }
                return voucherIds;
            }
        }), 10, sqlBuilder);

        if (vouvherIds.size() > 0) {
            QFilter idf = new QFilter("id", "in", vouvherIds);
            QFilter bookTypeFilter = new QFilter("booktype", "=", booktypeId);
            QFilter periodFilter = new QFilter("period", "<", periodId);
            hasBiz = QueryServiceHelper.exists("gl_voucher", new QFilter[]{idf,bookTypeFilter,periodFilter});
        }
        if (hasBiz) {
            return ResManager.loadKDString("存在暂存凭证已指定现金流量，请取消指定后再试。", "CashFlowItemHelper_0", "fi-gl-common");
        }
        //是否存在已发生的现金流量信息
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // The org, book-type and period filters built here are reused by the following checks,
        // each of which adds its own count, calculated or delete flag.
        QFilter bookTypeFilter = new QFilter("booktype", "=", booktypeId);
        QFilter counteFilter = new QFilter("count", "!=", 0);
        QFilter periodFilter = new QFilter("period", "<", periodId);
        QFilter prefitFilter = new QFilter("cfitem.isprefit", "=", "0");
        hasBiz = QueryServiceHelper.exists("gl_cashflow",new QFilter[]{orgFilter,bookTypeFilter,counteFilter,periodFilter,prefitFilter});
        if (hasBiz) {
            return ResManager.loadKDString("现金流量表中存在本期发生，请先取消相关现金流量指定后再试。", "CashFlowItemHelper_1", "fi-gl-common");
        }
        //是否存在未计算的现金流量日志
        QFilter calculatedFilter = new QFilter("calculated", "=", false);
        hasBiz = QueryServiceHelper.exists("gl_cashflow_log", new QFilter[]{orgFilter,bookTypeFilter,calculatedFilter,periodFilter});
        if (hasBiz) {
            return ResManager.loadKDString("存在未计算的现金流量日志，请等待日志全部计算完成后再试。", "CashFlowItemHelper_2", "fi-gl-common");
        }

        //现金流量初始化是否存在数据
        QFilter deleteFilter = new QFilter("tabdelete", "=", false);
        hasBiz = QueryServiceHelper.exists("gl_initcashflow", new QFilter[]{orgFilter,bookTypeFilter, deleteFilter});
        if (hasBiz) {
            return ResManager.loadKDString("存在现金流量初始化数据，请先删除现金流量初始化数据后再试。", "CashFlowItemHelper_3", "fi-gl-common");
        }

        return null;
    }

    //判断是否符合初始化期间要求，符合则返回true
    public static boolean permitDesignCashflow(IDataModel model){
        // Reads the book and period id from the model and applies the period rule; the book must
        // be set and must carry cashinitperiod.
        DynamicObject book = (DynamicObject)model.getValue("book");
        long period = (Long)model.getValue("period_id");
        return permitDesignCashflowByPeriod(book.getLong(GLField.id_("cashinitperiod")),period);
    }
    /**
     * The result is cached in ThreadCache under a key built from book id and period id, so
     * repeated calls in the same thread load the book once.
     */
    public static boolean permitDesignCashflow(final long bookId,final long curPeriod){
        return  (Boolean) ThreadCache.get(String.format("permitDesignCashflow: %1$s-%2$s", bookId, curPeriod), () -> {
            DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "cashinitperiod", new QFilter[]{new QFilter("id", "=", bookId)});
            return permitDesignCashflowByPeriod( book.getLong(GLField.id_("cashinitperiod")), curPeriod);
        });
    }
    /**
     * A zero start period yields false; otherwise the current period id must not be less than it,
     * e.g. start 5 with current 7 gives true and current 4 gives false.
     */
    public static boolean permitDesignCashflowByPeriod(long bookCFPeriod, long curPeriod){
        if(bookCFPeriod != 0L && bookCFPeriod <= curPeriod) {
            return true;
        }
        return false;
    }
    /**
     * 获取需要新添的现金流量项目版本（key 为版本 id，value 为 masterid）
     */
    public static Map<Long, Long> getAddNewVersionCfItems(long orgId, long endPeriod){
    	// Only items visible to the org through the base-data filter and starting on or before the
    	// end date of endPeriod are read.
    	Map<Long, Long> map = new HashMap<>();
    	QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", orgId);
    	DynamicObject endPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache(endPeriod, "bd_period");
    	QFilter startDate = new QFilter("startdate", "<=", endPeriodDyn.getDate("enddate"));
    	DataSet cfItemSet = QueryServiceHelper.queryDataSet("kd.fi.gl.util.CashFlowItemHelper", "gl_cashflowitem", "id,masterid,isleaf", new QFilter[] {baseDataFilter, startDate}, null);
		// A copy of the query result is joined with the original on masterid, pairing every
		// version with every version of the same master, itself included; the right side's isleaf
		// is kept as versionleaf.
		DataSet finish = cfItemSet.copy().join(cfItemSet)
		    .on("masterid", "masterid")
		    .select(new String[] { "id", "masterid","isleaf" }, new String[] { "isleaf versionleaf"})
		    .finish();
		// Keeps leaf versions whose master also has a non-leaf version in the result. Example:
		// master 10 with leaf version 10, non-leaf version 11 and leaf version 12 keeps rows for
		// 10 and 12.
		finish = finish.filter("isleaf = true and versionleaf = false");
		
		for (Row row : finish) {
			// Once the master's own version id is a key, other versions of that master are
			// skipped: in the example, if row 10 comes first the map gets 10 -> 10 and row 12 is
			// then skipped. Duplicate rows from the join overwrite the same entry.
			if(map.containsKey(row.getLong("masterid")) && !row.getLong("masterid").equals(row.getLong("id"))) {
				continue;
			}
			map.put(row.getLong("id"), row.getLong("masterid"));
		}
		LOG.info("getAddNewVersionCfItems : " + map.toString());
    	return map;
    }
    
    /**
     * 根据期间、核算组织（可含下级组织）获取流量项目 id
     * @param orgId
	 * @param orgViewId
	 * @param endPeriod
	 * @param includeChild
	 * @param includeParentSelf
     * @return
     */
    public static Set<Long> getAllCfitemIdsByOrg(long orgId, long orgViewId,  long endPeriod, boolean includeChild, boolean includeParentSelf){
		// Starts from the given org alone; with includeChild the set is replaced by AccSysUtil's
		// child orgs for the view, with includeParentSelf passed on to that call.
		Set<Long> cashflowItemIds = new HashSet<>();
    	Set<Long> orgParent = new HashSet<>();
    	orgParent.add(orgId);
		if (includeChild) {
            orgParent = AccSysUtil.getChildOrgId("10", orgViewId, orgParent, includeParentSelf);
		}
    	QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", new ArrayList<>(orgParent), false);
    	QFilter startDate = null;
    	QFilter endDate = null;
    	// With a positive endPeriod only items valid at that period's end date are kept, starting
    	// on or before it and ending after it; otherwise no date filters are built.
    	if (endPeriod > 0L) {
    		DynamicObject endPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache(endPeriod,
					"bd_period");
    		startDate = new QFilter("startdate", "<=", endPeriodDyn.getDate("enddate"));
			endDate = new QFilter("enddate", ">", endPeriodDyn.getDate("enddate"));
		}
    	DataSet cfItemSet = QueryServiceHelper.queryDataSet("kd.fi.gl.util.CashflowItemHelper", "gl_cashflowitem", "id", new QFilter[] {baseDataFilter, startDate, endDate}, null);
			
		for (Row row : cfItemSet) {
			cashflowItemIds.add(row.getLong("id"));
		}
    	return cashflowItemIds;
    }
}
