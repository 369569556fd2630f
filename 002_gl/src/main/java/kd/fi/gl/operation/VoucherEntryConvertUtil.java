/*
 * Converts one source voucher entry row into a new target voucher entry, with static setters that
 * each fill one group of fields. The setters share the target entry and must run in order.
 * setAccount must come first, because the currency, assist, quantity and expiry setters read its
 * "account" object. setLocal must run before setOri, because setOri may copy the local amounts it
 * wrote. setBizDate must run before setExpireDate. Account, assist-group and currency results
 * depend on the VoucherConvertUtil and VoucherConvertInfo passed in. Exchange rates are looked up
 * through a per-thread cache, so repeated conversions in one thread query each rate only once.
 */
package kd.fi.gl.operation;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.bean.EntryFieldInfo;
import kd.fi.gl.bean.GlVoucherField;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.business.vo.voucher.wrap.DynamicEntryWrap;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.interfaces.service.voucher.IVoucherBizDateService;
import kd.fi.gl.model.schema.VoucherSchema;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.replace.AssgrpBatchReplacer;
import kd.fi.gl.util.replace.DescAssgrpBatchReplacer;
import kd.fi.gl.voucher.util.VoucherUtils;

/**
 * 凭证分录转换工具类
 *
 */
public class VoucherEntryConvertUtil {
    /**
     * Logger for the debug trace written when custom account mapping is consulted in setAccount.
     */
    public static final Log logger =
            LogFactory.getLog(VoucherEntryConvertUtil.class);

    /**
     * Target entry property for the assist-group id, written by setAssGrp and possibly overwritten
     * later by the batch replacer.
     */
    private static final String ASSGRP_ID = "assgrp_id";

    /**
     * 分录设置科目
     *
     * @param newEntry
     * @param srcEntryRow
     * @param voucherConvertUtil
     */
    public static void setAccount(DynamicObject newEntry, Row srcEntryRow, VoucherConvertUtil voucherConvertUtil,
                                  VoucherConvertInfo voucherConvertInfo, Map<Long, DynamicObject> accDynCache) throws Exception {
        // The account mapping from voucherConvertUtil is checked first; the custom account/assist
        // mapping is only a fallback when it has no entry for the source account id.
        Map<Long, DynamicObject> destAccIdDynMap = voucherConvertUtil.getDestAccIdDynMap();
        long srcAccId = srcEntryRow.getLong("entries.account");
        long srcAssgrpId = srcEntryRow.getLong("entries.assgrp");
        // A null here means the account mapping has no target account for this source account,
        // which sends control into the custom-mapping fallback below.
        DynamicObject descAccDO = destAccIdDynMap.get(srcAccId);

        //科目对照中没有目标科目时，按照自定义科目及核算维度映射信息取目标科目
        if (descAccDO == null) {
            // The final mapping is keyed by source account number and source assist-group id, so
            // the same source account can map to different target accounts depending on its assist
            // values.
            Table<String, Long, TarAccountAssgrpInfo> finalMapping = voucherConvertUtil.getCustomAccountAssgrpMappingInfo().getFinalMapping();
            // The caller-supplied accDynCache avoids a load per entry; on a miss the account is
            // read through the cached business-data loader, and only its number is used
            // afterwards.
            DynamicObject srcAccDO = accDynCache.get(srcAccId);
            if (srcAccDO == null) {
                srcAccDO = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(srcAccId), "bd_accountview", "fmasterid, number");
            }
            String accountNumber = srcAccDO.getString("number");
            // With an empty custom mapping the lookup is skipped and descAccDO stays null, which
            // leads straight to the exception below.
            if (!finalMapping.isEmpty()) {
                // A lookup with no matching (number, assist id) cell returns null, leaving
                // descAccDO unset.
                TarAccountAssgrpInfo tarAccountAssgrpInfo = finalMapping.get(accountNumber, srcAssgrpId);
                if (tarAccountAssgrpInfo != null) {
                    descAccDO = tarAccountAssgrpInfo.getTarAccDyn();
                }
                if (DebugTrace.enable()) {
                    logger.info("Customize the post-development dimension: srcAccNum = " + accountNumber + "; srcAssgrpId = " + srcAssgrpId + "tarInfo = " + tarAccountAssgrpInfo);
                }
            }
            // Reached when neither the account mapping nor the custom mapping gives a target
            // account; the whole entry conversion fails with the source account number and the
            // target book type name in the message.
            if (descAccDO == null) {
                //"根据[{}]科目获取目标账簿[{}]对应科目失败。请检查科目对照关系以及科目在当前组织是否可用。"
                String booksTypeName = voucherConvertInfo.getDestBook().getBooksTypeName();
                throw new Exception(String.format(ResManager.loadKDString("根据[%1$s]科目获取目标账簿[%2$s]对应科目失败。请检查科目对照关系以及科目在当前组织是否可用。", "SynBookVoucherService_5", GLApp.instance.mServiceModule()),
                        accountNumber, booksTypeName));
            }
        }
        // Both the id and the full account object are set, because later setters read
        // newEntry.getDynamicObject("account") for acctcurrency, isassist, isqty and accheck.
        Long descAccId = descAccDO.getLong("id");
        newEntry.set("account_id", descAccId);
        newEntry.set("account", descAccDO);
    }

    /**
     * 分录设置业务日期
     *
     * @param newEntry
     * @param srcEntryRow
     * @param defaultDate
     */
    public static void setBizDate(DynamicObject newEntry, Row srcEntryRow, Date defaultDate) {
        // 分录层业务日期开启情况下进行赋值
        if (GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled()) {
            // Falls back to defaultDate only when the source row carries no entry business date;
            // when the entry-level business date feature is off, ebizdate is left untouched.
            Date entryBizDate = VoucherSchema.instance.entryBizDate.dateOf(srcEntryRow);
            if (entryBizDate == null) {
                entryBizDate = defaultDate;
            }
            newEntry.set("ebizdate", entryBizDate);
        }
    }

    /**
     * 本币金额 分录币种 原币金额 本币汇率相关
     *
     * @param newEntry
     * @param srcEntryRow
     */
    public static void setLocal(DynamicObject newEntry, Row srcEntryRow, VoucherConvertInfo voucherConvertInfo,
                                Long srcVid, Date bookeddate, BigDecimal synration) throws Exception {
        // The source local rate is copied first and stays unless a target-book rate that differs
        // from it is found later for a non-zero original amount.
        newEntry.set("localrate", srcEntryRow.getBigDecimal("entries.localrate"));//本币汇率
        //计算本币金额
        if (voucherConvertInfo.needCalcLocal()) {
            //原币金额换算本位币金额
            Long destExRateTable = voucherConvertInfo.getDestBook().getExRateTable();//目标账簿汇率表
            Long destLocCurrencyId = voucherConvertInfo.getDestBook().getLocCurrency().getLong("id");//目标账簿本位币
            String destLocCurrencyName = voucherConvertInfo.getDestBook().getLocCurrency().getString("name");
            // Amount precision of the target book's local currency; every local amount written
            // below is scaled to it, either by setScale or through the rate calculator.
            int amtprecision = voucherConvertInfo.getDestBook().getLocCurrency().getInt("amtprecision");//金额精度

            Long oriCurrencyId = srcEntryRow.getLong("entries.currency");//币种
            //当原币金额不为0时，本位币金额=原币金额*同步系数按目标账簿汇率换算
            Optional<ExchangeRate> localRateOpt = getExchangeRate(destExRateTable, oriCurrencyId, destLocCurrencyId, bookeddate);

            //原币金额为0时：源账簿本位币==目标账簿本位币，则金额=本位币金额*同步系数；否则按源账簿本位币到目标账簿本位币的汇率换算
            String dc = srcEntryRow.getString("entries.entrydc");
            Long srcLocCurrencyId = voucherConvertInfo.getSrcBook().getLocCurrency().getLong("id");//源账簿本位币
            //目的账簿本位币
            Long deskLocCurrencyId = voucherConvertInfo.getDestBook().getLocCurrency().getLong("id");//目标账簿本位币
            // Only the side named by entrydc is converted: "1" takes the debit branch and any
            // other value, including null, the credit branch.
            if ("1".equalsIgnoreCase(dc)) {
                BigDecimal debitOri = srcEntryRow.getBigDecimal("entries.debitori");
                // A zero original amount can't be converted with the original-to-local rate, so
                // the source local amount is converted from the source book's local currency
                // instead.
                if (BigDecimal.ZERO.compareTo(debitOri) == 0) {
                    //原币等于0
                    if (Long.compare(srcLocCurrencyId, deskLocCurrencyId) != 0) {
                        //目标账簿本币跟源账簿本币不是同一个币种，查询源账簿本币到目标账簿本币的汇率，然后做转换，否则同币种不用查询汇率
                        Optional<ExchangeRate> newLocalRateOpt = getExchangeRate(destExRateTable, srcLocCurrencyId, destLocCurrencyId, bookeddate);
                        // Without a rate between the two books' local currencies the conversion
                        // stops with an error naming the source book's local currency.
                        if (!newLocalRateOpt.isPresent()) {
                            DynamicObject currencyDO = BusinessDataServiceHelper.loadSingleFromCache(srcLocCurrencyId, "bd_currency", "name");
                            String srcLocCurrencyName = currencyDO.getString("name");
                            String msg = String.format(ResManager.loadKDString("汇率表中未找到原币[%1$s]到目标币[%2$s]的汇率。", "SynBookVoucherService_17", GLApp.instance.mServiceModule()), srcLocCurrencyName, destLocCurrencyName);
                            throw new Exception(msg);
                        }
                        // Debit local amount is first multiplied by the sync ratio, then passed to
                        // the rate type's own calculator, which applies the rate and rounds to
                        // amtprecision.
                        final ExchangeRate destLocalRate = newLocalRateOpt.get();
                        BigDecimal debitLocal = srcEntryRow.getBigDecimal("entries.debitlocal");//借方本位币
                        debitLocal = debitLocal.multiply(synration);
                        IRateCalculator rateCalculator = destLocalRate.getRateType().getRateCalculator();
                        BigDecimal newDebitLoc = rateCalculator.calLocAmount(newLocalRateOpt.get().getValue(), debitLocal, amtprecision);
                        newEntry.set("debitlocal", newDebitLoc);//借方本位币
                    } else {
                        // Same local currency in both books, so no rate is needed. Example:
                        // debitlocal 123.456 with synration 0.5 gives 61.728, scaled to precision
                        // 2 with HALF_UP to 61.73.
                        BigDecimal debitLoc = srcEntryRow.getBigDecimal("entries.debitlocal").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP);
                        newEntry.set("debitlocal", debitLoc);//借方本位币
                    }
                } else {
                    // Non-zero original amount with no rate from the entry currency to the target
                    // local currency in the target rate table is fatal; the message names the
                    // entry's currency.
                    if (!localRateOpt.isPresent()) {
                        DynamicObject currencyDO = BusinessDataServiceHelper.loadSingleFromCache(oriCurrencyId, "bd_currency", "name");
                        String oriCurrencyName = currencyDO.getString("name");
                        String msg = String.format(ResManager.loadKDString("汇率表中未找到原币[%1$s]到目标币[%2$s]的汇率。", "SynBookVoucherService_17", GLApp.instance.mServiceModule()), oriCurrencyName, destLocCurrencyName);
                        throw new Exception(msg);
                    }
                    final ExchangeRate destLocalRate = localRateOpt.get();
                    // When the target book's rate equals the source entry's rate, the source local
                    // amounts are reused, only scaled by the ratio, instead of being recalculated
                    // from the original amount.
                    if (destLocalRate.getValue().compareTo(srcEntryRow.getBigDecimal("entries.localrate")) != 0) {
                        newEntry.set("localrate", destLocalRate.getValue());
                        IRateCalculator rateCalculator = destLocalRate.getRateType().getRateCalculator();
                        debitOri = debitOri.multiply(synration);
                        BigDecimal debitLoc = rateCalculator.calLocAmount(destLocalRate.getValue(), debitOri, amtprecision);
                        newEntry.set("debitlocal", debitLoc);//借方本位币
                    } else {
                        // In the equal-rate case both debit and credit local amounts are copied,
                        // each multiplied by synration and rounded HALF_UP to the target
                        // precision.
                        newEntry.set("debitlocal", srcEntryRow.getBigDecimal("entries.debitlocal").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP));//借方本位币
                        newEntry.set("creditlocal", srcEntryRow.getBigDecimal("entries.creditlocal").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP));//贷方本位币
                    }
                }

            } else {
                // Credit path mirrors the debit path above, using creditori and creditlocal.
                BigDecimal creditOri = srcEntryRow.getBigDecimal("entries.creditori");
                // Zero credit original amount: convert the source local amount between the books'
                // local currencies, or just scale it when they are the same currency.
                if (BigDecimal.ZERO.compareTo(creditOri) == 0) {
                    //原币等于0
                    if (Long.compare(srcLocCurrencyId, deskLocCurrencyId) != 0) {
                        //目标账簿本币跟源账簿本币不是同一个币种，查询源账簿本币到目标账簿本币的汇率，然后做转换，否则同币种不用查询汇率
                        Optional<ExchangeRate> newLocalRateOpt = getExchangeRate(destExRateTable, srcLocCurrencyId, destLocCurrencyId, bookeddate);
                        if (!newLocalRateOpt.isPresent()) {
                            DynamicObject currencyDO = BusinessDataServiceHelper.loadSingleFromCache(srcLocCurrencyId, "bd_currency", "name");
                            String srcLocCurrencyName = currencyDO.getString("name");
                            String msg = String.format(ResManager.loadKDString("汇率表中未找到原币[%1$s]到目标币[%2$s]的汇率。", "SynBookVoucherService_17", GLApp.instance.mServiceModule()), srcLocCurrencyName, destLocCurrencyName);
                            throw new Exception(msg);
                        }
                        final ExchangeRate destLocalRate = newLocalRateOpt.get();
                        BigDecimal creditLocal = srcEntryRow.getBigDecimal("entries.creditlocal");//贷方本位币
                        creditLocal = creditLocal.multiply(synration);
                        IRateCalculator rateCalculator = destLocalRate.getRateType().getRateCalculator();
                        BigDecimal newDebitLoc = rateCalculator.calLocAmount(newLocalRateOpt.get().getValue(), creditLocal, amtprecision);
                        newEntry.set("creditlocal", newDebitLoc);//贷方本位币
                    } else {
                        BigDecimal creditLoc = srcEntryRow.getBigDecimal("entries.creditlocal").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP);
                        newEntry.set("creditlocal", creditLoc);//贷方本位币
                    }
                } else {
                    if (!localRateOpt.isPresent()) {
                        DynamicObject currencyDO = BusinessDataServiceHelper.loadSingleFromCache(oriCurrencyId, "bd_currency", "name");
                        String oriCurrencyName = currencyDO.getString("name");
                        String msg = String.format(ResManager.loadKDString("汇率表中未找到原币[%1$s]到目标币[%2$s]的汇率。", "SynBookVoucherService_17", GLApp.instance.mServiceModule()), oriCurrencyName, destLocCurrencyName);
                        throw new Exception(msg);
                    }
                    final ExchangeRate destLocalRate = localRateOpt.get();
                    // A rate that differs from the source rate replaces localrate, and the credit
                    // local amount is recomputed from creditori times synration.
                    if (destLocalRate.getValue().compareTo(srcEntryRow.getBigDecimal("entries.localrate")) != 0) {
                        newEntry.set("localrate", destLocalRate.getValue());
                        IRateCalculator rateCalculator = destLocalRate.getRateType().getRateCalculator();
                        creditOri = creditOri.multiply(synration);
                        BigDecimal creditLoc = rateCalculator.calLocAmount(destLocalRate.getValue(), creditOri, amtprecision);
                        newEntry.set("creditlocal", creditLoc);//贷方本位币
                    } else {
                        // Equal rates: source local amounts are scaled by synration and rounded to
                        // amtprecision, as on the debit side.
                        newEntry.set("debitlocal", srcEntryRow.getBigDecimal("entries.debitlocal").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP));//借方本位币
                        newEntry.set("creditlocal", srcEntryRow.getBigDecimal("entries.creditlocal").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP));//贷方本位币
                    }
                }
            }
        } else {
            //直接获取金额*同步系数即是
            int amtprecision = voucherConvertInfo.getDestBook().getLocCurrency().getInt("amtprecision");
            // No local recalculation is needed, so both local amounts come straight from the
            // source row times synration, rounded HALF_UP to the target precision.
            newEntry.set("debitlocal", srcEntryRow.getBigDecimal("entries.debitlocal").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP));//借方本位币
            newEntry.set("creditlocal", srcEntryRow.getBigDecimal("entries.creditlocal").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP));//贷方本位币
        }
    }

    /**
     * 分录设置原币字段
     *
     * @param newEntry
     * @param srcEntryRow
     * @param voucherConvertInfo
     * @param synration
     */
    public static void setOri(DynamicObject newEntry, Row srcEntryRow, VoucherConvertInfo voucherConvertInfo,
                              BigDecimal synration) {
        //如果科目本身是无币核算，那么原币金额，币种和汇率分别设置为：本位币金额，本位币，1
        DynamicObject destLocCurreny = voucherConvertInfo.getDestBook().getLocCurrency();
        // The source book's local currency is only used to detect a zero original amount combined
        // with different local currencies between the books.
        DynamicObject srcLocCurreny = voucherConvertInfo.getSrcBook().getLocCurrency();
        long destLocCurrenyId = destLocCurreny.getLong("id");
        Long oriCurrencyId = srcEntryRow.getLong("entries.currency");

        int amtprecision = destLocCurreny.getInt("amtprecision");
        // Starts true when the entry currency already is the target local currency; the rules
        // below can turn it on for other currencies, and only the specified-currency rule can turn
        // it off.
        boolean adjust = oriCurrencyId == destLocCurrenyId;//adjust为TRUE，说明原币取目标账簿本位币金额

        {
            //此处定义变量为原币借贷
            BigDecimal srcDebitOri = srcEntryRow.getBigDecimal("entries.debitori");
            BigDecimal srcCreditOri = srcEntryRow.getBigDecimal("entries.creditori");
            // Long compared with long unboxes, so this is a value comparison of currency ids.
            if (oriCurrencyId != destLocCurrenyId) {//源币种不等于目标账簿本位币
                DynamicObject descAccDO = newEntry.getDynamicObject("account");
                String acctcurrency = descAccDO.getString("acctcurrency");//核算币种
                // The target account's currency setting decides the outcome: "nocurrency" always
                // takes local amounts, "descurrency" keeps the source currency only if it is
                // listed on the account, and any other setting keeps it unless the original amount
                // is zero while the books' local currencies differ.
                if ("nocurrency".equalsIgnoreCase(acctcurrency)) {
                    //无币核算
                    adjust = true;//adjust为true时，原币取本位币的金额
                } else {
                    //原币为0 且源账簿本位币与目标账簿本位币不同
                    boolean zeroAndDiffLocCurrency = (srcDebitOri.add(srcCreditOri).compareTo(BigDecimal.ZERO) == 0) && srcLocCurreny.getLong("id") != destLocCurrenyId;
                    // For a specified-currency account, adjust stays true unless the entry
                    // currency is one of the account's currencies and the
                    // zero-amount-with-different-local-currencies case does not hold.
                    if ("descurrency".equalsIgnoreCase(acctcurrency)) {
                        //指定核算币种：源币种在科目核算币种中时，原币取源分录原币
                        DynamicObjectCollection currencyentry = descAccDO.getDynamicObjectCollection("currencyentry");
                        adjust = true;//adjust默认为true
                        for (DynamicObject currencye : currencyentry) {//科目核算币种中包含源币种时不调整
                            // Even a listed currency is replaced by the local currency when
                            // debitori plus creditori is zero and the two books use different
                            // local currencies.
                            if (currencye.getLong("currency.id") == oriCurrencyId && !zeroAndDiffLocCurrency) {
                                adjust = false;
                                break;
                            }
                        }
                    } else if (zeroAndDiffLocCurrency) {
                        //原币为0，且源账簿本位币与目标账簿本位币不同，则取本位币
                        adjust = true;
                    }
                }
            }
            // Reads debitlocal and creditlocal from newEntry, so setLocal must already have filled
            // them; a missing local amount would make getBigDecimal return nothing usable here.
            if (adjust) {
                //源币种等于目标账簿本位币 或者 原币需取本位币金额
                newEntry.set("localrate", BigDecimal.ONE);//本币汇率 设置为1
                // Original amounts become copies of the target local amounts with rate 1, so
                // original and local stay equal in the target local currency.
                newEntry.set("debitori", newEntry.getBigDecimal("debitlocal").setScale(amtprecision, RoundingMode.HALF_UP));//借方原币
                newEntry.set("creditori", newEntry.getBigDecimal("creditlocal").setScale(amtprecision, RoundingMode.HALF_UP));//贷方原币
                newEntry.set("currency_id", destLocCurrenyId);//币种
                newEntry.set("currency", destLocCurreny);//币种
            } else {
                //币种使用源币种，原币金额*同步系数
                newEntry.set("debitori", srcDebitOri.multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP));//借方原币
                // Original amounts keep the source currency, scaled by synration and rounded
                // HALF_UP to the target local currency's precision; localrate keeps whatever
                // setLocal set.
                newEntry.set("creditori", srcEntryRow.getBigDecimal("entries.creditori").multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP));//贷方原币

                // Only the currency id is set in this branch; the currency object itself is not
                // loaded here.
                newEntry.set("currency_id", srcEntryRow.getLong("entries.currency"));//币种
            }

        }
    }

    /**
     * 分录设置核算项目
     *
     * @param newEntry
     * @param srcEntryRow
     * @param voucherConvertUtil
     */
    public static void setAssGrp(DynamicObject newEntry, Row srcEntryRow, VoucherConvertUtil voucherConvertUtil) {
        // Replacer owned by voucherConvertUtil; entries registered with it have their assist
        // values replaced in batch, outside this method.
        AssgrpBatchReplacer<DynamicEntryWrap> assgrpBatchReplacer = voucherConvertUtil.getAssgrpBatchReplacer();
        long srcAssgrpId = srcEntryRow.getLong("entries.assgrp");

        long srcAccountId = srcEntryRow.getLong("entries.account");
        long destAccountId = newEntry.getLong("account_id");
        DynamicObject descAccDO = newEntry.getDynamicObject("account");
        //科目对照中没有目标科目时，按照自定义映射信息设置核算维度值
        Map<Long, DynamicObject> destAccIdDynMap = voucherConvertUtil.getDestAccIdDynMap();

        // Set when the custom mapping has supplied the target assist-group id, which then must not
        // be replaced again.
        boolean specialHandling = false;
        // Mirrors setAccount: the custom mapping is only consulted when the account mapping has no
        // target account for the source account.
        if (destAccIdDynMap.get(srcAccountId) == null) {
            DynamicObject srcAccDO = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(srcAccountId), "bd_accountview", "number");
            String srcNumber = srcAccDO.getString("number");
            Table<String, Long, TarAccountAssgrpInfo> finalMapping = voucherConvertUtil.getCustomAccountAssgrpMappingInfo().getFinalMapping();
            // Same (source account number, source assist id) key used in setAccount, so the assist
            // id chosen here belongs to the same mapping row as the target account.
            TarAccountAssgrpInfo tarAccountAssgrpInfo = finalMapping.get(srcNumber, srcAssgrpId);
            if (tarAccountAssgrpInfo != null) {
                specialHandling = true;
                srcAssgrpId = tarAccountAssgrpInfo.getAssgrpIdNew();
            }
        }

        // The source assist id, or the custom-mapped one, is written first; the branches below
        // either keep it, clear it to 0, or queue it for replacement.
        newEntry.set(ASSGRP_ID, srcAssgrpId);

        // Returns before the same-account and isassist checks, so a custom-mapped assist id is
        // never cleared or replaced.
        if (specialHandling) {
            //自定义映射已给出目标核算维度，无需再替换
            return;
        }

        //目标科目与源科目相同时直接沿用源核算维度
        if (destAccountId == srcAccountId) {
            return;
        }
        // A target account without assist accounting can't carry assist values, so the assist
        // group is cleared to 0.
        if (!descAccDO.getBoolean("isassist")) {
            newEntry.set(ASSGRP_ID, 0L);
            return;
        }
        //按目标科目的核算维度批量替换核算项目
        List<Long> assistTypeIdList = descAccDO.getDynamicObjectCollection("checkitementry")
                .stream().map(x -> x.getLong(GLField.id_("asstactitem"))).collect(Collectors.toList());
        // Flex field names of the target account's assist types, resolved in one batch from the
        // asstactitem ids on its checkitementry rows.
        List<String> flexFields = new ArrayList<>(FlexUtils.batchGetFlexFields(assistTypeIdList).values());
        // Registers the entry with the source assist value string and id; the replacer rebuilds
        // the assist group for the target account's flex fields.
        assgrpBatchReplacer.addReplace(new DynamicEntryWrap(newEntry), flexFields, srcEntryRow.getString("entries.assgrp.value"), srcEntryRow.getLong("entries.assgrp"));
    }

    /**
     * 分录设置描述核算项目
     *
     * @param newEntry
     * @param srcEntryRow
     * @param voucherConvertUtil
     */
    public static void setDescAssGrp(DynamicObject newEntry, Row srcEntryRow, VoucherConvertUtil voucherConvertUtil) {
        // Descriptive assist groups are always queued for batch replacement, whatever the target
        // account, from the source value string and id.
        DescAssgrpBatchReplacer<DynamicEntryWrap> descAssgrpBatchReplacer = voucherConvertUtil.getDescAssgrpBatchReplacer();
        descAssgrpBatchReplacer.addReplace(new DynamicEntryWrap(newEntry), srcEntryRow.getString("entries.descassgrp.value"), srcEntryRow.getLong("entries.descassgrp"));
    }

    /**
     * 分录设置 数量 计量单位 单价
     *
     * @param newEntry
     * @param srcEntryRow
     */
    public static void setPriceQtyUnit(DynamicObject newEntry, Row srcEntryRow, BigDecimal synration) {
        DynamicObject destAccDO = newEntry.getDynamicObject("account");
        // Quantity fields are kept only for target accounts with quantity accounting; otherwise
        // price, quantity and unit are all nulled.
        if (!destAccDO.getBoolean("isqty")) {
            newEntry.set("price", null);//单价
            newEntry.set("quantity", null);//数量
            newEntry.set("measureunit", null);//计量单位
        } else {
            newEntry.set("price", srcEntryRow.getBigDecimal("entries.price"));//单价
            newEntry.set("measureunit", srcEntryRow.getLong("entries.measureunit"));//计量单位
            BigDecimal quantity = srcEntryRow.getBigDecimal("entries.quantity");
            // When the unit record loads, quantity is scaled by synration and rounded to the
            // unit's precision; if it doesn't, the source quantity is copied unscaled.
            DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(srcEntryRow.getLong("entries.measureunit"), "bd_measureunits", "precisionaccount,precision");
            if (unit != null) {
                String precisionAccount = unit.getString("precisionaccount");
                int precision = unit.getInt("precision");
                // Example: quantity 3.14159, synration 2, precision 2 gives 6.28318;
                // precisionAccount "3" rounds it up to 6.29, "2" truncates it to 6.28, and any
                // other value rounds HALF_UP to 6.28.
                quantity = quantity.multiply(synration).setScale(precision, transPrecisionProcessing(precisionAccount));//数量 截取对应位数
            }
            newEntry.set("quantity", quantity);//数量
        }
    }

    /**
     * 分录设置到期日期
     *
     * @param newEntry
     * @param bizDate
     */
    public static void setExpireDate(DynamicObject newEntry, Date bizDate) {
        // Uses the entry business date only when entry-level dates are enabled and setBizDate has
        // already filled ebizdate; otherwise the voucher-level bizDate is used.
        Date entryBizDate = null;
        // 分录层业务日期开启情况下进行赋值
        if (GLServiceFactory.getService(IVoucherBizDateService.class).isEntryBizDateEnabled()) {
            entryBizDate = newEntry.getDate("ebizdate");
        }
        if (entryBizDate == null) {
            entryBizDate = bizDate;
        }
        DynamicObject destAccDO = newEntry.getDynamicObject("account");
        // Expiry date is written only for target accounts with accheck set; other accounts leave
        // expiredate untouched.
        if (destAccDO.getBoolean("accheck")) {
            newEntry.set("expiredate", entryBizDate);
        }
    }

    /**
     * 分录设置其他字段
     *
     * @param newEntry
     * @param srcEntryRow
     * @param orgId
     * @param periodId
     */
    public static void setOtherEntryFields(DynamicObject newEntry, Row srcEntryRow, Long orgId, Long periodId, GlVoucherField glVoucherField) {
        // Sequence and direction are copied as they are; entrydc is the same value setLocal used
        // to choose between debit and credit.
        newEntry.set("seq", srcEntryRow.getString("entries.seq"));//序号
        newEntry.set("entrydc", srcEntryRow.getString("entries.entrydc"));//方向

        newEntry.set("edescription", srcEntryRow.getString("entries.edescription"));//分录摘要
        newEntry.set("businessnum", srcEntryRow.getString("entries.businessnum"));//业务号
        newEntry.set("biznumrecord", srcEntryRow.getString("entries.biznumrecord"));//业务号记录
        newEntry.set("eorg", orgId);//组织
        newEntry.set("eperiod", periodId);
        // Copies the configured extra entry fields; fields whose names start with "comassist" are
        // left to setCommonAssistFields.
        setEntryExpandField(newEntry, srcEntryRow, glVoucherField);//其他多余的字段

    }

    /**
     * 写入常用辅助项字段的值
     *
     * @param targetCommonAssistKeys 目标分录常用辅助项字段的key值
     * @param newEntry               新分录
     * @param srcEntryRow            源分录
     */
    public static void setCommonAssistFields(List<String> targetCommonAssistKeys, DynamicObject newEntry, Row srcEntryRow) {
        // Each key k is read from the source as "entries.k" and written to the target id property
        // for k, so source and target must share the same key names.
        for (String targetCommonAssistKey : targetCommonAssistKeys) {
            newEntry.set(GLField.id_(targetCommonAssistKey), srcEntryRow.getLong("entries." + targetCommonAssistKey));
        }
    }

    /**
     * 设置分录自定义字段
     *
     * @param newEntry
     * @param srcEntryRow
     * @param glVoucherField
     */
    private static void setEntryExpandField(DynamicObject newEntry, Row srcEntryRow, GlVoucherField glVoucherField) {
        // A null field configuration means no extra fields are copied.
        if (glVoucherField != null) {
            List<EntryFieldInfo> allEntryFieldInfos = glVoucherField.getAllEntryFieldInfos();
            //基础资料字段额外设置_id
            for (EntryFieldInfo entryFieldInfo : allEntryFieldInfos) {
                // Skipped here so these fields are written only by setCommonAssistFields.
                if (entryFieldInfo.getName().startsWith("comassist")) { //常用辅助项字段由setCommonAssistFields统一处理，此处跳过
                    continue;
                }
                // The raw source value is copied under the short name, read from the source row by
                // the field's full name.
                newEntry.set(entryFieldInfo.getName(), srcEntryRow.get(entryFieldInfo.getFullName()));
                // Base-data fields also need the "_id" property, set from the same source column
                // read as a long.
                if (entryFieldInfo.isBaseData()) {
                    newEntry.set(entryFieldInfo.getName() + "_id", srcEntryRow.getLong(entryFieldInfo.getFullName()));
                }
            }
        }
    }

    /**
     * 根据币种、交易日期、汇率表，获取汇率（线程内缓存）
     */
    private static Optional<ExchangeRate> getExchangeRate(Long exchangeTableID, Long sourceCurrencyID, Long targetCurrencyID, Date date) {
        // Per-thread map, created with capacity 16 on first use, so the same rate asked for many
        // entries in one thread is fetched once.
        Map<String, Optional<ExchangeRate>> rateMap = (Map<String, Optional<ExchangeRate>>) ThreadCache.get("SynBookVoucherService_getExchangeRate", () -> new HashMap<>(16));
        // Key joins rate table, source currency, target currency and date.toString(), so two dates
        // that print the same share one cached rate.
        String rateKey = String.join("_",
                exchangeTableID.toString(), sourceCurrencyID.toString(), targetCurrencyID.toString(), date.toString());
        // Empty results are cached too, so a missing rate is not queried again in the same thread.
        return rateMap.computeIfAbsent(rateKey, k -> {
            final ExchangeRate exchangeRate = RateServiceHelper.getExchangeRate(sourceCurrencyID, targetCurrencyID, exchangeTableID, date);
            // A null rate and a rate with a null value are treated alike, as not found.
            if (exchangeRate == null || exchangeRate.getValue() == null) {
                return Optional.empty();
            } else {
                return Optional.of(exchangeRate);
            }
        });
    }

    /**
     * Copies cash-flow item data. If the main item does not exist in the target org of a cross-org
     * sync, the method returns and no cash-flow field is set; a missing supplementary item is
     * cleared to 0 with a zero amount.
     */
    public static void setMainAndSuppCf(DynamicObject newEntry, Row srcEntryRow,
                                        VoucherConvertInfo voucherConvertInfo,
                                        Long srcVid, Date bookeddate, BigDecimal synration) throws Exception {
        BigDecimal mainCfAmount = srcEntryRow.getBigDecimal("entries.maincfamount");//主项目金额
        BigDecimal suppCfAmount = srcEntryRow.getBigDecimal("entries.suppcfamount");//附属项目金额
        Long mainCfItemId = srcEntryRow.getLong("entries.maincfitem");
        Long suppCfItemId = srcEntryRow.getLong("entries.suppcfitem");

        // Returns before any field is set, so the target entry keeps its default main and
        // supplementary cash-flow values.
        if (voucherConvertInfo.isCrossOrg() && mainCfItemId > 0 && null == VoucherUtils.getCFitem(voucherConvertInfo.getDestBook().getBookOrgId(), mainCfItemId)) {//跨组织，主项目不为0 且 主项目在目标组织中不存在，则不同步
            return;
        }
        // Only the supplementary item is dropped; the main item and its amount are still
        // synchronized.
        if (voucherConvertInfo.isCrossOrg() && suppCfItemId > 0 && null == VoucherUtils.getCFitem(voucherConvertInfo.getDestBook().getBookOrgId(), suppCfItemId)) {//跨组织，附属项目不为0 且 附属项目在目标组织中不存在，则附属项目在同步凭证中设置为0
            suppCfItemId = 0L;
            suppCfAmount = BigDecimal.ZERO;
        }

        newEntry.set("maincfitem", mainCfItemId);//主项目
        newEntry.set("maincfassgrp", srcEntryRow.getLong("entries.maincfassgrp"));//主项目核算维度
        newEntry.set("suppcfitem", suppCfItemId);//附属项目

        //计算本币金额
        if (voucherConvertInfo.needCalcLocal()) {

            // With local recalculation, zero amounts are not written and non-zero amounts are
            // scaled by synration without rounding to the currency precision.
            if (BigDecimal.ZERO.compareTo(mainCfAmount) != 0) {
                mainCfAmount = mainCfAmount.multiply(synration);
                newEntry.set("maincfamount", mainCfAmount);
            }

            if (BigDecimal.ZERO.compareTo(suppCfAmount) != 0) {
                suppCfAmount = suppCfAmount.multiply(synration);
                newEntry.set("suppcfamount", suppCfAmount);
            }
        } else {
            //直接获取金额*同步系数即是
            int amtprecision = voucherConvertInfo.getDestBook().getLocCurrency().getInt("amtprecision");//金额精度
            // Both amounts are always written, including zeros, scaled by synration and rounded
            // HALF_UP to the target local currency precision.
            mainCfAmount = mainCfAmount.multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP);//主项目金额
            suppCfAmount = suppCfAmount.multiply(synration).setScale(amtprecision, RoundingMode.HALF_UP);//附属项目金额
            newEntry.set("maincfamount", mainCfAmount);//主项目金额
            newEntry.set("suppcfamount", suppCfAmount);//附属项目金额
        }

    }

    /**
     * 数量精度处理
     */
    public static int transPrecisionProcessing(String precisionAccount) {
        //截取数量精度
        switch (precisionAccount) {
            // The returned int is used as the legacy rounding-mode argument of
            // BigDecimal.setScale(int, int): 1 is ROUND_DOWN, 0 is ROUND_UP and 4 is
            // ROUND_HALF_UP.
            case "2":
                return 1;
            case "3":
                return 0;
            default:
                // Any other value, including an empty string, gets ROUND_HALF_UP; a null
                // precisionAccount would throw from the string switch.
                return 4;
        }
    }

}
