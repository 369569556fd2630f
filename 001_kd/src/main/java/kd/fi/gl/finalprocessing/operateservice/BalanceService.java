/*
 * Static helpers for profit and loss transfer. appendSumKey builds a grouping key for a balance.
 * updatePlSumMap adds amount maps together under each key. appendPlSumKey builds the key for a
 * year-profit entry. fillPlVchEntry fills that year-profit entry's account, assists, direction,
 * amounts, rate and unit, and calls fillMulCurVchEntry when multiple currencies are enabled, so
 * the extra-currency fields see the direction and local amount already set.
 */
package kd.fi.gl.finalprocessing.operateservice;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.consts.MCT;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.rate.RateType;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.finalprocessing.info.ExchangeRateType;
import kd.fi.gl.finalprocessing.info.TransPLProgramInfo;
import kd.fi.gl.finalprocessing.util.GenVchUtil;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.GLUtil;

/**
 * 科目余额表业务处理类
 *
 */
public class BalanceService {

    /**
     * 由核算组、计量单位及余额汇总键拼接汇总KEY
     *
     * @param balanceDTO
     * @param grpIdKey
     * @param measureUnitIdKey
     * @return
     */
    public static String appendSumKey(BalanceDTO balanceDTO, Long grpIdKey, Long measureUnitIdKey) {
        // For example, group 5, unit 9 and balance key "7_" give "5_9_7_"; a null id becomes the
        // text "null" through String.valueOf.
        return String.join("_", String.valueOf(grpIdKey),
                String.valueOf(measureUnitIdKey), balanceDTO.getSumKey());
    }

    /**
     * 将汇总值累加到对应KEY的汇总map中
     *
     * @param key
     * @param plSumMap
     * @param sumMap
     */
    public static void updatePlSumMap(String key, Map<String, HashMap<String, BigDecimal>> plSumMap,
                                      Map<String, BigDecimal> sumMap) {
        HashMap<String, BigDecimal> plSumMapVal = plSumMap.get(key);
        if (plSumMapVal == null) {
            // The first map for a key is copied, so later additions never change the caller's
            // sumMap.
            plSumMap.put(key, new HashMap<>(sumMap));
        } else {
            // Each incoming amount is added to the stored one, with a missing key counted as zero;
            // keys found only in the stored map are kept. For example, {loc:10} plus {loc:5,
            // org:2} gives {loc:15, org:2}.
            for (Map.Entry<String, BigDecimal> entry : sumMap.entrySet()) {
                plSumMapVal.put(entry.getKey(),
                        plSumMapVal.getOrDefault(entry.getKey(), BigDecimal.ZERO).add(
                                sumMap.getOrDefault(entry.getKey(), BigDecimal.ZERO)));
            }
            plSumMap.put(key, plSumMapVal);
        }
    }

    public static String appendPlSumKey(TransPLProgramInfo info, YearProfitAcctDTO yearProfitAcctDTO) {
        StringBuilder key = new StringBuilder();
        long unitId = yearProfitAcctDTO.getUnitId();
        if (info.isByAsstTrans()) {
            // A unit is kept only if info contains it, otherwise 0. By-assist keys put the group
            // first; for example, group 5 with an unlisted unit 9 gives "5_0".
            long tempUnitId = info.isContainPLUnit(unitId) ? unitId : 0;
            key.append(yearProfitAcctDTO.getGrpId()).append("_").append(tempUnitId);
        } else {
            key.append(info.isContainPLUnit(unitId) ? unitId + "" : "0");
        }
        // The common assist key is added only when the DTO carries assist values.
        if (!yearProfitAcctDTO.getComAssistMap().isEmpty()) {
            key.append("_").append(GenVchUtil.getComAssistKey(yearProfitAcctDTO.getComAssistMap()));
        }
        return key.toString();
    }

    public static void fillPlVchEntry(TransPLProgramInfo info, VoucherEntryInfo entry, YearProfitAcctDTO yearDTO) {
        //设置本年利润科目
        entry.setAccount(info.getYearProfitAcct());
        entry.setAccNumber(info.getYearProfitAcctNumber());
        //设置分录汇率和金额
        Long curId = yearDTO.getCurId();
        entry.setCurency(curId);
        entry.setDesc(info.getVoucherDesc());
        //设置分录核算组
        entry.setAssgrp(yearDTO.getGrpId());
        //设置分录辅助资料
        if (yearDTO.isEnableComAssist()) {
            // Assist slots are numbered from 1, and each value is looked up by the field name
            // CommonAssistUtil gives for that slot.
            for (int i = 0; i < yearDTO.getComAssistMap().size(); i++) {
                entry.setComAssist(i + 1, yearDTO.getComAssistMap()
                        .get(CommonAssistUtil.getComassistField(i + 1)));
            }
        }

        String entryDC = null;
        BigDecimal loc = yearDTO.getLoc();
        BigDecimal org = yearDTO.getOrg();
        BigDecimal qty = yearDTO.getQty();
        // Direction is set by the first non-zero amount among loc, org and qty. A positive amount
        // goes to debit ("1") as is, and a negative one goes to credit ("-1") negated; for
        // example, loc -80 gives credit 80. If all are zero, no direction or amount is set.
        if (!(loc.signum() == 0)) {
            if (loc.signum() < 0) {
                entryDC = "-1";
            } else {
                entryDC = "1";
            }
        } else if (!(org.signum() == 0)) {
            if (org.signum() < 0) {
                entryDC = "-1";
            } else {
                entryDC = "1";
            }
        } else if (!(qty.signum() == 0)) {
            if (qty.signum() < 0) {
                entryDC = "-1";
            } else {
                entryDC = "1";
            }
        }
        if (entryDC != null) {
            if (entryDC.equals("-1")) {
                GenVchUtil.setVoucherEntryInfo(entry, "-1", BigDecimal.ZERO, loc.negate(),
                        BigDecimal.ZERO, org.negate(), qty.negate());
            } else {
                GenVchUtil.setVoucherEntryInfo(entry, "1", loc, BigDecimal.ZERO,
                        org, BigDecimal.ZERO, qty);
            }
        }
        BigDecimal lex;
        // A zero original amount gets rate 1. Otherwise the currency pair's rate calculator
        // derives the rate from org and loc at the precision GLUtil gives.
        if (org.signum() == 0) {
            lex = BigDecimal.ONE;
        } else {
            int ratePrecision = GLUtil.getRatePrecision(info.getExchangeTableId(),
                    curId, info.getBaseCurrencyId(), info.getCurPeriodEndDate());
            RateType rateType = RateServiceHelper.getRateType(curId, info.getBaseCurrencyId(),
                    info.getCurPeriodEndDate());
            lex = rateType.getRateCalculator().calRate(org, loc, ratePrecision);
        }
        entry.setLocRate(lex);
        // 如果结转到本位币，科目的原币币别设置本位币，原币金额都设置为0
        if (info.isTransByBaseCurrency() ||
                !(info.getYearProfitAcctCurrencyIds() == null
                        || info.getYearProfitAcctCurrencyIds().contains(curId))) {
            entry.setCurency(info.getBaseCurrencyId());
            entry.setOriAmt(BigDecimal.ZERO, BigDecimal.ZERO);
        }

        Long unitId = yearDTO.getUnitId();
        if (info.isContainPLUnit(unitId)) {
            GenVchUtil.setMunit(entry, unitId);
        }

        if (yearDTO.isEnableMulCur()) {
            fillMulCurVchEntry(info, entry, yearDTO);
        }
    }

    public static void fillMulCurVchEntry(TransPLProgramInfo info, VoucherEntryInfo preEntry, YearProfitAcctDTO yearDTO) {
        // The base local amount is read once, before the loop, from what fillPlVchEntry already
        // wrote.
        BigDecimal baseCurAmt = preEntry.getlocAmt();
        BigDecimal mulCurAmt = BigDecimal.ZERO;

        long orgId = info.getOrgId();
        long bookTypeId = info.getAccountBookInfo().getBookTypeId();
        long baseCurId = info.getBaseCurrencyId();
        Date curPeriodEndDate = info.getCurPeriodEndDate();

        for (LocalCurrencyConfigVO config : info.getLocalCurrencyConfig()) {
            // 多币种期末余额
            String balanceField = config.getBalanceField(MCT.END).getMetaId();
            mulCurAmt = yearDTO.getAmountVal().get(balanceField);

            String debitField = config.getVoucherField(MCT.DEBIT).getMetaId();
            String creditField = config.getVoucherField(MCT.CREDIT).getMetaId();
            // 分录尚无借贷方向时,按多币种金额正负确定方向
            if (preEntry.getEntryDC() == null && mulCurAmt.signum() != 0) {
                String entryDc;
                if (mulCurAmt.signum() < 0) {
                    entryDc = "-1";
                } else {
                    entryDc = "1";
                }
                preEntry.setEntryDC(entryDc);
            }
            if ("-1".equals(preEntry.getEntryDC())) {
                // On credit entries the amount is negated before being written and before it feeds
                // the rate. For example, -60 becomes credit 60.
                mulCurAmt = mulCurAmt.negate();
                preEntry.set(debitField, BigDecimal.ZERO);
                preEntry.set(creditField, mulCurAmt);
            } else {
                preEntry.set(debitField, mulCurAmt);
                preEntry.set(creditField, BigDecimal.ZERO);
            }

            long mulCurId = config.getCurrencyId(orgId, bookTypeId);
            // 多币种汇率
            String rateField = config.getVoucherField(MCT.EX_RATE).getMetaId();
            long exRateTableId = config.getExRateTableId(orgId, bookTypeId);

            ExchangeRateType exchangeRateType = new ExchangeRateType(exRateTableId, baseCurId, mulCurId, curPeriodEndDate);
            // The rate relates the entry's base local amount to this currency's amount, using that
            // config's rate table and currency at period end.
            preEntry.set(rateField, info.getLex(exchangeRateType, baseCurAmt, mulCurAmt));
        }
    }
}
