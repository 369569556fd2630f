/*
 * Builds the two entries of a balance carry-over voucher: one moving the balance out of the
 * account found for the start period and one moving it into the account found for the search
 * period. build must run first. It reads the context from the map, loads the cached AmountInfo for
 * the balance, picks the rate calculator, and resolves both accounts and the rate precision.
 * generateEntry then writes the out entry before the in entry. Both steps change the same
 * amountInfo, so the in step starts from the state the out step left behind.
 */
package kd.fi.gl.voucher.carryover.genentry;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.rate.DirectRateCalculator;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.autotrans.FinalProcessAssgrp;
import kd.fi.gl.balancecarryover.AssistDifferentMsgContext;
import kd.fi.gl.balancecarryover.BalanceCarryOverContext;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.voucher.carryover.utils.BalanceCarryOverUtils;
import kd.fi.gl.voucher.carryover.utils.CarryOverCacheManager;

/**
 * 生成结转凭证分录的基类
 *
 */
public class CarryOverEntryGeneratorImpl implements IEntryGenerator {

        /**
         * 结账金额信息
         */
        protected AmountInfo amountInfo;
        /**
         * 结转上下文
         */
        protected BalanceCarryOverContext carryOverContext;
        /**
         * 转入科目
         */
        protected DynamicObject transInAccountDyn;
        /**
         * 转出科目
         */
        protected DynamicObject transOutAccountDyn;
        /**
         * 汇率计算器
         */
        protected IRateCalculator rateCalculator;
        /**
         * 汇率精度
         */
        private int ratePrecision;

        @Override
        public void generateEntry(VoucherInfo voucherInfo) {
                // This order must stay: the in step's negate acts on the amountInfo already
                // negated (and possibly direction-switched) by the out step.
                generateTransOutEntry(voucherInfo);
                generateTransInEntry(voucherInfo);
        }

        @Override
        public IEntryGenerator build(Map<String, Object> paramMap) {
                // The map must hold a BalanceCarryOverContext under "carryOverContext"; a missing
                // entry leads to a NullPointerException on the next line.
                carryOverContext = (BalanceCarryOverContext) paramMap.get("carryOverContext");
                amountInfo = CarryOverCacheManager.getAmountInfo(carryOverContext.getBalanceId());
                // Must be set before initRatePrecision, which picks the currency order from the
                // calculator's type.
                rateCalculator = getRateCalculator();
                initAccounts();
                initRatePrecision();
                return this;
        }

        /**
         * 初始化转出、转入科目
         */
        protected void initAccounts() {
            long org = carryOverContext.getOrgId();
            long accMasterId = carryOverContext.getAccountMasterId();
            // 开始期间
            long startPeriod = carryOverContext.getPeriodId();
            // 查询期间
            long searchPeriodId = carryOverContext.getSearchPeriodId();

            // The in account is looked up for the search period and the out account for the start
            // period, so the two entries can use different account records for the same master id.
            transInAccountDyn = CarryOverCacheManager.getAccount(org, accMasterId, searchPeriodId);
            transOutAccountDyn = CarryOverCacheManager.getAccount(org, accMasterId, startPeriod);
        }

        private void initRatePrecision() {
            long exrateTableId = AccSysUtil.getBookFromAccSys(carryOverContext.getOrgId(), carryOverContext.getBookTypeId())
                    .getExrateTableId();
            // For a DirectRateCalculator the precision lookup uses the pair (currency, local); for
            // any other calculator the pair is reversed. The precision comes from the book's
            // exchange-rate table at the search period's end date.
            long originalCurrencyId = rateCalculator instanceof DirectRateCalculator ?
                    carryOverContext.getCurrencyId() : carryOverContext.getLocalCurrencyId();
            long targetCurrencyId = rateCalculator instanceof DirectRateCalculator ?
                    carryOverContext.getLocalCurrencyId() : carryOverContext.getCurrencyId();
            ratePrecision = RateServiceHelper.getRatePrecision(originalCurrencyId, targetCurrencyId,
                    exrateTableId, BalanceCarryOverUtils.getEndDate(carryOverContext.getSearchPeriodId()));

        }

        /**
         * 处理转出
         *
         */
        protected void generateTransOutEntry(VoucherInfo voucherInfo) {
                // 创建一个分录对象
                VoucherEntryInfo newEntry = voucherInfo.createNewEntry();
                // 设置摘要
                newEntry.setDesc(voucherInfo.getDesc());
                // 设置科目ID
                amountInfo.setAccountId(transOutAccountDyn.getLong("id"));
                fillExpireDate(newEntry, transOutAccountDyn);
                // 转出反向
                amountInfo.negate();
                // 科目方向反向
                if (amountInfo.getOriAmount().compareTo(BigDecimal.ZERO) > 0) {
                        // 余额反向
                        amountInfo.switchDcAndNegate();
                }
                // 将金额信息加载到分录信息
                newEntry.loadAmountInfo(amountInfo, rateCalculator, ratePrecision);
        }


        /**
         * Unlike the out step, this step never switches direction, and it replaces the assist
         * group before loading the amounts.
         */
        private void generateTransInEntry(VoucherInfo voucherInfo) {
                // 创建一个分录对象
                VoucherEntryInfo newEntry = voucherInfo.createNewEntry();
                // 设置摘要
                newEntry.setDesc(voucherInfo.getDesc());
                //设置科目
                amountInfo.setAccountId(transInAccountDyn.getLong("id"));
                fillExpireDate(newEntry, transInAccountDyn);
                // 设置辅助项
                amountInfo.setAssgrpId(generateTransInAssgrp());
                // Negates the value the out step left, so the in entry's sign follows from the out
                // entry's, not from the cached original.
                amountInfo.negate();
                newEntry.loadAmountInfo(amountInfo, rateCalculator, ratePrecision);
        }

        private void fillExpireDate(VoucherEntryInfo newEntry, DynamicObject accountDyn) {
                // Only accounts accepted by isAccheckAcct get an expire date, namely the end date
                // of the search period.
                if (GLUtil.isAccheckAcct(accountDyn)) {
                        newEntry.setExpireDate(BalanceCarryOverUtils.getEndDate(carryOverContext.getSearchPeriodId()));
                }
        }

        private Long generateTransInAssgrp() {
                Long oldAssgrpId = amountInfo.getAssgrpId();
                AssistDifferentMsgContext differentFlexs = carryOverContext.getAssistDifferentMsg();
                // getAssgrpId must not be null, because the comparison with 0 unboxes it. An id of
                // 0 means no assist group, so an empty JSON object is used instead of the cached
                // assist values.
                JSONObject jsonObject = oldAssgrpId == 0 ? new JSONObject() : JSONObject.parseObject(CarryOverCacheManager.getAssvals(oldAssgrpId));
                // 原辅助项为0 返回空map
                Stream.of(differentFlexs.getAddMustInputAssists(), differentFlexs.getTreeBaseAddLeaf())
                        .flatMap(Collection::stream)
                        .forEach(flex -> jsonObject.put(flex, CarryOverCacheManager.getDefaultVal(flex)));

                // Removal runs after the additions, so a key in an add list and in the delete list
                // ends up absent; additions overwrite existing values with defaults.
                differentFlexs.getDeleteAssists().forEach(jsonObject::remove);
                Set<Long> hgs = FinalProcessAssgrp.create(jsonObject.toJSONString())
                        .getHgIds();
                // An empty set gives 0 (no assist group); with several ids, the first in the set's
                // iteration order is used.
                return hgs.isEmpty() ? Long.valueOf(0L) : hgs.toArray(new Long[0])[0];
        }


        /**
         * Resolves the rate type from the carry-over currency to the local currency at the search
         * period's end date; build calls it before initRatePrecision reads the result.
         */
        @Override
        public IRateCalculator getRateCalculator() {
                // 获取期末时间
                return RateServiceHelper.getRateType(carryOverContext.getCurrencyId(),
                        carryOverContext.getLocalCurrencyId(),
                        BalanceCarryOverUtils.getEndDate(carryOverContext.getSearchPeriodId())).getRateCalculator();
        }

}
