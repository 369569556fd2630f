/*
 * Turns one amortization destination row into voucher entries, one per dimension combination
 * stored for that row in the context's destination detail table. build must run first to set the
 * shared context and the row. generateEntry then adds one entry per combination, filling account,
 * dimension group, common assists, destination currency, original and local amounts, a rate from
 * those amounts and the destination debit/credit direction.
 */
package kd.fi.gl.finalprocessing.amort.dest;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.common.VoucherEntryInfo;
import kd.fi.gl.common.VoucherInfo;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.finalprocess.info.AmountInfo;
import kd.fi.gl.finalprocessing.info.AmortGenVchInfo;
import kd.fi.gl.finalprocessing.info.AmortRowKey;
import kd.fi.gl.voucher.carryover.genentry.IEntryGenerator;

/**
 * @Description 摊销目标生成凭证分录 <br>
 * 一条目标行按核算维度组合拆分为多条（相同借贷方向的）分录 <br>
 */
public class DestEntryGenerator implements IEntryGenerator {

    // 数据源
    protected AmortGenVchInfo amortInfo;

    // 本条目标信息
    protected DynamicObject destRow;

    /**
     * 生成凭证分录
     *
     */
    @Override
    public void generateEntry(VoucherInfo voucherInfo) {
        String rowId = destRow.getString("destrowid");
        // The row's map is looked up by destrowid. The table exists only when the context was
        // built with the inittable option, so this generator needs such a context. An empty map
        // produces no entries.
        amortInfo.getDestDetailInfoTable().get(rowId).entrySet().forEach(entry -> {
            VoucherEntryInfo voucherEntry = voucherInfo.createNewEntry();
            voucherEntry.setDesc(amortInfo.getVoucherAbstract());
            voucherEntry.loadAmountInfo(transDetailRow2AmountInfo(entry));
        });

    }

    /**
     * 将明细行数据转为AmountInfo
     * 
     * @param entry
     *            key:核算维度信息，value：换算为两个金额的元祖，第一个为原币，第二个为本位币
     * @return
     */
    private AmountInfo transDetailRow2AmountInfo(Map.Entry<AmortRowKey, Tuple<BigDecimal, BigDecimal>> entry) {
        AmortRowKey key = entry.getKey();
        Tuple<BigDecimal, BigDecimal> amount = entry.getValue();
        // Rate precision is cached per currency in the context. The entry's rate is calculated
        // from this combination's own original and local amounts at that precision.
        int ratePrecision = amortInfo.getRatePrecisionByOriginCurrency(destRow.getLong(GLField.id_("destcurrency")));
        return new AmountInfo.Builder().assgrpId(key.getAssgrpId()).accountId(key.getAccountId())
            .currencyId(destRow.getLong(GLField.id_("destcurrency"))).oriAmount(amount.item1).locAmount(amount.item2)
            .rate(getRateCalculator().calRate(amount.item1, amount.item2, ratePrecision)).dc(amortInfo.getDestDc())
            .comAssistIdMap(key.getComAssistIdMap()).build();
    }

    /**
     * 构造出生成器
     * 
     * @param paramMap
     * @return
     */
    @Override
    public IEntryGenerator build(Map<String, Object> paramMap) {
        // Context and row are read under the keys amortInfo and destRow. The method returns this
        // instance, so a generator holds one row at a time.
        this.amortInfo = (AmortGenVchInfo)paramMap.get("amortInfo");
        this.destRow = (DynamicObject)paramMap.get("destRow");
        return this;
    }

    /**
     * 本生成器下默认比率为1
     * 
     * @return
     */
    public BigDecimal getCoefficient() {
        // Fixed multiplier of one; nothing in this class scales amounts by it.
        return BigDecimal.ONE;
    }

    /**
     * 获取本位币汇率方法
     * 
     * @return
     */
    @Override
    public IRateCalculator getRateCalculator() {
        // Rate type is resolved from the destination currency to the book's base currency as of
        // the current period's end date.
        return RateServiceHelper.getRateType(destRow.getLong(GLField.id_("destcurrency")), amortInfo.getBaseCurrencyId(),
            amortInfo.getCurPeriodEndDate()).getRateCalculator();
    }

}
