/*
 * Builds end-of-period exchange-rate adjustment vouchers for one scheme, and later writes
 * adjustment log records for the vouchers that were saved. generateVoucher fills the voucher head
 * and then walks the scheme's balance rows. For each row, and for the base currency plus every
 * multi-currency config, it computes the gap between the revalued foreign end balance and the
 * booked local end balance. It files that gap as a gain or loss entry, adds it to a per-key sum
 * and records a log item. The sums then become balancing profit or loss account entries, and every
 * voucher that got entries is returned. State lives in schemeInfo, the log map and two
 * assist-group caches, so writeBack must run on the same instance after generateVoucher.
 */
package kd.fi.gl.finalprocess.opservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.flex.FlexService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.iterators.impl.BaseBufferedIterator;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.enums.endingprocess.RecordDirection;
import kd.fi.gl.exception.GLErrorCode;
import kd.fi.gl.exception.GLException;
import kd.fi.gl.finalprocess.info.AdjustSchemeInfo;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocess.info.BalanceInfo;
import kd.fi.gl.finalprocess.info.GenerateVoucherReslutInfo;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.ContextUtil;

/**
 * description: 期末调汇生成凭证
 */
public class AdjustGenerateVoucherService implements IGenerateVoucherService {

    /**
     * 期末调汇分录的相关信息，用于写回期末调汇日志
     */
    private Map<Long, List<AmountInfo>> adjustLog = new HashMap<>(16);

    /**
     * 缓存辅助项
     */
    private int ASSGRPID_SIZE = 20000;
    /**
     * Maps an assist group id to its stored assvals JSON text. prepareAssvalData fills it for up
     * to about 20000 rows, and getAssgrpKeyByPLAccount reads it before falling back to a
     * per-thread lookup. The sizing constant above is also the row limit of that prefetch.
     */
    private Map<Long, String> assVals = new HashMap<>(ASSGRPID_SIZE);
    /**
     * Maps the concatenated flex values of a bulk-registered profit or loss assist combination to
     * the id it was saved under. getAssgrpKeyByPLAccount uses it to reuse that group instead of
     * saving it again.
     */
    private Map<String, Long> val2new = new HashMap<>(ASSGRPID_SIZE);

    /**
     * Replaced at the start of each generateVoucher call; every private method reads it, so none
     * of them may run before that assignment.
     */
    private AdjustSchemeInfo schemeInfo;
    /**
     * Shared per account id; progress is stored under the scheme page id plus "progress", and the
     * scheme totals are read from the same cache.
     */
    private DistributeSessionlessCache progressCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CacheKeyUtil.getAcctId() + ":" + "FPCreateVoucher");

    /**
     * Builds the head before the entries, so the multi-currency copies are taken while the head
     * still has no entries. The log map and the assist caches are not cleared here, so items from
     * an earlier call on the same instance are still present.
     */
    @Override
    public List<VoucherInfo> generateVoucher(DynamicObject schemeDyn, OperateOption option) {
        this.schemeInfo = new AdjustSchemeInfo(schemeDyn, option);
        // 构造凭证头及凭证分录
        constructVoucherHead();
        List<VoucherInfo> voucherInfos = constructVoucherEntities();
        return voucherInfos;
    }

    /**
     * For each successfully saved voucher id and each scheme in a result, writes one
     * gl_adjustratelog record per log item of that scheme. A scheme's items are therefore repeated
     * once for every saved voucher id in that result. All records go to a single save call at the
     * end, which also runs with an empty array when nothing matched.
     */
    @Override
    public void writeBack(List<GenerateVoucherReslutInfo> genreateSuccessResults) {
        List<DynamicObject> adjustLogDyns = new ArrayList<>(10);
        for (GenerateVoucherReslutInfo generateVoucherReslutInfo : genreateSuccessResults) {
            List<Object> successPkIds = generateVoucherReslutInfo.getVoucherSaveResult().getSuccessPkIds();
            Set<DynamicObject> schemes = generateVoucherReslutInfo.getScheme2voucherInfos().keySet();
            for (Object voucherId : successPkIds) {
                for (DynamicObject scheme : schemes) {
                    // Log items are keyed by scheme id, which has to equal the primary key
                    // addAdjustLog took from the scheme data entity; a scheme with no items is
                    // skipped.
                    List<AmountInfo> logInfos = adjustLog.get((scheme).getLong("id"));
                    if (logInfos == null || logInfos.isEmpty()) {
                        continue;
                    }
                    for (AmountInfo logInfo : logInfos) {
                        DynamicObject adjustLogDyn = BusinessDataServiceHelper.newDynamicObject("gl_adjustratelog");
                        adjustLogDyn.set("account_id", logInfo.getAccountId());
                        adjustLogDyn.set("assgrp_id", logInfo.getAssgrpId());
                        adjustLogDyn.set("currency_id", logInfo.getCrrencyId());
                        adjustLogDyn.set("measureunit_id", logInfo.getUnitId());
                        // The logged amounts are the signed end balances of the source row, not
                        // the adjustment posted on the voucher.
                        adjustLogDyn.set("endfor", logInfo.getOriAmount());
                        adjustLogDyn.set("endlocal", logInfo.getLocAmount());
                        adjustLogDyn.set("voucherid", voucherId);
                        // The "BaseCurrency" type is stored as a single space; any other config
                        // number is stored as is.
                        adjustLogDyn.set("tarmulcur", "BaseCurrency".equals(logInfo.getMulCurType()) ? " " : logInfo.getMulCurType());
                        // Each common-assist index maps to its own field name through
                        // CommonAssistUtil, so each index lands in its own column.
                        for (Map.Entry<Integer, Long> comAssistIdEntry : logInfo.getComAssistIdMap().entrySet()) {
                            adjustLogDyn.set(GLField.id_(CommonAssistUtil.getComassistField(comAssistIdEntry.getKey())), comAssistIdEntry.getValue());
                        }
                        adjustLogDyns.add(adjustLogDyn);
                    }
                }
            }
        }
        SaveServiceHelper.save(adjustLogDyns.toArray(new DynamicObject[0]));
    }


    /**
     * 构造凭证头
     */
    private VoucherInfo constructVoucherHead() {
        // The head is the object held by schemeInfo and is changed in place; generateVoucher
        // ignores the return value and later reads the same object back from schemeInfo.
        VoucherInfo voucherInfo = schemeInfo.getVoucherInfo();
        voucherInfo.setDesc(schemeInfo.getVoucherDesc());
        Date bizDate = schemeInfo.getBizDate();
        voucherInfo.setBizDate(bizDate);
        // Booking date is set to the same business date taken from the scheme.
        voucherInfo.setBookedDate(bizDate);
        voucherInfo.setPeriod(schemeInfo.getPeriodDyn().getLong("id"));
        voucherInfo.setCreator(ContextUtil.getUserId());
        voucherInfo.setAttachMent(0);
        voucherInfo.setStatus("A");
        voucherInfo.setSourceSys(AppHelper.getAppIdByFormId("gl_voucher")); // 来源系统
        voucherInfo.setBookType(schemeInfo.getAccountBookInfo().getBookTypeId());
        voucherInfo.setVoucherType(schemeInfo.getVoucherTypeId());
        voucherInfo.setSourceType("2");// 来源类型
        voucherInfo.setOrg(schemeInfo.getOrgId());

        // 多币别
        if (schemeInfo.enableMulCur()) {
            // The base head gets the configs and loads references before copying, so each copy,
            // stored under its config number, starts with the same header data.
            voucherInfo.setMulCur(schemeInfo.getMurCurConfigs());
            voucherInfo.loadRefence();
            for (LocalCurrencyConfigVO config : schemeInfo.getMurCurConfigs()) {
                VoucherInfo copy = voucherInfo.copy();

                schemeInfo.getMulCurVoucherInfo().put(config.getNumber(), copy);
            }
        }

        // Runs whether or not multi-currency is on; when it is on, references are loaded on the
        // base head a second time.
        voucherInfo.loadRefence();
        return voucherInfo;
    }

    /**
     * 构造凭证分录
     */
    private List<VoucherInfo> constructVoucherEntities() {
        // The balance DataSet is closed in the finally block on every path, including the error
        // thrown when it is empty.
        DataSet dataSet = schemeInfo.getBalance();
        try {
            // A null or empty balance set stops the scheme with an error that names the scheme
            // number.
            if (dataSet == null || !dataSet.hasNext()) {
                //当前方案期末调汇类科目余额为零，无需进行期末调汇。
                throw new GLException(GLErrorCode.common, String.format(ResManager.loadKDString("%s：当前方案期末调汇类科目余额为零，无需进行期末调汇。", "AdjustGenerateVoucherService_0", "fi-gl-opplugin", new Object[0]), schemeInfo.getNumber()));
            }
            // 需要开启缓存配置
            boolean enCache = Boolean.parseBoolean(BillParamUtil.getBillParamValue("83bfebc8000017ac", "fi.gl.adjust.prepareflex", "true"));
            // The bill parameter defaults to "true". Only then are assist groups prefetched and
            // profit or loss combinations registered in bulk; otherwise getAssgrpKeyByPLAccount
            // looks up and saves each combination one by one.
            if (enCache) {
                prepareAssvalData(assVals, val2new, dataSet);
            }
            // 统计总行数，用于计算进度
            DataSet copyDataSet = dataSet.copy();
            List<String> rowTotal = new ArrayList<>(8);
            copyDataSet.forEach(x -> rowTotal.add(x.getString("accountid")));

            Long finish = 0L;
            String pageId = schemeInfo.getPageId();
            // Both totals must already be in the cache under this page id as numeric strings, or
            // Long.valueOf fails. amountScheme must not be zero, because the progress is divided
            // by it.
            Long amountScheme = Long.valueOf((String) this.progressCache.get(pageId + "amountScheme"));
            Long completeScheme = Long.valueOf((String) this.progressCache.get(pageId + "completeScheme"));
            // Each row gives one base-currency adjustment plus one per multi-currency config; a
            // config with no rate for the row's currency adds nothing.
            for (Row row : dataSet) {
                preCreateAdjustEntry(row, null);
                for (LocalCurrencyConfigVO murCurConfig : schemeInfo.getMurCurConfigs()) {
                    preCreateAdjustEntry(row, murCurConfig);
                }
                // Every 500 rows, progress is set to the finished schemes' share plus this
                // scheme's row share, both divided by the scheme count with integer division.
                // Example: 4 schemes, 1 complete, 1000 of 2000 rows gives 100/4 = 25 plus 50/4 =
                // 12, so 37. With completeScheme 0 the first term is zero, and the result equals
                // the second term alone.
                if (++finish % 500 == 0) {
                    setProgressCache(pageId + "progress", completeScheme == 0
                            ? String.valueOf((finish * 100 / rowTotal.size()) / amountScheme)
                            : String.valueOf(completeScheme * 100 / amountScheme + (finish * 100 / rowTotal.size()) / amountScheme));
                }
            }
            // After the last row, progress moves to this scheme's end point, for example (1 + 1) *
            // 100 / 4 = 50.
            setProgressCache(pageId + "progress", String.valueOf((completeScheme + 1) * 100 / amountScheme));

        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        // If neither base voucher has entries, the run is an error without multi-currency. With
        // multi-currency it goes on only if at least one config voucher or config loss voucher has
        // entries.
        if (schemeInfo.getVoucherInfo().getEntries().isEmpty() && schemeInfo.getLossVoucherInfo().getEntries().isEmpty()) {
            //本位币凭证分录为空，则检查多币别凭证分录
            if (!schemeInfo.enableMulCur()) {
                throw new GLException(GLErrorCode.common, String.format(ResManager.loadKDString("%s：当前核算组织期末调汇类科目汇率未发生变化，不需要期末调汇。",
                        "AdjustGenerateVoucherService_1", "fi-gl-opplugin", new Object[0]), schemeInfo.getNumber()));
            }
            List<LocalCurrencyConfigVO> collected = schemeInfo.getMurCurConfigs().stream()
                    .filter(configVO -> !schemeInfo.getVoucherInfo(configVO.getNumber()).getEntries().isEmpty()
                            || !schemeInfo.getLossVoucherInfo(configVO.getNumber()).getEntries().isEmpty())
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(collected)) {
                throw new GLException(GLErrorCode.common, String.format(ResManager.loadKDString("%s：当前核算组织期末调汇类科目汇率未发生变化，不需要期末调汇。",
                        "AdjustGenerateVoucherService_1", "fi-gl-opplugin", new Object[0]), schemeInfo.getNumber()));
            }
        }

        //补充损益分录
        preCreatePLEntries();

        // Balancing entries were added just above, after the checks, so a rejected scheme never
        // gets them. Output order is the base voucher, the base loss voucher, then each config's
        // voucher followed by its loss voucher. Loss vouchers are listed only when profit and loss
        // are split, and any voucher without entries is left out.
        List<VoucherInfo> voucherInfos = new ArrayList<>();
        // 本位币凭证
        if (!schemeInfo.getVoucherInfo().getEntries().isEmpty()) {
            voucherInfos.add(schemeInfo.getVoucherInfo());
        }
        if (schemeInfo.isSplitProfitAndLoss() && !schemeInfo.getLossVoucherInfo().getEntries().isEmpty()) {
            voucherInfos.add(schemeInfo.getLossVoucherInfo());
        }
        // 多币别
        if (schemeInfo.enableMulCur()) {
            for (LocalCurrencyConfigVO config : schemeInfo.getMurCurConfigs()) {
                String mulCurType = config.getNumber();
                VoucherInfo mulCurVoucherInfo = schemeInfo.getVoucherInfo(mulCurType);
                if (!mulCurVoucherInfo.getEntries().isEmpty()) {
                    voucherInfos.add(mulCurVoucherInfo);
                }

                if (schemeInfo.isSplitProfitAndLoss() && !schemeInfo.getLossVoucherInfo(mulCurType).getEntries().isEmpty()) {
                    voucherInfos.add(schemeInfo.getLossVoucherInfo(mulCurType));
                }
            }
        }
        return voucherInfos;
    }

    /**
     * 批量保存辅助项，并缓存辅助项，提升查询性能
     * @param assVals
     * @param val2new
     * @param ds
     */
    private void prepareAssvalData(Map<Long, String> assVals, Map<String, Long> val2new, DataSet ds) {
        // 收集辅助项
        Set<Long> assgrpIds = new HashSet<>(ASSGRPID_SIZE);
        // The counter stops the prefetch after 20001 rows: i reaches 20001 on that row, and the
        // check fires after its id is collected. Later rows are resolved lazily through the thread
        // cache. Only positive ids are kept, and the set drops duplicates.
        int i = 1;
        for (Row row : ds.copy()) {
            long assgrp = row.getLong("assgrp");
            if (assgrp > 0) {
                assgrpIds.add(assgrp);
            }
            if (i++ > ASSGRPID_SIZE) {
                break;
            }
        }
        if (assgrpIds.size() > 0) {
            // Ids are queried in chunks of 1000, so each IN filter holds at most 1000 ids.
            BaseBufferedIterator<Long> bufferedIterator = new BaseBufferedIterator(assgrpIds.iterator(), 1000);
            while (bufferedIterator.hasNext()) { // 分批查询辅助项
                Long[] next = bufferedIterator.next();
                DataSet assistDs = QueryServiceHelper.queryDataSet(getClass().getName() + "#prepareAssvalData", "gl_assist", "id,assvals", new QFilter("id", "in", next).toArray(), null);
                try {
                    List<FlexEntireData> flexEntires = new ArrayList<>(next.length);
                    for (Row ass : assistDs) {
                        // Columns are read by position, matching the select list "id,assvals":
                        // index 0 is id and index 1 is assvals.
                        String assVal = ass.getString(1);
                        assVals.put(ass.getLong(0), assVal);
                        // 按损益科目的核算维度构造辅助项
                        if (schemeInfo.isSplitProfitAndLoss()) {
                            flexEntires.add(ReciprocalUtils.buildFlexEntireData(getAssgrpValByPLAccount(assVal , schemeInfo.getProfitAccountFlexs())));
                        } else {
                            if (!schemeInfo.getLossAccountFlexs().isEmpty()) {
                                flexEntires.add(ReciprocalUtils.buildFlexEntireData(getAssgrpValByPLAccount(assVal , schemeInfo.getLossAccountFlexs())));
                            }

                            if (!schemeInfo.getProfitAccountFlexs().isEmpty()) {
                                flexEntires.add(ReciprocalUtils.buildFlexEntireData(getAssgrpValByPLAccount(assVal , schemeInfo.getProfitAccountFlexs())));
                            }
                        }
                    }
                    if(!flexEntires.isEmpty()) {
                        //批量注册
                        MainEntityType mainEntity = new MainEntityType();
                        // The entity type only names the T_GL_ASSIST table and its gl route, so
                        // FlexService knows where to save.
                        mainEntity.setAlias("T_GL_ASSIST");
                        mainEntity.setDBRouteKey("gl");
                        FlexService.batchSaveFlexData(mainEntity, flexEntires);

                        //缓存刚保存的数据
                        for (FlexEntireData entry : flexEntires) {
                            // Ids are read from the entries after the batch save and keyed by the
                            // same concatenated text getAssgrpKeyByPLAccount builds, so a matching
                            // combination later hits this map.
                            val2new.put(entry.concatFlexData(), entry.getId());
                        }
                    }
                } finally {
                    // Each chunk's DataSet is closed even if building or saving the flex data
                    // throws.
                    assistDs.close();
                }
            }
        }

    }

    /**
     * 前置生成期末调汇分录，便于下一步汇总数据的统计
     *
     * @param row
     * @param config 多币别配置
     */
    private void preCreateAdjustEntry(Row row, LocalCurrencyConfigVO config) {
        // 默认为凭证本位币配置，如果是多币别，则根据业务规则进行获取
        Long baseCurrencyId = schemeInfo.getBaseCurrencyId();
        // The defaults are the voucher base currency, the endlocal column and their precision; a
        // config replaces all three.
        String endLocalKey = "endlocal";
        // 本位币小数位，默认为凭证本位币
        int baseCurrencyAmtPrecision = schemeInfo.getBaseCurrencyAmtPrecision();
        String mulCurType = null;

        if (config != null) {
            // The config's local currency depends on the organisation and the book type, and its
            // end balance column comes from the config's END balance field.
            baseCurrencyId = config.getCurrencyId(schemeInfo.getOrgId(), schemeInfo.getAccountBookInfo().getBookTypeId());

            endLocalKey = config.getBalanceField(MCT.END).getMetaId();
            // 根据多币别配置，获取本位币精度
            mulCurType = config.getNumber();
            baseCurrencyAmtPrecision = schemeInfo.getMulCurBaseCurrencyAmtPrecision().get(mulCurType);
        }

        long currencyId = row.getLong("currency");
        // The rate is looked up by base and row currency. A missing rate skips the row for this
        // currency pass, so it gets no entry and no log item.
        ExchangeRate rate = schemeInfo.getCurRateConfig().get(baseCurrencyId, currencyId);
        if (rate == null) {
            // 汇率为空的不下发
            return;
        }

        // mulCurType is null on the base pass and is handed to the builder as is.
        AmountInfo.Builder builder = new AmountInfo.Builder().mulCurType(mulCurType);
        AmountInfo amountInfo = builder.build();


        // acctdc is read twice: as text to choose the direction, and as a number to sign the
        // balances. The comparisons below treat it as "1" or "-1".
        String dc = row.getString("acctdc");
        amountInfo.setRate(rate.getValue());
        Long accountId = row.getLong("accountid");
        amountInfo.setAccountId(accountId);
        Long assgrpId = row.getLong("assgrp");
        amountInfo.setAssgrpId(assgrpId);
        amountInfo.setCrrencyId(currencyId);
        Long unitId = row.getLong("measureunit"); // 源科目的计量单位
        amountInfo.setUnitId(unitId);
        Map<Integer, Long> comAssistIdMap = new HashMap<>(8);
        for (int index = 0; index < schemeInfo.getComAssistCount(); index++) {
            comAssistIdMap.put(index + 1, row.getLong(CommonAssistUtil.getComassistField(index + 1)));
        }
        amountInfo.setComAssistIdMap(comAssistIdMap);

        BigDecimal dcDecimal = row.getBigDecimal("acctdc");
        BigDecimal oriAmount = row.getBigDecimal("endfor");
        // 期末本位币余额，多币别时取对应多币别配置的期末余额字段
        BigDecimal locAmount = row.getBigDecimal(endLocalKey);
        // 按科目方向换算成带方向的余额
        BigDecimal locBal = locAmount.multiply(dcDecimal);
        // The signed balances feed only the log; for example, an end local of 500 with acctdc -1
        // is logged as -500. The adjustment below uses the raw end amounts: converted foreign end
        // minus booked local end, rounded HALF_UP to the local precision. Example: if the rate's
        // calculator turns 100 at 7.1 into 710, a booked 700 gives +10, a gain, and a booked 720
        // gives -10, a loss.
        BigDecimal oriBal = oriAmount.multiply(dcDecimal);

        // 期末调汇 = 期末原币*期末汇率 - 期末本位币/币别本币
        locAmount = rate.getRateType().getRateCalculator()
                .calLocAmount(rate.getValue(), oriAmount, baseCurrencyAmtPrecision)  // 换算本位币
                .subtract(locAmount) // 调汇金额
                .setScale(baseCurrencyAmtPrecision, RoundingMode.HALF_UP);

        // 调汇金额为负则为损失
        boolean isLoss = locAmount.signum() < 0;

        // Gain or loss is fixed from the sign before any direction change, so the negation below
        // never moves an entry to the other voucher. Type "1" reverses the account's direction,
        // type "2" uses -1 for a loss and 1 for a gain, and any other value keeps the account's
        // direction.
        if ("1".equals(schemeInfo.getAccDirectionType())) { // 调汇方向取反
            dc = "1".equals(dc) ? "-1" : "1";
        } else if ("2".equals(schemeInfo.getAccDirectionType())) { // 按调汇损益确定方向
            dc = isLoss ? "-1" : "1";
        }
        amountInfo.setDc(dc);
        // A credit direction flips the sign. Under type "2", a -10 loss becomes a credit of 10 and
        // a +10 gain stays a debit of 10; under other types the amount can stay negative on its
        // side.
        if ("-1".equals(dc)) {
            locAmount = locAmount.negate();
        }
        amountInfo.setLocAmount(locAmount);
        // An adjustment of exactly zero, with zero original amount and quantity, creates no entry.
        amountInfo.setOriAmount(BigDecimal.ZERO); // 期末调汇分录的原币金额默认为0

        // The log is written only when an entry was created, so zero adjustments leave no log
        // item.
        if (preCreateAdjustVoucherEntry(isLoss, amountInfo)) {
            // 记录期末调汇日志
            addAdjustLog(amountInfo, oriBal, locBal);
        }
    }

    /**
     * 创建期末调汇之后的分录，主要将调汇分录分为调汇损益和调汇正常
     *
     * @param isLoss
     * @param amount
     * @return
     */
    private boolean preCreateAdjustVoucherEntry(boolean isLoss, AmountInfo amount) {
        // The sum key is computed before the entry is attempted, and computing it can register an
        // assist combination even when the entry is then skipped as zero.
        String key = getSumKey(isLoss, amount);
        // Losses use the loss voucher and loss sums of the same currency type, and everything else
        // uses the profit side. A skipped entry adds nothing to the sums that preCreatePLEntries
        // later posts.
        if (isLoss) {
            AmountInfo usedAmount = createSingleVoucherEntry(schemeInfo.getLossVoucherInfo(amount.getMulCurType()), amount);
            if (usedAmount != null) {
                schemeInfo.getSumByCurrencyLossBalance(amount.getMulCurType()).update(amount, key);
                return true;
            }
        } else {
            AmountInfo usedAmount = createSingleVoucherEntry(schemeInfo.getVoucherInfo(amount.getMulCurType()), amount);
            if (usedAmount != null) {
                schemeInfo.getSumByCurrencyProfitBalance(amount.getMulCurType()).update(amount, key);
                return true;
            }
        }
        return false;
    }

    /**
     * 根据辅助项，本外币等信息，构造汇总的key
     *
     * @param isLoss
     * @param amount
     * @return
     */
    private String getSumKey(boolean isLoss, AmountInfo amount) {
        // The assist part of the key is the id of the profit or loss assist combination, not the
        // row's own group.
        Long assgrpId = getAssgrpIdKey(isLoss, amount);
        Long currencyId = amount.getCrrencyId();
        String currencyKey = String.valueOf(currencyId);

        // If the profit or loss account does not carry the row's currency, the sum is pooled under
        // the voucher base currency id, and preCreatePLEntry then posts it at a rate of 1.
        if (isLoss) {
            if (!schemeInfo.existsCurrencyIdInLossAccountCurrencyIds(currencyId)) {
                currencyKey = String.valueOf(schemeInfo.getBaseCurrencyId());
            }
        } else {
            if (!schemeInfo.existsCurrencyIdInProfitAccountCurrencyIds(currencyId)) {
                currencyKey = String.valueOf(schemeInfo.getBaseCurrencyId());
            }
        }

        Map<Integer, Long> comAssistIdMap = amount.getComAssistIdMap();
        StringBuilder comAssistKey = new StringBuilder();
        // Common-assist ids are joined with "_" in index order, with missing ones as 0. Example:
        // two indexes with {1: 11}, currency 7, assist 123 and type T give "7-123-T-11_0". No key
        // part may contain "-", because preCreatePLEntry splits on it. With no common assists the
        // last part is empty, and split drops it.
        for (int index = 0; index < schemeInfo.getComAssistCount(); index++) {
            comAssistKey.append(comAssistIdMap.getOrDefault(index + 1, 0L)).append("_");
        }
        if (comAssistKey.length() > 0) {
            comAssistKey.deleteCharAt(comAssistKey.length() - 1);
        }

        return String.join("-", currencyKey, String.valueOf(assgrpId), amount.getMulCurType(), comAssistKey.toString());
    }

    /**
     * Four cases: when both the scheme group and the row group exist, they are merged. When only
     * one exists, it is used with 0 for the other. When neither exists, the key's assist id is 0.
     */
    private Long getAssgrpIdKey(boolean isLoss, AmountInfo amount) {
        Long assgrpId = amount.getAssgrpId();
        if (isLoss) {
            if (schemeInfo.getLossAssgrpId() > 0) {
                if (assgrpId > 0) {
                    return getAssgrpKeyByPLAccount(assgrpId, schemeInfo.getLossAssgrpId(), schemeInfo.getLossAccountFlexs());
                } else {
                    return getAssgrpKeyByPLAccount(0L, schemeInfo.getLossAssgrpId(), schemeInfo.getLossAccountFlexs());
                }
            } else if (assgrpId > 0) {
                return getAssgrpKeyByPLAccount(assgrpId, 0L, schemeInfo.getLossAccountFlexs());
            }
        } else {
            if (schemeInfo.getProfitAssgrpId() > 0) {
                if (assgrpId > 0) {
                    return getAssgrpKeyByPLAccount(assgrpId, schemeInfo.getProfitAssgrpId(), schemeInfo.getProfitAccountFlexs());
                } else {
                    return getAssgrpKeyByPLAccount(0L, schemeInfo.getProfitAssgrpId(), schemeInfo.getProfitAccountFlexs());
                }
            } else if (assgrpId > 0) {
                return getAssgrpKeyByPLAccount(assgrpId, 0L, schemeInfo.getProfitAccountFlexs());
            }
        }
        return 0L;
    }

    /**
     * 利润科目、亏损科目取实际调汇辅助项和方案中配置辅助项拼接作为实际辅助项
     */
    private Long getAssgrpKeyByPLAccount(Long adjustAssgrpId, Long plAssgrpId, List<String> plFlexs) {
        // Builds the profit or loss assist values from the row's group and the scheme's group,
        // keeping only the account's dimensions. Scheme values overwrite row values on the same
        // dimension. Example: row {a:1, b:2}, scheme {b:9} and dimensions [a, b] give {a:1, b:9}.
        // An account without dimensions, or with no matching values, yields 0.
        Map<String, Object> newValueMap;
        if (!plFlexs.isEmpty()) {
            // Prefetched text is used first; otherwise the per-thread lookup runs, which returns
            // an empty string for an unknown id.
            String adjustFlexVal =Objects.isNull(assVals.get(adjustAssgrpId)) ? getFlexValByAssgrpIdFromCache(adjustAssgrpId) : assVals.get(adjustAssgrpId);
            String plFlexVal =Objects.isNull(assVals.get(plAssgrpId)) ? getFlexValByAssgrpIdFromCache(plAssgrpId) : assVals.get(plAssgrpId);

            newValueMap = new HashMap<>();
            if (StringUtils.isNotBlank(adjustFlexVal)) {
                Map<String, Object> flexValMap = SerializationUtils.fromJsonString(adjustFlexVal, Map.class);
                newValueMap = flexValMap.entrySet().stream().filter(x -> plFlexs.contains(x.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            }
            if (StringUtils.isNotBlank(plFlexVal)) {
                Map<String, Object> flexValMap = SerializationUtils.fromJsonString(plFlexVal, Map.class);
                newValueMap.putAll(flexValMap.entrySet().stream().filter(x -> plFlexs.contains(x.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
            }
            if(!newValueMap.isEmpty()) {
                FlexEntireData flexEntireData = ReciprocalUtils.buildFlexEntireData(newValueMap);
                // A combination registered in bulk is reused. Otherwise it is saved singly, and
                // its id is returned without being added to val2new.
                Long newAssgrpId = val2new.get(flexEntireData.concatFlexData());
                if (newAssgrpId != null && newAssgrpId > 0) {
                    return newAssgrpId;
                } else {
                    MainEntityType mainEntity = new MainEntityType();
                    mainEntity.setAlias("T_GL_ASSIST");
                    mainEntity.setDBRouteKey("gl");
                    return FlexService.saveFlexData(mainEntity, flexEntireData);
                }
            }
        }
        return 0L;
    }

    private Map<String,Object>getAssgrpValByPLAccount(String flexVal,List<String> plFlexs) {
        // Keeps only the account's dimensions. Blank text or an empty dimension list gives an
        // empty immutable map, which prepareAssvalData still passes on to buildFlexEntireData.
        if (!plFlexs.isEmpty() && StringUtils.isNotBlank(flexVal)) {
            Map<String, Object> flexValMap = SerializationUtils.fromJsonString(flexVal, Map.class);
            Map<String,Object> newValueMap = flexValMap.entrySet().stream().filter(x -> plFlexs.contains(x.getKey())).collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue()));
            return newValueMap;
        }
        return Collections.emptyMap();
    }

    private String getFlexValByAssgrpIdFromCache(Long assgrpId) {
        // Cached per thread by class name and id, so each id reaches the database at most once per
        // thread; a missing group is cached as an empty string.
        String threadCacheKey = String.join("-", this.getClass().getName(), "assist", String.valueOf(assgrpId));
        return (String) ThreadCache.get(threadCacheKey, () -> {
            DynamicObject assistDyn = BusinessDataServiceHelper.loadSingleFromCache("gl_assist", "assvals", new QFilter("id", "=", assgrpId).toArray());
            return assistDyn == null ? "" : assistDyn.getString("assvals");
        });
    }
    /**
     * 补充利润/亏损分录
     */
    private void preCreatePLEntries() {
        // When split, profit sums go to the profit voucher against the profit account, and loss
        // sums go to the loss voucher against the loss account. When not split, only the profit
        // sums are posted, to the main voucher against the profit account.
        if (schemeInfo.isSplitProfitAndLoss()) {
            preCreatePLEntries(schemeInfo.getSumByCurrencyProfitBalance().getBalances(),
                    schemeInfo.getVoucherInfo(), schemeInfo.getProfitAccountId());
            preCreatePLEntries(schemeInfo.getSumByCurrencyLossBalance().getBalances(),
                    schemeInfo.getLossVoucherInfo(), schemeInfo.getLossAccountId());
        } else {
            preCreatePLEntries(schemeInfo.getSumByCurrencyProfitBalance().getBalances(),
                    schemeInfo.getVoucherInfo(), schemeInfo.getProfitAccountId());
        }


        // The same is done for each multi-currency config, using that config's sums and vouchers.
        for (LocalCurrencyConfigVO murCurConfig : schemeInfo.getMurCurConfigs()) {
            String mulCurType = murCurConfig.getNumber();
            if (schemeInfo.isSplitProfitAndLoss()) {
                preCreatePLEntries(schemeInfo.getSumByCurrencyProfitBalance(mulCurType).getBalances(),
                        schemeInfo.getVoucherInfo(mulCurType), schemeInfo.getProfitAccountId());
                preCreatePLEntries(schemeInfo.getSumByCurrencyLossBalance(mulCurType).getBalances(),
                        schemeInfo.getLossVoucherInfo(mulCurType), schemeInfo.getLossAccountId());
            } else {
                preCreatePLEntries(schemeInfo.getSumByCurrencyProfitBalance(mulCurType).getBalances(),
                        schemeInfo.getVoucherInfo(mulCurType), schemeInfo.getProfitAccountId());
            }
        }
    }

    /**
     * 利润/亏损分录生成
     */
    private void preCreatePLEntries(Map<String, BalanceInfo> balances, VoucherInfo voucherHead, Long accountId) {
        // Each sum key becomes one balancing entry on the given voucher for the given account.
        balances.forEach((k,v) -> preCreatePLEntry(voucherHead, k, v, accountId));
    }
    private void preCreatePLEntry(VoucherInfo voucherHead,String k,BalanceInfo v,Long accountId){
        // Key parts are currency id, assist id, currency type and optional common assists, in the
        // order getSumKey joined them.
        String[] split = k.split("-");
        Long currencyId = Long.valueOf(split[0]);
        Long assgrpId = Long.valueOf(split[1]);
        String localCurType = String.valueOf(split[2]);

        // The rate defaults to a direct rate of 1, which is kept for sums pooled under the voucher
        // base currency.
        ExchangeRate rate = new ExchangeRate();
        rate.setDirectRate(BigDecimal.ONE);

        Long baseCurrencyId = schemeInfo.getBaseCurrencyId();
        int baseCurrencyAmtPrecision = schemeInfo.getBaseCurrencyAmtPrecision();
        // For a config type, the config's local currency and precision are used, with the base
        // values when no config number matches. The scheme's rate is then used if one exists;
        // otherwise the rate of 1 stays.
        if (!schemeInfo.getBaseCurrencyId().equals(currencyId)) {
            // 多币别时取对应配置的本位币及精度
            if (!"BaseCurrency".equals(localCurType)) {
                Optional<LocalCurrencyConfigVO> first = schemeInfo.getMurCurConfigs().stream().filter(configVO -> configVO.getNumber().equals(localCurType)).findFirst();
                baseCurrencyId = first.map(configVO -> configVO.getCurrencyId(schemeInfo.getOrgId(), schemeInfo.getAccountBookInfo().getBookTypeId())).orElseGet(() -> schemeInfo.getBaseCurrencyId());
                baseCurrencyAmtPrecision = first.map(configVO -> schemeInfo.getBaseCurrencyAmtPrecision(configVO.getNumber())).orElseGet(() -> schemeInfo.getBaseCurrencyAmtPrecision("BaseCurrency"));
            }
            // 取方案配置的汇率，未配置则汇率为1
            rate = schemeInfo.getCurRateConfig().get(baseCurrencyId, currencyId) == null ? rate : schemeInfo.getCurRateConfig().get(baseCurrencyId, currencyId);
        }

        // The summed amount is rounded HALF_UP to the chosen local precision before the direction
        // is decided.
        BigDecimal endLocalSum = v.getEndLocalSum().setScale(baseCurrencyAmtPrecision, RoundingMode.HALF_UP);
        AmountInfo.Builder builder = new AmountInfo.Builder().mulCurType(localCurType);
        AmountInfo amountInfo = builder.build();

        amountInfo.setAccountId(accountId);
        amountInfo.setAssgrpId(assgrpId);
        amountInfo.setCrrencyId(currencyId);
        amountInfo.setRate(rate.getValue());

        // 损益科目的记账方向
        RecordDirection directionToRecord = schemeInfo.getPLAccountRecordDirection();
        int recordDirection = directionToRecord.value;
        // 根据汇总金额的符号，自适应计算方向
        int selfAdaptedDirection = Integer.parseInt(endLocalSum.signum() > 0 ? "-1" : "1");
        // In self-adapting mode, a positive sum posts as a credit (-1) and a zero or negative sum
        // as a debit (1), always with the absolute amount. Example: a sum of 25 gives a credit of
        // 25, and a sum of -25 gives a debit of 25.
        int directionReadyToRecord = selfAdaptedDirection;
        BigDecimal amtReadyToRecord = endLocalSum.abs();

        // With a fixed direction, the entry uses that direction, and the amount is negated when it
        // opposes the self-adapted one. Example: fixed value 1 with a sum of 25 gives self-adapted
        // -1 and a product of -1, so a debit of -25.
        if (!directionToRecord.ifSelfAdapted()) {
            directionReadyToRecord = recordDirection;
            // 要记录的方向和系统自适应的方向不一致，则取负值
            boolean isSame = selfAdaptedDirection * recordDirection > 0;
            amtReadyToRecord = isSame ? amtReadyToRecord : amtReadyToRecord.negate();
        }

        amountInfo.setDc(directionReadyToRecord + "");// 方向
        amountInfo.setLocAmount(amtReadyToRecord); // 生成的本位币
        amountInfo.setOriAmount(BigDecimal.ZERO); // 期末调汇分录的原币金额默认为0

        // Common assists are present only when the key has a fourth part; indexes start at 1, as
        // in preCreateAdjustEntry.
        if (split.length > 3) {
            String comAssistKey = split[3];
            String[] comAssistIds = comAssistKey.split("_");
            Map<Integer, Long> comAssistIdMap = new HashMap<>(8);
            for (int i = 0; i < comAssistIds.length; i++) {
                comAssistIdMap.put(i + 1, Long.parseLong(comAssistIds[i]));
            }
            amountInfo.setComAssistIdMap(comAssistIdMap);
        }
        // A sum that rounds to zero creates no entry.
        createSingleVoucherEntry(voucherHead, amountInfo);
    }

    /**
     * 创建单笔凭证分录
     *
     * @param voucherHead
     * @param amount
     */
    private AmountInfo createSingleVoucherEntry(VoucherInfo voucherHead, AmountInfo amount) {
        // 凭证分录金额为0，则不参与凭证生成
        if (amount.getLocAmount().signum() == 0
                && amount.getOriAmount().signum() == 0
                && amount.getQty().signum() == 0) {
            // Entries with zero local, original and quantity amounts are skipped, and null tells
            // the caller that nothing was added. Otherwise the same AmountInfo is returned.
            return null;
        }
        VoucherEntryInfo voucherEntry = voucherHead.createNewEntry();

        voucherEntry.setDesc(schemeInfo.getVoucherDesc());
        voucherEntry.setAccount(amount.getAccountId());
        voucherEntry.setAssgrp(amount.getAssgrpId());
        voucherEntry.setCurency(amount.getCrrencyId());
        voucherEntry.setUnit(amount.getUnitId());
        voucherEntry.setQty(amount.getQty());
        String dc = amount.getDc();
        voucherEntry.setEntryDC(dc);

        // 赋值本外币，注意多币别对应的本外币字段
        String vchLocalDebitField = "debitlocal";
        String vchLocalCreditField = "creditlocal";
        String vchRateField = "localrate";
        // The base pass keeps debitlocal, creditlocal and localrate; a type that matches a config
        // number switches to that config's rate and local fields. getMulCurType must not be null
        // here.
        for (LocalCurrencyConfigVO config : schemeInfo.getMurCurConfigs()) {
            if (amount.getMulCurType().equals(config.getNumber())) {
                // 多币别取对应的汇率及本位币字段
                vchRateField = config.getVoucherField(MCT.EX_RATE).getMetaId();
                vchLocalDebitField = config.getVoucherField(MCT.DEBIT).getMetaId();
                vchLocalCreditField = config.getVoucherField(MCT.CREDIT).getMetaId();
            }
        }

        voucherEntry.set(vchRateField, amount.getRate());

        // "1" is a debit, and every other direction value posts to credit. Original amounts are
        // zero on both sides.
        if ("1".equals(dc)) {
            voucherEntry.set(vchLocalDebitField, amount.getLocAmount());
            voucherEntry.set(vchLocalCreditField, BigDecimal.ZERO);
            voucherEntry.setOriAmt(BigDecimal.ZERO, BigDecimal.ZERO);
        } else {
            voucherEntry.set(vchLocalDebitField, BigDecimal.ZERO);
            voucherEntry.set(vchLocalCreditField, amount.getLocAmount());
            voucherEntry.setOriAmt(BigDecimal.ZERO, BigDecimal.ZERO);
        }
        Map<Integer, Long> comAssistIdMap = amount.getComAssistIdMap();
        for (Map.Entry<Integer, Long> comAssistIdEntry : comAssistIdMap.entrySet()) {
            voucherEntry.setComAssist(comAssistIdEntry.getKey(), comAssistIdEntry.getValue());
        }
        return amount;
    }

    /**
     * 记录期末调汇日志
     *
     * @param amount
     * @param endFor
     * @param endLocal
     */
    private void addAdjustLog(AmountInfo amount, BigDecimal endFor, BigDecimal endLocal) {
        // The log item copies the entry's identifiers but carries the signed end balances instead
        // of the adjustment.
        AmountInfo.Builder builder = new AmountInfo.Builder().mulCurType(amount.getMulCurType());

        AmountInfo amountInfo = builder.build();

        amountInfo.setAccountId(amount.getAccountId());// 科目
        amountInfo.setAssgrpId(amount.getAssgrpId());// 辅助项
        amountInfo.setCrrencyId(amount.getCrrencyId());
        amountInfo.setUnitId(amount.getUnitId());
        amountInfo.setLocAmount(endLocal);
        amountInfo.setOriAmount(endFor);
        amountInfo.setComAssistIdMap(amount.getComAssistIdMap());

        // Keyed by the scheme data entity's primary key, which must be a Long; writeBack reads it
        // back by scheme id.
        long dataEntityId = (Long) schemeInfo.getDataEntity().getPkValue();
        adjustLog.compute(dataEntityId, (k,v) -> {
           if (v == null) {
               v = new ArrayList<>();
           }
           v.add(amountInfo);
           return v;
        });
    }

    /**
     * Writes progress text for the page into the cache that other readers share.
     */
    private void setProgressCache(String key, String value) {
        this.progressCache.put(key, value);
    }
}
