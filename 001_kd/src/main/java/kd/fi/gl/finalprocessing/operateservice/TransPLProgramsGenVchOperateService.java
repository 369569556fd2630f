/*
 * Builds profit-and-loss transfer vouchers for one transfer scheme. constructVoucher first fills
 * the voucher head from the scheme's book and current period, then streams balance rows through
 * duplicate removal, assist-group conversion and summing. Each kept balance row gets an entry,
 * filled by BalanceDTO.fillVchEntry, on the voucher that voucherInfoDTO picks by balance sign. Its
 * amounts are also summed per key, and once the stream ends those sums become entries filled by
 * BalanceService.fillPlVchEntry. When a voucher reaches batchSize entries, the entries are saved
 * at once and isHugeEntries is set, so updateSeq and deleteDirtyEntryRows then work on database
 * rows recorded in transPLAccountNumberSortMap. initField must run before constructVoucher because
 * every step reads the TransPLProgramInfo it creates.
 */
package kd.fi.gl.finalprocessing.operateservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.VoucherEntryCollection;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.finalprocessing.info.TransPLProgramInfo;
import kd.fi.gl.finalprocessing.validate.TransPLProgramsGenVchValidator;
import kd.fi.gl.reciprocal.FlexSaveService;
import kd.fi.gl.util.CommonAssistUtil;

/**
 * State for a run lives in mutable fields: assistValueMap is cleared per batch, while
 * transPLKeyInCurGen, transPLAccountNumberSortMap, mergeGroupKeyVoucherIdMap, isHugeEntries and
 * save_rows are never reset in the code here.
 */
public class TransPLProgramsGenVchOperateService extends AbstractFinalProcessingOperateService {
    private static final Log logger = LogFactory.getLog(TransPLProgramsGenVchOperateService.class);

    /**
     * Built by initField from the operation's data entity; every other method reads scheme
     * settings through it, so it must be set before constructVoucher runs.
     */
    private TransPLProgramInfo info;

    // org_bookid  accid_bd_cur_costunit comassist leaf full assgrpid
    private final Map<String, Map<String, Map<String, Set<Long>>>> transPLKeyInCurGen = new HashMap<>(16);

    /**
     * Maps voucher id to account number to entry ids; the inner TreeMap iterates account numbers
     * in ascending string order and each LinkedHashSet keeps entry ids in insertion order, which
     * is exactly the order updateSeq numbers them in, while deleteDirtyEntryRows uses the outer
     * keys.
     */
    private final Map<Long, Map<String, Set<Long>>> transPLAccountNumberSortMap = new HashMap<>(16);

    // key: 原辅助项组id, value: 新辅助项组id
    private final Map<Long, Long> assistValueMap = new HashMap<>();

    // 是否合并凭证分录
    private boolean isMerge = false;

    /**
     * When merging is on, remembers the first voucher PK seen for each group key so later heads
     * with the same key are given that PK.
     */
    private Map<String, Long> mergeGroupKeyVoucherIdMap = new HashMap<>(16);

    // 分录条数达到分批保存阈值
    private boolean isHugeEntries = false;

    // 结转损益时，已经存数的分录条数
    private int save_rows = 0;

    // 分批处理及分批保存凭证分录的条数
    private int batchSize = 10000;

    // assist_grp_id 批次大小
    private int assBatchSize = 999;

    /**
     * Holds the vouchers and their per-voucher sum maps; putPlSumAndSetAccEntryNew picks one by
     * balance sign and appendEntrySave asks it for the voucher to continue with after a batch
     * save.
     */
    private VoucherInfoDTO voucherInfoDTO = new VoucherInfoDTO();

    // 用于记录辅助项耗时，用于分析性能
    private int assCostTotal = 0;
    // 用于记录保存分录耗时，用于分析性能
    private int saveCostTotal = 0;

    // 用于估算进度的默认总行数
    private Long defaultTotalRows = 100000L;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TransPLProgramsGenVchValidator("org", "book"));
    }

    @Override
    public void initField(DynamicObject dataEntity) {
        // Replaces info with one built from the data entity and the current operate option;
        // everything in constructVoucher depends on it.
        info = new TransPLProgramInfo(dataEntity, this.operateOption);
    }

    @Override
    public List<VoucherInfo> constructVoucher() {
        // The head must come first: buildVoucherEntryInfo passes the head's booked date to the
        // balance query and hands the head to voucherInfoDTO.
        constructVoucherHead();
        List<VoucherInfo> voucherInfos = constructVoucherEntries();
        return voucherInfos;
    }

    @Override
    public String getEndingProcessType() {
        return "gl_transplprogram";
    }

    private void constructVoucherHead() {
        VoucherInfo voucherInfo = info.getVoucherInfo();
        AccountBookInfo bookInfo = info.getAccountBookInfo();
        // Fixed head values: no attachments, source type "1", status "A", and the source system
        // resolved from the app of the gl_voucher form.
        voucherInfo.setAttachMent(0);
        voucherInfo.setOrg(bookInfo.getOrgId());
        voucherInfo.setBookType(bookInfo.getBookTypeId());
        voucherInfo.setSourceType("1");
        voucherInfo.setStatus("A");
        voucherInfo.setSourceSys(AppHelper.getAppIdByFormId("gl_voucher"));

        // 业务日期、入账日期都是当前会计期间末
        DynamicObject curPeriod = info.getCurPeroid();
        // This end date also becomes the balance cut-off that buildVoucherEntryInfo passes to
        // getBalance.
        Date endDate = curPeriod.getDate("enddate");
        voucherInfo.setBizDate(endDate);
        voucherInfo.setBookedDate(endDate);
        voucherInfo.setPeriod(info.getCurPeriodId());
        // The creator is the current request user; parseLong throws if that user id is not
        // numeric.
        voucherInfo.setCreator(Long.parseLong(RequestContext.get().getUserId()));
        voucherInfo.setVoucherType(info.getVoucherTypeId());

        // Multi-currency settings are attached only when local currency configs exist; an empty
        // list leaves mulCur unset.
        if (!info.getLocalCurrencyConfig().isEmpty()) {
            voucherInfo.setMulCur(info.getLocalCurrencyConfig());
        }

        // 加载引用数据
        voucherInfo.loadRefence();

        isMerge = getOption().containsVariable("MergeVoucherEntries"); // 合并分录时同一分组共用凭证ID
        if (isMerge) {
            // computeIfAbsent keeps the first PK per group key, e.g. if heads with PK 101 and then
            // 202 are built on this instance under the same key, both end up with PK 101.
            Long mergeVoucherId = mergeGroupKeyVoucherIdMap.computeIfAbsent(voucherInfo.getGruopKey(), k -> (Long)voucherInfo.getPK());
            voucherInfo.setPK(mergeVoucherId);
        }
    }

    private List<VoucherInfo> constructVoucherEntries() {
        // Columns read from the balance query; the base list ends with a comma and each appended
        // field adds another.
        StringBuilder selectField = new StringBuilder(
                "org, booktype, account.number accountnumber,account.dc accountdc,account.id accountid,measureunit.id measureunitid,"
                        + "assgrp.id assistGrpID,currency.id currencyid,account.isqty accountIsQty,endqty,endlocal,endfor,account.pltype pltype,account.masterid masterid,");

        // One column per common assist dimension, numbered from 1 to getComAssistCount(); a count
        // of zero adds none.
        for (int i = 0; i < info.getComAssistCount(); i++) {
            selectField.append(CommonAssistUtil.getComassistField(i + 1)).append(",");
        }

        // One END-balance column per configured local currency, named by that config's metadata
        // id.
        for (LocalCurrencyConfigVO localCurrencyConfigVO : info.getLocalCurrencyConfig()) {
            selectField.append(localCurrencyConfigVO.getBalanceField(MCT.END).getMetaId()).append(",");
        }

        AccountBookInfo accountBookInfo = info.getAccountBookInfo();
        QueryParam queryParam = buildQueryParam();

        // Deleting the last character drops the trailing comma, which always exists because the
        // base list itself ends with one.
        return buildVoucherEntryInfo(accountBookInfo, queryParam,
            selectField.delete(selectField.length() - 1, selectField.length()).toString());
    }

    private QueryParam buildQueryParam() {
        QueryParam queryParam = new QueryParam();
        // 只查询损益类
        QFilter accountFilter = new QFilter("accounttype.accounttype", "=", "4");

        Map<Long, Long> hmPLAccount = info.getHmPLAccount();
        if (!hmPLAccount.isEmpty()) {
            // When the scheme lists specific accounts, the type filter is narrowed to those ids;
            // an empty map keeps every account that matches the type filter.
            accountFilter = accountFilter.and(new QFilter("id", "in", hmPLAccount.keySet()));
        }
        queryParam.setAccountFilter(accountFilter);

        // 核算维度过滤条件
        queryParam.setCustomFilter(info.getComAssistFilters());
        return queryParam;
    }

    private List<VoucherInfo> buildVoucherEntryInfo(AccountBookInfo accountBookInfo, QueryParam queryParam, String selectField) {
        // Timing totals are reset per call so the log below reports this run only.
        assCostTotal = 0;
        saveCostTotal = 0;
        long queryBalanceStart = System.currentTimeMillis();
        // getBalance is inherited; its DataSet is closed in the finally block even when a row
        // fails validation and throws.
        DataSet dataSet = getBalance(accountBookInfo, selectField, queryParam, info.getVoucherInfo().getBookedDate());
        try {
            long queryBalanceEnd = System.currentTimeMillis();
            logger.info("[trans_pl_huge_rows][query_balance_cost]查询余额耗时: {} ms", queryBalanceEnd - queryBalanceStart);
            // Sets up the vouchers and sum maps keyed by balance sign before any row is processed,
            // passing along whether entries are merged.
            voucherInfoDTO.initVoucherInfoAndPLSums(info.isByPl(), info.getVoucherInfo(), isMerge);

            List<BalanceDTO> batchList = new ArrayList<>();
            int balanceRows = 0;
            boolean hasBalanceData = false;
            // Rows stream one at a time; kept rows collect in batchList and are flushed at
            // batchSize (10000), so assist lookups and entries are built per batch rather than per
            // row.
            while (dataSet.hasNext()) {
                if (!hasBalanceData) {
                    hasBalanceData = true;
                }
                // balanceRows counts every row read, including duplicates that
                // spiltDataBuildVoucherNew drops, so progress reflects rows scanned.
                balanceRows++;
                Row rs = dataSet.next();
                spiltDataBuildVoucherNew(rs, batchList);
                if (batchList.size() >= batchSize) {
                    dealBatchList(batchList);
                    batchList.clear();
                }
                // Progress is refreshed once per 10000 rows scanned, e.g. at 10000, 20000 and so
                // on.
                if (balanceRows % batchSize == 0) {
                    cacheSchemeProgressRuuningRows(balanceRows, voucherInfoDTO.getPLSumSize());
                }
            }

            // Only an empty query result triggers this error; a result whose rows are all skipped
            // as duplicates still continues.
            if (!hasBalanceData) {
                throw new GLException(GLErrorCode.common,
                        new Object[] {ResManager.loadKDString("当前方案损益类科目余额为零，不需要结转损益。", "TransPLProgramsGenVchOperateService_0", "fi-gl-opplugin")});
            }
            // 处理最后一批
            dealBatchList(batchList);

            // Sum-based entries can only be added after every batch, since one sum key may collect
            // rows from several batches.
            List<VoucherInfo> voucherInfos = addPlacctEntry0New();

            long transPLEnd = System.currentTimeMillis();
            logger.info("[trans_pl_huge_rows][create_entries_cost][balanceRows: {}]生成分录耗时: {} ms, assCostTotal:{}, saveCostTotal:{}", balanceRows, transPLEnd - queryBalanceEnd, assCostTotal, saveCostTotal);

            // In the batch-saved case earlier entries are no longer in memory, so sorting here
            // would cover only the tail; sequence numbers for that case are rewritten in the
            // database by updateSeq.
            if (isHugeEntries) {
                return voucherInfos;
            }

            // 排序重设分录行号，保证分录按科目编码排序
            for (VoucherInfo voucherInfo : voucherInfos) {
                VoucherEntryCollection entries = voucherInfo.getEntries();
                logger.info("[trans_pl_huge_rows][entries_rows]凭证分录行数: {}", entries.size());
                // The key is the account number string, so ordering is lexicographic, e.g. "66010"
                // sorts before "6602".
                entries.sort(Comparator.comparing(VoucherEntryInfo::getAccNumber));
                int i = 1;
                // Seq restarts at 1 for each voucher after sorting so line numbers follow the new
                // order.
                for (VoucherEntryInfo voucherEntryInfo : entries) {
                    voucherEntryInfo.setSeq(i++);
                }
            }

            long sortEnd = System.currentTimeMillis();
            logger.info("[trans_pl_huge_rows][sort_time]凭证分录按科目排序耗时: {} ms", sortEnd - transPLEnd);

            return voucherInfos;
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }

        }
    }


    private List<VoucherInfo> addPlacctEntry0New() {
        List<VoucherInfoDTO.VoucherInfoAndPLSum> voucherInfoAndPLSumList = voucherInfoDTO.getVoucherInfoAndPLSumList();
        List<VoucherInfo> voucherInfos = new ArrayList<>();
        // Each voucher gets its sum-based entries first, then is passed with the result list to
        // the inherited preSaveVoucher.
        for (VoucherInfoDTO.VoucherInfoAndPLSum voucherInfoAndPLSum : voucherInfoAndPLSumList) {
            addPlVoucherEntryInfoByConditionNew(voucherInfoAndPLSum);
            preSaveVoucher(voucherInfos, voucherInfoAndPLSum.voucherInfo);
        }
        return voucherInfos;
    }


    private void addPlVoucherEntryInfoByConditionNew(VoucherInfoDTO.VoucherInfoAndPLSum voucherInfoAndPLSum) {
        // localCurSumMap is created per voucher, so amounts are combined only within one voucher's
        // sums.
        HashMap<String, YearProfitAcctDTO> localCurSumMap = new HashMap<>();
        for (Map.Entry<String, HashMap<String, BigDecimal>> entry : voucherInfoAndPLSum.plSumMap.entrySet()) {
            genVouchereByCondition(voucherInfoAndPLSum.voucherInfo, localCurSumMap, entry.getKey(), entry.getValue());
        }
        // Entries for amounts combined by currency are added only after every sum key of the
        // voucher has been processed.
        sumTransByBCAndUnit(localCurSumMap, voucherInfoAndPLSum.voucherInfo);
    }

    @Override
    protected void cacheSchemeProgressBegin(int totalScheme) {
        // Besides the base handling, caches the total and completed scheme counts under the page
        // id so cacheSchemeProgressRuuningRows can compute a percentage; nothing is cached without
        // a page id.
        super.cacheSchemeProgressBegin(totalScheme);

        String pageId = getOptionPageId();
        if (StringUtils.isNotEmpty(pageId)) {
            setProgressCache(pageId + "amountScheme", String.valueOf(totalScheme));
            setProgressCache(pageId + "completeScheme", "0");
        }
    }

    @Override
    protected void cacheSchemeProgressRuuning(int completeScheme) {
        // Keeps the completed count in the cache current for the row-based estimate.
        super.cacheSchemeProgressRuuning(completeScheme);

        String pageId = getOptionPageId();
        if (StringUtils.isNotEmpty(pageId)) {
            setProgressCache(pageId + "completeScheme", String.valueOf(completeScheme));
        }
    }

    private void cacheSchemeProgressRuuningRows(int rows, int plSumSize) {
        String pageId = getOptionPageId();
        String amountSchemeStr = getProgressCache(pageId + "amountScheme");
        String completeSchemeStr = getProgressCache(pageId + "completeScheme");
        // A percentage is written only when the page id and both counters cached by
        // cacheSchemeProgressBegin are present.
        if (StringUtils.isNotEmpty(pageId) && StringUtils.isNotEmpty(amountSchemeStr) && StringUtils.isNotEmpty(completeSchemeStr)) {
            Long estTotalRows = defaultTotalRows + rows + plSumSize;
            Long amountScheme = Long.parseLong(amountSchemeStr);
            Long completeScheme = Long.parseLong(completeSchemeStr);
            // Completed schemes count fully and the current scheme adds its scanned share, each
            // scheme weighted equally; e.g. 2 schemes, 1 done, 10000 rows and 50 sums give 100/2 =
            // 50, 1000000/110050 = 9 by integer division, 9/2 = 4, so 54.
            Long progressPercent = (completeScheme * 100) / amountScheme + (rows * 100 / estTotalRows) / amountScheme;
            setProgressCache(pageId + "progress", String.valueOf(progressPercent));
        }
    }

    @Override
    protected void cacheSchemeProgressEnd() {
        super.cacheSchemeProgressEnd();

        String pageId = getOptionPageId();
        if (StringUtils.isNotEmpty(pageId)) {
            // Holds progress at 99 when schemes finish; nothing here writes 100.
            setProgressCache(pageId + "progress", "99");
        }
    }

    private String getOptionPageId() {
        // Yields null when the option carries no pageId, which the callers treat as no progress
        // page.
        return getOption().getVariableValue("pageId", null);
    }

    @Override
    protected void updateSeq(List<VoucherInfo> dbVoucherInfos) {
        if (DebugTrace.enable()) {
            logger.info("[trans_pl_huge_rows][updateSeq][isHugeEntries]: {}", this.isHugeEntries);
        }

        // Only batch-saved runs need this, because otherwise buildVoucherEntryInfo has already
        // numbered the entries in memory.
        if (!this.isHugeEntries) {
            return;
        }

        // 按科目编码更新凭证分录号
        for (VoucherInfo voucherInfo : dbVoucherInfos) {
            // Adds the entries of the finally saved vouchers to those recorded by appendEntrySave,
            // so one numbering covers both.
            addToAccountNumberSortMap(voucherInfo);
        }

        for (Map.Entry<Long, Map<String, Set<Long>>> voucherAndEntries : this.transPLAccountNumberSortMap.entrySet()) {
            Long vid = voucherAndEntries.getKey();
            Map<String, Set<Long>> accountNumberEntryIdsMap = voucherAndEntries.getValue();
            // Numbering restarts at 1 per voucher, follows ascending account number and then
            // insertion order within an account; e.g. entries added as B1, A1, A2 get A1=1, A2=2,
            // B1=3.
            int seq = 1;

            if (DebugTrace.enable()) {
                logger.info("[trans_pl_huge_rows][sorted accountNumbers]: {}", accountNumberEntryIdsMap.keySet());
            }

            List<Object[]> params = new ArrayList<>(16);
            for (Map.Entry<String, Set<Long>> accountAndEntryIds : accountNumberEntryIdsMap.entrySet()) {
                Set<Long> entryIds = accountAndEntryIds.getValue();
                for (Long entryId : entryIds) {
                    Object[] param = new Object[] {seq++, vid, entryId};
                    params.add(param);
                    // Updates are sent in chunks of batchSize rows; any remainder goes out after
                    // the loop.
                    if (params.size() == this.batchSize) {
                        updateSeqBatch(params);
                        params.clear();
                    }
                }
            }

            if (params.size() > 0){
                updateSeqBatch(params);
            }
        }
    }

    private void updateSeqBatch(List<Object[]> params) {
        // Each parameter array holds seq, voucher id and entry id, matching the placeholder order.
        DB.executeBatch(DBRoute.of("gl"), "update t_gl_voucherentry set fseq = ? where fid = ? and fentryid = ? ", params);
    }

    @Override
    protected void deleteDirtyEntryRows() {
        if (DebugTrace.enable()) {
            logger.info("deleteDirtyEntryRows isHugeEntries: {}", this.isHugeEntries);
        }

        // Only batch-saved runs have entry rows written early by appendEntrySave, so other runs
        // return at once.
        if (!this.isHugeEntries) {
            return;
        }

        // Runs in its own new transaction, so the delete commits or rolls back apart from the
        // caller's; on failure it logs, marks rollback and rethrows.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                Set<Long> voucherIds = this.transPLAccountNumberSortMap.keySet();
                if (DebugTrace.enable()) {
                    logger.info("deleteDirtyEntryRows isHugeEntries: {}, voucherIds: {}", this.isHugeEntries, voucherIds);
                }
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("delete from t_gl_voucherentry where ");
                // Removes all entry rows of every voucher id recorded in
                // transPLAccountNumberSortMap.
                sqlBuilder.appendIn(" fid", new ArrayList(voucherIds));
                DB.execute(DBRoute.of("gl"), sqlBuilder);
            } catch (Exception e) {
                logger.error("deleteDirtyEntryRows error: {}", e.getMessage(), e);
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Validates one balance row, then drops it if its key was already seen; only new rows become
     * BalanceDTOs in batchList.
     */
    private void spiltDataBuildVoucherNew(Row rs, List<BalanceDTO> batchList) {
        Set<Long> accountIdSet = info.getNotEnableAccount();
        Long acctId = rs.getLong("accountid");
        String accountnumber = rs.getString("accountnumber");
        // A null account id stops the run, and the message reports the row's account number.
        if (acctId == null) {
            throw new GLException(GLErrorCode.common, new Object[] {ResManager.loadKDString("科目编码“%s”不存在。",
                "TransPLProgramsGenVchOperateService_1", "fi-gl-opplugin", accountnumber)});
        }
        // An account in the scheme's not-enabled set stops the whole run rather than being
        // skipped.
        if (accountIdSet.contains(acctId)) {
            throw new GLException(GLErrorCode.common,
                new Object[] {ResManager.loadKDString("当前方案存在编码为%s禁用状态科目，不能结转损益。",
                    "TransPLProgramsGenVchOperateService_3", "fi-gl-opplugin", accountnumber)});
        }

        long curId = rs.getLong("currencyid"); // 外币ID
        long grpId = rs.getLong("assistGrpID");
        Long measureunitId = rs.getLong("measureunitid");
        // Org and book type come from the scheme's book, not the row, so they are the same for
        // every row of the run.
        long acctBookTypeID = info.getAccountBookInfo().getBookTypeId();
        long orgID = info.getAccountBookInfo().getOrgId();
        long acctMasterID = rs.getLong("masterid");

        // Each common assist value is read by its column name; the map serves only to build the
        // duplicate key.
        Map<String, Long> comAssistMap = new HashMap<>(8);
        for (int i = 0; i < info.getComAssistCount(); i++) {
            String comAssistField = CommonAssistUtil.getComassistField(i + 1);
            comAssistMap.put(comAssistField, rs.getLong(comAssistField));
        }

        // A repeated key means this balance was already taken, so the row is ignored.
        if (checkRepeatAndAddTransPLKey(orgID, acctBookTypeID, acctMasterID, curId, grpId, measureunitId, comAssistMap)) {
            return;
        }

        batchList.add(createBalanceDTO(rs));
    }

    private BalanceDTO createBalanceDTO(Row rs) {
        BalanceDTO balanceDTO = new BalanceDTO();
        List<IBalanceDTO> extSpec = new ArrayList<>();
        // Extension specs are added only when needed: common assist when the count is non-zero,
        // multiple local currencies when any currency is enabled for the org and book type;
        // queryEnableCurrencies runs once per kept row.
        if (info.getComAssistCount() != 0){
            extSpec.add(new ComAssistBalanceDTO(info.getComAssistCount()));
        }
        if (!LocalCurrencyConfigService.queryEnableCurrencies(info.getOrgId(), info.getAccountBookInfo().getBookTypeId()).isEmpty()) {
            extSpec.add(new MulLocalBalanceDTO(info.getLocalCurrencyConfig()));
        }
        balanceDTO.init(rs, extSpec);
        return balanceDTO;
    }

    private boolean checkRepeatAndAddTransPLKey(long orgID, long acctBookTypeID, long acctMasterID, long curId, long grpId, Long measureunitId, Map<String, Long> comAssistMap) {
        // Builds a three-level key; e.g. org 1, book type 2, account master 10, currency 3, unit 0
        // and assist values 5 and 0 give "1-2", "10-3-0" and "5-0", and the group id goes into the
        // set under them.
        String orgBookKey = StringUtils.join(new Object[] {orgID, acctBookTypeID}, "-");
        String accountCurUnitKey = StringUtils.join(new Object[] {acctMasterID, curId, measureunitId}, "-");
        StringBuilder comAssistKey = new StringBuilder();
        for (int i = 0; i < info.getComAssistCount(); i++) {
            comAssistKey.append(comAssistMap.getOrDefault(CommonAssistUtil.getComassistField(i + 1), 0L)).append("-");
        }

        // Drops the trailing dash; with no common assist the third-level key is an empty string.
        if (comAssistKey.length() > 0) {
            comAssistKey.deleteCharAt(comAssistKey.length() - 1);
        }

        Set<Long> grpIdSet =
            transPLKeyInCurGen.computeIfAbsent(orgBookKey, k1 -> new HashMap<>()).computeIfAbsent(accountCurUnitKey, k2 -> new HashMap<>())
                .computeIfAbsent(comAssistKey.toString(), k3 -> new HashSet<>());

        // Set.add returns false for a group id already present, so true is returned only for a
        // duplicate, and the first occurrence is the one kept.
        boolean notRepeat = grpIdSet.add(grpId);
        return !notRepeat;
    }

    private void dealBatchList(List<BalanceDTO> batchList) {
        if (CollectionUtils.isEmpty(batchList)) {
            return;
        }
        // assistValueMap is rebuilt for every batch; the 0 to 0 entry lets rows without an assist
        // group look up 0.
        assistValueMap.clear();
        assistValueMap.put(0L, 0L);

        Set<Long> assgrpIdSet = new HashSet<>(this.assBatchSize);
        if (info.getAssgrpId() != 0) {
            // 方案指定的辅助项组也需要转换
            assgrpIdSet.add(info.getAssgrpId());
        }

        for (BalanceDTO balanceDTO : batchList) {
            // Rows without a group need no conversion.
            if (balanceDTO.getGrpId() == 0) {
                continue;
            }

            assgrpIdSet.add(balanceDTO.getGrpId());
            // Converts every assBatchSize (999) ids to bound the IN list; converted ids accumulate
            // in assistValueMap across these flushes.
            if (assgrpIdSet.size() == this.assBatchSize){
                Map<String, Long> assistValues = queryAssvals(assgrpIdSet);
                buildAssistValueMap(assistValues);
                assgrpIdSet.clear();
            }
        }

        // Converts the remaining ids before building entries, because putPlSum looks up converted
        // ids and fails on a miss.
        Map<String, Long> assistValues = queryAssvals(assgrpIdSet);
        buildAssistValueMap(assistValues);
        for (BalanceDTO balanceDTO : batchList) {
            putPlSumAndSetAccEntryNew(balanceDTO);
        }
    }

    private Map<String, Long> queryAssvals(Set<Long> assgrpIdSet) {
        // No ids means no lookup; the empty map is then ignored by buildAssistValueMap.
        if (assgrpIdSet.size() == 0) {
            return Collections.EMPTY_MAP;
        }

        Map<String, Long> assistValues = new HashMap<>(assgrpIdSet.size());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid, fvalue from t_gl_assist where ");
        sqlBuilder.appendIn("fid", new ArrayList(assgrpIdSet));
        Map<Long, String> resultMap = new HashMap<>(assgrpIdSet.size());
        try (
            DataSet dataSet = DB.queryDataSet("transPL.queryAssvals", new DBRoute("gl"), sqlBuilder);
        ) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                resultMap.put(row.getLong("fid"), row.getString("fvalue"));
            }
        }

        // Inverts the result into value text to group id, the form buildAssistValueMap needs; an
        // id with no row in t_gl_assist stops the run.
        for (Long assgrpid : assgrpIdSet) {
            String assJsonVals = resultMap.get(assgrpid);
            if (null == assJsonVals){
                throw new KDBizException(String.format("assgrpid: %s not found value from t_gl_assist", assgrpid));
            }
            assistValues.put(assJsonVals, assgrpid);
        }

        return assistValues;
    }

    private void putPlSumAndSetAccEntryNew(BalanceDTO balanceDTO) {
        boolean isCreDC = isCreDC(balanceDTO);
        VoucherInfoDTO.VoucherInfoAndPLSum voucherInfoAndPLSum = voucherInfoDTO.getVoucherInfoAndPLSum(isCreDC);
        putPlSum(balanceDTO, voucherInfoAndPLSum.plSumMap);
         setVoucherEntryInfoByAcctdc(voucherInfoAndPLSum.voucherInfo, balanceDTO);
    }

    private void buildAssistValueMap(Map<String, Long> assistValues) {
        if (CollectionUtils.isEmpty(assistValues)) {
            return;
        }
        final long buildAssistValueMapStart = System.currentTimeMillis();
        // flexMap maps property id to property key for the properties that
        // getYearProfitAcctBasedataUsedFlexProperties returns; only those are carried into new
        // groups.
        HashMap<Long, String> flexMap = info.getYearProfitAcctBasedataUsedFlexProperties();

        // Flex entity type for the account field of gl_voucher, built for those property ids; the
        // new groups are saved against it.
        FlexEntityType basedataPropFlexEntityType =
            FlexEntityMetaUtils.getBasedataPropFlexEntityType("gl_voucher", "account", 2, new ArrayList<>(flexMap.keySet()));
        Map<String, FlexProperty> flexPropertyMap = getFlexPropertyMap(flexMap);
        List<FlexEntireData> fetList = new ArrayList<>(assistValues.size());
        Map<String, String> keyMap = new HashMap<>(assistValues.size());
        // Each value text is parsed as JSON and reduced to the properties in flexMap; properties
        // missing from the text are left out.
        for (String assvals : assistValues.keySet()) {
            Map valueMap = SerializationUtils.fromJsonString(assvals, Map.class);
            FlexEntireData fet = new FlexEntireData();
            List<FlexEntireData.FlexData> flexDatas = new ArrayList<>(flexMap.size());
            for (Map.Entry<Long, String> entry : flexMap.entrySet()) {
                String v = entry.getValue();
                Object value = valueMap.get(v);
                if (value == null) {
                    continue;
                }
                FlexEntireData.FlexData flexData = new FlexEntireData().new FlexData(flexPropertyMap.get(v), value);
                // Long and Integer values are stored as LONG, any other value as STRING.
                if ((value instanceof Long) || (value instanceof Integer)) {
                    flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
                } else {
                    flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
                }
                flexDatas.add(flexData);
            }
            fet.setFlexDatas(flexDatas);
            // The concatenated flex data links each value text to the id the batch save returns
            // for it.
            keyMap.put(assvals, fet.concatFlexData());
            fetList.add(fet);
        }
        long batchSaveFlexDataStart = System.currentTimeMillis();
        // Saves all reduced groups in one call and gets back a map from concatenated flex data to
        // group id.
        Map<String, Long> newAssgrpIdMap = FlexSaveService.batchSaveFlexData((MainEntityType)basedataPropFlexEntityType, fetList);
        long batchSaveFlexDataEnd = System.currentTimeMillis();
        long assSaveCost = batchSaveFlexDataEnd - batchSaveFlexDataStart;
        logger.info("[trans_pl_huge_rows][buildAssistValueMap] assSaveCost: {}", assSaveCost);

        // Maps each original group id to its new id; e.g. group 7 with value text T reduced to key
        // K maps 7 to newAssgrpIdMap.get(K).
        for (Map.Entry<String, Long> entry : assistValues.entrySet()) {
            Long newAssgrpId = newAssgrpIdMap.get(keyMap.get(entry.getKey()));
            assistValueMap.put(entry.getValue(), newAssgrpId);
        }
        final long buildAssistValueMapEnd = System.currentTimeMillis();
        long assCost = buildAssistValueMapEnd - buildAssistValueMapStart;
        this.assCostTotal += assCost;
        logger.info("[trans_pl_huge_rows][buildAssistValueMap]assCost: {}", assCost);
    }

    private Map<String, FlexProperty> getFlexPropertyMap(HashMap<Long, String> flexMap) {
        Map<String, FlexProperty> flexPropertyMap = new HashMap<>(flexMap.size());
        for (String propId : flexMap.values()) {
            FlexProperty flexProperty = FlexEntityMetaUtils.getFlexProperty(propId);
            flexPropertyMap.put(propId, flexProperty);
        }
        return flexPropertyMap;
    }

    private void genVouchereByCondition(VoucherInfo vch, HashMap<String, YearProfitAcctDTO> sumMap, String k, HashMap<String, BigDecimal> v) {
        // Builds a YearProfitAcctDTO from one sum key and its amounts, then either adds an entry
        // at once or merges it into sumMap for sumTransByBCAndUnit.
        YearProfitAcctDTO yearProfitAcctDTO = new YearProfitAcctDTO(k, v);
        yearProfitAcctDTO.init(this.info);
        // 非按记账币结转逐笔的非记账币外币，直接生成凭证
        if (!this.info.isTransByBaseCurrency() && containYearProfitAcctCurrency(yearProfitAcctDTO.getCurId())) {
            addPlacctEntry(vch, yearProfitAcctDTO);
        } else {
            // 按币别汇总生成凭证
            String key = BalanceService.appendPlSumKey(this.info, yearProfitAcctDTO);
            // Amounts already stored under the same key are added into the new DTO, which then
            // replaces the stored one, so the map keeps running totals.
            if (sumMap.get(key) != null) {
                yearProfitAcctDTO.add(sumMap.get(key));
            }
            sumMap.put(key, yearProfitAcctDTO);
        }
    }

    private boolean containYearProfitAcctCurrency(long orgCurId) {
        Set<Long> currencySet = this.info.getYearProfitAcctCurrencyIds();
        // A null currency set counts as containing every currency.
        if (currencySet != null) {
            return currencySet.contains(orgCurId);
        } else {
            return true;
        }
    }

    /**
     * 按币别汇总生成凭证分录
     */
    public void sumTransByBCAndUnit(HashMap<String, YearProfitAcctDTO> sumMap, VoucherInfo vch) {
        if (!sumMap.isEmpty()) {
            for (YearProfitAcctDTO value : sumMap.values()) {
                // vch is reassigned because addPlacctEntry may return a new voucher after a batch
                // save, and later entries must go to that one.
                vch = addPlacctEntry(vch, value);
            }
        }
    }

    private VoucherInfo addPlacctEntry(VoucherInfo vch, YearProfitAcctDTO yearProfitAcctDTO) {
        // Nothing is added when needGenVchEntry is false.
        if (yearProfitAcctDTO.needGenVchEntry()) {
            // The batch check runs before the entry is created, so the voucher is saved when it
            // holds exactly batchSize entries, before the next one is added.
            vch = appendEntrySave(vch);
            VoucherEntryInfo entry = vch.createNewEntry();
            entry.setOrg(vch.getOrg());
            entry.setPeriod(vch.getPeriod());
            BalanceService.fillPlVchEntry(this.info, entry, yearProfitAcctDTO);
        }
        return vch;
    }

    /**
     * 如果[凭证分录条数 = 分批存储阈值]，那么拆凭证，先存这部分凭证分录
     * @param vch 当前组正在使用的凭证
     * @return 原始凭证或者新建的凭证
     */
    private VoucherInfo appendEntrySave(VoucherInfo vch) {
        VoucherEntryCollection entries = vch.getEntries();
        // 判断条数
        if (entries.size() == this.batchSize) {
            final long batchEntrySaveStart = System.currentTimeMillis();
            this.isHugeEntries = true;

            // Accounts of the entries are loaded through the inherited getAccountMap so
            // setExpireDate can use them on this voucher.
            List<Long> accountIds = new ArrayList<>(2);
            for (VoucherEntryInfo entry : vch.getEntries()) {
                accountIds.add(entry.getAccount());
            }

            // 查询科目对象
            Map<Long, DynamicObject> accountMap = getAccountMap(accountIds);
            setExpireDate(vch, accountMap);
            DynamicObject voucher = vch.toDynamicObject();
            DynamicObjectType vchDType = voucher.getDynamicObjectType();
            // save_rows only feeds the log with a running count of entries saved this way.
            save_rows = save_rows + batchSize;
            logger.info("[trans_pl_huge_rows][save_rows]: {}", save_rows);

            // The save runs in its own new transaction, and the head row is deleted right after,
            // so only the entry rows of this chunk stay in the database.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    BusinessDataWriter.save(vchDType, new Object[]{voucher});
                    DB.execute(DBRoute.of("gl"),
                            "delete from t_gl_voucher where fid=?", new Object[]{voucher.getPkValue()});
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }

            // Records the saved entry ids so updateSeq can renumber them and deleteDirtyEntryRows
            // can find their voucher.
            addToAccountNumberSortMap(vch);

            final long batchEntrySaveEnd = System.currentTimeMillis();
            long saveCost = batchEntrySaveEnd - batchEntrySaveStart;
            this.saveCostTotal += saveCost;
            logger.info("[trans_pl_huge_rows][batchEntrySave]cost: {}", saveCost);
            // voucherInfoDTO supplies the voucher that receives further entries.
            return voucherInfoDTO.resetVoucherInfo(vch);
        }
        return vch;
    }

    private void addToAccountNumberSortMap(VoucherInfo vch) {
        DynamicObject voucher = vch.toDynamicObject();
        Object vid = voucher.getPkValue();
        VoucherEntryCollection entries = vch.getEntries();
        // Entries are filed under the voucher's PK; computeIfAbsent keeps ids recorded by earlier
        // calls for the same PK.
        Map<String, Set<Long>> accountNumberEntryIdsMap = this.transPLAccountNumberSortMap.computeIfAbsent((Long) vid, k -> new TreeMap<String, Set<Long>>());
        for (VoucherEntryInfo voucherEntryInfo : entries) {
            Long entryId = voucherEntryInfo.getEntryId();
            String accNumber = voucherEntryInfo.getAccNumber();
            accountNumberEntryIdsMap.computeIfAbsent(accNumber, k -> new LinkedHashSet<Long>()).add(entryId);
        }
    }

    private void putPlSum(BalanceDTO balanceDTO, Map<String, HashMap<String, BigDecimal>> plSumMap) {
        // 查询中带上了计量单位的条件，此处需要拼计量单位
        long grpIdKey = this.info.getAssgrpId() > 0 ? getYearAssitGrpIdNew(this.info.getAssgrpId()) : getYearAssitGrpIdNew(balanceDTO.getGrpId());
        // The unit joins the key only if the scheme includes it; otherwise 0 is used, so rows
        // differing only in unit are summed together.
        long measureUnitKey = this.info.isContainPLUnit(balanceDTO.getMeasureunitId()) ? balanceDTO.getMeasureunitId() : 0L;
        String key = BalanceService.appendSumKey(balanceDTO, grpIdKey, measureUnitKey);
        BalanceService.updatePlSumMap(key, plSumMap, balanceDTO.getSumMap());
    }

    /**
     * 获取结转损益后生成的本年利润属性的辅助项组ID
     */
    private long getYearAssitGrpIdNew(long grpId) {
        // Only ids converted in the current batch, plus 0, are present because assistValueMap is
        // cleared per batch; a miss stops the run.
        Long newAssgrpId = this.assistValueMap.get(grpId);
        if (null == newAssgrpId){
            if (DebugTrace.enable()) {
                logger.info("assistValueMap: " + assistValueMap);
            }
            throw new RuntimeException("The assgrp id corresponding to this year's profit was not found in assistValueMap. ");
        }
        return this.assistValueMap.get(grpId);
    }

    /**
     * 根据余额判断是否贷记
     */
    private boolean isCreDC(BalanceDTO balanceDTO) {
        // Uses the first non-zero of local amount, original amount and quantity; e.g. local 0,
        // original 0, quantity 5 gives true, local -3 gives false whatever the others are, and all
        // zero gives false.
        if (BigDecimal.ZERO.compareTo(balanceDTO.getLoc()) < 0) {
            return true;
        } else if (BigDecimal.ZERO.compareTo(balanceDTO.getLoc()) == 0) {
            if (BigDecimal.ZERO.compareTo(balanceDTO.getOrg()) < 0) {
                return true;
            } else if (BigDecimal.ZERO.compareTo(balanceDTO.getOrg()) == 0) {
                return BigDecimal.ZERO.compareTo(balanceDTO.getQty()) < 0;
            }
        }
        return false;
    }

    private void setVoucherEntryInfoByAcctdc(VoucherInfo vch, BalanceDTO balanceDTO) {
        // A row whose needGenVchEntry is false gets no entry here but was already summed by
        // putPlSum.
        if (balanceDTO.needGenVchEntry()) {
            // The reassigned vch is used for this entry only and is not returned to the caller.
            vch = appendEntrySave(vch);
            VoucherEntryInfo preEntry = vch.createNewEntry();
            preEntry.setOrg(vch.getOrg());
            preEntry.setPeriod(vch.getPeriod());
            balanceDTO.fillVchEntry(this.info, preEntry);
        }
    }
}
