/*
 * Moves general-ledger balance rows from their old accounts onto the mapped new accounts for one
 * account-table reference. handle walks the old rows once. For each row it first works out the
 * dimension combination (assval) under the new account, then folds the row's amounts into two
 * maps: detail balances keyed by new account, currency, assval and unit, and account-level totals
 * keyed with 0 in place of the dimension. After the loop, dimension combinations not yet cached
 * are saved in one batch, so their assgrp ids reach the context's assist cache. Only then are
 * detail rows resolved to assgrp ids and routed to insert or update lists, with totals routed the
 * same way into the account-sum context.
 */
package kd.fi.gl.accountref.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntireData.FlexData;
import kd.bos.entity.flex.FlexEntireData.FlexFieldDataType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountTableRef;
import kd.bos.ext.fi.accountref.AssGrpDefaultVal;
import kd.bos.ext.fi.util.PeriodUtil;
import kd.bos.util.StringUtils;
import kd.fi.gl.accountref.constant.AbstractBalData;
import kd.fi.gl.accountref.constant.AcctSumBalContext;
import kd.fi.gl.accountref.constant.BalData;
import kd.fi.gl.accountref.constant.SingleAccountRefContext;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.reciprocal.FlexSaveService;

/**
 * @Description 余额转移逻辑
 */
public class BalDataTransHandler extends AbstractBalDataHandler {

    /**
     * The three maps are filled in one pass and read only after it, so every old row sharing a key
     * has been added in before any row is routed to insert or update.
     */
    @Override
    public void handle(SingleAccountRefContext context) {
        AccountTableRef accountTableRef = context.getAcctTblRef();
        // These old rows are read and also edited in place: collectAssvals sets each row's assval
        // and assgrp match flag.
        Collection<AbstractBalData> oldBalDatas = context.getOldBalDatas();
        // 分录核算项目余额数据
        Map<String, BalData> newBalDatas = new HashMap<>(1024);
        // 汇总分录余额数据生成科目总账数据
        Map<String, BalData> newSumBalDatas = new HashMap<>(1024);
        // 维度组合批量保存
        List<FlexEntireData> flexEntireDatas = new ArrayList<>(1024);
        // Per row the order is fixed. collectAssvals writes the assval and match flag, sumBal
        // reads the assval to build its key, and buildNewBalData reads the flag to choose the
        // assgrp id.
        for (AbstractBalData oldData : oldBalDatas) {
            // Every old row must be a BalData, because the cast is unchecked.
            BalData oldBalData = (BalData)oldData;
            // 核算维组合id获取/生成
            collectAssvals(context, accountTableRef, oldBalData, flexEntireDatas);
            // 分录问题处理
            sumBal(context, newBalDatas, accountTableRef, oldBalData);
            // 科目总账问题处理
            sumAcctBal(context, newSumBalDatas, accountTableRef, oldBalData);
        }
        // 批量生成新维度组assgrpid
        createAndCacheNewAssgrpIds(context, flexEntireDatas);
        // 生成需要更新或插入数据库的数据
        addUpdateOrInsertBalDatas(context, newBalDatas.values());
        // 科目总账合并
        updateAcctSumContext(context, newSumBalDatas.values());
    }

    /**
     * Saves all queued dimension combinations in one call, using the gl route and the T_GL_ASSIST
     * alias. Each returned key is then cached as an assval and each value as its assgrp id, which
     * is where addUpdateOrInsertBalDatas looks them up. An assval that was neither queued nor
     * already cached makes that later lookup throw.
     */
    private void createAndCacheNewAssgrpIds(SingleAccountRefContext context, List<FlexEntireData> flexEntireDatas) {
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias("T_GL_ASSIST");
        mainEntity.setDBRouteKey("gl");
        Map<String, Long> valAndAssgrpIdMap = FlexSaveService.batchSaveFlexData(mainEntity, flexEntireDatas);
        for (Map.Entry<String, Long> entry :valAndAssgrpIdMap.entrySet()) {
            context.getAssistCache().cacheAssvalAndAssgrp(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Settles which dimension values one old row carries under its new account. There are three
     * outcomes. The old group can be reused: the match flag is set and nothing is queued. A new
     * assval can be built from old values and defaults, and it is queued if not yet cached. Or no
     * field gets a value, the assval becomes null, and the row later resolves to assgrp id 0.
     */
    private void collectAssvals(SingleAccountRefContext context, AccountTableRef accountTableRef, BalData oldBalData, List<FlexEntireData> flexEntireDatas) {
        FlexEntireData flexEntireData = new FlexEntireData();
        // 获取新科目核算项的默认值
        Long oldAccountId = oldBalData.getAcctPKId();
        // Default values for the new account's flex fields are looked up through the old account
        // id.
        AssGrpDefaultVal newAssgrpVals = accountTableRef.getNewDefaultAssgrp(oldAccountId);
        // 获取新科目维度字段
        Long newAccountId = accountTableRef.getNewAccountId(oldAccountId);
        // The new account's set of flex fields drives every branch below; only these fields can
        // appear in the new combination.
        Set<String> newFlexFields = context.getAccountCache().getNewAccountDetails(newAccountId).getFlexFields();
        // 获取已有assgrpid
        Long oldAssgrpId = oldBalData.getAssgrpId();
        List<FlexData> flexDatas = new ArrayList<>(32);
        // An assgrp id of 0 means the old row had no dimension values, so only defaults can fill
        // the new fields. The id must be non-null, since equals is called on it.
        if (oldAssgrpId.equals(0L)) {
            // 老科目维度组id = 0表示老科目维度全为空
            buildAssvalWithZeorAssgrp(flexEntireData, newAssgrpVals, newFlexFields, flexDatas);
        } else {
            // 老科目存在维度组，且能根据老维度组id从缓存中获取到值
            Map<String, Object> oldAssgrpVals = context.getAssistCache().getOldAssvalFromCache(oldAssgrpId);
            // If the cache has no values for a non-zero old id, flexDatas stays empty. The row
            // then falls to the empty case below and gets a null assval.
            if (oldAssgrpVals != null) {
                // 判别老维度组是否与设置维度一致
                boolean isAllMatch = true;
                // Reuse needs identical field sets: the same size, and every new field present in
                // the old map. Example: new fields {a, b} with old {a:1, b:2} match. Old {a:1}
                // fails on size. Old {a:1, c:3} fails on the key check.
                if (newFlexFields.size() == oldAssgrpVals.size()) {
                    for (String newFlexField : newFlexFields) {
                        if (!oldAssgrpVals.containsKey(newFlexField)) {
                            isAllMatch = false;
                            break;
                        }
                    }
                } else {
                    isAllMatch = false;
                }
                // On a match the row keeps its old assgrp id and assval untouched. Returning here
                // also skips the queueing below.
                if (isAllMatch) {
                    // 该分录存在可复用维度组
                    oldBalData.setAssgrpMatch(true);
                    return;
                }
                // 核算项不一致，生成新的核算维组id
                buildAssvalWithNoZeorAssgrp(context, flexEntireData, newAssgrpVals, newFlexFields, oldAssgrpId, flexDatas,
                    oldAssgrpVals);
            }
        }
        // 拼接assval
        if (!flexDatas.isEmpty()) {
            flexEntireData.setFlexDatas(flexDatas);
            // This concatenated string is the key for the cache check here, for grouping in
            // sumBal, and for the assgrp id lookup in addUpdateOrInsertBalDatas.
            String newAssval = flexEntireData.concatFlexData();
            oldBalData.setAssval(newAssval);
            // A cached combination already has an assgrp id, so only uncached ones join the batch
            // save in createAndCacheNewAssgrpIds.
            if (!context.getAssistCache().existsNewAssgrpCache(newAssval)) {
                // 缓存不存在，后续批量创建assgrpid
                flexEntireDatas.add(flexEntireData);
            }
        } else {
            // 核算项全部为空
            oldBalData.setAssval(null);
        }
    }

    /**
     * Handles an old row with no dimension values. Each new field takes its configured default,
     * and a field with no default is left out. A new account without defaults therefore yields an
     * empty list and a null assval.
     */
    private void buildAssvalWithZeorAssgrp(FlexEntireData flexEntireData, AssGrpDefaultVal newAssgrpVals, Set<String> newFlexFields, List<FlexData> flexDatas) {
        // 老核算项全为空
        for (String flexField : newFlexFields) {
            FlexData flexData = null;
            Object defaultAssval = newAssgrpVals.getDefaultAssgrpId(flexField);
            // 新设置维度是否有默认值
            if (defaultAssval != null) {
                // 有默认值
                flexData = buildFlexData(flexField, defaultAssval, flexEntireData);
            }
            if (flexData != null) {
                flexDatas.add(flexData);
            }
        }
    }

    /**
     * Handles an old row that has dimension values. Each new field takes the old value if one
     * exists, else the new account's default, else it is left out. Example: new fields {a, b}, old
     * {a:1, c:3}, default 9 for b gives a=1 and b=9. The old c is dropped because only new fields
     * are iterated.
     */
    private void buildAssvalWithNoZeorAssgrp(SingleAccountRefContext context, FlexEntireData flexEntireData, AssGrpDefaultVal newAssgrpVals, Set<String> newFlexFields, Long oldAssgrpId,
        List<FlexData> flexDatas, Map<String, Object> oldAssgrpVals) {
        for (String flexField : newFlexFields) {
            FlexData flexData = null;
            // 判断当前核算项是否有值，是否有默认值
            Object assval = oldAssgrpVals.get(flexField);
            if (assval != null) {
                flexData = buildFlexData(flexField, assval, flexEntireData);
            } else {
                // 为空则查询默认值
                Object defaultAssval = newAssgrpVals.getDefaultAssgrpId(flexField);
                if (defaultAssval != null) {
                    flexData = buildFlexData(flexField, defaultAssval, flexEntireData);
                }
            }
            if (flexData != null) {
                flexDatas.add(flexData);
            }
        }
    }

    /**
     * Creates a FlexData as an inner object of the given FlexEntireData. A String value is typed
     * STRING, and any other type, such as a Long id, is typed LONG.
     */
    private FlexData buildFlexData(String flexField, Object assval, FlexEntireData flexEntireData) {
        FlexData flexData = flexEntireData.new FlexData();
        if (assval instanceof String) {
            flexData.setDbType(FlexFieldDataType.STRING);
        } else {
            flexData.setDbType(FlexFieldDataType.LONG);
        }
        flexData.setPropId(flexField);
        flexData.setValue(assval);
        return flexData;
    }

    /**
     * Merges one old row into the detail map. The first row for a key creates the target through
     * buildNewBalData. Later rows add their ending balances into both the opening and the ending
     * balance. Example: two old rows ending at 100 and 50 under one key give an opening of 150 and
     * an ending of 150.
     */
    private void sumBal(SingleAccountRefContext context, Map<String, BalData> newBalDatas, AccountTableRef accountTableRef, BalData oldBalData) {
        Long oldAccountId = oldBalData.getAcctPKId();
        Long newAccountId = accountTableRef.getNewAccountId(oldAccountId);
        Object measureUnitId = oldBalData.getMeasureUnitId();
        Object currencyId = oldBalData.getCurrencyId();
        // This is the assval collectAssvals just set. It is null when no field got a value, so all
        // such rows of one account, currency and unit group together.
        String newAssval = oldBalData.getAssval();
        String balKey = BalanceTransferUtils.getAccountBalanceKey(newAccountId, currencyId,
            newAssval, measureUnitId);
        BalData balData = newBalDatas.get(balKey);
        if (balData == null) {
            balData = buildNewBalData(context, oldBalData, newAccountId);
            newBalDatas.put(balKey, balData);
        } else {
            // Current-period debit and credit stay zero in the merged row, so adding the same old
            // ending into both opening and ending keeps ending equal to opening.
            balData.setBeginFor(balData.getBeginFor().add(oldBalData.getEndFor()));
            balData.setBeginLocal(balData.getBeginLocal().add(oldBalData.getEndLocal()));
            balData.setBeginQty(balData.getBeginQty().add(oldBalData.getEndQty()));
            // On a year crossing, the year totals keep the zeros set by buildNewBalData.
            if (!context.isCrossYear()) {
                balData.setYearDebitFor(balData.getYearDebitFor().add(oldBalData.getYearDebitFor()));
                balData.setYearDebitLocal((balData.getYearDebitLocal().add(oldBalData.getYearDebitLocal())));
                balData.setYearDebitQty((balData.getYearDebitQty().add(oldBalData.getYearDebitQty())));
                balData.setYearCreditFor((balData.getYearCreditFor().add(oldBalData.getYearCreditFor())));
                balData.setYearCreditLocal((balData.getYearCreditLocal().add(oldBalData.getYearCreditLocal())));
                balData.setYearCreditQty((balData.getYearCreditQty().add(oldBalData.getYearCreditQty())));
            }
            balData.setEndFor(balData.getEndFor().add(oldBalData.getEndFor()));
            balData.setEndLocal(balData.getEndLocal().add(oldBalData.getEndLocal()));
            balData.setEndQty(balData.getEndQty().add(oldBalData.getEndQty()));
        }
    }

    /**
     * Works the same way as sumBal, but the key uses 0 in place of the assval. All detail rows of
     * one new account, currency and unit therefore collapse into a single account-level total row.
     */
    private void sumAcctBal(SingleAccountRefContext context, Map<String, BalData> newBalDatas, AccountTableRef accountTableRef, BalData oldBalData) {
        Long oldAccountId = oldBalData.getAcctPKId();
        Long newAccountId = accountTableRef.getNewAccountId(oldAccountId);
        Object measureUnitId = oldBalData.getMeasureUnitId();
        Object currencyId = oldBalData.getCurrencyId();
        String balKey = BalanceTransferUtils.getAccountBalanceKey(newAccountId, currencyId,
            0l, measureUnitId);
        BalData balData = newBalDatas.get(balKey);
        if (balData == null) {
            balData = buildNewBalData(context, oldBalData, newAccountId);
            newBalDatas.put(balKey, balData);
        } else {
            balData.setBeginFor(balData.getBeginFor().add(oldBalData.getEndFor()));
            balData.setBeginLocal(balData.getBeginLocal().add(oldBalData.getEndLocal()));
            balData.setBeginQty(balData.getBeginQty().add(oldBalData.getEndQty()));
            if (!context.isCrossYear()) {
                balData.setYearDebitFor(balData.getYearDebitFor().add(oldBalData.getYearDebitFor()));
                balData.setYearDebitLocal(balData.getYearDebitLocal().add(oldBalData.getYearDebitLocal()));
                balData.setYearDebitQty(balData.getYearDebitQty().add(oldBalData.getYearDebitQty()));
                balData.setYearCreditFor(balData.getYearCreditFor().add(oldBalData.getYearCreditFor()));
                balData.setYearCreditLocal(balData.getYearCreditLocal().add(oldBalData.getYearCreditLocal()));
                balData.setYearCreditQty(balData.getYearCreditQty().add(oldBalData.getYearCreditQty()));
            }
            balData.setEndFor(balData.getEndFor().add(oldBalData.getEndFor()));
            balData.setEndLocal(balData.getEndLocal().add(oldBalData.getEndLocal()));
            balData.setEndQty(balData.getEndQty().add(oldBalData.getEndQty()));
        }
    }

    /**
     * Builds the first merged row for a key, starting at the context's period and year. The assgrp
     * id is copied only when the old group was reused. Otherwise 0 is a placeholder that
     * addUpdateOrInsertBalDatas later replaces using the assval.
     */
    private BalData buildNewBalData(SingleAccountRefContext context, BalData oldBalData, Long newAccountId) {
        BalData balData = new BalData();
        balData.setAcctPKId(newAccountId);
        balData.setAcctMasterId(context.getAccountCache().getNewAccountDetails(newAccountId).getMasterId());
        if (oldBalData.isAssgrpMatch()) {
            balData.setAssgrpId(oldBalData.getAssgrpId());
            balData.setAssgrpMatch(true);
        } else {
            balData.setAssgrpId(0L);
        }
        balData.setAssval(oldBalData.getAssval());
        balData.setCurrencyId(oldBalData.getCurrencyId());
        balData.setMeasureUnitId(oldBalData.getMeasureUnitId());
        // 结束期间为最大期间
        balData.setPeriodId(context.getPeriodId());
        // MAX_PERIOD leaves the row open-ended, unless addUpdateOrInsertBalDatas caps it at the
        // period of a later existing row.
        balData.setEndPeriodId(PeriodUtil.MAX_PERIOD);
        balData.setPeriodYear(context.getPeriodYear());
        // 期初=上期期末
        balData.setBeginFor(oldBalData.getEndFor());
        balData.setBeginLocal(oldBalData.getEndLocal());
        balData.setBeginQty(oldBalData.getEndQty());
        // 本期发生额初始化为0
        balData.setDebitFor(BigDecimal.ZERO);
        balData.setDebitLocal(BigDecimal.ZERO);
        balData.setDebitQty(BigDecimal.ZERO);
        balData.setCreditFor(BigDecimal.ZERO);
        balData.setCreditLocal(BigDecimal.ZERO);
        balData.setCreditQty(BigDecimal.ZERO);
        // 跨年年累计发生额为0，否则带入上期年累计发生额
        if (context.isCrossYear()) {
            balData.setYearDebitFor(BigDecimal.ZERO);
            balData.setYearDebitLocal(BigDecimal.ZERO);
            balData.setYearDebitQty(BigDecimal.ZERO);
            balData.setYearCreditFor(BigDecimal.ZERO);
            balData.setYearCreditLocal(BigDecimal.ZERO);
            balData.setYearCreditQty(BigDecimal.ZERO);
        } else {
            balData.setYearDebitFor(oldBalData.getYearDebitFor());
            balData.setYearDebitLocal(oldBalData.getYearDebitLocal());
            balData.setYearDebitQty(oldBalData.getYearDebitQty());
            balData.setYearCreditFor(oldBalData.getYearCreditFor());
            balData.setYearCreditLocal(oldBalData.getYearCreditLocal());
            balData.setYearCreditQty(oldBalData.getYearCreditQty());
        }
        // Ending equals opening here, because current-period debit and credit were just set to
        // zero.
        balData.setEndFor(oldBalData.getEndFor());
        balData.setEndLocal(oldBalData.getEndLocal());
        balData.setEndQty(oldBalData.getEndQty());
        return balData;
    }

    /**
     * For each merged detail row, resolves the final assgrp id and then looks up existing
     * new-account rows. The lookup key is account master id, currency, assgrp id and unit. With no
     * existing list, the row is inserted unless it is zero. Otherwise the row may be inserted with
     * a capped end period, the existing rows are recomputed and queued as updates, and the key is
     * recorded.
     */
    private void addUpdateOrInsertBalDatas(SingleAccountRefContext context, Collection<BalData> newbalDatas) {
        for (BalData balData : newbalDatas) {
            String newAssval = balData.getAssval();
            Long assgrpId;
            // A reused group keeps its old id. An empty assval maps to 0. Any other assval must be
            // in the assist cache filled by createAndCacheNewAssgrpIds; if it is missing, a
            // KDBizException naming the assval aborts the whole handle.
            if (balData.isAssgrpMatch()) {
                assgrpId = balData.getAssgrpId();
            } else {
                if (StringUtils.isEmpty(newAssval)) {
                    // 核算项都为空
                    assgrpId = 0L;
                } else {
                    // 新assval不为空
                    assgrpId = context.getAssistCache().getNewAssgrpId(newAssval);
                    if (assgrpId == null) {
                        String error = String.format(
                            ResManager.loadKDString("核算维度组合%s找不到对应的assgrpid，余额生成失败。", "BalDataTransHandler_0",
                                "fi-gl-common", new Object[0]),
                            newAssval);
                        throw new KDBizException(error);
                    }
                }
            }
            // 关联id
            balData.setAssgrpId(assgrpId);
            // This key uses the account master id, while sumBal grouped by the new account PK id.
            String balKey = BalanceTransferUtils.getAccountBalanceKey(balData.getAcctMasterId(),
                    balData.getCurrencyId(), assgrpId, balData.getMeasureUnitId());
            List<AbstractBalData> existBalDatas = context.getExistNewAcctBalDatas(balKey);
            // A null list means there are no new-account rows under this key. The zero test covers
            // only opening and year amounts, which is enough here because ending equals opening.
            if (existBalDatas == null) {
                if (!isBalAndYearZero(balData)) {
                    // 新建余额表列表不包含该数据，直接新增
                    context.addInsertBalData(balData);
                }
                continue;
            }
            // An empty list inserts nothing, yet still passes through the update step and records
            // the key.
            if (!existBalDatas.isEmpty()) {
                // 获取期初之后的期间
                AbstractBalData firstBalData = existBalDatas.get(0);
                // Only the first existing row is compared. Example: context period P5 and first
                // existing row at P7 gives an inserted row covering [P5, P7). If the first row is
                // at or before P5, nothing is inserted and the carried amounts reach the table
                // only through the update chain.
                if (firstBalData.getPeriodId().compareTo(context.getPeriodId()) > 0) {
                    // 该期间大于期初期间,生成一条设置结束期间为下一条数据期间的内容
                    // 即表示[start,next)区间的有效数据
                    balData.setEndPeriodId(firstBalData.getPeriodId());
                    context.addInsertBalData(balData);
                }
            }
            // 已存在新的期间assgrp组合余额数据，更新期初、期末、本年发生额等
            List<AbstractBalData> updateBalDatas = updateExistsBalDatas(balData, existBalDatas);
            for (AbstractBalData updateBalData : updateBalDatas) {
                context.addUpdateBalData(updateBalData);
            }
            // The key is recorded in the context as having existing rows, apart from the insert
            // and update lists.
            context.addExistsFutureBalKey(balKey);
        }
    }

    /**
     * Routes the account-level totals the same way as addUpdateOrInsertBalDatas, with 0 as the
     * assgrp id in the key, so no assgrp id has to be resolved. Results go to the account-sum
     * context's insert, update and key lists.
     */
    private void updateAcctSumContext(SingleAccountRefContext context, Collection<BalData> newbalDatas) {
        AcctSumBalContext accSumCtx = context.getAcctSumBalCtx();
        for (BalData balData : newbalDatas) {
            String balKey = BalanceTransferUtils.getAccountBalanceKey(balData.getAcctMasterId(),
                    balData.getCurrencyId(), 0l, balData.getMeasureUnitId());
            // The context's map is read with a raw cast to a list of AbstractBalData.
            List<AbstractBalData> existBalDatas = (List) accSumCtx.getExistNewAcctBalDatas().get(balKey);
            if (existBalDatas == null) {
                if (!isBalAndYearZero(balData)) {
                    // 新建余额表列表不包含该数据，直接新增
                    accSumCtx.getInsertBalDatas().add(balData);
                }
                continue;
            }
            if (!existBalDatas.isEmpty()) {
                // 获取期初之后的期间
                AbstractBalData firstBalData = existBalDatas.get(0);
                if (firstBalData.getPeriodId().compareTo(context.getPeriodId()) > 0) {
                    // 该期间大于期初期间,生成一条设置结束期间为下一条数据期间的内容
                    // 即表示[start,next)区间的有效数据
                    balData.setEndPeriodId(firstBalData.getPeriodId());
                    accSumCtx.getInsertBalDatas().add(balData);
                }
            }
            // 已存在新的期间assgrp组合余额数据，更新期初、期末、本年发生额等
            List<AbstractBalData> updateBalDatas = updateExistsBalDatas(balData, existBalDatas);
            for (AbstractBalData updateBalData : updateBalDatas) {
                accSumCtx.getUpdateBalDatas().add(updateBalData);
            }
            accSumCtx.getExistsFutureBalKeys().add(balKey);
        }
    }

    /**
     * Returns true only when all nine opening and year-to-date amounts are zero. compareTo ignores
     * scale, so 0.00 counts as zero. Ending and current-period amounts are not checked.
     */
    private boolean isBalAndYearZero(BalData balData) {
        return balData.getBeginFor().compareTo(BigDecimal.ZERO) == 0
            && balData.getBeginLocal().compareTo(BigDecimal.ZERO) == 0
            && balData.getBeginQty().compareTo(BigDecimal.ZERO) == 0
            && balData.getYearCreditFor().compareTo(BigDecimal.ZERO) == 0
            && balData.getYearCreditLocal().compareTo(BigDecimal.ZERO) == 0
            && balData.getYearCreditQty().compareTo(BigDecimal.ZERO) == 0
            && balData.getYearDebitFor().compareTo(BigDecimal.ZERO) == 0
            && balData.getYearDebitLocal().compareTo(BigDecimal.ZERO) == 0
            && balData.getYearDebitQty().compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * @Description 已存在新的资金组织+科目+币别+核算维度id组合的余额数据, 只需要重新计算期初、本年发生额、期末
     */
    private List<AbstractBalData> updateExistsBalDatas(BalData balData, List<AbstractBalData> updateBalDatas) {
        // 前期末数据
        BigDecimal prePeriodEndAmtFor = BigDecimal.ZERO;
        // Recomputes the chain of existing rows from the carried-in row. Row 0 opens at the
        // carried ending balance, and each later row opens at the previous row's ending. Running
        // year totals grow only for rows in the carried row's year, and they start from zero
        // otherwise.
        BigDecimal prePeriodEndAmtLocal = BigDecimal.ZERO;
        BigDecimal prePeriodEndQty = BigDecimal.ZERO;
        // 前期年借方数据
        BigDecimal prePeriodYearDebitAmtFor = BigDecimal.ZERO;
        BigDecimal prePeriodYearDebitAmtLocal = BigDecimal.ZERO;
        BigDecimal prePeriodYearDebitQty = BigDecimal.ZERO;
        // 前期年贷方数据
        BigDecimal prePeriodYearCreditAmtFor = BigDecimal.ZERO;
        BigDecimal prePeriodYearCreditAmtLocal = BigDecimal.ZERO;
        BigDecimal prePeriodYearCreditQty = BigDecimal.ZERO;
        // Example: the carried row ends at 150 with year debit 300. Existing row 0 has debit 20
        // and credit 5, so it opens at 150, has year debit 320 and ends at 165. Row 1 has debit 0
        // and credit 10, so it opens at 165, keeps year debit 320 and ends at 155.
        for (int i = 0; i < updateBalDatas.size(); i++) {
            BalData updateBalData = (BalData)updateBalDatas.get(i);
            if (i == 0) {
                // 期初=上期期末
                updateBalData.setBeginFor(balData.getEndFor());
                updateBalData.setBeginLocal(balData.getEndLocal());
                updateBalData.setBeginQty(balData.getEndQty());
                // 需要判断年初余额数据和历史数据是否同一年，同一年才需要再计算年累计发生额
                if (updateBalData.getPeriodYear() == balData.getPeriodYear()) {
                    // 余额年累计发生额+更新数据期间发生额，这里要注意余额表含有累计发生额
                    prePeriodYearDebitAmtFor = updateBalData.getDebitFor().add(balData.getYearDebitFor());
                    prePeriodYearDebitAmtLocal = updateBalData.getDebitLocal().add(balData.getYearDebitLocal());
                    prePeriodYearDebitQty = updateBalData.getDebitQty().add(balData.getYearDebitQty());
                    updateBalData.setYearDebitFor(prePeriodYearDebitAmtFor);
                    updateBalData.setYearDebitLocal(prePeriodYearDebitAmtLocal);
                    updateBalData.setYearDebitQty(prePeriodYearDebitQty);

                    prePeriodYearCreditAmtFor = updateBalData.getCreditFor().add(balData.getYearCreditFor());
                    prePeriodYearCreditAmtLocal = updateBalData.getCreditLocal().add(balData.getYearCreditLocal());
                    prePeriodYearCreditQty = updateBalData.getCreditQty().add(balData.getYearCreditQty());
                    updateBalData.setYearCreditFor(prePeriodYearCreditAmtFor);
                    updateBalData.setYearCreditLocal(prePeriodYearCreditAmtLocal);
                    updateBalData.setYearCreditQty(prePeriodYearCreditQty);
                }
            } else {
                // 本期初值=前期末值
                updateBalData.setBeginFor(prePeriodEndAmtFor);
                updateBalData.setBeginLocal(prePeriodEndAmtLocal);
                updateBalData.setBeginQty(prePeriodEndQty);
                // A row in a different year keeps its stored year totals and does not advance the
                // running totals.
                if (updateBalData.getPeriodYear() == balData.getPeriodYear()) {
                    // 更新年累计发生额
                    prePeriodYearDebitAmtFor = prePeriodYearDebitAmtFor.add(updateBalData.getDebitFor());
                    prePeriodYearDebitAmtLocal = prePeriodYearDebitAmtLocal.add(updateBalData.getDebitLocal());
                    prePeriodYearDebitQty = prePeriodYearDebitQty.add(updateBalData.getDebitQty());
                    updateBalData.setYearDebitFor(prePeriodYearDebitAmtFor);
                    updateBalData.setYearDebitLocal(prePeriodYearDebitAmtLocal);
                    updateBalData.setYearDebitQty(prePeriodYearDebitQty);

                    prePeriodYearCreditAmtFor = prePeriodYearCreditAmtFor.add(updateBalData.getCreditFor());
                    prePeriodYearCreditAmtLocal = prePeriodYearCreditAmtLocal.add(updateBalData.getCreditLocal());
                    prePeriodYearCreditQty = prePeriodYearCreditQty.add(updateBalData.getCreditQty());
                    updateBalData.setYearCreditFor(prePeriodYearCreditAmtFor);
                    updateBalData.setYearCreditLocal(prePeriodYearCreditAmtLocal);
                    updateBalData.setYearCreditQty(prePeriodYearCreditQty);
                }
            }
            // 期末=期初+借-贷
            prePeriodEndAmtFor = updateBalData.getBeginFor().add(updateBalData.getDebitFor()).subtract(updateBalData.getCreditFor());
            prePeriodEndAmtLocal = updateBalData.getBeginLocal().add(updateBalData.getDebitLocal()).subtract(updateBalData.getCreditLocal());
            prePeriodEndQty = updateBalData.getBeginQty().add(updateBalData.getDebitQty()).subtract(updateBalData.getCreditQty());
            updateBalData.setEndFor(prePeriodEndAmtFor);
            updateBalData.setEndLocal(prePeriodEndAmtLocal);
            updateBalData.setEndQty(prePeriodEndQty);
        }
        return updateBalDatas;
    }

}
