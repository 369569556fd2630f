/*
 * For one row of the form model, picked by the context's prefix and current index, this builds
 * voucher filters and assigns a cash flow item, with an optional assist group id, to the matching
 * vouchers through CashFlowDesignateHelper, in batches of up to 999 voucher ids. Rows whose type
 * does not start with "3" configure the shared FilterContext, load designation rows from
 * CashFlowSumHelper and group them per voucher. Other rows take voucher ids from a distributed
 * cache keyed by page id and query designation rows batch by batch. Each batch reports locked
 * vouchers and audited vouchers into the context result.
 */
package kd.fi.gl.cashflow.fill.strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bd.cache.CacheHelper;
import kd.fi.bd.cache.CacheModule;
import kd.fi.bd.cache.DistributeCache;
import kd.fi.bd.util.AccountUtils;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.cashflow.fill.CfItemFilledContext;
import kd.fi.gl.enums.CashFlowSumDCEnum;
import kd.fi.gl.enums.CashStatusType;
import kd.fi.gl.flex.FlexValue;
import kd.fi.gl.util.CashFlowDesignateHelper;
import kd.fi.gl.util.CashFlowItemHelperNew;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.cashflow.CashFlowSumHelper;
import kd.fi.gl.util.cashflow.FilterContext;

import org.apache.commons.lang3.tuple.Pair;

public class CfItemDefaultNewFilled extends AbstractCfItemFilled {

    private static final String ACCTNO = "accountno";
    private static final String CFNO = "cfno";
    private static final String ISNDEAL = "isnotdeal";
    private static final String ISDETAILACT = "isdetailact";
    private static final String INFO = "info";
    private static final String CFTYPE = "cftype";
    protected static final String ACCT_SELECT = "a.fid,a.fisleaf,a.fnumber,a.flevel,a.fmasterid";
    /**
     * Passed to every designateV1In call, so whatever the helper stores here is kept across
     * batches, periods and items for the life of this instance.
     */
    private Map<Long, DynamicObject> cfItemMapCache = new HashMap<>(8) ;

    public CfItemDefaultNewFilled(CfItemFilledContext filledCtx) {
        super(filledCtx);
    }

    @Override
    public void processCfItemAssgrp() {

        // Only the right side of the pair, the assist group id, is read here; 0 selects the path
        // that designates without an assist group.
        Pair<Long, Long> cfItemIdToAssgrpId = filledCtx.getCfItemIdToAssgrpId();
        long assgrpId = cfItemIdToAssgrpId.getRight();
        Map<Long, List<Long>> cashFlowItemByPeriodMap = filledCtx.getCashFlowItemByPeriodMap();
        if(assgrpId == 0){
            setCfItemWithoutAssgrp(cashFlowItemByPeriodMap);
        }else {
            setCfItemWithAssgrp(cashFlowItemByPeriodMap);
        }
    }

    private void setCfItemWithoutAssgrp(Map<Long, List<Long>> cashFlowItemByPeriodMap) {

        for(Map.Entry<Long, List<Long>> entry : cashFlowItemByPeriodMap.entrySet()){
            // Each map entry is an item id with its period ids; 0L as assgrpId means no assist
            // group is written.
            setCFItemByPeriod(entry.getKey(), 0L , entry.getValue());
        }
    }

    private void setCfItemWithAssgrp(Map<Long, List<Long>> cashFlowItemByPeriodMap) {

        Map<Long, FlexValue> cfItemToFlexValues  = getCfItemToFlexValues();

        for(Map.Entry<Long, List<Long>> entry : cashFlowItemByPeriodMap.entrySet()){

            Long CfItemId = entry.getKey();
            FlexValue flexValue = cfItemToFlexValues.get(CfItemId);
            // An item with no flex value gets assist group 0; otherwise its flex values are saved
            // through FlexUtils and the returned id is used.
            long assgrpId = Objects.isNull(flexValue) ? 0L : FlexUtils.saveFlexData(flexValue.getFlexToValues());
            setCFItemByPeriod(CfItemId, assgrpId , entry.getValue());
        }

    }

    private boolean setCFItemByPeriod(long itemId, long assgrpId, List<Long> periods) {

        // Read for every row but used only on the cache path, where getCacheSumIds parses it with
        // Long.valueOf.
        String infoKey = (String) filledCtx.getModel().getValue(filledCtx.getPrefix() + INFO, filledCtx.getCurIndex());
        // 左右  专用31、32
        String type = (String) filledCtx.getModel().getValue(filledCtx.getPrefix() + "type", filledCtx.getCurIndex());

        // type must be non-null, because startsWith is called on it here and in getCfItemQFilter.
        QFilter qfilter = getCfItemQFilter(filledCtx.getPrefix(), filledCtx.getCurIndex(), type);
        // 按期间过滤凭证
        if (!CollectionUtils.isEmpty(periods)) {
            // A null or empty period list leaves the filter without a period condition.
            qfilter.and(new QFilter("period", "in", periods));
        }
        if (!type.startsWith("3")) {
            DataSet deductInfos = getDesignInfos(filledCtx.getPrefix(), filledCtx.getCurIndex());
            return designateV1Single(qfilter, itemId, assgrpId, deductInfos);
        } else {
            Set<Long> voucherIds = getCacheSumIds(infoKey);
            return designateV1Single(qfilter, itemId, assgrpId, voucherIds);
        }
    }


    /**
     * Rows must arrive sorted by voucherid, as getDesignInfos provides, because a voucher's rows
     * are grouped by spotting when the id changes. Each finished voucher becomes a DataSet of
     * (vchentryid, eamount) pairs. Every 999 vouchers are designated in one call and the map is
     * cleared; the result is true if any batch returned true.
     */
    private boolean designateV1Single(QFilter qfilter, long itemId, long assgrpId,
                                      DataSet deductInfos) {

        boolean result = false;
        // 按凭证分组，分批指定
        Map<Long, DataSet> vocherInfos = new HashMap(16);
        List<Object[]> fvalList = new ArrayList<>(10);
        long voucherId = 0L;
        for (Row row : deductInfos) {
            Long vid = row.getLong("voucherid");
            // voucherId 0 marks the start, so the first row never flushes. Example: rows for
            // vouchers 5, 5, 7 flush voucher 5 with two entries when the row for 7 is reached.
            if (voucherId != 0L && vid.longValue() != voucherId) { // 结束上一条
                vocherInfos.put(voucherId, CashFlowSumHelper.createVchDataSet(fvalList));
                fvalList.clear();
                if (vocherInfos.size() >= 999) {
                    Set<Long> subVids = vocherInfos.keySet();
                    QFilter fidQF = new QFilter("id", "in", subVids);
                    fidQF.and(qfilter);
                    boolean hasDesignate = designateV1In(fidQF, itemId, assgrpId, subVids, null, vocherInfos);
                    if (!result) {
                        result = hasDesignate;
                    }
                    // subVids is a live keySet view of vocherInfos, so this clear also empties it;
                    // it must run only after designateV1In has finished with the set.
                    vocherInfos.clear();
                }
            }
            voucherId = vid;
            fvalList.add(new Object[]{row.getLong("vchentryid"), row.getBigDecimal("eamount")});
        }
        // The last voucher's rows are never flushed inside the loop, so they are added here before
        // the final batch.
        if (fvalList.size() > 0) {
            vocherInfos.put(voucherId, CashFlowSumHelper.createVchDataSet(fvalList));
        }
        if (vocherInfos.size() >= 0) {
            Set<Long> subVids = vocherInfos.keySet();
            QFilter fidQF = new QFilter("id", "in", subVids);
            fidQF.and(qfilter);
            boolean hasDesignate = designateV1In(fidQF, itemId, assgrpId, subVids, null, vocherInfos);
            if (!result) {
                result = hasDesignate;
            }
        }
        return result;

    }

    /**
     * Splits the cached voucher ids into sets of at most 999 and loads each set's designation rows
     * with batchQueryDesignInfos before designating it. An empty id set makes no call and returns
     * false.
     */
    private boolean designateV1Single(QFilter qfilter, long itemId, long assgrpId,
                                      Set<Long> voucherIds) {
        boolean result = false;
        Set<Long> subVids = new HashSet<>(999);
        for (Long vid : voucherIds) {
            subVids.add(vid);
            if (subVids.size() >= 999) {
                QFilter fidQF = new QFilter("id", "in", subVids);
                fidQF.and(qfilter);
                boolean hasDesignate = designateV1In(fidQF, itemId, assgrpId, subVids, null,
                        batchQueryDesignInfos(subVids));
                if (!result) {
                    result = hasDesignate;
                }
                // The same set is reused for the next batch, so it is cleared only after the call
                // has used it.
                subVids.clear();
            }
        }
        if (subVids.size() > 0) {
            QFilter fidQF = new QFilter("id", "in", subVids);
            fidQF.and(qfilter);
            boolean hasDesignate = designateV1In(fidQF, itemId, assgrpId, subVids, null,
                    batchQueryDesignInfos(subVids));
            if (!result) {
                result = hasDesignate;
            }
        }
        return result;
    }

    /**
     * The helper returns a pair: a false left side records a failure with the "some vouchers
     * locked" message, and a true right side flags that audited vouchers were met. Once set to
     * false, the result is not reset to true here by a later batch.
     */
    private boolean designateV1In(QFilter qfilter, Long itemId, Long assgrpId, Set<Long> voucherIds,
                                  Map<Long, Long> entryidItemIdMap, Map<Long, DataSet> deductInfos) {

        Pair<Boolean, Boolean> designateResult = CashFlowDesignateHelper.designateV1In(qfilter,
                itemId, assgrpId, voucherIds, entryidItemIdMap, deductInfos,
                filledCtx.getFilterContext() , cfItemMapCache);
        logger.info("[T_preset]designateV1_resut: left:{} right:{}", designateResult.getLeft(),
                designateResult.getRight());
        if (!designateResult.getLeft()) {
            filledCtx.getResult().setResult(false,
                    ResManager.loadKDString("部分凭证被锁定，请稍后再试。",
                            "MainDesignateEdit_31", "fi-gl-formplugin", new Object[0]));
        }
        if (designateResult.getRight()) {
            filledCtx.getResult().setHasAuditVchs(true);
        }
        return designateResult.getLeft();
    }

    /**
     * Returns the voucher ids cached under the row's info key, or a new empty set when the key is
     * absent; a non-numeric infoKey throws NumberFormatException.
     */
    protected Set<Long> getCacheSumIds(String infoKey) {

        Map<Long, Set<Long>> key2SumIds = getCache();
        if (key2SumIds != null) {
            Long key = Long.valueOf(infoKey);
            if (key2SumIds.containsKey(key)) {
                return key2SumIds.get(key);
            }
        }
        return new HashSet<>(16);
    }

    /**
     * This adds conditions to a copy of the QFilter held by the filter context, so each call
     * starts from the shared base conditions.
     */
    private QFilter getCfItemQFilter(String entry, int curIndex, String type) {

        // isAcctLeaf is passed as true, so a non-detail account is expanded to its leaf accounts.
        QFilter qfilter = filledCtx.getFilterContext().getqFilter().copy();
        dealVoucherFilter(qfilter, entry, curIndex, true);
        if (type.startsWith("3")) {
            String exp = null;
            // The part after the first underscore is parsed as the group id. Example: "31_100"
            // adds entries.assgrp = 100; "32_100" or any other "3" type adds entries.maincfassgrp
            // = 100.
            String[] types = type.split("_");
            if (type.startsWith("31")) {
                exp = "entries.assgrp";
            } else {
                exp = "entries.maincfassgrp";
            }
            qfilter.and(new QFilter(exp, "=", GLUtil.transferStr2Long(types[1])));
        }
        return qfilter;
    }


    private void dealVoucherFilter(QFilter qFilter, String entry, int curIndex,
                                   Boolean isAcctLeaf) {
        String prefix = filledCtx.getPrefix();
        IDataModel model = filledCtx.getModel();
        String acctNo = (String) model.getValue(prefix + ACCTNO, curIndex);
        String cfNo = (String) model.getValue(prefix + CFNO, curIndex);
        Boolean isnotdeal = (Boolean) model.getValue(prefix + ISNDEAL, curIndex);
          //detailact
        Boolean isdetailact = (Boolean) model.getValue(prefix + ISDETAILACT, curIndex);
        if (StringUtils.isNotEmpty(acctNo)) {
            // isdetailact is unboxed here, so a null value throws. When it is false, the number is
            // replaced by all leaf numbers under it; if none are found, no account condition is
            // added.
            if (isAcctLeaf && !isdetailact) {
                Set<String> result = new HashSet<>();
                getLeafAccount(getDataSetByNumber(acctNo), result, "fnumber");
                if (result.size() > 0) {
                    qFilter.and(new QFilter("entries.account.number", "in", result));
                }
            } else {
                qFilter.and(new QFilter("entries.account.number", "=", acctNo));
            }
        }
        if (StringUtils.isNotEmpty(cfNo)) {
            Set<Long> cfItemIdSet = CashFlowItemHelperNew.getCFItemIdByNumber(cfNo);
            if (cfItemIdSet.size() == 0) {
                // A cash flow number that resolves to no item ids stops the whole fill with an
                // exception instead of matching nothing.
                throw new KDBizException("cfItemIds is empty, maincfnumber: " + cfNo);
            }
            qFilter.and(new QFilter("entries.maincfitem", "in", cfItemIdSet));
        }
        if (isnotdeal) {
            // Limits the filter to entries whose maincfitem is 0.
            qFilter.and(new QFilter("entries.maincfitem", "=", 0L));
        }
    }

    /**
     * Finds accounts with this number in the book's account table for its org, historical versions
     * included, over the filter context's start and end dates.
     */
    protected DataSet getDataSetByNumber(String acctNum) {
        FilterContext filterCtx = filledCtx.getFilterContext();
        AccountBookInfo book = filterCtx.getBook();
        long orgId = book.getOrgId();
        SqlBuilder sql = new SqlBuilder();
        sql.append(" and a.fnumber = ?", acctNum);
        // 考虑历史科目
        DataSet acctDataSet = AccountUtils.queryHistoryAcct(orgId, book.getAccountTableId(),
                filterCtx.getStartDate(), filterCtx.getEndDate(), ACCT_SELECT,
                sql);
        return acctDataSet;

    }

    /**
     * Descends level by level: leaf rows add their field value, and non-leaf rows add both fid and
     * fmasterid as parents for the next query on fparentid. Recursion stops at a level with no
     * non-leaf rows. Example: non-leaf 1001 with leaf children 100101 and 100102 gives {100101,
     * 100102}; a leaf input returns only itself.
     */
    protected void getLeafAccount(DataSet dyn, Set<String> result, String field) {
        Set<Long> parentIds = new HashSet<>();
        for (Row row : dyn) {
            if (row.getBoolean("fisleaf").booleanValue()) {
                result.add(row.getString(field));
            } else {
                parentIds.add(row.getLong("fmasterid"));
                parentIds.add(row.getLong("fid"));
            }
        }
        if (parentIds.size() != 0) {
            DataSet children = getDataSetByParentId(parentIds);
            getLeafAccount(children, result, field);
        }
    }

    protected DataSet getDataSetByParentId(Set<Long> parentIds) {
        FilterContext filterContext = filledCtx.getFilterContext();
        AccountBookInfo book = filterContext.getBook();
        long orgId = book.getOrgId();
        SqlBuilder sql = new SqlBuilder();
        sql.appendIn(" and a.fparentid ", new ArrayList(parentIds));
        // 考虑历史科目
        DataSet acctDataSet = AccountUtils.queryHistoryAcct(orgId, book.getAccountTableId(),
                filterContext.getStartDate(), filterContext.getEndDate(), ACCT_SELECT,
                sql);
        return acctDataSet;
    }

    /**
     * Writes this row's settings into the shared filter context before querying, then sorts by
     * voucherid, which the grouping in designateV1Single relies on.
     */
    private DataSet getDesignInfos(String entry, int index) {
        String prefix = filledCtx.getPrefix();
        IDataModel model = filledCtx.getModel();

        String cftype = (String) model.getValue(prefix + CFTYPE, index);
        String acctNo = (String) model.getValue(prefix + ACCTNO, index);
        String cfNo = (String) model.getValue(prefix + CFNO, index);
        Boolean isnotdeal = (Boolean) model.getValue(prefix + ISNDEAL, index);
        //detailact
        Boolean isdetailact = (Boolean) model.getValue(prefix + ISDETAILACT, index);
        dealSumFilter(filledCtx.getFilterContext(), prefix, cftype, acctNo, cfNo, isnotdeal,
                isdetailact);
        DataSet designInfos = CashFlowSumHelper.getDesignInfos(filledCtx.getFilterContext());
        designInfos = designInfos.orderBy(new String[]{"voucherid"});
        return designInfos;
    }

    /**
     * These setters change the FilterContext shared through filledCtx, so the values stay for
     * later calls that use it. A cftype of "1" selects CASHITEM types and any other value selects
     * MAINITEM; cftype must be non-null because it is trimmed.
     */
    private void dealSumFilter(FilterContext filterContext, String prefix, String cftype,
                               String acctNo, String cfNo, Boolean isnotdeal,
                               Boolean isDetailAct) {
        // 左右 专用31、32
        if ("1".equals(cftype.trim())) {
            filterContext.setTypes(new String[]{CashStatusType.CASHITEM.getValue()});
        } else {
            filterContext.setTypes(new String[]{CashStatusType.MAINITEM.getValue()});
        }
        if (StringUtils.isNotEmpty(acctNo)) {
            Set<String> actNumbers = new HashSet<>();
            if (isDetailAct) {
                actNumbers.add(acctNo);
            } else {
                getLeafAccount(getDataSetByNumber(acctNo), actNumbers, "fnumber");
                // Only descendants are kept. When acctNo is itself a leaf, removing it leaves an
                // empty set.
                actNumbers.remove(acctNo);
            }
            filterContext.setActNumbers(actNumbers);
        }
        if (StringUtils.isNotEmpty(cfNo)) {
            Set<Long> cfItemIdSet = CashFlowItemHelperNew.getCFItemIdByNumber(cfNo);
            if (cfItemIdSet.size() == 0) {
                throw new KDBizException("cfItemIds is empty, maincfnumber: " + cfNo);
            }
            filterContext.setCfItemIds(cfItemIdSet);
        }

        // Set every time, so a value left by an earlier row is always replaced.
        filterContext.setIsnotdeal(isnotdeal);

        // Only the prefix "debit" gives DEBIT; every other prefix gives CREDIT.
        if (prefix.equals("debit")) {
            filterContext.setDc(CashFlowSumDCEnum.DEBIT.getValue());
        } else {
            filterContext.setDc(CashFlowSumDCEnum.CREDIT.getValue());
        }
    }


    private Map<Long, DataSet> batchQueryDesignInfos(Set<Long> vids) {
        FilterContext context = filledCtx.getFilterContext();
        // 按期间查询
        Set<Long> periods = new HashSet<>(16);
        // Uses the context's period id list when it has entries; otherwise falls back to its
        // single period id, and the query is limited to the context's one org.
        if (context.getPeriodIds() != null && context.getPeriodIds().size() > 0) {
            periods.addAll(context.getPeriodIds());
        } else {
            periods.add(context.getPeriodId());
        }
        Map<Long, DataSet> deductInfos = CashFlowSumHelper
                .batchQueryDesignInfos(vids, Collections.singleton(context.getOrgId()), periods);
        return deductInfos;
    }

    /**
     * Reads the page's Base64-serialized map from the GL_CASHFLOWSUM distributed cache, keyed by
     * page id. A blank entry gives an empty map, so callers then see no voucher ids.
     */
    protected Map<Long, Set<Long>> getCache() {
        long getCacheStart = System.currentTimeMillis();
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.GL_CASHFLOWSUM);
        String cacheStr = cache.get(filledCtx.getPageId());
        Map<Long, Set<Long>> resMap;
        if (org.apache.commons.lang3.StringUtils.isNotBlank(cacheStr)) {
            resMap = (Map<Long, Set<Long>>) SerializationUtils.deSerializeFromBase64(cacheStr);
        } else {
            resMap = new HashMap<>(16);
        }
        long getCacheEnd = System.currentTimeMillis();
        logger.info("[T_preset]getCache_cost:{} ms ,CacheSumIdsSummary: {},",
                getCacheEnd - getCacheStart, resMap);
        return resMap;
    }

}
