/*
 * Holds one account-age formula: its settings from a positional parameter list and the totals
 * summed for it. The constructor reads the list by the AcccurrentParamField indexes; the caller
 * then sets the float flexes, account ids and possibly a default expire date. getAgeRange turns
 * the expire date and the aging days into a closed date window and caches it on the first call
 * that has a date. add spreads each amount over every combination of floating dimension value
 * numbers and sums it into resultMap under keys joined by "|".
 */
package kd.fi.gl.acccurrentfloat.constant;

import com.google.common.collect.Range;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.acct.AcctUtil;

public class AcccurrentFormula {
    private static final String IS_UNDUE = "1"; //0-已到期  1-未到期
    private static final String CACULATE_BY_EXPIREDATE = "1"; //1-按到期日计算
    private static final String IS_LOCALCURRENCY = "-1"; //0-外币 -1-本位币

    /**
     * Key of the map entry this formula came from.
     */
    private String key;
    /**
     * Raw account string at IDX_ACCT, stored unparsed.
     */
    private String acctAssistListStr;
    private String currencyNumber; //币别
    /**
     * Null when the list gives a blank date, until setDefaultExpireDate fills it.
     */
    private Date expireDate;
    /**
     * After sortAgeDayFromAndTo, agingDayFrom is never greater than agingDayTo.
     */
    private int agingDayFrom;
    private int agingDayTo;
    private boolean isCaculatebyExpireDate; //是否按到期日来计算
    private boolean isUnDue; //是否未到期 1-未到期
    /**
     * Replaced in the constructor, either by the parsed index-11 map or by the caller's default
     * map object itself.
     */
    private Map<String, Set<String>> comAssistMap = new HashMap<>(8);
    private boolean isLocalCurrency;//0-外币 -1-本位币
    private Set<Long> accountIds; //公式对应的科目id
    private Map<String, Set<Object>> nonFloatAssgrpMap = new HashMap<>(4);
    private Map<String, Set<Long>> comAssistToValIdMap = new HashMap<>(4);

    public Map<String, Set<Object>> getNonFloatAssgrpMap() {
        return nonFloatAssgrpMap;
    }

    public void setNonFloatAssgrpMap(Map<String, Set<Object>> nonFloatAssgrpMap) {
        this.nonFloatAssgrpMap = nonFloatAssgrpMap;
    }

    //key:维度值编码1|维度值编码2,value:总金额
    Map<String, BigDecimal> resultMap = new HashMap<>(1024);
    List<String> floatAssistNumbers = new ArrayList<>(8);
    /**
     * The order of this list sets the segment order of the resultMap keys built in add.
     */
    List<String> floatFlexList = new ArrayList<>(4);
    private String errorMsg;

    public List<String> getNonFloatAssistNumbers() {
        return nonFloatAssistNumbers;
    }

    public void addNonFloatAssistNumber(String nonFloatAssistNumber) {
        this.nonFloatAssistNumbers.add(nonFloatAssistNumber);
    }

    List<String> nonFloatAssistNumbers = new ArrayList<>(8);

    public List<String> getFloatAssistNumbers() {
        return floatAssistNumbers;
    }

    public List<String> getFloatFlexList() {
        return floatFlexList;
    }

    public void setFloatFlexList(List<String> floatFlexList) {
        this.floatFlexList = floatFlexList;
    }

    /**
     * Cache for getAgeRange; once set, later changes to expireDate do not affect it.
     */
    private Range<Date> ageDateRange;

    /**
     * A larger day count subtracts more, so the upper day bound gives the lower date. Due: days
     * 30..60 give [expire-60, expire-30]. Undue: days become -60..-30, giving [expire+30,
     * expire+60]. Returns null without caching while expireDate is null.
     */
    public Range<Date> getAgeRange(){
        if (ageDateRange == null){
            if (expireDate == null){
                return null;
            }
            Range<Integer> daysRange;
            int ageFrom = agingDayFrom;
            if (!isUnDue){
                daysRange = Range.closed(ageFrom, agingDayTo);
            }else {
                daysRange = Range.closed(-1 * agingDayTo, -1 * ageFrom);
            }
            ageDateRange =  Range.closed(
                    getLastDay(expireDate, daysRange.upperEndpoint())
                    ,getLastDay(expireDate, daysRange.lowerEndpoint())
            );
        }
        return ageDateRange;
    }


    /**
     * Sets DATE to date minus days on a lenient GregorianCalendar in the default zone, so month
     * and year roll over and negative days move forward. HOUR, MINUTE and SECOND are zeroed, so a
     * date parsed from yyyy-MM-dd stays at midnight.
     */
    private static Date getLastDay(Date date , int days ){
        Calendar cal=new GregorianCalendar();
        cal.setTime(date);
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) - days);
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return cal.getTime();
    }

    /**
     * Indexes 0 to 9 are read without a size check, so the list needs at least ten entries. Aging
     * days must be numeric strings, or parseInt throws, and a non-blank date not in yyyy-MM-dd
     * form throws ParseException.
     */
    public AcccurrentFormula(Map.Entry<String,Object> entry,Map<String,Set<String>> defaultComAssistMap) throws ParseException {
        this.key = entry.getKey();
        List<Object> paramFields = (List<Object>) entry.getValue();
        this.acctAssistListStr = (String)paramFields.get(AcccurrentParamField.IDX_ACCT);
        this.currencyNumber = (String)paramFields.get(AcccurrentParamField.IDX_CURRENCY);
        Object expireObj = paramFields.get(AcccurrentParamField.IDX_EXPIRE_DATE);
        if (!StringUtils.isBlank(expireObj)){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            this.expireDate = simpleDateFormat.parse((String)expireObj);
        }
        this.agingDayFrom = Integer.parseInt((String)paramFields.get(AcccurrentParamField.IDX_AGING_DAY_FROM));
        this.agingDayTo = Integer.parseInt((String)paramFields.get(AcccurrentParamField.IDX_AGING_DAY_TO));
        // Swaps reversed bounds, so 90 and 30 become 30 and 90.
        sortAgeDayFromAndTo();
        // Both flags are true only for the exact String "1"; an Integer 1 does not equal it.
        this.isCaculatebyExpireDate = CACULATE_BY_EXPIREDATE.equals(paramFields.get(AcccurrentParamField.IDX_IS_CACULATEBY_EXPIREDATE)) ? true : false;
        this.isUnDue = (IS_UNDUE.equals(paramFields.get(AcccurrentParamField.IDX_IS_UNDUE)))? true : false;
        // When the list has no index 10, isLocalCurrency stays false. A currency of "basecurrency"
        // (any case) or an empty one forces local currency whatever the index says.
        if (paramFields.size() > 10){
            if ("basecurrency".equalsIgnoreCase(currencyNumber) || StringUtils.isEmpty(currencyNumber)){
                this.isLocalCurrency = true;
            }else {
                this.isLocalCurrency = IS_LOCALCURRENCY.equals(paramFields.get(AcccurrentParamField.IDX_IS_LOCALCURRENCY));
            }
        }
        // Falls back to the default map when index 11 is missing or blank.
        this.comAssistMap = (paramFields.size() > 11 && StringUtils.isNotBlank(paramFields.get(AcccurrentParamField.IDX_COMMON_ASSIST)))
                ? AcctUtil.parseComAssistStr((String)paramFields.get(AcccurrentParamField.IDX_COMMON_ASSIST))
                : defaultComAssistMap;
    }

    /**
     * Only fills a missing date. It must be called before the first non-null getAgeRange result,
     * which caches the window.
     */
    public void setDefaultExpireDate(Date defaultExpireDate) {
        if (StringUtils.isBlank(expireDate)){
            this.expireDate = defaultExpireDate;
        }
    }

    /**
    * 把起始账龄天数给弄顺序
    */
    private void sortAgeDayFromAndTo(){
        if (agingDayFrom > agingDayTo){
            int timesMin = this.agingDayTo;
            int timesMax = this.agingDayFrom;
            this.agingDayFrom = timesMin;
            this.agingDayTo = timesMax;
        }
    }

    public void addFloatAssistNumber(String floatAssistNumber) {
        floatAssistNumbers.add(floatAssistNumber);
    }

    /**
     * 把金额添加到公式结果map中，key是组成维度的valueNumber
     */
    public void add(BigDecimal amount, Map<String, Set<String>> flexToValNumbersMap) {
        // Builds the cross product of value numbers over floatFlexList. With flexes [A,B], A→{x,y}
        // and B→{z}, the keys are "x|z" and "y|z", and the amount is added to both. The list must
        // be non-empty, or the lone empty builder reaches deleteCharAt(-1) and throws. A flex with
        // an empty value set yields no keys, and a flex absent from the map throws
        // NullPointerException.
        Set<StringBuilder> builderSet = new HashSet<>(4);
        Set<StringBuilder> lastBuilderSet = new HashSet<>(4);
        StringBuilder emptyBuilder = new StringBuilder();
        builderSet.add(emptyBuilder);
        for (String refFlex : floatFlexList) {
            lastBuilderSet.clear();
            lastBuilderSet.addAll(builderSet);
            builderSet.clear();
            Set<String> valNumbers = flexToValNumbersMap.get(refFlex);
            for (StringBuilder lastBuilder : lastBuilderSet) {
                for (String number : valNumbers) {
                    StringBuilder curBuilder = new StringBuilder();
                    curBuilder.append(lastBuilder);
                    curBuilder.append(number);
                    curBuilder.append("|");
                    builderSet.add(curBuilder);
                }
            }
        }

        // StringBuilder compares by identity, so duplicate paths collapse only here as Strings,
        // and each distinct key gets the amount once.
        Set<String> numbersKeySet = new HashSet<>(8);
        for (StringBuilder builder : builderSet) {
            // Drops the trailing "|" left by the last segment.
            builder.deleteCharAt(builder.length() - 1);
            String key = builder.toString();
            numbersKeySet.add(key);
        }


        for (String numbersKey : numbersKeySet) {
            // A new key starts at zero, then the sum replaces the stored value.
            BigDecimal assAmount = resultMap.computeIfAbsent(numbersKey, x -> new BigDecimal("0"));
            assAmount = assAmount.add(amount);
            resultMap.put(numbersKey, assAmount);
        }

    }


    /**
     * Returns the same live map as getResultMap.
     */
    public Map<String, BigDecimal> getFormulaAmount() {
        return resultMap;
    }

    public String getKey() {
        return key;
    }

    public int getAgingDayFrom() {
        return agingDayFrom;
    }

    public int getAgingDayTo() {
        return agingDayTo;
    }

    public boolean isCaculatebyExpireDate() {
        return isCaculatebyExpireDate;
    }

    public boolean isUnDue() {
        return isUnDue;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public String getAcctAssistListStr() {
        return acctAssistListStr;
    }



    public boolean isLocalCurrency() {
        return isLocalCurrency;
    }

    /**
     * Null until setAccountIds is called.
     */
    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Map<String, BigDecimal> getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map<String, BigDecimal> resultMap) {
        this.resultMap = resultMap;
    }

    public Map<String, Set<String>> getComAssistMap() {
        return comAssistMap;
    }

    public void setComAssistMap(Map<String, Set<String>> comAssistMap) {
        this.comAssistMap = comAssistMap;
    }

    public Map<String,Set<Long>> getComAssistToValIdMap() {
        return comAssistToValIdMap;
    }

    public void setComAssistToValIdMap(Map<String,Set<Long>> comAssistToValIdMap) {
        this.comAssistToValIdMap = comAssistToValIdMap;
    }
}
