/*
 * Holds the amounts for one aging dimension (account, currency, flexible assist values and common
 * assist IDs), bucketed both by business date and by due date. The put methods truncate each date
 * to the day and merge amounts that land on the same day. The sum methods then total an inclusive
 * date window. isDimensionEquals compares all four dimension parts, so a matching group can be
 * reused for further amounts.
 */
package kd.fi.gl.acccurrentfloat.matchdata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * 用于账龄维度分组，根据科目、核算维度、币别维度分组，获取账龄维度对应的余额
 */
public class AgeDimensionGroup {
    /**
     * 核算维度值
     */
    private final Map<String, Object> flexToValMap;

    /**
     * 公共核算维度Id
     */
    private final Map<String, Long> comAssistMap;
    /**
     * 科目主表
     */
    private final long accountId;
    /**
     * 币别
     */
    private final long currencyId;
    /**
     * 容器，key为业务日期,value为该业务日期对应的本位币余额|原币余额
     */
    private TreeMap<Date, AgeAmountVO> bizAmountMap = new TreeMap<>();
    /**
     * 容器，key为到期日期,value为该到期日期对应的本位币余额|原币余额
     */
    private TreeMap<Date, AgeAmountVO> expireAmountMap = new TreeMap<>();

    public AgeDimensionGroup(Map<String, Object> flexToValMap, long accountId, long currencyId, Map<String, Long> comAssistMap) {
        this.flexToValMap = flexToValMap;
        this.accountId = accountId;
        this.currencyId = currencyId;
        this.comAssistMap = comAssistMap;
    }

    /**
     * The first amount for a day is copied into a new AgeAmountVO, so later merges change that
     * copy and never the caller's object. Further amounts for the same day are merged into the
     * copy.
     */
    public AgeDimensionGroup putBizDateAmount(Date date, AgeAmountVO amountVO) {
        date = clearDateHMS(date);
        // 获取已存在的余额VO
        AgeAmountVO existAmountVO = bizAmountMap.get(date);
        if (existAmountVO == null) {
            existAmountVO = new AgeAmountVO(amountVO.getAmountBal(), amountVO.getAmountBalFor());
            bizAmountMap.put(date, existAmountVO);
        } else {
            // 与存在的VO金额合并，避免新建VO
            existAmountVO.merge(amountVO);
        }
        return this;
    }

    /**
     * 清理时分秒精度，避免相同日期由于时分秒的精度差异出现相同日期不同Key Value值
     *
     * @param date 参数日期
     */
    @SuppressWarnings("deprecation")
    private Date clearDateHMS(Date date) {
        // Modifies the passed Date in place, so the caller's object is truncated as well. Hours,
        // minutes and seconds are cleared through the local-time setters. The last step drops
        // milliseconds: a time 1234 ms past an epoch second boundary loses 234, and floorMod
        // rounds down for pre-1970 values too.
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        date.setTime(date.getTime() - Math.floorMod(date.getTime(), 1000L));
        return date;
    }

    /**
     * Both ends are inclusive. Keys sit at midnight, so a fromDate with a time after midnight
     * skips that day, while an endDate with a time still includes its day. An empty window gives
     * zero amounts, and a fromDate after endDate makes subMap throw IllegalArgumentException.
     */
    public AgeAmountVO sumUpBizDateRange(Date fromDate, Date endDate) {
        AgeAmountVO sumVO = new AgeAmountVO(BigDecimal.ZERO, BigDecimal.ZERO);
        bizAmountMap.subMap(fromDate, true, endDate, true).entrySet().stream().forEach(x -> sumVO.merge(x.getValue()));
        return sumVO;
    }

    /**
     * Uses the same copy-then-merge rule as putBizDateAmount, but writes into the due-date map,
     * which is kept separate from the business-date map.
     */
    public AgeDimensionGroup putExpireDateAmount(Date date, AgeAmountVO amountVO) {
        date = clearDateHMS(date);
        // 获取已存在的余额VO
        AgeAmountVO existAmountVO = expireAmountMap.get(date);
        if (existAmountVO == null) {
            existAmountVO = new AgeAmountVO(amountVO.getAmountBal(), amountVO.getAmountBalFor());
            expireAmountMap.put(date, existAmountVO);
        } else {
            // 与存在的VO金额合并，避免新建VO
            existAmountVO.merge(amountVO);
        }
        return this;
    }

    public AgeAmountVO sumUpExpireDateRange(Date fromDate, Date endDate) {
        AgeAmountVO sumVO = new AgeAmountVO(BigDecimal.ZERO, BigDecimal.ZERO);
        expireAmountMap.subMap(fromDate, true, endDate, true).entrySet().stream().forEach(x -> sumVO.merge(x.getValue()));
        return sumVO;
    }

    /**
     * All four parts must match. The maps are compared with equals, so key order does not matter
     * but value types do: Long 1 and Integer 1 differ.
     */
    public boolean isDimensionEquals(long accountId, long currencyId, Map<String, Object> flexValueMap, Map<String, Long> comAssistMap) {
        return this.accountId == accountId && this.currencyId == currencyId && flexToValMap.equals(flexValueMap) &&
                this.comAssistMap.equals(comAssistMap);
    }

    public long getAccountId() {
        return accountId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public Map<String, Object> getFlexToValMap() {
        return flexToValMap;
    }

    /**
     * Replaces the map wholesale. Keys already in it are not truncated, and later puts go into the
     * supplied map.
     */
    public void setBizAmountMap(TreeMap<Date, AgeAmountVO> bizAmountMap) {
        this.bizAmountMap = bizAmountMap;
    }

    public void setExpireAmountMap(TreeMap<Date, AgeAmountVO> expireAmountMap) {
        this.expireAmountMap = expireAmountMap;
    }

    public Map<String, Long> getComAssistMap() {
        return comAssistMap;
    }
}
