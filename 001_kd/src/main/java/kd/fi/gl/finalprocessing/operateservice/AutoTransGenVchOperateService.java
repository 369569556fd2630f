/*
 * Builds one general-ledger voucher from an automatic transfer scheme (entity gl_autotrans) during
 * final processing. initField creates the scheme wrappers and an assist-group batch replacer.
 * constructVoucher then fills the voucher head and calls createVoucherEntries. That method parses
 * every row expression, resolves each row's account to leaf accounts, and processes the rows in
 * three passes: trans-out amounts, then trans-in amounts that can depend on the trans-out totals,
 * then remainder rows that balance the two sides. Every pass turns AmountInfo lists into entries
 * through the same percent, debit/credit and entry-creation steps, and one BalanceInfo per side
 * accumulates the totals. The entries are then sorted and merged, and after saving,
 * afterSaveVoucher links each saved voucher back to its scheme.
 */
package kd.fi.gl.finalprocessing.operateservice;

import com.google.common.base.Strings;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.ext.fi.accountref.AccountVersionReplaceParam;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.flex.FlexService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.bd.util.BdBusinessDataServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.PerformanceWatch;
import kd.fi.bd.util.flex.FlexValueReader;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.autotrans.BalanceInfo;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.autotrans.TransOutBalance;
import kd.fi.gl.autotrans.TransOutBalanceKey;
import kd.fi.gl.autotrans.TransOutBalanceSummary;
import kd.fi.gl.autotrans.TransOutSumField;
import kd.fi.gl.bean.GlVoucherField;
import kd.fi.gl.business.service.BatchReplacerFactory;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.common.VoucherEntryCollection;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.constant.basedata.CurrencyConstant;
import kd.fi.gl.constant.basedata.MeasureUnitConstant;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.finalprocess.constant.AutoTransConstant;
import kd.fi.gl.finalprocess.entrysort.EntrySortFactory;
import kd.fi.gl.finalprocess.entrysort.IVoucherEntrySort;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocess.info.scheme.AutoTransScheme;
import kd.fi.gl.finalprocess.info.scheme.DynamicEntryRow;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import kd.fi.gl.finalprocess.merge.EntryMergeOption;
import kd.fi.gl.finalprocess.merge.VoucherEntryDSMergeHelper;
import kd.fi.gl.finalprocess.service.impl.AutoTransService;
import kd.fi.gl.finalprocessing.info.AutoTransGenVchInfo;
import kd.fi.gl.finalprocessing.parser.autotrans.AutoTransAssgrpExpParser;
import kd.fi.gl.finalprocessing.parser.autotrans.AutoTransBcmFormulaParser;
import kd.fi.gl.finalprocessing.parser.autotrans.AutoTransCurrencyParser;
import kd.fi.gl.finalprocessing.parser.autotrans.AutoTransFormulaValueParser;
import kd.fi.gl.finalprocessing.parser.autotrans.AutoTransPercentExpParser;
import kd.fi.gl.finalprocessing.parser.autotrans.AutoTransRptExpParser;
import kd.fi.gl.finalprocessing.parser.result.AutoTransDataFormula;
import kd.fi.gl.finalprocessing.validate.AutoTransGenVchValidator;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.AssgrpRelationUtil;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.DataSetHelper;
import kd.fi.gl.util.ExcelUtils;
import kd.fi.gl.util.FinalProcessUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.NumberFormatUtil;
import kd.fi.gl.util.replace.AssgrpBatchReplacer;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 自动转账方案生成凭证
 */
public class AutoTransGenVchOperateService extends AbstractFinalProcessingOperateService {

    private static final Log logger = LogFactory.getLog(AutoTransGenVchOperateService.class);
    /**
     * Entry count at which createSingleVoucherEntry flushes and appends the entries built so far
     * when merging is off. It is written only by the configuration observer in the static block
     * below, so it holds whatever value that callback last delivered.
     */
    private static int PRE_SAVE_THRESHOLD;

    /**
     * Wraps the scheme data entity and the operation options. It supplies the voucher head,
     * period, base currency, account table and common-assist settings that nearly every method
     * reads. initField sets it, so no other method may run before initField.
     */
    private AutoTransGenVchInfo schemeInfo;
    /**
     * Used here only for the versioned account table id that getTransOutAmountInfos passes to the
     * balance query.
     */
    private AutoTransService autoTransService;
    /**
     * Collects entries together with their account's flex fields so that assist groups are
     * replaced in bulk. It must be flushed before entries are merged, sorted or pre-saved, so that
     * those steps see the replaced group ids.
     */
    private AssgrpBatchReplacer<VoucherEntryInfo> assgrpBatchReplacer;

    /**
     * Scheme wrapper used for the permission check on row accounts, the current period id in
     * getLeafAccountIds and the organisation of the Excel flex reader.
     */
    AutoTransScheme autoTransScheme;


    private static final String entityName = "gl_autotrans";
    /**
     * Property names read from each scheme entry row: row key, assist transfer type, data source
     * type, currency id, unit id, currency amount precision and debit/credit setting. For the
     * assist type, "2" takes group ids from the row's parsed assist setting, and "1" derives them
     * from balance groups.
     */
    private static final String Key_RowId = "autorowid";
    private static final String Key_AssgrpType = "assisttranstype";
    private static final String Key_DataType = "datasourcetype";
    private static final String Key_CurrencyId = "currencyid_id";
    private static final String Key_UnitId = "measureunitid_id";
    private static final String Key_CurrencyScale = "currencyid.amtprecision";
    private static final String Key_DcType = "dc";

    private static final String KEY_SEQ = "seq";// 凭证分录序号

    /**
     * Transfer type value that makes getLeafAccountIds narrow child accounts by account type and
     * by the ischangecurrency flag.
     */
    private static final String TRANSFER_TYPE_TRANS_PL = "2";


    static {
        // The key is built once, when the class is initialised, from the tenant of the request
        // that is current at that moment. Every later instance therefore observes the same key.
        String mcKey = String.format("%s_%s", RequestContext.get().getTenantId(), "fi.gl.autotrans.presave");
        // The observer is registered with 100000 as its default. Each change delivered for the key
        // is logged and copied into the static threshold shared by all instances.
        ConfigurationUtil.observeInteger(mcKey, 100000, newVal -> {
            logger.info("[gl_autotrans]detect threshold changed:"+newVal);
            PRE_SAVE_THRESHOLD = newVal;
        });
    }

    //每一行科目对应被转出的末级科目{结转行：[末级科目1,2,3]}
    private Map<String, Set<Long>> row2accountIds;
    //按相同编码末级科目结转的结转入行
    private Set<String> sameNumberInRow;

    /**
     * Leaf account id to account number. createVoucherEntries clears it before each rebuild.
     */
    private Map<Long, String> accountId2number = new HashMap<>();

    /**
     * Leaf account id to long number. compareAccountNumberAndWriteRelationMap reads it to match
     * trans-out and trans-in leaves by their trailing number.
     */
    private Map<Long, String> accountId2Longnumber = new HashMap<>();

    /**
     * Leaf account id to its dc value. handleDcByScheme and isChangeDC read it first and load the
     * account from cache only on a miss.
     */
    private Map<Long, BigDecimal> accountId2dc = new HashMap<>();

    /**
     * Trans-in leaf account id to the trans-out leaf accounts whose numbers matched it. Filled
     * only in leaf-to-leaf mode, and read to sum or route balances per trans-in account.
     */
    private Map<Long, Set<Long>> accountId2opAccountIds = new HashMap<>();

    /**
     * Leaf account id to the flex field names of its check items. getAutoAssgrpTransInAssgrpIds
     * uses it to decide which assist values a trans-in entry can carry.
     */
    private Map<Long, Set<String>> accountId2flexs = new HashMap<>();

    /**
     * Loaded account objects for leaf accounts. They provide the flex fields in
     * createSingleVoucherEntry and the currency settings in splitLocAndOriAmount. An account
     * missing here is skipped by splitLocAndOriAmount.
     */
    private Map<Long, DynamicObject> accountId2Dyn = new HashMap<>();

    /**
     * Per-instance cache for getPrecision, so that each unit's precision is loaded once.
     */
    private Map<Long, Integer> measureunit2precision = new HashMap<>();

    //每一行的辅助项要素{结转行：辅助项要素}
    private Map<String, FinalProcessAssgrp> row2assgrp;
    //每一行凭证值{结转行：金额解析}
    private Map<String, AutoTransDataFormula> row2formula;
    //报表取数结果
    private Map<String, Object> rptReturnData;
    //每一行的汇率{结转行：汇率}
    private Map<String, BigDecimal> row2rate;
    //转出辅助项{辅助项id：辅助项数据}
    private Map<Long, FlexEntireData> transOutAssgrp2FlexEntries;
    //每一行的占比{结转行id：占比}
    private Map<String, BigDecimal> row2percent;
    //每一行的取业务模型数据{结转行：金额解析}
    private Map<String, BigDecimal> row2bcmFormulaCalculateInfo;




    //解析金额和辅助项
    private void parseExp() {

        //辅助项
        AutoTransAssgrpExpParser assgrpExpParser = new AutoTransAssgrpExpParser(schemeInfo);
        // Every parser reads the same schemeInfo and keys its result by row id, except the report
        // parser, which returns one map with dimension and row sections. All later steps look rows
        // up in these maps, so parseExp must finish before any row is processed.
        row2assgrp = assgrpExpParser.parse();
        //自定义取数
        AutoTransFormulaValueParser formulaValueParser = new AutoTransFormulaValueParser(schemeInfo);
        // Per-row formula definitions for the custom-value data types. getFormulaValue returns
        // null for a row that has no entry here.
        row2formula = formulaValueParser.parse();
        //汇率
        AutoTransCurrencyParser currencyParser = new AutoTransCurrencyParser(schemeInfo);
        // Per-row rates. They are handed to DynamicEntryRow through getEntryRowInitContext and
        // multiplied into the Excel and report sums.
        row2rate = currencyParser.parse();
        //占比
        AutoTransPercentExpParser percentExpParser = new AutoTransPercentExpParser(schemeInfo);
        // Per-row percent. handleAmountByScheme applies it to every amount before the debit/credit
        // step.
        row2percent = percentExpParser.parse();
        //报表数据取值
        AutoTransRptExpParser rptExpParser = new AutoTransRptExpParser(schemeInfo);
        // Holds the sections "dimensions", "entryrows", "entryfixrows" and "dimMap", which
        // getRptExpValue reads by those names.
        rptReturnData = rptExpParser.parse();
        //取业务模型数据
        AutoTransBcmFormulaParser bcmFormulaParser = new AutoTransBcmFormulaParser(schemeInfo);
        // Results are keyed by row id plus "_IN" or "_OUT", the suffix that getBCMFormulaValue
        // appends.
        row2bcmFormulaCalculateInfo = bcmFormulaParser.parse();
    }

    //生成分录
    private List<VoucherInfo> createVoucherEntries() {
        // This is the same VoucherInfo that constructVoucherHead filled. Every entry is created on
        // it, so the head must be built first.
        VoucherInfo voucherHead = schemeInfo.getVoucherInfo();
        DynamicObject scheme = schemeInfo.getDataEntity();
        DynamicObjectCollection schemeEntries = scheme.getDynamicObjectCollection("autotransentry");

        // Must run before getRowIdAndLeafActMap and before the passes, because all of them read
        // the per-row maps that parseExp fills.
        parseExp();

        // Only the number cache is emptied here. The long-number, dc, flex and account caches keep
        // earlier entries and are only added to.
        accountId2number.clear();
        // Maps each row id to the leaf accounts that row books to. In leaf-to-leaf mode it also
        // records which trans-out leaf matches which trans-in leaf.
        row2accountIds = getRowIdAndLeafActMap(voucherHead.getOrg(), schemeEntries);

        //结转出余额
        BalanceInfo transOutSumInfo = new BalanceInfo();
        //结转入余额
        BalanceInfo transInSumInfo = new BalanceInfo();

        // First pass. Only the trans-out and out-side expression types produce entries here, and
        // their totals accumulate in transOutSumInfo, which later passes need complete.
        for (DynamicObject schemeRow : schemeEntries) {
            preCreateTransOutVoucherEntry(voucherHead, schemeRow, transOutSumInfo);
        }
        //辅助项转出数据
        Map<Long, BigDecimal> assgrp2balancne = transOutSumInfo.getAssgrp2balancne();
        // Every assist group that appeared in a trans-out balance is expanded into its flex values
        // once. getAutoAssgrpTransInAssgrpIds then builds trans-in groups from them without
        // querying again.
        transOutAssgrp2FlexEntries = parseTransOutAssgrp(assgrp2balancne.keySet());
        // Second pass. For each row the expression step and the balance trans-in step both run,
        // but the data types they handle do not overlap, so at most one of them creates entries
        // for a given row.
        for (DynamicObject schemeRow : schemeEntries) {
            preCreateExpTransInVoucherEntry(voucherHead, schemeRow, transInSumInfo);
            preCreateTransInVoucherEntry(voucherHead, schemeRow, transOutSumInfo, transInSumInfo);
        }
        // Third pass. The remainder rows need the final trans-out and trans-in totals, so they can
        // run only after every other row of the scheme has been processed.
        for (DynamicObject schemeRow : schemeEntries) {
            preCreateRemainTransInVoucherEntry(voucherHead, schemeRow, transOutSumInfo, transInSumInfo);
        }

        //统一替换分录的辅助项
        assgrpBatchReplacer.flush();
        //排序
        orderByEntry();
        // Sorting happens before merging, so the sort order decides which entry survives for each
        // merge key and the order in which the merged entries are numbered.
        combineVchEntry(voucherHead);
        List<VoucherInfo> list = new ArrayList<>();
        list.add(voucherHead);
        return list;

    }

    //结转出
    private void preCreateTransOutVoucherEntry(VoucherInfo voucherHead, DynamicObject schemeRow, BalanceInfo transOutSumInfo) {
        List<AmountInfo> amountInfos = null;
        String dataType = schemeRow.getString(Key_DataType);
        // Dispatch on the data source type. Types 5, 8, 10 and 12 read formula, report, Excel and
        // business-model values. Types 2, 3, 4, 14 and 15 read ledger balances. Any other type
        // produces nothing in this pass.
        switch (dataType) {
            case "5":
                amountInfos = getFormulaValue(schemeRow);
                break;
            case "8":
                amountInfos = getRptExpValue(schemeRow);
                break;
            case "10":
                //excel取值 方式当成有结转数据的类型来创建分录
                amountInfos = getExcelValue(schemeRow);
                break;
            case "3":
            case "4":
            case "2":
            case "14":
            case "15":
                amountInfos = getTransOutAmountInfos(schemeRow);
                break;
            case "12":
                amountInfos = getBCMFormulaValue(schemeRow);
                break;
            default:
                break;
        }
        // A null result (for example, a row with no leaf accounts or no formula) and an empty list
        // are both skipped, so no entry is created and the totals stay unchanged.
        if (amountInfos == null || amountInfos.isEmpty()) {
            return;
        }
        preCreateVoucherEntry(voucherHead, schemeRow, amountInfos, transOutSumInfo);
    }

    /**
     * 获取业务模型取值方式的金额
     * @param schemeRow
     * @return
     */
    private List<AmountInfo> getBCMFormulaValue(DynamicObject schemeRow) {
        List<AmountInfo> amountInfoList = new LinkedList<>();
        // The result key carries "_IN" for data type 13 and "_OUT" for everything else. A row of
        // type 12 therefore reads rowId + "_OUT".
        String transDir = schemeRow.getString(Key_DataType).equals("13")?"_IN":"_OUT";
        String bcmFormula = schemeRow.getString(AutoTransConstant.Entry_AMT_FORMULA.key);
        // A row without a business-model formula yields an empty list, which the caller treats as
        // nothing to book.
        if(StringUtils.isEmpty(bcmFormula)) return  amountInfoList;
        Set<Long> assgrpIds = null;
        String rowId = schemeRow.getString(Key_RowId);
        // Only when the assist type is "2" does the split use the row's configured group ids.
        // Otherwise the ids stay null and the split books group 0.
        if ("2".equals(schemeRow.getString(Key_AssgrpType))) {
            FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
            if (Objects.nonNull(finalProcessAssgrp)) {
                assgrpIds = finalProcessAssgrp.getHgIds();
            }
        }
        // The single computed amount is spread evenly over the row's leaf accounts, assist groups
        // and common-assist combinations, and the last share takes the rounding remainder.
        amountInfoList = splitAmountByRowAccountsAndAssgrps(row2bcmFormulaCalculateInfo.get(rowId+transDir), schemeRow, row2accountIds.get(rowId), assgrpIds, null);
        return amountInfoList;
    }


    //{结转入 取表达式中取数据}
    private void preCreateExpTransInVoucherEntry(VoucherInfo voucherHead, DynamicObject schemeRow, BalanceInfo transInSumInfo) {
        List<AmountInfo> amountInfos = null;
        String dataType = schemeRow.getString(Key_DataType);
        // Out-side expression types mirror the first pass for the trans-in side: 6 reads formulas,
        // 9 reads reports, 11 reads Excel and 13 reads business-model values. Their totals
        // accumulate in transInSumInfo.
        switch (dataType) {
            case "6":
                //取函数
                amountInfos = getFormulaValue(schemeRow);
                break;
            case "9":
                //取报表数据
                amountInfos = getRptExpValue(schemeRow);
                break;
            case "11":
                //excel取值
                amountInfos = getExcelValue(schemeRow);
                break;
            case "13":
                amountInfos = getBCMFormulaValue(schemeRow);
                break;
            default:
                break;
        }
        if (amountInfos == null || amountInfos.isEmpty()) {
            return;
        }
        preCreateVoucherEntry(voucherHead, schemeRow, amountInfos, transInSumInfo);
    }

    //{结转入}
    private void preCreateTransInVoucherEntry(VoucherInfo voucherHead, DynamicObject schemeRow,
                                              BalanceInfo transOutSumInfo, BalanceInfo transInSumInfo) {
        List<AmountInfo> amountInfos = null;
        String dataType = schemeRow.getString(Key_DataType);
        // Only type 1 is handled here. Its amounts come from the complete trans-out totals, which
        // is why it runs after the first pass.
        switch (dataType) {
            case "1":
                //结转入
                amountInfos = getTransInAmountInfos(transOutSumInfo, schemeRow);
                break;
            default:
                break;
        }
        if (amountInfos == null || amountInfos.isEmpty()) {
            return;
        }
        preCreateVoucherEntry(voucherHead, schemeRow, amountInfos, transInSumInfo);
    }

    //{剩余转出 取表达式中依赖全部结转数据}
    private void preCreateRemainTransInVoucherEntry(VoucherInfo voucherHead, DynamicObject schemeRow,
                                                    BalanceInfo transOutSumInfo, BalanceInfo transInSumInfo) {
        List<AmountInfo> amountInfos = null;
        String dataType = schemeRow.getString(Key_DataType);
        String rowId = schemeRow.getString(Key_RowId);
        switch (dataType) {
            case "7":
                //剩余转出
                BigDecimal remainDebitAmount = transOutSumInfo.getDebitLocalSum().add(transInSumInfo.getDebitLocalSum());
                BigDecimal remainCreditAmount = transOutSumInfo.getCreditLocalSum().add(transInSumInfo.getCreditLocalSum());
                BigDecimal remainAmount = remainDebitAmount.subtract(remainCreditAmount);
                // A zero remainder creates no entry, so a scheme that already balances gets no
                // remainder line.
                if (remainAmount.compareTo(BigDecimal.ZERO) != 0) {
                    Set<Long> assgrpIds = null;
                    FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
                    if (Objects.nonNull(finalProcessAssgrp)) {
                        assgrpIds = finalProcessAssgrp.getHgIds();
                    }
                    // The remainder is split like a custom-assist amount: over the row's leaf
                    // accounts and the group ids parsed for the row, or over group 0 when none are
                    // parsed.
                    amountInfos = splitAmountByRowAccountsAndAssgrps(remainAmount, schemeRow, row2accountIds.get(rowId), assgrpIds, null);
                }
                break;
            default:
                break;
        }
        if (amountInfos == null || amountInfos.isEmpty()) {
            return;
        }
        preCreateVoucherEntry(voucherHead, schemeRow, amountInfos, transInSumInfo);
    }

    //生成并暂存分录
    private void preCreateVoucherEntry(VoucherInfo voucherHead, DynamicObject schemeRow,
                                       List<AmountInfo> amountInfos, BalanceInfo balanceInfo) {
        // With debug tracing on, every raw amount list is logged with the row's sequence number
        // before percent and direction are applied.
        if (DebugTrace.enable()) {
            logger.info(String.format("amount trans at the row number %s :\n%s",
                    schemeRow.getString(KEY_SEQ), AmountInfo.displayInfos(amountInfos)));
        }
        String desc = schemeRow.getString("autodescription");

        // A blank row description falls back to the scheme's default entry description, so every
        // entry of the row shares one text.
        if (StringUtils.isBlank(desc)) {
            desc = schemeInfo.getEntryDefaultDesc();
        }

        AmountInfo usedAmount;

        for (AmountInfo amount : amountInfos) {
            // Percent and direction are applied before the zero test. An amount that becomes zero
            // in amount, original amount and quantity is dropped and never reaches the totals.
            handleAmountByScheme(schemeRow, amount);
            if (amount.getLocAmount().compareTo(BigDecimal.ZERO) == 0 && amount.getOriAmount().compareTo(BigDecimal.ZERO) == 0
                    && amount.getQty().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            usedAmount = createSingleVoucherEntry(voucherHead, desc, amount, schemeRow.getInt(KEY_SEQ));
            // Totals are updated with the adjusted amount after the entry is created, so the
            // remainder pass sees signed and percent-scaled values.
            balanceInfo.update(usedAmount);
        }
    }

    private void handleAmountByScheme(DynamicObject schemeRow, AmountInfo amount) {
        String rowId = schemeRow.getString(Key_RowId);
        //方案行指定了币种时使用方案行的币种
        amount.setCrrencyId(schemeRow.getLong(Key_CurrencyId) == 0? amount.getCrrencyId():schemeRow.getLong(Key_CurrencyId));

        // A row without a percent entry passes zero to multiplyPercent. How zero is treated is
        // decided by AmountInfo.
        BigDecimal percent = Optional.ofNullable(row2percent.get(rowId)).orElse(BigDecimal.ZERO);
        int oriScale = schemeRow.getInt(Key_CurrencyScale);
        // Local amounts round to the base currency's amount precision, and original amounts round
        // to the row currency's precision.
        int locScale = schemeInfo.getBaseCurrencyDyn().getInt("amtprecision");
        Long measureUnitID = amount.getMeasureUnitID();
        // A quantity scale of -1 is passed when the amount has no unit (id 0). Otherwise the
        // unit's precision is loaded from cache.
        int qtyScale = -1;
        if(measureUnitID != 0){
            DynamicObject measure = BusinessDataServiceHelper.loadSingleFromCache(amount.getMeasureUnitID(), "bd_measureunits");
            qtyScale = measure.getInt("precision");
        }
        amount.multiplyPercent(percent, locScale, oriScale,qtyScale);
        //根据方案行的借贷设置处理
        handleDcByScheme(schemeRow, amount);
    }

    /**
     * 根据方案行的借贷方向设置分录的借贷方向，并处理金额正负号。
     * @param schemeRow
     * @param amount
     */
    private void handleDcByScheme(DynamicObject schemeRow, AmountInfo amount) {
        // 空或"0"为自动
        String dcType = schemeRow.getString(Key_DcType);
        // A blank setting or "0" means the direction is automatic. An entry direction of "1" is
        // booked on the debit side and "-1" on the credit side in createSingleVoucherEntry.
        boolean isAutoDc = StringUtils.isBlank(dcType) || "0".equals(dcType);
        String dataType = schemeRow.getString(Key_DataType);
        Long accountId = amount.getAccountId();
        // The account's dc comes from the cached value or from the cached account. Its string form
        // is compared with "1" and "-1" in the cases below.
        String accountDc = Optional.ofNullable(accountId2dc.get(accountId))
                .orElseGet(() -> BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview").getBigDecimal(
                        "dc")).toString();
        // Automatic direction starts as debit. Each case then decides the final side and whether
        // the amounts must change sign to keep their meaning on that side.
        String dc = isAutoDc ? "1" : dcType;

        BigDecimal oriAmount = amount.getOriAmount();
        BigDecimal locAmount = amount.getLocAmount();

        // Data type 4 keeps the amounts when the entry is a debit and negates them when it is a
        // credit. Type 3 defaults to credit and negates the amounts and the quantity when it is
        // forced to debit.
        switch (dataType) {
            case "4"://结转贷方
                if ("-1".equals(dc)) {
                    locAmount = locAmount.negate();
                    oriAmount = oriAmount.negate();
                }
                break;
            case "3"://结转借方
                if (isAutoDc) {
                    dc = "-1";
                }
                if ("1".equals(dc)) {
                    locAmount = locAmount.negate();
                    oriAmount = oriAmount.negate();
                    amount.setQty(amount.getQty().negate());
                }
                break;
            // Balance types 2, 14 and 15 first make the amount non-negative and pick the opposite
            // side. For example, a balance of 500 becomes a credit of 500, and -200 becomes a
            // debit of 200. If a fixed direction differs from that side, the amounts and quantity
            // are negated again, for example a debit of -500.
            case "2"://结转所有
            case "15"://结转负数余额
            case "14"://结转正数余额
                String autoDc = locAmount.compareTo(BigDecimal.ZERO) >= 0 ? "-1" : "1";
                if (locAmount.compareTo(BigDecimal.ZERO) < 0) {
                    locAmount = locAmount.negate();
                    oriAmount = oriAmount.negate();
                    amount.setQty(amount.getQty().negate());
                }
                if (isAutoDc) {
                    dc = autoDc;
                } else {
                    if (!dc.equals(autoDc)) {
                        locAmount = locAmount.negate();
                        oriAmount = oriAmount.negate();
                        amount.setQty(amount.getQty().negate());
                    }
                }
                break;
            // Value types 5, 8, 10 and 12 book automatically on the side opposite to the account's
            // dc. Any fixed direction equal to the account's dc negates the amounts. The quantity
            // is not touched here; the splits flip it ahead of time through isChangeDC.
            case "5":
            case "8":
            case "10":
            case "12":
                if (isAutoDc && "1".equals(accountDc)) {
                    dc = "-1";
                }
                if (dc.equals(accountDc)) {
                    locAmount = locAmount.negate();
                    oriAmount = oriAmount.negate();
                }
                break;
            // Value types 6, 9, 11 and 13 book automatically on the account's own side. A fixed
            // direction on the other side negates the amounts.
            case "11":
            case "9":
            case "6":
            case "13":
                if (isAutoDc) {
                    dc = accountDc;
                }
                if (!dc.equals(accountDc)) {
                    locAmount = locAmount.negate();
                    oriAmount = oriAmount.negate();
                }
                break;
            // A trans-in row defaults to the account's side, and the amounts are negated whenever
            // the final side is debit ("1").
            case "1"://结转入
                if (isAutoDc) {
                    dc = accountDc;
                }
                if ("1".equals(dc)) {
                    locAmount = locAmount.negate();
                    oriAmount = oriAmount.negate();
                }
                break;
            // For the remainder with automatic direction, a non-negative amount goes to credit and
            // a negative one stays debit, both as absolute values. With a fixed direction, the
            // amounts are negated only when it is debit.
            case "7":
                if (isAutoDc) {
                    if (locAmount.compareTo(BigDecimal.ZERO) >= 0) {
                        dc = "-1";
                    }
                    locAmount = locAmount.abs();
                    oriAmount = oriAmount.abs();
                } else {
                    if ("1".equals(dc)) {
                        locAmount = locAmount.negate();
                        oriAmount = oriAmount.negate();
                    }
                }
                break;
            default:
                break;
        }

        amount.setLocAmount(locAmount);
        amount.setOriAmount(oriAmount);
        // A rate already set by the split is kept. Otherwise it is derived from the adjusted
        // amounts, or left at zero when the original amount is zero, and stored as an absolute
        // value so the sign changes above do not make it negative.
        if(amount.getRate() == null){
            BigDecimal rate = BigDecimal.ZERO;
            if(BigDecimal.ZERO.compareTo(oriAmount) != 0){
                // The row currency wins over the amount's currency when it is set, matching the
                // override done in handleAmountByScheme.
                long currencyId = schemeRow.getLong(Key_CurrencyId)==0? amount.getCrrencyId():schemeRow.getLong(Key_CurrencyId);
                rate = calRate(oriAmount, locAmount,currencyId);
            }

            amount.setRate(rate.abs());
        }
        amount.setDc(dc);
    }

    //创建单条分录
    private AmountInfo createSingleVoucherEntry(VoucherInfo voucherHead, String desc, AmountInfo amount, int templateSeq) {
        // Creates the entry on the voucher head and copies the account, group, currency, rate,
        // unit and each common-assist id from the amount.
        VoucherEntryInfo voucherEntry = voucherHead.createNewEntry();
        voucherEntry.setDesc(desc);
        voucherEntry.setAccount(amount.getAccountId());
        voucherEntry.setAssgrp(amount.getAssgrpId());
        voucherEntry.setCurency(amount.getCrrencyId());
        voucherEntry.setLocRate(amount.getRate());
        voucherEntry.setUnit(amount.getMeasureUnitID());
        Map<Integer, Long> comAssistIdMap = amount.getComAssistIdMap();
        for (Map.Entry<Integer, Long> comAssistIdEntry : comAssistIdMap.entrySet()) {
            voucherEntry.setComAssist(comAssistIdEntry.getKey(), comAssistIdEntry.getValue());
        }

        DynamicObject currencyDyo = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", new QFilter("id", "=", amount.getCrrencyId()).toArray());
        DynamicObject unitDyo = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunits", new QFilter("id", "=", amount.getMeasureUnitID()).toArray());

        // When the currency or unit cannot be loaded, price and quantity round to 4 decimals.
        int priceScale = (currencyDyo == null) ? 4 : currencyDyo.getInt(CurrencyConstant.Entity_Price_Scale.key);
        int qtyScale = (unitDyo == null) ? 4 : unitDyo.getInt(MeasureUnitConstant.Entity_QTY_Scale.key);

        // A missing price is derived as original amount / quantity with rounding mode 4, the
        // half-up constant. For example, 1000 / 40 gives a price of 25.
        if (amount.getPrice().compareTo(BigDecimal.ZERO) == 0 && amount.getQty().compareTo(BigDecimal.ZERO) != 0) {
            voucherEntry.setPrice(amount.getOriAmount().divide(amount.getQty(), priceScale, 4));
        } else {
            voucherEntry.setPrice(amount.getPrice());
        }
        // The price is stored as an absolute value, because the direction sign changes in
        // handleDcByScheme can make the source amounts negative.
        voucherEntry.setPrice(voucherEntry.getPrice().abs());

        // A missing quantity is derived as original amount / price. For example, 1000 / 25 gives
        // 40. A non-zero quantity or a zero price keeps the amount's quantity.
        if (amount.getQty().compareTo(BigDecimal.ZERO) == 0 && amount.getPrice().compareTo(BigDecimal.ZERO) != 0) {
            voucherEntry.setQty(amount.getOriAmount().divide(amount.getPrice(), qtyScale, 4));
        } else {
            voucherEntry.setQty(amount.getQty());
        }

        voucherEntry.setTemplateSeq(templateSeq);
        String dc = amount.getDc();
        voucherEntry.setEntryDC(dc);
        // Direction "1" fills the first (debit) amount slots and anything else fills the second
        // (credit) slots. combineVchEntry reads the rate back from the same side.
        if ("1".equals(dc)) {
            voucherEntry.setLocAmt(amount.getLocAmount(), BigDecimal.ZERO);
            voucherEntry.setOriAmt(amount.getOriAmount(), BigDecimal.ZERO);
        } else {
            voucherEntry.setLocAmt(BigDecimal.ZERO, amount.getLocAmount());
            voucherEntry.setOriAmt(BigDecimal.ZERO, amount.getOriAmount());
        }
        List<String> flexFields = AccountUtils.extractAssistItemFlexFields(accountId2Dyn.get(amount.getAccountId()));
        // The group is queued for replacement together with the account's flex fields rather than
        // written now. The flush before sorting or pre-saving applies it.
        assgrpBatchReplacer.addReplace(voucherEntry, flexFields, voucherEntry.getAssgrp());

        //不合并分录时，分录数超过阈值则先提交已有分录
        if(voucherHead.getEntries().size() >= PRE_SAVE_THRESHOLD && !isMerge()){
            logger.info("[gl_autotrans]: entries exceed threshold, execute presave.");
            this.assgrpBatchReplacer.flush();
            voucherHead.appendSave();
        }
        return amount;
    }

    private List<AmountInfo> getTransInAmountInfos(BalanceInfo transOutSumInfo, DynamicObject schemeRow) {
        String rowId = schemeRow.getString(Key_RowId);
        String assgrpType = schemeRow.getString(Key_AssgrpType);
        // Leaf-to-leaf routing needs the scheme option and also this row's membership in
        // sameNumberInRow, which getRowIdAndLeafActMap fills only for trans-in rows that got
        // matched accounts.
        boolean isLeafTrans = schemeInfo.isLeafToLeaf() && sameNumberInRow != null && sameNumberInRow.contains(rowId);
        Set<Long> accountIds = row2accountIds.get(rowId);
        // A trans-in row without leaf accounts returns null, which the caller treats as no
        // entries.
        if (accountIds == null || accountIds.isEmpty()) {
            return null;
        }

        Map<Long, Long> account2MeasureunitGroup = new HashMap<>(accountIds.size());
        // Unit groups are looked up only when balances broken down by unit exist. They cover the
        // trans-in accounts and every trans-out account, so the splits can compare a trans-in
        // account's group with its source's group.
        if (!CollectionUtils.isEmpty(transOutSumInfo.getAccount2assgrp2measureunit2balance())) {
            List<Long> accts = new ArrayList<>(accountIds.size());
            accts.addAll(accountIds);
            transOutSumInfo.getAccount2assgrp2measureunit2balance().keySet().forEach(e -> accts.add(e));
            // 科目 -> 计量单位组
            account2MeasureunitGroup = getAccount2MeasureunitGroup(accts);
        }

        List<AmountInfo> amountInfos = new ArrayList<>(accountIds.size());
        TransOutBalanceSummary transOutBalanceSummary = transOutSumInfo.getTransOutBalanceSummary();
        // Four cases. Leaf-to-leaf or average spreading is combined with assists taken from the
        // balances (type "1") or from the row. Within each case, common assists are grouped from
        // the balances when the row selects none.
        if (isLeafTrans) {
            if ("1".equals(assgrpType)) {
                if(isAutoGenComAssist(schemeRow)){
                    // Balances are grouped by every field. Each table row is one common-assist
                    // combination, and its map is passed as the balance source so that the
                    // resulting entries carry that combination.
                    Map<TransOutBalanceKey, TransOutBalance> transOutBalanceMap = transOutBalanceSummary.groupByAll();
                    Table<Map<Integer, Long>, Long, Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>>> balanceTable = parseBalanceMapByAllField(transOutBalanceMap.values());
                    for(Map.Entry<Map<Integer, Long>,Map<Long, Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>>>> balanceEntry : balanceTable.rowMap().entrySet()){
                        amountInfos.addAll(dealAmountByNumTransAndAutoAssgrp(balanceEntry.getKey(), balanceEntry.getValue(), accountIds, rowId, schemeRow, account2MeasureunitGroup));
                    }
                }else{
                    // Without grouping by common assist, the plain account, group and unit
                    // breakdown is routed, and the entries get no common-assist map.
                    amountInfos.addAll(dealAmountByNumTransAndAutoAssgrp(null, transOutSumInfo.getAccount2assgrp2measureunit2balance(), accountIds, rowId, schemeRow, account2MeasureunitGroup));

                }
            } else {
                if(isAutoGenComAssist(schemeRow)){
                    // Balances are summed per common-assist combination and account. For each
                    // trans-in account, the amounts of its matched trans-out accounts are added up
                    // and booked with that combination.
                    Map<TransOutBalanceKey, TransOutBalance> transOutBalanceMap = transOutBalanceSummary.groupByFields(TransOutSumField.COMMON_ASSIST, TransOutSumField.ACCOUNT);
                    Table<Map<Integer, Long>, Long, BigDecimal> balanceTable = parseBalanceMapByComAssistAndAcct(transOutBalanceMap.values());
                    for(Map.Entry<Map<Integer, Long>, Map<Long, BigDecimal>> balanceEntry : balanceTable.rowMap().entrySet()){
                        Map<Integer, Long> comAssistMap = balanceEntry.getKey();
                        Set<Long> tempAccounts = new HashSet<>(1);
                        for (Long accountId : accountIds) {
                            tempAccounts.clear();
                            tempAccounts.add(accountId);
                            BigDecimal accountIdsAmount = BigDecimal.ZERO;
                            //合并所有同编码科目转出
                            Set<Long> sameNumberOutAccounts = accountId2opAccountIds.get(accountId);
                            Map<Long, BigDecimal> amountMap = balanceEntry.getValue();
                            // Every trans-out leaf whose number matched this trans-in leaf
                            // contributes. For example, matches with balances 300 and 200 give one
                            // amount of 500 for the account.
                            for(Long sameNumberOutAccountId : sameNumberOutAccounts){
                                accountIdsAmount = accountIdsAmount.add(amountMap.getOrDefault(sameNumberOutAccountId,BigDecimal.ZERO));
                            }
                            amountInfos.addAll(dealAmountByNumTransAndCustomAssgrp(tempAccounts, accountIdsAmount, rowId, schemeRow, comAssistMap));
                        }
                    }
                }else{
                    Set<Long> tempAccounts = new HashSet<>(1);
                    for (Long accountId : accountIds) {
                        tempAccounts.clear();
                        tempAccounts.add(accountId);
                        Set<Long> sameNumberOutAccounts = accountId2opAccountIds.get(accountId);
                        // Without common-assist grouping, the local balance of the matched
                        // trans-out accounts is summed in one call.
                        BigDecimal accountIdsAmount = transOutSumInfo.getLocBalanceByAccountIds(sameNumberOutAccounts);
                        amountInfos.addAll(dealAmountByNumTransAndCustomAssgrp(tempAccounts, accountIdsAmount, rowId, schemeRow, null));
                    }
                }
            }
        } else {
            if ("1".equals(assgrpType)) {
                if(isAutoGenComAssist(schemeRow)){
                    Map<TransOutBalanceKey, TransOutBalance> balanceMap = transOutBalanceSummary.groupByAll();
                    Table<Map<Integer, Long>, Long, Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>>> balanceTable = parseBalanceMapByAllField(balanceMap.values());
                    for(Map.Entry<Map<Integer, Long>, Map<Long, Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>>>> balanceEntry : balanceTable.rowMap().entrySet()){
                        // Average routing: each trans-out group and unit amount is spread over all
                        // trans-in accounts of the row, once per common-assist combination found
                        // in the balances.
                        amountInfos.addAll(dealAmountByAvgTransAndAutoAssgrp(balanceEntry.getValue(), accountIds, rowId, schemeRow, account2MeasureunitGroup, balanceEntry.getKey()));
                    }
                }else{
                    Map<Long, Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>>> account2assgrp2measureunit2balance = transOutSumInfo.getAccount2assgrp2measureunit2balance();
                    amountInfos.addAll(dealAmountByAvgTransAndAutoAssgrp(account2assgrp2measureunit2balance, accountIds, rowId, schemeRow, account2MeasureunitGroup, null));
                }
            } else {
                if(isAutoGenComAssist(schemeRow)){
                    // Custom assists without common-assist selections: one amount per
                    // common-assist combination of the balances is spread over the row's accounts
                    // and groups.
                    Map<TransOutBalanceKey, TransOutBalance> transOutBalanceMap = transOutBalanceSummary.groupByFields(TransOutSumField.COMMON_ASSIST);
                    for(TransOutBalance transOutBalance : transOutBalanceMap.values()){
                        Map<Integer, Long> comAssistMap = transOutBalance.getKey().getComAssistMap();
                        amountInfos.addAll(dealAmountByAvgTransAndCustomAssgrp(transOutBalance.getAmount(), rowId, schemeRow, accountIds, comAssistMap));
                    }
                }else{
                    // Otherwise the whole trans-out closing local total becomes one amount split
                    // over the row's accounts and configured groups.
                    BigDecimal endLocalSum = transOutSumInfo.getEndLocalSum();
                    amountInfos.addAll(dealAmountByAvgTransAndCustomAssgrp(endLocalSum, rowId, schemeRow, accountIds, null));
                }
            }
        }
        return amountInfos;
    }

    private Set<Long> getAutoAssgrpTransInAssgrpIds(Long accountId, Long assgrpId, String rowId){
        // A descriptor with the assist table alias and the gl route is what
        // FlexService.saveFlexData needs to store new group combinations.
        MainEntityType mainEntity = new MainEntityType();
        mainEntity.setAlias("T_GL_ASSIST");
        mainEntity.setDBRouteKey("gl");
        Set<Long> result = new HashSet<>();
        // The trans-in account's flex fields drive everything below. If they are unknown, the
        // method returns an empty set, which the second split overload turns into group 0.
        Set<String> inAccFlexField = accountId2flexs.get(accountId);
        FlexEntireData outFlexEntireData = transOutAssgrp2FlexEntries.get(assgrpId);
        //按结转入科目的辅助项，组合结转出辅助项值与方案行指定的辅助项值
        if(Objects.nonNull(inAccFlexField)){
            Set<String> inAccDiffOutSetFlex = new HashSet<>(inAccFlexField);// in - out
            FinalProcessAssgrp inFinalProcessAssgrp = row2assgrp.get(rowId);
            List<FlexEntireData.FlexData> newFlexDatas = new ArrayList<>();
            if(Objects.nonNull(outFlexEntireData)){
                if(Objects.nonNull(inFinalProcessAssgrp)){
                    Map<String, FinalProcessAssgrp.AssgrpValues> flex2valuesTransInRow = inFinalProcessAssgrp.getFlex2values();
                    for(FlexEntireData.FlexData data : outFlexEntireData.getFlexDatas()){
                        String propId = data.getPropId();
                        FinalProcessAssgrp.AssgrpValues values = flex2valuesTransInRow.get(propId);
                        // A trans-out value is copied when the row lists the field with no values,
                        // or does not mention the field but the trans-in account has it. It is
                        // taken only if the account has the field, once per field.
                        if( (Objects.nonNull(values) && values.getValues().isEmpty())
                                ||(Objects.isNull(values) && inAccFlexField.contains(propId))){
                            if(inAccDiffOutSetFlex.remove(propId)){
                                newFlexDatas.add(data);
                            }
                        }
                    }
                }else{
                    // 取结转入科目含有的结转出辅助项
                    Set<String> inAccountFlexs = new HashSet<>(inAccFlexField);
                    // With no assist setting on the row, each trans-out value whose field the
                    // trans-in account also has is copied, and values for fields the account lacks
                    // are dropped.
                    for(FlexEntireData.FlexData data : outFlexEntireData.getFlexDatas()){
                        String propId = data.getPropId();
                        if(inAccountFlexs.remove(propId)){
                            newFlexDatas.add(data);
                        }
                    }
                }
            }else{
                // A trans-out group without flex data gets an empty holder, so buildExtAssgrp
                // still has an object to create flex data on.
                outFlexEntireData = new FlexEntireData();
            }
            // Returns one flex list per combination of the row's values for the remaining fields,
            // or null when the row has no assist setting.
            List<List<FlexEntireData.FlexData>> extAssgrpFlexData = buildExtAssgrp(outFlexEntireData, inFinalProcessAssgrp, inAccDiffOutSetFlex);
            if(Objects.nonNull(extAssgrpFlexData) && !extAssgrpFlexData.isEmpty()){
                for(List<FlexEntireData.FlexData> list : extAssgrpFlexData){
                    FlexEntireData newEntireData = new FlexEntireData();
                    // Each combination is completed with the values copied from the trans-out
                    // group before it is saved.
                    list.addAll(newFlexDatas);
                    newEntireData.setFlexDatas(list);
                    // Group ids are cached per thread by the flex value string, so the same
                    // combination is saved once and reused by later entries.
                    long hgId = (long) ThreadCache.get(ThreadCacheKey.buildAssgrpIdKey(newEntireData.getFlexValue().toString()), () -> FlexService.saveFlexData(mainEntity, newEntireData));
                    result.add(hgId);
                }
            }else{
                // With no combinations, only the copied trans-out values form the group. An empty
                // list still yields one saved group id.
                FlexEntireData newEntireData = new FlexEntireData();
                newEntireData.setFlexDatas(newFlexDatas);
                long hgId = (long) ThreadCache.get(ThreadCacheKey.buildAssgrpIdKey(newEntireData.getFlexValue().toString()), () -> FlexService.saveFlexData(mainEntity, newEntireData));
                result.add(hgId);
            }
        }


        return result;
    }

    // 每一行科目对应的末级科目
    private Map<String, Set<Long>> getRowIdAndLeafActMap(Long orgId, DynamicObjectCollection autoTransParamEntry) {
        // Rows are sorted into trans-in rows with a parent account, trans-out rows and everything
        // else, so that leaf-to-leaf matching can pair the two sides before the result is
        // assembled.
        Map<String, Set<Long>> resultMap = new HashMap<>();
        Map<String, Set<Long>> inAccountMap = new HashMap<>();
        Map<String, Set<Long>> outAccoutMap = new HashMap<>();
        boolean isInAccountsAllParent = true;
        Set<Long> newLeafAcc = new HashSet<>(autoTransParamEntry.size());

        for (DynamicObject entryRow : autoTransParamEntry) {
            String rowid = entryRow.getString(Key_RowId);
            // 自动转账方案下构建初始化的分录时，检测科目是否存在，如果不存在，抛该异常
            DynamicObject account = getAccountOnCurPeriod(entryRow);
            // The id of the version found for the current period is used, so the leaves and caches
            // below refer to that version.
            long accoutId = account.getLong("id");
            boolean isleaf = account.getBoolean("isleaf");
            String number = account.getString("number");
            String longNumber = account.getString("longnumber");
            Set<Long> leafAccounts = new HashSet<>();
            // A leaf account is its own only leaf. Its number, long number, dc, check-item flex
            // fields and object are cached for the later direction and assist steps.
            if (isleaf) {
                leafAccounts.add(accoutId);
                accountId2number.put(accoutId, number);
                accountId2Longnumber.put(accoutId,longNumber);
                accountId2dc.put(accoutId,account.getBigDecimal("dc"));
                DynamicObjectCollection entries = account.getDynamicObjectCollection("checkitementry");
                Set<Long> flexIds = entries.stream().map(x -> x.getLong("asstactitem_id")).collect(Collectors.toSet());
                Map<Object, DynamicObject> flexDyns = BusinessDataServiceHelper.loadFromCache("bd_asstacttype", "flexfield", new QFilter("id", "in",flexIds).toArray());
                Set<String> flexs = flexDyns.values().stream().map(x->x.getString("flexfield")).collect(Collectors.toSet());
                accountId2flexs.put(accoutId,flexs);
                accountId2Dyn.put(accoutId,account);

            } else {
                // A parent account is expanded level by level to all enabled leaves valid in the
                // current period. Those leaves are collected so that their objects can be loaded
                // in one batch afterwards.
                Set<String> parentAccounts = new HashSet<>();
                parentAccounts.add(number);
                getLeafAccountIds(parentAccounts, leafAccounts, orgId, schemeInfo.getAccountTableId());
                newLeafAcc.addAll(leafAccounts);
            }
            int datasourcetype = entryRow.getInt(Key_DataType);
            // Type 1 rows with a parent account wait for matching. A type 1 row with a leaf
            // account is placed directly and marks that not every trans-in account is a parent.
            // The five balance types wait as trans-out rows, and all other types are placed
            // directly.
            switch (datasourcetype) {
                case 1://结转入
                    if (!isleaf) {
                        inAccountMap.put(rowid, leafAccounts);
                    }else {
                        isInAccountsAllParent = false;
                        resultMap.put(rowid, leafAccounts);
                    }

                    break;
                case 2://结转所有
                case 3://结转借方
                case 4://结转贷方
                case 14://结转正数余额
                case 15://结转负数余额
                    outAccoutMap.put(rowid, leafAccounts);
                    break;
                default:
                    resultMap.put(rowid, leafAccounts);
                    break;
            }
        }
        // Expanded leaves get their account objects loaded in one cached call, so that
        // splitLocAndOriAmount and createSingleVoucherEntry find them in accountId2Dyn.
        if(kd.bos.util.CollectionUtils.isNotEmpty(newLeafAcc)){
            Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(newLeafAcc.toArray(), "bd_accountview");
            objectDynamicObjectMap.forEach((key,dynamicObject) ->{
                DynamicObject object = accountId2Dyn.put(dynamicObject.getLong("id"), dynamicObject);
            });
        }
        // Matching runs only in leaf-to-leaf mode and only when both parent trans-in rows and
        // trans-out rows exist. Otherwise both maps are used unchanged.
        if (schemeInfo.isLeafToLeaf() && !outAccoutMap.isEmpty() && !inAccountMap.isEmpty()) {
            int topIndex = getAccountTopIndex();
            for (Map.Entry<String, Set<Long>> outEntry : outAccoutMap.entrySet()) {
                Set<Long> outAccounts = outEntry.getValue();
                Set<Long> newOutAccounts = new HashSet<>(outAccounts.size());
                // Each trans-out leaf takes the first unmatched trans-in leaf of each trans-in row
                // with the same trailing number. That trans-in leaf is removed from the copy, so
                // it pairs with at most one leaf of this trans-out row.
                for (Map.Entry<String, Set<Long>> inEntry : inAccountMap.entrySet()) {
                    Set<Long> inAccounts = new HashSet<>(inEntry.getValue());
                    for (Long outAccount : outAccounts) {
                        for (Iterator<Long> iterator = inAccounts.iterator(); iterator.hasNext(); ) {
                            Long inAccount = iterator.next();
                            if(compareAccountNumberAndWriteRelationMap(topIndex,outAccount,inAccount)){
                                newOutAccounts.add(outAccount);
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }

                // A trans-out row keeps only its matched leaves. Unmatched leaves produce no
                // trans-out balance in leaf-to-leaf mode.
                if(!newOutAccounts.isEmpty()){
                    resultMap.put(outEntry.getKey(), newOutAccounts);
                }

                // When some trans-in row uses a leaf account directly, the trans-out row gets back
                // all of its leaves, which replaces the matched subset.
                if (!isInAccountsAllParent) {
                    resultMap.put(outEntry.getKey(), outAccounts);
                }
            }
            // The keys of the match map are every trans-in leaf that matched at least once. The
            // trans-in rows are added to the result only if such a key exists.
            Set<Long> allInAccounts = accountId2opAccountIds.keySet();
            if(!allInAccounts.isEmpty()){
                if ( sameNumberInRow == null ){
                    sameNumberInRow = new HashSet<>(inAccountMap.size());
                }
                for (Iterator<Map.Entry<String, Set<Long>>> iterator = inAccountMap.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, Set<Long>> inEntry = iterator.next();
                    Set<Long> inAccounts = inEntry.getValue();
                    // Each trans-in row keeps only its matched leaves, and a row left with none is
                    // dropped. The remaining rows are then recorded in sameNumberInRow for
                    // getTransInAmountInfos.
                    inAccounts.retainAll(allInAccounts);
                    if(inAccounts.isEmpty()){
                        iterator.remove();
                    }
                }
                sameNumberInRow.addAll(inAccountMap.keySet());
                resultMap.putAll(inAccountMap);
            }
        } else {
            // Without leaf-to-leaf matching, every trans-out and trans-in row books to all of its
            // leaves.
            resultMap.putAll(outAccoutMap);
            resultMap.putAll(inAccountMap);
        }
        return resultMap;
    }

    private DynamicObject getAccountOnCurPeriod(DynamicObject entryRow) {
        long orgID = schemeInfo.getAccountBookInfo().getOrgId();
        long bookTypeID = schemeInfo.getAccountBookInfo().getBookTypeId();
        Long accountID = entryRow.getLong(AutoTransConstant.Entry_Key_Account.toIDString());
        // A row account outside the scheme's permitted base data stops the whole generation with
        // an error naming the account number.
        if (autoTransScheme.getSelfBaseDatas("bd_accountview", new Long[]{accountID}).isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("该组织已没有科目%s的权限，请重新修改方案。",
                    "AutoTransGenVchOperateService_6", "fi-gl-opplugin"),entryRow.getString(AutoTransConstant.Entry_Key_Account.toNumberString())));
        }
        DynamicObject accountDyo = BusinessDataServiceHelper.loadSingle(accountID, "bd_accountview");
        String accountNumber = accountDyo.getString("number");
        DynamicObject periodDyo = schemeInfo.getCurPeroid();
        try {
            // Resolves the account version valid for the current period from the account's master
            // id and number.
            return AccountRefUtils.getCurVersionAccount(new AccountVersionReplaceParam(orgID, accountDyo.getLong("masterid"), 0L, 0L, accountNumber, periodDyo, bookTypeID, accountDyo, 0L));
        } catch (KDBizException e){
            // Only an error with code "acct" is tolerated. It is recorded against the scheme with
            // the row's sequence and account number, and the loaded account is returned so that
            // generation continues. Any other error is rethrown.
            if (!e.getErrorCode().getCode().equals("acct")) {
                throw e;
            } else {
                String msg = e.getMessage();
                toOperateErrorInfo(schemeInfo.getDataEntity(), String.format(ResManager.loadKDString("第%1$s行分录 %2$s 科目%3$s。",
                        "AutoTranGenVchOperateService_0", "fi-gl-opplugin"), entryRow.get(KEY_SEQ), accountNumber, msg));
                // 记录错误信息后继续执行
                return accountDyo;
            }
        }
    }

    private int getAccountTopIndex() {
        long accountTableId = schemeInfo.getAccountTableId();
        int topIndex = 0;
        // Reads the account table's accountlevel and takes the part before the first "-" as an
        // integer. A missing table or level gives 0.
        DynamicObject accountTableDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accounttable", "accountlevel",
                new QFilter("id", "=", accountTableId).toArray());
        if (accountTableDyn != null) {
            String accountlevel = accountTableDyn.getString("accountlevel");
            if (accountlevel != null) {
                String topIndexStr = accountlevel.split("-")[0];
                topIndex = Integer.parseInt(topIndexStr);
            }
        }
        return topIndex;
    }


    /**
     * 比较结转出、结转入末级科目去掉一级科目编码后的编码，相同时记录结转入科目对应的结转出科目
     * @param topIndex
     * @param outAccount
     * @param inAccount
     * @return
     */
    private boolean compareAccountNumberAndWriteRelationMap(int topIndex,Long outAccount,Long inAccount){
        String outLongNumber  = accountId2Longnumber.get(outAccount);
        String inLongNumber = accountId2Longnumber.get(inAccount);
        // Either long number missing means no match.
        if(!StringUtils.isNotBlank(outLongNumber) || !StringUtils.isNotBlank(inLongNumber)){
            return false;
        }
        String[] outNumbers = outLongNumber.split("_");
        String[] inNumbers = inLongNumber.split("_");
        // At least two segments are needed, because the first segment is the top-level number that
        // gets stripped.
        if (outNumbers.length < 2 || inNumbers.length < 2) {
            return false;
        }
        // The last segment minus the length of the first segment is compared, case-insensitively.
        // For example, "6001_600101" and "4103_410301" both give "01" and match.
        String outLeafNumber = outNumbers[outNumbers.length - 1].substring(outNumbers[0].length());
        String inLeafNumber = inNumbers[inNumbers.length - 1].substring(inNumbers[0].length());

        if(outLeafNumber.equalsIgnoreCase(inLeafNumber)){
            // On a match, the trans-out leaf is added to the trans-in leaf's set. One trans-in
            // leaf can collect several trans-out leaves across trans-out rows.
            if(Objects.isNull(accountId2opAccountIds.get(inAccount))){
                Set<Long> outAccounts = new HashSet<>();
                outAccounts.add(outAccount);
                accountId2opAccountIds.put(inAccount, outAccounts);
            }else{
                accountId2opAccountIds.get(inAccount).add(outAccount);
            }
            return true;
        }else{
            return false;
        }
    }

    private void getLeafAccountIds(Set<String> parentNumbers, Set<Long> leafs, Long orgId, Long accountTableId) {
        QFilter parentFilter = new QFilter("parent.number", "in", parentNumbers);
        // For the TRANSFER_TYPE_TRANS_PL transfer type, children must have account type "2" with
        // ischangecurrency "0", or account type "4".
        if (TRANSFER_TYPE_TRANS_PL.equals(schemeInfo.getDataEntity().getString("transfertype"))) {
            parentFilter.and(QFilter.of("(accounttype.accounttype=? and ischangecurrency='0') or accounttype.accounttype=?", new Object[]{"2", "4"}));
        }

        List<QFilter> filters = new ArrayList<>(10);
        filters.add(parentFilter);
        filters.add(new QFilter("enable", "=", "1"));
        // Account versions are limited to those valid at the current period's end: started on or
        // before it and ending after it. With no period found, the end date must equal
        // GLUtil.getEndDate().
        DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter("id", "=", this.autoTransScheme.getCurPeriodId()).toArray());
        if (null == periodDO) {
            filters.add(new QFilter("enddate", "=", GLUtil.getEndDate()));
        } else {
            filters.add(new QFilter("startdate", "<=", periodDO.getDate("enddate")));
            filters.add(new QFilter("enddate", ">", periodDO.getDate("enddate")));
        }

        try (DataSet ds = kd.fi.bd.util.AccountUtils.queryAccountDataSet(orgId, accountTableId, "id,isleaf,number,dc,checkitementry.asstactitem.flexfield flexfield, longnumber", filters)) {
            // The set of parent numbers is reused. It is emptied once the query exists and
            // refilled with this level's non-leaf children, which become the parents of the next
            // call.
            parentNumbers.clear();
            for (Row row : ds) {
                long id = row.getLong("id");
                String number = row.getString("number");
                String longNumber = row.getString("longnumber");
                if (row.getBoolean("isleaf")) {
                    leafs.add(id);
                    accountId2number.put(id, number);
                    accountId2Longnumber.put(id,longNumber);
                    accountId2dc.put(id,row.getBigDecimal("dc"));
                    // The query returns one row per check item, so a leaf's flex fields accumulate
                    // across its rows, and leaf ids repeated by that join collapse in the set.
                    accountId2flexs.compute(id,(k,v)-> {
                         if(v == null){
                             v = new HashSet<>();
                         }
                         v.add(row.getString("flexfield"));
                         return v;
                    });
                } else {
                    parentNumbers.add(number);
                }
            }
            // Recursion stops at the level where no non-leaf children remain, so the depth equals
            // the account tree's depth below the parent.
            if (parentNumbers.size() > 0) {
                getLeafAccountIds(parentNumbers, leafs, orgId, accountTableId);
            }
        }

    }

    private void combineVchEntry(VoucherInfo voucherHead) {
        // In big-entry mode entries are not merged here. updateSeq merges them in the database
        // instead.
        if(voucherHead.isBigEntryMode()) return;
        VoucherEntryCollection entrys = voucherHead.getEntries();
        Map<String, VoucherEntryInfo> map = new LinkedHashMap<>();
        for (VoucherEntryInfo entry : entrys) {
            // Entries merge when account, group, currency, unit, description, direction and every
            // common assist (1 through the scheme's count) are all equal.
            String key = entry.getAccount() + "-" + entry.getAssgrp() + "-"
                    + entry.getCurency() + "-" + entry.getUnit() + "-" + entry.getDesc() + "-" + entry.getEntryDC();
            StringBuilder addComAssistKey = new StringBuilder(key);
            for(int index = 0; index < schemeInfo.getComAssistCount(); index++){
                addComAssistKey.append("-").append(entry.getComAssist(index+1));
            }
            key = addComAssistKey.toString();
            VoucherEntryInfo tmEntryInfo = map.get(key);
            // The first entry for a key is kept, in sorted order, and later ones are added into
            // it.
            if (tmEntryInfo == null) {
                map.put(key, entry);
            } else {
                BigDecimal debitLocal = tmEntryInfo.getDebLoc();
                BigDecimal debitFor = tmEntryInfo.getDebOri();

                BigDecimal creditLocal = tmEntryInfo.getCreLoc();
                BigDecimal creditFor = tmEntryInfo.getCreOri();

                BigDecimal qty = tmEntryInfo.getQty();

                // Debit and credit amounts and quantities are summed. For example, two debits of
                // 100 and 50 local give one debit of 150.
                tmEntryInfo.setDebLoc(debitLocal.add(entry.getDebLoc()));
                tmEntryInfo.setDebOri(debitFor.add(entry.getDebOri()));
                tmEntryInfo.setCreLoc(creditLocal.add(entry.getCreLoc()));
                tmEntryInfo.setCreOri(creditFor.add(entry.getCreOri()));
                tmEntryInfo.setQty(qty.add(entry.getQty()));
                // With a non-zero quantity, the price is recomputed as original amount / quantity
                // at the scale of the incoming entry's price, rounding half up.
                if(tmEntryInfo.getQty().compareTo(BigDecimal.ZERO) != 0){
                    tmEntryInfo.setPrice(tmEntryInfo.getOriAmt().divide(tmEntryInfo.getQty(), entry.getPrice().scale(), RoundingMode.HALF_UP));
                }
                String entryDC = tmEntryInfo.getEntryDC();
                // The rate is recomputed from the side the direction points to: credit amounts for
                // "-1", debit amounts otherwise.
                tmEntryInfo.setLocRate("-1".equals(entryDC)?calRate(tmEntryInfo.getCreOri(), tmEntryInfo.getCreLoc(),tmEntryInfo.getCurency()):calRate(tmEntryInfo.getDebOri(), tmEntryInfo.getDebLoc(),tmEntryInfo.getCurency()));
            }
        }
        // The collection is rebuilt from the merged map, which keeps first-seen order.
        entrys.clear();

        int seq = 1;
        for (VoucherEntryInfo entry: map.values()) {
            // Merged entries whose amounts and quantity are all zero are dropped, for example a
            // debit of 100 merged with a debit of -100. The rest are numbered from 1 without gaps.
            if(BigDecimal.ZERO.compareTo(entry.getCreLoc())!=0
                    || BigDecimal.ZERO.compareTo(entry.getDebLoc())!=0
                    || BigDecimal.ZERO.compareTo(entry.getQty())!=0
                    || BigDecimal.ZERO.compareTo(entry.getCreOri())!=0 || BigDecimal.ZERO.compareTo(entry.getDebOri())!=0
            ){
                entry.setSeq(seq);
                entrys.add(entry);
                seq++;
            }
        }
    }

    /**
     * 从余额表取数
     */

    private List<AmountInfo> getFormulaValue(DynamicObject schemeRow) {
        // A row without a parsed formula returns null, which the caller treats as nothing to book.
        String rowId = schemeRow.getString(Key_RowId);
        AutoTransDataFormula rowFormula = row2formula.get(rowId);
        if (rowFormula == null) {
            return null;
        }

        List<AmountInfo> amountInfos = new ArrayList<>(10);
        long orgId = schemeInfo.getOrgId();
        long bookTypeId = schemeInfo.getAccountBookInfo().getBookTypeId();
        long accountTableId = schemeInfo.getAccountTableId();
        long periodId = schemeInfo.getCurPeriodId();
        // The query covers the current period by default. Ranges "2", "3" and "4" widen it to
        // periods of the same period type and year.
        long startPeriodId = periodId;
        long endPeriodId = periodId;
        if ("2".equals(rowFormula.getPeriodRange()) || "3".equals(rowFormula.getPeriodRange()) || "4".equals(rowFormula.getPeriodRange())) {
            DynamicObject curPeriodDyo = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
            QFilter periodType = new QFilter("periodtype", "=", curPeriodDyo.getLong(GLField.id_("periodtype")));
            QFilter periodYear = new QFilter("periodyear", "=", curPeriodDyo.getLong("periodyear"));
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(periodType);
            qFilters.add(periodYear);
            // Range "2" keeps the current quarter. Range "3" keeps quarters 3 and 4 when the
            // current quarter is above 2, otherwise quarters 1 and 2. Range "4" adds no quarter
            // filter.
            if ("2".equals(rowFormula.getPeriodRange())) {
                QFilter periodQuarter = new QFilter("periodquarter", "=", curPeriodDyo.getLong("periodquarter"));
                qFilters.add(periodQuarter);
            } else if ("3".equals(rowFormula.getPeriodRange())) {
                Integer[] periodQuarters = null;
                if (curPeriodDyo.getInt("periodquarter") > 2) {
                    periodQuarters = new Integer[]{3, 4};
                } else {
                    periodQuarters = new Integer[]{1, 2};
                }

                QFilter periodQuarter = new QFilter("periodquarter", "in", periodQuarters);
                qFilters.add(periodQuarter);
            }
            // Periods are ordered by begin date, so the first and last rows give the start and end
            // of the range. If no period is found, the current period is kept.
            DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", qFilters.toArray(new QFilter[0]), "begindate asc");
            if (!CollectionUtils.isEmpty(periods)) {
                startPeriodId = periods.get(0).getLong("id");
                endPeriodId = periods.get(periods.size() - 1).getLong("id");
            }

        }
        QueryParam queryParam = new QueryParam();
        queryParam.setAccountFilter(new QFilter("id", "=", rowFormula.getAccountId()));
        // A zero currency in the formula passes null, so no currency restriction is set. A set
        // unit restricts the query to that unit.
        queryParam.setCurrencyIds(rowFormula.getCurrencyId() == 0 ? null : new Long[]{rowFormula.getCurrencyId()});
        long unitId = rowFormula.getUnitId();
        if (GLUtil.isPkValNotNull(unitId)) {
            queryParam.setMeasureUnitIds(new Long[]{unitId});
        }

        queryParam.setOnlyLeafAcctBal(true);
        String locAmountKey = rowFormula.getLocAmountKey();
        String oriAmountKey = rowFormula.getOriAmountKey();
        Map<Integer, Set<Long>> comAssistIdsMap = rowFormula.getComAssistIdsMap();
        List<QFilter> customFilter = queryParam.getCustomFilter() != null ? queryParam.getCustomFilter() : new ArrayList<>(8) ;

        // Each common assist with selected ids in the formula becomes an "in" filter on that
        // comassist field.
        for(Map.Entry<Integer, Set<Long>> comAssistIdsEntry : comAssistIdsMap.entrySet()){
            Set<Long> comAssistIdSet = comAssistIdsEntry.getValue();
            if (kd.bos.util.CollectionUtils.isNotEmpty(comAssistIdSet)) {
                customFilter.add(new QFilter(CommonAssistUtil.getComassistField(comAssistIdsEntry.getKey()), "in", comAssistIdSet));
            }
        }
        queryParam.setCustomFilter(customFilter);
        Map<Long, List<Tuple<String, String>>> acct2assts = new HashMap<>();

        // For assists taken from balances, each assist-enabled account among the row's leaves and
        // the formula account is mapped to its flex fields and value types. splitLocAndOriAmount
        // uses this map to rebuild groups on the trans-in account.
        if("1".equals(schemeRow.getString(Key_AssgrpType))){
            List<Long> accts = new ArrayList<>();
            accts.addAll(row2accountIds.get(rowId));
            accts.add(rowFormula.getAccountId());
            DynamicObjectCollection collection = QueryServiceHelper.query(getClass().getName(), "bd_accountview", "id, isassist", new QFilter[]{new QFilter("id","in", accts)}, null);
            for(DynamicObject dyn: collection){
                // Assist-enabled ids are appended again and the others removed, so non-assist
                // accounts do not take part in the join below.
                if(dyn.getBoolean("isassist")){
                    accts.add(dyn.getLong("id"));
                }else{
                    accts.remove(Long.valueOf(dyn.getLong("id")));
                }
            }

            DataSet assTypeDs = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_asstacttype", "id assid, flexfield, valuetype", null , null);
            DataSet acct2asstsDs = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_accountview", "id, checkitementry.asstactitem asstactitem", new QFilter[]{new QFilter("id","in", accts)}, null);
            // The left join attaches each check item's flex field and value type to the account
            // id.
            acct2asstsDs = acct2asstsDs.join(assTypeDs, JoinType.LEFT).on("asstactitem", "assid").select(new String[]{"id", "flexfield", "valuetype"}).finish();
            for(Row row : acct2asstsDs){
                Tuple<String, String> tuple = new Tuple<>(row.getString("flexfield"),row.getString("valuetype"));
                if(acct2assts.containsKey(row.getLong("id"))){
                    acct2assts.get(row.getLong("id")).add(tuple);
                }else {
                    List<Tuple<String, String>> list = new ArrayList<>(5);
                    list.add(tuple);
                    acct2assts.put(row.getLong("id"), list);
                }
            }
        }

        List<Long> accts = new ArrayList<>(row2accountIds.get(rowId).size());
        accts.addAll(row2accountIds.get(rowId));
        accts.add(rowFormula.getAccountId());
        // Unit groups of the row's leaves and the formula account decide whether the balance
        // quantity and unit carry over to each entry.
        Map<Long, Long> account2MeasureunitGroup = getAccount2MeasureunitGroup(accts);

        DataSet hgIdSet = rowFormula.getHgIdSet();
        DataSet balanceSet;

        StringBuilder selectorBuilder = new StringBuilder();
        // The selected columns are the formula's local and original amount keys plus group,
        // closing quantity, unit and currency, and also every common-assist field when the row
        // selects none.
        selectorBuilder.append(locAmountKey).append(", ").append(oriAmountKey).append(", assgrp,endqty,measureunit,currency");
        if(isAutoGenComAssist(schemeRow)){
            for(String comAssistField : schemeInfo.getComAssistFields()){
                selectorBuilder.append(",").append(comAssistField);
            }
        }

        if (null == hgIdSet) {
            balanceSet = BalanceQueryExecutor.getInstance().getBalance(selectorBuilder.toString(), new Long[]{orgId},
                    bookTypeId, accountTableId, startPeriodId, endPeriodId, queryParam);
        } else {
            long tempStart = startPeriodId;
            long tempEnd = endPeriodId;
            // When the formula restricts assist groups, balances are queried in batches of 1999
            // group ids and combined into one data set.
            balanceSet = DataSetHelper.partitionBuild(hgIdSet,"hg" , 1999 , batchHgIds -> {
                queryParam.setAssGrpIds(new HashSet<>(batchHgIds));
                return BalanceQueryExecutor.getInstance().getBalance(selectorBuilder.toString(), new Long[]{orgId},
                        bookTypeId, accountTableId, tempStart, tempEnd, queryParam);
            });
        }
        boolean isCustomAssgrp = "2".equals(schemeRow.getString(Key_AssgrpType));
        List<String> groupByList = new ArrayList<>();
        // Custom-assist rows do not group by balance group, because their groups come from the
        // row. Every row groups by currency and unit.
        if(!isCustomAssgrp){
            groupByList.add("assgrp");
        }
        groupByList.add("currency");
        groupByList.add("measureunit");
        if(isAutoGenComAssist(schemeRow)){
            groupByList.addAll(schemeInfo.getComAssistFields());
        }
        balanceSet = balanceSet.groupBy(groupByList.toArray(new String[0])).sum(locAmountKey).sum(oriAmountKey).sum("endqty").finish();
        // When assists come from balances and the row has an assist setting, the balances' groups
        // are parsed into flex data here, because the splits below rebuild groups from them.
        if(!isCustomAssgrp && StringUtils.isNotBlank(schemeRow.getString("assgrp"))){
            Set<Long> assgrpIdSet = new HashSet<>(8);

            try(DataSet copyBalance = balanceSet.copy()){
                while (copyBalance.hasNext()){
                    Row row = copyBalance.next();
                    assgrpIdSet.add(row.getLong("assgrp"));
                }
            }
            // The groups of this formula's balances are added to the trans-out flex map, for use
            // by splitLocAndOriAmount.
            Map<Long, FlexEntireData> formulaAssgrp2FlexEntries = parseTransOutAssgrp(assgrpIdSet);
            if (this.transOutAssgrp2FlexEntries == null) {
                this.transOutAssgrp2FlexEntries = formulaAssgrp2FlexEntries;
            } else {
                this.transOutAssgrp2FlexEntries.putAll(formulaAssgrp2FlexEntries);
            }
        }
        while (balanceSet.hasNext()) {
            Row row = balanceSet.next();
            Set<Long> assgrpIds = null;
            if(isCustomAssgrp){
                FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
                if (Objects.nonNull(finalProcessAssgrp)) {
                    assgrpIds  =  finalProcessAssgrp.getHgIds();
                }
            }


            // 金额 乘DC
            String accountDCInFormula = BusinessDataServiceHelper.loadSingleFromCache(rowFormula.getAccountId(), "bd_accountview").getString("dc");
            BigDecimal locAmount;
            // Closing-balance keys (prefix "end") are multiplied by the formula account's dc. For
            // example, -300 on an account with dc -1 becomes 300. Other keys keep their sign, and
            // the quantity is always multiplied.
            if(rowFormula.getLocAmountKey().startsWith("end")){
                locAmount = row.getBigDecimal(locAmountKey).multiply(new BigDecimal(accountDCInFormula));
            }else {
                locAmount = row.getBigDecimal(locAmountKey);
            }

            BigDecimal oriAmount;
            if(rowFormula.getOriAmountKey().startsWith("end")){
                oriAmount = row.getBigDecimal(oriAmountKey).multiply(new BigDecimal(accountDCInFormula));
            }else {
                oriAmount = row.getBigDecimal(oriAmountKey);
            }
            BigDecimal endQty = row.getBigDecimal("endqty").multiply(new BigDecimal(accountDCInFormula));
            // Custom-assist rows pass group 0, because their group ids come from the row and not
            // from the balance.
            long balanceAssgrpId = isCustomAssgrp? 0l:row.getLong("assgrp");
            AmountInfo amountInfo = new AmountInfo();

            amountInfo.setLocAmount(locAmount);
            amountInfo.setOriAmount(oriAmount);
            amountInfo.setMeasureUnitID(row.getLong("measureunit"));
            amountInfo.setQty(endQty);
            amountInfo.setCrrencyId(row.getLong("currency"));
            if(isAutoGenComAssist(schemeRow)){
                Map<Integer, Long> comAssistMap = new HashMap<>(8);
                for(String comAssistField : schemeInfo.getComAssistFields()){
                    // The common-assist index is the number after the "comassist" prefix of the
                    // field name. For example, "comassist2" gives key 2.
                    comAssistMap.put(Integer.parseInt(comAssistField.substring("comassist".length())),row.getLong(comAssistField));
                }
                amountInfo.setComAssistIdMap(comAssistMap);
            }
            // Each balance row is split over the row's leaf accounts. requireNonNull turns the
            // null that a row without leaves would return into an exception.
            amountInfos.addAll(Objects.requireNonNull(splitLocAndOriAmount(schemeRow, amountInfo, assgrpIds, acct2assts, balanceAssgrpId, rowFormula.getAccountId(), account2MeasureunitGroup)));
        }
        return amountInfos;
    }

    /**
     * Splits one formula balance over the row's leaf accounts, groups and common-assist
     * combinations, taking currency, unit and quantity from the row or from the balance. The last
     * share takes the rounding remainder, and accounts that do not accept the balance currency are
     * booked in the base currency at rate 1.
     */
    private List<AmountInfo> splitLocAndOriAmount(DynamicObject schemeRow, AmountInfo splitInfo, Set<Long> assgrpIds, Map<Long, List<Tuple<String,String>>> acct2assts, Long assgrp, Long fromAccountId, Map<Long, Long> account2MeasureUnitGroup) {
        Set<Long> accountIds = row2accountIds.get(schemeRow.getString(Key_RowId));
        if(accountIds == null || accountIds.isEmpty()){
            return null;
        }
        int assgrpCount = 0;//影响保存分录数
        int splitSize = 0;//影响原币、本币分摊金额

        Tuple<Map<Long, Set<Long>>, Integer> allNewAssgrpIdTuple = null;
        // With assists taken from balances and a row assist setting, new groups are built per
        // account from the balance group, and their total count is the divisor. Otherwise the
        // divisor is accounts × groups, with the balance group used when no groups are given.
        if("1".equals(schemeRow.getString(Key_AssgrpType)) && StringUtils.isNotBlank(schemeRow.getString("assgrp"))){
            allNewAssgrpIdTuple = getAllNewAssgrpId(accountIds, assgrp, schemeRow.getString(Key_RowId));
            splitSize = allNewAssgrpIdTuple.item2;
        }else {
            if(assgrpIds == null){
                assgrpIds = new HashSet<>(1);
            }
            if (assgrpIds.isEmpty()){
                assgrpIds.add(assgrp);
            }
            assgrpCount = assgrpIds.size();
            splitSize = accountIds.size() * assgrpCount;
        }

        // The divisor is multiplied by the number of common-assist combinations. For example, 2
        // accounts × 1 group × 3 combinations gives 6 shares.
        List<List<Object>> comAssistCombination = getComAssistCombination(schemeRow);
        if(kd.bos.util.CollectionUtils.isNotEmpty(comAssistCombination)){
            splitSize *= comAssistCombination.size();
        }
        List<AmountInfo> amountInfos = new ArrayList<>(splitSize);
        DynamicEntryRow transEntryRow = new DynamicEntryRow(schemeRow, getEntryRowInitContext(), new PropertyKey[]{AutoTransConstant.Entry_QTY, AutoTransConstant.Entry_Rate, AutoTransConstant.Entry_Currency, AutoTransConstant.Entry_MeasureUnit, AutoTransConstant.Entry_PRICE});
        int oriScale;
        BigDecimal oriAmount = splitInfo.getOriAmount();
        BigDecimal locAmount = splitInfo.getLocAmount();
        long currencyId = schemeRow.getLong(Key_CurrencyId);
        // A set row currency takes its precision from the row. Otherwise the balance currency is
        // used, and if it cannot be loaded an empty list is returned.
        if(currencyId > 0){
            oriScale = (int) transEntryRow.getInnerProperty(new PropertyKey[]{AutoTransConstant.Entry_Currency, CurrencyConstant.Entity_AMT_Scale});
        }else{
            currencyId = splitInfo.getCrrencyId();
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
            if (currency == null){
                return amountInfos;
            }
            oriScale = currency.getInt("amtprecision");
        }

        int locScale = schemeInfo.getBaseCurrencyDyn().getInt(CurrencyConstant.Entity_AMT_Scale.key);
        // 场景是某一行设置了指定辅助项，但是生成的分录可能存在多个，需要分摊原币、本币金额
        BigDecimal rate = calRate(oriAmount, locAmount, currencyId);
        BigDecimal count = new BigDecimal(splitSize);
        // Example: 100.00 over 3 shares at scale 2 gives 33.33 per share, and the last share gets
        // 100 - 66.66 = 33.34.
        BigDecimal rowLocAmount = locAmount.divide(count,locScale, RoundingMode.HALF_UP);
        BigDecimal rowOriAmount = oriAmount.divide(count, oriScale, RoundingMode.HALF_UP);
        BigDecimal remainLocAmount = getRemainValue(locAmount, count, locScale);
        BigDecimal remainOriAmount = getRemainValue(oriAmount, count, oriScale);
        Long entryMeasureUnit = transEntryRow.getPropertyPK(AutoTransConstant.Entry_MeasureUnit);
        Long measureUnitID = entryMeasureUnit == null? splitInfo.getMeasureUnitID(): entryMeasureUnit;
        BigDecimal price = transEntryRow.getBigDecimal(AutoTransConstant.Entry_PRICE);
        BigDecimal entryQty = transEntryRow.getBigDecimal(AutoTransConstant.Entry_QTY);
        // A non-zero row quantity replaces the balance quantity. The quantity scale comes from the
        // row unit when it is set, otherwise from the balance unit's cached precision.
        BigDecimal qtySummary = entryQty.compareTo(BigDecimal.ZERO) == 0 ? splitInfo.getQty():entryQty;
        int qtyScale = entryMeasureUnit == null? getPrecision(measureUnitID):
                transEntryRow.getInnerInt(new PropertyKey[]{AutoTransConstant.Entry_MeasureUnit, MeasureUnitConstant.Entity_QTY_Scale});

        BigDecimal qtyAvr = qtySummary.divide(count, qtyScale, RoundingMode.HALF_UP);
        BigDecimal qtyRemainInTail = getRemainValue(qtySummary, count, qtyScale);

        // Base-data and text values of the balance group are read once for rebuilding groups on
        // each trans-in account.
        DynamicObjectCollection assistBD = QueryServiceHelper.query("gl_assist_bd", "asstype, assval", new QFilter[]{new QFilter("hg","=",assgrp)});
        DynamicObjectCollection assistTXT = QueryServiceHelper.query("gl_assist_txt", "asstype, assval", new QFilter[]{new QFilter("hg","=",assgrp)});

        int index = 1;
        Set<Long> transInAssgrpIds = null;
        for(Long accountId : accountIds){
            DynamicObject accDyn = accountId2Dyn.get(accountId);
            if(accDyn == null){
                continue;
            }
            String currencyType = accDyn.getString("acctcurrency");
            boolean includeCurrency = true;
            // A "nocurrency" account accepts only the base currency. A "descurrency" account
            // accepts its listed currencies plus the base currency. Any other setting accepts the
            // balance currency.
            if("nocurrency".equals(currencyType)){
                includeCurrency = schemeInfo.getBaseCurrencyId() == splitInfo.getCrrencyId();
            } else if ("descurrency".equals(currencyType)){
                Set<Long> desCur = accDyn.getDynamicObjectCollection("currencyentry").stream().map(dynamicObject ->dynamicObject.getLong(GLField.id_("currency"))).collect(Collectors.toSet());
                desCur.add(schemeInfo.getBaseCurrencyId());
                includeCurrency = desCur.contains(splitInfo.getCrrencyId());
            }
            boolean isSameMeasureUnit = isSameMeasureUnit(account2MeasureUnitGroup.get(accountId), account2MeasureUnitGroup.get(fromAccountId));

            if("1".equals(schemeRow.getString(Key_AssgrpType))){
                // 传入的assgrpIds是在外部计算好的，如果用辅助项要素转出，那么要取转出科目的辅助项要素，重新匹配
                if(!StringUtils.isNotBlank(schemeRow.getString("assgrp"))){
                    if(acct2assts != null && acct2assts.containsKey(accountId)){
                        // Each of the account's flex fields starts empty (text) or 0 (other types)
                        // and is overwritten with the balance group's value for the same type. The
                        // combination is saved to get the account's group id.
                        Map<String, Object> transInAssists = acct2assts.get(accountId).stream().collect(Collectors.toMap(k -> k.item1, v -> AssistValueType.isManualTxt(v.item2)? "":0l));
                        for(DynamicObject dyn : assistBD){
                            transInAssists.computeIfPresent(dyn.getString("asstype"),(k,v) -> dyn.getLong("assval"));
                        }
                        for (DynamicObject dyn : assistTXT){
                            transInAssists.computeIfPresent(dyn.getString("asstype"),(k,v) -> dyn.getString("assval"));
                        }
                        transInAssgrpIds = Collections.singleton(FlexUtils.saveFlexData(transInAssists));
                    }else{
                        transInAssgrpIds = Collections.singleton(0l);
                    }
                } else if(Objects.nonNull(allNewAssgrpIdTuple) && Objects.nonNull(allNewAssgrpIdTuple.item1.get(accountId))){
                    transInAssgrpIds = allNewAssgrpIdTuple.item1.get(accountId);
                } else {
                    transInAssgrpIds = Collections.singleton(0l);
                }
            } else {
                transInAssgrpIds = assgrpIds;
            }

            // For types 6, 5 and 1, a quantity that will be booked against its sign is negated
            // here, because handleDcByScheme flips only the amounts for those types.
            boolean isChangeDC = isChangeDC(schemeRow, accountId);

            for(Long assgrpId : transInAssgrpIds){
                int combinationIndex = 0;
                // The do-while creates at least one share per account and group, and one per
                // combination when combinations exist. The running index picks the remainder
                // share.
                do {
                    AmountInfo amountInfo = new AmountInfo();
                    amountInfo.setAccountId(accountId);
                    amountInfo.setAssgrpId(assgrpId);
                    // An account that does not accept the currency takes the base currency, with
                    // the original amount equal to the local amount.
                    amountInfo.setCrrencyId(includeCurrency?currencyId:schemeInfo.getBaseCurrencyId());
                    if(index == splitSize){
                        amountInfo.setLocAmount(remainLocAmount);
                        amountInfo.setOriAmount(includeCurrency?remainOriAmount : remainLocAmount);
                    }else{
                        amountInfo.setLocAmount(rowLocAmount);
                        amountInfo.setOriAmount(includeCurrency?rowOriAmount : rowLocAmount);
                    }
                    amountInfo.setRate(includeCurrency?rate:BigDecimal.ONE);
                    // The unit and quantity are carried only when the row sets them or the
                    // account's unit group matches the source account's group. Otherwise the share
                    // has no unit and no quantity.
                    if(null != entryMeasureUnit || isSameMeasureUnit){
                        amountInfo.setMeasureUnitID(measureUnitID);
                    }
                    if(entryQty.compareTo(BigDecimal.ZERO) != 0 || isSameMeasureUnit){
                        if(isChangeDC){
                            amountInfo.setQty(index < splitSize?qtyAvr.negate():qtyRemainInTail.negate());
                        }else {
                            amountInfo.setQty(index < splitSize?qtyAvr:qtyRemainInTail);
                        }
                    }
                    amountInfo.setPrice(price);

                    // With no common-assist selections on the row, the balance's combination is
                    // kept. Otherwise each share gets its own selected combination.
                    if(isAutoGenComAssist(schemeRow)){
                        Map<Integer, Long> comAssistMap = splitInfo.getComAssistIdMap();
                        if(Objects.nonNull(comAssistMap) && !comAssistMap.isEmpty()){
                            amountInfo.setComAssistIdMap(comAssistMap);
                        }
                    }else{
                        if(kd.bos.util.CollectionUtils.isNotEmpty(comAssistCombination)){
                            List<Object> comAssistIdList = comAssistCombination.get(combinationIndex);
                            setComAssist(amountInfo, comAssistIdList);
                        }
                    }
                    combinationIndex++;
                    amountInfos.add(amountInfo);
                    index++;
                } while (combinationIndex < comAssistCombination.size());

            }
        }
        return amountInfos;
    }

    
    /**
     * Splits one local amount over the row's leaf accounts and group ids (group 0 when none) and
     * over the row's common-assist combinations. Each original amount comes from the row rate
     * through the currency's rate calculator, so the shares differ only by rounding.
     */
    private List<AmountInfo> splitAmountByRowAccountsAndAssgrps(BigDecimal locAmount, DynamicObject schemeRow, Set<Long> accountIds, Set<Long> assgrpIds, Map<Integer, Long> comAssistMap) {
        if(accountIds == null || accountIds.isEmpty()){
            return null;
        }
        // The null or empty group set is replaced by group 0. An empty set passed in by a caller
        // is changed in place.
        if(assgrpIds == null){
            assgrpIds = new HashSet<>(1);
        }
        if (assgrpIds.isEmpty()) {
            assgrpIds.add(0l);
        }
        int splitSize = accountIds.size() * assgrpIds.size();
        List<List<Object>> comAssistCombination = getComAssistCombination(schemeRow);
        if(kd.bos.util.CollectionUtils.isNotEmpty(comAssistCombination)){
            splitSize *= comAssistCombination.size();
        }

        List<AmountInfo> amountInfos = new ArrayList<>(splitSize);
        DynamicEntryRow transEntryRow = new DynamicEntryRow(schemeRow, getEntryRowInitContext(), new PropertyKey[]{AutoTransConstant.Entry_QTY, AutoTransConstant.Entry_Rate, AutoTransConstant.Entry_Currency, AutoTransConstant.Entry_MeasureUnit, AutoTransConstant.Entry_PRICE});
        int oriScale = (int) transEntryRow.getInnerProperty(new PropertyKey[]{AutoTransConstant.Entry_Currency, CurrencyConstant.Entity_AMT_Scale});
        int locScale = schemeInfo.getBaseCurrencyDyn().getInt(CurrencyConstant.Entity_AMT_Scale.key);
        long currencyId = schemeRow.getLong(Key_CurrencyId);
        // The calculator depends on the row currency, the base currency and the business date, so
        // the direction of the rate formula follows the scheme's rate settings.
        IRateCalculator rateCalculator = getRateCalculator(currencyId);
        // 场景是某一行设置了指定辅助项，但是生成的分录可能存在多个，需要分摊原币、本币金额
        BigDecimal rate = transEntryRow.getBigDecimal(AutoTransConstant.Entry_Rate);
        BigDecimal count = new BigDecimal(splitSize);
        BigDecimal rowLocAmount = locAmount.divide(count,locScale, RoundingMode.HALF_UP);
        // The original share is derived from the rounded local share, not from a separate original
        // total. The last share's original amount is derived from the local remainder.
        BigDecimal rowOriAmount = rateCalculator.calOriAmount(rate, rowLocAmount,oriScale);
        BigDecimal remainLocAmount = getRemainValue(locAmount, count, locScale);
        Long currencyID = transEntryRow.getPropertyPK(AutoTransConstant.Entry_Currency);
        Long measureUnitID = transEntryRow.getPropertyPK(AutoTransConstant.Entry_MeasureUnit);
        BigDecimal price = transEntryRow.getBigDecimal(AutoTransConstant.Entry_PRICE);

        // Quantity, unit, currency and price all come from the row, and the quantity is spread
        // with the same remainder rule as the amounts.
        BigDecimal qtySummary = transEntryRow.getBigDecimal(AutoTransConstant.Entry_QTY);
        int qtyScale = transEntryRow.getInnerInt(new PropertyKey[]{AutoTransConstant.Entry_MeasureUnit, MeasureUnitConstant.Entity_QTY_Scale});
        BigDecimal qtyAvr = qtySummary.divide(count, qtyScale, RoundingMode.HALF_UP);
        BigDecimal qtyRemainInTail = getRemainValue(qtySummary, count, qtyScale);

        int index = 1;
        for(Long accountId : accountIds){
            for(Long assgrpId : assgrpIds){
                int combinationIndex = 0;
                do {
                    AmountInfo amountInfo = new AmountInfo();
                    amountInfo.setAccountId(accountId);
                    amountInfo.setAssgrpId(assgrpId);
                    amountInfo.setCrrencyId(currencyID);
                    if(index == splitSize){
                        amountInfo.setLocAmount(remainLocAmount);
                        amountInfo.setOriAmount(rateCalculator.calOriAmount(rate, remainLocAmount, oriScale));
                    }else{
                        amountInfo.setLocAmount(rowLocAmount);
                        amountInfo.setOriAmount(rowOriAmount);
                    }
                    amountInfo.setRate(rate);
                    // The quantity is always set here, including a zero row quantity, and the row
                    // unit is set even when it is null.
                    amountInfo.setQty(index <splitSize?qtyAvr:qtyRemainInTail);
                    amountInfo.setMeasureUnitID(measureUnitID);
                    amountInfo.setPrice(price);
                    if(isAutoGenComAssist(schemeRow)){
                        if(Objects.nonNull(comAssistMap) && !comAssistMap.isEmpty()){
                            amountInfo.setComAssistIdMap(comAssistMap);
                        }
                    }else{
                        if(kd.bos.util.CollectionUtils.isNotEmpty(comAssistCombination)){
                            List<Object> comAssistIdList = comAssistCombination.get(combinationIndex);
                            setComAssist(amountInfo, comAssistIdList);
                        }
                    }
                    combinationIndex++;
                    amountInfos.add(amountInfo);
                    index++;
                } while (combinationIndex < comAssistCombination.size());

            }
        }
        return amountInfos;
    }

    /**
     * Passes the rate, report and business-model maps under the names DynamicEntryRow reads. A new
     * map is built for each call, but it references the shared per-row maps.
     */
    private Map<String, Object> getEntryRowInitContext(){
        Map<String, Object> initContext = new HashMap<>(8);
        //取业务模型数据
        initContext.put("row2bcmFormulaCalculateInfo",this.row2bcmFormulaCalculateInfo);
        //解析汇率
        initContext.put(AutoTransConstant.Entry_Rate.toString(),this.row2rate);
        //报表取数结果
        initContext.put("rowToRptResult",this.rptReturnData);
        return initContext;
    }

    //按科目分别指定辅助项分摊金额
    private List<AmountInfo> splitAmountByRowAccountsAndAssgrps(BigDecimal locAmount, DynamicObject schemeRow, Map<Long, Set<Long>> accountId2AsssgrpIds, Long transOutMeasureUnitID, BigDecimal transOutQty, Map<Long, Long> account2MeasureunitGroup, Long transOutAccountId, Map<Integer, Long> comAssistMap) {
        if(accountId2AsssgrpIds == null || accountId2AsssgrpIds.isEmpty()){
            return null;
        }
        int splitSize = 0;
        for(Map.Entry<Long, Set<Long>> k2v : accountId2AsssgrpIds.entrySet()){
            Long accountId = k2v.getKey();
            Set<Long> assgrpIds = k2v.getValue();
            // A null or empty group set becomes group 0 and is written back into the caller's map.
            // For example, {A: {}, B: {7, 8}} gives 1 + 2 = 3 shares.
            if(assgrpIds == null){
                assgrpIds = new HashSet<>(1);
            }
            if (assgrpIds.isEmpty()) {
                assgrpIds.add(0l);
            }
            accountId2AsssgrpIds.put(accountId,assgrpIds);
            splitSize += assgrpIds.size();
        }

        List<List<Object>> comAssistCombination = getComAssistCombination(schemeRow);
        if(kd.bos.util.CollectionUtils.isNotEmpty(comAssistCombination)){
            splitSize *= comAssistCombination.size();
        }

        List<AmountInfo> amountInfos = new ArrayList<>(splitSize);
        BigDecimal count = new BigDecimal(splitSize);
        DynamicEntryRow transEntryRow = new DynamicEntryRow(schemeRow, getEntryRowInitContext(), new PropertyKey[]{AutoTransConstant.Entry_QTY, AutoTransConstant.Entry_Rate, AutoTransConstant.Entry_Currency, AutoTransConstant.Entry_MeasureUnit, AutoTransConstant.Entry_PRICE});
        int oriScale = (int) transEntryRow.getInnerProperty(new PropertyKey[]{AutoTransConstant.Entry_Currency, CurrencyConstant.Entity_AMT_Scale});
        int locScale = schemeInfo.getBaseCurrencyDyn().getInt(CurrencyConstant.Entity_AMT_Scale.key);
        long currencyId = schemeRow.getLong(Key_CurrencyId);
        IRateCalculator rateCalculator = getRateCalculator(currencyId);
        BigDecimal rate = transEntryRow.getBigDecimal(AutoTransConstant.Entry_Rate);
        BigDecimal rowLocAmount = locAmount.divide(count,locScale, RoundingMode.HALF_UP);
        BigDecimal rowOriAmount = rateCalculator.calOriAmount(rate, rowLocAmount, oriScale);
        BigDecimal remainLocAmount = getRemainValue(locAmount, count, locScale);
        Long currencyID = transEntryRow.getPropertyPK(AutoTransConstant.Entry_Currency);

        Long entryMeasureUnit = transEntryRow.getPropertyPK(AutoTransConstant.Entry_MeasureUnit);
        // Without a row unit, the trans-out unit and its cached precision are used. A non-zero row
        // quantity replaces the trans-out quantity.
        Long measureUnitID = entryMeasureUnit == null? transOutMeasureUnitID: entryMeasureUnit;
        int qtyScale = entryMeasureUnit == null? getPrecision(measureUnitID):
                transEntryRow.getInnerInt(new PropertyKey[]{AutoTransConstant.Entry_MeasureUnit, MeasureUnitConstant.Entity_QTY_Scale});
        BigDecimal price = transEntryRow.getBigDecimal(AutoTransConstant.Entry_PRICE);

        BigDecimal entryQty = transEntryRow.getBigDecimal(AutoTransConstant.Entry_QTY);
        BigDecimal qtySummary = entryQty.compareTo(BigDecimal.ZERO) == 0 ? transOutQty:entryQty;
        BigDecimal qtyAvr = qtySummary.divide(count, qtyScale, RoundingMode.HALF_UP);
        BigDecimal qtyRemainInTail = getRemainValue(qtySummary, count, qtyScale);


        int index = 1;
        for(Map.Entry<Long, Set<Long>> k2v : accountId2AsssgrpIds.entrySet()) {
            Long accountId = k2v.getKey();
            Set<Long> assgrpIds = k2v.getValue();
            // The unit is compared against the trans-out account that the amount came from, not
            // against other accounts of the row.
            boolean isSameMeasureUnit = isSameMeasureUnit(account2MeasureunitGroup.get(accountId), account2MeasureunitGroup.get(transOutAccountId));
            boolean isChangeDC = isChangeDC(schemeRow, accountId);

            for (Long assgrpId : assgrpIds) {
                int combinationIndex = 0;
                do {
                    AmountInfo amountInfo = new AmountInfo();
                    amountInfo.setAccountId(accountId);
                    amountInfo.setAssgrpId(assgrpId);
                    amountInfo.setCrrencyId(currencyID);
                    if(index == splitSize){
                        amountInfo.setLocAmount(remainLocAmount);
                        amountInfo.setOriAmount(rateCalculator.calOriAmount(rate, remainLocAmount, oriScale));
                    }else{
                        amountInfo.setLocAmount(rowLocAmount);
                        amountInfo.setOriAmount(rowOriAmount);
                    }

                    if(entryMeasureUnit != null || isSameMeasureUnit){
                        amountInfo.setMeasureUnitID(measureUnitID);
                    }
                    // The quantity is booked only with a row quantity or a matching unit group,
                    // and it is pre-negated for types whose amounts handleDcByScheme will flip.
                    if(entryQty.compareTo(BigDecimal.ZERO) != 0 || isSameMeasureUnit){
                        if(isChangeDC){
                            amountInfo.setQty(index < splitSize?qtyAvr.negate():qtyRemainInTail.negate());
                        }else {
                            amountInfo.setQty(index < splitSize?qtyAvr:qtyRemainInTail);
                        }
                    }
                    amountInfo.setPrice(price);
                    amountInfo.setRate(rate);
                    if(isAutoGenComAssist(schemeRow)){
                        if(Objects.nonNull(comAssistMap) && !comAssistMap.isEmpty()){
                            amountInfo.setComAssistIdMap(comAssistMap);
                        }
                    }else{
                        if(kd.bos.util.CollectionUtils.isNotEmpty(comAssistCombination)){
                            List<Object> comAssistIdList = comAssistCombination.get(combinationIndex);
                            setComAssist(amountInfo, comAssistIdList);
                        }
                    }
                    combinationIndex++;
                    amountInfos.add(amountInfo);
                    index++;
                } while (combinationIndex < comAssistCombination.size());

            }
        }
        return amountInfos;
    }

    /**
     * Returns what is left for the last share after count - 1 rounded averages. For example, a
     * total of 10 over 3 at scale 2 gives 3.33 and leaves 10 - 6.66 = 3.34. With a count of 1 the
     * whole total is returned.
     */
    private BigDecimal getRemainValue(BigDecimal totalAmount, BigDecimal count, int locScale){
        BigDecimal avgAmount = totalAmount.divide(count, locScale, RoundingMode.HALF_UP);
        BigDecimal remainAmount = totalAmount.subtract(avgAmount.multiply(count.subtract(BigDecimal.ONE))).setScale(locScale, RoundingMode.HALF_UP);
        return remainAmount;
    }

    // 转出科目的辅助项要素 Map<hgId,FlexEntireData>
    private Map<Long,FlexEntireData> parseTransOutAssgrp(Set<Long> assgrpIds){
        // Group ids absent from both assist tables get no entry, so callers see null for them.
        Map<Long,FlexEntireData> map = new HashMap<>();
        Map<String,FlexProperty> flexFieldPropertyMap = new HashMap<>();
        // Base-data values are added with LONG type, and the text values in the next query with
        // STRING type, into one flex list per group.
        try(DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_assist_bd", "hg,asstype,assval", new QFilter[]{new QFilter("hg", "in", assgrpIds)}, null)){
            for(Row row : dSet){
                Long id = row.getLong("hg");
                String type = row.getString("asstype");
                Long val = row.getLong("assval");
                FlexEntireData flexEntireData = map.get(id);
                if(flexEntireData == null){
                    flexEntireData = new FlexEntireData();
                    List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
                    flexEntireData.setFlexDatas(flexDatas);
                    map.put(id,flexEntireData);
                }
                // One flex property is looked up per assist type and reused across all rows of the
                // call.
                FlexProperty flexProperty = flexFieldPropertyMap.computeIfAbsent(type,x->FlexUtils.getFlexProperty(type));
                FlexEntireData.FlexData flexData = flexEntireData.new FlexData(flexProperty,val);
                flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
                flexEntireData.getFlexDatas().add(flexData);
            }
        }

        try(DataSet dSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_assist_txt", "hg,asstype,assval", new QFilter[]{new QFilter("hg", "in", assgrpIds)}, null)){
            for(Row row : dSet){
                Long id = row.getLong("hg");
                String type = row.getString("asstype");
                String val = row.getString("assval");
                FlexEntireData flexEntireData = map.get(id);
                if(flexEntireData == null){
                    flexEntireData = new FlexEntireData();
                    List<FlexEntireData.FlexData> flexDatas = new ArrayList<>();
                    flexEntireData.setFlexDatas(flexDatas);
                    map.put(id,flexEntireData);
                }

                FlexProperty flexProperty = flexFieldPropertyMap.computeIfAbsent(type,x->FlexUtils.getFlexProperty(type));
                FlexEntireData.FlexData flexData = flexEntireData.new FlexData(flexProperty,val);
                flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
                flexEntireData.getFlexDatas().add(flexData);
            }
        }
        return map;
    }

    /**
     * Expands the row's configured values for the given fields into every combination. For
     * example, field A with {a1, a2} and field B with {b1} gives [A=a1, B=b1] and [A=a2, B=b1].
     * Fields the row does not configure are skipped.
     */
    private List<List<FlexEntireData.FlexData>> buildExtAssgrp(FlexEntireData flexEntireData,FinalProcessAssgrp finalProcessAssgrp,Set<String> inAccountFlexs){
        if(finalProcessAssgrp == null) return null;
        Map<String, FinalProcessAssgrp.AssgrpValues> flex2values = finalProcessAssgrp.getFlex2values();
        if(flex2values.isEmpty()) return null;
        List<List<FlexEntireData.FlexData>> listEntireData = new ArrayList<>();
        for(String flex : inAccountFlexs){
            FinalProcessAssgrp.AssgrpValues assgrpValues = flex2values.get(flex);
            if(assgrpValues == null) continue;
            Boolean isBaseData = assgrpValues.getIsBaseData();
            Set<Object> values = assgrpValues.getValues();
            List<FlexEntireData.FlexData> flexDatas;
            // The first configured field with values seeds one list per value. Each later field
            // multiplies the lists by its values.
            if(listEntireData.isEmpty()){
                for(Object v : values){
                    flexDatas = new ArrayList<>();
                    FlexEntireData.FlexData flexData = flexEntireData.new FlexData(flex,v);
                    if(isBaseData){
                        flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
                    }else{
                        flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
                    }
                    flexDatas.add(flexData);
                    listEntireData.add(flexDatas);
                }
            }else{
                List<List<FlexEntireData.FlexData>> tempListEntireData = new ArrayList<>();
                for(Object v : values){
                    for(List<FlexEntireData.FlexData> ff : listEntireData){
                        FlexEntireData.FlexData flexData = flexEntireData.new FlexData(flex,v);
                        if(isBaseData){
                            flexData.setDbType(FlexEntireData.FlexFieldDataType.LONG);
                        }else{
                            flexData.setDbType(FlexEntireData.FlexFieldDataType.STRING);
                        }
                        List<FlexEntireData.FlexData> tmpff = new ArrayList<>();
                        tmpff.addAll(ff);
                        tmpff.add(flexData);
                        tempListEntireData.add(tmpff);
                    }
                }
                // A later field with no values leaves the combinations as they were, so an empty
                // field does not wipe out the others.
                if(!tempListEntireData.isEmpty()){
                    listEntireData.clear();
                    listEntireData.addAll(tempListEntireData);
                }
            }
        }
        return listEntireData;
    }


    private long getExcelAssgrpId(Map<String, Object> flexFieldValueMap) {
        // No assist values means group 0. Otherwise the values are saved as a flex combination and
        // its id is returned.
        return flexFieldValueMap.isEmpty() ? 0 : FlexUtils.saveFlexData(flexFieldValueMap);
    }

    /**
     * Resolves report dimension numbers to assist values and saves them as a group. Manual-text
     * types keep the raw number, base-data types look the number up by the entity's number
     * property, and assist-data types look it up in bos_assistantdata_detail.
     */
    private long getAssgrpId(Map<String, String> groupvalueMap, String rowIdVal, String assgrpTypeVal ) {
        Map<String, Object> flexFieldValueMap = new HashMap<>();
        FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowIdVal);
        try(DataSet dt = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_asstacttype", "name,number,flexfield,valuetype,valuesource", new QFilter("number", "in", groupvalueMap.keySet()).toArray(), null);) {

            String entityId = null;
            while (dt.hasNext()) {
                Row row = dt.next();

                String valuetype = row.getString("valuetype");
                String flexfield = row.getString("flexfield");
                String number = row.getString("number");

                String dimensiondetailNum = groupvalueMap.get(number);
                String numProp = "number";
                if (AssistValueType.isBaseData(valuetype)) {
                    entityId = row.getString("valuesource");
                    BasedataEntityType entityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(entityId);
                    numProp = entityType.getNumberProperty();
                } else if (AssistValueType.isAssistData(valuetype)) {
                    entityId = "bos_assistantdata_detail";

                } else if (AssistValueType.isManualTxt(valuetype)) {
                    flexFieldValueMap.put(flexfield, dimensiondetailNum);
                    continue;
                }
                try (DataSet assistvalue = QueryServiceHelper.queryDataSet(getClass().getName(), entityId, "id", new QFilter(numProp, "=", dimensiondetailNum).toArray(), null)) {
                    while(assistvalue.hasNext()) {
                        Long valueId = assistvalue.next().getLong("id");
                        // For custom-assist rows, a looked-up id is kept only if the row
                        // configured that field as base data and lists that id. The first
                        // acceptable id wins.
                        if("2".equals(assgrpTypeVal)){
                            FinalProcessAssgrp.AssgrpValues assgrpValues = finalProcessAssgrp.getFlex2values().get(flexfield);
                            if(assgrpValues == null || !assgrpValues.getIsBaseData()){
                                continue;
                            }
                            Set<Object> assgrpids = assgrpValues.getValues();
                            if(assgrpids == null || !assgrpids.contains(valueId)) {
                                continue;
                            }
                        }
                        flexFieldValueMap.put(flexfield, valueId);
                        break;
                    }
                }
            }
        }
        // If no dimension resolves, the result is group 0.
        return flexFieldValueMap.isEmpty() ? 0 : FlexUtils.saveFlexData(flexFieldValueMap);
    }



    /**
     * Returns the group id data set of the row's parsed assist setting, or null when the row has
     * none.
     */
    private DataSet getTransOutAssgrpDataSet(String rowId) {
        DataSet result = null;
        FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
        if (Objects.nonNull(finalProcessAssgrp)) {
            result = finalProcessAssgrp.getHgIdSet();
        }
        return result;
    }

    /**
     * Reads the Excel file at the attachment url and returns, keyed by assist number or by
     * "moneycolumn", the values of each configured column range, plus the file path. Assist
     * columns are converted to ids by name match within the scheme's organisation, and unmatched
     * cells become "0".
     */
    private Map<String, Object> resolve(String url, DynamicObjectCollection entry) {

        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream in = service.getInputStream(url);
        Workbook book = ExcelUtils.readExcel(url, in);
        Map<String, Object> params = new HashMap<>();
        params.put("filepath", url);
        String entityId = null;
        FlexValueReader flexValueReader = new FlexValueReader(autoTransScheme.getOrgId(), FlexValueReader.MatchMode.NAME);
        for (DynamicObject entryRow : entry) {
            Map<String, Object> rowparam = new HashMap<>();
            int page = entryRow.getInt("page");
            String position = entryRow.getString("position");
            // Setting lines without a page or position are skipped.
            if (page == 0 || StringUtils.isEmpty(position)) {
                continue;
            }
            rowparam.put("page", page);
            rowparam.put("position", position);
            Map<String, Integer> excelPosition = resolvePosition(position);
            int column = excelPosition.get("column");
            int startRow = excelPosition.get("start");
            int endRow = excelPosition.get("end");
            List<String> values = new ArrayList<>();
            try {
                values = ExcelUtils.getColumnSet(book, page, column, startRow, endRow);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("从Excel获取数据失败，请检查取数设置。",
                        "AutoTransGenVchOperateService_0", "fi-gl-opplugin"));
            }
            DynamicObject assgrp = entryRow.getDynamicObject("assgrp");
            String entrykey;
            if (assgrp != null) {
                String valueType = assgrp.getString("valuetype");
                // Only assist value types "1" (base data from valuesource) and "2" (assist data)
                // are read. Other types are skipped and do not appear in the result.
                if ("1".equals(valueType)) {
                    entityId = assgrp.getString("valuesource_id");
                } else if ("2".equals(valueType)) {
                    entityId = "bos_assistantdata_detail";
                } else {
                    continue;
                }
                if (!values.isEmpty()) {
                    List<Object> flexValues = flexValueReader.batchGetFlexValue(assgrp.getString("flexfield"), values.toArray(new String[0]));
                    rowparam.put("values", flexValues.stream().map(v -> (v == null) ? "0" : String.valueOf(v)).collect(Collectors.toList()));
                }
                Map<String, Object> assgrpMap = new HashMap<>();
                rowparam.put("assgrp", assgrpMap);
                assgrpMap.put("number", assgrp.getString("number"));

                assgrpMap.put("entity", entityId);
                assgrpMap.put("flexfield", assgrp.getString("flexfield"));
                entrykey = assgrp.getString("number");
            } else {
                // A line without an assist is the amount column. Its raw strings are kept, and a
                // second such line replaces the first under the same key.
                entrykey = "moneycolumn";
                rowparam.put("values", values);
            }
            params.put(entrykey, rowparam);
        }
        return params;
    }

    private Map<String, Integer> resolvePosition(String position) {
        // The position is upper-cased and spaces are removed. Parts are split on ":" and up to
        // three are accepted.
        position = position.toUpperCase().replace(" ", "");
        String[] splits = position.split(":");
        Map<String, Integer> result = new HashMap<>();
        try {
            if (splits.length > 3) {
                throw new KDBizException(ResManager.loadKDString("位置格式输入有误：请输入(A1:A3)。",
                        "AutoTransGenVchOperateService_1", "fi-gl-opplugin"));
            }
            for (int i = 0; i < splits.length; i++) {
                boolean isLastLetter = true;
                int index = 0;
                for (int j = 0; j < splits[i].length(); j++) {
                    Character c = splits[i].charAt(j);
                    // Each part must be letters followed by digits. A letter after a digit or any
                    // other character raises a format error.
                    if (((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) {
                        if(!isLastLetter){
                            throw new KDBizException(ResManager.loadKDString("位置格式输入有误：请输入(A1:A3)。",
                                    "AutoTransGenVchOperateService_1", "fi-gl-opplugin"));
                        }
                        isLastLetter = true;
                        continue;
                    } else if(c >= '0' && c <= '9') {
                        index = index == 0 ? j : index;
                        isLastLetter = false;
                    }else{
                        throw new KDBizException(ResManager.loadKDString("位置包含非法字符。",
                                "AutoTransGenVchOperateService_2", "fi-gl-opplugin"));
                    }

                }
                // All parts must use the same column. The first part sets both start and end rows,
                // and each later part moves the end. For example, "b2:b5" gives start 2 and end 5.
                int column = ExcelUtils.excelColStrToNum(splits[i].substring(0, index));
                if (result.get("column") == null) {
                    result.put("column", column);
                } else if (result.get("column") != column) {
                    throw new KDBizException(ResManager.loadKDString("起始坐标和结束坐标需要在同一列，如：B2:B5。",
                            "AutoTransGenVchOperateService_7", "fi-gl-opplugin"));
                }
                int row = Integer.parseInt(splits[i].substring(index));
                if (i == 0) {
                    result.put("start", row);
                    result.put("end", row);
                } else {
                    result.put("end", row);
                }
            }
        } catch (Exception e) {
            logger.error(e);
            String message = e.getMessage();
            if(message.startsWith("ERROR")){
                message = message.replace("ERROR:","");
            }else {
                message = ResManager.loadKDString("从Excel获取数据失败，请检查取数设置。",
                        "AutoTransGenVchOperateService_0", "fi-gl-opplugin");
            }
            throw new KDBizException(message);
        }
        return result;
    }

    /**
     * Collects the flex field names of the account's check items with one query. An account
     * without check items gives an empty set.
     */
    private Set<String> getAcctFlexFields(DynamicObject account) {
        DynamicObjectCollection acctEntry = account.getDynamicObjectCollection("checkitementry");
        Set<Object> itemids = new HashSet<>();
        for (DynamicObject row : acctEntry) {
            itemids.add(row.getDynamicObject("asstactitem").getPkValue());
        }
        Set<String> flexFields = new HashSet<>();
        if (!itemids.isEmpty()) {
            try (DataSet dt = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_asstacttype", "flexfield", new QFilter("id", "in", itemids).toArray(), null);) {
                while (dt.hasNext()) {
                    flexFields.add(dt.next().getString("flexfield"));
                }
            }
        }
        return flexFields;
    }

    private List<AmountInfo> getExcelValue(DynamicObject schemeRow) {
        // Reads amounts and assist columns from each Excel setting of the row, sums them per
        // account and group, and splits the sums. A setting without an amount column returns null
        // for the whole row.
        long orgid = this.schemeInfo.getVoucherInfo().getOrg();
        List<AmountInfo> amountInfos = new ArrayList<>();
        DynamicObject acct = getAccountOnCurPeriod(schemeRow);

        Set<String> flexFields = getAcctFlexFields(acct);
        String rowId = schemeRow.getString(Key_RowId);

        Map<Object, DynamicObject> excelSettings = BusinessDataServiceHelper.loadFromCache("gl_autotransexcelseting", new QFilter("autorowid", "=", rowId).toArray());
        BigDecimal acctDcVal = acct.getBigDecimal("dc");
        String assgrpTypeVal = schemeRow.getString(Key_AssgrpType);
        int amtprecision = schemeRow.getInt(Key_CurrencyScale);
        for (Map.Entry<Object, DynamicObject> entry : excelSettings.entrySet()) {
            DynamicObject setting = entry.getValue();
            DynamicObjectCollection settingEntry = setting.getDynamicObjectCollection("entryentity");
            String url = setting.getString("filepath");
            Map<String, Object> expMap = null;
            try {
                expMap = resolve(url, settingEntry);
            } catch (Exception e) {
                // A file that is not an Office XML workbook is reported as an upload problem.
                // Other errors pass through unchanged.
                if(e instanceof NotOfficeXmlFileException){
                    throw new KDBizException(ResManager.loadKDString("读取Excel文件失败，请重新上传。",
                            "AutoTransGenVchOperateService_3", "fi-gl-opplugin"));
                }
                throw e;
            }

            if (expMap == null) {
                return null;
            }
            Map<String, Object> moneyparam = (Map<String, Object>) expMap.get("moneycolumn");
            if (moneyparam == null) {
                return null;
            }
            List<String> moneyValues = (List<String>) moneyparam.get("values");
            if (moneyValues.isEmpty()) {
                return null;
            }
            Map<String, Map<String, Object>> sumAcctInfo = new HashMap<>();
            for (int i = 0; i < moneyValues.size(); i++) {
                BigDecimal value;
                try {
                    // A cell that is not a valid number counts as 0, so blank or text cells in the
                    // amount column add nothing.
                    value = new BigDecimal(NumberFormatUtil.isValidNumber(moneyValues.get(i))? moneyValues.get(i) : "0");
                    Map<String, Object> flexFieldValueMap = new HashMap<>();
                    Map<String, String> flexFieldEntityMap = new HashMap<>();
                    for(Map.Entry<String,Object> expMapEntry : expMap.entrySet()){
                        String assgrpNum = expMapEntry.getKey();
                        if ("moneycolumn".equals(assgrpNum) || "filepath".equals(assgrpNum)){
                            continue;
                        }
                        Map<String, Object> rowparam = (Map<String, Object>)expMapEntry.getValue();
                        Map<String, Object> assgrpMap = (Map<String, Object>) rowparam.get("assgrp");
                        String flexfield = (String) assgrpMap.get("flexfield");
                        String entity = (String) assgrpMap.get("entity");
                        List<String> values = (List<String>) rowparam.get("values");
                        // Assist columns shorter than the amount column leave later amounts
                        // without that assist.
                        String detailValue = values.size() > i ? values.get(i) : null;

                        if (StringUtils.isEmpty(detailValue)) {
                            continue;
                        }
                        Long detailLongValue = Long.valueOf(detailValue);
                        // Assists taken from balances use every assist column value. Custom rows
                        // accept a value only if the row's parsed setting lists it as base data,
                        // and stop at the first accepted column.
                        if("1".equals(assgrpTypeVal)){
                            if(values.size() > i && !kd.bos.util.StringUtils.isEmpty(detailValue)){
                                flexFieldValueMap.put(flexfield, detailLongValue);
                                flexFieldEntityMap.put(flexfield,entity);
                            }
                        } else {
                            FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
                            if(finalProcessAssgrp == null) {
                                continue;
                            }
                            FinalProcessAssgrp.AssgrpValues assgrpValues = finalProcessAssgrp.getValuesByAssgrpNumber(assgrpNum);
                            if (assgrpValues == null || !assgrpValues.getIsBaseData()) {
                                continue;
                            }
                            Set<Object> baseDataValues = assgrpValues.getValues();
                            if (baseDataValues != null && !kd.bos.util.StringUtils.isEmpty(detailValue) && baseDataValues.contains(detailLongValue)) {
                                flexFieldValueMap.put(flexfield, detailLongValue);
                                flexFieldEntityMap.put(flexfield,entity);
                                break;
                            }
                        }
                    }

                    //科目其余没有取到值的辅助项，根据辅助项关联关系推算
                    Set<String> unUseFieldKeySet = new HashSet<> ();//没有值的辅助项字段
                    Set<String> usedfieldKeySet = flexFieldValueMap.keySet();
                    for (String flexField : flexFields) {
                        if (!usedfieldKeySet.contains(flexField)) {
                            unUseFieldKeySet.add(flexField);
                        }
                    }
                    // Assist fields of the account that got no value are filled from the assist
                    // relations of the fields that did.
                    if (!usedfieldKeySet.isEmpty()) {
                        for (Map.Entry<String, Object> entrymap : flexFieldValueMap.entrySet()) {
                            String entity = flexFieldEntityMap.get(entrymap.getKey());
                            Object fromval = entrymap.getValue();
                            Map<String, Object> assgrpValByRelation = AssgrpRelationUtil.getAssgrpValByRelation(entrymap.getKey(), unUseFieldKeySet, entity, fromval, orgid);
                            flexFieldValueMap.putAll(assgrpValByRelation);
                        }
                    }
                    long assgrpId = getExcelAssgrpId(flexFieldValueMap);
                    // Amounts with the same account and group are summed. For example, cells 100
                    // and 50 with rate 7 give an original amount of 150 and a local amount of
                    // 1050.
                    String sumkey = "" + acct.getPkValue() + assgrpId;
                    Map<String, Object> acctInfo = sumAcctInfo.get(sumkey);
                    BigDecimal rate = row2rate.get(rowId);
                    if (acctInfo == null) {
                        acctInfo = new HashMap<>();
                        acctInfo.put("accountid", acct.getPkValue());
                        acctInfo.put("endfor", value);
                        acctInfo.put("endlocal", value.multiply(rate));
                        acctInfo.put("hgid", assgrpId);
                        acctInfo.put("dc", acctDcVal);
                        acctInfo.put("currency", acctDcVal);
                        acctInfo.put("amtprecision", amtprecision);
                    } else {
                        acctInfo.put("endfor", value.add((BigDecimal) acctInfo.get("endfor")));
                        acctInfo.put("endlocal", value.multiply(rate).add((BigDecimal) acctInfo.get("endlocal")));
                    }
                    sumAcctInfo.put(sumkey, acctInfo);
                } catch (KDBizException e){
                    throw e;
                } catch(Exception e){
                    logger.error(e);
                    throw new KDBizException(String.format(ResManager.loadKDString("金额异常，请检查取数设置%s。",
                            "AutoTransGenVchOperateService_4", "fi-gl-opplugin"),Strings.nullToEmpty(e.getMessage())));
                }
            }
            // Custom-assist rows add all local sums into one amount and split it over the row's
            // leaves and configured groups. Other rows are spread per group by divideAcct.
            if ("2".equals(schemeRow.getString(Key_AssgrpType))) {
                BigDecimal sumAmount = BigDecimal.ZERO;
                for (Map<String, Object> v : sumAcctInfo.values()) {
                    sumAmount = sumAmount.add((BigDecimal) v.get("endlocal"));
                }
                Set<Long> leafAccts = row2accountIds.get(rowId);
                Set<Long> assgrpIds = null;
                FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
                if(finalProcessAssgrp != null){
                    assgrpIds = finalProcessAssgrp.getHgIds();
                }
                amountInfos = splitAmountByRowAccountsAndAssgrps(sumAmount, schemeRow, leafAccts, assgrpIds, null);
            } else {
                divideAcct(rowId, amountInfos, sumAcctInfo, schemeRow);
            }

        }

        return amountInfos;
    }

    /**
     * Spreads each account and group sum evenly over the row's leaf accounts and the row's
     * common-assist combinations, at the stored amount precision. The last share takes the
     * remainder, and every share keeps the sum's group.
     */
    private void divideAcct(String rowIdVal, List<AmountInfo> amountInfos, Map<String, Map<String, Object>> sumAcctInfo, DynamicObject schemeRow) {
        Set<Long> leafAccts = row2accountIds.get(rowIdVal);
        DynamicEntryRow transEntryRow = new DynamicEntryRow(schemeRow, getEntryRowInitContext(), new PropertyKey[]{AutoTransConstant.Entry_QTY, AutoTransConstant.Entry_Rate, AutoTransConstant.Entry_Currency, AutoTransConstant.Entry_MeasureUnit, AutoTransConstant.Entry_PRICE});
        Long measureUnitID = transEntryRow.getPropertyPK(AutoTransConstant.Entry_MeasureUnit);
        if (leafAccts == null || leafAccts.isEmpty()) {
            return;
        }
        List<List<Object>> comAssistCombination = getComAssistCombination(schemeRow);
        for (Map.Entry<String, Map<String, Object>> entry : sumAcctInfo.entrySet()) {
            Map<String, Object> acctInfos = entry.getValue();
            int index = 1;
            BigDecimal endfor = (BigDecimal) acctInfos.get("endfor");
            BigDecimal endlocal = (BigDecimal) acctInfos.get("endlocal");
            int amtprecision = (int) acctInfos.get("amtprecision");
            // Example: a local sum of 100 over 3 leaves with no combinations at precision 2 gives
            // 33.33, 33.33 and 100 - 66.66 = 33.34.
            BigDecimal size = kd.bos.util.CollectionUtils.isNotEmpty(comAssistCombination) ? new BigDecimal(comAssistCombination.size() * leafAccts.size()) : new BigDecimal(leafAccts.size());
            BigDecimal lastSize = size.subtract(BigDecimal.ONE);
            BigDecimal qtySummary = transEntryRow.getBigDecimal(AutoTransConstant.Entry_QTY);
            int qtyScale = transEntryRow.getInnerInt(new PropertyKey[]{AutoTransConstant.Entry_MeasureUnit, MeasureUnitConstant.Entity_QTY_Scale});
            BigDecimal qtyAvr = qtySummary.divide(size, qtyScale, RoundingMode.HALF_UP);
            BigDecimal qtyRemainInTail = getRemainValue(qtySummary, size, qtyScale);
            for (Long accountId : leafAccts) {
                int combinationIndex = 0;
                do {
                    AmountInfo amountInfo = new AmountInfo();
                    amountInfo.setAssgrpId((Long) acctInfos.get("hgid"));
                    amountInfo.setDc(acctInfos.get("dc").toString());
                    amountInfo.setAccountId(accountId);
                    BigDecimal endFor;
                    BigDecimal endLocal;
                    BigDecimal qty;
                    // The index is incremented inside the test. The share whose position equals
                    // the share count gets the remainder of amounts and quantity.
                    if (size.intValue() != index++) {
                        endFor = endfor.divide(size, amtprecision, BigDecimal.ROUND_HALF_UP);
                        endLocal = endlocal.divide(size, amtprecision, BigDecimal.ROUND_HALF_UP);
                        qty = qtyAvr;
                    } else {
                        endFor = endfor.subtract(endfor.divide(size, amtprecision, BigDecimal.ROUND_HALF_UP).multiply(lastSize));
                        endLocal = endlocal.subtract(endlocal.divide(size, amtprecision, BigDecimal.ROUND_HALF_UP).multiply(lastSize));
                        qty = qtyRemainInTail;
                    }
                    amountInfo.setLocAmount(endLocal);
                    amountInfo.setOriAmount(endFor);
                    amountInfo.setRate(row2rate.get(rowIdVal));
                    amountInfo.setQty(qty);
                    amountInfo.setMeasureUnitID(measureUnitID);
                    if(kd.bos.util.CollectionUtils.isNotEmpty(comAssistCombination)){
                        List<Object> comAssistIdList = comAssistCombination.get(combinationIndex++);
                        setComAssist(amountInfo, comAssistIdList);
                    }
                    amountInfos.add(amountInfo);
                } while(combinationIndex < comAssistCombination.size());
            }
        }
    }

    /**
     * Turns report results for the row into amounts. Report dimensions are matched to the
     * account's check items by name, optionally through dimMap. The row's result lines are summed
     * per resolved group and then split the same way as Excel values.
     */
    private List<AmountInfo> getRptExpValue(DynamicObject schemeRow) {

        List<AmountInfo> amountInfos = new ArrayList<>();
        DynamicObject acct = getAccountOnCurPeriod(schemeRow);
        int amtprecision = schemeRow.getInt(Key_CurrencyScale);
        long currencyID = schemeRow.getLong(Key_CurrencyId);

        DynamicObjectCollection assgrpEntry = acct.getDynamicObjectCollection("checkitementry");

        Map<String, String> dimensions = (Map<String, String>) rptReturnData.get("dimensions");
        Map<String, Object> entryrows = (Map<String, Object>) rptReturnData.get("entryrows");
        Map<String, Object> entryFixRows = (Map<String, Object>) rptReturnData.get("entryfixrows");
        Map<String, String> dimMap = (Map<String, String>) rptReturnData.get("dimMap");
        // Without any report row results the row books nothing.
        if(entryrows == null){
            return amountInfos;
        }
        String rowId = schemeRow.getString(Key_RowId);
        Map<List<String>, BigDecimal> entryrow = (Map<List<String>, BigDecimal>) entryrows.get(rowId);
        // A row missing from entryrows is read as a fixed-cell row, whose single amount comes from
        // entryfixrows.
        boolean isFixReportType = entryrow==null?true:false;
        List<Map<String, Object>> dimensionInfos = new ArrayList<>();
        for (int j = 0; j < assgrpEntry.size(); j++) {
            DynamicObject asstactitem = assgrpEntry.get(j).getDynamicObject("asstactitem");
            String assgrpNum = asstactitem.getString("number");
            String assgrpName = asstactitem.getString("name");
            int index = 0;
            // The position of a dimension within dimensions is the index into each result line's
            // key list. Every check item whose name equals a dimension's mapped name gets that
            // position.
            for (Map.Entry<String, String> entry : dimensions.entrySet()) {
                String dimNameAfterMap = entry.getValue();
                if (dimMap != null) {
                    dimNameAfterMap = dimMap.getOrDefault(entry.getValue(), entry.getValue());
                }
                index++;
                if (assgrpName.equals(dimNameAfterMap)) {
                    Map<String, Object> dimensionInfo = new HashMap<>();
                    dimensionInfo.put("number", assgrpNum);
                    dimensionInfo.put("index", index - 1);
                    dimensionInfos.add(dimensionInfo);
                }
            }
        }
        String assgrpTypeVal = schemeRow.getString(Key_AssgrpType);
        Map<String, Map<String, Object>> sumAcctInfo = new HashMap<>(16);
        if(!isFixReportType){
            for (Map.Entry<List<String>, BigDecimal> entry : entryrow.entrySet()) {
                List<String> key = entry.getKey();
                BigDecimal value = entry.getValue();
                Map<String, String> groupvalueMap = new HashMap<>();
                for (Map<String, Object> dimensionInfo : dimensionInfos) {
                    int index = (Integer) dimensionInfo.get("index");
                    String dimensiondetailNum = key.get(index);
                    String dimensionNum = (String) dimensionInfo.get("number");
                    // Assists taken from balances use every dimension value. Custom rows keep only
                    // values whose number appears in the row's configured base-data numbers.
                    if ("1".equals(assgrpTypeVal)) {
                        groupvalueMap.put(dimensionNum, dimensiondetailNum);
                    } else {
                        FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
                        if (Objects.nonNull(finalProcessAssgrp)) {
                            FinalProcessAssgrp.AssgrpValues assgrpValues = finalProcessAssgrp.getValuesByAssgrpNumber(dimensionNum);
                            if (assgrpValues != null) {
                                List<String> baseDataNumbers = assgrpValues.getBaseDataNumbers();
                                if (baseDataNumbers != null && baseDataNumbers.contains(dimensiondetailNum)) {
                                    groupvalueMap.put(dimensionNum, dimensiondetailNum);
                                }
                            }
                        }
                    }
                }
                long assgrpId = this.getAssgrpId(groupvalueMap, rowId, assgrpTypeVal);

                BigDecimal acctDcVal = acct.getBigDecimal("dc");
                String sumkey = "" + acct.getPkValue() + assgrpId;
                Map<String, Object> acctInfo = sumAcctInfo.get(sumkey);
                BigDecimal rate = row2rate.get(rowId);
                if (acctInfo == null) {
                    acctInfo = new HashMap<>();
                    acctInfo.put("accountid", acct.getPkValue());
                    acctInfo.put("endfor", value);
                    acctInfo.put("endlocal", value.multiply(rate));
                    acctInfo.put("hgid", assgrpId);
                    acctInfo.put("dc", acctDcVal);
                    acctInfo.put("currency", acctDcVal);
                    acctInfo.put("amtprecision", amtprecision);
                } else {
                    acctInfo.put("endfor", value.add((BigDecimal) acctInfo.get("endfor")));
                    acctInfo.put("endlocal", value.multiply(rate).add((BigDecimal) acctInfo.get("endlocal")));
                }
                sumAcctInfo.put(sumkey, acctInfo);
            }
        }else {
            // A fixed-cell row books one sum on group 0. A non-decimal amount is converted from
            // its string form, and a missing one counts as zero.
            String sumkey = "" + acct.getPkValue() + 0L;
            Map<String, Object> acctInfo = sumAcctInfo.getOrDefault(sumkey,new HashMap<>());
            Object fixAmt = entryFixRows.get(rowId);
            if(fixAmt != null && !(fixAmt instanceof BigDecimal)){
                fixAmt = new BigDecimal(fixAmt.toString());
            }
            BigDecimal fixForAmt = Optional.ofNullable((BigDecimal)fixAmt).orElse(BigDecimal.ZERO);
            acctInfo.put("accountid", acct.getPkValue());
            acctInfo.put("endfor", fixForAmt);
            BigDecimal rate = row2rate.get(rowId);
            acctInfo.put("endlocal", fixForAmt.multiply(rate));
            acctInfo.put("hgid", 0L);
            BigDecimal acctDcVal = acct.getBigDecimal("dc");
            acctInfo.put("dc", acctDcVal);
            acctInfo.put("currency", currencyID);
            acctInfo.put("amtprecision", amtprecision);
            sumAcctInfo.put(sumkey,acctInfo);
        }

        // As with Excel values, custom-assist rows split the total over leaves and configured
        // groups, and other rows are spread per group.
        if ("2".equals(schemeRow.getString(Key_AssgrpType))) {
            BigDecimal sumAmount = BigDecimal.ZERO;
            for (Map<String, Object> v : sumAcctInfo.values()) {
                sumAmount = sumAmount.add((BigDecimal) v.get("endlocal"));
            }
            Set<Long> leafAccts = row2accountIds.get(rowId);
            Set<Long> assgrpIds = null;
            FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
            if(finalProcessAssgrp != null){
                assgrpIds = finalProcessAssgrp.getHgIds();
            }
            amountInfos = splitAmountByRowAccountsAndAssgrps(sumAmount, schemeRow, leafAccts, assgrpIds, null);
        } else {
            divideAcct(rowId, amountInfos, sumAcctInfo, schemeRow);
        }
        return amountInfos;
    }

    //取结转出科目的余额
    private List<AmountInfo> getTransOutAmountInfos(DynamicObject schemeRow) {
        String rowId = schemeRow.getString(Key_RowId);
        Set<Long> accountIds = row2accountIds.get(rowId);

        if (accountIds == null || accountIds.isEmpty()) {
            return null;
        }
        String selector = "account, assgrp, measureunit";
        String locAmountKey = null;
        String oriAmountKey = null;
        String qtyAmountKey = null;
        String sourceType = schemeRow.getString(Key_DataType);
        // Type 4 reads credit columns, type 3 reads debit columns, and types 2, 14 and 15 read
        // closing columns. Any other type returns null.
        switch (sourceType) {
            //结转贷方
            case "4":
                locAmountKey = "creditlocal";
                oriAmountKey = "creditfor";
                qtyAmountKey = "creditqty";
                break;
            //结转借方
            case "3":
                locAmountKey = "debitlocal";
                oriAmountKey = "debitfor";
                qtyAmountKey = "debitqty";
                break;
            //结转所有、正余额、负余额
            case "2":
            case "14":
            case "15":
                locAmountKey = "endlocal";
                oriAmountKey = "endfor";
                qtyAmountKey = "endqty";
                break;
            default:
                return null;
        }
        selector = selector + ", " + locAmountKey + ", " + oriAmountKey + "," + qtyAmountKey;
        int comAssistCount = schemeInfo.getComAssistCount();
        StringBuilder comAssistFields = new StringBuilder(selector);
        for(String comAssistField : schemeInfo.getComAssistFields()){
            comAssistFields.append(", ").append(comAssistField);
        }
        selector = comAssistFields.toString();
        long orgId = schemeInfo.getOrgId();
        long bookTypeId = schemeInfo.getAccountBookInfo().getBookTypeId();
        long accountTableId = autoTransService.getAccountTableInVersion();
        long curPeriodId = schemeInfo.getCurPeriodId();

        QueryParam param = new QueryParam();

        QFilter accountFilter = new QFilter("id", "in", accountIds);
        param.setAccountFilter(accountFilter);
        long currencyId = schemeRow.getLong(Key_CurrencyId);
        // Balances are restricted to the row currency.
        param.setCurrencyIds(new Long[]{currencyId,});

        String assgrpType = schemeRow.getString(Key_AssgrpType);
        DataSet assgrpDs = null;
        // When the row's custom assist setting yields an empty group set, the data set is closed
        // and nothing is booked. A null set means no group restriction.
        if ("2".equals(assgrpType)) {//按辅助项转出
            assgrpDs = getTransOutAssgrpDataSet(rowId);
            if(assgrpDs != null && assgrpDs.isEmpty()){
                assgrpDs.close();
                return null;
            }
        }

        //只取末级科目余额
        param.setOnlyLeafAcctBal(true);

        // 设置通用辅助项过滤条件
        ArrayList<QFilter> comAssistFilters  = new ArrayList<>(8);
        for(String comAssistField : schemeInfo.getComAssistFields()){
            // Each common-assist field with selected values on the row restricts the balances to
            // those ids.
            Set<Long> comAssistIdSet = schemeRow.getDynamicObjectCollection(comAssistField).stream().map(value -> value.getLong("fbasedataid_id")).collect(Collectors.toSet());
            if (kd.bos.util.CollectionUtils.isNotEmpty(comAssistIdSet)) {
                comAssistFilters.add(new QFilter(comAssistField , "in", comAssistIdSet));
            }
        }
        if (param.getCustomFilter() == null){
            param.setCustomFilter(comAssistFilters);
        }else{
            param.getCustomFilter().addAll(comAssistFilters);
        }
        // Only the current period is queried, with leaf balances for the row's leaf accounts.
        DataSet balance = BalanceQueryExecutor.getInstance().getBalance(selector, new Long[]{orgId}, bookTypeId, accountTableId, curPeriodId, curPeriodId, param);
        if (assgrpDs != null) {
            List<String> selectFieldList = new ArrayList<>(Arrays.asList("assgrp",locAmountKey,oriAmountKey,qtyAmountKey,"account","measureunit"));
            selectFieldList.addAll(schemeInfo.getComAssistFields());

            // The inner join on group id keeps only balances whose group is in the row's
            // configured set.
            balance = balance.join(assgrpDs, JoinType.INNER).on("assgrp", "hg").select(selectFieldList.toArray(new String[0]), null).finish();
        }
        // Type 14 keeps rows where either the local or the original amount is positive, and type
        // 15 keeps rows where either is negative.
        if (sourceType.equals("14")) {
            balance = balance.filter(locAmountKey + " > 0 or " + oriAmountKey + " > 0");
        } else if (sourceType.equals("15")) {
            balance = balance.filter(locAmountKey + " < 0 or " + oriAmountKey + " < 0");
        }

        List<AmountInfo> result = new ArrayList<>(accountIds.size());
        for (Row row : balance) {
            AmountInfo amountInfo = new AmountInfo();
            amountInfo.setAccountId(row.getLong("account"));
            amountInfo.setAssgrpId(row.getLong("assgrp"));
            BigDecimal locAmount = row.getBigDecimal(locAmountKey);
            BigDecimal oriAmount = row.getBigDecimal(oriAmountKey);
            amountInfo.setLocAmount(locAmount);
            amountInfo.setOriAmount(oriAmount);
            // Each balance row gets its own rate from its original and local amounts.
            BigDecimal rate = calRate(oriAmount, locAmount, currencyId);
            amountInfo.setRate(rate);
            amountInfo.setQty(row.getBigDecimal(qtyAmountKey));
            amountInfo.setMeasureUnitID(row.getLong("measureunit"));
            amountInfo.setPrice(schemeRow.getBigDecimal(AutoTransConstant.Entry_PRICE.toString()));
            // Common-assist ids are copied from comassist1 through the scheme's count.
            for(int index = 0; index < comAssistCount; index++){
                amountInfo.getComAssistIdMap().put(index + 1, row.getLong(CommonAssistUtil.getComassistField(index+1)));
            }
            result.add(amountInfo);
        }

        return result;
    }

    /**
     * Intentionally empty, because afterSaveVoucher writes the scheme-to-voucher relations once
     * the vouchers have ids.
     */
    @Override
    public void saveVoucherRelations(Long id, List<VoucherInfo> voucherInfos, OperationResult operationResult) {
        //关联关系在afterSaveVoucher中保存
    }

    /**
     * For each scheme with results, creates one effective relation record of type "2" per saved
     * voucher, holding the voucher, the scheme and the voucher's period. All records are saved in
     * one call.
     */
    @Override
    public void afterSaveVoucher(HashMap<Long, OperationResult> opResult) {
        super.afterSaveVoucher(opResult);
        if(opResult == null){
            return;
        }
        Set<Long> schemeIds = new HashSet<>(opResult.keySet());
        DynamicObject[] schemeDyns = BdBusinessDataServiceHelper.load(schemeIds.toArray(), "id", "gl_autotrans");
        List<DynamicObject> relationDyn = new ArrayList<>();
        for (DynamicObject schemeInfo : schemeDyns) {
            long schemeid = schemeInfo.getLong("id");
            OperationResult result = opResult.get(schemeid);
            List<Object> ids = result.getSuccessPkIds();
            QFilter fids = new QFilter("id", "in", ids);
            DynamicObjectCollection voucherDyns = QueryServiceHelper.query("gl_voucher", "id,period", new QFilter[]{fids});
            // A scheme whose operation saved no voucher gets no relation.
            if (voucherDyns.size() == 0) {
                continue;
            }
            for (DynamicObject voucherDyn : voucherDyns) {
                DynamicObject amortschemevoucherref = BusinessDataServiceHelper.newDynamicObject("gl_voucherrelation");
                amortschemevoucherref.set("type", "2");
                amortschemevoucherref.set("iseffective", 1);
                amortschemevoucherref.set("targentity", voucherDyn.get("id"));
                amortschemevoucherref.set("srcentity", schemeInfo.get("id"));
                amortschemevoucherref.set("period", voucherDyn.get("period"));
                relationDyn.add(amortschemevoucherref);
            }
        }
        SaveServiceHelper.save(relationDyn.toArray(new DynamicObject[0]));
    }

    /**
     * Sorts the head's entries with the strategy named by the scheme's voucherentrysort. Nothing
     * happens in big-entry mode or when no strategy matches.
     */
    private void orderByEntry() {
        VoucherInfo voucherInfo = schemeInfo.getVoucherInfo();
        if(voucherInfo.isBigEntryMode()) return;
        DynamicObject autoDyn = schemeInfo.getDataEntity();
        String sortType = autoDyn.getString("voucherentrysort");
        IVoucherEntrySort entrySort = EntrySortFactory.getEntrySort(sortType);
        if (entrySort != null) {
            entrySort.SortVchEntryRows(voucherInfo);
        }
    }

    /**
     * Registers the validator that checks the scheme's org and bookstype before generation.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AutoTransGenVchValidator("org", "bookstype"));
    }

    /**
     * Must run before constructVoucher, because every other method reads the fields created here.
     * The replacer is created once per initialisation.
     */
    @Override
    public void initField(DynamicObject dataEntity) {
        this.schemeInfo = new AutoTransGenVchInfo(dataEntity, this.operateOption);
        this.autoTransScheme = new AutoTransScheme(dataEntity);
        this.autoTransService = new AutoTransService(this.autoTransScheme);
        this.assgrpBatchReplacer = BatchReplacerFactory.createAssgrpBatchReplacer(false, "assgrp");
    }

    /**
     * The head is filled first, because createVoucherEntries adds entries to the same VoucherInfo
     * through schemeInfo.
     */
    @Override
    public List<VoucherInfo> constructVoucher() {
        constructVoucherHead();
        return createVoucherEntries();
    }

    /**
     * Fills the scheme's VoucherInfo with description, dates, period, creator, book type, voucher
     * type, source and org, and loads its references. A missing business date stops generation.
     */
    private VoucherInfo constructVoucherHead() {
        AccountBookInfo accountBookInfo = this.schemeInfo.getAccountBookInfo();
        DynamicObject periodDyn = this.schemeInfo.getPeriodDyn();
        Date bizDate = this.schemeInfo.getBizDate();
        if (bizDate == null) {
            throw new GLException(GLErrorCode.common, new Object[]{ResManager.loadKDString("请设置当前记账日期的期间。",
                    "AutoTransGenVchOperateService_5", "fi-gl-opplugin")});
        } else {
            VoucherInfo voucherInfo = this.schemeInfo.getVoucherInfo();
            voucherInfo.setDesc(this.schemeInfo.getVoucherDesc());
            voucherInfo.setBizDate(bizDate);
            voucherInfo.setBookedDate(bizDate);
            voucherInfo.setPeriod(periodDyn.getLong("id"));
            // The creator is the current request user.
            voucherInfo.setCreator(Long.parseLong(RequestContext.get().getUserId()));
            voucherInfo.setAttachMent(0);
            voucherInfo.setStatus("A");
            voucherInfo.setSourceSys(AppHelper.getAppIdByFormId("gl_voucher"));
            voucherInfo.setBookType(accountBookInfo.getBookTypeId());
            voucherInfo.setVoucherType(this.schemeInfo.getVoucherTypeId());
            voucherInfo.setSourceType(this.schemeInfo.getSourceType());
            voucherInfo.setOrg(accountBookInfo.getOrgId());
            voucherInfo.loadRefence();
            return voucherInfo;
        }
    }

    /**
     * Adds the entry collection, account, quantity, rate, currency, unit and quantity-source
     * properties, and the entry sequence, to the properties loaded before the operation.
     */
    @Override
    public void initPropsToPrepare() {
        super.initPropsToPrepare();
        super.propToPrepare.add(AutoTransConstant.Prop_Entry);
        super.propToPrepare.add(AutoTransConstant.Entry_Key_Account);
        super.propToPrepare.addAll(Arrays.asList(AutoTransConstant.Entry_QTY, AutoTransConstant.Entry_Rate,
                AutoTransConstant.Entry_Currency, AutoTransConstant.Entry_MeasureUnit,
                AutoTransConstant.Entry_QTY_FROM));
        super.putPropsToPrepare(AutoTransConstant.Prop_Entry, AutoTransConstant.Entity_Seq, AutoTransConstant.Entry_Key_Account);
    }

    /**
     * Read from a new AutoTransScheme, so it does not depend on initField.
     */
    @Override
    public String getEndingProcessType() {
        return new AutoTransScheme().getEndingProcessType();
    }

    /**
     * Returns 1 when the original amount is zero, otherwise the calculator's rate at the precision
     * configured for the currency pair, exchange table and business date.
     */
    private BigDecimal calRate(BigDecimal oriAmount, BigDecimal locAmount, long currencyId) {
        long baseCurrencyId = schemeInfo.getBaseCurrencyId();
        Date bizDate = schemeInfo.getBizDate();
        IRateCalculator rateCalculator = getRateCalculator(currencyId);
        int ratePrecision = RateServiceHelper.getRatePrecision(currencyId, baseCurrencyId,
                schemeInfo.getExchangeTableId() , bizDate);
        return oriAmount.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : rateCalculator.calRate(oriAmount, locAmount, ratePrecision);
    }

    /**
     * Chooses the rate calculator for the currency pair at the business date, which defines how
     * original and local amounts relate.
     */
    private IRateCalculator getRateCalculator(long currencyId) {
        long baseCurrencyId = schemeInfo.getBaseCurrencyId();
        Date bizDate = schemeInfo.getBizDate();
        RateType rateType = RateServiceHelper.getRateType(currencyId, baseCurrencyId, bizDate);
        return rateType.getRateCalculator();
    }

    /**
     * Collects each common-assist field's selected ids for comassist1 through the scheme's count
     * and returns the combinations that getCartesianProduct builds from them. The splits create
     * one share per combination.
     */
    private List<List<Object>> getComAssistCombination(DynamicObject schemeRow) {
        int comAssistCount = schemeInfo.getComAssistCount();
        Map<Integer, Set<Long>> comAssistIdMap = new HashMap<>(comAssistCount);
        for (int index = 0; index < comAssistCount; index++) {
            Set<Long> comAssistIdSet = schemeRow.getDynamicObjectCollection(CommonAssistUtil.getComassistField(index+1)).stream().map(value -> value.getLong("fbasedataid_id")).collect(Collectors.toSet());
            comAssistIdMap.put(index + 1, comAssistIdSet);
        }
        return FinalProcessUtil.getCartesianProduct(comAssistIdMap.values().stream().map(set -> Arrays.asList(set.toArray())).collect(Collectors.toList()));
    }

    /**
     * Element i of the combination becomes common assist i + 1, parsed from its string form.
     */
    private void setComAssist(AmountInfo amountInfo, List<Object> comAssistIdList) {
        Map<Integer, Long> comAssistMap = new HashMap<>(8);
        for(int i = 0; i < comAssistIdList.size(); i++){
            comAssistMap.put(i + 1, Long.parseLong(comAssistIdList.get(i).toString()));
        }
        amountInfo.setComAssistIdMap(comAssistMap);
    }

    /**
     * A trans-in unit group of 0 always counts as matching. Otherwise both groups must be known
     * and equal, and accounts without quantity accounting have no group, so they never match.
     */
    private boolean isSameMeasureUnit(Long measureunitgroup1, Long measureunitgroup2) {

        if(Long.valueOf(0).equals(measureunitgroup1)){
            return true;
        }else {
            if (measureunitgroup1 == null || measureunitgroup2 == null) {
                return false;
            } else {
                return measureunitgroup1.equals(measureunitgroup2);
            }
        }
    }

    /**
     * Returns the unit group only for accounts with quantity accounting enabled. Other accounts
     * are absent from the map.
     */
    public Map<Long, Long> getAccount2MeasureunitGroup(List<Long> accountIds) {
        Map<Long, Long> result = new HashMap<>(accountIds.size());
        DynamicObjectCollection collection = QueryServiceHelper.query("bd_accountview", "id,isqty,measureunitgroup", new QFilter[]{new QFilter("id", "in", accountIds)});
        for(DynamicObject dyn : collection){
            if(dyn.getBoolean("isqty")){
                result.put(dyn.getLong("id"), dyn.getLong("measureunitgroup"));
            }
        }
        return result;
    }

    /**
     * Reports whether handleDcByScheme will negate the amounts for this account, so the splits can
     * negate the quantity ahead of time. It repeats that method's rules for types 6, 5 and 1 only
     * and returns false for every other type.
     */
    private boolean isChangeDC(DynamicObject schemeRow, Long accountId) {
        String dcType = schemeRow.getString(Key_DcType);
        boolean isAutoDc = StringUtils.isBlank(dcType) || "0".equals(dcType);
        String dc = isAutoDc ? "1" : dcType;
        String dataType = schemeRow.getString(Key_DataType);
        String accountDc = Optional.ofNullable(accountId2dc.get(accountId))
                .orElseGet(() -> BusinessDataServiceHelper.loadSingleFromCache(accountId, "bd_accountview", "dc").getBigDecimal(
                        "dc")).toString();
        if ("6".equals(dataType)) {
            if (isAutoDc) {
                dc = accountDc;
            }
            if (!dc.equals(accountDc)) {
                return true;
            }
        }else if("5".equals(dataType)){
            if (isAutoDc && "1".equals(accountDc)) {
                dc = "-1";
            }

            if (dc.equals(accountDc)) {
                return true;
            }
        }else if("1".equals(dataType)){
            if (isAutoDc) {
                dc = accountDc;
            }
            if ("1".equals(dc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unit 0 and units that cannot be loaded give precision 0. Loaded precisions are cached per
     * instance.
     */
    private int getPrecision(Long measureunit) {
        if(measureunit == 0){
            return 0;
        }
        if(measureunit2precision.containsKey(measureunit)){
            return measureunit2precision.get(measureunit);
        }
        DynamicObject  dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(measureunit, "bd_measureunits", "precision");
        if(dynamicObject != null){
            int precision = dynamicObject.getInt("precision");
            measureunit2precision.put(measureunit, precision);
            return precision;
        }
        return 0;
    }

    /**
     * 是否合并去重
     */
    private boolean isMerge(){
        // Merging is requested by the presence of the MergeVoucherEntries variable in the
        // operation options, whatever its value.
        return getOption().containsVariable("MergeVoucherEntries");
    }

    /**
     * In big-entry mode, merges the saved voucher's entries in the database. Entry rows whose fid
     * equals the first result pair's value are then reassigned to its key.
     */
    @Override
    protected void updateSeq(List<VoucherInfo> dbVoucherInfos) {
        //大分录模式下合并分录
        for(VoucherInfo voucherInfo : dbVoucherInfos){
            if(!voucherInfo.isBigEntryMode()) continue;
            PerformanceWatch watcher = new PerformanceWatch(logger, "[gl_autotrans]", false);
            watcher.start("merge big entry");
            Map<Long, Long> pkMap = VoucherEntryDSMergeHelper.create()
                    .init(new EntryMergeOption(), new GlVoucherField())
                    .merge(Sets.newHashSet(voucherInfo.getPK()));
            Map.Entry<Long, Long> next = pkMap.entrySet().iterator().next();
            DB.execute(DBRoute.of("fi"),"update t_gl_voucherentry set fid = ? where fid = ?", next.getKey(), next.getValue());
            watcher.stop();
            watcher.start("sort big entry");
            watcher.stop();
        }
    }

    /**
     * True when the row selects no value in any common-assist field, which is always the case when
     * the scheme has none. The common assists then come from the balances.
     */
    private boolean isAutoGenComAssist(DynamicObject schemeRow) {
        int comAssistCount = schemeInfo.getComAssistCount();
        for (int i = 0; i < comAssistCount; i++) {
            if (!CollectionUtils.isEmpty(schemeRow.getDynamicObjectCollection(CommonAssistUtil.getComassistField(i + 1)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Leaf-to-leaf routing with assists from balances. Each trans-in leaf receives the non-zero
     * group and unit balances of its matched trans-out leaves, with groups rebuilt for the
     * trans-in account. Every matched account is present in the match map, because trans-in rows
     * kept only matched leaves.
     */
    private List<AmountInfo> dealAmountByNumTransAndAutoAssgrp(Map<Integer, Long> comAssistMap, Map<Long,Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>>> balanceMap , Set<Long> accountIds, String rowId, DynamicObject schemeRow, Map<Long, Long> account2MeasureunitGroup){
        List<AmountInfo> amountInfos = new ArrayList<>(accountIds.size());
        if(!CollectionUtils.isEmpty(balanceMap)){
            for (Long accountId : accountIds) {
                Set<Long> sameNumberOutAccounts = accountId2opAccountIds.get(accountId);
                for(Long opAccountId : sameNumberOutAccounts){
                    Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>> assgrp2measureunit2balance = balanceMap.get(opAccountId);
                    if(!CollectionUtils.isEmpty(assgrp2measureunit2balance)){
                        for(Map.Entry<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>> assgrp2measureunit2Amount : assgrp2measureunit2balance.entrySet()){
                            Long assgrpId = assgrp2measureunit2Amount.getKey();
                            Map<Long, Tuple<BigDecimal, BigDecimal>>  measureunit2balance = assgrp2measureunit2Amount.getValue();
                            Map<Long,Set<Long>> accountId2assgrpIds = new HashMap<>(accountIds.size());
                            if(!CollectionUtils.isEmpty(measureunit2balance)){
                                for(Map.Entry<Long, Tuple<BigDecimal, BigDecimal>> measureunit2locAmount : measureunit2balance.entrySet()){
                                    BigDecimal amount = measureunit2locAmount.getValue().item1;
                                    BigDecimal qty = measureunit2locAmount.getValue().item2;
                                    if(amount.compareTo(BigDecimal.ZERO) == 0){
                                        continue;
                                    }
                                    accountId2assgrpIds.clear();
                                    // Each balance goes to this one account. The groups built from
                                    // the trans-out group are the only split dimension besides the
                                    // row's common-assist combinations.
                                    Set<Long> assgrpIds = getAutoAssgrpTransInAssgrpIds(accountId,assgrpId,rowId);
                                    accountId2assgrpIds.put(accountId, assgrpIds);
                                    List<AmountInfo> tempAmountInfos = splitAmountByRowAccountsAndAssgrps(amount, schemeRow, accountId2assgrpIds, measureunit2locAmount.getKey(), qty, account2MeasureunitGroup, opAccountId, comAssistMap);
                                    if(tempAmountInfos != null){
                                        amountInfos.addAll(tempAmountInfos);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return amountInfos;
    }


    /**
     * Books the summed amount of one trans-in account over the row's configured groups. A zero sum
     * books nothing.
     */
    private List<AmountInfo> dealAmountByNumTransAndCustomAssgrp(Set<Long> accountIds, BigDecimal accountIdsAmount, String rowId, DynamicObject schemeRow, Map<Integer, Long> comAssistMap){
        List<AmountInfo> amountInfos = new ArrayList<>(accountIds.size());
        if(accountIdsAmount.compareTo(BigDecimal.ZERO) != 0){
            Set<Long> assgrpIds = null;
            FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
            if (Objects.nonNull(finalProcessAssgrp)) {
                assgrpIds = finalProcessAssgrp.getHgIds();
            }
            List<AmountInfo> tempAmountInfos = splitAmountByRowAccountsAndAssgrps(accountIdsAmount, schemeRow, accountIds, assgrpIds, comAssistMap);
            if(tempAmountInfos != null){
                amountInfos.addAll(tempAmountInfos);
            }
        }
        return amountInfos;
    }

    /**
     * Average routing with assists from balances. Each non-zero trans-out group and unit balance
     * is split over all trans-in accounts, each with groups rebuilt from that trans-out group.
     */
    private List<AmountInfo> dealAmountByAvgTransAndAutoAssgrp(Map<Long,Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>>> account2assgrp2measureunit2balance , Set<Long> accountIds, String rowId, DynamicObject schemeRow, Map<Long, Long> account2MeasureunitGroup, Map<Integer, Long> comAssistMap){
        List<AmountInfo> amountInfos = new ArrayList<>(8);
        if(DebugTrace.enable()){
            logger.info("account2assgrp2measureunit2balance : "+account2assgrp2measureunit2balance);
        }

        if(!CollectionUtils.isEmpty(account2assgrp2measureunit2balance)){
            for(Map.Entry<Long,Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>>> account2assgrp2measureunit2Amount : account2assgrp2measureunit2balance.entrySet()){
                Long transOutAccountId = account2assgrp2measureunit2Amount.getKey();
                Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>>  assgrp2measureunit2balance = account2assgrp2measureunit2Amount.getValue();
                if(!CollectionUtils.isEmpty(assgrp2measureunit2balance)){
                    Map<Long,Set<Long>> accountId2assgrpIds = new HashMap<>(accountIds.size());
                    for(Map.Entry<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>> assgrp2measureunit2Amount : assgrp2measureunit2balance.entrySet()){
                        Long assgrpId = assgrp2measureunit2Amount.getKey();
                        Map<Long, Tuple<BigDecimal, BigDecimal>>  measureunit2balance = assgrp2measureunit2Amount.getValue();
                        for(Map.Entry<Long, Tuple<BigDecimal, BigDecimal>> measureunit2locAmount : measureunit2balance.entrySet()){
                            BigDecimal amount = measureunit2locAmount.getValue().item1;
                            BigDecimal qty = measureunit2locAmount.getValue().item2;
                            if(amount.compareTo(BigDecimal.ZERO) == 0){
                                continue;
                            }
                            // The per-account group map is refilled for every balance, so each
                            // split sees the groups derived from the current trans-out group.
                            for(Long accountId : accountIds){
                                Set<Long> assgrpIds = getAutoAssgrpTransInAssgrpIds(accountId,assgrpId,rowId);
                                accountId2assgrpIds.put(accountId, assgrpIds);
                            }
                            List<AmountInfo> tempAmountInfos = splitAmountByRowAccountsAndAssgrps(amount, schemeRow, accountId2assgrpIds, measureunit2locAmount.getKey(), qty, account2MeasureunitGroup, transOutAccountId, comAssistMap);
                            if(tempAmountInfos != null){
                                amountInfos.addAll(tempAmountInfos);
                            }
                        }
                    }
                }
            }
        }
        return amountInfos;
    }

    /**
     * Splits one total over the row's accounts and configured groups. A zero total gives an empty
     * list.
     */
    private List<AmountInfo> dealAmountByAvgTransAndCustomAssgrp(BigDecimal amount, String rowId, DynamicObject schemeRow, Set<Long>accountIds, Map<Integer, Long> comAssistMap){
        List<AmountInfo> amountInfos = new ArrayList<>(8);
        if(amount.compareTo(BigDecimal.ZERO) != 0){
            Set<Long> assgrpIds = null;
            FinalProcessAssgrp finalProcessAssgrp = row2assgrp.get(rowId);
            if (Objects.nonNull(finalProcessAssgrp)) {
                assgrpIds = finalProcessAssgrp.getHgIds();
            }
            amountInfos = splitAmountByRowAccountsAndAssgrps(amount, schemeRow, accountIds, assgrpIds, comAssistMap);
        }
        return amountInfos;
    }

    /**
     * Builds a table keyed by common-assist map and account whose cells map group to unit to a
     * summed amount and quantity. For example, two balances with the same key parts add their
     * amounts and quantities into one pair.
     */
    private Table<Map<Integer,Long>, Long, Map<Long,Map<Long,Tuple<BigDecimal, BigDecimal>>>> parseBalanceMapByAllField(Collection<TransOutBalance> transOutBalances){
        Table<Map<Integer, Long>, Long, Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>>> balanceTable = HashBasedTable.create();
        for(TransOutBalance transOutBalance : transOutBalances){
            TransOutBalanceKey key = transOutBalance.getKey();
            Map<Integer, Long> comAssistMap = key.getComAssistMap();
            long accountId = key.getAccountId();
            Map<Long, Map<Long, Tuple<BigDecimal, BigDecimal>>> assgrpToMeasureUnitToValMap = new HashMap<>(8);
            if(balanceTable.contains(comAssistMap, accountId)){
                assgrpToMeasureUnitToValMap = balanceTable.get(comAssistMap, accountId);
            }else{
                balanceTable.put(comAssistMap, accountId, assgrpToMeasureUnitToValMap);
            }
            long assgrpId = key.getAssgrpId();
            Map<Long, Tuple<BigDecimal, BigDecimal>> measureUnitToValMap = assgrpToMeasureUnitToValMap.computeIfAbsent(assgrpId, k -> new HashMap<>());
            long measureUnitId = key.getMeasureUnitId();
            Tuple<BigDecimal, BigDecimal> value = measureUnitToValMap.computeIfAbsent(measureUnitId, k-> new Tuple<>(BigDecimal.ZERO,BigDecimal.ZERO));
            value.item1 = value.item1.add(transOutBalance.getAmount());
            value.item2 = value.item2.add(transOutBalance.getQty());
        }
        return  balanceTable;
    }

    /**
     * Sums amounts per common-assist map and account, without group or unit detail.
     */
    private Table<Map<Integer, Long>, Long, BigDecimal> parseBalanceMapByComAssistAndAcct(Collection<TransOutBalance> transOutBalances){
        Table<Map<Integer, Long>, Long, BigDecimal> balanceTable = HashBasedTable.create();
        for(TransOutBalance transOutBalance : transOutBalances){
            TransOutBalanceKey key = transOutBalance.getKey();
            Map<Integer, Long> comAssistMap = key.getComAssistMap();
            long accountId = key.getAccountId();
            if(balanceTable.contains(comAssistMap, accountId)){
                balanceTable.put(comAssistMap, accountId, balanceTable.get(comAssistMap,accountId).add(transOutBalance.getAmount()));
            }else{
                balanceTable.put(comAssistMap, accountId,BigDecimal.ZERO.add(transOutBalance.getAmount()));
            }
        }
        return  balanceTable;
    }

    /**
     * Builds new groups for each account from one source group and returns them with their total
     * count, which splitLocAndOriAmount uses as its divisor.
     */
    private Tuple<Map<Long,Set<Long>>, Integer> getAllNewAssgrpId(Set<Long> accountIds, Long assgrp, String rowKeyId){
        Map<Long,Set<Long>> accountToNewAssgrpMap = new HashMap<>(8);
        int newAssgrpCount = 0;
        for(Long accountId :accountIds) {
            Set<Long> autoAssgrpTransInAssgrpIds = getAutoAssgrpTransInAssgrpIds(accountId, assgrp, rowKeyId);
            accountToNewAssgrpMap.put(accountId, autoAssgrpTransInAssgrpIds);
            newAssgrpCount += autoAssgrpTransInAssgrpIds.size();
        }
        return new Tuple<>(accountToNewAssgrpMap, newAssgrpCount);
    }

}
